package com.welvavex.outdoors.tnm.login;

import static com.welvavex.mobile.android.AppTestSupport.await;
import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.tnm.android.R;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** TNP login with its per-user EULA, demo mode and login help, against the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTnpTest {

	private WebService server;

	@Before
	public void startServer() throws Exception {
		server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		phone();
	}

	@After
	public void stopServer() throws Exception {
		settle();
		server.stop();
	}

	private static void account(String name) throws Exception {
		new RegisterUser(null, name, "trail-pass", name + "@example.com").execute(false);
		settle();
		LoginManager.getInstance().logout();
		settle();
	}

	/** Logs in on the login screen and returns it with the EULA it opened, or none. */
	private static ShadowActivity.IntentForResult login(LoginTNPActivity screen, String name) throws Exception {
		((EditText) screen.findViewById(R.id.edit_username)).setText(name);
		((EditText) screen.findViewById(R.id.edit_password)).setText("trail-pass");
		screen.doLogin(screen.findViewById(R.id.login_button));
		final ShadowActivity.IntentForResult[] eula = new ShadowActivity.IntentForResult[1];
		await(() -> (eula[0] = shadowOf(screen).getNextStartedActivityForResult()) != null || screen.isFinishing());
		return eula[0];
	}

	@Test
	public void aLoginShowsTheEulaOnceForEachUser() throws Exception {
		account("ranger");
		LoginTNPActivity screen = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		ShadowActivity.IntentForResult eula = login(screen, "ranger");
		assertEquals(LoginTNPActivity.POP_EULA, eula.requestCode);
		assertEquals(LoginTNPActivity.POP_EULA, eula.intent.getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, 0));
		assertTrue(LoginManager.getInstance().isUserLoggedIn());
		assertFalse(screen.isFinishing());

		LoginPopUpsActivity text = Robolectric.buildActivity(LoginPopUpsActivity.class, eula.intent).setup().get();
		assertEquals("file:///android_asset/eula.html", shadowOf((WebView) text.findViewById(R.id.disclaim_text)).getLastLoadedUrl());
		text.findViewById(R.id.btn_eula_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());

		shadowOf(screen).receiveResult(eula.intent, Activity.RESULT_OK, null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		assertFalse(prefs.getBoolean("DISPLAY_EULA_FOR_ranger", true));
		assertFalse(prefs.getBoolean("DEMO_MODE", true));
		assertEquals("ranger", ConfigurationManager.objectPrefix.get());

		// the same user again: no EULA
		settle();
		LoginManager.getInstance().logout();
		settle();
		LoginTNPActivity again = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		assertNull(login(again, "ranger"));
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
	}

	@Test
	public void decliningTheEulaLogsOutAndTheDemoEulaStartsDemoMode() throws Exception {
		account("surveyor");
		LoginTNPActivity screen = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		ShadowActivity.IntentForResult eula = login(screen, "surveyor");
		shadowOf(screen).receiveResult(eula.intent, Activity.RESULT_CANCELED, null);
		await(() -> !LoginManager.getInstance().isUserLoggedIn());
		assertEquals("", ConfigurationManager.password.get());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		assertFalse(prefs.contains("DISPLAY_EULA_FOR_surveyor"));

		screen.doDemo(null);
		ShadowActivity.IntentForResult demo = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginTNPActivity.POP_EULA_DEMO, demo.requestCode);
		assertEquals(LoginTNPActivity.POP_EULA, demo.intent.getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, 0));
		shadowOf(screen).receiveResult(demo.intent, Activity.RESULT_OK, null);
		assertTrue(prefs.getBoolean("DEMO_MODE", false));
		assertTrue(ConfigurationManager.Maps.mapCacheSize.get() >= 10485760L);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertFalse(LoginManager.getInstance().shouldPromptForLogin());
		prefs.edit().putBoolean("DEMO_MODE", false).commit();
	}

	@Test
	public void loginHelpSendsTheInstructionsToAnAddress() throws Exception {
		LoginTNPActivity screen = Robolectric.buildActivity(LoginTNPActivity.class).setup().get();
		screen.cantActivate(null);
		ShadowActivity.IntentForResult help = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(LoginTNPActivity.POP_CANT_ACTIVATE, help.intent.getIntExtra(LoginPopUpsActivity.DISPLAY_MODE, 0));

		LoginPopUpsActivity popUp = Robolectric.buildActivity(LoginPopUpsActivity.class, help.intent).setup().get();
		((EditText) popUp.findViewById(R.id.et_email)).setText("not-an-address");
		popUp.findViewById(R.id.btn_email_send).performClick();
		assertFalse(popUp.isFinishing());

		((EditText) popUp.findViewById(R.id.et_email)).setText("lost@example.com");
		popUp.findViewById(R.id.btn_email_send).performClick();
		assertTrue(popUp.isFinishing());
		await(() -> popUp.getString(R.string.infotext_email).equals(ShadowToast.getTextOfLatestToast()));
	}
}
