package com.drasatia.client.content;

/**
 * A service that reads and stores content; see {@link DrasatiaContentService}.
 */
public interface ContentService {
}
