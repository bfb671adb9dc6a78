package com.drasatia.domain;

import com.sun.syndication.feed.synd.SyndEntry;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * One search result: an entry of an OpenSearch result feed and the content
 * facts read from it.
 */
public abstract class OpenSearchSyndEntryReference {
    protected final SyndEntry mEntry;

    public OpenSearchSyndEntryReference(SyndEntry pEntry) {
        Validate.notNull(pEntry, "Entry may not be null");
        mEntry = pEntry;
    }

    /**
     * The time the content was last changed: the entry's updated date, else its published date.
     *
     * @return Date, may be null
     */
    public Date getLastModifiedDate() {
        return mEntry.getUpdatedDate() != null ? mEntry.getUpdatedDate() : mEntry.getPublishedDate();
    }

    public abstract String getContentType();

    public abstract String getState();

    public abstract Date getCreatedDate();

    public abstract Date getCreationDate();

    public abstract Date getPublishDate();

    public abstract Date getUpdatedDate();

    public abstract String getHomeSectionURI();

    public abstract String getHomeSectionName();

    public abstract String getLastEditedBy();

    public abstract boolean isImage();

    public abstract String getThumbnailURI();

    public abstract List<String> getThumbnailURIs();

    public abstract String getOverlay();
}
