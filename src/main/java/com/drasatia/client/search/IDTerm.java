/*
 * Matches an id against article, person and section ids at once, joined with OR.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Term;

/**
 * {@link Term} implementation for handling search on the property
 * id:&lt;type>:&lt;id>
 */
public class IDTerm implements Term {
	private static final String OBJECT_ID = "(id:\"article:%s\" OR id:\"com.drasatia.person:%s\" OR id:\"com.drasatia.section:%s\")";

	private final String mIdText;

	public IDTerm(final String pIdText) {
		super();
		this.mIdText = pIdText;
	}

	public String getText() {
		return this.mIdText;
	}

	public String serialize() {
		final StringBuilder builder = new StringBuilder();
		final String idValue = getValue();

		builder.append(String.format(OBJECT_ID, idValue, idValue, idValue));
		return builder.toString();
	}

	private String getValue() {
		final int indexOf = this.mIdText.indexOf(":");
		// With no colon, indexOf gives -1, so the whole text is kept. Backslashes are escaped
		// before quotes, so the backslashes added for quotes are not doubled. For example,
		// "article:12" gives "12".
		return this.mIdText.substring(indexOf + 1).trim().replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
