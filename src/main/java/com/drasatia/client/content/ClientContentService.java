/*
 * Talks to a remote content web service through the shared Client, turning HTTP resources into
 * Content objects and back. Reads wrap each fetched Resource in a ContentResourceAdapter, which
 * keeps the ResourceHandle later used for updates, read-only checks and URI lookups. Saves,
 * previews and updates first upload or re-link binary Link properties, then pick a body format
 * (Atom entry or the content MIME type) from what the service URI accepts. Some deletes and
 * updates return a confirmation resource that a ConfirmationHandler must approve before the change
 * is sent back. Create, update and delete notify registered ContentListeners on the Swing event
 * thread, blocking the calling thread until they finish.
 */
package com.drasatia.client.content;

import com.drasatia.abdera.AbderaUtils;
import com.drasatia.abdera.ContentConverter;
import com.drasatia.abdera.ContentDescriptorConverter;
import com.drasatia.abdera.vdf.Model;
import com.drasatia.client.webservice.AbderaAtomHandler;
import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.Endpoint;
import com.drasatia.client.webservice.Resource;
import com.drasatia.client.webservice.ResourceAdapter;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.client.webservice.ServiceHandler;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentDescriptorArchetypes;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;
import com.drasatia.domain.MIMEType;
import com.drasatia.domain.PropertyDescriptor;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.codehaus.httpcache4j.HTTPMethod;

public class ClientContentService implements DrasatiaContentService {
    /**
     * Each ACCEPTS list is handed to Client reads as the media types the caller can handle, in the
     * order given.
     */
    private static final List<String> ACCEPTS_CONTENT = Arrays.asList("application/vnd.drasatia.content+xml", "application/atom+xml; type=entry");
    private static final List<String> ACCEPTS_CONTENT_DESCRIPTOR = Arrays.asList("application/vnd.drasatia.content-description", "application/vnd.vizrt.model+xml");
    private static final List<String> ACCEPTS_CONTENT_GROUP = Collections.singletonList("application/vnd.drasatia.content-groups+xml");
    private static final List<String> ACCEPTS_TEXT_URIS = Collections.singletonList("text/uri-list");
    private static final String X_DRASATIA_MEDIA_FILENAME = "X-Drasatia-media-filename";
    private static final MIMEType ATOM_ENTRY = MIMEType.valueOf("application/atom+xml; type=entry");
    private static final MIMEType CONTENT = MIMEType.valueOf("application/vnd.drasatia.content+xml");

    private final Client mClient;
    private final ClientContentConverter mClientContentConverter;
    /**
     * Copy-on-write, so the fire methods can iterate on the event thread while listeners are added
     * or removed from another thread.
     */
    private final List<ContentListener> mContentListeners = new CopyOnWriteArrayList<ContentListener>();

    /**
     * The converter gets a reference back to this service, so the service is only partly built
     * when it is passed in.
     */
    public ClientContentService(Client pClient, ContentConverter pContentConverter, ContentDescriptorConverter pContentDescriptorConverter) {
        mClient = pClient;
        mClientContentConverter = new ClientContentConverter(this, pContentConverter, pContentDescriptorConverter);
    }

    @Override
    public Content getContent(URI pURI) {
        // Uses the client's normal caching; only the private overload can force a refresh.
        return getContent(pURI, false);
    }

    @Override
    public ResourceHandle getResourceHandle(Content pContent) {
        // Only content built by this service carries a handle; any other Content yields null,
        // which getContentURI and saveContent read as not yet stored.
        if (pContent instanceof ContentResourceAdapter) {
            return ((ContentResourceAdapter) pContent).getHandle();
        }

        return null;
    }

    @Override
    public Option<Content> getContent(ResourceHandle pHandle) {
        try {
            Resource resource = mClient.read(pHandle, ACCEPTS_CONTENT);

            // When the resource comes back under the same handle that was asked for,
            // Option.valid() is returned and no new adapter is built; a different handle yields a
            // fresh adapter around the new resource.
            if (resource.getHandle().equals(pHandle)) {
                return Option.<Content>valid();
            }

            return Option.some(createContentResourceAdapter(resource));
        }
        catch (IOException ex) {
            throw new ContentNotFoundException("Failed to read content", ex);
        }
    }

