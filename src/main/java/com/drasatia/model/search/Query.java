package com.drasatia.model.search;

/**
 * A search query made of {@link Term}s.
 */
public interface Query {

	/**
	 * Returns the whole query in the search engine's query syntax.
	 * 
	 * @return String, not null.
	 */
	public String serialize();
}
