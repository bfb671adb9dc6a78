package com.drasatia.client.search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Value object that describes one OpenSearch description retrieved from Drasatia.
 * There may be more than one OpenSearch definition on the Drasatia side.
 * 
 */
public class OpenSearchDescription {

	private final String mShortName;
	private final String mDescription;
	// OpenSearch URLs keyed by their search type
	private final Map<String, OpenSearchUrl> mOpenSearchUrls;

	/**
	 *
	 * @param pShortName        String short name of the corresponding Drasatia OpenSearch definition
	 * @param pDescription      String textual description describing the corresponding Drasatia OpenSearch definition
	 * @param pOpenSearchUrls   list of OpenSearch URLs, may not be empty
	 */
	public OpenSearchDescription(final String pShortName, final String pDescription, final List<OpenSearchUrl> pOpenSearchUrls) {
		// Validate.notEmpty throws IllegalArgumentException for a null or empty list, so every
		// description holds at least one URL.
		Validate.notEmpty(pOpenSearchUrls, "List of URIs may not be empty");
		mShortName = pShortName;
		mDescription = pDescription;

		mOpenSearchUrls = new HashMap<String, OpenSearchUrl>(pOpenSearchUrls.size());

		for (final OpenSearchUrl openSearchUrl : pOpenSearchUrls) {
			// Keyed by type, so a later URL with the same type replaces an earlier one.
			mOpenSearchUrls.put(openSearchUrl.getType(), openSearchUrl);
		}
	}

	/**
	 * Retrieves the URI (not URL) template for the given search type.
	 * Falls back to the first search type starting with the given one.
	 *
	 * @param pSearchType   String may not be null
	 * @return              String, may be null as well
	 */
	public String getURITemplate(final String pSearchType) {
		// An exact type match wins. Otherwise the lookup falls back to prefix matching, which can
		// still return null.
		return getURI(pSearchType) != null ? getURI(pSearchType).getTemplate() : getURIWithPrefix(pSearchType);
	}

	private String getURIWithPrefix(final String pSearchType) {
		String template = null;
		for (final String key : mOpenSearchUrls.keySet()) {
			// HashMap iteration order is unspecified, so when several types share the prefix,
			// which one is chosen is not defined.
			if (key.startsWith(pSearchType)) {
				// The key exists exactly, so this call resolves through getURI and does not
				// recurse further.
				template = getURITemplate(key);
				break;
			}
		}
		return template;
	}

	/**
	 * Retrieves the URI (not URL) object for the given search type.
	 *
	 * @param pSearchType   String may not be null
	 * @return              OpenSearchUrl, may be null if the given search type
	 *                      did not exist
	 */
	public OpenSearchUrl getURI(final String pSearchType) {
		return mOpenSearchUrls.get(pSearchType);
	}

	/**
	 * Retrieves the short name of this OpenSearch description.
	 *
	 * @return  String, may be null
	 */
	public String getShortName() {
		return mShortName;
	}

	/**
	 * Retrieves the description of this OpenSearch description.
	 *
	 * @return  String, may be null
	 */
	public String getDescription() {
		return mDescription;
	}
}
