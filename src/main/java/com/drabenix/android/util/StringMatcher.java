package com.drabenix.android.util;

public class StringMatcher {

	/**
	 * True when the value's first character is the keyword's first character, in either case:
	 * match("Friends", "f") and match("24", "2") are both true.
	 */
	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null || value.length() == 0 || keyword.length() == 0) {
			return false;
		}
		return Character.toUpperCase(value.charAt(0)) == Character.toUpperCase(keyword.charAt(0));
	}
}
