package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

/**
 * Provides support for translating any FeedType to OpenSearchSynEntryReference.
 */
public class GenericOSResultModelFactory implements SearchResultModelFactory {
	/** 
	 * Is using generic OpenSearch quering, return always false. 
	 */
	public boolean supports(SyndEntry pEntry) {
		return false;
	}

	/**
	 * Create a new {@link OpenSearchSyndEntryModel} from a {@link SyndEntry}.
	 * @param pEntry to create.
	 * @return the created {@link OpenSearchSyndEntryModel}.
	 */
	public OpenSearchSyndEntryReference create(SyndEntry pEntry) {
		return new OpenSearchSyndEntryModel(pEntry);
	}
}
