/*
 * Packages one trip into a ZIP archive in the GPX folder on a background thread, then reports the
 * outcome with a toast. doInBackground writes the trip's GPX entry first, then each local
 * point-of-interest media file and each existing custom map file, records the finished archive
 * through the SQLite trip manager, and returns its path. onPostExecute gets that path on the UI
 * thread, or null after any exception, and picks the message from it.
 */
package com.welvavex.mobile.android.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GpxExportTask extends AsyncTask<Trip, Void, String> {
	
	@Override
	protected String doInBackground(Trip... trips) {
		// Only the first trip passed to execute is exported; any others are ignored.
		Trip trip = trips[0];
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		InputStream mis = null;
		String zipFilePath = null;
		try {
			// The encoded name is used both for the archive file name and as the directory prefix
			// of every media and map entry.
			String encodedFileName = Utils.Files.encodeFilename(trip.getName());
			zipFilePath = Utils.Files.getGpxFolder().getPath() + "/" + encodedFileName + ".zip";
			
			Debug.debugWrite("GET:: Creating GPX export ZIP: " + zipFilePath);
			
			fos = new FileOutputStream(zipFilePath);
			zos = new ZipOutputStream(fos);
			zos.putNextEntry(new ZipEntry(encodedFileName + ".gpx"));
			zos.write(trip.toGPX(Utils.getApplicationContext(), true).getBytes());
			zos.closeEntry();
			
			for (int i = 0; i < trip.getPoints().size(); ++i) {
				PointOfInterest poi = (PointOfInterest)trip.getPoints().elementAt(i);
				// Media with a YouTube ID is skipped, so only locally stored media ends up in the
				// archive.
				if (poi.getMedia() != null && 
					poi.getMedia().getYouTubeMediaID() == null) {

					Uri mediaUri = Uri.parse(poi.getMedia().getFilename());
					String mediaFileName = Trip.getFileNameByUri(
						Utils.getApplicationContext(), 
						mediaUri);
					// For a media path ending in "/photo.jpg" and encoded name "Hike", the entry
					// becomes "Hike/photo.jpg". A name without "/" makes substring(-1) throw,
					// which fails the whole export.
					mediaFileName = encodedFileName + 
						mediaFileName.substring(mediaFileName.lastIndexOf("/"));
					
					Debug.debugWrite("GET:: Adding media file entry: " + mediaFileName);
					
					zos.putNextEntry(new ZipEntry(mediaFileName));
					
					try {
						// The shared stream is closed after each entry, so only one media or map
						// file is open at a time.
						mis = poi.getMedia().getInputStream();
						zos.write(Utils.Files.readDataChunked(mis));
						zos.closeEntry();
					}
					finally {
						if (mis != null) {
							mis.close();
						}
					}
				}
			}
			
			for (int i = 0; i < trip.getCustomMaps().size(); ++i) {
				CustomMap customMap = trip.getCustomMaps().elementAt(i);
				if (customMap.getFilename() != null) {
					String filename = customMap.getFilename();
					File customMapFile = new File(filename);
					if (customMapFile.exists()) {
						filename = encodedFileName + 
							filename.substring(filename.lastIndexOf("/"));
						
						Debug.debugWrite("GET:: Adding custom map file entry: " + filename);
						
						zos.putNextEntry(new ZipEntry(filename));
						
						try {
							mis = new FileInputStream(customMapFile);
							zos.write(Utils.Files.readDataChunked(mis));
							zos.closeEntry();
						}
						finally {
							if (mis != null) {
								mis.close();
							}
						}
					}
				}
			}
			
			// Closing before the insert makes sure the archive is fully written when it is
			// recorded as an imported trip.
			zos.close();
			fos.close();
			
			((SQLiteTripManager)TripManager.getInstance()).insertToImportedTripsTable(
				new File(zipFilePath), trip.getId());
		} catch (Exception ex) {
			ex.printStackTrace();
			
			// A null result is what tells onPostExecute that the export failed.
			zipFilePath = null;
		} finally {
			try {
				if (zos != null) {
					zos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex1) { }
		}
		return zipFilePath;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			Toast.makeText(Utils.getApplicationContext(), 
				Utils.getString(R.string.export_failed), 
				Toast.LENGTH_LONG).show();
		}
		else {
			// The archive path fills the placeholder in the success string.
			String msg = Utils.getApplicationContext().getString(
				R.string.export_successful, result); 
			
			Toast.makeText(Utils.getApplicationContext(), 
				msg, 
				Toast.LENGTH_LONG).show();
		}
	}
}
