/*
 * Wraps a ROME SyndEntry from an OpenSearch result by handing it to the superclass constructor.
 * The accessors declared here carry no entry data: the string and date getters return null,
 * isImage returns false, and getThumbnailURIs returns an empty list.
 */
package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OpenSearchSyndEntryModel extends OpenSearchSyndEntryReference {

	public OpenSearchSyndEntryModel(SyndEntry pEntry) {
		super(pEntry);
	}

	public String getContentType() {
		return null;
	}

	public Date getCreatedDate() {
		return null;
	}

	public Date getCreationDate() {
		return null;
	}

	public String getThumbnailURI() {
		return null;
	}

	public String getHomeSectionURI() {
		return null;
	}

	public String getHomeSectionName() {
		return null;
	}

	public String getLastEditedBy() {
		return null;
	}

	public boolean isImage() {
		return false;
	}

	public Date getPublishDate() {
		return null;
	}

	public Date getUpdatedDate() {
		return null;
	}

	public String getState() {
		return null;
	}

	/**
	 * Returns the shared immutable empty list rather than null, so callers can iterate it without
	 * a null check but cannot add to it.
	 */
	public List<String> getThumbnailURIs() {
		return Collections.emptyList();
	}

	public String getOverlay() {
		return null;
	}

}
