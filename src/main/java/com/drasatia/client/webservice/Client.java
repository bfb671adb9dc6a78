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

    void addServiceHandler( String pRelation, ServiceHandler pServiceHandler );

    void removeServiceHandler( String pRelation );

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

    URI getServiceURI( ContentDescriptor pDescriptor );

    List<Endpoint> getServiceEndPoints( String pMimeType );

    List<URI> getContentDescriptorURIsForType( String pTypedName );

    URI getContentDescriptorURIForType( String pTypedName );

    List<MIMEType> getAcceptedMimeTypesForURI( URI pURI );

    @Deprecated
    @BackgroundTask
    Resource read( ResourceHandle resourceHandle ) throws IOException;

    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pMimeTypes ) throws IOException;

    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pMimeTypes,
                   boolean pEvictClientCache ) throws IOException;

    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pMimeTypes,
                   boolean pEvictClientCache,
                   Map<String, ServiceHandler> pKnownServiceHandlers ) throws IOException;

    @BackgroundTask
    Resource read( ResourceHandle pHandle,
                   List<String> pMimeTypes,

                   boolean pEvictClientCache,
                   Map<String, ServiceHandler> pKnownServiceHandlers,
                   boolean pIncludeSupportedMethods ) throws IOException;

    @BackgroundTask
    Resource process( Resource pResource,
                      String pRelation,
                      List<String> pMimeTypes,
                      Map<String, String> pParameters ) throws IOException;

    @BackgroundTask
    Resource process( Resource pResourceProcess,
                      String pRelation,
                      List<String> pMimeTypes,
                      Map<String, String> requestHeaders,
                      Map<String, ServiceHandler> pKnownServiceHandlers ) throws IOException;

    @BackgroundTask
    ResourceHandle create( Resource pResource,
                           Map<String, String> pRequestHeaders ) throws IOException;

    @BackgroundTask
    Resource createAndRead( Resource pResource,
                            Map<String, String> pMimeTypes,
                            List<String> pParameters ) throws IOException;

    @BackgroundTask
    ResourceHandle update( Resource pResource,
                           List<String> pRequestHeaders,
                           Map<String, String> pMimeTypes ) throws IOException;

    @BackgroundTask
    ResourceHandle delete( ResourceHandle pHandle,
                           List<String> pRequestHeaders ) throws IOException;

    @Deprecated
    @BackgroundTask
    List<String> getSupportedMethods( String pUriString ) throws IOException;

    @BackgroundTask
    Set<HTTPMethod> getSupportedMethods( ResourceHandle pResourceHandle ) throws IOException;

    @BackgroundTask
    Map<String, List<String>> head( ResourceHandle pResourceHandle ) throws IOException;

    @BackgroundTask
    void clearCache() throws IOException;

    URI relativize( URI pURI );

    URI resolve( URI pURI );

    Challenge getDefaultChallenge();
}
