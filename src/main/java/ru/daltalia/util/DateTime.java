package ru.daltalia.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the data store sends them, and as the user sees them. The data store writes a date in
 * UTC as "yyyy-MM-dd HH:mm:ss", for example "2013-05-20 14:32:10"; callers pass only the part
 * before any '@' (see getDateSmart() of the models).
 */
public final class DateTime {

	/**
	 * Patterns accepted by parse(), tried in this order. The first is what the data store writes;
	 * the others take the same date with fractional seconds, ISO 'T', no seconds or no time.
	 */
	private static final String[] PATTERNS = {
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss.SSS",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm",
		"yyyy-MM-dd"
	};

	// часовой пояс дат хранилища
	private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("UTC");

	private DateTime() {
	}

	/**
	 * Parses a date of the data store.
	 *
	 * @param text the date in UTC, e.g. "2013-05-20 14:32:10"; surrounding spaces are ignored
	 * @return the date, or null when text is null or in none of the accepted forms
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}

		String value = text.trim();

		for (String pattern : PATTERNS) {
			// A new format per call: SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(SERVER_TIME_ZONE);
			format.setLenient(false);

			// The whole text must match; a pattern that leaves characters over is not taken.
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}

		return null;
	}

	/**
	 * Formats a date for the user: medium date and short time, in the device's locale and time
	 * zone.
	 *
	 * @param date the date to format
	 * @return the formatted date and time
	 */
	public static String formatLocal(Date date) {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		format.setTimeZone(TimeZone.getDefault());

		return format.format(date);
	}

}
