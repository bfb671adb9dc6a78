package com.drasatia.client.webservice.bandwidth;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts hits and totals their values, e.g. requests, or bytes sent.
 */
public final class DefaultLongHitCollector
	implements LongHitCollector
{


    private final AtomicLong mHits = new AtomicLong();
    private final AtomicLong mTotal = new AtomicLong();


    /** A hit of value 1. */
    public void hit()
    {
        hit(1);
    }

    public void hit(long pCount)
    {
        mHits.incrementAndGet();
        mTotal.addAndGet(pCount);
    }

    /**
     * @return JSON for <code>application/json</code>, plain text for any
     * other type
     */
    public String getReport(String pType)
    {
        return String.format(Locale.ROOT, "application/json".equals(pType)
            ? "{\"hits\": %d, \"total\": %d}" : "hits: %d, total: %d",
            mHits.get(), mTotal.get());
    }

    public void reset()
    {
        mHits.set(0);
        mTotal.set(0);
    }
}
