package com.drasatia.client.search;

import com.drasatia.domain.ContentGroup;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Special version of the {@link ContentTypesTerm} that is based upon a
 * {@link ContentGroup} as well as a list of Publications to restrict to.
 */
public class ContentGroupTerm extends ContentTypesTerm {
	private final ContentGroup mContentGroup;

	public ContentGroupTerm(final ContentGroup pContentGroup) {
		this(pContentGroup,
				pContentGroup.getPublication() != null ? Arrays
						.asList(pContentGroup.getPublication().getTitle())
						: Collections.<String>emptyList());
	}

	public ContentGroupTerm(final ContentGroup pContentGroup,
			final List<String> pPublications) {
		super(pContentGroup.getContentTypes(), pPublications);
		this.mContentGroup = pContentGroup;
	}

	public ContentGroup getContentGroup() {
		return this.mContentGroup;
	}
}
