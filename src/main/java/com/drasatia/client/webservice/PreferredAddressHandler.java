package com.drasatia.client.webservice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import neo.util.stats.HitCollector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

/**
 * Resolves host names with the address a connection last worked with first,
 * and records the time connections take (hits) or fail after (misses).
 */
final class PreferredAddressHandler implements DnsResolver
{
    private final Map<String, InetAddress> mPreferredAddresses = new ConcurrentHashMap<String, InetAddress>();
    private volatile HitCollector mHitCollector;

    public void setHitCollector(HitCollector pHitCollector)
    {
        mHitCollector = pHitCollector;
    }

    public InetAddress[] resolve(String pHost) throws UnknownHostException
    {
        InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(pHost).clone();
        InetAddress preferred = mPreferredAddresses.get(pHost.toLowerCase(Locale.ROOT));
        int index = preferred == null ? -1 : ArrayUtils.indexOf(addresses, preferred);
        if (index > 0)
        {
            System.arraycopy(addresses, 0, addresses, 1, index);
            addresses[0] = preferred;
        }
        return addresses;
    }

    /**
     * Records a connection to <code>pHost</code> at <code>pAddress</code>
     * (null when unknown) that took <code>pTime</code> milliseconds.
     */
    void connected(String pHost, InetAddress pAddress, long pTime)
    {
        if (pAddress != null)
        {
            mPreferredAddresses.put(pHost.toLowerCase(Locale.ROOT), pAddress);
        }
        HitCollector collector = mHitCollector;
        if (collector != null)
        {
            collector.hit(pTime);
        }
    }

    /**
     * Records a connection to <code>pHost</code> that failed after
     * <code>pTime</code> milliseconds; no address of it is preferred any more.
     */
    void failed(String pHost, long pTime)
    {
        mPreferredAddresses.remove(pHost.toLowerCase(Locale.ROOT));
        HitCollector collector = mHitCollector;
        if (collector != null)
        {
            collector.miss(pTime);
        }
    }
}
