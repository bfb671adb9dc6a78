package com.drasatia.common.util.xom;

import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.lang.Validate;

/**
 * Helpers for XOM documents.
 */
public final class XOMUtilities {
	private XOMUtilities() {
	}

	/**
	 * @return the elements, for use in a for-each loop
	 */
	public static Iterable<Element> iterable(final Elements pElements) {
		Validate.notNull(pElements, "Elements may not be null");
		return pElements;
	}
}
