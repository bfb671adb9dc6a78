package com.drasatia.domain;

/**
 * A piece of content of the type its {@link ContentDescriptor} describes.
 */
public class Content extends ContentBase {
    public Content(ContentDescriptor pContentDescriptor) {
        super(pContentDescriptor);
    }

    public ContentDescriptor getDescriptor() {
        return mContentDescriptor;
    }

    public Object getProperty(PropertyDescriptor pProperty) {
        return mValues.get(pProperty.getName());
    }

    public void setProperty(PropertyDescriptor pProperty, Object pValue) {
        mValues.put(pProperty.getName(), pValue);
    }

    /**
     * @return a plain {@link Content} with the same state.
     */
    public Content copy() {
        Content copy = new Content(mContentDescriptor);
        copy.mValues.putAll(mValues);
        return copy;
    }
}
