/*
 * Checks the resource arrays that drive the tool lists. Each class entry must resolve to an
 * Activity subclass. The parallel name, precondition, icon and condition-check arrays must match
 * their class array in length, and every icon must point at a real resource. Running under a plain
 * Application keeps the app's own start-up code out of the test. Class failures are collected so
 * one assertion reports all of them.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The array-driven tool lists (ToolJumpDialog, the navigation drawer, the main page carousel)
 * name activities that exist, with one icon, name and precondition per class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolListTest {

	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	@Test
	public void everyToolClassResolvesToAnActivity() {
		List<String> missing = new ArrayList<>();
		checkClasses(res.getTextArray(R.array.tool_classes), missing);
		checkClasses(res.getTextArray(R.array.tool_classes_main), missing);
		// One failure message lists every unresolved name at once.
		assertTrue("tool classes that do not resolve to an Activity: " + missing, missing.isEmpty());
	}

	@Test
	public void parallelToolArraysLineUp() {
		int tools = res.getTextArray(R.array.tool_classes).length;
		assertEquals(tools, res.getTextArray(R.array.tool_names).length);
		assertEquals(tools, res.getIntArray(R.array.tool_preconditions).length);
		assertIcons(R.array.tool_icons, tools);
		// the drawer shows nothing unless names and icons match in length
		assertIcons(R.array.tool_icons_2, tools);

		int main = res.getTextArray(R.array.tool_classes_main).length;
		assertIcons(R.array.tool_icons_main, main);
		assertEquals(main, res.getTextArray(R.array.requires_condition_check).length);
	}

	private void checkClasses(CharSequence[] names, List<String> missing) {
		for (CharSequence entry : names) {
			// ToolsGridAdapter reads "class&extra=value"; the class is the part before the first '&'
			String name = entry.toString().split("&")[0];
			try {
				// A class that loads but is not an Activity is tagged; one that is missing or
				// fails to link is listed by its bare name.
				if (!Activity.class.isAssignableFrom(Class.forName(name))) {
					missing.add(name + " (not an Activity)");
				}
			} catch (ClassNotFoundException | LinkageError e) {
				missing.add(name);
			}
		}
	}

	/**
	 * Checks the length first. Then getResourceId returns its default of 0 for any entry that is
	 * not a resource reference, so each non-zero id proves a real icon. recycle sits in finally so
	 * the TypedArray is returned even when an assertion throws.
	 */
	private void assertIcons(int arrayId, int count) {
		TypedArray icons = res.obtainTypedArray(arrayId);
		try {
			assertEquals(count, icons.length());
			for (int i = 0; i < icons.length(); i++) {
				assertNotEquals("icon " + i, 0, icons.getResourceId(i, 0));
			}
		} finally {
			icons.recycle();
		}
	}
}
