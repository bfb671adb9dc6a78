package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;

/**
 * Represents one page of OpenSearch results.
 * 
 * 
 */
public interface Page extends Iterable<OpenSearchSyndEntryReference> {

	/**
	 * Retrieves the number of search results in this page.
	 * 
	 * @return int, &gt;= 0.
	 */
	public int getPageSize();

	/**
	 * Returns result for given index<br>
	 * <br>
	 * <tt>
	 * Page p = engine.getSearchPager().getPage(n);<br>
	 * p.getResult(0) <=> engine.getSearchPager().getResults((n - 1) * pagesize)<br>
	 * </tt>
	 * 
	 * @param pIndex the index of the result within this page
	 * @return the search result at the given index
	 */
	public OpenSearchSyndEntryReference getResult(int pIndex);

}
