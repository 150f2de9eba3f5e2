/*
 * Runs trip synchronization as an unbound started service, either once per start request or
 * repeatedly on a java.util.Timer, and holds a partial wake lock and a Wi-Fi lock from the first
 * start until onDestroy. When the service is already running, onStartCommand only records the new
 * request in atomic flags. syncTripsAsync starts one trip-manager sync on a new thread. The
 * completion callback then reruns the sync, switches to periodic mode or stops the service.
 * Results go to statically registered CallbackHandler listeners, and toasts are posted to a looper
 * thread created in onCreate.
 */
package com.welvavex.mobile.android.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.NotificationHelper;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.android.widgets.ExpandableListItem;
import com.welvavex.mobile.android.widgets.WelvavexExpandableListActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.NoInternetConnectionException;
import com.welvavex.mobile.ui.CallbackHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This service is used to start the Trip Sync process.
 * 
 * This service can run in two modes
 * 1. Scheduled sync : Service instructs trip manager to do the trip sync and continue the sync for periodic period of 5 minutes/1 minute
 * 2. Adhoc Sync : Service instructs trip manager only for one time trip sync. On completion of the sync, the service gets stopped.
 * 
 * In both modes the service receives the sync result through an anonymous listener registered
 * with the trip manager and passes it on to the registered listeners.
 */
public class TripSyncService extends Service{

	/**
	 * Intent action that selects periodic mode; any other action, including none, asks for a
	 * single sync.
	 */
	public static final String ACTION_PERIODIC = "ACTION_PERIODIC";

	private Handler toastHandler;
	private static final int LOOPER_STOP=1;
	private static final int LOOPER_TOAST=2;
	/**
	 * Static, so listeners stay registered across service instances until removeListner is called.
	 * Every registered listener receives each reported result.
	 */
	private static final Vector<CallbackHandler> tripSyncListners=new Vector<CallbackHandler>();
	/**
	 * Static so isRunning can answer without a service reference. It is set by the first
	 * onStartCommand and cleared only in onDestroy, so it also marks the span during which both
	 * locks are held.
	 */
	private static final AtomicBoolean running=new AtomicBoolean(false);
	/**
	 * Set by the compareAndSet at the start of syncTripsAsync and cleared when the result callback
	 * or the offline branch finishes, so two syncs never overlap.
	 */
	private AtomicBoolean syncInProgress=new AtomicBoolean(false);
	/**
	 * Set when a one-off request arrives mid-sync. The callback then runs one more sync instead of
	 * notifying listeners, so several such requests collapse into a single rerun.
	 */
	private AtomicBoolean hasMoreRequest=new AtomicBoolean(false);
	/**
	 * Set when a periodic request arrives while the service is running. When a one-off run ends
	 * with no timer, periodic mode starts instead of the service stopping.
	 */
	private AtomicBoolean periodicSyncRequested=new AtomicBoolean(false);
	/**
	 * Non-null only between startSyncingTripsPeriodically and stopSyncingTripsPeriodically. The
	 * stop-self checks leave the service alive while it is set.
	 */
	private static Timer timer=null;
	private static final int MILLISECS_IN_FIVE_MIN=5*60*1000;
	private static final int MILLISECS_IN_ONE_MIN=60*1000;
	private WifiLock wifiLock;
	private WakeLock wakeLock;

	@Override
	public void onCreate() {
		super.onCreate();
		startToastLooper();
		Debug.debugWrite("TSS:: creating sync service...");

	}

