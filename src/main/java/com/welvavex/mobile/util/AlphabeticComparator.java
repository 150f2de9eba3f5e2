package com.welvavex.mobile.util;

public class AlphabeticComparator implements Comparator {
	public int compareTo(Object obj1, Object obj2) {
		// Both arguments must be non-null Strings, or a ClassCastException or NullPointerException
		// is thrown.
		String str1 = (String) obj1;
		String str2 = (String) obj2;
		// Case-insensitive comparison done in upper case
		return str1.toUpperCase().compareTo(str2.toUpperCase());
	}
}
