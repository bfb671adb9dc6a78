package com.drasatia.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.Validate;

/**
 * Writes times as the UTC dates of search queries.
 */
public final class UTCFormatUtil {
	private static final String SEARCH_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private UTCFormatUtil() {
	}

	/**
	 * Formats a time as a UTC search date, e.g. <code>2026-12-01T23:00:00Z</code>.
	 * 
	 * @param pTime
	 *            the time, not null
	 * @return String, not null
	 */
	public static String fromUTC(final Date pTime) {
		Validate.notNull(pTime, "Time may not be null");
		final SimpleDateFormat format = new SimpleDateFormat(SEARCH_DATE_PATTERN, Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(pTime);
	}
}
