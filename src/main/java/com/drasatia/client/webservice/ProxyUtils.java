package com.drasatia.client.webservice;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.commons.lang.Validate;

/**
 * Proxy look-ups.
 */
public final class ProxyUtils
{
    private ProxyUtils()
    {
    }

    /**
     * @return the HTTP proxy the default {@link ProxySelector} names for
     *         <code>pURI</code>, or null for none
     */
    public static Proxy getProxy(URI pURI)
    {
        Validate.notNull(pURI, "URI may not be null");
        ProxySelector selector = ProxySelector.getDefault();
        if (selector == null)
        {
            return null;
        }
        for (Proxy proxy : selector.select(pURI))
        {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
            {
                return proxy;
            }
        }
        return null;
    }
}
