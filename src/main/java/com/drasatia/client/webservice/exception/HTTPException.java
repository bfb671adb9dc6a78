/*
 * Abstract I/O exception for a failed HTTP response that keeps the URI, status code and status
 * text and folds all three into its message.
 */
package com.drasatia.client.webservice.exception;

import com.drasatia.common.io.ChainableIOException;

/**
 * A HTTPException with appropriate super-class information.
*/
public abstract class HTTPException
	extends ChainableIOException
{


	private final String mURI;
	private final int mStatusCode;
	private final String mStatusText;


	public HTTPException(
		String pURI,
		int pStatusCode,
		String pStatusText,
		Throwable pCause)
	{
		// With "/a", 404 and "Not Found", for example, the message reads "URI: /a gave response:
		// 404: Not Found".
		super(
			String.format("URI: %s gave response: %s: %s", 
			pURI, 
			pStatusCode,
			pStatusText),
			pCause);

		mURI = pURI;
		mStatusCode = pStatusCode;
		mStatusText = pStatusText;
	}


	public String getURI() {
		return mURI;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	
	public String getStatusText() {
		return mStatusText;
	}	
}
