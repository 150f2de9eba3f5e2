/*
 * Drives the main screen's menu entries and checks which activity each one starts, then the
 * rate-the-app prompt across several starts, then the help and about screens. Each test begins
 * with phone() and ends with settle(). startedClass reads the next activity started by an
 * activity, so the order of the assertions must follow the order of the clicks.
 */
package com.welvavex.outdoors.backpacker.android;

import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvavex.mobile.android.AboutActivity;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.FindTripsActivity;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.tools.CompassActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The BP main menu, with its help, about and rate-the-app ways out. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() {
		phone();
	}

	@After
	public void tearDown() throws Exception {
		settle();
	}

	/**
	 * Takes, and so consumes, the next started intent, returning null when there is none or when
	 * it names no component.
	 */
	private static String startedClass(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void theMenuOpensTheToolsAndScreensItShows() {
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertEquals(main.getString(R.string.app_name).toUpperCase(), ((TextView) main.findViewById(R.id.titleText)).getText().toString());
		started(main, Void.class);

		AdapterView<?> tools = (AdapterView<?>) main.findViewById(R.id.activityPicker);
		assertEquals(3, tools.getSelectedItemPosition()); // the last used tool, by default the fourth
		// Clicking tool position 1 opens the compass and stores 1 as the last used tool.
		tools.performItemClick(null, 1, 1);
		assertEquals(CompassActivity.class.getName(), startedClass(main));
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("lastUsedTool", -1));

		main.findViewById(R.id.findTrips).performClick();
		assertEquals(FindTripsActivity.class.getName(), startedClass(main));
		main.findViewById(R.id.offTheGridMaps).performClick();
		assertEquals(OffTheGridMapsActivity.class.getName(), startedClass(main));
		main.findViewById(R.id.buttonMessages).performClick();
		assertEquals(MessageListActivity.class.getName(), startedClass(main));
		main.openTripList(null);
		assertEquals(MyTripsActivity.class.getName(), startedClass(main));
		main.openSettings(null);
		assertEquals(SettingsActivity.class.getName(), startedClass(main));
		main.openHelp(null);
		assertEquals(HelpActivity.class.getName(), startedClass(main));
	}

	@Test
	public void fromTheThirdStartTheRatePromptAsksUntilAnsweredAndYesOpensTheStorePage() {
		// The first start returns no activity; the second must not show the rate prompt; the third
		// must.
		Robolectric.buildActivity(MainPageActivity.class).setup();
		MainPageActivity second = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertNull(started(second, AlertDialogActivity.class));

		MainPageActivity third = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		ShadowActivity.IntentForResult prompt = null;
		// Drains every activity the third start launched for a result and keeps the one that is
		// the alert dialog, since other screens may be started too.
		for (ShadowActivity.IntentForResult i; (i = shadowOf(third).getNextStartedActivityForResult()) != null; ) {
			if (AlertDialogActivity.class.getName().equals(i.intent.getComponent().getClassName())) {
				prompt = i;
			}
		}
		assertNotNull(prompt);
		// The prompt is started with request code 70, which the result calls below rely on.
		assertEquals(70, prompt.requestCode);

		// "later" keeps asking; "yes" stops it and opens the store page
		shadowOf(third).receiveResult(prompt.intent, Constants.Dialog.ALERT_RESULT_NEUTRAL, new Intent());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(third);
		// The neutral answer leaves remind_rate set, so the prompt comes back later.
		assertTrue(prefs.getBoolean("remind_rate", false));
		shadowOf(third).receiveResult(prompt.intent, Constants.Dialog.ALERT_RESULT_POS, new Intent());
		// The positive answer clears remind_rate and then starts the store page.
		assertFalse(prefs.getBoolean("remind_rate", true));
		Intent store = shadowOf(third).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store page opens the app_url string as a VIEW intent.
		assertEquals(third.getString(R.string.app_url), store.getDataString());
		started(third, Void.class);
		// With remind_rate cleared, a fourth start shows no prompt.
		MainPageActivity fourth = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertNull(started(fourth, AlertDialogActivity.class));
	}

	@Test
	public void helpShowsTheServersPagesAndAboutTheVersionAndCopyright() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		String page = shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The general help page is index.html on the configured server, followed by a query
		// string.
		assertTrue(page, page.startsWith("http://" + ConfigurationManager.serverUrl.get() + "/WebServices/Api/Resource/Files/Help/index.html?"));

		Intent forTool = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra(HelpActivity.TOOL_NAME, "Compass");
		help = Robolectric.buildActivity(HelpActivity.class, forTool).setup().get();
		page = shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The TOOL_NAME extra picks that tool's own page, here Compass.html.
		assertTrue(page, page.contains("/WebServices/Api/Resource/Files/Help/Compass.html?"));

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().startsWith("Version "));
		about.showCopyright(null);
		assertEquals(about.getString(R.string.copyright_url), shadowOf(about).getNextStartedActivity().getDataString());
	}
}
