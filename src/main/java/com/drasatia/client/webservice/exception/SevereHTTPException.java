/*
 * Concrete HTTPException subtype that only passes its four values on to the base.
 */
package com.drasatia.client.webservice.exception;

public class SevereHTTPException
	extends HTTPException 
{

	public SevereHTTPException(
		String pURI,
		int pStatusCode,
		String pStatusText,
		Throwable pCause)
	{
		super(pURI, pStatusCode, pStatusText, pCause);
	}
}
