/*
 * Exercises DigitalMapBundlesManager's rescan of bundle folders and its download bookkeeping. The
 * rescan helper waits for the singleton and for any sync in progress. It then runs one more
 * syncDigitalMapBundles and waits on a latch for that scan's completion callback, so each check
 * sees a finished scan. Tests plant .tdmb bundles and .kml files in the download folder and beside
 * the app's external files. They check the user KML list, the loading-error flag, the
 * sync-completed local broadcast and the registered map sets. Another test records download rows
 * for a place and checks completion and total size.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rescan of the map-bundle folders that the app runs at start and after downloads. */
@RunWith(RobolectricTestRunner.class)
public class DigitalMapBundlesManagerTest {

	@Test
	public void aRescanIndexesTheUserKmlAndReportsABundleItCannotOpen() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File folder = MapBundleDownloadHelper.getMapBundleDir();
		// a bundle whose metadata is not the maker's encrypted metadata
		ZipOutputStream bundle = new ZipOutputStream(new FileOutputStream(new File(folder, "Yosemite.tdmb")));
		bundle.putNextEntry(new ZipEntry(".metadata"));
		bundle.write("plain text".getBytes(StandardCharsets.UTF_8));
		bundle.close();
		File kml = new File(folder, "trailheads.kml");
		Files.write(kml.toPath(), "<kml/>".getBytes(StandardCharsets.UTF_8));

		final List<String> broadcasts = new ArrayList<String>();
		// Registered before the rescan so the completion broadcast is caught.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, new IntentFilter("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED"));

		DigitalMapBundlesManager bundles = rescan();
		// LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
		// before the list is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(broadcasts.isEmpty());
		assertTrue(bundles.getUserKmlFiles().contains(kml));
		assertTrue(bundles.hasLoadingErrors());
		// The bundle that failed to open must not appear among the user map sets.
		for (MapSet set : DigitalMapBundlesManager.userMapSets)
			assertFalse(set.getFilename().endsWith("Yosemite.tdmb"));
	}

	@Test
	public void aRescanKeepsTheKmlOfEveryFolderAndGoesOnPastADownloadFolderItCannotList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a bundle folder found beside the app's files, before the download folder
		File found = new File(app.getExternalFilesDir(null), "WelvavexMapBundles");
		found.mkdirs();
		File trails = new File(found, "trails.kml");
		Files.write(trails.toPath(), "<kml/>".getBytes(StandardCharsets.UTF_8));
		// A zero-length bundle file in the first folder.
		new FileOutputStream(new File(found, "Yosemite.tdmb")).close();
		File download = MapBundleDownloadHelper.getMapBundleDir();
		File lakes = new File(download, "lakes.kml");
		Files.write(lakes.toPath(), "<kml/>".getBytes(StandardCharsets.UTF_8));
		DigitalMapBundlesManager bundles = rescan();
		assertTrue(bundles.getUserKmlFiles().contains(trails));
		assertTrue(bundles.getUserKmlFiles().contains(lakes));

		// the download folder is no folder now, so it lists nothing
		lakes.delete();
		// File.delete removes only an empty folder, so lakes.kml is deleted first. A plain file
		// then takes the folder's name.
		download.delete();
		new FileOutputStream(download).close();
		bundles = rescan();
		// trails.kml is still listed, so the scan continued past the download path it could not
		// list.
		assertTrue(bundles.getUserKmlFiles().contains(trails));
		assertTrue(bundles.hasLoadingErrors()); // the bundle it cannot open is still reported
	}

	@Test
	public void aPlaceIsCompletelyDownloadedOnceEachOfItsFilesIs() throws Exception {
		DigitalMapBundlesManager bundles = rescan();
		// The third call repeats the first URL for place 7. The total of 1200 asserted below (1000
		// + 200, not 2200) shows the repeat adds no second file.
		bundles.insertDownloadInfo(7, "https://downloads.example/topo.tdmb", 1000, "CO", "Colorado", 0, null, null);
		bundles.insertDownloadInfo(7, "https://downloads.example/gmu.tdmb", 200, "CO", "Colorado", 0, null, null);
		bundles.insertDownloadInfo(7, "https://downloads.example/topo.tdmb", 1000, "CO", "Colorado", 0, null, null);
		// Marks one URL as downloaded under its local file name. With gmu.tdmb still pending, the
		// place is not yet complete.
		bundles.updateDownloadInfo(7, "https://downloads.example/topo.tdmb", "topo.tdmb");
		assertFalse(bundles.isCompletelyDownloaded(7));
		bundles.updateDownloadInfo(7, "https://downloads.example/gmu.tdmb", "gmu.tdmb");
		assertTrue(bundles.isCompletelyDownloaded(7));
		assertEquals(1200, bundles.getSizeOfDownloadedFiles(7));
	}

	/** Waits for the rescan the app's start runs, then runs one more and waits for it. */
	private static DigitalMapBundlesManager rescan() throws InterruptedException {
		DigitalMapBundlesManager bundles = null;
		// made on the app's start thread, which then runs a first rescan
		for (int i = 0; i < 600 && ((bundles = DigitalMapBundlesManager.getInstance()) == null || DigitalMapBundlesManager.getDmbSyncInProgress()); i++)
			Thread.sleep(100);
		final CountDownLatch rescanned = new CountDownLatch(1);
		// The completion callback counts the latch down. await returns false, failing the
		// assertion, if that takes over 60 seconds.
		bundles.syncDigitalMapBundles(false, false, rescanned::countDown);
		assertTrue(rescanned.await(60, TimeUnit.SECONDS));
		return bundles;
	}
}
