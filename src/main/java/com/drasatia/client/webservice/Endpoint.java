/*
 * Immutable description of one service endpoint: its URI, relation name, MIME type, optional
 * content-descriptor and publication URIs, and the HTTP operations it allows. Identity rests on
 * URI and relation alone, so endpoints that differ only in type or operations are equal and hash
 * alike.
 */
package com.drasatia.client.webservice;

import com.drasatia.domain.MIMEType;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Endpoint {

    public static enum Operation {
        POST,
        PUT,
        GET,
        DELETE
    }

    private final URI mURI;
    private final String mRelation;
    private final MIMEType mMimeType;
    private final URI mContentDescriptorURI;
    private final URI mPublicationURI;

    /**
     * A set, so repeated operations passed to the constructor collapse into one entry.
     */
    private final Set<Operation> mOperations = new HashSet<Operation>();

    public Endpoint( URI pURI,
                     String pName,
                     MIMEType pMimeType,
                     URI pContentDescriptorURI,
                     URI pPublicationURI,
                     Operation... pAllowedOperations ) {
        mURI = pURI;
        mRelation = pName;
        mMimeType = pMimeType;
        mContentDescriptorURI = pContentDescriptorURI;
        mPublicationURI = pPublicationURI;
        mOperations.addAll( Arrays.asList( pAllowedOperations ) );
    }

    Endpoint( URI pURI,
              String pName,
              MIMEType pMimeType,
              URI pPublicationURI ) {
        // Passes no operations, so endpoints built here report an empty operation set and no
        // content-descriptor URI.
        this( pURI, pName, pMimeType, null, pPublicationURI );
    }

    public URI getURI() {
        return mURI;
    }

    public String getRelation() {
        return mRelation;
    }

    public MIMEType getMimeType() {
        return mMimeType;
    }

    public String getMimeTypeAsString() {
        // Needs a non-null MIME type; a null one throws NullPointerException here.
        return mMimeType.toString();
    }

    public URI getContentDescriptorURI() {
        return mContentDescriptorURI;
    }

    public URI getPublicationURI() {
        return mPublicationURI;
    }

    public Set<Operation> getOperations() {
        // Read-only view of the internal set, so callers cannot add or remove operations.
        return Collections.unmodifiableSet( mOperations );
    }

    public boolean equals( Object pObject ) {
        if ( this == pObject ) return true;
        if ( pObject == null || getClass() != pObject.getClass() ) return false;

        Endpoint endpoint = (Endpoint)pObject;

        if ( mRelation != null ?
                !mRelation.equals( endpoint.mRelation ) :
                endpoint.mRelation != null )
            return false;
        if ( mURI != null ?
                !mURI.equals( endpoint.mURI ) :
                endpoint.mURI != null )
            return false;

        return true;
    }

    public int hashCode() {
        // Combines the same two fields that equals checks, counting null as 0, so equal endpoints
        // share a hash code.
        int result = mURI != null ?
                mURI.hashCode() :
                0;
        result = 31 * result + ( mRelation != null ?
                mRelation.hashCode() :
                0 );
        return result;
    }
}
