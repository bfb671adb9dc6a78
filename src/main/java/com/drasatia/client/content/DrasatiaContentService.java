/*
 * Declares the content operations a client needs beyond ContentService: looking content up by URI
 * or resource handle, saving, previewing, updating and deleting it with lock handles and a
 * confirmation callback, and reading descriptors, content groups, the current user and content
 * usage. Content can also be created from a binary stream with a preferred name and MIME type.
 */
package com.drasatia.client.content;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentGroup;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

/**
 * An extension to {@link ContentService} that adds support for Drasatia specific
 * functionality.
 */
public interface DrasatiaContentService extends ContentService {
    Boolean isReadonlyContent(Content pContent);

    URI getContentURI(Content pContent);

    Content getContent(URI pURI);

    ResourceHandle getResourceHandle(Content pContent);

    /**
     * The returned Option counts as valid when it holds null, and some() throws on a valid Option,
     * so callers must check that isValid() is false before reading the content.
     */
    Option<Content> getContent(ResourceHandle pHandle);

    Content saveContent(final Content pContent, final List<String> pLockedFields) throws IOException;

    URI previewContent(Content pContent);

    boolean deleteContent(URI pContentURI, List<String> pLockHandles,
            final ConfirmationHandler pConfirmationHandler);

    boolean updateContent(URI pContentURI, Content pContent, List<String> pLockHandles,
            ConfirmationHandler pHandler);

    List<Content> getContents(URI pFeedURI, boolean pForceValidation);

    List<URI> getContentDescriptorURIs();

    List<ContentDescriptor> getContentDescriptors();

    ContentDescriptor getContentDescriptor(URI pURI);

    Content getUser();

    List<ContentGroup> getContentGroups();

    boolean isMethodSupportedForURI(URI pURI, String pMethod);

    List<URI> getContentUsage(URI pContentURI);

    Content createContentFromBinary(URI pURI, InputStream pBinaryContentStream,
                                    String pPreferredName, String pMIMEType);

    /**
     * Handler that allows for a confirmation dialog before overwriting/saving
     * data
     */
    interface ConfirmationHandler {
        /**
         * The returned Content is what the caller goes on to overwrite or save.
         */
        Content confirm(Content pContent);
    }
}
