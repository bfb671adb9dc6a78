/*
 * Turns the XML bodies of Drasatia resources into domain objects. handleService hands the stream
 * to a freshly built XStream from getXStream and wraps any XStream failure, so callers only ever
 * see an IOException. getXStream sets the element and field names the XML uses, limits which
 * classes may be created from it, and registers two converters, one of which is built with the
 * Client.
 */
package com.drasatia.client.webservice;

import com.drasatia.common.io.ChainableIOException;
import com.drasatia.domain.Content;
import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.drasatia.domain.ContentGroup;
import com.drasatia.domain.Link;
import com.drasatia.domain.PropertyDescriptor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Service handler for the Drasatia XML types (content, content descriptors,
 * content groups), read with the XStream of {@link #getXStream(Client)}.
 */
public class XStreamServiceHandler implements ServiceHandler
{
    /**
     * Reads the XML as the object it describes.
     */
    public Object handleService(InputStream pStream, String pURL,
            String pContentType, Client pClient) throws IOException
    {
        try
        {
            // fromXML reads the whole document and returns its root object, whose class follows
            // from the root element; for example, a content-group root gives a ContentGroup.
            return getXStream(pClient).fromXML(pStream);
        }
        catch (XStreamException e)
        {
            // A class outside the allowed set also lands here, because XStream rejects it with a
            // subclass of XStreamException.
            throw new ChainableIOException(String.format(
                    "Error while handling %s from URL '%s'", pContentType, pURL), e);
        }
    }

    /**
     * @return an XStream for the Drasatia XML types, that reads the
     *         descriptors of content through <code>pClient</code>
     */
    public static XStream getXStream(Client pClient)
    {
        XStream xstream = new XStream();
        // Without references, nested objects are read exactly as written, and XML that repeats an
        // object yields separate copies.
        xstream.setMode(XStream.NO_REFERENCES);
        // Only these classes may be instantiated from the XML: domain types by package, a few
        // value types, and any collection or map.
        xstream.allowTypesByWildcard(new String[] {"com.drasatia.**"});
        xstream.allowTypes(new Class[] {String.class, Class.class, URI.class, Date.class});
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        // A Map field without a class attribute is read as a LinkedHashMap, which keeps the
        // entries in the written order.
        xstream.addDefaultImplementation(LinkedHashMap.class, Map.class);

        xstream.alias("content-descriptor", ContentDescriptor.class);
        xstream.alias("property", PropertyDescriptor.class);
        xstream.alias("content", Content.class);
        xstream.alias("content-group", ContentGroup.class);
        xstream.alias("link", Link.class);

        xstream.aliasField("id", ContentDescriptor.class, "mId");
        xstream.aliasField("content-type", ContentDescriptor.class, "mContentType");
        xstream.aliasField("summary", ContentDescriptor.class, "mSummaryDescriptor");
        // property elements sit directly inside content-descriptor with no wrapper element, and
        // they are gathered into mProperties.
        xstream.addImplicitCollection(ContentDescriptor.class, "mProperties", "property",
                PropertyDescriptor.class);
        xstream.aliasField("name", PropertyDescriptor.class, "mName");
        xstream.aliasField("type", PropertyDescriptor.class, "mType");
        // These fields are declared on ContentBase, so the names also hold for Content.
        xstream.aliasField("descriptor", ContentBase.class, "mContentDescriptor");
        xstream.aliasField("values", ContentBase.class, "mValues");
        xstream.aliasField("name", ContentGroup.class, "mName");
        xstream.aliasField("content-types", ContentGroup.class, "mContentTypes");
        xstream.aliasField("publication", ContentGroup.class, "mPublication");
        xstream.aliasField("href", Link.class, "mHref");
        xstream.aliasField("relation", Link.class, "mRelation");
        xstream.aliasField("mime-type", Link.class, "mMimeType");
        xstream.aliasField("title", Link.class, "mTitle");

        new ContentDescriptorURIConverter(pClient).register(xstream);
        xstream.registerConverter(new ContentDescriptorDateConverter(TimeZone.getTimeZone("UTC")));
        return xstream;
    }
}
