/*
 * Drives the fixture's client mClient against the fixture's HTTP service mService. Each test
 * checks both what the client returns and what the service recorded: the request lines and the
 * headers of the last request. The tests cover service discovery, cached and content-negotiated
 * reads, and create, update, delete and process calls. They also cover method and header queries,
 * how error statuses become exceptions, and the statistics a client fills in when it is given a
 * CompositeStatusSource.
 */
package com.drasatia.client.webservice;

import static org.junit.Assert.*;

import com.drasatia.abdera.vdf.Model;
import com.drasatia.client.StandInFixture;
import com.drasatia.client.webservice.exception.*;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.MIMEType;

import java.io.FileNotFoundException;
import java.net.URI;
import java.util.*;

import neo.util.StatusSource;
import neo.util.stats.CompositeStatusSource;

import org.apache.abdera.model.Entry;
import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.junit.Test;

/**
 * Logging in, reading, writing, methods, errors and statistics through WebClient against the stand-in, and the error answers they rest on.
 */
public class WebClientTest extends StandInFixture
{
    /**
     * The Atom entry media type, used both as the Content-Type of writes and as the accepted type
     * of reads.
     */
    private static final String ENTRY = "application/atom+xml;type=entry";

    /**
     * pPath is appended to the base URL as plain text, so callers give it with no leading slash,
     * as in "content/1".
     */
    private URI uri(String pPath)
    {
        return URI.create(mService.getBaseURL() + pPath);
    }

    @Test
    public void logsInAndDiscoversTheServices() throws Exception
    {
        assertEquals(uri("upload"), mClient.getServiceURI("upload"));
        assertEquals(uri("collections/image"), mClient.getServiceEndPoints("image").get(0).getURI());
        assertEquals(uri("descriptors/note"), mClient.getContentDescriptorURIForType("application/vnd.drasatia.content+xml"));
        assertTrue(mClient.getAcceptedMimeTypesForURI(uri("collections/image")).contains(MIMEType.valueOf("image/*")));
        // relativize and resolve undo each other against the service base: content/1 maps to the
        // absolute URI and back.
        assertEquals(URI.create("content/1"), mClient.relativize(uri("content/1")));
        assertEquals(uri("content/1"), mClient.resolve(URI.create("content/1")));

        // Right after clearCache the service is expected to have seen the endpoint document
        // fetched exactly twice, and service lookups still answer afterwards.
        mClient.clearCache();
        assertEquals(2, Collections.frequency(mService.getRequests(), "GET /endpoint"));
        assertEquals(uri("upload"), mClient.getServiceURI("upload"));
        // A text/uri-list body is expected to decode to a List.
        assertTrue(mClient.read(new ResourceHandle(uri("descriptors/")), Arrays.asList("text/uri-list")).getData() instanceof List);
    }

    @Test
    public void readsThroughTheCacheAndDecodesByType() throws Exception
    {
        ResourceHandle note = new ResourceHandle(uri("descriptors/note"));
        // The same descriptor URI is read as two representations, chosen by the accept list. The
        // model type decodes to a Model, the content-description type to a ContentDescriptor, and
        // the Accept header sent is checked to carry the requested type.
        Object model = mClient.read(note, Arrays.asList("application/vnd.vizrt.model+xml")).getData();
        assertEquals("note", ((Model) model).getName());
        assertTrue(mService.getLastRequestHeaders().get("Accept").toString().contains("application/vnd.vizrt.model+xml"));
        Object descriptor = mClient.read(note, Arrays.asList("application/vnd.drasatia.content-description")).getData();
        assertEquals("note", ((ContentDescriptor) descriptor).getContentType());

        ResourceHandle user = new ResourceHandle(mClient.getServiceURI("current-user"));
        Resource first = mClient.read(user, Arrays.asList(ENTRY));
        // The handle that comes back from reading the current user is expected to be read-only and
        // tagged.
        assertTrue(first.getHandle().isReadonly());
        assertTrue(first.getHandle().isTagged());
        assertEquals("admin", title(first));
        Resource again = mClient.read(user, Arrays.asList(ENTRY)); // the stand-in answers 304: from the HTTP cache
        // The second read carried the first response's ETag in If-None-Match, which is what lets
        // the cached copy be revalidated rather than fetched again.
        assertEquals(first.getHandle().getTag().format(), header("If-None-Match"));
        assertEquals("admin", title(again));

        // Reading with the already tagged handle is conditional: no data comes back, and the
        // client returns the very same handle object.
        Resource unchanged = mClient.read(first.getHandle(), Arrays.asList(ENTRY));
        assertNull(unchanged.getData());
        assertSame(first.getHandle(), unchanged.getHandle());
    }

