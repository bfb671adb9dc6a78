package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.synd.SyndEntry;

import java.net.URI;

/**
 * Interface which defines the methods used for executing a search with
 * OpenSearch.
 * 
 * 
 */
public interface OpenSearchHelper {

	/**
	 * Returns the URI template for the OpenSearch service. The placeholders
	 * will be replaced with search terms and page number info.
	 * 
	 * @return String, not null.
	 */
	public String getURLTemplate();

	/**
	 * Resolve the search URI for the given search term and page number.
	 * 
	 * @param pURLTemplate
	 * @param pQuery
	 * @param pPage
	 * @param pPageSize
	 * @return URI
	 */
	public URI resolveSearchURI(String pURLTemplate, Query pQuery, int pPage, int pPageSize);

	/**
	 * Transform the given SyndEntry into an OpenSearchSyndEntryReference. May
	 * return null if the given entry does not correspond to a valid search
	 * entry.
	 * 
	 * @param pSyndEntry
	 *            SyndEntry
	 * @return OpenSearchSyndEntryReference or null if this feed entry is not
	 *         valid at all.
	 */
	public OpenSearchSyndEntryReference toSearchEntryReference(SyndEntry pSyndEntry);

	/**
	 * Retrieves the maximum allowed search limit on the Drasatia side.
	 * 
	 * @return int -1 in case there is no limit.
	 */
	public int getMaxSearchLimit();

	/**
	 * Return the desired number of content items per search result page.
	 * 
	 * @return int, &gt; 0.
	 */
	public int getNumberOfContentInPage();
}
