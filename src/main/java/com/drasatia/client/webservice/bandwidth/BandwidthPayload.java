/*
 * Decorates an httpcache4j Payload so that bytes read from its stream are counted by a
 * LongHitCollector, while the MIME type and availability pass straight through to the wrapped
 * payload.
 */
package com.drasatia.client.webservice.bandwidth;

import java.io.InputStream;
import java.util.Objects;

import org.codehaus.httpcache4j.MIMEType;
import org.codehaus.httpcache4j.payload.Payload;

public final class BandwidthPayload
	implements Payload
{


    private final Payload mPayload;
    private final LongHitCollector mCollector;


    public BandwidthPayload(
        Payload pPayload,
        LongHitCollector pCollector)
    {
        mPayload = Objects.requireNonNull(pPayload, 
            "Payload is null");
        mCollector = Objects.requireNonNull(pCollector,
                "Collector is null");
    }


	public MIMEType getMimeType()
	{
		return mPayload.getMimeType();
	}



	/**
	 * Every call wraps a fresh inner stream in a new BandwidthInputStream, so all streams handed
	 * out report to the one shared collector.
	 */
	public InputStream getInputStream()
	{
		/*
		 * Wrap the input stream into a {@link BandwidthInputStream}.
		*/
		return new BandwidthInputStream(mPayload.getInputStream(),
            mCollector);
	}



	public boolean isAvailable()
	{
		return mPayload.isAvailable();
	}
}