    /**
     * pTitle and pMore are inserted without XML escaping, so they must already be well-formed XML
     * text.
     */
    private static String entry(String pTitle, String pMore)
    {
        return "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>" + pTitle + "</title>" + pMore + "</entry>";
    }

    private static String title(Resource pResource)
    {
        return ((Entry) pResource.getData()).getTitle();
    }

    private String header(String pName)
    {
        return mService.getLastRequestHeaders().get(pName).get(0);
    }

    @Test
    public void createsUpdatesDeletesAndProcesses() throws Exception
    {
        Map<String, String> atom = Collections.singletonMap("Content-Type", ENTRY);
        ResourceHandle articles = new ResourceHandle(uri("collections/article"));
        // create gives back only a handle, which is expected to carry the new resource's tag.
        ResourceHandle used = mClient.create(new ResourceAdapter(articles, entry("Used", "")), atom);
        assertTrue(used.isTagged());
        // The link makes this entry refer to the first article. The later delete of that article
        // is therefore expected to answer with a confirmation resource instead of removing it at
        // once.
        Resource user = mClient.createAndRead(new ResourceAdapter(articles,
                entry("User", "<link href=\"" + used.getURI() + "\"/>")), atom, Arrays.asList(ENTRY));
        assertEquals("User", title(user));
        assertFalse(user.getHandle().isReadonly());

        // update is expected to send the handle's tag as If-Match and the lock list as
        // X-Drasatia-Locks, as the next two assertions check.
        ResourceHandle updated = mClient.update(new ResourceAdapter(used, entry("Renamed", "")), Arrays.asList("lock-1"), atom);
        assertEquals(used.getTag().format(), header("If-Match"));
        assertEquals("lock-1", header("X-Drasatia-Locks"));
        // A fresh untagged handle makes this read unconditional, so it returns the renamed body.
        assertEquals("Renamed", title(mClient.read(new ResourceHandle(used.getURI()), Arrays.asList(ENTRY))));

        ResourceHandle confirmation = mClient.delete(updated, null);
        assertTrue(confirmation.getURI().getPath().startsWith("/confirmations/"));
        // process sends a new body for the user entry and decodes the answer as an entry. Deleting
        // the processed resource, which no other entry links to, is expected to give null rather
        // than a confirmation handle.
        Resource processed = mClient.process(new ResourceAdapter(user.getHandle(), entry("Processed", "")), ENTRY,
                Arrays.asList(ENTRY), null);
        assertEquals("Processed", title(processed));
        assertNull(mClient.delete(processed.getHandle(), null));
    }

    @Test
    public void tellsMethodsAndHeaders() throws Exception
    {
        // The collection is expected to allow exactly GET, HEAD, POST and OPTIONS.
        assertEquals(new HashSet<HTTPMethod>(Arrays.asList(HTTPMethod.GET, HTTPMethod.HEAD, HTTPMethod.POST, HTTPMethod.OPTIONS)),
                mClient.getSupportedMethods(new ResourceHandle(uri("collections/note"))));
        Map<String, List<String>> headers = mClient.head(new ResourceHandle(mClient.getServiceURI("current-user")));
        // Names are looked up as content-type and ETAG, so the returned header map is expected to
        // match names without regard to case.
        assertEquals(ENTRY, headers.get("content-type").get(0));
        assertEquals("\"1.2\"", headers.get("ETAG").get(0));
    }

