/*
 * Imports trips from the GPX folder in the background: loose .gpx files are parsed and saved
 * first, then .zip archives are scanned. A file is skipped when the trip manager says it has
 * already been imported, and after each successful save it is recorded in the imported-trips table
 * under the new trip's id. For an archive, a first pass parses only the first .gpx entry into a
 * trip. A second pass extracts the other entries to fresh output files and repoints the trip's
 * media or custom map filenames at them before the trip is saved. Each result is sent through
 * publishProgress as a file name plus a success flag, and onProgressUpdate shows it as a toast on
 * the UI thread.
 */
package com.welvavex.mobile.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.CustomMapManager;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This {@link AsyncTask} goes through all of the files in the GPX folder and imports
 * any GPX files or ZIP files into the trip manager.
 */
public class GpxImportTask extends AsyncTask<Object, Object, Void>
{
	/**
	 * Used only to create output files for media and custom maps taken from archives.
	 */
	private Context mContext;

	public GpxImportTask(Context context)
	{
		mContext = context;
	}

	@Override
	protected Void doInBackground(Object... params)
	{
		File gpxFolder = Utils.Files.getGpxFolder();
		// Loose GPX files are handled before archives.
		scanForGpx(gpxFolder);
		scanForZip(gpxFolder);
		return null;
	}

