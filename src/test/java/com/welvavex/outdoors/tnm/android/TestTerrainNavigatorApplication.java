package com.welvavex.outdoors.tnm.android;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import com.welvavex.mobile.Application;
import com.welvavex.outdoors.backpacker.android.TestBackpackerApplication;

/**
 * The TNP application for Robolectric tests (src/test/tnp-resources/robolectric.properties names it), run on a
 * phone with GPS and a compass; after each test the process-wide {@link Application} slot is cleared, as in
 * TestBackpackerApplication.
 */
public class TestTerrainNavigatorApplication extends TerrainNavigatorApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		TestBackpackerApplication.onPhone(this);
		super.onCreate();
	}

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		Application.deleteInstance();
	}
}
