/*
 * Combines an ordered list of terms into one query string, joining their serialized forms with
 * AND. The term list grows only through add, and callers get a read-only view of it.
 */
package com.drasatia.client.search;

import com.drasatia.model.search.Query;
import com.drasatia.model.search.Term;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Default {@link Query} implementation that defines several terms as a
 * composite query.
 */
public class DefaultQuery implements Query {
	protected List<Term> mTerms = null;

	public DefaultQuery() {
		this.mTerms = new ArrayList<Term>();
	}

	public void add(final Term pTerm) {
		this.mTerms.add(pTerm);
	}

	public List<Term> getTerms() {
		return Collections.unmodifiableList(this.mTerms);
	}

	/**
	 * Terms that serialize to blank text are skipped, so no dangling AND appears. For "(a)", ""
	 * and "(b)" the result is "(a) AND (b)".
	 */
	public String serialize() {
		final StringBuilder builder = new StringBuilder();
		for (final Term t : this.mTerms) {
			final String serializedTerm = t.serialize();
			if (!StringUtils.isBlank(serializedTerm)) {
				if (builder.length() > 0) {
					builder.append(" AND ");
				}
				builder.append(serializedTerm);
			}
		}
		return builder.toString().trim();
	}

	public String toString() {
		return serialize();
	}
}
