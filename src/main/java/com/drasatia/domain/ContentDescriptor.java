package com.drasatia.domain;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Describes a content type: its id, its name and its properties.
 */
public class ContentDescriptor implements Iterable<PropertyDescriptor> {
    /**
     * Whether content of one descriptor can be saved against another.
     */
    public enum Compatibility {
        SUPPORTED,
        UNSUPPORTED
    }

    private final URI mId;
    private final String mContentType;
    private final List<PropertyDescriptor> mProperties;
    private ContentDescriptor mSummaryDescriptor;

    public ContentDescriptor(URI pId, String pContentType, List<PropertyDescriptor> pProperties) {
        mId = pId;
        mContentType = pContentType;
        mProperties = new ArrayList<PropertyDescriptor>(pProperties);
    }

    public URI getId() {
        return mId;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean hasProperty(PropertyDescriptor pProperty) {
        return mProperties.contains(pProperty);
    }

    public Iterator<PropertyDescriptor> iterator() {
        return mProperties.iterator();
    }

    public ContentDescriptor getSummaryDescriptor() {
        return mSummaryDescriptor;
    }

    /**
     * @param pOther the current form of this content type
     * @return {@link Compatibility#UNSUPPORTED} when a property of this
     *         descriptor is gone from <code>pOther</code> or changed its type.
     */
    public Compatibility checkCompatibility(ContentDescriptor pOther) {
        for (PropertyDescriptor property : this) {
            if (!pOther.hasProperty(property)) {
                return Compatibility.UNSUPPORTED;
            }
        }
        return Compatibility.SUPPORTED;
    }
}
