/*
 * Reads content properties out of a syndication entry. State, type, home section and last editor
 * come from the ECE module, and the creation date comes from the DC terms module; each getter
 * returns null when its module is missing. The edit URI and the image flag come from the entry's
 * links. getCreatedDate and getUpdatedDate are aliases for other getters.
 */
package com.drasatia.client.search;

import com.drasatia.syndication.feed.module.DCTermsModule;
import com.drasatia.syndication.feed.module.ECEModule;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndLink;

import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link OpenSearchSyndEntryModel} that depends on a
 * {@link SyndEntry} as backend properties source.
 */
public abstract class AbstractSyndEntryContentReference extends
		OpenSearchSyndEntryModel {
	public AbstractSyndEntryContentReference(final SyndEntry pEntry) {
		super(pEntry);
	}

	public String getState() {
		final ECEModule module = (ECEModule) this.mEntry
				.getModule(ECEModule.URI);
		return module != null ? module.getState() : null;
	}

	public String getContentType() {
		final ECEModule module = (ECEModule) this.mEntry
				.getModule(ECEModule.URI);
		return module != null ? module.getType() : null;
	}

	public Date getCreationDate() {
		final DCTermsModule module = (DCTermsModule) this.mEntry
				.getModule(DCTermsModule.URI);
		return module != null ? module.getCreatedDate() : null;
	}

	public Date getCreatedDate() {
		return getCreationDate();
	}

	public Date getUpdatedDate() {
		// Delegates to the inherited last-modified date, so both names give the same value.
		return getLastModifiedDate();
	}

	/**
	 * Uses the first link whose rel is "edit" and returns null when there is none.
	 */
	public String getURI() {
		final List<SyndLink> links = this.mEntry.getLinks();
		for (final SyndLink link : links) {
			if ("edit".equals(link.getRel())) {
				return link.getHref();
			}
		}
		return null;
	}

	public String getHomeSectionURI() {
		final ECEModule module = (ECEModule) this.mEntry
				.getModule(ECEModule.URI);
		return module != null ? module.getHomeSectionURI() : null;
	}
	
	public String getHomeSectionName() {
		final ECEModule module = (ECEModule) this.mEntry
				.getModule(ECEModule.URI);
		return module != null ? module.getHomeSectionName() : null;
	}

	public String getLastEditedBy() {
		final ECEModule module = (ECEModule) this.mEntry
				.getModule(ECEModule.URI);
		return module != null ? module.getLastEditedBy() : null;
	}

	/**
	 * Only the first "edit-media" link is checked, and later ones are ignored. A type of
	 * "image/png" gives true; "application/pdf" or a missing type gives false, as does an entry
	 * with no such link.
	 */
	public boolean isImage() {
		final List<SyndLink> links = this.mEntry.getLinks();
		for (final SyndLink link : links) {
			if ("edit-media".equals(link.getRel())) {
				final String type = link.getType();
				return type != null && type.startsWith("image");
			}
		}
		return false;
	}
}
