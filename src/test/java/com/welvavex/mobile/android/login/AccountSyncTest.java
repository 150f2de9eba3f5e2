/*
 * Logs in against a WebService set up with an account and checks what the login brings over. The
 * server's purchase list replaces a local free purchase, licences sync without the construction
 * licence, and the inbox lists the Welcome message plus the served ones; opening a message marks
 * it read. Each test gets its own server in @Before, stopped in @After. The lambdas given to
 * AppTestSupport.awaitFound return null until their condition holds, which is how the tests wait
 * for background sync and loading.
 */
package com.welvavex.mobile.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.licenses.LicenseManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.android.MessageListActivity;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a login brings from the account: purchases, licences and messages, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

	/**
	 * Created before each test and stopped after it.
	 */
	private WebService server;

	@Before
	public void registerAnAccount() throws Exception {
		server = AppTestSupport.serverWithAccount("member");
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aLoginRestoresThePurchasesOfTheAccountInPlaceOfTheLocalOnes() throws Exception {
		// a free trip taken on this phone is kept locally until the server's list replaces it
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Made with no sku and a price of 0. isPurchased shows it is recorded locally at once.
		PurchaseManager.getInstance().makePurchase(activity, 4321, null, 0);
		assertTrue(PurchaseManager.getInstance().isPurchased(4321));

		LoginManager.getInstance().login("");
		// Waits until the purchase sync has stored a date, which marks it as finished.
		AppTestSupport.awaitFound(() -> ConfigurationManager.lastPurchaseSyncDate.get() > 0 ? Boolean.TRUE : null);
		// The server's list lacks 4321, so the local purchase is gone after the sync.
		assertFalse(PurchaseManager.getInstance().isPurchased(4321));
		assertFalse(PurchaseManager.getInstance().isElite());
	}

	@Test
	public void aLoginSyncsTheLicencesAndGrantsNoConstructionLicence() throws Exception {
		LoginManager.getInstance().login("");
		AppTestSupport.awaitFound(() -> ConfigurationManager.lastLicenseSyncDate.get() > 0 ? Boolean.TRUE : null);
		// The licence is checked both by its id and through the dedicated construction check.
		assertFalse(LicenseManager.getInstance().isPurchased("TNPCONST"));
		assertFalse(LicenseManager.getInstance().hasConstructionLicense());
	}

	@Test
	public void theInboxFetchesTheWelcomeMessageAndReadingItMarksItRead() throws Exception {
		MessageListActivity inbox = Robolectric.buildActivity(MessageListActivity.class).setup().get();
		final ListView list = (ListView) inbox.findViewById(R.id.message_list);
		// The adapter is set and filled asynchronously, so the wait covers both.
		AppTestSupport.awaitFound(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Welcome", ((TextView) row.findViewById(R.id.SubjectView)).getText().toString());
		// the Welcome and the three messages of messages.tsv
		assertEquals(4, MessageManager.getInstance().getUnreadMessageCount());

		// Clicking the row starts MessageViewActivity. Its started intent is then used to build
		// that activity, so the selected message is the one shown.
		row.performClick();
		Intent opened = shadowOf(inbox).getNextStartedActivity();
		assertEquals(MessageViewActivity.class.getName(), opened.getComponent().getClassName());
		MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, opened).setup().get();
		AppTestSupport.awaitFound(() -> "Welcome".equals(((TextView) view.findViewById(R.id.SubjectView)).getText().toString()) ? view : null);
		// Unread drops from 4 to 3 once the Welcome is viewed. This is waited for because the
		// marking completes asynchronously.
		AppTestSupport.awaitFound(() -> MessageManager.getInstance().getUnreadMessageCount() == 3 ? Boolean.TRUE : null);
	}
}
