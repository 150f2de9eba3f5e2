/*
 * Checks that the map store, the Elite upgrade screen and SD-card map activation grant nothing for
 * a registered account on a local WebService. A download asked for a place must queue no
 * DownloadManager request. The yearly Elite purchase must end in a toast with no Elite status. An
 * SD-card key the server refuses must stay refused with no offline access. Each test gets a fresh
 * server from AppTestSupport in @Before, stopped in @After. Asynchronous work is waited out with
 * settle, or with a worker thread that is joined.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapBundleDownloadHelper;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The map store, the Elite upgrade and SD-card activation: the billing stand-in and the server replacement grant nothing. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Replaced before every test, so no account or server state carries over between tests.
	 */
	private WebService server;

	@Before
	public void registerAnAccount() throws Exception {
		server = AppTestSupport.serverWithAccount("shopper");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static void settle(long millis) throws InterruptedException {
		// Always runs for the full time given, never stopping early. Each 50 ms round also moves
		// the main looper's clock on by 50 ms, so delayed messages due in that window run;
		// settle(3000) gives about 60 rounds.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static Button button(View view, String text) {
		// Depth-first search that returns the first Button whose label equals text exactly, or
		// null if no view in the tree matches.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aDownloadAskedForAPlaceWithoutAccessQueuesNothing() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OffTheGridMapsActivity.class)
				.putExtra(OffTheGridMapsActivity.EXTRA_TAB_TYPE, OffTheGridMapsList.FILTER_PURCHASED).putExtra(OffTheGridMapsActivity.EXTRA_START_DOWNLOAD_PLACE_ID, 6);
		// setup() runs the activity through create, start and resume, so the download request from
		// the extras is acted on before settle.
		OffTheGridMapsActivity store = Robolectric.buildActivity(OffTheGridMapsActivity.class, intent).setup().get();
		settle(3000);

		assertTrue(((android.widget.RadioButton) store.findViewById(R.id.tab_purchased)).isChecked());
		DownloadManager downloads = (DownloadManager) store.getSystemService(Context.DOWNLOAD_SERVICE);
		// Zero requests means nothing was ever enqueued for the requested place.
		assertEquals(0, shadowOf(downloads).getRequestCount());
		assertFalse(PurchaseManager.getInstance().isElite());
		assertFalse(PurchaseManager.getInstance().isPlatinum());
	}

	@Test
	public void theEliteUpgradeOpensItsStoreItemAndEndsUnbought() throws Exception {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		app.showUpgradeActivity(from);
		Intent upgrade = shadowOf(from).getNextStartedActivity();
		assertEquals(ElitePurchaseActivity.class.getName(), upgrade.getComponent().getClassName());

		PurchaseManager.getInstance().register(app); // as the main page does
		ElitePurchaseActivity elite = Robolectric.buildActivity(ElitePurchaseActivity.class, upgrade).setup().get();
		// The button is found by the label the yearly Elite price string gives it, so a changed
		// label leaves buy null.
		Button buy = button(elite.getWindow().getDecorView(), elite.getString(R.string.price_elite_yearly));
		assertNotNull(buy);
		// Clears earlier toasts so the toast checked below can only come from this click.
		ShadowToast.reset();
		buy.performClick();
		settle(500);

		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(PurchaseManager.getInstance().isElite());
		// The screen stays open after the failed purchase.
		assertFalse(elite.isFinishing());
	}

	/** The check runs on the bundle sync's worker thread. */
	private static void check(DigitalMapBundlesManager dmbm) throws InterruptedException {
		// Waits at most 20 s for the check; after that the caller goes on whether or not the
		// thread has finished.
		Thread check = new Thread(dmbm::checkSdCardActivation);
		check.start();
		check.join(20000);
	}

	@Test
	public void anSdCardKeyTheServerRefusesIsKeptRefusedAndOpensNoMaps() throws Exception {
		// The key file is written into the bundle directory before locating bundles, and the
		// assertion below shows the trailing newline is not part of the key read back.
		Files.write(new File(MapBundleDownloadHelper.getMapBundleDir(), "colorado_activationkey.txt").toPath(), "ABCD-1234\n".getBytes());
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		dmbm.locateMapBundles();
		assertEquals("ABCD-1234", dmbm.getActivationKeys().get(0));

		// as the bundle sync checks the card on its worker thread
		Thread check = new Thread(dmbm::checkSdCardActivation);
		check.start();
		// Same bounded wait as check: at most 20 s, then the assertions run regardless.
		check.join(20000);

		// The key's stored result must be -1, which this test treats as refused.
		assertEquals(-1, PurchaseManager.getInstance().getActivationKeyResult("ABCD-1234"));
		assertFalse(dmbm.checkDMBOfflineAccess());
	}
}
