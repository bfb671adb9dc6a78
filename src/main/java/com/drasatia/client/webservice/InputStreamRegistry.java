package com.drasatia.client.webservice;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * Keeps track of the response streams handed out, so that those still open
 * can be closed on {@link #shutdown()}.
 */
final class InputStreamRegistry
{
    private final Map<InputStream, URI> mOpenStreams = new ConcurrentHashMap<InputStream, URI>();

    /**
     * @return a stream reading <code>pStream</code> that is registered until
     *         it is closed
     */
    InputStream wrap(URI pURI, InputStream pStream)
    {
        Validate.notNull(pURI, "URI may not be null");
        Validate.notNull(pStream, "stream may not be null");
        InputStream wrapper = new FilterInputStream(pStream)
        {
            @Override
            public void close() throws IOException
            {
                mOpenStreams.remove(this);
                super.close();
            }
        };
        mOpenStreams.put(wrapper, pURI);
        return wrapper;
    }

    /**
     * Closes the streams that are still open.
     */
    void shutdown()
    {
        for (InputStream stream : new ArrayList<InputStream>(mOpenStreams.keySet()))
        {
            IOUtils.closeQuietly(stream);
        }
    }
}
