package com.welvavex.mobile.util;

// Basic interface that can hook into AdvancedVector items
public interface ChangeListener {
	/**
	 * Called after each change with the AdvancedVector that changed.
	 */
	void itemChanged(Object sender);
}
