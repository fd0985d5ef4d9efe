package com.solvolia.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes dates in the UTC form the app stores and sends, and reads back every date form the app
 * stores or receives.
 */
public class JsonDateParser {

	private static final String UTC_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	// .NET JSON form: /Date(1418860800000)/ or /Date(1418860800000+0100)/
	private static final Pattern JSON_DATE = Pattern.compile("\\\\?/Date\\((-?\\d+)([+-]\\d{4})?\\)\\\\?/");

	// Forms with a zone are read in that zone; the others in the device's time zone.
	private static final String[] UTC_PATTERNS = { UTC_PATTERN };
	private static final String[] ZONED_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ" };
	// dateToYmdhmsfString's form, SQLite's datetime(), plain dates and Registration's month-day-year.
	private static final String[] LOCAL_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM-dd-yyyy" };

	public static String toString(Date date) {
		return toString(date, UTC_PATTERN);
	}

	public static String toString(Date date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(UTC);
		return format.format(date);
	}

	public static Date parse(String text) throws ParseException {
		String value = text.trim();
		Matcher json = JSON_DATE.matcher(value);
		if (json.matches()) {
			return new Date(Long.parseLong(json.group(1)));
		}

		Date date = parse(value, UTC_PATTERNS, UTC);
		if (date == null) date = parse(value, ZONED_PATTERNS, null);
		if (date == null) date = parse(value, LOCAL_PATTERNS, TimeZone.getDefault());
		if (date == null) {
			throw new ParseException("Unparseable date: \"" + text + "\"", 0);
		}
		return date;
	}

	private static Date parse(String value, String[] patterns, TimeZone zone) {
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			if (zone != null) format.setTimeZone(zone);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(value, position);
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}
}
