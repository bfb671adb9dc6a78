package com.drasatia.client.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

/**
 * The services of an endpoint document, and handlers by media type.
 */
public class ServiceMapTest
{
    private static final URI BASE = URI.create("http://localhost/ws/");
    private static final URI NOTES = BASE.resolve("collections/note");
    private static final URI NOTE_DESCRIPTOR = BASE.resolve("descriptors/note");

    private final ServiceMap mMap = new ServiceMap();

    @Before
    public void setUp()
    {
        // As AbstractClient maps <service rel type/> and <collection><accept/>...</collection>
        mMap.mapNamedService("upload", BASE.resolve("upload"), "application/octet-stream", null);
        mMap.mapNamedService("content-groups", BASE.resolve("groups"), "application/vnd.drasatia.content-groups+xml", null);
        // The same note collection is mapped twice, once per accept type, which gives NOTES two
        // accepted types while the relation note still lists one endpoint.
        for (String accept : Arrays.asList("application/atom+xml;type=entry", "application/vnd.drasatia.content+xml;type=note"))
        {
            mMap.mapEndpointService(new Endpoint(NOTES, "note", MIMEType.valueOf(accept), NOTE_DESCRIPTOR, null));
        }
        mMap.addContentDescriptorService(NOTE_DESCRIPTOR, NOTES);
        mMap.mapEndpointService(new Endpoint(BASE.resolve("collections/image"), "image",
                MIMEType.valueOf("image/*"), BASE.resolve("descriptors/image"), null));
    }

    @Test
    public void looksUpTheServicesOfTheEndpoint()
    {
        assertEquals(BASE.resolve("upload"), mMap.getServiceURIByName("upload"));
        // A collection relation is not a named service, so the lookup by name gives null for note.
        assertNull(mMap.getServiceURIByName("note"));
        assertEquals(BASE.resolve("groups"), mMap.getServiceEndpoints("content-groups").get(0).getURI());
        assertEquals(1, mMap.getServiceEndpoints("note").size());
        assertEquals(2, mMap.getAcceptedMimeTypesForURI(NOTES).size());
        assertEquals(NOTES, mMap.getEndpointURIByContentDescriptor(
                new ContentDescriptor(NOTE_DESCRIPTOR, "note", Collections.emptyList())));

        assertEquals(1, mMap.getEndpointsByType("application/vnd.drasatia.content+xml;type=note").size());
        assertTrue(mMap.getEndpointsByType("application/vnd.drasatia.content+xml;type=article").isEmpty());
        assertEquals("image", mMap.getEndpointsByType("image/png").get(0).getRelation());
        assertEquals(3, mMap.getEndpointsByType("*/*").size());
    }

    @Test
    public void picksTheMostSpecificHandlerAndKeepsHandlersOnClear() throws Exception
    {
        ServiceHandler all = new Handler();
        ServiceHandler atom = new Handler();
        ServiceHandler entry = new Handler();
        ServiceHandler application = new Handler();
        mMap.addServiceHandler("*/*", all);
        mMap.addServiceHandler("application/atom+xml", atom);
        mMap.addServiceHandler("application/atom+xml; type=entry", entry);
        mMap.addServiceHandler("application/*", application);

        assertSame(entry, mMap.getServiceHandlerByType("application/atom+xml;type=entry;charset=UTF-8"));
        assertSame(atom, mMap.getServiceHandlerByType("application/atom+xml; type=feed"));
        assertSame(application, mMap.getServiceHandlerByType("application/xml"));
        assertSame(all, mMap.getServiceHandlerByType("image/png"));
        assertSame(entry, mMap.getServiceHandlerByType(null).handleService(null, null, "application/atom+xml;type=entry", null));
        assertSame(all, mMap.getServiceHandlerByType(null).handleService(null, null, null, null));

        mMap.removeServiceHandler("application/*");
        assertSame(all, mMap.getServiceHandlerByType("application/xml"));

        // clear drops named services and endpoints but keeps the registered handlers, so the atom
        // handler is still found afterwards.
        mMap.clear();
        assertNull(mMap.getServiceURIByName("upload"));
        assertTrue(mMap.getServiceEndpoints("note").isEmpty());
        assertSame(atom, mMap.getServiceHandlerByType("application/atom+xml"));
    }

    /**
     * Returns itself from handleService so assertSame can tell which registered handler was
     * reached.
     */
    private static final class Handler implements ServiceHandler
    {
        public Object handleService(InputStream pStream, String pURL, String pContentType, Client pClient)
        {
            return this;
        }
    }
}
