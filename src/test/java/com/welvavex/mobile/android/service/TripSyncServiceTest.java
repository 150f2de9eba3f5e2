/*
 * Runs TripSyncService as a sync-now start would, against a local web service, after a user is
 * registered in setup. A listener stores the callback data and releases a one-count latch, and
 * each test waits up to 60 s for that call. The tests then check the data: null on success,
 * NoInternetConnectionException without a network, and a WelvavexException plus an error
 * notification when the server is down. After each test the listener is removed, the service
 * destroyed and the server stopped.
 */
package com.welvavex.mobile.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.NoInternetConnectionException;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The trip sync service as "sync now" starts it, against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class TripSyncServiceTest {

	private WebService server;
	private ServiceController<TripSyncService> service;
	/**
	 * Has one count, so the first callback releases runSyncService and later callbacks do not
	 * affect it.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	/**
	 * Starts as "none" rather than null, so assertNull on it proves the listener was called with
	 * null.
	 */
	private final Object[] result = { "none" };
	private final CallbackHandler listener = new CallbackHandler() {
		@Override
		public boolean callbackAction(Object data, String receiverID) {
			result[0] = data;
			done.countDown();
			return true;
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		// The server URL is the loopback address with the port number that start returns.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		RegisterUserBP register = new RegisterUserBP(null, "syncer", "trail-pass", "syncer@example.com", false);
		register.setStateOrRegionCode("6");
		// Registers a user on the local server before each test.
		register.execute(false);
	}

	@After
	public void stop() throws Exception {
		TripSyncService.removeListner(listener);
		// service stays null when a test fails before the service is built.
		if (service != null)
			service.destroy();
		server.stop();
	}

	private Trip saveTrip(String name) {
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		trip.setName(name);
		TripManager.getInstance().saveTrip(trip);
		return trip;
	}

	private void runSyncService() throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		// as "sync now" does, no start while a sync or a trip save runs
		for (int i = 0; i < 600 && (AndroidOnlineTripManager.getInstance().isSyncing() || AndroidOnlineTripManager.getInstance().isSavingTrip()); i++)
			Thread.sleep(100);
		TripSyncService.registerListener(listener);
		service = Robolectric.buildService(TripSyncService.class, new Intent(app, TripSyncService.class)).create().startCommand(0, 1);
		// Fails if the listener has not been called within 60 s.
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	@Test
	public void anAdHocSyncUploadsALocalTripTellsTheListenersAndStops() throws Exception {
		Trip trip = saveTrip("Canyon rim");

		runSyncService();

		assertNull(result[0]);
		// A positive server id for the local trip shows that the trip was uploaded.
		assertTrue(((SQLiteTripManager) TripManager.getInstance()).getTripServerIdByLocalId(trip.getId()) > 0);
		// Polls at most 100 × 50 ms, 5 s in all.
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++)
			Thread.sleep(50); // it stops itself just after telling the listeners
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void anAdHocSyncWithoutANetworkTellsTheListenersAndStops() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, the sync fails with NoInternetConnectionException.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		saveTrip("Offline");

		runSyncService();

		assertTrue(result[0] instanceof NoInternetConnectionException);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void aFailedSyncNotifiesTheUserOfItsErrorsWhenAskedTo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify_user_of_trip_sync_errors", true).commit();
		saveTrip("Unreachable");
		// Stopping the server after the trip is saved makes the upload fail.
		server.stop();

		runSyncService();

		assertTrue(result[0] instanceof WelvavexException);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(Constants.NotificationID.NOTIFICATION_ID_TRIP_SYNC);
		assertNotNull(shown);
		assertEquals("trip_sync_errors", shown.getChannelId());
		// The notification's content intent opens a list activity that carries the errors as
		// EXTRA_LIST_ITEMS.
		Intent errors = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.welvavex.mobile.android.widgets.WelvavexExpandableListActivity", errors.getComponent().getClassName());
		assertTrue(errors.getParcelableArrayListExtra("EXTRA_LIST_ITEMS").size() > 0);
	}
}
