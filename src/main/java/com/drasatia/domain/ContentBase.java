package com.drasatia.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The state of a piece of content: its descriptor and its property values by
 * property name.
 */
public abstract class ContentBase {
    protected ContentDescriptor mContentDescriptor;
    protected Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    protected ContentBase(ContentDescriptor pContentDescriptor) {
        mContentDescriptor = pContentDescriptor;
    }

    /**
     * Takes over the descriptor and the property values of <code>pOther</code>.
     */
    public void sync(ContentBase pOther) {
        mContentDescriptor = pOther.mContentDescriptor;
        mValues = new LinkedHashMap<String, Object>(pOther.mValues);
    }
}
