package com.drasatia.client.search;

import com.drasatia.client.webservice.Client;
import com.drasatia.client.webservice.FeedServiceHandler;
import com.drasatia.client.webservice.ResourceHandle;
import com.drasatia.common.io.ChainableIOException;
import com.drasatia.domain.OpenSearchSyndEntryReference;
import com.drasatia.model.search.Query;
import com.sun.syndication.feed.module.opensearch.OpenSearchModule;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Responsible for paging of search results for the OpenSearch REST API for
 * Drasatia
 * 
 * 
 */
public class OpenSearchPager implements Pager {

    private final Logger mLogger = Logger.getLogger(getClass().getName());

    private Client mClient = null;

    private Query mQuery = null;

    private int mPageSize = -1;

    private int mTotal = 0;

    private Page[] mPages;

    private OpenSearchHelper mSearchHelper;

    /**
     * 
     * @param pClient
     *            a shared instance of the Drasatia webservice Client
     * @param pQuery
     *            the Terms to use for search. Note that this object is mutable
     *            and may be changed between calls. Single page requests are not
     *            a problem but when calling iterator methods, modifying the
     *            sort term between calls to next() will cause unpredictable
     *            results.
     * @param pPageSize
     *            the page size to use.
     * @param pOpenSearchHelper
     *            Search helper implementation
     * 
     */
    public OpenSearchPager(Client pClient, Query pQuery, int pPageSize, OpenSearchHelper pOpenSearchHelper) {

        mClient = pClient;
        mQuery = pQuery;
        mPageSize = pPageSize;
        mSearchHelper = pOpenSearchHelper;

    }

    /**
     * Initialize this search pager.
     * 
     * Executes the search query and parses the result with ROME.
     * 
     * 
     * @throws IOException
     * @throws FeedException
     */
    public void initialize() throws IOException, FeedException {

        // The first search fetches page 1 and sets mTotal and mPages. The count and page methods
        // read mPages, so this must run before them.
        doSearch(1);
    }

    @Override
    public int getResultCount() {
        return mTotal;
    }

    /**
     * Retrieves the total number of hits.
     * 
     * @return int, &gt;= 0.
     */
    @Override
    public int getCompleteResultCount() {
        return mTotal;
    }

    @Override
    public int getPageCount() {
        return mPages.length;
    }

    @Override
    public int getResultCountForPage(int pPageNumber) {

        // Pages are numbered from 1. Only the upper bound is checked here.
        if (pPageNumber > mPages.length) {
            throw new IndexOutOfBoundsException(pPageNumber + " > " + mPages.length);
        }

        if (pPageNumber == mPages.length) {
            // The last page holds the remainder. With a total of 23 and a page size of 10 there
            // are 3 pages, and page 3 has 23 - 10 * 2 = 3 results.
            return mTotal - mPageSize * (pPageNumber - 1);
        } else {
            return mPageSize;
        }
    }

    @Override
    public Page getPage(int pPageNumber) throws IOException {

        // Pages are fetched on first request and then reused from mPages.
        if (mPages[pPageNumber - 1] == null) {
            try {
                doSearch(pPageNumber);
            } catch (FeedException e) {
                throw new ChainableIOException("Failed to get search page " + pPageNumber, e);
            }
        }

        return mPages[pPageNumber - 1];
    }

    private void doSearch(int pPage) throws IOException, FeedException {

        URI searchURI = mSearchHelper.resolveSearchURI(mSearchHelper.getURLTemplate(), mQuery, pPage, mPageSize);

        mLogger.log(Level.INFO, String.format("Resolved Search URI: %s", searchURI.toString()));

        SyndFeed feed = getSyndFeed(searchURI);

        // Only the first fetched feed sets the total and the page array. Later fetches keep them.
        if (mPages == null) {

            OpenSearchModule osm = (OpenSearchModule) feed.getModule(OpenSearchModule.URI);

            // cap the total at the maximum search limit, if there is one
            if (mSearchHelper.getMaxSearchLimit() == -1) {
                mTotal = osm.getTotalResults();
            } else {
                mTotal = Math.min(mSearchHelper.getMaxSearchLimit(), osm.getTotalResults());
            }
            // Rounds up, so 23 hits at 10 per page gives 3 pages, and 0 hits gives 0 pages.
            int totalPages = (int) Math.ceil((double) mTotal / (double) mPageSize);

            mPages = new Page[totalPages];

            mLogger.log(Level.INFO, String.format("Total search results: %d, page size: %d, total pages: %d", mTotal, mPageSize, totalPages));

            // With no hits nothing is stored. Returning here avoids getResultCountForPage(1),
            // which would throw on the empty array.
            if (totalPages == 0) {
                return;
            }
        }

        int countForCurrentPage = getResultCountForPage(pPage);
        DefaultPage page = new DefaultPage(countForCurrentPage);
        List<SyndEntry> entries = feed.getEntries();
        // Reads only the expected count for this page. The feed must hold at least that many
        // entries, and a null from the helper is added as is.
        for (int index = 0; index < countForCurrentPage; index++) {
            OpenSearchSyndEntryReference model = mSearchHelper.toSearchEntryReference(entries.get(index));
            page.add(model);
        }

        mPages[pPage - 1] = page;
    }

    /**
     * Protected, so a subclass can supply the feed without the webservice client.
     */
    protected SyndFeed getSyndFeed(URI pSearchURI) throws IOException, FeedException {

        return (SyndFeed) mClient.read(new ResourceHandle(pSearchURI), Collections.singletonList("application/atom+xml"), false, FeedServiceHandler.SERVICE_HANDLER_MAP)
                .getData();
    }

    @Override
    public Iterator<Page> iterator() {

        return new Iterator<Page>() {

            int mCurrentIndex = 0;

            @Override
            public boolean hasNext() {
                return mCurrentIndex < getPageCount();
            }

            @Override
            public Page next() {

                // mCurrentIndex is 0-based, while doSearch and page numbers are 1-based.
                Page next = mPages[mCurrentIndex];
                if (next == null) {
                    // lazily load page contents
                    try {
                        doSearch(mCurrentIndex + 1);
                    } catch (IOException | FeedException e) {
                        // Iterator.next cannot throw checked exceptions, so failures are wrapped
                        // in an unchecked one.
                        throw new RuntimeException("Failed to get search page " + mCurrentIndex, e);
                    }
                    next = mPages[mCurrentIndex];
                }
                mCurrentIndex++;
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove() not supported");
            }
        };

    }

    public Query getQuery() {
        return mQuery;
    }

}
