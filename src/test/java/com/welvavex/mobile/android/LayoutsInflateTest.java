/*
 * Builds one activity of the app and inflates every file in the source layout folder with that
 * activity's inflater, skipping the names in a fixed list. Each layout is inflated into a fresh
 * FrameLayout, so no two layouts share a parent. Any RuntimeException is recorded with the
 * layout's name, so all failures come out together in the final assertion rather than stopping at
 * the first one.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every layout inflates: list rows, dialogs, popups and widget contents included. The preference
 * screens and the layouts that declare fragments are shown by their screens (ScreenLayoutsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	private static final List<String> SHOWN_BY_THEIR_SCREENS = Arrays.asList("settings", "debug_prefs",
			"compass_activity", "computer_activity", "guide_trip_activity", "active_trip_activity", "message_list",
			"package_view");

	@Test
	public void everyLayoutInflates() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// the project's widgets expect an activity of the app as their context
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<>();
		// The path is relative to the working directory, and the count check below makes a wrong
		// or nearly empty folder fail instead of passing with nothing inflated.
		String[] files = new File("src/main/res/layout").list();
		assertTrue(files.length > 100);
		for (String file : files) {
			String name = file.replace(".xml", "");
			if (SHOWN_BY_THEIR_SCREENS.contains(name)) {
				continue;
			}
			try {
				// A file with no matching layout resource gets id 0, and inflating id 0 throws, so
				// such a file is recorded as a failure too.
				int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
				inflater.inflate(id, new FrameLayout(activity), true);
			} catch (RuntimeException e) {
				failed.add(name + ": " + e);
			}
		}
		assertTrue("layouts that do not inflate: " + failed, failed.isEmpty());
	}
}
