/*
 * Parses feed date strings by trying four fixed RFC 822 layouts in order, with US English names,
 * and returns the first layout that consumes the whole trimmed text.
 */
package com.BrimeVik.LDSHymns;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of podcast feeds: RFC 822, with or without the weekday and the seconds. */
final class DateParser {

	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm z"};

	private DateParser() {
	}

	/** The date a text gives, or null when it is no such date. */
	static Date parse(String text) {
		for (int i = 0; text != null && i < PATTERNS.length; i++) {
			ParsePosition position = new ParsePosition(0);
			Date date = new SimpleDateFormat(PATTERNS[i], Locale.US).parse(text.trim(), position);
			// The whole trimmed text must be consumed; e.g. "3 Jun 2008 11:05 GMT" fails the first
			// three layouts and matches the fourth. A null text skips the loop and gives null.
			if (date != null && position.getIndex() == text.trim().length()) {
				return date;
			}
		}
		return null;
	}
}
