/*
 * Checks that the splash screen asks for fine location and external storage on start, and starts
 * the main page only after the permission result comes back granted. The started main page must
 * carry the splash-shown extra, and the splash must finish itself. The helper drains the shadow's
 * queue of started intents and picks out the main page one.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welvavex.outdoors.backpacker.android.BackpackerSplashActivity;
import com.welvavex.outdoors.backpacker.android.MainPageActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void splashAsksForTheBasicPermissionsAndOnceGrantedStartsTheMainActivity() {
		BackpackerSplashActivity splash = Robolectric.buildActivity(BackpackerSplashActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);

		// Robolectric records the permission request instead of showing a system prompt.
		ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
		assertNotNull(request);
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		// Before any grant, no MainPageActivity start may be queued.
		assertNull(nextMainActivityStart(shadow));

		// Grants in the shadow application first, then calls the result callback directly with
		// every entry marked granted, since nothing else delivers it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

		Intent main = nextMainActivityStart(shadow);
		assertNotNull(main);
		assertTrue(main.getBooleanExtra("extra_splash_shown", false));
		assertTrue(splash.isFinishing());
	}

	/**
	 * Drains the whole started-activity queue and returns the last intent whose component is
	 * MainPageActivity, or null. Intents without a component are skipped. Because the queue is
	 * consumed, a later call sees only starts made after this one.
	 */
	private static Intent nextMainActivityStart(ShadowActivity shadow) {
		Intent main = null;
		for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
			if (started.getComponent() != null && MainPageActivity.class.getName().equals(started.getComponent().getClassName())) {
				main = started;
			}
		}
		return main;
	}
}
