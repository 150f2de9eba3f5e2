/*
 * Opens the compass screen's jump dialog, taps a tool in its grid by index, and checks what
 * follows: the chosen tool started and the compass finishing, or a refusal, reported through the
 * dialog's precondition value, with the compass left open. The jump helper asserts the dialog
 * closes on the tap and idles the main looper, so the start or refusal has run before the tests
 * look. The second test reaches the compass from the main page of the launched app and expects the
 * upgrade alert instead of the tool. phone() prepares each test and settle runs after it.
 */
package com.welvavex.outdoors.backpacker.tools;

import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.startApp;
import static com.welvavex.mobile.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.ToolJumpDialog;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.outdoors.backpacker.android.MainPageActivity;
import com.welvavex.outdoors.backpacker.android.MessageListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jump button of a BP tool screen: its grid of tools opens the chosen one, unless it needs a login. */
@RunWith(RobolectricTestRunner.class)
public class ToolJumpTest {

	@Before
	public void setUp() {
		phone();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/** Opens the jump dialog on the screen and taps the tool at the index of R.array.tool_classes. */
	private static ToolJumpDialog jump(CompassActivity screen, int tool) {
		// The view argument is unused by the tests, so null is passed.
		screen.jumpClicked(null);
		ToolJumpDialog dialog = (ToolJumpDialog) ShadowDialog.getLatestDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.ToolsView);
		// getView builds the grid cell at the given index, and the click goes to its image, as a
		// tap would.
		grid.getAdapter().getView(tool, null, grid).findViewById(R.id.ToolImage).performClick();
		// The dialog closes on the tap itself, before any queued work runs.
		assertFalse(dialog.isShowing());
		// The tool start or refusal is posted, so the main looper is idled before returning.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void theJumpGridOpensTheChosenToolAndRefusesALoginToolWithoutOne() {
		CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
		started(compass, Void.class);

		// Index 2 of the tool list is the trip computer; starting it also finishes the compass.
		assertEquals(ComputerActivity.class.getName(), jump(compass, 2).getActivityName());
		assertNotNull(started(compass, ComputerActivity.class));
		assertTrue(compass.isFinishing());

		CompassActivity other = Robolectric.buildActivity(CompassActivity.class).setup().get();
		started(other, Void.class);
		assertEquals(1, jump(other, 8).getPrecondition()); // the messages need a login
		assertNull(started(other, MessageListActivity.class));
		// A refused tool leaves the compass open and shows the not-available toast.
		assertFalse(other.isFinishing());
		assertEquals(other.getString(R.string.feature_not_available_in_demo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fromTheStartTheMapCacheToolOffersTheUpgradeWithoutMapCaching() throws Exception {
		MainPageActivity main = startApp().createdOf(MainPageActivity.class);
		((AdapterView<?>) main.findViewById(R.id.activityPicker)).performItemClick(null, 1, 1); // the compass
		// The compass is built from the intent the main page started, so it gets that intent's
		// extras.
		CompassActivity compass = Robolectric.buildActivity(CompassActivity.class, started(main, CompassActivity.class)).setup().get();
		started(compass, Void.class);

		assertEquals(8, jump(compass, 7).getPrecondition()); // the map cache tool
		ShadowActivity.IntentForResult upgrade = shadowOf(compass).getNextStartedActivityForResult();
		assertEquals(AlertDialogActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		assertEquals(Constants.Dialog.ALERT_ELITE_REQUIRED, upgrade.requestCode);
		// The upgrade alert is started for a result over the compass, which stays open.
		assertFalse(compass.isFinishing());
	}
}