    /**
     * pForceRefresh is passed through to Client.read; the public getContent(URI) always passes
     * false.
     */
    private Content getContent(URI pURI, boolean pForceRefresh) {
        Validate.notNull(pURI, "URI mustn't be null");

        try {
            ResourceHandle handle = new ResourceHandle(pURI);
            return createContentResourceAdapter(mClient.read(handle, ACCEPTS_CONTENT, pForceRefresh));
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to read Content from: " + pURI, e);
        }
    }

    @Override
    public Boolean isReadonlyContent(Content pContent) {
        if (pContent instanceof ContentResourceAdapter) {
            ContentResourceAdapter resource = (ContentResourceAdapter) pContent;
            return resource.getHandle() != null && resource.getHandle().isReadonly();
        }

        return null;
    }

    @Override
    public URI getContentURI(Content pContent) {
        ResourceHandle handle = getResourceHandle(pContent);

        if (handle != null) {
            return handle.getURI();
        }

        return null;
    }

    @Override
    public URI previewContent(Content pContent) {
        // Link properties are handled before posting, so previewing content that is not yet stored
        // can still upload binaries and fire contentCreated for them.
        Validate.notNull(pContent, "Content cannot be null");

        try {
            MIMEType mimeType = getMimeTypeFor(pContent.getDescriptor());
            Map<String, String> headers = Collections.singletonMap("Content-Type", mimeType.toString());

            handleLinkPropertiesBeforeSave(pContent);

            ResourceHandle handle = new ResourceHandle(mClient.getServiceURI("preview"));
            // The Atom form is sent as a serialized string; for the content MIME type the Content
            // object itself is handed to the resource adapter.
            Object data = ATOM_ENTRY.equals(mimeType) ? toAtomEntry(pContent) : pContent;
            ResourceAdapter resource = new ResourceAdapter(handle, data);
            ResourceHandle preview = mClient.create(resource, headers);
            return preview.getURI();
        }
        catch (Exception e) {
            // Any failure, including ones from link handling or uploads, comes back as a
            // RuntimeException.
            throw new RuntimeException("Failed to preview Content", e);
        }
    }

    @Override
    public Content saveContent(Content pContent, List<String> pLockedFields) throws IOException {
        Validate.notNull(pContent, "Content cannot be null");

        // Link handling runs before the body is built below, so new hrefs and the SOURCE and
        // SOURCEID values it sets are part of what is sent.
        ContentDescriptor contentDescriptor = handleLinkPropertiesBeforeSave(pContent);
        // Fails with an IOException before anything is written when the server's version of the
        // descriptor is UNSUPPORTED against this one.
        checkCompatibility(contentDescriptor);

        MIMEType mimeType = getMimeTypeFor(contentDescriptor);
        Map<String, String> headers = Collections.singletonMap("Content-Type", mimeType.toString());
        Object data = ATOM_ENTRY.equals(mimeType) ? toAtomEntry(pContent) : pContent;
        // No URI means new content: it is posted to the descriptor's service URI and read back in
        // one call, and the caller gets a new adapter rather than pContent.
        if (getContentURI(pContent) == null) {
            URI serviceURI = mClient.getServiceURI(contentDescriptor);
            ResourceHandle handle = new ResourceHandle(serviceURI);

            Resource resource = mClient.createAndRead(new ResourceAdapter(handle, data), headers, ACCEPTS_CONTENT);
            ContentResourceAdapter resourceAdapter = createContentResourceAdapter(resource);
            fireContentCreated(resourceAdapter);

            return resourceAdapter;
        }
        else {
            // getContentURI is non-null only for a ContentResourceAdapter with a handle, so this
            // cast holds on this branch.
            ContentResourceAdapter resource = (ContentResourceAdapter) pContent;
            ResourceHandle updatedHandle = mClient.update(new ResourceAdapter(resource.getHandle(), data), pLockedFields, headers);
            // Listeners see the content as it was sent, before the server's version is read back
            // below.
            fireContentUpdated(resource);

            Resource updatedResource = mClient.read(updatedHandle, ACCEPTS_CONTENT);
            // If the re-read gives data, a new adapter is returned; otherwise the caller's adapter
            // is kept and only its handle is moved to the updated one.
            if (updatedResource.getData() != null) {
                return createContentResourceAdapter(updatedResource);
            }

            resource.setHandle(updatedHandle);
            return resource;
        }
    }

