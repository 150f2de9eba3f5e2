package com.welvavex.outdoors.backpacker.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.BatteryManager;
import android.os.Environment;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import com.welvavex.mobile.Application;

/**
 * The BP application for Robolectric tests (robolectric.properties names it). Robolectric creates a new application
 * for each test in one JVM, while the app keeps one process-wide {@link Application} that may be set only once:
 * after each test its slot is cleared, as a new process would find it. It runs on a phone with GPS, a compass and
 * its shared storage mounted.
 */
public class TestBackpackerApplication extends BackpackerApplication implements TestLifecycleApplication {

	@Override
	public void onCreate() {
		onPhone(this);
		super.onCreate();
	}

	/**
	 * What a phone does before the app's onCreate and Robolectric leaves out: the system features GPS and compass
	 * listed, shared storage mounted, the battery's sticky state held, and each content provider of the manifest
	 * created and registered.
	 */
	public static void onPhone(android.app.Application app) {
		for (String name : new String[] { PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_SENSOR_COMPASS }) {
			FeatureInfo feature = new FeatureInfo();
			feature.name = name;
			shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		try {
			for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
				provider.attachInfo(app, info);
				ShadowContentResolver.registerProviderInternal(info.authority, provider);
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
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
