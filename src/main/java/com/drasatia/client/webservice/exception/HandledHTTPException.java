package com.drasatia.client.webservice.exception;

/**
 * Subclass of HTTPException to indicate an exception as handled by the
 * webservice.
*/
public class HandledHTTPException
	extends HTTPException 
{

	/**
	 * Carries nothing extra; callers tell it apart from HTTPException only by its type.
	 */
	public HandledHTTPException(
		String pURI,
		int pStatusCode,
		String pStatusText,
		Throwable pCause)
	{
		super(pURI, pStatusCode, pStatusText, pCause);
	}
}
