/*
 * Declares the operations a client offers on a resource collection: registering service handlers
 * keyed by a MIME type string, logging in, looking up service and content-descriptor URIs, and
 * reading, processing, creating, updating and deleting resources. The read and process overloads
 * grow step by step, adding acceptable content types, forced validation, a per-call handler map
 * and a stream-closing flag. Every method marked as a background task declares IOException;
 * lookups, handler registration, resolve and relativize carry no such mark and declare no checked
 * exception.
 */
package com.drasatia.client.webservice;

import com.drasatia.client.BackgroundTask;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.httpcache4j.Challenge;
import org.codehaus.httpcache4j.HTTPMethod;

/**
 * Client for accessing an drasatia resource collection.
 */
public interface Client {

    String getEndpoint();

    /**
     * Registers a handler under a MIME type string; removeServiceHandler takes the same string as
     * its key.
     */
    void addServiceHandler( String pMimeType, ServiceHandler pServiceHandler );

    void removeServiceHandler( String pMimeType );

    @BackgroundTask
    void login( String pUserName,
                String pPassword ) throws IOException;

    /**
     * Retrieve the URI associated with <code>pName</code>.
     *
     * @param pName name of the service.
     * @return URI associated with <code>pName</code> or null if no
     *         such URI exists.
     */
    URI getServiceURI( String pName );

    /**
     * Same lookup as the name-based overload, but keyed by a content descriptor.
     */
    URI getServiceURI( ContentDescriptor pDescriptor );

    List<Endpoint> getServiceEndPoints( String pServiceName );

    /**
     * The plural form returns every matching content-descriptor URI as a list; the singular form
     * below returns one URI.
     */
    List<URI> getContentDescriptorURIsForType( String pMimeType );

    URI getContentDescriptorURIForType( String pMimeType );

    List<MIMEType> getAcceptedMimeTypesForURI( URI pURI );

    /**
     * Deprecated; the overloads that follow take the acceptable content types explicitly.
     */
    @Deprecated
    @BackgroundTask
    Resource read( ResourceHandle pHandle ) throws IOException;

    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pContentTypes ) throws IOException;

    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pContentTypes,
                   boolean pForceValidation ) throws IOException;

    /**
     * pOverrideServiceMap is keyed by String, like the addServiceHandler registrations, and
     * applies to this call only.
     */
    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pContentTypes,
                   boolean pForceValidation,
                   Map<String, ServiceHandler> pOverrideServiceMap ) throws IOException;

    /**
     * Widest read overload, adding pCloseStream to the parameters of the one above.
     */
    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pContentTypes,

                   boolean pForceValidation,
                   Map<String, ServiceHandler> pOverrideServiceMap,
                   boolean pCloseStream ) throws IOException;

    @BackgroundTask
    Resource process( Resource pResource,
                      String pContentType,
                      List<String> pAcceptableContentTypes,
                      Map<String, String> pHeaders ) throws IOException;

    @BackgroundTask
    Resource process( Resource pResource,
                      String pContentType,
                      List<String> pAcceptableContentTypes,
                      Map<String, String> pHeaders,
                      Map<String, ServiceHandler> pOverrideMap ) throws IOException;

    /**
     * Returns only a handle to the new resource; createAndRead returns a Resource, taking content
     * types for the read.
     */
    @BackgroundTask
    ResourceHandle create( Resource pResource,
                           Map<String, String> pHeaders ) throws IOException;

    @BackgroundTask
    Resource createAndRead( Resource pResource,
                            Map<String, String> pHeaders,
                            List<String> pContentTypes ) throws IOException;

    /**
     * ClientStorage calls this with null for both the lock list and the headers.
     */
    @BackgroundTask
    ResourceHandle update( Resource pResource,
                           List<String> pLocks,
                           Map<String, String> pHeaders ) throws IOException;

    @BackgroundTask
    ResourceHandle delete( ResourceHandle pHandle,
                           List<String> pLocks ) throws IOException;

    /**
     * Deprecated string form returns method names as strings; the handle form below returns a Set
     * of HTTPMethod.
     */
    @Deprecated
    @BackgroundTask
    List<String> getSupportedMethods( String pURI ) throws IOException;

    @BackgroundTask
    Set<HTTPMethod> getSupportedMethods( ResourceHandle pResourceHandle ) throws IOException;

    /**
     * Returns the response headers, each name mapped to its list of values.
     */
    @BackgroundTask
    Map<String, List<String>> head( ResourceHandle pResourceHandle ) throws IOException;

    @BackgroundTask
    void clearCache() throws IOException;

    URI relativize( URI pURI );

    URI resolve( URI pURI );

    Challenge getDefaultChallenge();
}
