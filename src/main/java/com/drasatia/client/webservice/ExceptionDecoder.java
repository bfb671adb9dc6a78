/*
 * Rebuilds a chain of exceptions from stack-trace text read line by line in Java's printed format.
 * The first line shaped as 'name: message' becomes the root; each later 'Caused by:' line starts a
 * new exception set as the cause of the previous one, and 'at' lines are parsed into frames for
 * the exception currently being built. Frames are handed to an exception when the next cause
 * starts or input ends. The root is returned, or null if no header line was found, and the reader
 * is closed in every case.
 */
package com.drasatia.client.webservice;

import com.drasatia.client.webservice.exception.FakeException;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.extended.StackTraceElementConverter;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ExceptionDecoder {

    public Throwable decode( BufferedReader pReader ) {

        // Stays null until a header line is seen; later exceptions are reachable from it through
        // getCause.
        Exception root = null;

        try {
            String line;
            // Frames gathered for current, handed to it and cleared when the next Caused by line
            // arrives or input ends.
            List<StackTraceElement> stackTrace = new ArrayList<StackTraceElement>();
            Exception current = null;

            StackTraceElementConverter elementConverter =
                    new StackTraceElementConverter();

            while ( ( line = pReader.readLine() ) != null ) {
                try {
                    if ( root == null ) {
                        //First pass: the error message from the server;
                        if ( line.matches( "[^ ]*:.*" ) ) {
                            // Splits at the first colon: 'java.io.IOException: boom' gives name
                            // 'java.io.IOException' and message 'boom'; earlier lines, such as
                            // ones with a space before any colon, are skipped.
                            root = new FakeException( line.substring( 0, line.indexOf( ":" ) ),
                                                      line.substring( line.indexOf( ":" ) + 1 ).trim() );
                            current = root;
                        }
                        continue;
                    }

                    //Check if we have a line stating that we have a caused-by
                    if ( line.trim().startsWith( "Caused by: " ) ) {

                        //Store the current trace in the exception before we switch to the next exception
                        if ( current != null ) {
                            current.setStackTrace(
                                    stackTrace.toArray( new StackTraceElement[ stackTrace.size() ] ) );
                            stackTrace.clear();
                        }

                        // Searching from index 10 skips the prefix's own colon at index 9: 'Caused
                        // by: a.B: msg' gives name 'a.B' and message 'msg', with colon + 2
                        // stepping over ': '.
                        int colon = line.indexOf( ":", 10 );
                        String exceptionName = "";
                        String exceptionMsg = "";
                        if ( colon >= 0 ) {
                            exceptionName = line.substring( 10, colon ).trim();
                            // A line that ends right at the colon keeps an empty message instead
                            // of failing on the substring.
                            if ( line.length() >= colon + 2 ) {
                                exceptionMsg = line.substring( colon + 2 );
                            }
                        }
                        else {
                            exceptionName = line.substring( 10 ).trim();
                        }

                        Exception e = new FakeException( exceptionName, exceptionMsg );

                        // initCause runs once per exception, because current then moves on to the
                        // new one.
                        if ( current != null ) {
                            //Sets the new exception as the cause of the current exception
                            current.initCause( e );
                        }

                        current = e;
                        continue;
                    }

                    // Lines that are neither headers nor frames, such as '... 5 more', are
                    // ignored.
                    if ( !line.trim().startsWith( "at" ) ) {
                        continue;
                    }
                    //This is a stack frame line. Remove the leading "at".
                    line = line.trim().substring( 2 ).trim();  //Use Trim to remove all whitespace
                    // XStream's converter parses the frame text in StackTraceElement's printed
                    // form; a ConversionException drops just this line.
                    stackTrace.add( (StackTraceElement)elementConverter.fromString( line ) );
                }
                catch ( ConversionException ce ) {
                    // unparseable frames are skipped
                }
            }

            // Gives the frames gathered since the last header to the last exception in the chain.
            if ( current != null ) {
                current.setStackTrace(
                        stackTrace.toArray( new StackTraceElement[ stackTrace.size() ] ) );
            }

        }
        catch ( Throwable t ) {
            // Any failure, including I/O errors from readLine, is printed, and the chain built up
            // to that point is still returned.
            t.printStackTrace();
        }
        finally {
            // Closes the reader without throwing, whether or not parsing succeeded.
            IOUtils.closeQuietly( pReader );
        }
        return root;
    }
}
