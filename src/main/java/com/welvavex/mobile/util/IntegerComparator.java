/*
 * Compares two Integer arguments by subtracting the first from the second.
 */
package com.welvavex.mobile.util;

public class IntegerComparator implements Comparator {

	@Override
	public int compareTo(Object o1, Object o2) {
		Integer i1 = (Integer) o1;
		Integer i2 = (Integer) o2;
		// Reversed subtraction: o1=3, o2=5 returns 2, a positive result.
		return i2 - i1;
	}

}
