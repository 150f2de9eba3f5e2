/*
 * Checks map-pack creation and the ways into it under Robolectric, with a stub web service on a
 * local port for tile downloads. The first test lays the map view out at 480 by 800, zooms and
 * centres it, draws it once so the region rectangle is placed, sets the zoom slider and a title,
 * confirms, and then polls the pack manager until the named pack's tiles are all downloaded or a
 * minute has passed. The second checks that the main page's jump to map packs starts the upgrade
 * alert for a result; the third that a stored map type the app does not list still opens a type
 * list with one more entry than the available types.
 */
package com.welvavex.outdoors.backpacker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.MainPageActivity;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A region drawn on the map becomes a map pack whose tiles are downloaded for offline use. */
@RunWith(RobolectricTestRunner.class)
public class MapPackRegionSelectActivityTest {

	/**
	 * A new stub per test, started in startServer and stopped in stopServer.
	 */
	private WebService server;

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		// The port start(0) returns becomes the port of the configured server URL, so tile
		// requests reach this stub.
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void theDrawnRegionIsDownloadedAsANamedPack() throws Exception {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		// Storage and location permissions are granted before the activity is built, and each test
		// grants the same four.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		MapPackRegionSelectActivity activity = Robolectric.buildActivity(MapPackRegionSelectActivity.class,
				new android.content.Intent().putExtra("tripId", -1)).setup().get();
		WelvavexMapView mapView = (WelvavexMapView) activity.findViewById(R.id.map_view);
		// An exact 480 by 800 measure and layout give the map fixed bounds, the same size as the
		// bitmap it is drawn into below.
		mapView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 480, 800);
		// Zoom and centre are set before the first draw, so the rectangle drawn there falls on
		// this view.
		mapView.getController().setZoom(9.0);
		mapView.getController().setCenter(new GeoPoint(39.7392, -104.9903));
		// the region rectangle takes its place on the first drawing of the map
		mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));

		// packs up to zoom 9: the estimate shows a size
		((SeekBar) activity.findViewById(R.id.pack_zoom_slider)).setProgress(7);
		assertEquals("9", ((TextView) activity.findViewById(R.id.pack_zoom_level)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.pack_size)).getText().length() > 0);
		((EditText) activity.findViewById(R.id.pack_title)).setText("Front Range");
		// Confirming with the title set closes the screen; the pack then appears in the pack
		// manager and downloads while the loop below polls.
		activity.mapPackDoneClicked(null);
		assertTrue(activity.isFinishing());

		MapPackManager packs = app.getMapPackManager();
		// A deadline of 60,000 ms; with a 100 ms sleep per pass that is at most about 600 passes.
		long end = System.currentTimeMillis() + 60000;
		int[] amounts = new int[2];
		// Stays -1 until a row named "Front Range" is found.
		int packId = -1;
		while (System.currentTimeMillis() < end) {
			// Work posted to the main looper runs on each pass, so pack creation and download
			// progress can go on.
			shadowOf(Looper.getMainLooper()).idle();
			Cursor cursor = packs.getMapPacksCursor();
			while (cursor.moveToNext()) {
				// Every row is read; when several share the name, the last one's id is kept.
				if ("Front Range".equals(cursor.getString(cursor.getColumnIndex("name")))) {
					packId = cursor.getInt(cursor.getColumnIndex("_id"));
				}
			}
			// Each pass opens a fresh cursor, so each is closed before the next.
			cursor.close();
			if (packId != -1) {
				amounts = packs.getTileAmounts(packId);
				// Done only when the second count is positive, the first equals it, and no
				// download is still running; a pack with zero tiles never counts as done.
				if (amounts[1] > 0 && amounts[0] == amounts[1] && !packs.isMapPackDownloadInProgress()) {
					break;
				}
			}
			Thread.sleep(100);
		}
		assertTrue(packId != -1);
		// More than 8 tiles, and the two counts equal: the region at zoom 9 was downloaded in
		// full.
		assertTrue(amounts[1] > 8);
		assertEquals(amounts[1], amounts[0]);
	}

	@Test
	public void withoutMapCachingTheJumpToMapPacksOffersTheUpgrade() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// the tool jump of the main page
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// Intents recorded while the main page was set up are dropped, so the next one read comes
		// from the jump.
		shadowOf(main).clearNextStartedActivities();
		main.jumpClicked(null);
		Dialog jump = ShadowDialog.getLatestDialog();
		GridView tools = (GridView) jump.findViewById(R.id.ToolsView);
		// the map pack tool, eighth in the grid
		tools.getAdapter().getView(7, null, tools).findViewById(R.id.ToolImage).performClick();
		// The tool click's work is posted to the main looper; idling runs it before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		// The intent was started for a result, with the upgrade alert's request code, and targets
		// AlertDialogActivity.
		assertEquals(Constants.Dialog.ALERT_ELITE_REQUIRED, next.requestCode);
		assertEquals(AlertDialogActivity.class.getName(), next.intent.getComponent().getClassName());
	}

	@Test
	public void aStoredMapTypeNoLongerOfferedStillOpensTheScreenWithEveryTypeToChoose() {
		OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// commit() writes the unknown type "x" synchronously, so the activity built next reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_map_type), "x").commit();
		MapPackRegionSelectActivity activity = Robolectric.buildActivity(MapPackRegionSelectActivity.class,
				new android.content.Intent().putExtra("tripId", -1)).setup().get();

		activity.showMapTypeSelect();
		ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// One row more than the available map types; each row must still hold an item.
		assertEquals(app.getAvailableMapTypes().size() + 1, types.getCount());
		for (int i = 0; i < types.getCount(); i++) {
			assertNotNull(types.getItemAtPosition(i));
		}
	}
}
