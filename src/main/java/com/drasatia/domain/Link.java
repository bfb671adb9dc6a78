/*
 * Holds one link as read from link XML: its target URI, relation names, media type and title, each
 * returned exactly as stored.
 */
package com.drasatia.domain;

import java.net.URI;
import java.util.List;

/**
 * A link to a resource: its address, relations, media type and title.
 */
public final class Link {
    private final URI mHref;
    /**
     * This is a list because one link can carry several relations; it is stored as given, not
     * copied.
     */
    private final List<String> mRelation;
    private final String mMimeType;
    private final String mTitle;

    public Link(URI pHref, List<String> pRelation, String pMimeType, String pTitle) {
        mHref = pHref;
        mRelation = pRelation;
        mMimeType = pMimeType;
        mTitle = pTitle;
    }

    public URI getHref() {
        return mHref;
    }

    public List<String> getRelation() {
        return mRelation;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getTitle() {
        return mTitle;
    }
}
