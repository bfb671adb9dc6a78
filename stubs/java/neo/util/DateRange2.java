// Stand-in for the maker's utility library (neo.util), which is not served.
// Written from its callers (com.drasatia.client.search.DateTerm); only what they use.
package neo.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.Validate;

/**
 * The range of whole days a text names, in this machine's time zone: one day
 * (<code>2026-12-01</code>) or two days joined by a dash
 * (<code>2026-12-01 - 2026-12-05</code>). Days are written as
 * <code>yyyy-MM-dd</code> or in the locale's short date format.
 */
public class DateRange2 {
	private final Date mStartTime;

	private final Date mEndTime;

	/**
	 * @throws IllegalArgumentException
	 *             when the text names no day or range of days.
	 */
	public DateRange2(final String pText, final Locale pLocale) {
		Validate.notNull(pText, "Text may not be null");
		final String[] days = pText.trim().split("\\s+-\\s+");
		if (days.length > 2) {
			throw new IllegalArgumentException("Not a date range: " + pText);
		}
		final Calendar start = parseDay(days[0], pLocale);
		final Calendar end = parseDay(days[days.length - 1], pLocale);
		if (end.before(start)) {
			throw new IllegalArgumentException("Range ends before it starts: " + pText);
		}
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.MILLISECOND, -1);
		mStartTime = start.getTime();
		mEndTime = end.getTime();
	}

	private static Calendar parseDay(final String pDay, final Locale pLocale) {
		final DateFormat[] formats = { new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT),
				DateFormat.getDateInstance(DateFormat.SHORT, pLocale != null ? pLocale : Locale.getDefault()) };
		for (final DateFormat format : formats) {
			format.setLenient(false);
			final ParsePosition position = new ParsePosition(0);
			final Date date = format.parse(pDay, position);
			if (date != null && position.getIndex() == pDay.length()) {
				final Calendar day = Calendar.getInstance();
				day.setTime(date);
				return day;
			}
		}
		throw new IllegalArgumentException("Not a date: " + pDay);
	}

	/** The first millisecond of the range. */
	public Date getStartTime() {
		return mStartTime;
	}

	/** The last millisecond of the range. */
	public Date getEndTime() {
		return mEndTime;
	}
}