    @SuppressWarnings("unchecked")
    private ContentDescriptor handleLinkPropertiesBeforeSave(Content pContent) {
        URI contentURI = getContentURI(pContent);
        ContentDescriptor contentDescriptor = pContent.getDescriptor();

        for (PropertyDescriptor propertyDescriptor : contentDescriptor) {
            if (Link.class.isAssignableFrom(propertyDescriptor.getType())) {
                Link link = (Link) pContent.getProperty(propertyDescriptor);

                // TODO: Handle Thumbnail-upload.
                if (link != null && !propertyDescriptor.getName().equals(ContentDescriptorArchetypes.THUMBNAIL.getName()) && link.getRelation().contains("edit-media")) {
                    // contentURI is read once before the loop, so every qualifying link on unsaved
                    // content goes through saveLink.
                    if (contentURI == null) {
                        //We're on our way to create something and will replace the link below with the
                        //binary reference only.
                        Content intermediateSavedContent = saveLink(link, contentDescriptor);

                        //Replace the pContent-link with the result from above.
                        //Copy the state of the saved content into pContent, keeping the set non-link
                        //properties, publication and home section of pContent.
                        Content copy = pContent.copy();
                        copy.sync(intermediateSavedContent);

                        // A property is copied back when pContent has a value for it and it is
                        // either not a link or is the publication or home section link; other
                        // links keep the values from the saved binary content.
                        for (PropertyDescriptor property : contentDescriptor) {
                            if (pContent.getProperty(property) != null && (!Link.class.isAssignableFrom(property.getType())
                                    || ContentDescriptorArchetypes.PUBLICATION.equals(property) || ContentDescriptorArchetypes.HOME_SECTION.equals(property))) {
                                copy.setProperty(property, pContent.getProperty(property));
                            }
                        }

                        // pContent ends with the server state of the binary content plus its own
                        // values, and takes SOURCE and SOURCEID from the saved content.
                        pContent.sync(copy);
                        pContent.setProperty(ContentDescriptorArchetypes.SOURCE, intermediateSavedContent.getProperty(ContentDescriptorArchetypes.SOURCE));
                        pContent.setProperty(ContentDescriptorArchetypes.SOURCEID, intermediateSavedContent.getProperty(ContentDescriptorArchetypes.SOURCEID));
                    }
                    else {
                        // Reads the stored version so the local href can be compared with the one
                        // the server already has.
                        Content originalContent = getContent(contentURI);

                        //Hope for that no one else has altered the binary-link by upload from
                        //elsewhere.
                        Link originalLink = (Link) originalContent.getProperty(propertyDescriptor);
                        URI originalHref = originalLink == null ? null : originalLink.getHref();

                        // Only a changed href triggers an upload; with no stored link,
                        // originalHref is null, the hrefs differ and uploadNewBinary posts to the
                        // upload service.
                        if (!link.getHref().equals(originalHref)) {
                            //Content property is different, so upload of new binary is required.
                            pContent.setProperty(propertyDescriptor, uploadNewBinary(link, originalHref));
                        }
                    }
                }
            }
        }

        return contentDescriptor;
    }

    /**
     * Falls back to the Atom entry type when the descriptor has no service URI or the service does
     * not list the content type among its accepted types.
     */
    private MIMEType getMimeTypeFor(ContentDescriptor pContentDescriptor) {
        URI serviceURI = mClient.getServiceURI(pContentDescriptor);
        if (serviceURI != null) {
            List<MIMEType> mimeTypes = mClient.getAcceptedMimeTypesForURI(serviceURI);

            if (hasMimeType(mimeTypes, CONTENT)) {
                // Built from the constant's string, so addParameter changes a new instance and
                // CONTENT itself is left unchanged.
                MIMEType mimeType = MIMEType.valueOf(CONTENT.toString());
                // For example, a descriptor whose content type is article gives the content MIME
                // type with the parameter type=article.
                mimeType.addParameter("type", pContentDescriptor.getContentType());

                return mimeType;
            }
        }

        return ATOM_ENTRY;
    }

