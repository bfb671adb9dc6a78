package com.drasatia.client.content;

import java.util.EventListener;

/**
 * Told when a content service creates, updates or deletes content.
 */
public interface ContentListener extends EventListener {
    void contentCreated(ContentEvent pEvent);

    void contentUpdated(ContentEvent pEvent);

    void contentDeleted(ContentEvent pEvent);
}
