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

	// формат дат хранилища
	private static final String SERVER_PATTERN = "yyyy-MM-dd HH:mm:ss";

	// часовой пояс дат хранилища
	private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("UTC");

	private DateTime() {
	}

	/**
	 * Parses a date of the data store.
	 *
	 * @param text the date in UTC, e.g. "2013-05-20 14:32:10"
	 * @return the date, or null when text is null or not such a date
	 */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}

		// A new format per call: SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
		format.setTimeZone(SERVER_TIME_ZONE);

		return format.parse(text.trim(), new ParsePosition(0));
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