    /**
     * True as soon as the wanted type includes one of the accepted types; an empty list gives
     * false.
     */
    private boolean hasMimeType(List<MIMEType> pMIMETypes, MIMEType pMIMEType) {
        for (MIMEType mimeType : pMIMETypes) {
            if (pMIMEType.includes(mimeType)) {
                return true;
            }
        }

        return false;
    }

    private String toAtomEntry(Content pContent) {
        return mClientContentConverter.toEntry(pContent).toString();
    }

    /**
     * Fetches the descriptor again by its id and lets the local descriptor judge the change; any
     * result but UNSUPPORTED lets the save go on.
     */
    private void checkCompatibility(ContentDescriptor pContentDescriptor) throws IOException {
        ContentDescriptor newContentDescriptor = getContentDescriptor(pContentDescriptor.getId());
        ContentDescriptor.Compatibility compatibility = pContentDescriptor.checkCompatibility(newContentDescriptor);

        if (compatibility == ContentDescriptor.Compatibility.UNSUPPORTED) {
            throw new IOException(String.format("Unsupported change in the content type \"%s\"", pContentDescriptor.getContentType()));
        }
    }

    /**
     * Streams the link's href to the descriptor's service URI and reads the created content back,
     * firing contentCreated before returning it.
     */
    private Content saveLink(Link pLink, ContentDescriptor pContentDescriptor) {
        try {
            ResourceAdapter resource = new ResourceAdapter(new ResourceHandle(mClient.getServiceURI(pContentDescriptor)), pLink.getHref().toURL().openStream());
            Map<String, String> headers = new HashMap<String, String>();

            // The title is URL-encoded as UTF-8 for the header, so a title of my file.jpg is sent
            // as my+file.jpg.
            String title = URLEncoder.encode(pLink.getTitle(), "UTF-8");
            headers.put(X_DRASATIA_MEDIA_FILENAME, title);

            String mimeType = pLink.getMimeType();
            // Content-Type is set only for a non-blank MIME type; otherwise the header is left
            // out.
            if (!StringUtils.isBlank(mimeType)) {
                headers.put("Content-Type", mimeType);
            }

            ContentResourceAdapter adapter = createContentResourceAdapter(mClient.createAndRead(resource, headers, ACCEPTS_CONTENT));
            fireContentCreated(adapter);

            return adapter;
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to create Content from binary.", e);
        }
    }

    /**
     * pURI is the href the server already stores; when it is null the binary goes to the upload
     * service instead.
     */
    private Link uploadNewBinary(Link pLink, URI pURI) {
        Validate.notNull(pLink, "Link may not be null.");

        Map<String, String> headers = new HashMap<String, String>();

        try {
            URI uri = pURI == null ? mClient.getServiceURI("upload") : pURI;
            Validate.notNull(uri, "Href may not be null.");

            String title = URLEncoder.encode(pLink.getTitle(), "UTF-8");
            headers.put(X_DRASATIA_MEDIA_FILENAME, title);

            String mimeType = pLink.getMimeType();
            if (!StringUtils.isBlank(mimeType)) {
                headers.put("Content-Type", mimeType);
            }

            InputStream inputStream = pLink.getHref().toURL().openStream();
            ResourceHandle newResource = mClient.create(new ResourceAdapter(new ResourceHandle(uri), inputStream), headers);

            // The returned link points at the URI the server gave back, keeping the old relation
            // and title and the MIME type read above.
            return new Link(newResource.getURI(), pLink.getRelation(), mimeType, pLink.getTitle());
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to update Link.", e);
        }
    }

    @Override
    public Content getUser() {
        return getContent(mClient.getServiceURI("current-user"));
    }

    @Override
    public List<ContentGroup> getContentGroups() {
        // Groups from every content-groups endpoint are added in endpoint order; no endpoints
        // gives an empty list.
        List<ContentGroup> contentGroups = new ArrayList<ContentGroup>();
        try {
            List<Endpoint> endpoints = mClient.getServiceEndPoints("content-groups");
            if (endpoints != null) {
                for (Endpoint endpoint : endpoints) {
                    ResourceHandle resourceHandle = new ResourceHandle(endpoint.getURI());
                    contentGroups.addAll((List<ContentGroup>)mClient.read(resourceHandle, ACCEPTS_CONTENT_GROUP).getData());
                }
            }

            return contentGroups;
        }
        catch (IOException e) {
            throw new RuntimeException("Get Content groups failed.", e);
        }
    }

