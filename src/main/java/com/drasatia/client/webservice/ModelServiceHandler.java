package com.drasatia.client.webservice;

import com.drasatia.abdera.vdf.Model;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service handler for the VDF model of a content type
 * (<code>application/vnd.vizrt.model+xml</code>).
 */
public class ModelServiceHandler implements ServiceHandler
{
    public Model handleService(InputStream pStream, String pURL,
            String pContentType, Client pClient) throws IOException
    {
        return Model.read(pStream);
    }
}
