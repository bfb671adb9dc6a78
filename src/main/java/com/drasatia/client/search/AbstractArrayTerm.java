/*
 * Serializes an array of values as an OR-disjunction on a single field whose name each subclass
 * supplies, wrapped in parentheses.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import org.apache.commons.lang.Validate;

/**
 * Common base class for building array like structure queries in drasatia.
 */
public abstract class AbstractArrayTerm implements Term {
	private Object[] mTerms;

	/**
	 * Null or zero-length arrays are rejected. The array is stored as given, so later changes to
	 * the caller's array change what serialize produces.
	 */
	public AbstractArrayTerm(final Object[] pTerms) {
		Validate.notEmpty(pTerms, "List of terms may not be null or empty");
		this.mTerms = pTerms;
	}

	public Object[] getTerms() {
		return this.mTerms;
	}

	/**
	 * Each element is rendered with toString, so a null element throws. For field "tag" and terms
	 * {"x","y"} this gives "(tag:x OR tag:y)".
	 */
	public String serialize() {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < this.mTerms.length; i++) {

			builder.append(getFieldName());
			builder.append(":");
			builder.append(this.mTerms[i].toString());

			if (i != (this.mTerms.length - 1)) {
				builder.append(" OR ");
			}
		}
		if (builder.length() > 0) {
			builder.insert(0, '(');
			builder.append(')');
		}
		return builder.toString();
	}

	protected abstract String getFieldName();
}