    @Override
    public boolean deleteContent(URI pURI, List<String> pLockHandles, DrasatiaContentService.ConfirmationHandler pHandler) {
        // The handle is made unconditional before the delete, and the same handle is given to
        // listeners.
        ResourceHandle handle = new ResourceHandle(pURI).toUnconditional();

        try {
            ResourceHandle deleteConfirmationHandle = mClient.delete(handle, pLockHandles);

            boolean success = true;
            // A non-null handle from the delete is a confirmation resource; without one the delete
            // counts as done.
            if (deleteConfirmationHandle != null) {
                success = confirmContentAction(deleteConfirmationHandle, pLockHandles, pHandler);
            }

            // Listeners are told only when the delete went through, either directly or after the
            // handler confirmed it.
            if (success) {
                fireContentDeleted(handle);
            }

            return success;
        }
        catch (IOException ex) {
            throw new RuntimeException("Unable to delete.", ex);
        }
    }

    @Override
    public boolean updateContent(URI pURI, Content pContent, List<String> pLockHandles, DrasatiaContentService.ConfirmationHandler pHandler) {
        Validate.notNull(pURI, "URI may not be null");
        Validate.notNull(pContent, "Content may not be null");

        try {
            ResourceHandle handle = new ResourceHandle(pURI);
            ContentDescriptor contentDescriptor = pContent.getDescriptor();

            MIMEType mimeType = getMimeTypeFor(contentDescriptor);
            Object data = ATOM_ENTRY.equals(mimeType) ? toAtomEntry(pContent) : pContent;
            Resource resource = new ResourceAdapter(handle, data);

            // Sent with the MIME type chosen for the descriptor; the returned resource's handle
            // decides whether confirmation is needed.
            Resource updatedResource = mClient.process(resource, mimeType.toString(), null, null);
            ResourceHandle updatedHandle = updatedResource.getHandle();

            // No handle, or a handle for the same URI, means the server applied the change, so the
            // returned resource is what listeners see.
            if (updatedHandle == null || updatedHandle.getURI().equals(pURI)) {
                Content updatedContent = createContentResourceAdapter(updatedResource);
                fireContentUpdated(updatedContent);

                return true;
            }

            // Any other handle is a confirmation resource; after approval the content is read
            // again, unconditionally and with a forced refresh, so listeners see the stored
            // result.
            boolean success = confirmContentAction(updatedHandle, pLockHandles, pHandler);
            if (success) {
                updatedResource = mClient.read(handle.toUnconditional(), ACCEPTS_CONTENT, true);
                Content updatedContent = createContentResourceAdapter(updatedResource);
                fireContentUpdated(updatedContent);
            }

            return success;
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to update.", e);
        }
    }

    /**
     * Returns false and sends nothing when the handler answers null; otherwise sends the confirmed
     * content as an Atom entry to the confirmation URI with the lock handles.
     */
    private boolean confirmContentAction(ResourceHandle pConfirmationHandle, List<String> pLockHandles, DrasatiaContentService.ConfirmationHandler pHandler) throws IOException {
        //The confirmation resource is read as content and sent back as an atom entry once confirmed.
        Content content = pHandler.confirm(getContent(pConfirmationHandle.getURI()));

        if (content == null) {
            return false;
        }

        String atom = toAtomEntry(content);

        Resource resource = new ResourceAdapter(pConfirmationHandle, atom);
        Map<String, String> headers = Collections.singletonMap("Content-Type", "application/atom+xml; type=entry");
        mClient.update(resource, pLockHandles, headers);

        return true;
    }

