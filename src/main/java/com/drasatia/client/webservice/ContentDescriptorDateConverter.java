/*
 * XStream converter that writes Date values as text in the pattern yyyy-MM-dd HH:mm:ss Z and
 * parses such text back, with calendar fields taken in a time zone fixed at construction. marshal
 * and unmarshal each build their own formatter, so no formatter state is shared between calls or
 * threads.
 */
package com.drasatia.client.webservice;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ContentDescriptorDateConverter
        implements Converter {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    private TimeZone mTimeZone;

    public ContentDescriptorDateConverter( TimeZone pTimeZone ) {
        mTimeZone = pTimeZone;
    }

    /**
     * {@inheritDoc}
     */
    public void marshal( Object pSource,
                         HierarchicalStreamWriter pWriter,
                         MarshallingContext pContext ) {
        DateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT, Locale.ENGLISH );
        // The Z field prints this zone's numeric offset, for example +0100 for a zone one hour
        // ahead of UTC.
        dateFormat.setTimeZone( mTimeZone );
        pWriter.setValue( dateFormat.format( pSource ) );
    }

    /**
     * {@inheritDoc}
     */
    public Object unmarshal( HierarchicalStreamReader pReader,
                             UnmarshallingContext pContext ) {
        Date result = null;
        DateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT, Locale.ENGLISH );
        dateFormat.setTimeZone( mTimeZone );
        try {
            // The offset parsed from the Z field decides the resulting instant.
            result = dateFormat.parse( pReader.getValue() );
        }
        catch ( ParseException e ) {
            e.printStackTrace();
            // unparseable dates yield null
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean canConvert( Class pType ) {
        // Accepts Date and its subclasses, such as java.sql.Timestamp.
        return Date.class.isAssignableFrom( pType );
    }
}