	public static boolean isPeriodic(){
		return timer != null;
	}
	/**
	 * Runs syncTripsAsync on the timer thread at once and then repeatedly, with the period as the
	 * delay between runs. A tick that finds a sync in progress simply returns. A second call while
	 * a timer exists does nothing.
	 */
	private void startSyncingTripsPeriodically(){
		if(timer == null){
			timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					syncTripsAsync();
				}
			},0,getPeriodInMillisecs());
		}
	}
	
	private void stopSyncingTripsPeriodically(){
		if(timer != null){
			timer.cancel();
			timer=null;
		}
	}

	private int getPeriodInMillisecs() {
		// The one-minute period is used when the configured server URL contains "vdev". Any other
		// URL gives 5*60*1000 = 300000 ms.
		boolean isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
		return (isProduction) ? MILLISECS_IN_FIVE_MIN : MILLISECS_IN_ONE_MIN;		
	}

	private void syncTripsAsync() {
		// Only one caller gets past this at a time. A timer tick that arrives mid-sync returns
		// with nothing recorded; onStartCommand records its own pending requests.
		if(!syncInProgress.compareAndSet(false, true))
			return;
		boolean online = isNetworkConnectionAvailable();
		// A sync starts only when a network is connected and the trip manager is not saving a
		// trip; otherwise the else branch reports at once.
		if(online && !AndroidOnlineTripManager.getInstance().isSavingTrip()){
			// A new listener is registered on every attempt. oData counts as an error list only
			// when it is an ArrayList; anything else is treated as success.
			AndroidOnlineTripManager.getInstance().registerTripSyncListener(new CallbackHandler(){
				@SuppressWarnings("unchecked")
				@Override
				public boolean callbackAction(Object oData, String receiverID) {
					ArrayList<WelvavexException> errorList=null;
					if(oData instanceof ArrayList<?>)
						errorList = (ArrayList<WelvavexException>)oData;					
					// The notification is posted only when the user preference is on (off by
					// default) and at least one error came back. Each error becomes an item titled
					// by its message, with its details as the child.
					if(PreferenceManager.getDefaultSharedPreferences(TripSyncService.this).getBoolean("notify_user_of_trip_sync_errors", false) &&
							null != errorList && errorList.size() > 0) {
						final ArrayList<ExpandableListItem> itemList = new ArrayList<ExpandableListItem>();
						for (int i = 0; i<errorList.size();i++) {
							final WelvavexException e = errorList.get(i);
							final ExpandableListItem tItem = new ExpandableListItem(e.getMessage());
							tItem.getDetails().add(e.getDetails());
							itemList.add(tItem);
						}
						// Notify the user with a notification that opens the list of sync errors.
						final Intent viewErrorsIntent = new Intent(TripSyncService.this, WelvavexExpandableListActivity.class);
						viewErrorsIntent.putParcelableArrayListExtra("EXTRA_LIST_ITEMS", itemList);
						viewErrorsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Request code 0 with FLAG_UPDATE_CURRENT makes a new error list replace
						// the extras of the earlier PendingIntent. FLAG_IMMUTABLE is added only
						// from API 23.
						PendingIntent vlistIntent = PendingIntent.getActivity(TripSyncService.this, 0, 
								viewErrorsIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
						final NotificationCompat.Builder builder = NotificationHelper.getInstance(TripSyncService.this).getNetificationBuilder("trip_sync_errors");

						builder.setSmallIcon(R.drawable.sync_status_error);
						builder.setAutoCancel(true);
						builder.setContentTitle(getString(R.string.trip_sync_error)).setContentText(getString(R.string.select_view_trip_sync_problems)).setContentIntent(vlistIntent);

						NotificationManager nm = (NotificationManager)TripSyncService.this.getSystemService(Context.NOTIFICATION_SERVICE);
						// A fixed ID means a later error notification replaces the earlier one.
						nm.notify(Constants.NotificationID.NOTIFICATION_ID_TRIP_SYNC, builder.build());
					}

					// The flag is cleared and syncInProgress reset before the recursive call, so
					// its compareAndSet succeeds. Listeners and the purchased-trip sync are
					// skipped for the run that just finished.
					if(hasMoreRequest.compareAndSet(true, false)){
						syncInProgress.set(false);
						syncTripsAsync();
					}else{
						AndroidOnlineTripManager.getInstance().syncPurchasedTrips();						
						Debug.debugWrite("TSS:: notifying listeners...");

						if(errorList != null && errorList.size()>0){
							// Only the last error in the list decides what listeners receive. A
							// NoInternetConnectionException is passed as it is; any other error
							// becomes a generic WelvavexException.
							Object lastError=errorList.get(errorList.size()-1);
							if(lastError instanceof NoInternetConnectionException) {								
								if(WelvavexBaseApplication.isRunningInForeground())
									toast(R.string.no_internet_connection_msg);
								for(int i=0;i<tripSyncListners.size();i++)
									tripSyncListners.get(i).callbackAction(lastError,receiverID);
							} else {								
								if(WelvavexBaseApplication.isRunningInForeground())
									toast(R.string.error_syncing_trips);
								for(int i=0;i<tripSyncListners.size();i++)
									tripSyncListners.get(i).callbackAction(new WelvavexException(getString(R.string.error_syncing_trips)),receiverID);
							}
						}else{
							if(WelvavexBaseApplication.isRunningInForeground())
								toast(R.string.trips_synced_successful);
							for(int i=0;i<tripSyncListners.size();i++)
								tripSyncListners.get(i).callbackAction(null,receiverID);
						}

						// Cleared only after all listeners were called, so a timer tick during
						// notification is skipped.
						syncInProgress.set(false);

						// With no timer this was a one-off run. It either switches to periodic
						// mode if such a request arrived meanwhile, or calls stopSelf, whose
						// onDestroy releases the locks.
						if(TripSyncService.timer == null) {
							if(periodicSyncRequested.compareAndSet(true, false))
								startSyncingTripsPeriodically();
							else {
								Debug.debugWrite("TSS:: stopping sync service...");
								stopSelf();
							}
						}
					}
					return true;
				}				
			});

			// The sync runs on its own thread, so neither the main thread nor the timer thread
			// blocks. The result arrives through the listener registered above.
			new Thread(){
				public void run() {
					AndroidOnlineTripManager.getInstance().syncTrips(isTNPApp());
				}
			}.start();
		}else{
			// Listeners hear of the skipped run only outside periodic mode. They get a
			// NoInternetConnectionException when offline, and null, the success value, when online
			// while a trip is being saved.
			syncInProgress.compareAndSet(true, false);
			if(TripSyncService.timer == null) {
				Object reason = online ? null : new NoInternetConnectionException(getString(R.string.no_internet_connection_msg));
				for(int i=0;i<tripSyncListners.size();i++)
					tripSyncListners.get(i).callbackAction(reason, null);
				if(periodicSyncRequested.compareAndSet(true, false))
					startSyncingTripsPeriodically();
				else {
					Debug.debugWrite("TSS:: stopping sync service...");
					stopSelf();
				}
			}
		}
	}

	/**
	 * The partial wake lock keeps the CPU running with the screen off. It is acquired once per
	 * running span and released in onDestroy.
	 */
	private void acquireWakeLock(){
		PowerManager powerManager=(PowerManager) getSystemService(POWER_SERVICE);
		wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TripSyncService.wakeLock");
		wakeLock.acquire();
	}

	private void releaseWakeLock(){
		if(wakeLock != null){
			wakeLock.release();
			wakeLock=null;
		}
	}
	private void acquireWifiLock(){
		WifiManager wifiManager=(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock=wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TripSyncService.wifiLock");
		wifiLock.acquire();
	}

	private void releaseWifiLock(){
		if(wifiLock != null){
			wifiLock.release();
			wifiLock=null;
		}
	}


	private void toast(int messageId){
		toastHandler.sendMessage(Message.obtain(toastHandler, LOOPER_TOAST, getString(messageId)));
	}


	private void stopToastLooper(){
		toastHandler.sendMessage(Message.obtain(toastHandler, LOOPER_STOP));
	}


	/**
	 * Gives toasts a thread with its own Looper, because the sync and timer threads have none.
	 * toastHandler is assigned inside that thread. LOOPER_TOAST shows the text, and any other
	 * message ends the loop. quitSafely, used from API 18, still delivers toasts already queued.
	 */
	private void startToastLooper(){
		if(toastHandler == null) {
			Thread t1 = new Thread() {
				@Override
				public void run() {
					try {                            
						//Prepare the looper in this thread
						Looper.prepare();
						//Create a new handler in the new thread
						toastHandler = new Handler() {
							public void handleMessage(Message msg) {
								//Make a UI operation in the new thread itself.
								if(msg.what == LOOPER_TOAST)
									Toast.makeText(TripSyncService.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
								else {
									//Any other message stops the looper
									if (Build.VERSION.SDK_INT >= 18)
										Looper.myLooper().quitSafely();
									else
										Looper.myLooper().quit();
								}
							}

						};            
						Looper.loop();
					} catch (Throwable t) {}                    
				}
			};

			t1.start();
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start after creation or after onDestroy acquires the locks and begins the
		// requested mode.
		if(running.compareAndSet(false, true)) {
			acquireWakeLock();
			acquireWifiLock();
			if(ACTION_PERIODIC.equals(intent.getAction()))
				startSyncingTripsPeriodically();
			else
				syncTripsAsync();
		} else {
			// Later starts only adjust state. A periodic request waits for the one-off run to end,
			// a one-off request during a sync becomes a single rerun, and an idle one-off request
			// syncs now.
			Debug.debugWrite("TSS::onStartCommand > sync in progress");
			if(ACTION_PERIODIC.equals(intent.getAction()))
				periodicSyncRequested.set(true);	
			else if(syncInProgress.get())
				hasMoreRequest.set(true);
			else
				syncTripsAsync();
		}
		// If the process is killed before stopSelf, the system restarts the service and redelivers
		// the last intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Debug.debugWrite("TSS:: onDestroy");
		// The timer is cancelled first so no new tick starts a sync. The flags are reset and
		// running is cleared last, so the next start acquires the locks again.
		stopSyncingTripsPeriodically();
		if(toastHandler != null)
			stopToastLooper();

		releaseWifiLock();
		releaseWakeLock();
		hasMoreRequest.set(false);
		periodicSyncRequested.set(false);
		running.set(false);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	private boolean isNetworkConnectionAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}


	/**
	 * Compares the lower-cased package name with one fixed name; the result is passed to
	 * syncTrips.
	 */
	private boolean isTNPApp(){
		return "com.welvavex.outdoors.tnm.android".equals(getPackageName().toLowerCase());
	}
	public static boolean isRunning(){
		return running.get();
	}
	public static void registerListener(CallbackHandler listener)
	{
		// Duplicates are allowed: a listener added twice is called twice, and each removeListner
		// call removes one entry.
		tripSyncListners.add(listener);
	}

	public static void removeListner(CallbackHandler listener)
	{
		tripSyncListners.remove(listener);
	}


}
