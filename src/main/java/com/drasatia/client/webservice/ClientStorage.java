/*
 * Implements Storage on top of a Client by appending file names to service URIs found under the
 * relations 'roaming-profile' and 'default-roaming-profile'. Reads fetch the resource through the
 * client and cast its data to an InputStream, and deletes send an unconditional delete. Writes go
 * to a local temporary file first and are uploaded as one unconditional update only when the
 * returned stream is closed.
 */
package com.drasatia.client.webservice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Stores files in the roaming profile on the server.
 */
public class ClientStorage implements Storage {

    private Client mClient;

    public ClientStorage( Client pClient ) {
        mClient = pClient;
    }

    /**
     * Joins the service URI and the file name by plain string concatenation, adding no separator,
     * so a base ending in '/' plus 'a.xml' gives base + 'a.xml'; a missing relation is reported as
     * FileNotFoundException so callers treat it like a missing file.
     */
    String getResourceURL( String pFilename ) throws FileNotFoundException {
        URI serviceURI = mClient.getServiceURI( "roaming-profile" );
        if ( serviceURI == null ) {
            throw new FileNotFoundException(
                    String.format( "No service URI found with relation: 'roaming-profile', " +
                                           "unable to reach file: '%s'", pFilename ) );
        }
        return serviceURI + pFilename;
    }

    /**
     * Does no null check itself; openSystemInputFile performs that check before calling it.
     */
    String getDefaultResourceURL( String pFilename ) {
        return mClient.getServiceURI( "default-roaming-profile" ) + pFilename;
    }

    public InputStream openInputFile( String pFileName )
            throws IOException {

        // Uses the one-argument, deprecated read overload and casts the resource data, so the data
        // must be an InputStream.
        return (InputStream)mClient.read(
                new ResourceHandle(
                        URI.create( getResourceURL( pFileName ) ) ) ).getData();
    }

    public InputStream openSystemInputFile( String pFileName ) throws IOException {
        if ( mClient.getServiceURI( "default-roaming-profile" ) == null ) {
            throw new FileNotFoundException(
                    String.format( "No service URI found with relation: 'default-roaming-profile', " +
                                           "unable to read file: '%s'", pFileName ) );
        }
        return (InputStream)mClient.read(
                new ResourceHandle(
                        URI.create( getDefaultResourceURL( pFileName ) ) ) ).getData();
    }

    public OutputStream openOutputFile( String pFileName )
            throws IOException {
        // Nothing reaches the server until the returned stream is closed.
        return new WrappedOutputStream( pFileName );
    }

    public boolean deleteFile( String pFileName )
            throws IOException {
        // The handle is made unconditional and null is passed as the lock list; true is returned
        // whenever delete does not throw.
        ResourceHandle handle = new ResourceHandle( URI.create( getResourceURL( pFileName ) ) ).toUnconditional();
        mClient.delete( handle, null );
        return true;
    }

    /**
     * Inner class, so it uses the outer mClient and getResourceURL when uploading on close.
     */
    class WrappedOutputStream
            extends OutputStream {

        private OutputStream mWrapped;
        private File mTmpFile;

        private String mFileName;

        WrappedOutputStream( String pFileName )
                throws IOException {
            mFileName = pFileName;

            // Buffer the written data in a temp file until close
            mTmpFile = File.createTempFile( "ecs" + mFileName, ".tmp" );
            // Backstop for a stream that is never closed; close itself deletes the file.
            mTmpFile.deleteOnExit();
            mWrapped = new BufferedOutputStream( new FileOutputStream( mTmpFile ) );
        }

        /**
         * Only the single-byte write is overridden, so bulk writes inherited from OutputStream
         * arrive here one byte at a time into the buffered stream.
         */
        public void write( int b )
                throws IOException {
            mWrapped.write( b );
        }

        public void close()
                throws IOException {
            // Closing the buffered stream first flushes its buffer into the temp file, so the
            // upload below reads the complete data.
            mWrapped.close();
            InputStream in = null;

            try {
                in = new BufferedInputStream( new FileInputStream( mTmpFile ) );
                // The URL is resolved only at close time, so a missing 'roaming-profile' relation
                // surfaces here as FileNotFoundException, with the temp file still deleted in
                // finally.
                ResourceHandle h = new ResourceHandle( URI.create( getResourceURL( mFileName ) ) ).toUnconditional();
                mClient.update( new ResourceAdapter( h, in ), null, null );
            }
            finally {
                // We don't want to leave files behind
                mTmpFile.delete();

                if ( in != null ) {
                    in.close();
                }
            }
        }
    }
}
