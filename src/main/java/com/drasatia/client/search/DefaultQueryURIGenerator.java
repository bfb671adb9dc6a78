package com.drasatia.client.search;

import com.drasatia.model.search.Query;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultQueryURIGenerator implements OpenSearchQueryURIGenerator {
	private final Logger mLogger = LoggerFactory.getLogger(getClass());

	private String mSearchTermsTemplateParam;

	private String mStartPageTemplateParam;

	private String mCountTemplateParam;

	private String mPattern;

	/**
	 * Generate a search query URI by replacing the search terms, start page and
	 * result count to replace the calculated values for <code>pQuery</code>,
	 * <code>pPage</code>, and <code>pPageSize</code>.
	 * 
	 * @param pTemplate
	 *            used to generate the query
	 * @param pQuery
	 *            containing {@link Term} elements
	 * @param pPage
	 *            representing the current page for the offset generation
	 * @param pPageSize
	 *            representing the size of the page
	 * @param pMaxSearchLimit
	 *            is unused for this default implementation but is supported by
	 *            the interface.
	 * @return {@link URI} for the generated query.
	 * @throws IllegalArgumentException
	 *             in case some parameters in <code>pTemplate</code> has not
	 *             been replaced correctly.
	 */
	public URI generate(final String pTemplate, final Query pQuery, final int pPage, final int pPageSize,
			final int pMaxSearchLimit) {
		// Stays empty only if UTF-8 encoding fails, which cannot happen because the JDK always
		// supports UTF-8.
		String url = "";
		try {
			url = pTemplate.replace(this.mSearchTermsTemplateParam,
					URLEncoder.encode(pQuery.serialize(), "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			this.mLogger.debug("Error while preparing the search query URI", e);
		}

		// This replacement runs on the whole string after the terms were inserted. A placeholder
		// text that also appears in the encoded query would be replaced there too.
		url = url.replace(this.mStartPageTemplateParam, String.valueOf(pPage));
		url = url.replace(this.mCountTemplateParam, String.valueOf(pPageSize));
		// Turns XML-escaped &amp; separators back into a plain &.
		url = url.replace("&amp;", "&");
		// mPattern is a regular expression, not a literal, and all of its matches are deleted. It
		// and the three placeholder params must be set before generate runs, because replace with
		// null throws NullPointerException.
		url = url.replaceAll(this.mPattern, "");

		try {
			// URI.create rejects characters that are illegal in a URI, such as braces left in the
			// string. That failure is rethrown as IllegalArgumentException together with the URL.
			return URI.create(url);
		} catch (final Exception e) {
			throw new IllegalArgumentException("Some parameters in '" + url
					+ "' not replaced", e);
		}
	}

	public String getSearchTermsTemplateParam() {
		return this.mSearchTermsTemplateParam;
	}

	public void setSearchTermsTemplateParam(final String pSearchTermsTemplateParam) {
		this.mSearchTermsTemplateParam = pSearchTermsTemplateParam;
	}

	public String getStartPageTemplateParam() {
		return this.mStartPageTemplateParam;
	}

	public void setStartPageTemplateParam(final String pStartPageTemplateParam) {
		this.mStartPageTemplateParam = pStartPageTemplateParam;
	}

	public String getCountTemplateParam() {
		return this.mCountTemplateParam;
	}

	public void setCountTemplateParam(final String pCountTemplateParam) {
		this.mCountTemplateParam = pCountTemplateParam;
	}

	public String getPattern() {
		return this.mPattern;
	}

	public void setPattern(final String pPattern) {
		this.mPattern = pPattern;
	}
}
