package com.drasatia.client.webservice;

import java.net.URI;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;

/**
 * Identifies a resource, and a version of it when it is tagged. Two handles
 * are equal when they have the same URI and the same tag (or none).
 */
public final class ResourceHandle
{
    private final URI mURI;
    private final TagWrapper mTag;
    private final boolean mReadonly;

    public ResourceHandle(URI pURI)
    {
        this(pURI, null);
    }

    public ResourceHandle(URI pURI, TagWrapper pTag)
    {
        this(pURI, pTag, null);
    }

    /**
     * @param pTag the tag, null or a wrapper of a missing tag for none
     * @param pReadonly whether the resource may not be changed, null for no
     */
    public ResourceHandle(URI pURI, TagWrapper pTag, Boolean pReadonly)
    {
        Validate.notNull(pURI, "URI may not be null");
        mURI = pURI;
        mTag = pTag == null || pTag.isMissing() ? null : pTag;
        mReadonly = Boolean.TRUE.equals(pReadonly);
    }

    public URI getURI()
    {
        return mURI;
    }

    public boolean isReadonly()
    {
        return mReadonly;
    }

    public boolean isTagged()
    {
        return mTag != null;
    }

    /**
     * @return the tag, or null when the handle is not tagged
     */
    public TagWrapper getTag()
    {
        return mTag;
    }

    /**
     * @return a handle of the same resource whose tag forces a refresh on GET
     *         and matches any version on PUT and DELETE
     */
    public ResourceHandle toUnconditional()
    {
        return new ResourceHandle(mURI, TagWrapper.UNCONDITIONAL, mReadonly);
    }

    @Override
    public boolean equals(Object pObject)
    {
        if (!(pObject instanceof ResourceHandle))
        {
            return false;
        }
        ResourceHandle other = (ResourceHandle) pObject;
        return mURI.equals(other.mURI) && ObjectUtils.equals(mTag, other.mTag);
    }

    @Override
    public int hashCode()
    {
        return mURI.hashCode() * 31 + ObjectUtils.hashCode(mTag);
    }

    @Override
    public String toString()
    {
        return mURI + (mTag == null ? "" : " " + mTag.format());
    }
}
