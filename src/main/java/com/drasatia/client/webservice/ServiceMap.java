package com.drasatia.client.webservice;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * The services of an endpoint document (collections by the media types they
 * accept, and named services) and the service handlers by media type.
 */
public class ServiceMap
{
    private static final MIMEType ALL = MIMEType.valueOf("*/*");

    private final List<Endpoint> mEndpoints = new ArrayList<Endpoint>();
    private final List<Endpoint> mNamedServices = new ArrayList<Endpoint>();
    private final Map<URI, URI> mContentDescriptorServices = new HashMap<URI, URI>();
    private final Map<MIMEType, ServiceHandler> mServiceHandlers = new LinkedHashMap<MIMEType, ServiceHandler>();

    /**
     * Maps a collection by one media type it accepts.
     */
    public synchronized void mapEndpointService(Endpoint pEndpoint)
    {
        Validate.notNull(pEndpoint, "endpoint may not be null");
        mEndpoints.add(pEndpoint);
    }

    public synchronized void mapNamedService(String pRelation, URI pURI, String pType,
            URI pPublicationURI)
    {
        Validate.notNull(pURI, "URI may not be null");
        mNamedServices.add(new Endpoint(pURI, pRelation, MIMEType.valueOf(pType), pPublicationURI));
    }

    /**
     * Maps the collection <code>pURI</code> of the content described by
     * <code>pDescriptorURI</code>.
     */
    public synchronized void addContentDescriptorService(URI pDescriptorURI, URI pURI)
    {
        mContentDescriptorServices.put(pDescriptorURI, pURI);
    }

    /**
     * @return the URI of the first named service <code>pName</code>, or null
     */
    public synchronized URI getServiceURIByName(String pName)
    {
        for (Endpoint service : mNamedServices)
        {
            if (service.getRelation() != null && service.getRelation().equals(pName))
            {
                return service.getURI();
            }
        }
        return null;
    }

    /**
     * @return the collections and named services of relation
     *         <code>pName</code>, each URI once
     */
    public synchronized List<Endpoint> getServiceEndpoints(String pName)
    {
        LinkedHashSet<Endpoint> endpoints = new LinkedHashSet<Endpoint>();
        for (Endpoint endpoint : mEndpoints)
        {
            if (endpoint.getRelation() != null && endpoint.getRelation().equals(pName))
            {
                endpoints.add(endpoint);
            }
        }
        for (Endpoint service : mNamedServices)
        {
            if (service.getRelation() != null && service.getRelation().equals(pName))
            {
                endpoints.add(service);
            }
        }
        return new ArrayList<Endpoint>(endpoints);
    }

    /**
     * @return the collections accepting a media type that matches
     *         <code>pMimeType</code>: one includes the other, and the
     *         parameters both have are equal
     */
    public synchronized List<Endpoint> getEndpointsByType(String pMimeType)
    {
        MIMEType type = MIMEType.valueOf(pMimeType);
        List<Endpoint> endpoints = new ArrayList<Endpoint>();
        for (Endpoint endpoint : mEndpoints)
        {
            MIMEType accepted = endpoint.getMimeType();
            if ((accepted.includes(type) || type.includes(accepted))
                    && parametersAgree(accepted, type, false))
            {
                endpoints.add(endpoint);
            }
        }
        return endpoints;
    }

    /**
     * @return the media types the collection <code>pURI</code> accepts
     */
    public synchronized List<MIMEType> getAcceptedMimeTypesForURI(URI pURI)
    {
        List<MIMEType> types = new ArrayList<MIMEType>();
        for (Endpoint endpoint : mEndpoints)
        {
            if (endpoint.getURI().equals(pURI))
            {
                types.add(endpoint.getMimeType());
            }
        }
        return types;
    }

    /**
     * @return the collection of the content <code>pDescriptor</code>
     *         describes, or null
     */
    public synchronized URI getEndpointURIByContentDescriptor(ContentDescriptor pDescriptor)
    {
        Validate.notNull(pDescriptor, "descriptor may not be null");
        return mContentDescriptorServices.get(pDescriptor.getId());
    }

    public synchronized void addServiceHandler(String pMimeType, ServiceHandler pHandler)
    {
        Validate.notNull(pHandler, "handler may not be null");
        mServiceHandlers.put(MIMEType.valueOf(pMimeType), pHandler);
    }

    public synchronized void removeServiceHandler(String pMimeType)
    {
        mServiceHandlers.remove(MIMEType.valueOf(pMimeType));
    }

    /**
     * @return the handler of the most specific registered type that includes
     *         <code>pMimeType</code> (<code>*&#47;*</code> last; the
     *         parameters a registered type names must be the same, and the
     *         more it names the more specific it is), or null; for a null
     *         type (nothing asked for) a handler that hands the response to
     *         the handler of the type the response has
     */
    public synchronized ServiceHandler getServiceHandlerByType(String pMimeType)
    {
        if (pMimeType == null)
        {
            return new ServiceHandler()
            {
                public Object handleService(InputStream pStream, String pURL, String pContentType, Client pClient)
                        throws IOException
                {
                    ServiceHandler handler = getServiceHandlerByType(pContentType == null ? ALL.toString() : pContentType);
                    if (handler == null)
                    {
                        throw new IOException("No service handler for content-type: " + pContentType + " (URL: " + pURL + ")");
                    }
                    return handler.handleService(pStream, pURL, pContentType, pClient);
                }
            };
        }
        MIMEType type = MIMEType.valueOf(pMimeType);
        ServiceHandler best = null;
        int bestScore = -1;
        for (Map.Entry<MIMEType, ServiceHandler> entry : mServiceHandlers.entrySet())
        {
            MIMEType registered = entry.getKey();
            if (registered.includes(type) && parametersAgree(registered, type, true))
            {
                int score = ("*".equals(registered.getPrimaryType()) ? 0 : 1000)
                        + ("*".equals(registered.getSubType()) ? 0 : 1000)
                        + registered.getParameters().size();
                if (score > bestScore)
                {
                    best = entry.getValue();
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Drops the services; the handlers are kept.
     */
    public synchronized void clear()
    {
        mEndpoints.clear();
        mNamedServices.clear();
        mContentDescriptorServices.clear();
    }

    /**
     * @return whether the parameters both types have are equal, and with
     *         <code>pAllOfFirst</code> whether the second has all of the first
     */
    private static boolean parametersAgree(MIMEType pFirst, MIMEType pSecond, boolean pAllOfFirst)
    {
        Map<String, String> second = pSecond.getParameters();
        for (Map.Entry<String, String> parameter : pFirst.getParameters().entrySet())
        {
            String value = second.get(parameter.getKey());
            if (value == null ? pAllOfFirst : !value.equals(parameter.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized String toString()
    {
        List<String> services = new ArrayList<String>();
        for (Endpoint endpoint : mEndpoints)
        {
            services.add(endpoint.getRelation() + " " + endpoint.getURI() + " " + endpoint.getMimeType());
        }
        for (Endpoint service : mNamedServices)
        {
            services.add(service.getRelation() + " " + service.getURI());
        }
        return "services: " + services + ", handlers: " + mServiceHandlers.keySet();
    }
}