    @Test
    public void errorAnswersBecomeExceptions() throws Exception
    {
        try
        {
            // A separate client that logs in with a wrong password must fail with
            // SecurityException.
            new WebClient(mService.getEndpointURL(), new MemoryCacheStorage(), new ConnectionConfiguration()).login("admin", "wrong");
            fail();
        }
        catch (SecurityException expected)
        {
        }
        try
        {
            mClient.read(new ResourceHandle(uri("content/99")), null);
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
        Map<String, String> atom = Collections.singletonMap("Content-Type", ENTRY);
        ResourceHandle stale = mClient.create(new ResourceAdapter(new ResourceHandle(uri("collections/article")), entry("A", "")), atom);
        // This update moves the resource past the tag that stale still holds, so the next update
        // sends an out-of-date If-Match.
        mClient.update(new ResourceAdapter(stale, entry("B", "")), null, atom);
        try
        {
            mClient.update(new ResourceAdapter(stale, entry("C", "")), null, atom);
            fail();
        }
        catch (HandledHTTPException e)
        {
            // A 412 becomes HandledHTTPException, whose cause is expected to carry the exception
            // text from the server's error body.
            assertEquals(412, e.getStatusCode());
            assertTrue(e.getCause().toString().startsWith("java.lang.IllegalStateException: Precondition failed"));
        }
        try
        {
            mClient.read(new ResourceHandle(uri("error")), null);
            fail();
        }
        catch (SevereHTTPException e)
        {
            // A 500 becomes SevereHTTPException. The nested cause is expected to be a
            // FakeException whose toString and top stack frame match the exception first thrown on
            // the server.
            assertEquals(500, e.getStatusCode());
            assertEquals("java.lang.IllegalStateException: The stand-in failed on purpose", e.getCause().toString());
            Throwable cause = e.getCause().getCause();
            assertTrue(cause instanceof FakeException);
            assertEquals("java.io.IOException: The stand-in's storage is unavailable", cause.toString());
            assertEquals("failingStorage", cause.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void collectsStatistics() throws Exception
    {
        CompositeStatusSource stats = new CompositeStatusSource();
        // This client has its own CompositeStatusSource, so its counts cover only this login, one
        // create and two reads of the current user.
        WebClient client = new WebClient(mService.getEndpointURL(), new MemoryCacheStorage(), null, new ConnectionConfiguration(), stats);
        client.login("admin", "secret");
        String body = entry("Counted", "");
        client.create(new ResourceAdapter(new ResourceHandle(uri("collections/article")), body), Collections.singletonMap("Content-Type", ENTRY));
        ResourceHandle user = new ResourceHandle(client.getServiceURI("current-user"));
        client.read(user, Arrays.asList(ENTRY));
        client.read(user, Arrays.asList(ENTRY));
        Map<String, StatusSource> parts = stats.getStatusSources();
        // The reports pin down exact figures: three requests, and a send-bandwidth total equal to
        // body.length(), which is also its byte count because the entry text is ASCII.
        assertEquals("hits: 3, total: 3", parts.get("requests").getReport("text/plain"));
        assertTrue(parts.get("total-time").getReport("text/plain").startsWith("hits: 3 "));
        assertTrue(parts.get("send-bandwidth").getReport("text/plain").endsWith("total: " + body.length()));
        assertFalse(parts.get("receive-bandwidth").getReport("text/plain").endsWith("total: 0"));
        assertFalse(parts.get("connection-time").getReport("text/plain").startsWith("hits: 0"));
        assertEquals("hits: 3, total: 3", parts.get("server-active-collections").getReport("text/plain"));
        // The composite report nests each part's report under the part's name, as JSON or as plain
        // text by the requested type. The cache part is expected to show two entries, one hit and
        // two misses.
        assertTrue(stats.getReport("application/json").contains(
                "\"cache\": {\"description\": \"Cache statistics\", \"size\": 2, \"hits\": 1, \"misses\": 2,"));
        assertTrue(stats.getReport("text/plain").contains("cache: Cache statistics: size: 2, Since last sample: hits: 1, misses: 2,"));
    }
}
