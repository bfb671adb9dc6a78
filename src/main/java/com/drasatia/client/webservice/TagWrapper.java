package com.drasatia.client.webservice;

import org.codehaus.httpcache4j.Tag;

/**
 * The entity tag of a version of a resource. A wrapper of a missing tag is
 * no tag; the tag <code>*</code> is unconditional: it matches any version.
 */
public final class TagWrapper
{
    static final TagWrapper UNCONDITIONAL = new TagWrapper(Tag.ALL);

    private final Tag mTag;

    public TagWrapper(Tag pTag)
    {
        mTag = pTag;
    }

    boolean isMissing()
    {
        return mTag == null;
    }

    /**
     * @return true for the tag that forces a refresh on GET and matches
     *         anything on PUT and DELETE
     */
    public boolean isUnconditional()
    {
        return Tag.ALL.equals(mTag);
    }

    /**
     * @return the tag as written in a header, e.g. <code>"abc"</code>
     */
    public String format()
    {
        return mTag == null ? null : mTag.format();
    }

    @Override
    public boolean equals(Object pObject)
    {
        return pObject instanceof TagWrapper && (mTag == null
                ? ((TagWrapper) pObject).mTag == null
                : mTag.equals(((TagWrapper) pObject).mTag));
    }

    @Override
    public int hashCode()
    {
        return mTag == null ? 0 : mTag.hashCode();
    }
}
