/*
 * Checks the HttpClient instances HttpClientFactory builds. Credentials go only to the base URI,
 * proxy credentials are asked of an AuthenticationCallback, connection outcomes are counted in a
 * HitCollector, and redirects are followed for GET and HEAD but not POST. One test replaces the
 * JVM-wide default ProxySelector, so the selector seen when the test instance was created is put
 * back after each test.
 */
package com.drasatia.client.webservice;

import static org.junit.Assert.*;

import com.drasatia.client.StandInFixture;

import java.io.IOException;
import java.net.*;
import java.util.*;

import neo.util.stats.HitCollector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.*;
import org.apache.http.util.EntityUtils;
import org.codehaus.httpcache4j.cache.MemoryCacheStorage;
import org.junit.After;
import org.junit.Test;

/**
 * HTTP clients from HttpClientFactory against the stand-in.
 */
public class HttpClientFactoryTest extends StandInFixture
{
    private final ProxySelector mSelector = ProxySelector.getDefault();

    @After
    public void restoreProxySelector()
    {
        ProxySelector.setDefault(mSelector);
    }

    private static int status(HttpClient pClient, HttpUriRequest pRequest) throws IOException
    {
        HttpResponse response = pClient.execute(pRequest);
        // Consumes the body so the connection is released before the same client sends another
        // request.
        EntityUtils.consume(response.getEntity());
        return response.getStatusLine().getStatusCode();
    }

    @Test
    public void sendsCredentialsForTheBaseURIOnly() throws Exception
    {
        String endpoint = mService.getEndpointURL();
        assertEquals(200, status(HttpClientFactory.createHttpClient(URI.create(mService.getBaseURL()), "admin", "secret"), new HttpGet(endpoint)));
        // Base URI on another host and port, so no credentials reach the endpoint and it answers
        // 401.
        assertEquals(401, status(HttpClientFactory.createHttpClient(URI.create("http://127.0.0.1:1/"), "admin", "secret"), new HttpGet(endpoint)));
    }

    @Test
    public void asksTheCallbackForProxyCredentials() throws Exception
    {
        // The proxy is the fixture's own port, so a request to a host that does not resolve still
        // reaches the service.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", mService.getPort()));
        ProxySelector.setDefault(new ProxySelector()
        {
            public List<Proxy> select(URI pURI)
            {
                return Collections.singletonList(proxy);
            }

            public void connectFailed(URI pURI, SocketAddress pAddress, IOException pException)
            {
            }
        });
        final List<String> calls = new ArrayList<String>();
        AuthenticationCallback callback = new AuthenticationCallback()
        {
            public LoginAndPassword provideLoginAndPassword(String pRealm)
            {
                calls.add(pRealm);
                return new LoginAndPassword("admin", "secret");
            }

            public void reportWorking(LoginAndPassword pLogin)
            {
                calls.add("working " + pLogin.getLogin());
            }

            public void reportNotWorking(LoginAndPassword pLogin)
            {
                calls.add("not working");
            }
        };
        // The host resolves nowhere; requests to it get through only by way of the proxy.
        URI base = URI.create("http://drasatia.invalid/");
        assertEquals(200, status(HttpClientFactory.createHttpClient(base, "admin", "secret", callback), new HttpGet(base + "endpoint")));
        // The callback is asked once, with the proxy's host and port as realm, and then told that
        // the login worked.
        assertEquals(Arrays.asList("127.0.0.1:" + mService.getPort(), "working admin"), calls);

        new WebClient(base + "endpoint", new MemoryCacheStorage(), callback, new ConnectionConfiguration()).login("admin", "secret");
        // The login through WebClient adds one more callback call.
        assertEquals(3, calls.size());
    }

    @Test
    public void recordsConnectionTimes() throws Exception
    {
        HitCollector times = new HitCollector();
        HttpClientFactory.setHitCollector(times);
        // No credentials, so the endpoint answers 401, which still counts as a hit.
        assertEquals(401, status(HttpClientFactory.createHttpClient(), new HttpGet(mService.getEndpointURL())));
        // Binds a free port and closes it at once, so connecting to it is refused and counts as a
        // miss.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        try
        {
            status(HttpClientFactory.createHttpClient(), new HttpGet("http://127.0.0.1:" + socket.getLocalPort() + "/"));
            fail();
        }
        catch (ConnectException expected)
        {
        }
        assertTrue(times.getReport("text/plain").matches("hits: 1 .*, misses: 1 .*"));
    }

    @Test
    public void followsRedirectsForGetAndHeadOnly() throws Exception
    {
        HttpClient client = HttpClientFactory.createHttpClient(URI.create(mService.getBaseURL()), "admin", "secret");
        String redirect = mService.getBaseURL() + "redirect?status=303&to=" + URLEncoder.encode(mService.getEndpointURL(), "UTF-8");
        // The 303 is followed for GET and HEAD; the POST below gets the 303 itself back.
        assertEquals(200, status(client, new HttpGet(redirect)));
        assertEquals(200, status(client, new HttpHead(redirect)));
        assertEquals(303, status(client, new HttpPost(redirect)));
    }
}
