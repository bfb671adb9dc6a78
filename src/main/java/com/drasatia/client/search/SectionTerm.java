package com.drasatia.client.search;

import com.drasatia.model.search.Term;

import java.net.URI;

/**
 * Represents field-section search terms ie.
 * field-section:&lt;sectionID&gt;
 * 
 * 
 */
public class SectionTerm implements Term {

	public static final String HOME_SECTION_NAME_FIELD = "home_section_name";

	private final String mSectionId;
	private final URI mRelativeSectionURI;

	/**
	 * Constructs a new instance.
	 * 
	 * @param pSectionId
	 *            String, not null.
	 * @param pRelativeSectionURI
	 *            URI, may be null.
	 */
	public SectionTerm(final String pSectionId, final URI pRelativeSectionURI) {
		mSectionId = pSectionId;
		mRelativeSectionURI = pRelativeSectionURI;
	}

	/**
	 * Returns the term:
	 * <code>field-section:&lt;section id&gt;</code>
	 * 
	 */
	@Override
	public String serialize() {
		return "field-section:" + mSectionId;
	}

	/**
	 * Retrieves the section ID.
	 * 
	 * @return String.
	 */
	public String getSectionId() {
		return mSectionId;
	}

	/**
	 * Retrieves the section URI.
	 * 
	 * @return URI, may be null in some cases
	 */
	public URI getRelativeSectionURI() {
		return mRelativeSectionURI;
	}

}