	private void scanForGpx(File gpxFolder)
	{
		File[] gpxFiles = gpxFolder.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String filename)
			{
				return filename.toLowerCase().endsWith(".gpx");
			}
		});
		// listFiles returns null when the folder is not a directory or cannot be read, so there is
		// nothing to import.
		if (gpxFiles == null)
		{
			return;
		}
		for (File file : gpxFiles)
		{
			// Check whether we have imported the trip in the past.
			if (!((SQLiteTripManager) TripManager.getInstance()).hasBeenImported(file))
			{
				FileInputStream in = null;
				try
				{
					in = new FileInputStream(file);
					Trip trip = Trip.fromGPX(Utils.getApplicationContext(), in);
					SQLiteTripManager.getInstance().saveTrip(trip);
					((SQLiteTripManager) TripManager.getInstance()).insertToImportedTripsTable(file, trip.getId());
					publishProgress(file.getName(), true);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// Any exception, including a malformed GPX, is reported as a failure for this
					// file, and the loop moves on to the next one.
					publishProgress(file.getName(), false);
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private void scanForZip(File gpxFolder)
	{
		File[] zipFiles = gpxFolder.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String filename)
			{
				return filename.toLowerCase().endsWith(".zip");
			}
		});
		if (zipFiles == null)
		{
			return;
		}
		for (File file : zipFiles)
		{
			// Check whether we have imported the trip in the past.
			if (!((SQLiteTripManager) TripManager.getInstance()).hasBeenImported(file))
			{
				ZipFile zf = null;
				FileInputStream fis = null;
				InputStream is = null;
				ZipInputStream zis = null;
				ZipEntry ze = null;
				Trip trip = null;
				try
				{
					// The ZipFile supplies the entry contents, while the ZipInputStream opened on
					// the same file only walks the entries in order.
					zf = new ZipFile(file.getAbsolutePath());
					fis = new FileInputStream(file.getAbsolutePath());
					zis = new ZipInputStream(fis);
					while ((ze = zis.getNextEntry()) != null)
					{
						String entryName = ze.getName();
						if (entryName.endsWith(".gpx"))
						{
							try
							{
								is = zf.getInputStream(ze);
								trip = Trip.fromGPX(Utils.getApplicationContext(), is);
							}
							catch (Exception io)
							{
								io.printStackTrace();
								publishProgress(file.getName(), false);
							}
							finally
							{
								if (is != null)
								{
									is.close();
								}
							}
							// Only the first .gpx entry is parsed, even if parsing it failed. When
							// the archive has no .gpx entry, trip stays null, so nothing is saved
							// or reported.
							break;
						}
					}
				}
				catch (Exception io)
				{
					// An exception here, such as one from closing the entry stream after a good
					// parse, discards the trip so it is not saved.
					trip = null;
					io.printStackTrace();
				}
				finally
				{
					if (zis != null)
					{
						try
						{
							zis.close();
						}
						catch (IOException e1)
						{
						}
					}
					if (fis != null)
					{
						try
						{
							fis.close();
						}
						catch (IOException e)
						{
						}
					}
					if (zf != null)
					{
						try
						{
							zf.close();
						}
						catch (IOException e)
						{
						}
					}
				}
				if (trip != null)
				{
					try
					{
						// The first pass closed all streams, so the archive is opened again to
						// copy the remaining entries.
						zf = new ZipFile(file.getAbsolutePath());
						fis = new FileInputStream(file.getAbsolutePath());
						zis = new ZipInputStream(fis);
						while ((ze = zis.getNextEntry()) != null)
						{
							String name = ze.getName();

							// This could be a trip, media file, or a
							// map.
							if (!name.endsWith(".gpx"))
							{
								File mediaOutput = null;
								// Entries ending in .mbtiles are matched against the trip's custom
								// maps; every other non-GPX entry is matched against
								// point-of-interest media.
								if (name.endsWith(".mbtiles"))
								{
									mediaOutput = getCustomMapOutputFile(name, trip);
								}
								else
								{
									mediaOutput = getMediaOutputFile(name, trip);
								}
								if (mediaOutput == null)
								{
									// An entry that matches no media or map filename is not
									// extracted.
									continue;
								}
								FileOutputStream fos = null;
								try
								{
									// Entries that match no point or map were skipped above.
									fos = new FileOutputStream(mediaOutput);
									// The whole entry is read into memory and then written in a
									// single call.
									fos.write(Utils.Files.readDataChunked(zf.getInputStream(ze)));
								}
								finally
								{
									if (fos != null)
									{
										fos.close();
									}
								}

							}
						}
					}
					catch (Exception io)
					{
						io.printStackTrace();
						// A failure while extracting any entry drops the trip, so the archive is
						// not saved or marked as imported.
						trip = null;
						publishProgress(file.getName(), false);
					}
					finally
					{
						if (zis != null)
						{
							try
							{
								zis.close();
							}
							catch (IOException e1)
							{
							}
						}
						if (fis != null)
						{
							try
							{
								fis.close();
							}
							catch (IOException e)
							{
							}
						}
						if (zf != null)
						{
							try
							{
								zf.close();
							}
							catch (IOException e)
							{
							}
						}
					}

					if (trip != null)
					{
						// The media and map objects were changed in place by the output-file
						// helpers, so the saved trip holds the new local paths.
						SQLiteTripManager.getInstance().saveTrip(trip);
						((SQLiteTripManager) TripManager.getInstance()).insertToImportedTripsTable(file, trip.getId());

						publishProgress(file.getName(), true);
					}

				}

				// Runs once for each archive that had not been imported before, whether or not it
				// succeeded.
				Util.checkForLowMemory();
			}

		}
	}

	/**
	 * Finds the first point whose media filename contains the entry's base name and gives that
	 * media a new output file, returning it. Returns null when nothing matches.
	 */
	private File getMediaOutputFile(String fileName, Trip trip)
	{
		// Strips any folder prefix. For example, "media/photo1.jpg" becomes "photo1.jpg" and a
		// name with no slash is unchanged, because lastIndexOf returns -1.
		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		for (PointOfInterest poi : (Iterable<PointOfInterest>) trip.getPoints())
		{
			Media media = poi.getMedia();
			if (media == null)
			{
				continue;
			}

			if (media.getFilename() == null)
			{
				continue;
			}

			// This is a substring test, not an equality test: "a.jpg" also matches a stored
			// "/sd/data.jpg".
			if (!media.getFilename().contains(fileName))
			{
				continue;
			}

			// If creating the output file throws below, the filename stays null and the search
			// continues with the next point.
			media.setFilename(null);

			try
			{
				File newMediaFile = MediaManager.createMediaOutputFile(mContext, media.getType(), media
					.getContentType());
				media.setFilename(newMediaFile.getAbsolutePath());

				// Create the parent directory if it doesn't exist.
				File media_targetMediaFolder = newMediaFile.getParentFile();
				if (media_targetMediaFolder != null && !media_targetMediaFolder.exists())
				{
					media_targetMediaFolder.mkdirs();
				}

				return newMediaFile;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Works like getMediaOutputFile, but against the trip's custom maps and with a file created by
	 * CustomMapManager.
	 */
	private File getCustomMapOutputFile(String fileName, Trip trip)
	{
		fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
		for (CustomMap map : trip.getCustomMaps())
		{
			if (map == null)
			{
				continue;
			}

			if (map.getFilename() == null)
			{
				continue;
			}

			if (!map.getFilename().contains(fileName))
			{
				continue;
			}

			map.setFilename(null);

			try
			{
				File newCustomMapFile = CustomMapManager.createCustomMapOutputFile(mContext);
				map.setFilename(newCustomMapFile.toString());

				// Create the parent directory if it doesn't exist.
				File map_targetMediaFolder = newCustomMapFile.getParentFile();
				if (map_targetMediaFolder != null && !map_targetMediaFolder.exists())
				{
					map_targetMediaFolder.mkdirs();
				}

				return newCustomMapFile;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Object... args)
	{
		// The arguments always arrive as the file name followed by a Boolean success flag,
		// matching every publishProgress call above.
		String file = (String) args[0];
		boolean success = (Boolean) args[1];
		if (success)
		{
			// Successful imports get a long toast and failures get a short one.
			Toast.makeText(Utils.getApplicationContext(), Utils.getApplicationContext().getString(R.string.gpx_imported_msg, file), Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(Utils.getApplicationContext(), Utils.getApplicationContext().getString(R.string.error_import_gpx_msg, file), Toast.LENGTH_SHORT).show();
		}
	}
}
