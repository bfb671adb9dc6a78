package com.drasatia.client.search;

import java.io.IOException;

/**
 * Implemented by engine components that handle paging of search results for the webservice.
 * Note that initialization may be deferred until getPage() or iterator() methods are called.
 * The page size (number of hits
 * per page) MUST be set at construction time.
 *
 *
 */
public interface Pager extends Iterable<Page> {

    /**
     * Returns the total number of hits (all pages of the search result)
     *
     * @return int, &gt;= 0.
     */
    int getResultCount();

    /**
     * Retrieves the total number of hits.
     *
     * @return int, &gt;= 0.
     */
    int getCompleteResultCount();

    /**
     * Returns number of pages of search results
     *
     * @return int, &gt;= 0.
     */
    int getPageCount();

    /**
     * Retrieves the page with the given number.
     *
     * @param pPageNumber The page number, starting at 1 and not exceeding the page count.
     * @return Page <b>NOTE: May be instantiated lazily for performance reasons.</b>
     * @throws IOException
     */
    Page getPage(int pPageNumber) throws IOException;

    /**
     * Get the number of results for the page.
     *
     * @param pPageNumber The page number, starting at 1 and not exceeding the page count.
     * @return int &gt;= 0
     */
    int getResultCountForPage(int pPageNumber);

}
