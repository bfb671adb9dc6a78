package com.drasatia.client.webservice;

import com.drasatia.client.content.ContentResourceAdapter;
import com.drasatia.common.io.ChainableIOException;
import com.drasatia.common.util.xom.XOMUtilities;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.twelvemonkeys.util.TimeoutMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * An basic implementation of the Client interface.
 *
 */
public abstract class AbstractClient implements Client
{
    /**
     * Base client for the endpoint. It maps content types to service handlers and caches read
     * results.
     */
    protected final String mEndPointURL;
    protected final URI mEndPointURI;
    ServiceMap mServiceMap;
    private final Map<String, Resource> mCache;
    /**
     * all links in all documents are relative this base URI.
     */
    URI mBaseURI;


    protected AbstractClient(String pEndPointURL)
    {
        super();
        mEndPointURL = pEndPointURL;
        mEndPointURI = URI.create(pEndPointURL);
        mServiceMap = new ServiceMap();
        mServiceMap.addServiceHandler("application/atom+xml", new AbderaAtomHandler());
        mServiceMap.addServiceHandler("text/uri-list", new URIListServiceHandler());
        mServiceMap.addServiceHandler("application/vnd.drasatia.content+xml", new XStreamServiceHandler());
        mServiceMap.addServiceHandler("application/vnd.drasatia.content-description", new XStreamServiceHandler());
        mServiceMap.addServiceHandler("application/vnd.drasatia.content-groups+xml", new XStreamServiceHandler());
        mServiceMap.addServiceHandler("application/vnd.vizrt.model+xml", new ModelServiceHandler());
        mServiceMap.addServiceHandler("*/*", new BinaryServiceHandler());
        // Entries expire after 3600000 ms, which is one hour.
        mCache = new TimeoutMap<String, Resource>(3600000L);
    }

    public List<URI> getContentDescriptorURIsForType(String pMimeType)
    {
        List<Endpoint> endpoints = mServiceMap.getEndpointsByType(pMimeType);
        List<URI> endPointUris = new ArrayList<URI>();
        for (Endpoint endpoint : endpoints)
        {
            endPointUris.add(endpoint.getContentDescriptorURI());
        }
        return endPointUris;
    }

    /**
     * An endpoint whose type includes the requested one and has the same primary and sub type ends
     * the search. Otherwise the first including endpoint is kept. Returns null when no endpoint
     * includes the type.
     */
    public URI getContentDescriptorURIForType(String pMimeType)
    {
        MIMEType type = MIMEType.valueOf(pMimeType);
        List<Endpoint> endpoints = mServiceMap.getEndpointsByType(pMimeType);
        Endpoint bestMatch = null;
        for (Endpoint endpoint : endpoints)
        {
          if (endpoint.getMimeType().includes(type))
          {
            // If the end point is more specific than the mime type and at
            // least shares the primary and sub type, then make this the best
            // match, otherwise just pick whatever
            boolean exactMatch = endpoint.getMimeType().getPrimaryType().equals(type.getPrimaryType()) && 
              endpoint.getMimeType().getSubType().equals(type.getSubType());
            if (exactMatch)
            {
              bestMatch = endpoint;
              break;
            }
            if (bestMatch == null)
            {
              bestMatch = endpoint;
            }
          }
        }
        return bestMatch == null ? null : bestMatch.getContentDescriptorURI();
    }

    public List<MIMEType> getAcceptedMimeTypesForURI(URI pURI)
    {
        return mServiceMap.getAcceptedMimeTypesForURI(pURI);
    }
    
    public String getEndpoint()
    {
        return mEndPointURL;
    }

    public URI getEndpointURI()
    {
        return mEndPointURI;
    }

    public URI getServiceURI(String pServiceName)
    {
        return mServiceMap.getServiceURIByName(pServiceName);
    }

    public URI getServiceURI(ContentDescriptor pContentDescriptor)
    {
        return mServiceMap.getEndpointURIByContentDescriptor(pContentDescriptor);
    }

    public List<Endpoint> getServiceEndPoints(String pServiceName)
    {
        return mServiceMap.getServiceEndpoints(pServiceName);
    }

    public void addServiceHandler(String pMimeType, ServiceHandler pHandler)
    {
        mServiceMap.addServiceHandler(pMimeType, pHandler);
    }

