package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.sun.syndication.feed.synd.SyndEntry;

/**
 * Interface which defines the methods used for creating a search result entry model object.
 * 
 * 
 */
public interface SearchResultModelFactory {

	/**
	 * Checks whether this factory implementation supports the creation of search result entry model object.
	 * 
	 * @param pSyndEntry the feed entry
	 * @return true to indicate that this factory has the capability to create a search result entry model object. 
	 */
	public boolean supports(SyndEntry pSyndEntry);

	/**
	 * Create a search result entry model object for the given feed entry.
	 * 
	 * @param pSyndEntry the feed entry
	 * @return OpenSearchSyndEntryReference never null
	 */
	public OpenSearchSyndEntryReference create(SyndEntry pSyndEntry);
}
