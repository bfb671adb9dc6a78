/*
 * XStream converter that stores a ContentDescriptor as a reference instead of inline data. On
 * write it puts the descriptor id as the node text plus a use-summary child. On read it treats the
 * text as a URI, fetches the descriptor through the shared Client and, when use-summary is true,
 * swaps in that descriptor's summary. register attaches it only to ContentBase's
 * mContentDescriptor field, so other ContentDescriptor values keep XStream's default handling.
 */
package com.drasatia.client.webservice;

import com.drasatia.domain.ContentBase;
import com.drasatia.domain.ContentDescriptor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;

final class ContentDescriptorURIConverter
        implements Converter {

    private final Client mClient;
    private static final List<String> CONTENT_TYPE =
            Collections.singletonList( "application/vnd.drasatia.content-description" );

    public ContentDescriptorURIConverter( Client pClient ) {
        mClient = pClient;
    }

    public void marshal( Object pSource,
                         HierarchicalStreamWriter pWriter,
                         MarshallingContext pContext ) {
        ContentDescriptor descriptor = (ContentDescriptor)pSource;
        pWriter.setValue( descriptor.getId().toString() );
        pWriter.startNode( "use-summary" );
        // use-summary is written as true exactly when the descriptor has no summary descriptor.
        pWriter.setValue(
                Boolean.toString(
                        descriptor.getSummaryDescriptor() == null ) );
        pWriter.endNode();
    }

    public Object unmarshal( HierarchicalStreamReader pReader,
                             UnmarshallingContext pContext ) {
        final String descriptorURI = pReader.getValue();
        try {
            ResourceHandle handle =
                    new ResourceHandle( URI.create( descriptorURI ) );
            // Remote fetch that asks for the content-description media type. URI.create has
            // already thrown IllegalArgumentException on malformed text before any request is
            // made.
            ContentDescriptor descriptor = (ContentDescriptor)mClient.read(
                    handle, CONTENT_TYPE, false ).getData();

            // Assumes the first child is use-summary. Without the matching moveUp, XStream would
            // continue reading from the wrong node.
            pReader.moveDown(); // move to use-summary node

            if ( Boolean.parseBoolean( pReader.getValue() ) ) {
                ContentDescriptor summary = descriptor.getSummaryDescriptor();
                if ( summary != null ) {
                    descriptor = summary;
                }
            }

            pReader.moveUp(); // move back to main node.

            return descriptor;
        }
        catch ( IOException e ) {
            // Converter.unmarshal cannot throw checked exceptions, so IO failures become unchecked
            // while keeping the cause.
            throw new IllegalArgumentException( "failed to get content descriptor", e );
        }
    }

    public boolean canConvert( Class pType ) {
        return pType == ContentDescriptor.class;
    }

    public void register( XStream pXStream ) {
        pXStream.registerLocalConverter( ContentBase.class, "mContentDescriptor", this );
    }
}
