/*
 * Builds a query fragment that restricts results to given content types and, optionally,
 * publications. Each group's values are prefixed with a field name, joined with OR and
 * parenthesized. An empty group is left out of the output entirely.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Search term that limits a search to a number of specific content types and
 * publications.
 */
public class ContentTypesTerm implements Term {
	public static final String CONTENT_TYPE_FIELD = "contenttype";

	private final List<String> mContentTypes;

	private final List<String> mPublications;

	public ContentTypesTerm(final List<String> pContentTypes) {
		this(pContentTypes, Collections.<String> emptyList());
	}

	/**
	 * Content types are copied and so are fixed at construction. Publications are only wrapped, so
	 * changes to the caller's list show through, and a null publications list throws from
	 * Collections.unmodifiableList.
	 */
	public ContentTypesTerm(final List<String> pContentTypes, final List<String> pPublications) {
		super();

		Validate.notNull(pContentTypes, "content types may not be null");

		this.mContentTypes = Collections.unmodifiableList(new ArrayList<String>(
				Objects.requireNonNull(pContentTypes, "Content types is null")));

		this.mPublications = Collections.unmodifiableList(pPublications);
	}

	/**
	 * Builds terms of the format
	 * 
	 * <pre>
	 * meta-contenttype:${ContentType}
	 * meta-publication:${Publication}
	 * </pre>
	 * 
	 * joined with OR within each group.
	 */
	public String serialize() {
		// Capacity is a rough estimate of about 30 characters per content type.
		final StringBuilder builder = new StringBuilder(getContentTypes().size() * 30);
		if (!getContentTypes().isEmpty()) {
			builder.append('(');
			builder.append(StringUtils.join(getPrefixed(this.mContentTypes, "meta-contenttype"),
					" OR "));
			builder.append(')');
		}
		// For types ["a","b"] and publications ["p"] the result is "(meta-contenttype:a OR
		// meta-contenttype:b)(meta-publication:p)". With both lists empty it is the empty string.
		if (!this.mPublications.isEmpty()) {
			builder.append('(');
			builder.append(StringUtils.join(getPrefixed(this.mPublications, "meta-publication"), " OR "));
			builder.append(')');
		}

		return builder.toString();
	}

	public List<String> getContentTypes() {
		return this.mContentTypes;
	}

	/**
	 * Returns a new list with each item formatted as "prefix:item", keeping the input order.
	 */
	public List<String> getPrefixed(final List<String> pList, final String pPrefix) {
		final List<String> prefixed = new ArrayList<String>();
		for (final String item : pList) {
			prefixed.add(String.format("%s:%s", pPrefix, item));
		}

		return prefixed;
	}
}
