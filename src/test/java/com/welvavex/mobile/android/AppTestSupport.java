package com.welvavex.mobile.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.io.IOException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: a phone the app may use, and waiting for the app's background work. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** The basic permissions granted; nobody is logged in. */
	public static void phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the login manager is process-wide; this test's application makes its own, as a new process would
		try {
			Field instance = LoginManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
			Method init = WelvavexBaseApplication.class.getDeclaredMethod("initLoginManager");
			init.setAccessible(true);
			init.invoke(RuntimeEnvironment.getApplication());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// the account settings outlive the application in this JVM: start with nobody logged in
		LoginManager.getInstance().logout();
	}

	/**
	 * The web service replacement started on a free port of this machine, with the app pointed at it, the basic
	 * permissions granted and an account registered (and so logged in) under this name through the app's own call.
	 */
	public static WebService serverWithAccount(String name) throws IOException {
		WebService server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		RegisterUserBP register = new RegisterUserBP(null, name, "trail-pass", name + "@example.com", false);
		register.setStateOrRegionCode("6");
		register.execute(false);
		assertFalse(register.isFailed());
		return server;
	}

	/** The app started as the README starts it, printing nothing. */
	public static LaunchApp startApp() throws Exception {
		LaunchApp launch = new LaunchApp();
		launch.show = false;
		launch.start();
		return launch;
	}

	/**
	 * TNP started as the README starts it, and this account logged in on its login screen, past the EULA and the
	 * what's-new page to the map.
	 */
	public static LaunchApp startTnpLoggedIn(String name) throws Exception {
		LaunchApp launch = startApp();
		launch.click("edit_username=" + name);
		launch.click("edit_password=trail-pass");
		launch.click("login_button");
		launch.click("btn_eula_ok");
		launch.click("close_button");
		return launch;
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	public static void await(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int i = 0; i < 300 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			met = condition.call();
		}
		assertTrue(met);
	}

	/** Runs the main looper until what is looked for is there (at most 20 s), and returns it. */
	public static <T> T awaitFound(Callable<T> what) throws Exception {
		T found = null;
		for (long end = System.currentTimeMillis() + 20000; found == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			found = what.call();
		}
		assertNotNull(found);
		return found;
	}

	/** Lets the app's background requests (one serial AsyncTask queue) and what they post to the main thread run out. */
	public static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(60, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The last activity of the given class that the activity started, or null. */
	public static Intent started(Activity activity, Class<?> target) {
		Intent found = null;
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) {
				found = i;
			}
		}
		return found;
	}
}