    @Override
    public List<Content> getContents(URI pFeedURI, boolean pForceValidation) {
        try {
            ResourceHandle resourceHandle = new ResourceHandle(pFeedURI);

            // Only Atom feeds are accepted here, parsed by a handler for this call alone rather
            // than the client's default ones.
            List<String> contentTypes = Collections.singletonList("application/atom+xml");
            Map<String, ServiceHandler> handlers = Collections.<String, ServiceHandler>singletonMap("application/atom+xml", new AbderaAtomHandler(false));
            Resource resource = mClient.read(resourceHandle, contentTypes, pForceValidation, handlers, false);
            Feed feed = (Feed)resource.getData();

            // A read with no data gives null, not an empty list.
            if (feed == null) {
                return null;
            }

            // Lists.transform gives a live view, so each entry is converted on every access
            // instead of once here, and repeated get calls build new adapters.
            return Lists.transform(feed.getEntries(), new Function<Entry, Content>() {
                @Override
                public Content apply(Entry pEntry) {
                    URI uri = AbderaUtils.toURI(pEntry.getId());
                    // The handle is built from the entry id, and its third argument is true when
                    // the entry has no self link.
                    ResourceHandle handle = new ResourceHandle(uri, null, pEntry.getSelfLinkResolvedHref() == null);

                    Content content = mClientContentConverter.toContent(pEntry);

                    ResourceAdapter resourceAdapter = new ResourceAdapter(handle, content);

                    return new ContentResourceAdapter(resourceAdapter);
                }
            });
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to get contents for URI " + pFeedURI, e);
        }
    }

    @Override
    public List<URI> getContentDescriptorURIs() {
        // URIs from every content-descriptions endpoint are gathered in endpoint order; no
        // endpoints gives an empty list.
        List<URI> uris = new ArrayList<URI>();

        try {
            List<Endpoint> endpoints = mClient.getServiceEndPoints("content-descriptions");
            if (endpoints != null) {
                for (Endpoint endpoint : endpoints) {
                    ResourceHandle handle = new ResourceHandle(endpoint.getURI());
                    uris.addAll((List<URI>)mClient.read(handle, ACCEPTS_TEXT_URIS).getData());
                }
            }

            return uris;
        }
        catch (IOException e) {
            throw new RuntimeException("Get Content descriptors failed.", e);
        }
    }

    @Override
    public List<ContentDescriptor> getContentDescriptors() {
        // Makes one descriptor read per URI, keeping the order of getContentDescriptorURIs.
        List<URI> contentDescriptorURIs = getContentDescriptorURIs();

        List<ContentDescriptor> descriptors = new ArrayList<ContentDescriptor>(contentDescriptorURIs.size());
        for (URI contentDescriptorURI : contentDescriptorURIs) {
            ContentDescriptor descriptor = getContentDescriptor(contentDescriptorURI);
            descriptors.add(descriptor);
        }

        return descriptors;
    }

    @Override
    public ContentDescriptor getContentDescriptor(URI pURI) {
        Validate.notNull(pURI, "URI may not be null");

        try {
            Resource resource = mClient.read(new ResourceHandle(pURI), ACCEPTS_CONTENT_DESCRIPTOR);
            Object data = resource.getData();

            // The service may answer with a ready descriptor or with a Model, which is converted
            // using the URI it came from; any other data type is an error.
            if (data instanceof ContentDescriptor) {
                return (ContentDescriptor) data;
            }
            else if (data instanceof Model) {
                return mClientContentConverter.toContentDescriptor((Model) data, pURI);
            }

            throw new RuntimeException(String.format("Unknown response type %s while getting content descriptor for URI : %s", data.getClass(), pURI));
        }
        catch (IOException e) {
            throw new RuntimeException("Get Content descriptor failed.", e);
        }
    }

