/*
 * Wraps an httpcache4j HTTPRequest so that the bytes of its payload are counted by a
 * LongHitCollector. Every modifier delegates to the wrapped request and wraps the request it
 * returns in a new BandwidthRequest with the same collector, so every request derived from one
 * instance reports to one shared collector. Getters pass straight through, except getPayload,
 * which wraps any payload in a BandwidthPayload bound to that collector. toHTTPRequest is the
 * hand-off point: it gives the caller a plain HTTPRequest carrying the counted payload.
 */
package com.drasatia.client.webservice.bandwidth;

import java.net.URI;
import java.util.Objects;

import org.codehaus.httpcache4j.Challenge;
import org.codehaus.httpcache4j.Conditionals;
import org.codehaus.httpcache4j.HTTPMethod;
import org.codehaus.httpcache4j.HTTPRequest;
import org.codehaus.httpcache4j.Header;
import org.codehaus.httpcache4j.Headers;
import org.codehaus.httpcache4j.payload.Payload;
import org.codehaus.httpcache4j.preference.Preferences;
import org.joda.time.DateTime;

public final class BandwidthRequest
{

    /** The request we're wrapping / implementing. */
    private final HTTPRequest mRequest;

    /** The collector we're using. */
    private final LongHitCollector mCollector;

    
    /**
     * Creates a new instance.
     * 
     * @param pRequest the request we'll wrap / implement.
     * @param pCollector the collector we'll use to measure the number of bytes
     * we transmit.
     */
    public BandwidthRequest(
        HTTPRequest pRequest,
        LongHitCollector pCollector)
    {
        // Both arguments are checked here, so a null request or collector fails with a
        // NullPointerException at construction rather than on first use.
        mRequest = Objects.requireNonNull(pRequest, 
                "Request is null");
        mCollector = Objects.requireNonNull(pCollector, 
            "Collector is null");
    }

	
    public BandwidthRequest copy()
	{
		// The copy shares this instance's collector, so bytes sent through either one add to the
		// same total.
		return new BandwidthRequest(mRequest.copy(), mCollector);
	}

	
    public URI getRequestURI()
	{
		return mRequest.getRequestURI();
	}

	
    public Headers getHeaders()
	{
		return mRequest.getHeaders();
	}

	
    public Headers getAllHeaders()
	{
		return mRequest.getAllHeaders();
	}

	
    public BandwidthRequest addHeader(Header pHeader)
	{
		return new BandwidthRequest(
			mRequest.addHeader(pHeader),
            mCollector);
	}

	
    public BandwidthRequest addHeader(String pName, String pValue)
	{
		return new BandwidthRequest(
			mRequest.addHeader(pName, pValue),
            mCollector);
	}

	
    public Conditionals getConditionals()
	{
		return mRequest.getConditionals();
	}

	
    public BandwidthRequest conditionals(Conditionals pConditionals)
	{
		return new BandwidthRequest(
			mRequest.conditionals(pConditionals),
            mCollector);
	}

	
    public HTTPMethod getMethod()
	{
		return mRequest.getMethod();
	}

	
    public Preferences getPreferences()
	{
		return mRequest.getPreferences();
	}

	
    public BandwidthRequest preferences(Preferences pPreferences)
	{
		return new BandwidthRequest(
			mRequest.preferences(pPreferences),
            mCollector);
	}
	

    public Challenge getChallenge()
	{
		return mRequest.getChallenge();
	}

	public BandwidthRequest challenge(Challenge pChallenge)
	{
		return new BandwidthRequest(
			mRequest.challenge(pChallenge),
            mCollector);
	}

	public Payload getPayload()
	{
	    final Payload pl = mRequest.getPayload();
	    
		// A request without a payload stays without one, so callers can keep testing for null.
		return pl == null ? null : new BandwidthPayload(pl, mCollector);
	}

	public BandwidthRequest payload(Payload pPayload)
	{
		return new BandwidthRequest(
			mRequest.payload(pPayload),
            mCollector);
	}

	public BandwidthRequest headers(Headers pHeaders)
	{
		return new BandwidthRequest(
			mRequest.headers(pHeaders),
            mCollector);
	}

	public boolean hasPayload()
	{
		return mRequest.hasPayload();
	}

	public DateTime getRequestTime()
	{
		return mRequest.getRequestTime();
	}

	/** The request to execute: the wrapped one, its payload counted. */
	public HTTPRequest toHTTPRequest()
	{
		// Goes through getPayload so that the payload carries the counting wrapper.
		final Payload pl = getPayload();

		// Without a payload the wrapped request is returned as is; otherwise the request returned
		// by payload() is used, which carries the counted payload.
		return pl == null ? mRequest : mRequest.payload(pl);
	}

}
