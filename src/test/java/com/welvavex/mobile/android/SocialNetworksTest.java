/*
 * Connects a Facebook account and then posts a trip to it, all against a local WebService. The
 * test registers an account, then runs the connect task with a user id and token. It checks that
 * the start-up status sync reads the connection back, and that sharing an uploaded trip flagged
 * for Facebook succeeds. Steps talk to each other through process-wide ConfigurationManager flags,
 * so the server URL is set before any task runs. The facebookSetup flag is cleared between steps
 * so each wait sees a fresh report.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.tasks.FacebookConnectTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Facebook itself can't be reached: the test starts where its login hands over the user id and token. */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworksTest {

	/**
	 * Started inside the test body and stopped in stopServer after it.
	 */
	private WebService server;

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls for up to 20 s in 50 ms steps and idles the main looper each round, so callbacks
		// that background tasks post get to run. On timeout it returns quietly, so the assertTrue
		// that follows is what fails.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aConnectedFacebookAccountIsReportedBackAndATripIsPostedToIt() throws Exception {
		server = new WebService(new File("stubs/server"));
		// Port 0 lets the system pick a free port; the returned port goes into serverUrl so the
		// app's requests reach this WebService.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		// Registers the account that the connect, sync and share calls below act for.
		RegisterUserBP register = new RegisterUserBP(null, "poster", "trail-pass", "poster@example.com", false);
		register.setStateOrRegionCode("6");
		register.execute(false);
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// what the Facebook login passes on: the Facebook user id and its access token
		new FacebookConnectTask(activity, app).execute("fb-1001", "fb-access-token");
		await(() -> ConfigurationManager.facebookSetup.get());
		assertTrue(ConfigurationManager.facebookSetup.get());

		// the status sync at start reads the connected networks back from the account
		ConfigurationManager.facebookSetup.set(false);
		app.syncSocialNetworks(null);
		await(() -> ConfigurationManager.facebookSetup.get());
		assertTrue(ConfigurationManager.facebookSetup.get());

		// an uploaded trip shared with the "post to Facebook" flag
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName("Sunrise hike");
		SynchronizedSave upload = new SynchronizedSave(null, trip);
		upload.execute(false);
		// Gives the local trip the id the server assigned to the upload, so the share refers to
		// the uploaded trip.
		trip.setServerId(upload.getTrip().getServerId());
		trip.setFlag(Trip.FLAG_SHARE_FB, true);
		int revision = trip.getRevisionNumber();
		// Starts as "none" so the assertNull below fails if the callback never ran; it passes only
		// if the callback was handed null.
		final Object[] result = { "none" };
		AndroidOnlineTripManager.getInstance().shareTrip((param, name) -> {
			result[0] = param;
			return true;
		}, trip, false);
		assertNull(result[0]);
		// Sharing must bump the trip's revision by exactly one.
		assertEquals(revision + 1, trip.getRevisionNumber());
		assertFalse(ConfigurationManager.twitterSetup.get());
	}
}
