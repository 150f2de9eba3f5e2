/*
 * Checks that developer issue notifications and Debug.log file logging act only while the
 * configured server URL is a vdev host. With a production-style host no notification is posted and
 * Debug.log returns null. With a vdev host the issue appears on the dev_logs channel and the log
 * line lands in a dated file. Before and after each test the server URL is saved and restored, and
 * the dev logs are cleared, so the shared configuration is left as it was found.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.welvavex.mobile.android.widgets.ExpandableListItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Developer diagnostics: only while the app talks to a development (vdev) server. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperDiagnosticsTest {

	private String server;

	@Before
	public void keepServer() {
		// ConfigurationManager.serverUrl is static state, so its value is kept here for restore to
		// put back.
		server = ConfigurationManager.serverUrl.get();
	}

	@After
	public void restore() {
		WelvavexBaseApplication.clearDevLogs();
		ConfigurationManager.serverUrl.set(server);
	}

	@Test
	public void issuesAndLogFilesAppearOnADevelopmentServerOnly() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// A host without "vdev" must not count as a development server.
		ConfigurationManager.serverUrl.set("www.trailsync.example");
		WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "sync started twice", false);
		assertNull(shadowOf(nm).getNotification(Constants.NotificationID.NOTIFICATION_ID_DEV_LOG));
		assertNull(Debug.log("Sync", "production"));

		ConfigurationManager.serverUrl.set("vdev4.trailsync.example");
		WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "sync started twice", true);
		Notification issue = shadowOf(nm).getNotification(Constants.NotificationID.NOTIFICATION_ID_DEV_LOG);
		assertEquals("dev_logs", issue.getChannelId());
		// The notification's pending intent carries the collected issues as a list; one reported
		// issue gives one item.
		Intent details = shadowOf(issue.contentIntent).getSavedIntent();
		ArrayList<ExpandableListItem> items = details.getParcelableArrayListExtra("EXTRA_LIST_ITEMS");
		assertEquals(1, items.size());

		String path = Debug.log("Sync", "two passes");
		File log = new File(path);
		// The log goes to "<applicationName>_logs" under external storage, in a file named by date
		// such as log_YYYY-MM-DD.txt, with the tag and message separated by " | ".
		assertEquals(new File(Environment.getExternalStorageDirectory(), ConfigurationManager.applicationName.get() + "_logs"), log.getParentFile());
		assertTrue(log.getName().matches("log_\\d{4}-\\d{2}-\\d{2}\\.txt"));
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(" | Sync | two passes"));
	}
}
