/*
 * Defines the two-object ordering callback that AdvancedVector.addElementSorted uses to place new
 * items.
 */
package com.welvavex.mobile.util;

public interface Comparator {
	/**
	 * A negative result puts item1 before item2, so equal items are placed after existing ones.
	 */
	public int compareTo(Object item1, Object item2);
}
