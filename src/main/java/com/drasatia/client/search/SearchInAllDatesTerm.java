/*
 * Passes the date string to DateTerm and names its field "date-all".
 */
package com.drasatia.client.search;

public class SearchInAllDatesTerm extends DateTerm {

	public SearchInAllDatesTerm(String pDate) {
		super(pDate);
	}

	@Override
	protected String getFieldName() {
		return "date-all";
	}

}
