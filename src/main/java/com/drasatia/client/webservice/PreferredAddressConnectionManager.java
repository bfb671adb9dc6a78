/*
 * Times each connect of a pooling HttpClient connection manager and reports the outcome to a
 * shared PreferredAddressHandler. The same handler is the manager's DNS resolver, so the address
 * recorded on a success is tried first the next time that host is resolved. A failure clears that
 * preference.
 */
package com.drasatia.client.webservice;

import java.io.IOException;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * A pooling connection manager that connects to the host address that worked
 * last first, recording the connection time.
 */
final class PreferredAddressConnectionManager extends PoolingHttpClientConnectionManager
{
    private final PreferredAddressHandler mHandler;

    PreferredAddressConnectionManager(PreferredAddressHandler pHandler)
    {
        // Registers plain sockets for http and SSL sockets for https. The handler passed to super
        // serves as the DNS resolver.
        super(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", SSLConnectionSocketFactory.getSocketFactory())
                .build(), pHandler);
        mHandler = pHandler;
    }

    @Override
    public void connect(HttpClientConnection pConnection, HttpRoute pRoute, int pConnectTimeout,
            HttpContext pContext) throws IOException
    {
        // When the route has a proxy, the proxy is timed and recorded, because that is the host
        // the socket connects to.
        HttpHost host = pRoute.getProxyHost() != null ? pRoute.getProxyHost() : pRoute.getTargetHost();
        long start = System.currentTimeMillis();
        try
        {
            super.connect(pConnection, pRoute, pConnectTimeout, pContext);
        }
        catch (IOException e)
        {
            // The elapsed time is recorded as a miss, and the exception is rethrown unchanged.
            mHandler.failed(host.getHostName(), System.currentTimeMillis() - start);
            throw e;
        }
        // A connection that is not an HttpInetConnection gives a null address. The hit is still
        // recorded, but the stored preference is left as it was.
        mHandler.connected(host.getHostName(), pConnection instanceof HttpInetConnection
                ? ((HttpInetConnection) pConnection).getRemoteAddress() : null,
                System.currentTimeMillis() - start);
    }
}
