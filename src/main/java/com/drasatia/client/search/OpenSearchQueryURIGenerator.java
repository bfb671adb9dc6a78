package com.drasatia.client.search;

import com.drasatia.model.search.Query;

import java.net.URI;

/**
 * Interface which is responsible for creating an OpenSearch URI which can be used to retrieve the search results.
 * Note that implementations MUST be thread safe.
 * 
 */
public interface OpenSearchQueryURIGenerator {

    /**
     * Generate the search URI which may be used to retrieve the search result feed.
     *
     * @param pTemplate String the OpenSearch query template
     * @param pQuery Query the existing query Terms to use
     * @param pPage int page to retrieve, starting at 1
     * @param pPageSize The page size to use, ie. the number of results per page
     * @param pMaxSearchLimit int the maximum search limit, -1 for none
     *
     * @return URI, never null
     */
    public URI generate(String pTemplate, Query pQuery, int pPage, int pPageSize, int pMaxSearchLimit);
}
