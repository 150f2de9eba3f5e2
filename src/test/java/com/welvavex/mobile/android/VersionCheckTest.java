/*
 * Tests the version check that follows the splash, against a small loopback HTTP server. The
 * server answers only the version-file path, with a body set per test through a volatile field. A
 * newer server version shows a prompt: OK opens the store page, and cancel goes on to login. An
 * equal version shows the notes dialog and stores the version code; an older version or a missing
 * file goes straight to login. The last test pages the What's New screen. The AppTestSupport
 * helpers settle, await and started do the waiting and intent lookups.
 */
package com.welvavex.mobile.android;

import static com.welvavex.mobile.android.AppTestSupport.await;
import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static com.welvavex.mobile.android.AppTestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.welvavex.mobile.android.login.LoginRegisterActivity;
import com.welvavex.mobile.android.tasks.UpgradeInfoTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.MainPageActivity;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The version check after the splash: the server's currentAndroidVersion.txt against the installed version code (1). */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private HttpServer server;
	/**
	 * volatile because the handler reads it on the server's thread while tests set it on the test
	 * thread; null makes every request a 404.
	 */
	private volatile String version;

	/** The server's version file, served from this machine (any other path: 404). */
	@Before
	public void startServer() throws Exception {
		// Loopback only, on a free port; backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = version == null ? null : version.getBytes(StandardCharsets.UTF_8);
			boolean found = body != null && exchange.getRequestURI().getPath().equals("/WebServices/Api/Resource/Files/BackpackerGPS/currentAndroidVersion.txt");
			// A length of -1 sends headers with no body, which every 404 uses.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.getAddress().getPort());
		phone();
	}

	@After
	public void stopServer() throws Exception {
		// Drains pending main-looper work before the server closes.
		settle();
		server.stop(0);
	}

	private void serverVersion(String text) {
		version = text;
	}

	private static Dialog dialogWith(int viewId) throws Exception {
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns the latest dialog only while it is showing and holds viewId, so the update
		// prompt (which has cancel_button) can be told apart from the notes dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
	}

	@Test
	public void aNewerVersionOnTheServerOffersTheStorePage() throws Exception {
		// the check runs once per process; this test stands for the first start of one
		Field shown = WelvavexBaseActivity.class.getDeclaredField("updateInfoShown");
		shown.setAccessible(true);
		shown.set(null, false);
		// Server version 2 against installed 1, so the update prompt is expected; the trailing
		// newline is part of the served body.
		serverVersion("2\n");

		// Set to true, as the splash passes it on.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainPageActivity.class).putExtra("extra_splash_shown", true);
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, intent).setup().get();
		Dialog prompt = dialogWith(R.id.cancel_button);
		assertNotNull(prompt);
		assertNull(started(main, LoginRegisterActivity.class)); // the login check waits for the answer
		prompt.findViewById(R.id.ok_button).performClick();
		// The prompt stays open after OK, so cancel can still be clicked afterwards.
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.welvavex.outdoors.backpacker.android", store.getDataString());
		prompt.findViewById(R.id.cancel_button).performClick(); // later
		assertNotNull(started(main, LoginRegisterActivity.class));
	}

	@Test
	public void theSameVersionShowsItsNotesAndAnOlderOneOrNoneOfflineGoesOnToLogin() throws Exception {
		// Equal to the installed version, so the notes dialog with only an OK button is expected.
		serverVersion("1");
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		new UpgradeInfoTask(main).execute();
		Dialog notes = dialogWith(R.id.ok_button);
		assertNotNull(notes);
		assertNull(notes.findViewById(R.id.cancel_button));
		// The installed code 1 is saved under version_code.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("version_code", -1));
		notes.findViewById(R.id.ok_button).performClick();
		assertNotNull(started(main, LoginRegisterActivity.class));

		// Version 0 shows no dialog, so login starts on its own and is awaited.
		serverVersion("0");
		MainPageActivity older = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		new UpgradeInfoTask(older).execute();
		await(() -> started(older, LoginRegisterActivity.class) != null);

		// No version file means a 404 response, and login must still follow.
		serverVersion(null);
		MainPageActivity offline = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		new UpgradeInfoTask(offline).execute();
		await(() -> started(offline, LoginRegisterActivity.class) != null);
	}

	@Test
	public void whatsNewPagesThroughItsImagesAndCloses() {
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		ViewPager pager = (ViewPager) whatsNew.findViewById(R.id.whats_new_pager);
		int pages = whatsNew.getResources().obtainTypedArray(R.array.whats_new_images).length();
		assertEquals(pages, pager.getAdapter().getCount());
		pager.setCurrentItem(pages - 1);
		// The indicator's drawable level tracks the page index: with 3 images, the last page sets
		// level 2.
		assertEquals(pages - 1, ((ImageView) whatsNew.findViewById(R.id.pageIndicator)).getDrawable().getLevel());
		whatsNew.findViewById(R.id.close_button).performClick();
		assertTrue(whatsNew.isFinishing());
	}
}
