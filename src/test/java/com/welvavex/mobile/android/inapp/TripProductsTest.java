/*
 * Opens PackageViewActivity for a premium trip pack against a WebService holding a registered
 * account, then checks the trip list the fragment loads: two trips, the first priced $1.99.
 * Clicking that unbought row starts TripPurchaseActivity with the trip's product id. Clicking its
 * price button goes through PurchaseManager, shows a toast, and leaves the trip unbought with the
 * same price. The server is created in the test and stopped in @After, so it stops even when an
 * assertion fails.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.fragment.TripProductListFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripProductsTest {

	/**
	 * Assigned by the test and stopped by stopServer.
	 */
	private WebService server;

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aPremiumTripOfAPackOpensItsPurchaseScreenAndStaysUnbought() throws Exception {
		server = AppTestSupport.serverWithAccount("buyer");
		// Registered before the activity is built, so the pack screen finds the purchase manager
		// ready.
		PurchaseManager.getInstance().register((OutdoorsApplication) RuntimeEnvironment.getApplication());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackageViewActivity.class).putExtra("productId", 5001)
				.putExtra("packageName", "Rockies pack").putExtra("packageSku", "rockiespack").putExtra("packageType", "PremiumTripPack")
				.putExtra("packagePrice", 9.99).putExtra("packageTripCount", 2);
		PackageViewActivity pack = Robolectric.buildActivity(PackageViewActivity.class, intent).setup().get();
		TextView info = (TextView) pack.findViewById(R.id.productAddlInfo);
		// The summary text fills in from a background load. The loop idles the main looper every
		// 50 ms until the text is non-empty or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; info.getText().length() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The expected text joins the localized total label with the trip count.
		assertEquals(pack.getString(R.string.total) + ": 2 hikes", info.getText().toString());

		// the pack's trips as the server's catalogue lists them
		TripProductListFragment list = (TripProductListFragment) pack.getSupportFragmentManager().findFragmentById(R.id.trip_list);
		ListView listView = (ListView) list.getView().findViewById(R.id.triplist);
		assertEquals(2, listView.getAdapter().getCount());
		// Each row is built fresh from the adapter with no recycled view, so it shows the current
		// purchase state.
		View row = listView.getAdapter().getView(0, null, listView);
		Button price = (Button) row.findViewById(R.id.buttonPurchase);
		assertEquals("$1.99", price.getText().toString());

		// not bought: the row opens the purchase screen
		row.performClick();
		Intent opened = shadowOf(pack).getNextStartedActivity();
		assertEquals(TripPurchaseActivity.class.getName(), opened.getComponent().getClassName());
		// The started intent carries the first trip's product id, which is the id checked as
		// unbought below.
		assertEquals(5101, opened.getIntExtra("productId", -1));

		// buying goes to the billing stand-in, which answers unpaid
		ShadowToast.reset();
		price.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertFalse(PurchaseManager.getInstance().isPurchased(5101));
		// A rebuilt row still shows the price, so the button still offers the purchase.
		assertEquals("$1.99", ((Button) listView.getAdapter().getView(0, null, listView).findViewById(R.id.buttonPurchase)).getText().toString());
	}
}
