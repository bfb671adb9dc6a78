/*
 * Carries the content and resource handle of a create, update or delete to ContentListener
 * methods.
 */
package com.drasatia.client.content;

import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.domain.Content;

import java.util.EventObject;

/**
 * A content created, updated or deleted, with its handle.
 */
public class ContentEvent extends EventObject {
    /**
     * Transient because EventObject is Serializable, so after deserialization both fields are
     * null.
     */
    private final transient Content mContent;
    private final transient ResourceHandle mHandle;

    public ContentEvent(Object pSource, Content pContent, ResourceHandle pHandle) {
        super(pSource);
        mContent = pContent;
        mHandle = pHandle;
    }

    public Content getContent() {
        return mContent;
    }

    public ResourceHandle getHandle() {
        return mHandle;
    }
}