    public void removeServiceHandler(String pMimeType)
    {
        mServiceMap.removeServiceHandler(pMimeType);
    }

    /**
     * Logs in via {@link #doLogin(String, String)} and parses the returned
     * endpoint document.
     *
     * @throws java.io.IOException
     */
    public void login(String pUsername, String pPassword) throws IOException
    {
        InputStream service;

        service = doLogin(pUsername, pPassword);
        parseEndpoint(parse(service));
    }

    /**
     * Rebuilds the service map from the endpoint document. The root must carry xml:base, and every
     * href, content-descriptor and pub value is resolved against it.
     */
    private void parseEndpoint(Document pEndPoint) throws IOException
    {
        Elements elements;
        Element element;
        String href;
        String rel;
        String type;
        String content;
        String pub;

        Attribute base = pEndPoint.getRootElement().getAttribute("base",
                "http://www.w3.org/XML/1998/namespace");
        if (base == null)
        {
            throw new IOException("Root element in endpoint does not contain base attribute.");
        }
        // The base URI is replaced before the children are read, so relativize and resolve use it
        // even if a later child fails.
        mBaseURI = URI.create(base.getValue());
        elements = pEndPoint.getRootElement().getChildElements();
        for (int i = 0; i < elements.size(); i++)
        {
            element = elements.get(i);
            rel = element.getAttributeValue("rel");
            href = element.getAttributeValue("href");
            type = element.getAttributeValue("type");
            pub = element.getAttributeValue("pub");
            // A child without a type attribute becomes one endpoint per accept element. It is also
            // registered as a content descriptor service when it names one. A child with a type
            // becomes a named service.
            if (type == null)
            {

                content = element.getAttributeValue("content-descriptor");
                // Accept elements are matched in the namespace of their parent element.
                Elements childElements = element.getChildElements("accept", element.getNamespaceURI());
                for (Element acceptType : XOMUtilities.iterable(childElements))
                {
                    Endpoint endpoint = new Endpoint(
                            mBaseURI.resolve(href),
                            rel,
                            MIMEType.valueOf(acceptType.getValue()),
                            (content == null ? null :
                                    mBaseURI.resolve(content)),
                            (pub == null ? null : mBaseURI.resolve(pub)));
                    mServiceMap.mapEndpointService(endpoint);
                }
                if (content != null)
                {
                    mServiceMap.addContentDescriptorService(mBaseURI.resolve(
                            content), mBaseURI.resolve(href));
                }
            }
            else
            {

                mServiceMap.mapNamedService(rel, mBaseURI.resolve(href), type,
                        pub == null ? null : mBaseURI.resolve(pub));
            }
        }

    }

    /**
     * Always closes the stream, even when building fails. Parse errors are rethrown as
     * IOException, so callers only handle one exception type.
     */
    private Document parse(InputStream pService) throws IOException
    {
        Document doc;
        Builder builder;

        try
        {
            builder = new Builder();
            doc = builder.build(pService);
        }
        catch (ParsingException pe)
        {
            throw new ChainableIOException(pe);
        }
        finally
        {
            pService.close();
        }
        return doc;
    }

    /* (non-Javadoc)
     * @see com.drasatia.client.webservice.Client#read(com.drasatia.client.webservice.ResourceHandle)
     */
    public final Resource read(ResourceHandle pHandle) throws IOException
    {
        // Accepts any content type.
        return read(pHandle, Collections.singletonList("*/*"));
    }

    /* (non-Javadoc)
     * @see com.drasatia.client.webservice.Client#read(com.drasatia.client.webservice.ResourceHandle, java.util.List)
     */
    public Resource read(ResourceHandle pHandle,
            List<String> pContentTypes) throws IOException
    {
        return read(pHandle, pContentTypes, false);
    }

