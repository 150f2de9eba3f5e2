package com.welvavex.mobile.util;

import java.util.Arrays;
import java.util.Vector;

/**
 * Sorts a Vector in place with the project's Comparator (stable).
 */
public class Sort {

	public static void sort(Vector vector, final Comparator comparator) {
		Object[] items = vector.toArray();
		Arrays.sort(items, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				return comparator.compareTo(a, b);
			}
		});
		for (int i = 0; i < items.length; i++) {
			vector.setElementAt(items[i], i);
		}
	}
}
