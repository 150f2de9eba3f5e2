package com.welvavex.outdoors.tnm.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import com.welvavex.mobile.Application;

/**
 * The TNP application for Robolectric tests (src/test/tnp-resources/robolectric.properties names it), run on a
 * phone with GPS and a compass; after each test the process-wide {@link Application} slot is cleared, as in
 * TestBackpackerApplication.
 */
public class TestTerrainNavigatorApplication extends TerrainNavigatorApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		// Robolectric's package manager lists no system features; the app reads them at start
		for (String name : new String[] { PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS }) {
			FeatureInfo feature = new FeatureInfo();
			feature.name = name;
			shadowOf(getPackageManager()).addSystemAvailableFeature(feature);
		}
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