    /* (non-Javadoc)
     * @see com.drasatia.client.webservice.Client#read(com.drasatia.client.webservice.ResourceHandle, java.util.List, boolean)
     */
    public final Resource read(ResourceHandle pHandle,
            List<String> pContentTypes, boolean pForceValidation) throws IOException
    {
        return read(pHandle, pContentTypes, pForceValidation, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drasatia.client.webservice.Client#read(com.drasatia.client.webservice.ResourceHandle,
     *      java.util.List, boolean, java.util.Map)
     */
    public final Resource read(ResourceHandle pHandle,
            List<String> pContentTypes, boolean pForceValidation,
            Map<String, ServiceHandler> pOverrideServiceMap)
            throws IOException
    {
        return read(pHandle, pContentTypes, pForceValidation, pOverrideServiceMap, true);
    }

    /* (non-Javadoc)
     * @see com.drasatia.client.webservice.Client#read(com.drasatia.client.webservice.ResourceHandle, java.util.List, boolean, java.util.Map, boolean)
     */
    public final Resource read(ResourceHandle pHandle,
            List<String> pContentTypes, boolean pForceValidation,
            Map<String, ServiceHandler> pOverrideServiceMap,
            boolean pCloseStream) throws IOException
    {
        // The cache is skipped only on lookup when validation is forced. A fresh result is still
        // stored, which refreshes the entry.
        final Response response;
        Resource result;
        
        Validate.notNull(pHandle, "handle may not be null");
        if (!pForceValidation)
        {
            // First check if we can find it in the cache
            // Don't use the cache if we're forcing validation
            result = getResourceFromCache(pHandle, pContentTypes);
            if (result != null)
            {
                return result;
            }
        }
        response = doGet(pHandle, pContentTypes, pForceValidation);
        try
        {
            // A tagged handle returned unchanged means the resource itself
            // was not read, so the response body is ignored
            if (pHandle.isTagged() && pHandle.equals(response.getHandle()))
            {
                // The returned resource holds no data.
                return new ResourceAdapter(pHandle, null);
            }
            result = readResponse(response, pContentTypes, pOverrideServiceMap);
            // Don't cache section delete and move events
            if (shouldResourceBeCached(result))
            {
                putResourceIntoCache(pHandle, pContentTypes, result);
            }
            return result;
        }
        finally
        {
            // With pCloseStream false, the response stream stays open so a handler that reads
            // lazily can keep consuming it.
            if (pCloseStream)
            {
                IOUtils.closeQuietly(response.getStream());
            }
        }
    }

    /**
     * Only ContentDescriptor data is cached, and section delete and move descriptors are excluded.
     * Any other data is never cached.
     */
    private boolean shouldResourceBeCached(Resource pResult)
    {
        if (pResult.getData() instanceof ContentDescriptor)
        {
            ContentDescriptor contentDescriptor = (ContentDescriptor) pResult.getData();
            String contentType = contentDescriptor.getContentType();
            return !"com.drasatia.section.delete".equals(contentType) && 
                !"com.drasatia.section.move".equals(contentType);
        }
        return false;
    }

    private Resource getResourceFromCache(ResourceHandle pHandle, List<String> pContentTypes)
    {
        return mCache.get(createCacheKeyFor(pHandle, pContentTypes));
    }

    private void putResourceIntoCache(ResourceHandle pHandle, List<String> pContentTypes, Resource pResult)
    {
        mCache.put(createCacheKeyFor(pHandle, pContentTypes), pResult);
    }

    private String createCacheKeyFor(ResourceHandle pHandle, List<String> pContentTypes)
    {
        return pHandle.getURI() + ":" + pContentTypes;
    }

    /**
     * Picks a handler and passes it the response body. Override handlers are tried first, then the
     * client's own map. IOException if neither has a handler or the response has no stream.
     */
    private Resource readResponse(Response pResponse, List<String> pContentTypes,
            Map<String, ServiceHandler> pOverrideServiceMap) throws IOException
    {
        String contentType;
        ServiceHandler handler;
        InputStream input;
        ServiceMap localServiceHandler;

        Validate.notNull(pResponse, "response may not be null");
        Validate.notNull(pResponse.getHandle(), "response must have a handle");

        // The response's content type is only used when content types were
        // requested; otherwise the handler is looked up for a null type.
        contentType = pContentTypes != null ? pResponse.getContentType()
                : null;
        handler = null;

        if (pOverrideServiceMap != null && !pOverrideServiceMap.isEmpty())
        {
            // A throwaway map, so overrides never change the client's registered handlers.
            localServiceHandler = new ServiceMap();
            for (Map.Entry<String, ServiceHandler> serviceHandlerEntry : pOverrideServiceMap.entrySet())
            {
                localServiceHandler.addServiceHandler(serviceHandlerEntry.getKey(), 
                        serviceHandlerEntry.getValue());
            }
            handler = localServiceHandler.getServiceHandlerByType(contentType);
        }

        if (handler == null)
        {
            handler = mServiceMap.getServiceHandlerByType(contentType);
        }
        if (handler == null)
        {
            throw new IOException("No service handler for content-type: "
                    + contentType + " (URL: "
                    + pResponse.getHandle().getURI() + ")");
        }
        input = pResponse.getStream();
        if (input == null)
        {
            throw new IOException("No input for URL: "
                    + pResponse.getHandle().getURI());
        }
        // The handler gets the response's real content type even when the lookup used null.
        return new ResourceAdapter(pResponse.getHandle(), handler.handleService(
                input, pResponse.getHandle().getURI().toString(), pResponse.getContentType(),
                this));
    }

    /**
     * {@inheritDoc}
     */
    public Resource process(Resource pResource, String pContentType,
            List<String> pAcceptableContentTypes, Map<String, String> pHeaders) 
        throws IOException
    {
        return process(pResource, pContentType, pAcceptableContentTypes, 
                pHeaders, null);
    }

    /**
     * {@inheritDoc}
     */
    public Resource process(Resource pResource, String pContentType,
            List<String> pAcceptableContentTypes, Map<String, String> pHeaders,
            Map<String, ServiceHandler> pOverrideMap) 
        throws IOException
    {
        InputStream input;
        Response response;
        Map<String, String> headers;

        Validate.notNull(pResource, "resource mustn't be null");
        Validate.notNull(pResource.getHandle(), "handle mustn't be null");
        Validate.notNull(pContentType, "Content Type may not be null");
        Validate.notEmpty(pContentType, "Content Type may not be empty");

        headers = new HashMap<String, String>();
        if (pHeaders != null)
        {
            headers.putAll(pHeaders);
        }

        // Joins the types with commas. ["a/b", "c/d"] becomes "a/b,c/d". Trimming the last
        // character is only valid because the list is non-empty here.
        if (pAcceptableContentTypes != null && !pAcceptableContentTypes.isEmpty())
        {
            StringBuilder acceptHeader = new StringBuilder(
                    pAcceptableContentTypes.size() * 16);
            for (String type : pAcceptableContentTypes)
            {
                acceptHeader.append(type).append(",");
            }
            acceptHeader.setLength(acceptHeader.length() - 1);
            headers.put("Accept", acceptHeader.toString());
        }

        // Set after copying the caller's headers, so this overrides any Content-Type given there.
        // A generated Accept header overrides one given by the caller in the same way.
        headers.put("Content-Type", pContentType);

        input = getObjectInputStream(pResource.getData());
        response = null;
        try
        {
            response = doPost(pResource.getHandle(), input, headers);
            // Both the request body and the response stream are closed in the finally block, even
            // if reading fails.
            return readResponse(response, pAcceptableContentTypes, pOverrideMap);
        }
        finally
        {
            IOUtils.closeQuietly(input);
            if (response != null)
            {
                IOUtils.closeQuietly(response.getStream());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public ResourceHandle create(Resource pResource, Map<String, String> pHeaders) 
        throws IOException
    {
        return createInternal(pResource, pHeaders, false, null).getHandle();
    }
    
    /**
     * {@inheritDoc}
     */
    public Resource createAndRead(Resource pResource, Map<String, 
            String> pHeaders, List<String> pContentTypes) throws IOException
    {
        return createInternal(pResource, pHeaders, true, pContentTypes);
    }

    /**
     * POSTs the resource. When pReadResponse is true, the new resource is read back through an
     * unconditional handle, and that read may be served from the cache.
     */
    private Resource createInternal(Resource pResource, 
            Map<String, String> pHeaders, boolean pReadResponse, 
            List<String> pContentTypes) 
        throws IOException
    {
        InputStream input;
        Response response;

        Validate.notNull(pResource, "resource mustn't be null");
        Validate.notNull(pResource.getHandle(), "handle mustn't be null");
        
        input = getObjectInputStream(pResource.getData());
        response = null;
        try
        {
            response = doPost(pResource.getHandle(), input, pHeaders);
            if (!pReadResponse)
            {
                return new ResourceAdapter(response.getHandle(), null);
            }
            return read(response.getHandle().toUnconditional(), pContentTypes);
        }
        finally
        {
            IOUtils.closeQuietly(input);
            if (response != null)
            {
                IOUtils.closeQuietly(response.getStream());
            }
        }
    }

    protected String guessContentTypeFromStream(BufferedInputStream stream) throws IOException {
        return URLConnection.guessContentTypeFromStream(stream);
    }

    /**
     * Checked in this order: streams are used as they are, strings and Abdera elements are encoded
     * as UTF-8 text, and anything else is serialized with XStream.
     */
    private InputStream getObjectInputStream(Object pData) throws IOException
    {
        Validate.notNull(pData, "data mustn't be null");

        if (pData instanceof InputStream)
        {
            return (InputStream)pData;
        }

        if (pData instanceof String)
        {
            return IOUtils.toInputStream((String)pData, "UTF-8");
        }

        if (pData instanceof org.apache.abdera.model.Element)
        {
            return IOUtils.toInputStream(pData.toString(), "UTF-8");
        }

        // we don't want the ContentResourceAdapter getting in the way
        if (pData instanceof ContentResourceAdapter)
        {
          return serializeWithXStream(
              ((ContentResourceAdapter)pData).getAdaptee());
        }
        return serializeWithXStream(pData);
    }
    
    /**
     * Serializes the object as UTF-8 XML with an explicit prolog and no indentation.
     */
    private InputStream serializeWithXStream(Object pContent) throws IOException
    {
        FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
        XStream xstream = XStreamServiceHandler.getXStream(this);
        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
        writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xstream.marshal(pContent, new CompactWriter(writer));
        // Flushing moves the writer's buffered bytes into the output stream. Without it the
        // returned stream would be incomplete.
        writer.flush();
      // Wraps the internal buffer without copying it. Only the first size() bytes are valid.
      return new ByteArrayInputStream(out.getBuffer(), 0, out.size());
    }

    /**
   * Provides access to {@link ByteArrayOutputStream#buf} so the written data
   * can be read without copying it via
   * {@link ByteArrayOutputStream#toByteArray() toByteArray}.
   */
  private static class FasterByteArrayOutputStream extends ByteArrayOutputStream
  {
      /**
       * Returns the live internal array, which is usually longer than the data written. Callers
       * must limit reads to size().
       */
      byte[] getBuffer()
    {
      return buf;
    }
  }

  /**
   * {@inheritDoc}
   */
    public final ResourceHandle delete(ResourceHandle pHandle,
            List<String> pLocks) throws IOException
    {
        Validate.notNull(pHandle, "handle may not be null");
        return doDelete(pHandle, pLocks);
    }

    /**
     * {@inheritDoc}
     */
    public final ResourceHandle update(Resource pResource, 
            List<String> pLocks, Map<String, String> pHeaders) throws IOException
    {
        InputStream input;

        Validate.notNull(pResource, "resource may not be null");
        Validate.notNull(pResource.getData(), "data may not be null");
        Validate.notNull(pResource.getHandle(), "handle may not be null");

        input = getObjectInputStream(pResource.getData());
        return doPut(pResource.getHandle(), input, pLocks, pHeaders);
    }

    /**
     * {@inheritDoc}
     */
    public void clearCache() throws IOException
    {
        // The service map is empty until the endpoint document is fetched and parsed again. If
        // that fetch fails, the map stays empty.
        mCache.clear();
        mServiceMap.clear();
        ResourceHandle handle = new ResourceHandle(URI.create(getEndpoint()));
        // Forces validation and accepts any type for the endpoint document.
        Response response = doGet(handle, Collections.singletonList("*/*"), true);
        parseEndpoint(parse(response.getStream()));
    }

    /**
     * Needs mBaseURI to be set first by login or clearCache.
     */
    public URI relativize(URI pAbsoluteURI)
    {
        return mBaseURI.relativize(pAbsoluteURI);
    }
    
    public URI resolve(URI pRelativeURI)
    {
        return mBaseURI.resolve(pRelativeURI);
    }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + ": end-point: " + mEndPointURL 
        + " handlers: " + mServiceMap.toString();
  }

    /**
     * Do a PUT request on a given handle and sink the given stream. If the
     * handle is tagged this request is performed with conditional semantics.
     * 
     * @param pHandle
     *            The handle to update. The implementor may assume that the
     *            handle is non-null.
     * @param pStream
     *            The objectInputStream to sink. The implementor may assume that 
     *            this parameter is non-null.
     * @param pLocks
     *            The list of tokens that should be given as a IF request
     *            header.
     * @param pHeaders
     *            A map of headers to use for the request
     * @return A handle to the updated resource. If the update was performed
     *         with conditional semantics this handle must be tagged.
     * @throws IOException
     *             If an i/o error occurred
     */
    protected abstract ResourceHandle doPut(ResourceHandle pHandle, 
            InputStream pStream, List<String> pLocks, 
            Map<String, String> pHeaders) throws IOException;

    /**
     * Do a DELETE request on a given handle. If the handle is tagged this 
     * request is performed with conditional semantics.
     * 
     * @param pHandle
     *            The handle to delete. The implementor may assume that the
     *            handle is non-null.
     * @param pLocks
     *            The list of tokens that should be given as a IF request
     *            header.
     * @return A handle to the deleted resource. If the delete was performed
     *         with conditional semantics this handle must be tagged.
     * @throws IOException
     *             If an i/o error occurred
     */
    protected abstract ResourceHandle doDelete(ResourceHandle pHandle, 
            List<String> pLocks) throws IOException;

    /**
     * Do a GET request on a given handle accepting the values in pContentTypes.
     * If the handle is tagged this request is performed with conditional 
     * semantics.
     * 
     * @param pHandle
     *            The handle to read. The implementor may assume that the
     *            handle is non-null.
     * @param pContentTypes
     *            A list of values to be used when constructing an accept header.
     * @param pForceValidation 
     *             Whether to force validation of the resource or not.
     * @return A response object holding a handle to the read resource in the
     *         case of conditional semantics. This handle must be tagged.
     * @throws IOException
     *             If an i/o error occurred
     */
    protected abstract Response doGet(ResourceHandle pHandle,
            List<String> pContentTypes, boolean pForceValidation) throws IOException;

    /**
     * Do a POST request on a given handle, sinking a given stream.
     * 
     * @param pHandle
     *            The handle to post to. The implementor may assume that
     *            the handle is non-null.
     * @param pStream
     *            The stream to sink. The implementor may assume that this
     *            parameter is non-null.
     * @param pHeaders
     *            Any headers to be added to the POST request.
     * @return A repsonse containing a handle to the newly created resource.
     * @throws IOException
     *             If an i/o error occurred.
     */
    protected abstract Response doPost(ResourceHandle pHandle, 
            InputStream pStream, Map<String, String> pHeaders) throws IOException;

    /**
     * Perform the login to a given endpoint URI.
     * 
     * @param pUsername
     *            The username to use when authenticating. The implementor may
     *            assume that this parameter is non-null.
     * @param pPassword
     *            The password to use when authenticating. The implementor may
     *            assume that this parameter is non-null.
     * @return The stream holding the endpoint document.
     * @throws IOException
     *             If an i/o error occurred.
     */
    protected abstract InputStream doLogin(String pUsername, String pPassword)
            throws IOException;

    /**
     * Holds the handle, content type and stream of an HTTP response.
     */
    protected static class Response
    {
        private final InputStream mStream;
        private final String mContentType;
        private final ResourceHandle mHandle;

        /**
         * Only the handle is required. Content type and stream may be null, but readResponse
         * rejects a null stream.
         */
        public Response(ResourceHandle pHandle, String pContentType, InputStream pStream)
        {
            Validate.notNull(pHandle, "handle may not be null");
            mContentType = pContentType;
            mStream = pStream;
            mHandle = pHandle;
        }

        /**
         * @return the handle
         */
        public ResourceHandle getHandle()
        {
            return mHandle;
        }

        /**
         * @return the stream
         */
        public InputStream getStream()
        {
            return mStream;
        }

        /**
         * @return the contentType
         */
        public String getContentType()
        {
            return mContentType;
        }
    }

}
