package com.drasatia.client.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.parser.Parser;
import org.apache.commons.io.input.AutoCloseInputStream;

/**
 * Parses Atom responses with Abdera. By default the whole document is read before returning, so
 * the caller may close the stream.
 */
public final class AbderaAtomHandler implements ServiceHandler
{
    private final Parser mParser;
    private final boolean mReadStream;

    public AbderaAtomHandler()
    {
        this(true);
    }

    public AbderaAtomHandler(boolean pReadStream)
    {
        mParser = Abdera.getInstance().getParser();
        mReadStream = pReadStream;
    }

    /**
     * Parses an Atom document. If pReadStream is true the entire document will
     * be read into memory so that the stream can be closed.
     * 
     * @throws java.io.IOException
     */
    public Element handleService(InputStream pStream, String pURL,
            String pContentType, Client pClient) throws IOException
    {
        Element element;
        Document<Element> document;

        // When reading lazily, the stream is wrapped so it closes itself once the parser reaches
        // its end.
        document = mParser.parse(mReadStream ? pStream
                : new AutoCloseInputStream(pStream));
        element = document.getRoot();
        if (mReadStream)
        {
            // Copying the children makes the parser read them now, before the caller closes the
            // stream. The list itself is discarded.
            new ArrayList(element.getElements());
        }

        return element;
    }
}
