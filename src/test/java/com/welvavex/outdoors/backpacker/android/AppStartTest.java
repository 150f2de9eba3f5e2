/*
 * Starting the app from its launcher must end on a live main screen whose intent records that the
 * splash was shown.
 */
package com.welvavex.outdoors.backpacker.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welvavex.mobile.android.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void theLauncherActivityLeadsThroughTheSplashToTheMainScreen() throws Exception {
		Activity main = AppTestSupport.startApp().createdOf(MainPageActivity.class);
		assertNotNull(main);
		assertFalse(main.isFinishing());
		// The extra is only true if the main screen was reached by way of the splash.
		assertTrue(main.getIntent().getBooleanExtra("extra_splash_shown", false));
	}
}
