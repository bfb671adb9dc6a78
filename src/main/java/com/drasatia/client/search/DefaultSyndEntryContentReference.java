package com.drasatia.client.search;

import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndLink;

import java.util.Arrays;
import java.util.List;

public class DefaultSyndEntryContentReference extends
		AbstractSyndEntryContentReference {
	/**
	 * Constructor initializing this bean with the provided {@link SyndEntry}
	 * 
	 * @param pEntry
	 *            the entry to read the properties from
	 */
	public DefaultSyndEntryContentReference(final SyndEntry pEntry) {
		super(pEntry);
	}

	@Override
	public String getThumbnailURI() {
		final List<SyndLink> links = this.mEntry.getLinks();
		for (final SyndLink link : links) {
			if ("thumbnail".equals(link.getRel())) {
				return link.getHref();
			}
		}
		return null;
	}

	@Override
	public List<String> getThumbnailURIs() {
		return Arrays.asList(getThumbnailURI());
	}	
	
}
