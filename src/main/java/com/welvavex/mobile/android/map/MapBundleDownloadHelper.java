/*
 * Wraps Android's DownloadManager in one shared instance that queues map bundle files, handles
 * system download broadcasts and answers progress and queue queries for a place code.
 * DigitalMapBundlesManager links each download id to its place: enqueueDownload records the links,
 * and the completion handler, the queries and removeFromQueue look them up by id or by place code.
 * Outcomes reach the rest of the app as synchronous local broadcasts. Two tables keyed by download
 * id carry retry state from one ensureAllowedRetryCount call to the next, so retries are only
 * counted across repeated calls, and onDownloadComplete clears both entries for an id.
 */
package com.welvavex.mobile.android.map;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MapBundleDownloadHelper
{
	protected static String DEBUG_TAG = MapBundleDownloadHelper.class.getSimpleName();
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MapBundleDownloadHelper instance;
	private Context mContext;
	private DownloadManager downloadManager;
	private OutdoorsApplication app;
	
	private static final int MAX_RETRIES_ALLOWED = 5;
	/**
	 * Retries seen so far for each download id that has been found paused waiting to retry; the
	 * constructor argument is only an initial capacity, not a limit.
	 */
	private Hashtable<Long, Integer> downloadId2RetryCount = new Hashtable<Long, Integer>(MAX_RETRIES_ALLOWED);
	/**
	 * Whether each tracked id was waiting to retry at the previous check, so that one long wait
	 * counts as a single retry rather than one per check.
	 */
	private Hashtable<Long, Boolean> downloadId2WaitToRetry = new Hashtable<Long, Boolean>(MAX_RETRIES_ALLOWED);

	/**
	 * Registers three receivers on the given context; getInstance passes the application context,
	 * so they are not tied to any activity's lifetime.
	 */
	private MapBundleDownloadHelper(Context context)
	{
		mContext = context;
		app = (OutdoorsApplication) context.getApplicationContext();
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// On a notification click, any ids are only logged, and then the maps activity opens.
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(DEBUG_TAG, "ACTION_NOTIFICATION_CLICKED");
				if (intent != null) 
				{
					if (intent.hasExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS))
					{
						long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
						for (long id : downloadIds)
						{
							Log.i(DEBUG_TAG, "EXTRA_NOTIFICATION_CLICK_DOWNLOAD_ID: " + id);
						}
					}
					if (intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID))
					{
						long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1000);
						Log.i(DEBUG_TAG, "EXTRA_DOWNLOAD_ID: " + downloadId);
					}
				}
				// The task stack holds the parent activities declared for the maps activity and
				// then the maps activity itself, so Back goes up through the usual hierarchy.
				Intent backIntent = new Intent(context, app.getMobileMapsActivityClass());
				TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
				taskStackBuilder.addParentStack(app.getMobileMapsActivityClass());
				taskStackBuilder.addNextIntent(backIntent);
				taskStackBuilder.startActivities();
			}
		}, intentFilter);
		intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(DEBUG_TAG, "ACTION_DOWNLOAD_COMPLETE");
				long downloadId;
				// Only intents that carry an id are forwarded, so the -1 default is never passed
				// on.
				if (intent != null && intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID))
				{
					downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					Log.i(DEBUG_TAG, "EXTRA_DOWNLOAD_ID: " + downloadId);
					MapBundleDownloadHelper.this.onDownloadComplete(downloadId);
				}
			}
		}, intentFilter);
		// This receiver only logs what the intent carries.
		intentFilter = new IntentFilter(DownloadManager.ACTION_VIEW_DOWNLOADS);
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent != null)
				{
					Log.i(DEBUG_TAG, "ACTION_VIEW_DOWNLOADS");
					if (intent.hasExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS))
					{
						long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
						for (long id : downloadIds)
						{
							Log.i(DEBUG_TAG, "EXTRA_NOTIFICATION_CLICK_DOWNLOAD_ID: " + id);
						}
					}
					if (intent.hasExtra(DownloadManager.EXTRA_DOWNLOAD_ID))
					{
						long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1000);
						Log.i(DEBUG_TAG, "EXTRA_DOWNLOAD_ID: " + downloadId);
					}
					if (intent.hasExtra(DownloadManager.INTENT_EXTRAS_SORT_BY_SIZE))
					{
						Log.i(DEBUG_TAG, "INTENT_EXTRAS_SORT_BY_SIZE");
					}
				}
			}
		}, intentFilter);
	}

	/**
	 * Uses the application context; the constructor casts it to OutdoorsApplication, so the
	 * running application must be of that type.
	 */
	public static MapBundleDownloadHelper getInstance()
	{
		if (instance == null)
		{
			instance = new MapBundleDownloadHelper(WelvavexBaseApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Reads the single row for the id, finds its place code and, for a success, hands the local
	 * URI to DigitalMapBundlesManager; for a failure, it broadcasts the reason and reports the
	 * failure. If the id has no row, only the retry state is cleared.
	 */
	private void onDownloadComplete(long downloadId)
	{	
		//Since the download is complete, clean its retry related memory
		downloadId2RetryCount.remove(downloadId);
		downloadId2WaitToRetry.remove(downloadId);
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c != null)
		{
			try
			{
				// Column indexes come from the cursor's layout, so they can be read before moving
				// to a row.
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int columnUriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				int columnReasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				// The first call moves to the only row; an id already removed from the system
				// queue returns no rows and is skipped.
				if (c.moveToNext())
				{
					int status = c.getInt(columnIndex);
					String uriString = c.getString(columnUriIndex);
					String localFileString = null;
					if (uriString != null)
					{
						Uri uri = Uri.parse(uriString);
						localFileString = uri.getPath();
					}
					Log.d(DEBUG_TAG, "Download completed for id " + downloadId + " | " + status + " | " + uriString + " | "
							+ localFileString);
					DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
					String placeCode = dmbm.getPlaceCode(downloadId);
					// A null place code means the id is not recorded against any place, and the
					// user only sees a toast.
					if (placeCode != null)
					{
						if (status == DownloadManager.STATUS_SUCCESSFUL)
						{
							// try to get the local file from download manager if not found in query
							if (uriString == null)
							{
								// Used only when the row gave no local URI.
								uriString = downloadManager.getUriForDownloadedFile(downloadId).toString();
							}
							if (uriString != null)
							{
								dmbm.onDownloadSuccess(downloadId, uriString);
							}
						}
						else if (status == DownloadManager.STATUS_FAILED)
						{
							int reasonCode = c.getInt(columnReasonIndex);
							Log.i(DEBUG_TAG, "Error reason: " + reasonCode);
							// Sent synchronously, so receivers of the failure run before the
							// manager is told of it and before the completed broadcast below.
							Intent intent = new Intent("BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED");
							intent.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE", reasonCode);
							LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
							dmbm.onDownloadFailure(downloadId);
						}
						// Sent for every status once the place is known, failures included, so
						// listeners can refresh either way.
						Intent intent = new Intent("BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED");
						intent.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID", downloadId);
						intent.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE", placeCode);
						LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
					}
					else
					{
						Toast.makeText(mContext, "Can't find placeId of completed download!", Toast.LENGTH_LONG).show();
					}
				}
			}
			finally
			{
				c.close();
			}
		}
	}
	
	/**
	 * Ensures that a download paused while waiting to retry gets at most MAX_RETRIES_ALLOWED retries
	 * before it is removed.
	 */
	public void ensureAllowedRetryCount()
	{
		// Trace for one id: at the first check where it waits to retry, its count becomes 1 and
		// the final loop flags it as waiting. Later checks during the same wait skip it. Once it
		// resumes, the flag drops to false, and its next pause raises the count to 2.
		DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PAUSED);
		Cursor c = downloadManager.query(query);
		ArrayList<Long> downloadIdsWaitingToRetry = new ArrayList<Long>();
		if (c != null)
		{
			try
			{
				DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
				int columnIndexDownloadId = c.getColumnIndex(DownloadManager.COLUMN_ID);
				int columnIndexStatusReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
				while (c.moveToNext())
				{
					int statusReason = c.getInt(columnIndexStatusReason);
					if (statusReason == DownloadManager.PAUSED_WAITING_TO_RETRY)
					{
						long downloadId = c.getLong(columnIndexDownloadId);	
						// Kept so the loop after the cursor closes can tell which tracked ids are
						// waiting now.
						downloadIdsWaitingToRetry.add(downloadId); //Add the downloads which are currently in 'retry' status
						if (!downloadId2RetryCount.containsKey(downloadId)) //Add the first retry count
						{
							downloadId2RetryCount.put(downloadId, 1);
						}
						else 
						{
							//Only count a new retry if the download was not already waiting to retry at the last check
							if (!(downloadId2WaitToRetry.containsKey(downloadId) && downloadId2WaitToRetry.get(downloadId)))
							{
								int currentRetryCount = downloadId2RetryCount.get(downloadId);
								// A new retry is counted only while the stored count is below
								// MAX_RETRIES_ALLOWED. Counts run 1, 2, 3, 4, 5, and the next
								// counted retry, seeing 5 >= 5, removes the download.
								if (currentRetryCount >= MAX_RETRIES_ALLOWED)
								{
									downloadId2RetryCount.remove(downloadId);
									downloadId2WaitToRetry.remove(downloadId);
									downloadManager.remove(downloadId); //Remove this download that has exceeded the allowed number of retries
									dmbm.removeDownloadId(downloadId); //keep the database clean
									//Notify user
									Intent intent = new Intent("BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED");
									intent.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID", downloadId);
									intent.putExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE", dmbm.getPlaceCode(downloadId));
									LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
								}
								else
								{
									downloadId2RetryCount.put(downloadId, currentRetryCount+1); //increment retry count++
								}
							}
						}
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		//Mark which known downloads are still waiting to retry and which are not
		for (Enumeration<Long> keys = downloadId2RetryCount.keys(); keys.hasMoreElements();)
		{
			long downloadId = keys.nextElement();
			if (downloadIdsWaitingToRetry.contains(downloadId))
			{
				downloadId2WaitToRetry.put(downloadId, true);
			}
			else
			{
				downloadId2WaitToRetry.put(downloadId, false);
			}
		}
	}

	/**
	 * Adds up the bytes of every download recorded for the place, whatever its status; for
	 * example, rows of 1,000 and 2,500 bytes give 3,500. Returns 0 when the place has no ids or
	 * the query returns no cursor.
	 */
	public int getBytesDownloadedSoFar(String placeCode)
	{
		long[] downloadIds = DigitalMapBundlesManager.getInstance().getDownloadIds(placeCode);
		int bytesDownloaded = 0;
		if (downloadIds.length > 0)
		{
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadIds);
			Cursor c = downloadManager.query(query);
			if (c != null)
			{
				try
				{
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					while (c.moveToNext())
					{
						bytesDownloaded += c.getInt(columnIndex);
					}
				}
				finally
				{
					c.close();
				}
			}
		}
		return bytesDownloaded;
	}

	/**
	 * True only if at least one of the place's downloads is running; pending or paused ones count
	 * as not running.
	 */
	public boolean hasRunningDownloads(String placeCode)
	{
		long[] downloadIds = DigitalMapBundlesManager.getInstance().getDownloadIds(placeCode);
		if (downloadIds.length > 0)
		{
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadIds).setFilterByStatus(DownloadManager.STATUS_RUNNING);
			Cursor c = downloadManager.query(query);
			if (c != null)
			{
				try
				{
					return (c.getCount() > 0) ? true : false;
				}
				finally
				{
					c.close();
				}
			}
		}
		return false;
	}

	/**
	 * Scans every pending, paused or running download in the system queue, not just those of one
	 * place. The status flags are bits, so OR-ing them matches any of the three.
	 */
	public Vector<long[]> getDownloadsInQueue()
	{
		Vector<long[]> downloadIdsInQ = new Vector<long[]>(); //long[0] - downloadId, long[1] - placeId 
		DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_RUNNING);
		Cursor c = downloadManager.query(query);
		if (c != null)
		{
			try
			{
				DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
				while (c.moveToNext())
				{
					long downloadId = c.getLong(columnIndex);
					int[] pidPlaceId = dmbm.getPlaceId(downloadId);
					// Keeps an id only when the first element from getPlaceId is 1; the second
					// element becomes the place id in the returned pair.
					if (pidPlaceId[0] == 1)
					{
						long[] downloadIdPlaceId = { downloadId, pidPlaceId[1] };
						downloadIdsInQ.add(downloadIdPlaceId);
					}
				}
			}
			finally
			{
				c.close();
			}
		}
		return downloadIdsInQ;
	}

	/**
	 * The array is sized to the cursor's row count and filled in cursor order; an empty array
	 * comes back when the place has no ids or no cursor is returned.
	 */
	public long[] getDownloadIdsInQueue(String placeCode)
	{
		long[] downloadIds = DigitalMapBundlesManager.getInstance().getDownloadIds(placeCode);
		if (downloadIds.length > 0)
		{
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadIds).setFilterByStatus(DownloadManager.STATUS_PENDING|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_RUNNING);
			Cursor c = downloadManager.query(query);
			if (c != null)
			{
				try
				{
					long[] downloadIdsInQueue = new long[c.getCount()];
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
					for (int i = 0; c.moveToNext(); i++)
					{
						downloadIdsInQueue[i] = c.getLong(columnIndex);
					}
					return downloadIdsInQueue; 
				}
				finally
				{
					c.close();
				}
			}
		}
		return new long[0];
	}
	
	/**
	 * True when the id has no pending, paused or running row, which covers successful, failed and
	 * unknown ids alike; false if the query returns no cursor.
	 */
	public boolean isDone (long downloadId)
	{
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId).setFilterByStatus(DownloadManager.STATUS_PENDING|DownloadManager.STATUS_PAUSED|DownloadManager.STATUS_RUNNING);

		Cursor c = downloadManager.query(query);
		if (c != null)
		{
			try
			{				
				return (c.getCount() == 0) ? true
						: false;
			}
			finally
			{
				c.close();
			}
		}
		return false;
	}

	/**
	 * Cancels all the place's downloads in the system queue, then forgets their ids; does nothing
	 * when none are recorded.
	 */
	public void removeFromQueue(String placeCode)
	{
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		long[] downloadIds = dmbm.getDownloadIds(placeCode);
		if (downloadIds.length > 0)
		{
			downloadManager.remove(downloadIds);
			dmbm.clearDownloadIds(placeCode);
		}
	}

	/**
	 * Queues the topo file, the GMU file and every private land file, each only when both its flag
	 * is set and, for the first two, its URL is present. Each new id is stored with its place and
	 * URL so completion can be matched back to the place.
	 */
	public void enqueueDownload(DrmGetDownloadUrl.DirectDownloadInfo directDownloadInfo, boolean onlyOverWifi, boolean downloadTopo, boolean downloadPrivateLand, boolean downloadGmu)
	{
		DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
		long downloadId;
		if (directDownloadInfo.topoUrl != null && (downloadTopo))
		{
			downloadId = enqueueDownload(directDownloadInfo.topoUrl.url, onlyOverWifi);
			dmbm.updateDownloadId(directDownloadInfo.placeId, directDownloadInfo.topoUrl.url, downloadId);
		}
		if (directDownloadInfo.gmuUrl != null && (downloadGmu))
		{
			downloadId = enqueueDownload(directDownloadInfo.gmuUrl.url, onlyOverWifi);
			dmbm.updateDownloadId(directDownloadInfo.placeId, directDownloadInfo.gmuUrl.url, downloadId);
		}
		if (downloadPrivateLand)
		{
			for (DrmGetDownloadUrl.DownloadUrl privateLand : directDownloadInfo.privateLandInfo)
			{
				downloadId = enqueueDownload(privateLand.url, onlyOverWifi);
				dmbm.updateDownloadId(directDownloadInfo.placeId, privateLand.url, downloadId);
			}
		}
	}

	/**
	 * Lives in the shared public Downloads folder and is created on demand, so every caller can
	 * assume the path exists.
	 */
	public static File getMapBundleDir()
	{
		File mapBundleDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"WelvavexMapBundles");
		if (!mapBundleDir.exists())
		{
			mapBundleDir.mkdirs();
		}
		return mapBundleDir;
	}

	/**
	 * The file name is the URL-encoded last path segment: a path of /bundles/Big Lake.zip splits
	 * into "", "bundles" and "Big Lake.zip" and becomes Big+Lake.zip. Every Java platform supports
	 * UTF-8, so the encoding call does not reach the catch.
	 */
	public long enqueueDownload(String urlString, boolean onlyOverWifi)
	{
		Log.i(DEBUG_TAG, "url: " + urlString);
		Uri uri = Uri.parse(urlString);
		String[] pathSegments = uri.getPath().split("/");
		String fileName = pathSegments[pathSegments.length - 1];
		try
		{
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			
		}
		Log.i(DEBUG_TAG, "uri: " + uri);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		
		// Wi-Fi only when requested; otherwise mobile data is allowed as well.
		if(onlyOverWifi)
		{
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		else
		{
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		}		
		
		// The encoded file name is also the title shown in the system Downloads list.
		request.setVisibleInDownloadsUi(true);
		request.setTitle(fileName);
		// Every file goes into the shared Downloads/WelvavexMapBundles folder, named by the encoded
		// last path segment.
		request.setDestinationUri(Uri.fromFile(new File(getMapBundleDir(), fileName)));
		// The returned id is the key used by every other method here and by
		// DigitalMapBundlesManager.
		return downloadManager.enqueue(request);
	}
}
