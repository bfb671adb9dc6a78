package com.drasatia.client.search;

/**
 * Used for filtering search results by content state.
 * 
 * 
 */
public class StatesTerm extends AbstractArrayTerm {

	public static final String FIELD_NAME = "state";

	public StatesTerm(Object[] pTerms) {
		super(pTerms);
	}

	@Override
	protected String getFieldName() {
		return "meta-state";
	}

}
