/*
 * Collects search results in arrival order and exposes them by index or through a read-only
 * iterator. The page size is the number of results added so far, not a configured limit.
 */
package com.drasatia.client.search;

import com.drasatia.domain.OpenSearchSyndEntryReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * {@link Page} with specific {@link OpenSearchSyndEntryReference} handling.
 */
public class DefaultPage implements Page {
	private List<OpenSearchSyndEntryReference> mResults;

	/**
	 * pInitialSize only sets the list's starting capacity and must not be negative.
	 */
	public DefaultPage(final int pInitialSize) {
		this.mResults = new ArrayList<OpenSearchSyndEntryReference>(pInitialSize);
	}

	public void add(final OpenSearchSyndEntryReference pResult) {
		this.mResults.add(pResult);
	}

	public int getPageSize() {
		return this.mResults.size();
	}

	public OpenSearchSyndEntryReference getResult(final int pIndex) {
		return this.mResults.get(pIndex);
	}

	/**
	 * Wrapping the list makes the iterator's remove throw, so callers cannot delete results.
	 */
	public Iterator<OpenSearchSyndEntryReference> iterator() {
		return Collections.unmodifiableList(this.mResults).iterator();
	}
}