    @Override
    public boolean isMethodSupportedForURI(URI pURI, String pMethodName) {
        try {
            // The method name is turned into an HTTPMethod, such as DELETE, and checked against
            // the set the client reports for the URI.
            return mClient.getSupportedMethods(new ResourceHandle(pURI)).contains(HTTPMethod.valueOf(pMethodName));
        }
        catch (IOException e) {
            throw new RuntimeException("Unable to check method support for URL: " + pURI, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    @Override
    public List<URI> getContentUsage(URI pContentURI) {
        try {
            List<URI> usageURIs = new ArrayList<URI>();
            // Gathers the hrefs of every link whose relation includes usage, found through a HEAD
            // request on the content.
            CollectionUtils.collect(getLinksWithRelation(new ResourceHandle(pContentURI), "usage"), new Transformer() {
                @Override
                public Object transform(Object input) {
                    return ((Link) input).getHref();
                }
            }, usageURIs);

            // Only the first usage link is read, as a URI list; none at all is an error.
            if (usageURIs.isEmpty()) {
                throw new RuntimeException(String.format("Unable to retrieve usage uri for content: %s", pContentURI.toString()));
            }

            return (List<URI>) mClient.read(new ResourceHandle(usageURIs.get(0)), ACCEPTS_TEXT_URIS).getData();
        }
        catch (IOException ex) {
            throw new RuntimeException("Unable to get content usage list. URI: " + pContentURI.toString(), ex);
        }
    }

    /**
     * Sends a HEAD request and keeps only links whose relation includes pRelation.
     */
    public List<Link> getLinksWithRelation(ResourceHandle pResourceHandle, String pRelation) throws IOException {
        Validate.notNull(pRelation, "relation may not be null");

        List<String> linkHeaders = getLinkHeaders(pResourceHandle);
        return getRelatedLinksFromHeaders(linkHeaders, pRelation);
    }

    /**
     * Same HEAD lookup as getLinksWithRelation, but every parsed link is kept.
     */
    public List<Link> getLinks(ResourceHandle pResourceHandle) throws IOException {
        List<String> linkHeaders = getLinkHeaders(pResourceHandle);
        return getRelatedLinksFromHeaders(linkHeaders, null);
    }

    private List<String> getLinkHeaders(ResourceHandle pResourceHandle) throws IOException {
        Validate.notNull(pResourceHandle, "URI may not be null");

        Map<String, List<String>> allHeaders = mClient.head(pResourceHandle);
        // Map.get gives null when the response has no Link header, and the parser treats null as
        // no links.
        return allHeaders.get("Link");
    }

    /**
     * Filters the parsed list in place; a null relation keeps every link.
     */
    static List<Link> getRelatedLinksFromHeaders(List<String> pLinkHeaders, final String pRelation) {
        List<Link> links = getRelatedLinksFromHeaders(pLinkHeaders);

        if (pRelation != null) {
            CollectionUtils.filter(links, new Predicate() {
                @Override
                public boolean evaluate(Object object) {
                    return ((Link)object).getRelation().contains(pRelation);
                }
            });
        }

        return links;
    }

    static List<Link> getRelatedLinksFromHeaders(List<String> pLinkHeaders) {
        Pattern relPart = Pattern.compile("rel\\s*=\\s*(\"?)(.*?)\\1\\s*");
        Pattern mimePart = Pattern.compile("type\\s*=\\s*(\"?)(.*)\\1\\s*");
        Pattern titlePart = Pattern.compile("title\\s*=\\s*(\")(.*)\\1\\s*");

        List<Link> links = new ArrayList<Link>();

        if (pLinkHeaders != null) {
            for (String linkHeader : pLinkHeaders) {

                // The example splits into the bracketed URI, rel="edit self" and type=text/html; a
                // value with no parameters has fewer than two parts and is skipped.
                String[] parts = linkHeader.split("\\s*;\\s*");
                if (parts.length < 2) {
                    continue;
                }

                String uri = parts[0].trim();
                if (!uri.startsWith("<") || !uri.endsWith(">")) {
                    continue;
                }

                uri = uri.substring(1, uri.length() - 1);

                List<String> relation = new ArrayList<String>();
                String contentType = null;
                String title = null;

                // The URI part is tested too, but it starts with a bracket and matches none of the
                // patterns.
                for (String part : parts) {

                    Matcher relMatcher = relPart.matcher(part);
                    if (relMatcher.matches()) {
                        // Group 2 is the text between optional matching quotes, so rel="edit self"
                        // adds both edit and self to the relations.
                        relation.addAll(Arrays.asList(relMatcher.group(2).split("\\s")));
                    }

                    Matcher mimeMatcher = mimePart.matcher(part);
                    if (mimeMatcher.matches()) {
                        // Quotes are optional here, so type=text/html gives text/html; a later
                        // type part replaces an earlier one.
                        contentType = mimeMatcher.group(2);
                    }

                    Matcher titleMatcher = titlePart.matcher(part);
                    // Unlike rel and type, the title pattern only matches a quoted value.
                    if (titleMatcher.matches()) {
                        title = titleMatcher.group(2);
                    }
                }

                links.add(new Link(URI.create(uri), relation, contentType, title));
            }
        }

        return links;
    }

    @Override
    public Content createContentFromBinary(URI pURI, InputStream pInputStream, String pPreferredName, String pMIMEType) {
        try {
            Map<String, String> headers = new HashMap<String, String>();

            String preferredName = URLEncoder.encode(pPreferredName, "UTF-8");
            headers.put(X_DRASATIA_MEDIA_FILENAME, preferredName);

            if (!StringUtils.isBlank(pMIMEType)) {
                headers.put("Content-Type", pMIMEType);
            }

            ResourceAdapter resource = new ResourceAdapter(new ResourceHandle(pURI), pInputStream);
            ContentResourceAdapter adapter = createContentResourceAdapter(mClient.createAndRead(resource, headers, ACCEPTS_CONTENT));
            fireContentCreated(adapter);

            return adapter;
        }
        catch (IOException e) {
            throw new RuntimeException("Failed to create Content from binary: " + e.getMessage(), e);
        }
    }

    /**
     * Adding the same listener twice has no effect, so it is notified once per event.
     */
    public void addContentListener(ContentListener pListener) {
        if (!mContentListeners.contains(pListener)) {
            mContentListeners.add(pListener);
        }
    }

    public void removeContentListener(ContentListener pListener) {
        mContentListeners.remove(pListener);
    }

    /**
     * Returns a snapshot; changing the array does not change the registered listeners.
     */
    public ContentListener[] getContentListeners() {
        return mContentListeners.toArray(new ContentListener[mContentListeners.size()]);
    }
    
    /**
     * Gives null for content that is not a Resource, so events for such content carry no handle.
     */
    private ResourceHandle handleOf(Content pContent) {
        ResourceHandle handle = null;
        if (pContent instanceof Resource) {
            handle = ((Resource)pContent).getHandle();
        }
        return handle;
    }

    /**
     * The shared event is only built when at least one listener is registered, and every listener
     * gets the same instance.
     */
    private void fireContentDeleted(final ResourceHandle pHandle) {
        runOnEDT(new Runnable() {
            @Override
            public void run() {
                ContentEvent event = null;
                for (ContentListener contentListener : mContentListeners) {
                    if (event == null) {
                        event = new ContentEvent(ClientContentService.this, null, pHandle);
                    }
                    contentListener.contentDeleted(event);
                }
            }
        });
    }
    
    private void fireContentUpdated(final Content pContent) {
        runOnEDT(new Runnable() {
            @Override
            public void run() {
                ContentEvent event = null;
                for (ContentListener contentListener : mContentListeners) {
                    if (event == null) {
                        event = new ContentEvent(ClientContentService.this, pContent, handleOf(pContent));
                    }
                    contentListener.contentUpdated(event);
                }
            }
        });
    }
    
    private void fireContentCreated(final Content pContent) {
        runOnEDT(new Runnable() {
            @Override
            public void run() {
                ContentEvent event = null;
                for (ContentListener contentListener : mContentListeners) {
                    if (event == null) {
                        event = new ContentEvent(ClientContentService.this, pContent, handleOf(pContent));
                    }
                    contentListener.contentCreated(event);
                }
            }
        });
    }

    /**
     * Runs listener callbacks on the Swing event thread, waiting for them to finish when called
     * from another thread.
     */
    private static void runOnEDT(Runnable runnable) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException e) {
                // On interruption the thread's flag is set again and the method returns, whether
                // or not the listeners ran.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                // A listener's Error or RuntimeException is rethrown as is to the service caller;
                // any other cause is wrapped in a RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof Error) {
                    throw (Error)cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        } else {
            runnable.run();
        }
    }

    private ContentResourceAdapter createContentResourceAdapter(Resource pResource) {
        // Every Resource this service hands out as Content goes through this wrapping, which is
        // what lets getResourceHandle find its handle later.
        return new ContentResourceAdapter(new ContentAtomAdapter(pResource, mClientContentConverter));
    }
}
