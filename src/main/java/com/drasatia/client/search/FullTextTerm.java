package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * {@link Term} implementation for search a term in the whole document.
 */
public class FullTextTerm implements Term {
	private static final char SPACE_CHARACTER = ' ';

	private final String mText;

	private transient String mSafeText = null;

	public FullTextTerm(final String pText) {
		super();
		this.mText = pText;
	}

	public String getText() {
		return this.mText;
	}

	public String serialize() {
		if (this.mSafeText == null) {
			this.mSafeText = getSafeText(this.mText);
		}
		return StringUtils.isBlank(this.mSafeText) ? "" : "(" + this.mSafeText
				+ ")";
	}

	/**
	 * Modifies the characters being input to ensure that there are no
	 * characters that might cause a lucene/solr parse error. Null elements are
	 * not allowed.
	 * 
	 * @param pTextQuery
	 *            the query text to make safer.
	 * @return the "safe" query where non conforming characters are
	 *         "transformed".
	 */
	private String getSafeText(final String pTextQuery) {
		Validate.notNull(pTextQuery, "Query text may not be null");

		final StringBuilder safeSearchText = new StringBuilder(pTextQuery.length());
		final String trimmedTextQuery = pTextQuery.trim();
		for (int i = 0; i < trimmedTextQuery.length(); i++) {
			final char c = trimmedTextQuery.charAt(i);
			if (Character.isJavaIdentifierPart(c)) {
				safeSearchText.append(c);
			} else {
				switch (c) {
				case '*':
				case '"':
					safeSearchText.append(c);
					break;
				/*
				 * Default case to replace any other character with a single
				 * space character, collapsing consecutive ones
				 */
				default:
					/* See if the last character is already a space character */
					if ((safeSearchText.length() != 0)
							&& (safeSearchText.charAt(safeSearchText.length() - 1) != SPACE_CHARACTER)) {
						safeSearchText.append(SPACE_CHARACTER);
					}
					break;
				}
			}
		}
		return safeSearchText.toString().trim();
	}
}
