package com.welvavex.outdoors.backpacker.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import com.welvavex.mobile.Application;

/**
 * The BP application for Robolectric tests (robolectric.properties names it). Robolectric creates a new application
 * for each test in one JVM, while the app keeps one process-wide {@link Application} that may be set only once:
 * after each test its slot is cleared, as a new process would find it. It runs on a phone with GPS and a compass.
 */
public class TestBackpackerApplication extends BackpackerApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		onPhone(this);
		super.onCreate();
	}

	/** Robolectric's package manager lists no system features; the app reads them at start: a phone has GPS and a compass. */
	public static void onPhone(android.app.Application app) {
		for (String name : new String[] { PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS }) {
			FeatureInfo feature = new FeatureInfo();
			feature.name = name;
			shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
		}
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
