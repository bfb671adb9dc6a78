/*
 * Parses an Atom feed stream into a ROME SyndFeed and exposes a one-entry map from the Atom MIME
 * type to one shared handler instance.
 */
package com.drasatia.client.webservice;

import com.drasatia.common.io.ChainableIOException;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * Service handler for ATOM feeds.
 */
public class FeedServiceHandler
        implements ServiceHandler {

    public static final Map<String, ServiceHandler> SERVICE_HANDLER_MAP = Collections.<String, ServiceHandler>singletonMap(
            "application/atom+xml", new FeedServiceHandler() );

    public SyndFeed handleService( InputStream pStream,
                                   String pURL,
                                   String pContentType,
                                   Client pClient ) throws IOException {

        try {
            SyndFeedInput input = new SyndFeedInput();
            // XmlReader picks the character encoding from the stream's byte-order mark and XML
            // declaration.
            return input.build( new XmlReader( pStream ) );
        }
        catch ( FeedException fe ) {
            // Feed parse errors are rethrown as an IOException that carries the source URL and the
            // original cause.
            throw new ChainableIOException( String.format(
                    "Error while handling feed from URL '%s'", pURL ), fe );
        }
    }
}
