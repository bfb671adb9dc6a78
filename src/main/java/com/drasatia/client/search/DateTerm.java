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
		String tmp = System.getProperty("com.drasatia.studio.search.date");
		if (StringUtils.isBlank(tmp)) {
			tmp = "creationDate";
		}
		DATE_FIELD = tmp;
		FIELD_NAME = "date-" + DATE_FIELD;
	}

	public DateTerm(String pDate) {
		mDate = pDate;
	}

	public String serialize() {
		if (mDate == null) {
			return null;
		}
		try {
			StringBuilder pBuilder = new StringBuilder();
			DateRange2 dr = new DateRange2(mDate, Locale.getDefault());
			pBuilder.append(getFieldName());
			pBuilder.append(String.format(TEMPLATE, UTCFormatUtil.fromUTC(dr
					.getStartTime()), UTCFormatUtil.fromUTC(dr.getEndTime())));
			return pBuilder.toString();
		} catch (Exception e) {
			return null;
		}

	}

	protected String getFieldName() {
		return FIELD_NAME;
	}

	public String getDate() {
		return mDate;
	}
}
