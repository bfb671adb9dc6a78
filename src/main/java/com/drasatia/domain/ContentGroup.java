/*
 * Holds a group as read from content-group XML: its name, the names of its content types and an
 * optional publication link.
 */
package com.drasatia.domain;

import java.util.List;

/**
 * A named group of content types, optionally of one publication.
 */
public final class ContentGroup {
    private final String mName;
    private final List<String> mContentTypes;
    private final Link mPublication;

    public ContentGroup(String pName, List<String> pContentTypes, Link pPublication) {
        mName = pName;
        // The list is stored as given, not copied.
        mContentTypes = pContentTypes;
        mPublication = pPublication;
    }

    public String getName() {
        return mName;
    }

    public List<String> getContentTypes() {
        return mContentTypes;
    }

    public Link getPublication() {
        return mPublication;
    }
}
