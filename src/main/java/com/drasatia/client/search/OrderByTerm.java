/*
 * Builds a sort term that serializes a field name and its direction into a quoted meta-orderby
 * clause.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import org.apache.commons.lang.Validate;

public class OrderByTerm implements Term {

	private final boolean mAscending;
	private final String mField;
	
	public OrderByTerm(String pField, boolean pAscending) {
		// A null field throws IllegalArgumentException, but an empty name is accepted.
		Validate.notNull(pField, "Sortable field name cannot be null");
		mAscending = pAscending;
		mField = pField;
	}
	
	@Override
	public String serialize() {
		final StringBuilder sb = new StringBuilder();
		sb.append("meta-orderby:\"");
		sb.append(mField);
		// For example, field "title" with pAscending false gives meta-orderby:"title descending".
		if (!mAscending) {
			sb.append(" descending");
		}
		else {
			sb.append(" ascending");
		}
		sb.append("\"");
		return sb.toString();
	}

	public boolean isAscending() {
		return mAscending;
	}

	public String getField() {
		return mField;
	}

}
