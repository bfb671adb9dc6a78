/*
 * Does the same timing and recording as PreferredAddressConnectionManager, but for the deprecated
 * connection managers. It opens connections through DefaultClientConnectionOperator with the
 * handler as its resolver, reports each success with the address actually reached, and reports
 * each failure before rethrowing it.
 */
package com.drasatia.client.webservice;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Opens connections to the host address that worked last first, recording
 * the connection time, for the deprecated HttpClient connection managers.
 */
@SuppressWarnings("deprecation")
final class PreferredAddressConnectionOperator extends DefaultClientConnectionOperator
{
    private final PreferredAddressHandler mHandler;

    PreferredAddressConnectionOperator(SchemeRegistry pRegistry, PreferredAddressHandler pHandler)
    {
        super(pRegistry, pHandler);
        mHandler = pHandler;
    }

    /**
     * The target host is recorded under its host name, so the preference applies the next time
     * that name is resolved.
     */
    @Override
    public void openConnection(OperatedClientConnection pConnection, HttpHost pTarget,
            InetAddress pLocal, HttpContext pContext, HttpParams pParams) throws IOException
    {
        long start = System.currentTimeMillis();
        try
        {
            super.openConnection(pConnection, pTarget, pLocal, pContext, pParams);
        }
        catch (IOException e)
        {
            mHandler.failed(pTarget.getHostName(), System.currentTimeMillis() - start);
            throw e;
        }
        // The socket may be null after opening, in which case no address is recorded. Otherwise
        // the socket's remote address becomes the preferred one.
        mHandler.connected(pTarget.getHostName(), pConnection.getSocket() == null ? null
                : pConnection.getSocket().getInetAddress(), System.currentTimeMillis() - start);
    }
}
