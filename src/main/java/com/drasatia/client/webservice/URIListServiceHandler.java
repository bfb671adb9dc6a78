package com.drasatia.client.webservice;

import com.drasatia.common.io.ChainableIOException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Service handler for <code>text/uri-list</code>: the URIs of the list,
 * relative ones resolved against the URL of the list; comments (lines
 * starting with <code>#</code>) and blank lines are skipped.
 */
public class URIListServiceHandler implements ServiceHandler
{
    public List<URI> handleService(InputStream pStream, String pURL,
            String pContentType, Client pClient) throws IOException
    {
        URI base = pURL == null ? null : URI.create(pURL);
        List<URI> uris = new ArrayList<URI>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(pStream, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
        {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith("#"))
            {
                try
                {
                    uris.add(base == null ? URI.create(line) : base.resolve(line));
                }
                catch (IllegalArgumentException e)
                {
                    throw new ChainableIOException("Not a URI in the list of " + pURL + ": " + line, e);
                }
            }
        }
        return uris;
    }
}
