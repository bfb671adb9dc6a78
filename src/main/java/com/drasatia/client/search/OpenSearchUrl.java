package com.drasatia.client.search;

import java.util.Collections;
import java.util.Map;

/**
 * Value object which describes one OpenSearch Url instance in an OpenSearch Document
 * 
 */
public class OpenSearchUrl {

	// the URL template with the placeholder for OpenSearch terms and other important properties defined in the OpenSearch.
	// the values may be null
	private final String mTemplate;
	private final String mType;
	private final Map<String, String> mNamespaces;

	/**
	 * Constructs a new URL instance describing the OpenSearch URL in the XML description.
	 *
	 * @param pTemplate     URL template, may be null
	 * @param pType         the OpenSearch search type related to this URL, may be null
	 * @param pNamespaces   the namespaces defined in the OpenSearch, not null
	 */
	public OpenSearchUrl(final String pTemplate, final String pType, final Map<String, String> pNamespaces) {
		mTemplate = pTemplate;
		mType = pType;
		// This is a read-only view over the given map. A null map throws NullPointerException, and
		// changes made later to the caller's map still show through.
		mNamespaces = Collections.unmodifiableMap(pNamespaces);
	}

	public String getTemplate() {
		return mTemplate;
	}

	public String getType() {
		return mType;
	}

	public Map<String, String> getNamespaces() {
		return mNamespaces;
	}

	public String getNamespacePrefix(final String pNamespaceURI) {
		// Returns the first prefix bound to the URI, or null if there is none. Iteration order
		// follows the map passed in.
		for (final Map.Entry<String, String> entry : mNamespaces.entrySet()) {
			if (entry.getValue().equals(pNamespaceURI)) {
				return entry.getKey();
			}
		}

		return null;
	}
}
