/*
 * Drives the map tool's layer dialog from start to finish under Robolectric. MapActivity is
 * started with storage and location permissions, and its layers button is pressed. The
 * DialogMapOverlay activity is then built from the intent that MapActivity started for result; the
 * test changes both spinners, unticks the tracks box and confirms. Finally RESULT_OK is handed
 * back to MapActivity. The map view's base type, its secondary tile overlay and its count of
 * MapOverlayTrip overlays are checked before and after. Two helpers walk the view tree and count
 * trip overlays.
 */
package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.tools.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogMapOverlayTest {

	/**
	 * Depth-first walk that adds the view itself and then each descendant that is an instance of
	 * type, in tree order. The test relies on this order to take the first Spinner as the base map
	 * and the second as the overlay.
	 */
	private static void views(View view, Class<?> type, List<View> found) {
		if (type.isInstance(view)) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
	}

	@Test
	public void layersPickedInTheDialogShowOnTheMapWhenItReturns() {
		// Granted before the activity is built, so its creation already sees them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
		WelvavexMapView mapView = (WelvavexMapView) map.get().findViewById(R.id.map_view);
		assertEquals('t', mapView.getCurrentMapType().getId());
		assertEquals(2, tripOverlays(mapView)); // the recorded tracks and the guide trip

		// the layers button of the map tool
		map.get().rightClicked(null);
		// The layers button starts the dialog for a result. The captured request supplies both the
		// request code checked here and the intent used to build the dialog.
		ShadowActivity.IntentForResult request = shadowOf(map.get()).getNextStartedActivityForResult();
		assertEquals(Constants.Dialog.DIALOG_LAYER, request.requestCode);
		DialogMapOverlay dialog = Robolectric.buildActivity(
				DialogMapOverlay.class, request.intent).setup().get();

		List<View> spinners = new ArrayList<View>();
		views(dialog.getWindow().getDecorView(), Spinner.class, spinners);
		Spinner baseMap = (Spinner) spinners.get(0);
		Spinner overlay = (Spinner) spinners.get(1);
		baseMap.setSelection(1); // Aerial
		overlay.setSelection(1); // Forest roads
		// Spinner selection callbacks are posted rather than run at once, so the main looper is
		// idled before the check boxes are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<View> boxes = new ArrayList<View>();
		views(dialog.getWindow().getDecorView(), CheckBox.class, boxes);
		for (View box : boxes) {
			// The tracks box is found by its localized label rather than by position among the
			// boxes.
			if (((CheckBox) box).getText().equals(dialog.getString(R.string.tracks))) {
				((CheckBox) box).setChecked(false);
			}
		}
		dialog.rightClicked(null);
		// rightClicked is the dialog's confirm here, and finishing shows that it closed.
		assertTrue(dialog.isFinishing());

		// The result is delivered between pause and resume, as on a real return to the activity,
		// so onActivityResult runs before onResume.
		map.pause();
		shadowOf(map.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		map.resume();
		assertEquals('a', mapView.getCurrentMapType().getId());
		assertNotNull(mapView.getSecondaryTileOverlay());
		// The count drops from 2 to 1 because unticking the tracks box removed that overlay.
		assertEquals(1, tripOverlays(mapView));
	}

	/**
	 * Counts the overlays in the map view's list that are MapOverlayTrip instances.
	 */
	private static int tripOverlays(WelvavexMapView mapView) {
		int count = 0;
		for (Overlay shown : mapView.getOverlays()) {
			count += shown instanceof MapOverlayTrip ? 1 : 0;
		}
		return count;
	}
}
