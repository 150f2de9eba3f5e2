/*
 * Drives the trip computer tool through its mark dialog. A camera photo becomes a media waypoint
 * of the recording trip, recording audio with unmounted storage gives an error toast, and the
 * gallery opens a trip photo in a viewer. Results of started activities are fed back by hand: the
 * test reads the next intent started for a result, plays the camera or runs the dialog activity
 * itself, and passes that result to the tool. Two helpers find the first clickable view in a tree
 * and the newest file in a folder.
 */
package com.welvavex.mobile.android.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.android.media.GalleryActivity;
import com.welvavex.outdoors.backpacker.tools.ComputerActivity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** A photo from the camera becomes a waypoint of the trip, and the gallery opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * Runs before and after each test, so a recording started through auto_create never reaches
	 * the next test.
	 */
	@Before
	@After
	public void closeRecording() {
		RecordTripTest.endRecording();
	}

	private final OutdoorsApplication app = (OutdoorsApplication) RuntimeEnvironment.getApplication();

	@Test
	public void aPhotoTakenFromTheMarkDialogIsAddedToTheTripAsAWaypoint() throws Exception {
		ShadowLocationManager gps = RecordTripTest.gpsOn();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Registers a resolvable camera activity for ACTION_IMAGE_CAPTURE, so the package manager
		// finds a handler for the capture intent the tool starts.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_create", true).commit();
		ComputerActivity tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();
		// A first fix arrives before marking; idling the main looper runs the work the location
		// listener posts.
		gps.simulateLocation(RecordTripTest.fix(39.7392, -104.9903));
		shadowOf(Looper.getMainLooper()).idle();

		tool.findViewById(R.id.mark_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.photo_button).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // take a picture
		ShadowActivity.IntentForResult capture = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(Constants.Dialog.ACTIVITY_REQUEST_CODE_PHOTO, capture.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the camera writes its picture into the file it was given
		File photo = newestFile(new File(app.getExternalFilesDir(null), "Media/Images"));
		FileOutputStream out = new FileOutputStream(photo);
		out.write(new byte[1234]);
		out.close();
		// The result carries no data intent, because the picture is in the file that the capture
		// intent named.
		shadowOf(tool).receiveResult(capture.intent, Activity.RESULT_OK, null);

		// the position prompt of the new media waypoint
		ShadowActivity.IntentForResult prompt = shadowOf(tool).getNextStartedActivityForResult();
		assertEquals(Constants.Dialog.DIALOG_ADD__MEDIA_POSITION_PROMPT, prompt.requestCode);
		// The prompt runs as its own activity from the intent the tool started. Its result code
		// and intent are then handed back to the tool.
		Activity dialog = Robolectric.buildActivity(DialogMediaPositionPrompt.class, prompt.intent).setup().get();
		// it takes a fix under 5 s old, or asks for one
		gps.simulateLocation(RecordTripTest.fix(39.7392, -104.9903));
		shadowOf(Looper.getMainLooper()).idle();
		// right_button confirms the prompt after the fresh fix above has been delivered.
		dialog.findViewById(R.id.right_button).performClick();
		shadowOf(tool).receiveResult(prompt.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

		// Reads the trip back through the trip manager, so the waypoint must have been saved, not
		// only added in memory.
		Trip trip = TripManager.getInstance().getFullTrip(app.getRecordingTrip().getId());
		assertEquals(1, trip.getPoints().size());
		Media media = ((PointOfInterest) trip.getPoints().get(0)).getMedia();
		assertNotNull(media);
		assertEquals(Media.TYPE_PHOTO, media.getType());
		// 1234 is the byte count written into the photo file above.
		assertEquals(1234, media.getSize());
		assertEquals(Uri.fromFile(photo).toString(), media.getFilename());
		assertEquals(39.7392, ((PointOfInterest) trip.getPoints().get(0)).getLatitude(), 1e-6); // where it was taken
	}

	@Test
	public void recordingAudioWithoutMountedStorageSaysSoInsteadOfStopping() throws Exception {
		ShadowLocationManager gps = RecordTripTest.gpsOn();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_create", true).commit();
		ComputerActivity tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();
		gps.simulateLocation(RecordTripTest.fix(39.7392, -104.9903));
		shadowOf(Looper.getMainLooper()).idle();
		// Storage is unmounted only after the tool is set up and the fix is taken, so only the
		// audio step meets the unmounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

		tool.findViewById(R.id.mark_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.audio_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The failure comes back as a toast with the generic unexpected-error text.
		assertEquals(app.getString(R.string.errorUnexpected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGalleryShowsTheTripsPhotosAndOpensOneInAViewer() throws Exception {
		RecordTripTest.gpsOn();
		File photo = new File(app.getExternalFilesDir(null), "camp.jpg");
		// An empty file is enough, since the test checks only the viewer intent's type and the end
		// of its URI, not the image.
		new FileOutputStream(photo).close();
		Trip trip = new Trip(ActivityManager.getActivityById(ActivityManager.HIKING_ID));
		PointOfInterest poi = new PointOfInterest(39.74, -104.99);
		poi.setName("Camp photo");
		poi.setMedia(new Media(Uri.fromFile(photo).toString(), Media.TYPE_PHOTO));
		trip.getPoints().addElement(poi);
		TripManager.getInstance().saveTrip(trip);
		// The trip is reloaded in full from the manager and set as the recording trip, which the
		// gallery then lists from.
		app.setRecordingTrip(TripManager.getInstance().getFullTrip(trip.getId()));
		ComputerActivity tool = Robolectric.buildActivity(ComputerActivity.class).setup().get();

		// the gallery button of the mark dialog
		tool.showDialog(Constants.Dialog.DIALOG_MARK_PROMPT);
		ShadowDialog.getLatestDialog().findViewById(R.id.gallery_button).performClick();
		Intent gallery = shadowOf(tool).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The thumbnail is the first view under tool_view that has a click listener.
		View thumbnail = firstClickable(activity.findViewById(R.id.tool_view));
		assertNotNull(thumbnail);
		thumbnail.performClick();
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		assertTrue(viewer.getData().toString(), viewer.getData().toString().endsWith("camp.jpg"));
	}

	/**
	 * Searches depth-first in pre-order: the view itself, then each child subtree from left to
	 * right. Returns null if no view in the tree has a click listener.
	 */
	private static View firstClickable(View view) {
		if (view.hasOnClickListeners()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = firstClickable(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the most recently modified file; because of >=, a tie goes to the file listed later.
	 * Returns null for an empty folder.
	 */
	private static File newestFile(File folder) {
		File newest = null;
		for (File file : folder.listFiles()) {
			if (newest == null || file.lastModified() >= newest.lastModified()) {
				newest = file;
			}
		}
		return newest;
	}
}
