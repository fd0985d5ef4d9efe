/*
 * Static helpers that copy boxed Integer and Long arrays or collections into new arrays, and that
 * test or add String membership using equals.
 */
package com.solvolia.utils;

import java.util.Arrays;
import java.util.Collection;

public class ArrayUtils {
	
	public static final int[] toInt(Integer[] inArray) {
		int arrayLength = inArray.length;
		int[] outArray = new int[arrayLength];
		int index = 0;
		// Each Integer is auto-unboxed here, so a null element throws NullPointerException.
		for (int entry : inArray) {
			outArray[index++] = entry;
		}
		return outArray;
	}

	public static final int[] toInt(Collection<Integer> inArray) {
		int arrayLength = inArray.size();
		int[] outArray = new int[arrayLength];
		int index = 0;
		for (int entry : inArray) {
			outArray[index++] = entry;
		}
		return outArray;
	}

	public static final Long[] toLong(Long[] inArray) {
		int arrayLength = inArray.length;
		Long[] outArray = new Long[arrayLength];
		int index = 0;
		// The result is a new array holding the same Long references in the same order.
		for (Long entry : inArray) {
			outArray[index++] = entry;
		}
		return outArray;
	}

	public static final Long[] toLong(Collection<Long> inArray) {
		int arrayLength = inArray.size();
		Long[] outArray = new Long[arrayLength];
		int index = 0;
		for (Long entry : inArray) {
			outArray[index++] = entry;
		}
		return outArray;
	}

	public static final String[] toString(Collection<String> inArray) {
		// The array passed in is already the right size, so toArray fills it and returns that same
		// array.
		return inArray.toArray(new String[inArray.size()]);
	}

	public static final boolean containsValue(String[] inArray, String value) {
		// A null array or a null value counts as not found.
		if (inArray == null || value == null) return false;
		for(String entry : inArray) {
			if (entry.equals(value)) return true;
		}
		return false;
	}

	/**
	 * Returns the same array when the value is present; otherwise returns a new array one longer
	 * with the value last, e.g. {"a","b"} plus "c" gives {"a","b","c"}. A null list gives a
	 * one-element array.
	 */
	public static final String[] insertIfMissing(String[] list, String value) {
		if (list == null) {
			list = new String[]{ value };
		} else if (!containsValue(list, value)) {
			String[] newList = Arrays.copyOf(list, list.length + 1);
			newList[newList.length - 1] = value;
			list = newList;
		}
		return list;
	}
}
