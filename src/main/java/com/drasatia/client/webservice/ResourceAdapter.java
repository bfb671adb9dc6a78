package com.drasatia.client.webservice;

/**
 * A {@link Resource} of a handle and any data.
 */
public class ResourceAdapter implements Resource
{
    private final ResourceHandle mHandle;
    private final Object mData;

    public ResourceAdapter(ResourceHandle pHandle, Object pData)
    {
        mHandle = pHandle;
        mData = pData;
    }

    public ResourceHandle getHandle()
    {
        return mHandle;
    }

    public Object getData()
    {
        return mData;
    }
}
