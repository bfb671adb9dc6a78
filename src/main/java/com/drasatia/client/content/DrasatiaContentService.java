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

    Option<Content> getContent(ResourceHandle pHandle);

    Content saveContent(final Content pContent, final List<String> pPublications) throws IOException;

    URI previewContent(Content pContent);

    boolean deleteContent(URI pContentURI, List<String> pPublications,
            final ConfirmationHandler pConfirmationHandler);

    boolean updateContent(URI pContentURI, Content pContent, List<String> pList,
            ConfirmationHandler pHandler);

    List<Content> getContents(URI pContentsURI, boolean pFetchExtraContents);

    List<URI> getContentDescriptorURIs();

    List<ContentDescriptor> getContentDescriptors();

    ContentDescriptor getContentDescriptor(URI pURI);

    Content getUser();

    List<ContentGroup> getContentGroups();

    boolean isMethodSupportedForURI(URI pURI, String pMethod);

    List<URI> getContentUsage(URI pContentURI);

    Content createContentFromBinary(URI pContentType, InputStream pBinaryContentStream,
                                    String pName, String pPublication);

    /**
     * Handler that allows for a confirmation dialog before overwriting/saving
     * data
     */
    interface ConfirmationHandler {
        Content confirm(Content pContent);
    }
}
