/*
 * Turns a free-text date into a range clause on a configurable date field, bounded by the start
 * and end times that DateRange2 parses.
 */
package com.drasatia.client.search;

import com.drasatia.common.util.UTCFormatUtil;
import com.drasatia.model.search.Term;

import java.util.Locale;

import neo.util.DateRange2;

import org.apache.commons.lang.StringUtils;

public class DateTerm implements Term {
	private String mDate;

	public static final String DATE_FIELD;
	
	private static final String FIELD_NAME;
	private static final String TEMPLATE = ":[%s TO %s]";

	static {
		// A blank or absent property falls back to "creationDate", so the default prefix is
		// "date-creationDate".
		String dateField = System.getProperty("com.drasatia.studio.search.date");
		if (StringUtils.isBlank(dateField)) {
			dateField = "creationDate";
		}
		DATE_FIELD = dateField;
		FIELD_NAME = "date-" + DATE_FIELD;
	}

	public DateTerm(String pDate) {
		mDate = pDate;
	}

	/**
	 * Returns null both when no date is set and when parsing or formatting fails, because every
	 * exception is swallowed.
	 */
	public String serialize() {
		if (mDate == null) {
			return null;
		}
		try {
			StringBuilder builder = new StringBuilder();
			DateRange2 range = new DateRange2(mDate, Locale.getDefault());
			builder.append(getFieldName());
			builder.append(String.format(TEMPLATE, UTCFormatUtil.fromUTC(range
					.getStartTime()), UTCFormatUtil.fromUTC(range.getEndTime())));
			return builder.toString();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Protected so subclasses can point the range at another field.
	 */
	protected String getFieldName() {
		return FIELD_NAME;
	}

	public String getDate() {
		return mDate;
	}
}
