package com.drasatia.client.webservice.bandwidth;

import java.util.Objects;
import java.util.Set;

import org.codehaus.httpcache4j.CacheControl;
import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.HTTPResponse;
import org.codehaus.httpcache4j.Headers;
import org.codehaus.httpcache4j.Status;
import org.codehaus.httpcache4j.StatusLine;
import org.codehaus.httpcache4j.Tag;
import org.codehaus.httpcache4j.payload.Payload;
import org.joda.time.DateTime;

public final class BandwidthResponse
{

    /** The response we're wrapping. */
    private final HTTPResponse mResponse;
    
    /** The collector we're using. */
    private final LongHitCollector mCollector;


    /**
     * Creates a new instance.
     *
     * @param pResponse the response we'll wrap.
     * @param pCollector the collector we'll use to measure the number of bytes
     * we transmit.
     */
    public BandwidthResponse(
        HTTPResponse pResponse,
        LongHitCollector pCollector)
	{
		mResponse = Objects.requireNonNull(pResponse,
            "Response is null");
		mCollector = Objects.requireNonNull(pCollector,
            "Collector is null");
	}


	public boolean hasPayload()
	{
		return mResponse.hasPayload();
	}

	
	public Status getStatus()
	{
		return mResponse.getStatus();
	}

	
	public StatusLine getStatusLine()
	{
		return mResponse.getStatusLine();
	}

	
	public Payload getPayload()
	{
		final Payload pl = mResponse.getPayload();

		return pl == null ? null : new BandwidthPayload(pl, mCollector);
	}

	
	public Headers getHeaders()
	{
		return mResponse.getHeaders();
	}

	
	public Tag getETag()
	{
		return mResponse.getETag();
	}

	
	public DateTime getDate()
	{
		return mResponse.getDate();
	}

	
	public DateTime getExpires()
	{
		return mResponse.getExpires();
	}

	
	public DateTime getLastModified()
	{
		return mResponse.getLastModified();
	}

	
	public CacheControl getCacheControl()
	{
		return mResponse.getCacheControl();
	}

	
	public boolean isCached()
	{
		return mResponse.isCached();
	}

	
	public Set<HTTPMethod> getAllowedMethods()
	{
		return mResponse.getAllowedMethods();
	}

	
    public void consume()
	{
		mResponse.consume();
	}

	/**
	 * The response to hand out: status line and headers (so ETag, Allow and
	 * X-Cache) of the wrapped one, its payload counted.
	 */
	public HTTPResponse toHTTPResponse()
	{
		return new HTTPResponse(getPayload(), getStatusLine(), getHeaders());
	}


}
