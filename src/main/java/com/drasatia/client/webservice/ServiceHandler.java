package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the body of a response of some media type into an object.
 */
public interface ServiceHandler
{
    /**
     * @param pStream the response body
     * @param pURL the URL the response came from
     * @param pContentType the media type of the response, may be null
     * @param pClient the client that read it
     */
    Object handleService(InputStream pStream, String pURL, String pContentType,
            Client pClient) throws IOException;
}
