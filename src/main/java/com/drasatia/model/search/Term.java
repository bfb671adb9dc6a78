package com.drasatia.model.search;

/**
 * One part of a search {@link Query}.
 */
public interface Term {

	/**
	 * Returns this term in the search engine's query syntax.
	 * 
	 * @return String, null or blank when the term adds nothing to the query.
	 */
	public String serialize();
}
