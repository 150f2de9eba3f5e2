/*
 * Keeps trips on the device and trips on the remote server in step, and provides related account,
 * team, download and sharing calls. syncTrips must run off the UI thread; it gathers the server's
 * trip ids and revision numbers, lets updateLocalDB pull new or changed trips into the SQLite
 * store, then runs uploadLocalChanges and waits for it. uploadLocalChanges feeds dirty trips one
 * after another into saveAndSync, which uploads or deletes each trip on its own thread. After an
 * upload it copies server ids back with syncServerIds and then pushes media, custom maps and
 * social sharing. The isSyncing flag, the set of trip ids being saved, the set being downloaded,
 * the recording trip and the pending GetTrip request are shared by these calls. Results and
 * problem lists are handed back through CallbackHandler calls rather than through return values.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.map.CustomMapManager;
import com.welvavex.mobile.android.utilities.AndroidYoutubeUploadHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.DuplicateValueException;
import com.welvavex.mobile.exceptions.NoInternetConnectionException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.restapi.AddCustomMap;
import com.welvavex.outdoors.gpsapp.restapi.AddMedia;
import com.welvavex.outdoors.gpsapp.restapi.AddPoi;
import com.welvavex.outdoors.gpsapp.restapi.AddTripToTeam;
import com.welvavex.outdoors.gpsapp.restapi.AddYoutubeMedia;
import com.welvavex.outdoors.gpsapp.restapi.DeleteTrip;
import com.welvavex.outdoors.gpsapp.restapi.FindAccount;
import com.welvavex.outdoors.gpsapp.restapi.FindTeams;
import com.welvavex.outdoors.gpsapp.restapi.GetByTeamId;
import com.welvavex.outdoors.gpsapp.restapi.GetCustomMap;
import com.welvavex.outdoors.gpsapp.restapi.GetFeatures;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppProductContent;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;
import com.welvavex.outdoors.gpsapp.restapi.GetTeamTripIdsAndRevisionNumbers;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTripList;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDsAndRevisionNumber;
import com.welvavex.outdoors.gpsapp.restapi.GetTripStatsForTeam;
import com.welvavex.outdoors.gpsapp.restapi.PostMediaToFacebook;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTripWithNetworks;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidOnlineTripManager{
	/**
	 * Tag that saveAndSync passes when it cannot claim the trip, either because the same id is
	 * already being saved or because a sync is running and the call is not part of it. The
	 * callback object is then the problem list, holding one entry.
	 */
	public static final String SAVE_AND_SYNC_IN_PROGRESS = "1";
	/**
	 * Tag passed with the problem list when one save-and-sync ends with at least one logged
	 * problem or fails outright. The handler in uploadLocalChanges looks for this tag and the one
	 * above to merge the list into the sync's own log.
	 */
	public static final String SAVE_AND_SYNC_ONE_OR_ERROR = "2";

	/**
	 * Lazily created singleton. getInstance builds it on its first call and uses no locking.
	 */
	private static AndroidOnlineTripManager instance = null;
    private Context context;
    
    /**
     * Prefix that getMediaData joins with a downloaded YouTube video id to form the media's file
     * name, so such media points at a watch URL instead of a local file.
     */
    private final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";
    
    /**
     * Pending asynchronous download started by getTrip. The listener of that request clears it
     * only while it still refers to that request, and cancelGettingTrip clears it after
     * cancelling.
     */
    private GetTrip getTrip;
        
    /**
     * Trip currently open for recording. Sync paths save this object to the database before they
     * read or overwrite the same trip's rows, so its in-memory state is stored first.
     */
    private Trip recordingTrip;
    
    /**
     * Local ids of trips whose saveAndSync is in flight. An id is added under this vector's
     * monitor when the upload is claimed and removed in the listener's finally blocks, so at most
     * one upload per trip id runs at a time. syncTrips refuses to start while the vector is
     * non-empty.
     */
    private Vector<Integer> currentlySavingTripIds = new Vector<Integer>();
	
	/**
	 * On the first call this builds the instance from the application context, not an activity
	 * context, so the instance does not hold on to any screen.
	 */
	public static AndroidOnlineTripManager getInstance() {
    	if (instance == null) {
    		instance = new AndroidOnlineTripManager(WelvavexBaseApplication.getInstance().getApplicationContext());
    	}
    	return instance;
    }
		
	/**
	 * The context supplies string resources, default shared preferences and the local broadcast
	 * manager for every method here.
	 */
	public AndroidOnlineTripManager(Context context) {
		this.context = context;
	}	
	
    public void setRecordingTrip(Trip trip){
    	recordingTrip = trip;
    }
    
    public Trip getRecordingTrip(){
    	return recordingTrip;
    }

    /**
     * Records a problem and also returns it, so updateLocalDB can throw the same object it logged.
     * A NoInternetConnectionException is stored unchanged with its own message. Any other
     * exception adds only its message as details, and a null ex gives null details. With abort
     * set, a space and the localized "aborted" text are appended to msg before the exception is
     * built.
     */
    private final WelvavexException logProblem(ArrayList<WelvavexException> problemLog, String msg, Exception ex, boolean abort) {
    	if (ex instanceof NoInternetConnectionException) {
    		NoInternetConnectionException niex = (NoInternetConnectionException) ex;
    		problemLog.add(niex);
    		return niex;
    	}
 	
    	String details = ex != null ? ex.getMessage() : null;
    	if (abort) msg += " " + context.getString(R.string.trips_msg_aborted);
    	WelvavexException problem = new WelvavexException(msg, details);
    	problemLog.add(problem);
    	return problem;
    }
    
    /**
     * Overload for problems already built as WelvavexException; the object is appended to the list
     * unchanged.
     */
    private void logProblem(ArrayList<WelvavexException> problemLog, WelvavexException problem){
    	problemLog.add(problem);
    }

    /**
     * @return true if the media of a POI could not be located
     */
    private final boolean uploadMedia(Trip trip, ArrayList<WelvavexException> problemLog) {
    	// Uploads the media and POI records of POIs that are not yet on the server, and marks POIs
    	// that already are on the server as complete. Network failures go into problemLog. The
    	// returned flag is set only when a media file is missing, and saveAndSync answers true by
    	// running the whole save again.
    	boolean aMediaErrorOccurred = false;
    	
    	// copy the POIs under the read lock since uploading them takes time
    	int lockerID = trip.readLock();
    	// Reading the server id under the same lock as the POI list makes every upload in this
    	// pass refer to the same server trip.
    	int tripServerId = trip.getServerId();
    	AdvancedVector poiVector = (AdvancedVector) trip.getPoints().clone();
    	trip.readUnlock(lockerID);
    	
        // The loop runs over the copy, so network calls below are made without holding the trip's
        // read lock; the POI objects it touches are the ones the copy holds.
        for (int j = 0; j < poiVector.size(); j++)
        {
            PointOfInterest poi = (PointOfInterest) poiVector.elementAt(j);

            // A server id of -1 marks a POI that has never been uploaded; only those take the
            // upload path.
            if (poi.getServerId() == -1)
            {
                Media m = poi.getMedia();
                
                // A POI with no media, or whose media has no dirty sync flags, is left untouched
                // in this pass: it is neither uploaded nor marked complete.
                if (m != null && m.getSyncDirtyFlags() != 0)
                {
                	// When the media file cannot be found, the media is removed from the POI, the
                	// error flag is raised and the POI is skipped, so its server id stays -1.
                	if (!MediaManager.hasValidMedia(context, m)){
                		
                		// a media that doesn't exist
                		poi.setMedia(null);
                		
                		aMediaErrorOccurred = true;
                		
                	    final String msg = "Unable to locate media of POI " + poi.getName() +
                		    " in " + trip.getName() + ": " + m.getFilename();

                		Debug.debugWrite("AOTM:: " + "Unable to locate media");
                		logProblem(problemLog, new WelvavexException("Unable to locate media", msg));
                		continue;
                	}
                	
                	// Videos go to YouTube when an account is selected. Every other media type,
                	// and videos when no account is selected, take the AddMedia path in the else
                	// branch.
                	if (Media.TYPE_VIDEO.equals(m.getType()) && isYouTubeUploadEnabled()) {
                        String utubeMediaID = m.getYouTubeMediaID();
                        
                        // A stored YouTube id counts as already uploaded, so nothing at all is
                        // sent for that POI in this pass: no AddYoutubeMedia and no AddPoi call.
                        if (utubeMediaID == null || utubeMediaID.length() == 0){

                            try
                            {
                                // uploadToYouTube blocks until the upload helper reports back. It
                                // returns an empty string on failure and has then already logged
                                // its own problem entry.
                                utubeMediaID = uploadToYouTube(Application.getPlatformProvider().getNativeFileName(m.getFilename()), 
                                        m.getContentType(), poi.getName(), poi.getDescription(), poi.getLatitude(), poi.getLongitude(), problemLog);
                            }
                            catch(Exception e)
                            {
                            	// An exception leaves utubeMediaID null, so the "no id" branch
                            	// below also logs a problem, and a single failure produces two
                            	// entries.
                            	Debug.debugWrite("AOTM:: unable to create utubeMediaId: " + e);
                            	Hashtable<String, String> args = new Hashtable<String, String>();
                            	args.put("tripName", trip.getName());
                            	logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorUploadingToYtd", args), e.getMessage()));
                            }
                            
                            // The steps run in order: store the id on the media, register it with
                            // the trip on the server, then add the POI that references the media's
                            // server id. Each successful call adds one to the trip revision, so a
                            // fully uploaded video POI adds two.
                            if (utubeMediaID != null && utubeMediaID.trim().length() > 0){
                                m.setYouTubeMediaID(utubeMediaID);
                                
                                AddYoutubeMedia addYoutubeMedia = 
                                    new AddYoutubeMedia(null, m, tripServerId, m.getYouTubeMediaID());
                                
                                // isFailed is read right after the call, so this path relies on
                                // execute(false) having finished by the time it returns.
                                addYoutubeMedia.execute(false);
                                
                                if (!addYoutubeMedia.isFailed()){
                                    trip.incrementRevisionNumByOne();
                                    
                                    AddPoi addPoi = 
                                        new AddPoi(null, poi, tripServerId, m.getServerId());
                                    
                                    addPoi.execute(false);
                                    
                                    if (!addPoi.isFailed()){
                                        trip.incrementRevisionNumByOne();
                                        // onUploadComplete is reached only when both server calls
                                        // succeed. After a failure the POI keeps server id -1 and
                                        // enters this branch again on a later pass, provided its
                                        // media is still dirty.
                                        poi.onUploadComplete();
                                    }
                                    else{
                                    	Exception ex = addPoi.getException();
                                        Debug.debugWrite("AOTM:: Exception uploading utube video poi to Welvavex: " + ex);
                                        Hashtable<String, String> args = new Hashtable<String, String>();
                                    	args.put("tripName", trip.getName());
                                        logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAddingYtdPoiToTrip", args), ex.getMessage())); 
                                    }
                                }
                                else{
                                    Exception ex = addYoutubeMedia.getException();
                                    
                                    Debug.debugWrite("AOTM:: Exception adding YouTube ID: " + ex);
                                    Hashtable<String, String> args = new Hashtable<String, String>();
                                	args.put("tripName", trip.getName());
                                    logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAssociatingYtdVideoWTrip", args), ex.getMessage()));
                                }
                            }
                            else{
                                Hashtable<String, String> args = new Hashtable<String, String>();
                            	args.put("poiName", poi.getName());
                                logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorFindingYtdIdForPoi", args)));
                            }
                        }
                	}
                	else{

                        // Without a YouTube account, videos larger than 100 * 1024 * 1024 bytes
                        // (104,857,600) are not sent. For example, a 150 MiB video logs
                        // errorSyncingVideoInTrip with the limit message as details, and the POI
                        // stays unuploaded.
                        if ((Media.TYPE_VIDEO.equals(m.getType())) && (m.getSize() > 100 * 1024 * 1024))
                        {
                            Hashtable<String, String> args = new Hashtable<String, String>();
                        	args.put("tripName", trip.getName());
                            logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorSyncingVideoInTrip", args),
                            		ResourceManager.getString("errorVideoExceedsLimitAndNoYouTubeAccnt")));
                            continue;
                        }

                		// The media goes up first and the POI second, because AddPoi takes
                		// m.getServerId(). A failed media upload stops before any POI record is
                		// created.
                		AddMedia addMedia = new AddMedia(null, m, tripServerId);
                        
                        addMedia.execute(false);
                        
                        if (!addMedia.isFailed()){
                            // As in the YouTube path, each successful server call raises the
                            // revision by one: one for the media and one for the POI.
                            trip.incrementRevisionNumByOne();
                            
                            AddPoi addPoi = new AddPoi(null, poi, tripServerId, m.getServerId());
                            
                            addPoi.execute(false);
                            
                            if (!addPoi.isFailed()) {
                                trip.incrementRevisionNumByOne();
                                poi.onUploadComplete();                            
                            }
                            else{
                            	Exception ex = addPoi.getException();
                                
                                Debug.debugWrite("AOTM:: Exception uploading media poi to Welvavex: " + ex);
                                Hashtable<String, String> args = new Hashtable<String, String>();
                            	args.put("tripName", trip.getName());
                                logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAddingMediaPoi", args), ex.getMessage()));          		
                            }                        
                        }
                        else{
                            Exception ex = addMedia.getException();
                            
                            Debug.debugWrite("AOTM:: Exception uploading media to Welvavex: " + ex);
                            Hashtable<String, String> args = new Hashtable<String, String>();
                        	args.put("tripName", trip.getName());
                            logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAssociatingMediaWTrip", args), ex.getMessage()));          		
                        }
                	}
                
                }
            }
            else
            {
                // POIs that already have a server id are marked complete without any network call,
                // whatever the state of their media.
                poi.onUploadComplete();
            }
        }
        
    	// Only missing media files set this flag; server errors show up in problemLog instead.
    	return aMediaErrorOccurred;
    }
    
    /**
     * Uploads the custom map files of a trip in the same way as uploadMedia. A map that already
     * has a server id is marked complete. A map with server id -1 and non-zero dirty flags is
     * checked for its file and its size, then sent with AddCustomMap. Problems go into problemLog,
     * and nothing is returned.
     */
    private final void uploadCustomMaps(Trip t, ArrayList<WelvavexException> problemLog) {
        
        // copy the custom maps under the read lock since uploading them takes time
    	int lockerID = t.readLock();
    	// The trip's server id is read under the read lock together with the map list, so every
    	// AddCustomMap in this pass targets the same server trip.
    	int tripServerId = t.getServerId();
    	Vector cmaps = (Vector) t.getCustomMaps().clone();
    	Vector bad_maps = new Vector();
    	t.readUnlock(lockerID);
    	    	
        // The network calls run over the copied vector, so the trip's read lock is not held during
        // uploads.
        for (int j = 0; j < cmaps.size(); j++) {
            CustomMap cm = (CustomMap) cmaps.elementAt(j);
            // Maps already on the server need no upload and only have their upload state
            // completed.
            if (cm.getServerId() != -1) {
            	cm.onUploadComplete();
            } else {
	            // Maps that have no server id but whose dirty flags are all clear are left alone
	            // in this pass.
	            if ((cm.getSyncDirtyFlags() != 0)) {
	                
	                // A map whose file is missing is logged under a fixed "Unable to locate file"
	                // message, with the map, trip and file names as details.
	                if (!CustomMapManager.hasValidFile(cm)){
	            		
	            		//so we can remove from vector of maps later without causing exception
	            		bad_maps.add(cm);
	            		
	            	    final String msg = "Unable to locate file of CustomMap " + cm.getName() +
	            		    " in " + t.getName() + ": " + cm.getFilename();

	            		Debug.debugWrite("AOTM:: " + "Unable to locate file");
	            		logProblem(problemLog, new WelvavexException("Unable to locate file", msg));
	            		
	            		continue;
	            	}
	                
	                // The size comes from CustomMapManager and is compared as a long against 100L
	                // * 1024 * 1024 = 104,857,600 bytes. For example, a 120 MiB map logs
	                // errorSyncingCustomMapFileInTrip and is not sent, while a 90 MiB map is
	                // uploaded.
	                long customMapSize = CustomMapManager.getCustomMapSize(cm);
	                if (customMapSize > 100L * 1024 * 1024){
	                    Hashtable<String, String> args = new Hashtable<String, String>();
	                	args.put("tripName", t.getName());
	                    logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorSyncingCustomMapFileInTrip", args), 
	                            ResourceManager.getString("errorCustomMapFileExceedsLimit")));
	                }
	                else{	                
	                    AddCustomMap add_custom_map = new AddCustomMap(null, cm, tripServerId);
	                    
	                    add_custom_map.execute(false);
	                    
	                    if (!add_custom_map.isFailed()) {
	                    	// A successful upload raises the trip revision by one per map before
	                    	// the map is marked complete. A failed one leaves the map's server id
	                    	// at -1, so a later pass tries it again.
	                    	t.incrementRevisionNumByOne();
	                    	cm.onUploadComplete();
	                    }
	                    else{
	                    	Exception ex = add_custom_map.getException();
	                    	
	                    	Debug.debugWrite("AOTM:: Exception uploading Custom Map to Welvavex: " + ex);
	                        Hashtable<String, String> args = new Hashtable<String, String>();
	                    	args.put("tripName", t.getName());
	                        logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAddingCustomMap", args), ex.getMessage()));
	                    }
	                }
	            }
            }
                        
        }
        
        cmaps.removeAll(bad_maps);
    	
    }

	/**
	 * Convenience overload that passes false as the execute flag.
	 */
	public void shareTrip(final CallbackHandler callbackHandler, Trip trip) {
		shareTrip(callbackHandler, trip, false);
	}
    
    /**
     * Publishes a trip on the server. ShareTripWithNetworks is used when the Facebook or Twitter
     * share flag is set, otherwise plain ShareTrip. On success the handler receives (null, ""). A
     * server failure, or an exception while building or starting the request, gives (ex, null), so
     * callers can tell the outcome by whether the first argument is null.
     */
    public void shareTrip(final CallbackHandler callbackHandler, final Trip trip, boolean executeFlag) {
     	RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
				// Following the pattern used after every successful server change in this class,
				// the local revision goes up by one before the trip is saved.
				trip.incrementRevisionNumByOne();
                TripManager.getInstance().saveTrip(trip);
				callbackHandler.callbackAction(null,"");
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {						
				callbackHandler.callbackAction(ex, null);
			}
		};
		
		try{
			RestAPIMethod shareTrip;
			if (trip.getFlag(Trip.FLAG_SHARE_FB) || trip.getFlag(Trip.FLAG_SHARE_TWITTER))
			{
				shareTrip = new ShareTripWithNetworks(listener, trip);
			} else {
				shareTrip = new ShareTrip(listener, trip);
			}
			shareTrip.execute(executeFlag);
		} catch (Exception ex) {			
			callbackHandler.callbackAction(ex, null);
		}
    }
    
    /**
     * For each in-app purchase of the current user whose product type is a trip and which has no
     * local trip for that product id, a GetInAppProductContent request runs. On success, if the
     * first content element is a Trip, it is stamped with the product id and the user as owner,
     * has raw flags 11 and 15 set, and is saved. Failures are only written to the platform log.
     */
    public void syncPurchasedTrips() {
        ArrayList<InAppPurchase> purchases = SQLitePurchaseManager.getInstance().getPurchasesByUserId(ConfigurationManager.userId.get());
        SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
        
        for (InAppPurchase purchase : purchases) {
            if (InAppTripProduct.isTrip(purchase.getProductType())) {
                final int prodId = purchase.getProductId();
                
                // Products for which exists reports a local copy are skipped, so no request is
                // made for them.
                if (!sqlTM.exists(ConfigurationManager.userId.get(), prodId)) {
                    
                    new GetInAppProductContent(new RestAPISuccessFailureListener() {
                        
                        @Override
                        public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                            Vector productContent = ((GetInAppProductContent)restAPIMethod).getProductContent();
                            if (!productContent.isEmpty() && productContent.firstElement() instanceof Trip) {
                                Trip trip = (Trip)productContent.firstElement();
                                trip.setProductId(prodId);
                                trip.setServerOwnerId((int)ConfigurationManager.userId.get());
                                // The raw flag numbers 11 and 15 are set as they stand.
                                trip.setFlag(11, true);
                                // Integer.MAX_VALUE sets every non-sign bit of the dirty flags, so
                                // any check for a non-zero value or for a single bit sees the trip
                                // as dirty.
                                trip.setSyncDirtyFlags(Integer.MAX_VALUE);
                                trip.setFlag(15, true);
                                TripManager.getInstance().saveTrip(trip);
                            }
                        }
                        
                        @Override
                        public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
                            Log.w("AOTM", "Error getting purchased trip: " + ex);
                        }
                    }, prodId).execute(false);
                }               

            }
        }
        
    }    

    /**
     * Removes the five account and feature keys that updateCurrentUserAccountInfo writes, then
     * sends the same local broadcast, so listeners reread the settings and find them absent.
     */
    public void clearUserAccountInfo(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("account_id");
        editor.remove("account_name");
        editor.remove("teams_enable");
        editor.remove("max_users");
        editor.remove("users_enable");
        // commit writes synchronously, so the keys are already gone when the broadcast goes out.
        editor.commit();
        
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED"));
    }
    
    public void updateCurrentUserAccountInfo(){
        // The account lookup runs only for a logged-in user. Otherwise a developer issue is
        // reported and no request is made.
        if (ConfigurationManager.isUserLoggedIn.get()){
            new FindAccount(new RestAPISuccessFailureListener() {
                
                @Override
                public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                    // In the success callback the account id and name are stored first.
                    // GetFeatures then runs synchronously, and the feature keys are stored and
                    // broadcast only if it succeeds.
                    FindAccount.Account account = ((FindAccount)restAPIMethod).getAccount();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putInt("account_id", account.id);
                    editor.putString("account_name", account.name);
                    // This first commit stores the account even if GetFeatures later fails, so the
                    // id and name can end up newer than the feature keys, and in that case no
                    // broadcast is sent.
                    editor.commit();
                    
                    GetFeatures getFeatures = new GetFeatures(account.id);
                    getFeatures.execute(false);
                    if (!getFeatures.isFailed()){
                        GetFeatures.Features features = getFeatures.getFeatures();
                        // The editor is reused after its first commit; puts made on an Editor
                        // after commit are kept and written by the next commit.
                        editor.putBoolean("teams_enable", features.teams);
                        editor.putInt("max_users", features.maxUsers);
                        editor.putBoolean("users_enable", features.users);
                        editor.commit();
                        
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED"));
                    }
                    
                }
                
                @Override
                public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {

                }
            }).execute();
        }
        else{
            WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "Try to update current user's account info while he is not loggged in!", false);
        }
        
    }
    
    /**
     * Fetches the user's teams and stores them against the user's server id, then starts one
     * asynchronous member lookup per team through updateUsersForTeam. Nothing is requested while
     * the user id is -1.
     */
    public void updateTeams(){
        // The configured user id is held as a long and narrowed to int for the team tables.
        final int userServerId = (int)ConfigurationManager.userId.get();
        if (userServerId != -1){
            FindTeams findTeams = new FindTeams(new RestAPISuccessFailureListener() {
                
                @Override
                public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                    ArrayList<Team> teams = ((FindTeams)restAPIMethod).getTeams();
                    ((SQLiteTripManager)TripManager.getInstance()).insertOrUpdateTeamsForUser(teams, userServerId);
                    
                    for(Team team:teams){
                        // Each call starts its own request, and the loop does not wait for any of
                        // them.
                        updateUsersForTeam(team);
                    }
                }
                
                @Override
                public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {                
                }
            });
            findTeams.execute();
        }
        else{
            WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "Try to update teams while user id is not initialized!", false);
        }        
    }
    
    /**
     * Downloads the members of one team. Each user is inserted, and insertUser's returned local id
     * is linked to the team's local id. The request itself is keyed by the team's server id.
     */
    public void updateUsersForTeam(final Team team){
        GetByTeamId getByTeamId = new GetByTeamId(new RestAPISuccessFailureListener() {
            
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                
                for (User userObj : ((GetByTeamId)restAPIMethod).getUsers()){
                    // The local id returned here, not the user's server id, is what insertTeamUser
                    // links to the team.
                    int localId = ((SQLiteTripManager)SQLiteTripManager.getInstance()).insertUser(true, userObj);
                    ((SQLiteTripManager)SQLiteTripManager.getInstance()).insertTeamUser(team.getId(), localId);
                }
            }
            
            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
            }
        }, team.getServerId());
        getByTeamId.execute();
        
    }

	public void syncTrips(boolean syncTeams){
	    // Comparing the main looper's thread with the current thread detects the UI thread. In
	    // that case the call returns before isSyncing is touched and before the listener or the
	    // finally block are reached.
	    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
	        /**
	         * This would only happen as a result of developer error.
	         */
            WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "You are calling syncProjects in the UI thread. Call syncProjects_Async instead", false);
            return;
        }
	    
		// compareAndSet makes the check and the set one atomic step. A second concurrent call sees
		// true and returns outside the try, so it neither clears the flag of the running sync nor
		// calls the listener.
		if(!isSyncing.compareAndSet(false, true)){
            WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "Can't start syncing projects when another sync operation is in progress", false);
            return;
        }
		
        Debug.debugWrite("AOTM:: Project Sync starts...");					

        // Every step, including the upload threads started below, appends to this list. Whether it
        // is empty at the end decides whether the sync counts as a success.
        final ArrayList<WelvavexException> problemLog = new ArrayList<WelvavexException>();
        // Debug text gathered during the sync; it is written out only when the trip_sync_logging
        // preference is on.
        final StringBuilder debugLogBuilder = new StringBuilder();
        
		try {
            SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
            // A saveAndSync already in flight makes the whole sync stop with
            // error_illegal_concurrent_sync instead of running beside it.
            if (!isSavingTrip()) {
		    	Debug.debugWrite("AOTM:: Processing projects without an owner");
		        // assign trips without an owner to the current user
		        int currentServerId = (int) ConfigurationManager.userId.get();
		        		       
		        // With no logged-in user (-1), trips flagged as owned by the anonymous user keep
		        // that state.
		        if (currentServerId != -1){
			        // The filter {FLAG_OWNED_BY_ANONYMOUS, 1} selects trips with that flag set,
			        // and each one gets the current user's server id as owner.
			        final int[] anonymousTripIds = TripManager.getInstance().getTripIdsByFlags(new int[][] {{Trip.FLAG_OWNED_BY_ANONYMOUS, 1}});
			        
			        Debug.debugWrite("AOTM:: numAnonymousTrips = " + anonymousTripIds.length);
			        
			        for(int i=0; i<anonymousTripIds.length; ++i){
			            TripManager.getInstance().setServerOwnerIdByTripId(currentServerId, anonymousTripIds[i]);            
			        }
		        }
		        
                // tripIds and tripRevisionNums are parallel: index i holds a server trip id and
                // its revision. Each entry of teamTripPosToServerIdTrunk is {last index of a
                // segment, team server id}, with -1 marking the non-team segment. For example,
                // team 7 with 3 trips, team 9 with 2 and 4 personal trips give 9 ids and the
                // entries {2,7}, {4,9}, {8,-1}.
                Vector tripIds = new Vector();
                ArrayList<int[]> teamTripPosToServerIdTrunk = new ArrayList<int[]>();
                Vector tripRevisionNums = new Vector();
                
                // Stays null when syncTeams is false, and is then passed as null to
                // updateLocalTripsGivenAllServerTrips.
                List<Team> teams = null;

                if (syncTeams){
                    FindTeams findTeam = new FindTeams();
                    findTeam.execute(false);
                    
                    if (!findTeam.isFailed()) {
                        teams = findTeam.getTeams();
                        sqlTM.insertOrUpdateTeamsForUser(teams, currentServerId);//If teams is empty, this will delete any previous association between user and teams
                        for (Team team : teams) {
                            GetTeamTripIdsAndRevisionNumbers getTeamTripIdsAndRevisionNumbers = 
                                    new GetTeamTripIdsAndRevisionNumbers(team.getServerId());
                            getTeamTripIdsAndRevisionNumbers.execute(false);
                            
                            if (!getTeamTripIdsAndRevisionNumbers.isFailed()) {
                                Vector teamTripIds = getTeamTripIdsAndRevisionNumbers.getIdList();
                                Vector teamRevisionNums = getTeamTripIdsAndRevisionNumbers.getRevisionNumList();
                                // Teams without trips add no segment, so every entry describes a
                                // non-empty run of ids.
                                if (teamTripIds != null && teamRevisionNums != null && !teamTripIds.isEmpty()){
                                    tripIds.addAll(teamTripIds);
                                    // After addAll, tripIds.size()-1 is the index of this team's
                                    // last trip, which closes the segment.
                                    teamTripPosToServerIdTrunk.add(new int[] {
                                            tripIds.size()-1,
                                            team.getServerId()});
                                    
                                    tripRevisionNums.addAll(teamRevisionNums);
                                }
                            }
                            else{
                                // A team whose id list cannot be fetched aborts the whole sync.
                                // The return inside the try still runs the finally block, which
                                // clears isSyncing and hands the problem list to the listener.
                                logProblem(problemLog, context.getString(R.string.error_downloading_trip_ids_and_revisions), getTeamTripIdsAndRevisionNumbers.getException(), true);
                                return;
                            }
                        }
                        
                        
                    }
                    else{
                        logProblem(problemLog, context.getString(R.string.error_downloading_team_info), findTeam.getException(), true);
                        return;
                    }               
                }
		            
		        // The request is given the team trip ids gathered so far, and the ids it returns
		        // are appended after them as the final non-team segment.
		        GetTripListIDsAndRevisionNumber getTripListIDsAndRevisionNums = 
		            new GetTripListIDsAndRevisionNumber(tripIds);
		        
		        getTripListIDsAndRevisionNums.execute(false);
		        
		        if (!getTripListIDsAndRevisionNums.isFailed()) {
		            Vector nonTeamTripIds = getTripListIDsAndRevisionNums.getIdList();
		            Vector nonTeamRevisionNums = getTripListIDsAndRevisionNums.getRevisionNumList();		            
		            
		            // Only a non-empty result adds the closing segment, whose team id is -1.
		            if (nonTeamTripIds != null && nonTeamRevisionNums != null && !nonTeamTripIds.isEmpty()){                    
		                tripIds.addAll(nonTeamTripIds);
                        teamTripPosToServerIdTrunk.add(new int[]{tripIds.size()-1, -1});
                        
                        tripRevisionNums.addAll(nonTeamRevisionNums);
                    }
		            		            
                    // The full list of server ids and the team list go to the local store before
                    // any trip is downloaded.
                    sqlTM.updateLocalTripsGivenAllServerTrips(tripIds, teams);
                    
                    // find the server trips that are new or differ from the local copy
                    
                    /**
                     * Stores all teams that need to have trips added
                     */
                    ArrayList<Integer> teamsToSync = new ArrayList<Integer>();
                    
                    /**
                     * Stores the new or modified trips associated with teams
                     */
                    ArrayList<Integer> teamTripIdsToSync = new ArrayList<Integer>();
                    
                    /**
                     * Key is the server trip id, value is the server id of its team
                     */
                    SparseIntArray tripIdToAssociatedTeamIds = new SparseIntArray();
                    
                    /**
                     * Stores the new or modified trips that belong to no team
                     */
                    ArrayList<Integer> tripsToSync = new ArrayList<Integer>();
                    
                    /**
                     * Key is the server trip id, value is the trip revision
                     */
                    SparseIntArray tripIdToRevisionNum = new SparseIntArray();
                    
                    // The loop walks the parallel vectors and finds each id's team from the
                    // segment list. Because an entry exists whenever tripIds is non-empty and
                    // every segment holds at least one id, moving at most one entry per index is
                    // enough.
                    int numTripIds     = tripIds.size();
                    int currentIdx     = 0;
                    int nextListPos    = 0;
                    int currentListIdx = 0;
                    
                    int  currentTripId       = -1;
                    int[]  currentTermArr = null;
                    int currentRevisionNum   = -1;
                    for (currentIdx = 0; currentIdx < numTripIds; currentIdx++) {
                        currentTripId       = (Integer) tripIds.get(currentIdx);
                        currentRevisionNum  = (Integer) tripRevisionNums.get(currentIdx);
                        currentTermArr      = teamTripPosToServerIdTrunk.get(currentListIdx);
                        nextListPos         = currentTermArr[0];
                        
                        int currentTeamId;
                        
                        // Trace with {2,7}, {4,9}, {8,-1}: indices 0 to 2 get team 7; index 3 is
                        // past 2, so the walk moves to {4,9} and gets 9; index 4 stays on 9; index
                        // 5 moves to {8,-1}; indices 5 to 8 get -1.
                        if (currentIdx <= nextListPos) {
                            currentTeamId = currentTermArr[1];
                        }
                        else {
                            if (currentListIdx < teamTripPosToServerIdTrunk.size()-1) {
                                currentListIdx++;
                                currentTeamId = teamTripPosToServerIdTrunk.get(currentListIdx)[1];
                            }
                            else{
                                // Past the last entry the trip is treated as belonging to no team.
                                currentTeamId = -1;
                            }
                        }
                        
                        // A server trip is picked when no local copy exists or its revision
                        // differs from the local one. Team trips are tracked together with their
                        // team, other trips go to tripsToSync, and every picked trip records its
                        // server revision for later use.
                        if (!sqlTM.exists(currentTripId) || sqlTM.isDifferentThanLocal(currentTripId, currentRevisionNum)) {
                            if (currentTeamId != -1 ){ // it belongs to team
                                // The contains check keeps each team once; two changed trips of
                                // team 7 still add 7 a single time.
                                if (!teamsToSync.contains(currentTeamId)){
                                    teamsToSync.add(currentTeamId);
                                }
                                
                                tripIdToAssociatedTeamIds.put(currentTripId, currentTeamId);
                                
                                teamTripIdsToSync.add(currentTripId);
                            }
                            else{
                                tripsToSync.add(currentTripId);
                            }            
                            
                            tripIdToRevisionNum.put(currentTripId, currentRevisionNum);
                        }
                    }
		                        
                    /**
                     * Update the local DB
                     */
                    if (!teamTripIdsToSync.isEmpty() || !tripsToSync.isEmpty()) {
                        // Downloads happen before any upload, so server changes are merged into
                        // the local copies before the local changes go out.
                        Debug.debugWrite("AOTM:: Project Sync: Updating local DB...");
                        try {
                            // updateLocalDB throws when a changed trip cannot be fetched. The sync
                            // then stops before uploading, and because the thrown problem is
                            // already in problemLog, the listener reports it.
                            updateLocalDB(tripsToSync/*New or Different*/,
                                          teamTripIdsToSync, tripIdToAssociatedTeamIds, 
                                          teamsToSync, 
                                          tripIdToRevisionNum, 
                                          problemLog);
                        } catch(WelvavexException e) {
                            e.printStackTrace();
                            return;
                        }
                                                
                    }
                    else{
                        Debug.debugWrite("AOTM:: Project Sync: No remotely modified or new trip found");
                    }
		            
		            
		            /**
		             * Upload locally modified trips and wait until that is done
		             */		            
                    final CountDownLatch  countDownLatch = new CountDownLatch(1);
            		            	
			        // The upload chain runs on a new thread while this thread blocks on a latch of
			        // count one. uploadLocalChanges calls its handler once, at the end of the
			        // chain, and saveAndSync starts further threads for the individual trips.
			        new Thread(){
			        	@Override
                        public void run() {
		                    
			            uploadLocalChanges(new CallbackHandler() {
			                
			                @Override
			                public boolean callbackAction(Object object, String tag) {
        			            try{
        			            	// An Exception object passed to this handler is logged as an
        			            	// upload problem; a null object from the normal finish adds
        			            	// nothing.
        			            	if (object instanceof Exception){
        			            		Exception ex = (Exception)object;
        			            		logProblem(problemLog, context.getString(R.string.error_uploading_local_changes), ex, false);
        			            	}
        			            }finally{
        			            	// countDown sits in finally so the waiting sync thread is
        			            	// released even if logging the problem throws.
        			            	countDownLatch.countDown();
        			            }
        			            return true;
	                        }
		                }, problemLog, debugLogBuilder);
			        }
                    }.start(); // start uploading trips to the server
                    
                    try {
                        // On interruption the stack trace is printed and the sync goes on to its
                        // finish without waiting for the uploads.
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    // The last-synced time moves forward only when the whole run, downloads and
                    // uploads included, logged no problem at all.
                    if (problemLog.isEmpty())
                        ConfigurationManager.lastSyncedDateTime.set(new DateTime().getTime());
                }
                else{
                    // Without the non-team id list nothing is downloaded or uploaded; the aborted
                    // problem reaches the listener through the finally block.
                    logProblem(problemLog, context.getString(R.string.error_downloading_trip_ids_and_revisions), getTripListIDsAndRevisionNums.getException(), true);
                }
                
            } else {
                logProblem(problemLog, context.getString(R.string.error_illegal_concurrent_sync), null, true);
            }

        } finally {
            // The flag is cleared before the listener runs, so a listener may start another sync.
            isSyncing.set(false);
            
            // The listener set through registerTripSyncListener receives (null, null) on success,
            // or the problem list and null.
            if (tripSyncListener != null){
                try{
                    if (problemLog.isEmpty()){
                        Debug.debugWrite("AOTM:: Project Sync completes successfully!");                      
                        tripSyncListener.callbackAction(null,null);
                    }
                    else{
                        Debug.debugWrite("AOTM:: Project Sync completes with problem(s)!");                      
                        /*
                         * Write problems into log
                         */
                        for(WelvavexException problemEntry:problemLog){
                            // Each problem adds its message and details to the debug text; that
                            // text is written out only when the logging preference is set.
                            if (problemEntry.getMessage() != null)
                                debugLogBuilder.append("\n")
        		                    .append(problemEntry.getMessage()).append(":");                    
                            if (problemEntry.getDetails() != null)
                                debugLogBuilder.append("\nDetail:")
                			            .append(problemEntry.getDetails());
                        }
                        tripSyncListener.callbackAction(problemLog,null);
                    }
                    
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The preference works once: it is reset to false as soon as it is seen. A log is
            // written only when the collected text is not blank, and a non-null result from
            // Debug.log is shown in a long toast.
            if (prefs.getBoolean("trip_sync_logging", false))
            {
                prefs.edit().putBoolean("trip_sync_logging", false).apply();
                final String logText = debugLogBuilder.toString();
                if (logText.trim().length() > 0)
                {
                    String s = Debug.log("Debug Sync Log", logText, true);
                    if (s != null)
                    {
                        WelvavexBaseApplication.toast("A new sync log has been written to " + s, Toast.LENGTH_LONG);
                    }
                }
            }

            Debug.debugWrite("AOTM:: Project Sync Process exits");							    		
		}
	}	

    /**
     * Applies the server state of the trips picked by syncTrips. It splits them into new and
     * already present trips. New personal trips come in batches through GetTripList, and new team
     * trips come per team through GetTripStatsForTeam; failed batches are logged and skipped.
     * Trips already present are fetched in full, merged into the local copy, saved, and given
     * their team and server revision. A failed fetch of such a trip is logged and thrown.
     */
    private void updateLocalDB(ArrayList<Integer> tripsToSync,// New Or Different
            ArrayList<Integer> teamTripIds,
            SparseIntArray tripIdToAssociatedTeams,
            ArrayList<Integer> teamIds, 
            SparseIntArray tripIdToRevisionNum,
            ArrayList<WelvavexException> problemLog) 
            throws WelvavexException{
        
        SQLiteTripManager sqlTM = ((SQLiteTripManager)TripManager.getInstance());
        
        Vector newTripIds = new Vector();
        Vector diffTripIds = new Vector();
        
        // Personal trips are split by whether a local copy exists. Team trips that already exist
        // locally also go into diffTripIds, so they are merged the same way as personal trips.
        for (Integer tripId:tripsToSync){
            if (!sqlTM.exists(tripId)){
                newTripIds.add(tripId);
            }
            else{
                diffTripIds.add(tripId);
            }
        }
        
        ArrayList<Integer> newTeamTrips = new ArrayList<Integer>();
        if (teamTripIds != null){
            for (Integer tripId:teamTripIds){
                if (!sqlTM.exists(tripId)){
                    newTeamTrips.add(tripId);
                }
                else{
                    diffTripIds.add(tripId);
                }
            }            
        }        
        
        Debug.debugWrite("AOTM:: updateLocalDB > Modified trip count: " + diffTripIds.size());
        Debug.debugWrite("AOTM:: updateLocalDB > New trip count: " + newTripIds.size());
        Debug.debugWrite("AOTM:: updateLocalDB > New team trip count: " + newTeamTrips.size());
        
        int startPos=0;
        GetTripList getTripList;        
        GetTripStatsForTeam getTripStatsForTeam;
        // New trips
        if (!newTripIds.isEmpty()){
            // Each GetTripList call starts at startPos, and the next call starts one past its last
            // end position. For example, 120 new ids with a first reply ending at 49 make the next
            // call start at 50.
            while (startPos < newTripIds.size()){
                getTripList = new GetTripList(newTripIds,startPos);
                getTripList.execute(false);
                if (!getTripList.isFailed()) { 
                    Vector new_trips = getTripList.getTrips();
                    startPos = getTripList.getLastEndPos() + 1;
                    Debug.debugWrite("AOTM:: updateLocalDB > Inserting " + new_trips.size() + " trips...");
                    for (int i = 0, numTrips = new_trips.size(); i < numTrips; ++i) {

                        Trip t = (Trip) new_trips.get(i);
                        
                        t.onMetadataDownloaded();
                        // The revision comes from the sync's map keyed by server id. A server id
                        // missing from the map yields 0, which is SparseIntArray's default.
                        t.setRevisionNumber(tripIdToRevisionNum.get(t.getServerId())); 
                        sqlTM.insertTrip(t);
                    }
                }
                else{
                    logProblem(problemLog, context.getString(R.string.error_downloading_some_trips), getTripList.getException(), false);
                    // A failed batch is logged without aborting, and the window moves on by
                    // MAX_TRIPS_REQUEST ids, so those trips stay missing until a later sync.
                    startPos += GetTripList.MAX_TRIPS_REQUEST;
                }
            }
        }                 
        
        /*
         * Update team trips
         */
        if (teamIds != null && !newTeamTrips.isEmpty()){
            // Every team in teamIds is queried with the full list of new team trip ids, one
            // request object per team.
            Iterator itr = teamIds.iterator();
            int currentTeamId = -1;
            while (itr.hasNext()) {
                currentTeamId = ((Integer) itr.next()).intValue();

                getTripStatsForTeam = new GetTripStatsForTeam(
                        currentTeamId,
                        newTeamTrips);                    

                // Paging state lives inside the request object. A failed page is logged without
                // aborting, and the loop continues while hasMoreToDownload reports true.
                while (getTripStatsForTeam.hasMoreToDownload()) {
                    getTripStatsForTeam.execute(false);                                
                    
                    if (!getTripStatsForTeam.isFailed()) {
                        
                        Vector tripStats = getTripStatsForTeam
                                            .getTripStats();
                        
                        Debug.debugWrite("AOTM:: updateLocalDB > Inserting " + tripStats.size() + " trips...");

                        for (int i = 0, numTips = tripStats.size(); i < numTips; ++i) {
                            Trip t = (Trip) tripStats.get(i);
                            
                            t.onMetadataDownloaded();
                            
                            /**
                             * Set an owning team if applicable
                             */
                            if (!((Integer)currentTeamId).equals(-1)){
                                // The owning team is set on the object before insertion and
                                // written again below, keyed by the trip's local id after
                                // insertTrip.
                                t.setOwningTeamServerId(currentTeamId, false);
                            }
                            
                            /**
                             * Set revision num of trip
                             */
                            t.setRevisionNumber(tripIdToRevisionNum.get(t.getServerId()));
                            
                            /**
                             * Insert trip into SQLite
                             */
                            sqlTM.insertTrip(t);
                            
                            /**
                             * Update the team server id
                             */
                            sqlTM.updateTeamServerIdForTrip(t.getOwningTeamServerId(), t.getId());
                        }
                    }
                    else{
                        logProblem(problemLog, context.getString(R.string.error_downloading_some_trips), getTripStatsForTeam.getException(), false);
                    }
                }
            }
        }
                            
        /**
         * Update trips that exist locally but differ from the server.
         */
        Iterator itr = diffTripIds.iterator();                         
        while (itr.hasNext()) {
            // Trips that already exist locally are downloaded one at a time in full.
            int servTripID = ((Integer) itr.next()).intValue();
            
            GetTrip getTrip = new GetTrip(servTripID);
            getTrip.execute(false);
            
            if (!getTrip.isFailed()) {                        	
                Trip trip = getTrip.getTrip();

                // The server trip is mapped back to its local row through its server id.
                int lid = sqlTM.getTripLocalIdByServerId(trip.getServerId());

                // skip trips without a local copy
                if (lid == -1) continue;
                
                // Because the comparison uses the local id, only the row of the recording trip
                // itself is saved from memory before the update.
                if (this.recordingTrip != null  && this.recordingTrip.getId() == lid){
                    //Write the recording trip before it is updated from the server
                    sqlTM.saveTrip(this.recordingTrip);
                }
                
                /**
                 * Update trip points, tracks etc.  
                 */
                sqlTM.updateDBGivenPoisFoundOnServer(trip.getPoints(), lid);   
                // The child rows are updated from the server lists first, and getFullTrip then
                // rereads the trip, so localTrip reflects those updates before the in-memory
                // merge.
                sqlTM.updateDBGivenTracksFoundOnServer(trip.getTracks(), lid);
                sqlTM.updateDBGivenRoutesFoundOnServer(trip.getRoutes(), lid);
                sqlTM.updateDBGivenCustomMapsFoundOnServer(trip.getCustomMaps(), lid);
                Trip localTrip = sqlTM.getFullTrip(lid);
                
                // The local flags are copied onto the server copy before merging, so both sides
                // carry the same flags during the merge.
                trip.setFlags(localTrip.getFlags());
                trip.onFullTripDownloaded();
                
                // merge the server trip into the local trip
                localTrip.merge(trip);
                
                // When FLAG_NO_GPS_DATA_PERSISTED is set, POIs, tracks, routes and custom maps are
                // not merged; only the trip-level merge, the deletion reset, the team and the
                // revision below are applied.
                if (!localTrip.getFlag(Trip.FLAG_NO_GPS_DATA_PERSISTED)){

                    // merge server POIs into matching local POIs and collect the new ones
                    Vector serverPois = trip.getPoints();
                    // Each server POI is compared with the local POIs in turn; the first match is
                    // merged into the local POI.
                    Enumeration trip_pitr = serverPois.elements();
                    AdvancedVector newpois = new AdvancedVector(); 
                    Comparator orderInTripComparator = new OrderInTripComparator();
                    
                    while (trip_pitr.hasMoreElements()) {
                        PointOfInterest other_poi = (PointOfInterest) trip_pitr.nextElement(); 
                        Vector local_pois = localTrip.getPoints();
                        Enumeration pitr = local_pois.elements();
                        if (pitr.hasMoreElements()){
                            while (pitr.hasMoreElements()) {
                                PointOfInterest poi = (PointOfInterest) pitr.nextElement();
                                String l_guid_str = poi.getGUIDString();
                                String o_guid_str = other_poi.getGUIDString();
                                // Objects match on equal server ids or on equal GUIDs. Both GUID
                                // strings are parsed with UUID.fromString, so strings differing
                                // only in letter case still match, and a malformed string makes
                                // fromString throw.
                                if ((poi.getServerId() == other_poi.getServerId()) || 
                                        l_guid_str != null && o_guid_str != null && 
                                        UUID.fromString(l_guid_str).equals(
                                                        UUID.fromString(o_guid_str))) 
                                {
                                    poi.merge(other_poi);
                                    // we found a new match so get the next server poi
                                    break;
                                } else if(!pitr.hasMoreElements()){

                                    // A server POI counts as new once the last local POI has been
                                    // checked without a match. For example, with local POIs A and
                                    // B and a server POI X that matches neither, X is added after
                                    // B is tested. New POIs are kept sorted by order in trip.
                                    newpois.addElementSorted(other_poi, orderInTripComparator);
                                }
                            }
                        }
                        else{
                            // With no local POIs at all, every server POI is new.
                            newpois.addElementSorted(other_poi, orderInTripComparator);
                        }
                    }
                    
                    // do bulk media data transfers now 
                    getMediaData(newpois);
                    
                    // getMediaData above runs its downloads synchronously and its result is
                    // ignored here, so POIs whose media failed still join the trip, with a null
                    // file name.
                    Enumeration pitr = newpois.elements();
                    while (pitr.hasMoreElements())
                    {
                        PointOfInterest newPOI = (PointOfInterest) pitr.nextElement();
                        // Each new POI gets the current POI count as its order, so new POIs are
                        // appended after the existing ones: with 5 local POIs, the sorted new ones
                        // get 5, 6 and so on.
                        newPOI.setOrderInTrip(localTrip.getPoints().size());
                        localTrip.getPoints().add(newPOI);
                    }
                    
                    // merge server tracks into the local trip
                    Enumeration trip_litr = trip.getTracks().elements();
                    while (trip_litr.hasMoreElements()) {
                        Track other_track = (Track) trip_litr
                        .nextElement();
                        Enumeration e = localTrip.getTracks().elements();
                        boolean found = false;
                        Track updatedLocalTrack = null;
                        if (e.hasMoreElements()) {
                            while (e.hasMoreElements()) {
                                updatedLocalTrack = (Track) e.nextElement();							
                                String l_guid_str = updatedLocalTrack.getGUIDString();
                                String o_guid_str = other_track.getGUIDString();
                                // Tracks match in the same way as POIs, on server id or parsed
                                // GUID.
                                if (updatedLocalTrack.getServerId() == other_track.getServerId() ||
                                    l_guid_str != null && o_guid_str != null &&                                     
                                    UUID.fromString(l_guid_str).equals(
                                                    UUID.fromString(o_guid_str)))
                                {
                                    updatedLocalTrack.merge(other_track);
                                    found = true;
                                    break;
                                }
                            }
                                
                            // no local track matched the server track
                            if (!found){
                                localTrip.addTrackAndUpdateStats(other_track, false);
                            }
                        } else {
                            // With no local tracks, every server track is added with statistics
                            // updated.
                            localTrip.addTrackAndUpdateStats(other_track, false);
                        }
                    }
                    
                    
                    // merge server routes into the local trip
                    Vector trip_routes = trip.getRoutes();
                    Enumeration trip_route_enum = trip_routes.elements();
                    Vector nonDuplicateRoutes = new Vector();
                    while (trip_route_enum.hasMoreElements()) {
                        Route other_route = (Route) trip_route_enum.nextElement();
                        
                        Vector trip_locals = localTrip.getRoutes();
                        Enumeration e_trip_locals = trip_locals.elements();
                        boolean found2 = false;
                        while (e_trip_locals.hasMoreElements()) {
                            Route tripRouteLocal = (Route) e_trip_locals.nextElement();
                            // Routes match on server id alone, unlike POIs, tracks and custom
                            // maps, which also accept equal GUIDs.
                            if (tripRouteLocal.getServerId() == other_route.getServerId()) {
                                tripRouteLocal.merge(other_route);
                                found2 = true;
                                break;
                            }
                        }
                        
                        // no local route matched the server route
                        if (!found2) {
                            nonDuplicateRoutes.addElement(other_route);
                        }
                    }

                    // Unmatched routes are added to the local trip in a single call.
                    if (!nonDuplicateRoutes.isEmpty()){
                        localTrip.addRoutes(nonDuplicateRoutes);
                    }
                    
                    Vector tripCustomMaps = trip.getCustomMaps();
                    Enumeration tripCustomMapsEnum = tripCustomMaps.elements();
                    Vector nonDuplicateCustomMaps = new Vector();
                    while (tripCustomMapsEnum.hasMoreElements()) {
                        CustomMap customMap = (CustomMap) tripCustomMapsEnum.nextElement();
                        
                        Vector localTripCustomMaps = localTrip.getCustomMaps();
                        Enumeration localTripCustomMapsEnum = localTripCustomMaps.elements();
                        boolean foundCustomMap = false;
                        while (localTripCustomMapsEnum.hasMoreElements()) {
                            CustomMap localCustomMap = (CustomMap) localTripCustomMapsEnum.nextElement();
                            
                            String l_localCustomMapUUID = localCustomMap.getGUIDString();
                            String o_localCustomMapUUID = customMap.getGUIDString();
                            
                            // if customMap exists, merge
                            if (localCustomMap.getServerId() == customMap.getServerId() ||
                                    l_localCustomMapUUID != null && o_localCustomMapUUID != null &&                                     
                                    UUID.fromString(l_localCustomMapUUID).equals(
                                                    UUID.fromString(o_localCustomMapUUID)))
                            {
                                // A matching local map takes the server map's data through merge
                                // and needs no download.
                                localCustomMap.merge(customMap);                                 
                                foundCustomMap = true;
                                break;
                            }
                        }

                        if(!foundCustomMap) {
                            
                            // Only unmatched maps are downloaded and added, so maps already
                            // present locally are not fetched again.
                            nonDuplicateCustomMaps.addElement(customMap);
                        }
                    }
                    
                    // download the files of the custom maps not found locally
                    getCustomMapsData(nonDuplicateCustomMaps);
                    
                    // The download result is ignored, and maps whose download failed are still
                    // added, with a null file name.
                    if (!nonDuplicateCustomMaps.isEmpty()){
                        localTrip.addCustomMaps(nonDuplicateCustomMaps);
                    }
                }
                
                // A trip that comes back from the server has both deletion marks cleared, so
                // saveAndSync will send a SynchronizedSave for it rather than a DeleteTrip.
                if(localTrip.isToDelete()) {
                    localTrip.setToDelete(false);
                    localTrip.setDeletedOnWeb(false);
                }
                
                Debug.debugWrite("AOTM:: updateLocalDB > Updating trip " + localTrip.getId());
                sqlTM.updateTrip(localTrip, false);
                
                // A team recorded for this trip during the sync is written. Otherwise an existing
                // team link is cleared. For example, an entry of 7 sets the owner to 7, while no
                // entry and a local owner of 9 set it to -1.
                int new_team_id = tripIdToAssociatedTeams.get(servTripID, -1);
                if (new_team_id != -1) { 
                    localTrip.setOwningTeamServerId(new_team_id, false);
                    sqlTM.updateTeamServerIdForTrip(new_team_id, localTrip.getId());
                } else if (localTrip.getOwningTeamServerId() != -1) {
                    localTrip.setOwningTeamServerId(-1, false);
                    sqlTM.updateTeamServerIdForTrip(-1, localTrip.getId());
                }
                
                Debug.debugWrite("AOTM:: updateLocalDB > Trip w/ sid " + localTrip.getServerId() + " has SRNum " + tripIdToRevisionNum.get(localTrip.getServerId()) + " - RNum " + localTrip.getRevisionNumber());
                
                // The server's revision is stored last, after updateTrip, so the local revision
                // equals the server's and the same trip is not picked as different on the next
                // comparison.
                sqlTM.updateTripRevisionNum(localTrip.getId(), tripIdToRevisionNum.get(localTrip.getServerId()));
            }
            else{   
                // Throwing ends the loop, so the remaining changed trips keep their old local
                // state. The thrown exception is the entry logProblem just added.
                throw logProblem(problemLog, context.getString(R.string.error_updating_local_database), getTrip.getException(), true);
            }
        }
    }

    public long getLastSyncedDateTime(){
        return ConfigurationManager.lastSyncedDateTime.get();
    }
	
	/**
	 * Set at the start of syncTrips and cleared in its finally block. While it is true,
	 * saveAndSync calls that are not part of the sync are refused.
	 */
	private AtomicBoolean isSyncing = new AtomicBoolean(false);
	
	/**
	 * @return true if a trip sync is currently in progress
	 */
	public boolean isSyncing(){
		return isSyncing.get();
	}
    
    /**
     * One listener at a time: each registration replaces the last, and null means no notification.
     */
    private CallbackHandler tripSyncListener;
	
	public void registerTripSyncListener(CallbackHandler tripListener){
		tripSyncListener = tripListener;
	}
	
	/**
	 * Uploads the locally modified trips one after another; callbackHandler is called when all are done.
	 */
    private final void uploadLocalChanges(CallbackHandler callbackHandler, final ArrayList<WelvavexException> problemLog, final StringBuilder debugLogBuilder) {
        // Uploads dirty trips one at a time. The first trip is started below, and each saveAndSync
        // completion calls syncAndSaveHandler, which starts the next one. Although every upload
        // runs on its own thread, they follow one another. After the last id the outer handler
        // receives (null, null) exactly once.
        SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
        // Saving the recording trip first puts its latest changes in the database before the dirty
        // trip ids are read.
        if (this.recordingTrip != null){
            //Write old trip if applicable
            sqlTM.saveTrip(this.recordingTrip);
        }

        int[] ids = ((SQLiteTripManager)TripManager.getInstance()).getTripsToSyncWithWeb();
        
		Debug.debugWrite("AOTM:: uploadLocalChanges > numTripsToUpload: " + ids.length);	

        if (ids.length > 0){
            if (debugLogBuilder != null) {
                // With a debug builder, the sync log of the dirty trips is recorded before
                // anything is uploaded.
                String syncLogData = ((SQLiteTripManager)TripManager.getInstance()).getSyncLogForDirtyTrips(ids);
                debugLogBuilder.append("\n").append(syncLogData);
            }
            CallbackHandler syncAndSaveHandler = new CallbackHandler() {
                
                // index counts the trips already started. ids[0] is started outside the handler,
                // so the count begins at 1.
                int index = 1;
                
                @Override
                public boolean callbackAction(Object object, String tag) {
                    // Problem lists that arrive with either tag are merged into the sync's log. A
                    // clean success passes the trip's server id with a null tag and adds nothing.
                    if (AndroidOnlineTripManager.SAVE_AND_SYNC_IN_PROGRESS.equals(tag)
                     || AndroidOnlineTripManager.SAVE_AND_SYNC_ONE_OR_ERROR.equals(tag)) {
                        @SuppressWarnings("unchecked")
                        ArrayList<WelvavexException> al = (ArrayList<WelvavexException>) object;
                        problemLog.addAll(al);
                    }
                                        
                    // Once index reaches the number of ids, every trip has been handled and the
                    // outer handler is called.
                    if (index < ids.length) {
                        Trip t;
                        //TerrainNavigatorMobile deals with trips differently because of the concept of the active trip.
                        if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
                            // When the configured application name equals the literal checked
                            // above, the recording trip object itself is saved and uploaded, and a
                            // null retrieval is skipped. For any other application name, the
                            // recording trip's id is skipped entirely.
                            int tripId = ids[index];
                            if (AndroidOnlineTripManager.this.recordingTrip != null && AndroidOnlineTripManager.this.recordingTrip.getId() == tripId){
                                sqlTM.saveTrip(AndroidOnlineTripManager.this.recordingTrip);
                                t = AndroidOnlineTripManager.this.recordingTrip;
                            } else {
                                t = sqlTM.retrieveTrip(null, tripId, false, false);
                            }
                            index++;
                            // Trips whose nested object count exceeds 19600 are not uploaded.
                            if (t != null && t.getNestedObjectCount() <= 19600){
                                saveAndSync(t, this, true, debugLogBuilder);
                            } else {
                                // A skipped trip calls this handler directly on the same thread,
                                // which moves straight on to the next id.
                                callbackAction(null, null);
                            }
                        } else {
                            //The trip that is currently being recorded is not uploaded.
                            if (ids[index] == ConfigurationManager.currentlyRecordingTripId.get()){
                                // The trip being recorded is skipped; index moves past it before
                                // the recursive call.
                                index++;
                                callbackAction(null, null);
                            } else {
                                //Get the next trip that needs to upload data
                                t = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, ids[index], false, true);
                                // index is advanced before saveAndSync starts, because the
                                // completion of that call re-enters this handler and reads index.
                                index++;
                                
                                if (t.getNestedObjectCount() <= 19600){
                                    saveAndSync(t, this, true, debugLogBuilder);
                                } else {
                                    callbackAction(null, null);
                                }
                            }
                        }
                    } else {
                        callbackHandler.callbackAction(null,null);
                    }                        

	                return true;
                }
            };
            
            // The first trip follows the same rules as the handler, but passes syncAndSaveHandler
            // as the completion.
            Trip t;

            //TerrainNavigatorMobile deals with trips differently because of the concept of the active trip.
            if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
                int tripId = ids[0];
                if (AndroidOnlineTripManager.this.recordingTrip != null && AndroidOnlineTripManager.this.recordingTrip.getId() == tripId){
                    sqlTM.saveTrip(AndroidOnlineTripManager.this.recordingTrip);
                    t = AndroidOnlineTripManager.this.recordingTrip;
                } else {
                    t = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, tripId, false, false);
                }
                if (t != null && t.getNestedObjectCount() <= 19600){
                    saveAndSync(t, syncAndSaveHandler, true, debugLogBuilder);
                } else {
                    syncAndSaveHandler.callbackAction(null,null);
                }
            } else {
	            //The trip that is currently being recorded is not uploaded.
	            if (ids[0] == ConfigurationManager.currentlyRecordingTripId.get()){
	                syncAndSaveHandler.callbackAction(null,null);
	            } else {
	                //Get the next trip that needs to upload data
	                t = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, ids[0], false, true);
	                if (t.getNestedObjectCount() <= 19600){
	                    saveAndSync(t, syncAndSaveHandler, true, debugLogBuilder);
	                } else {
	                    syncAndSaveHandler.callbackAction(null,null);
	                }
	            }
            }
        } else {
            // With nothing to upload the handler is called at once, which releases syncTrips'
            // latch.
            callbackHandler.callbackAction(null,null);
        }
    }
    
    public boolean isSavingTrip(){
        // syncTrips refuses to start while this returns true.
        return currentlySavingTripIds.size() > 0;
    }
    
    /**
     * An id of -1 returns false without looking at the vector.
     */
    public boolean isBeingSaved(int tripId){
        //Check if the id is valid
        if (tripId != -1){
            return currentlySavingTripIds.contains(tripId);
        }
        return false;
    }
    
    public boolean isActiveTripBeingSynced(){
        // The field is read once into a local, so a concurrent setRecordingTrip cannot swap the
        // trip between the null check and the id lookup.
        Trip trip = this.recordingTrip;
        if (trip != null){
            return isBeingSaved(trip.getId());
        }
        return false;
    }
    
    /**
     * Public entry for saving a single trip outside a sync, with no debug log. It is refused while
     * a sync is running.
     */
    public final void saveAndSync(final Trip trip, final CallbackHandler callbackHandler) {
	    saveAndSync(trip, callbackHandler, false, null);
	}
	
	/**
	 * Starts a thread that claims the trip id, then sends DeleteTrip when the trip is marked for
	 * deletion and SynchronizedSave otherwise. The listener completes the work and releases the
	 * claim. The callback receives the server id on a clean success, the problem list with
	 * SAVE_AND_SYNC_ONE_OR_ERROR after problems, or SAVE_AND_SYNC_IN_PROGRESS when the claim
	 * failed.
	 */
	private final void saveAndSync(final Trip trip, final CallbackHandler callbackHandler, final boolean syncing, final StringBuilder debugLogBuilder) {
        Thread t = new Thread(){
            public void run() {
                final Integer tripId = trip.getId();
                final ArrayList<WelvavexException> problemLog = new ArrayList<WelvavexException>();
                boolean claimed;
                synchronized (currentlySavingTripIds) {
                    // A claim needs the id not to be in the saving set, and either the call is
                    // part of a sync or no sync is running. Holding the vector's monitor makes
                    // check and add one step, so if trip 12 is in flight, a second call for 12 is
                    // refused.
                    claimed = !currentlySavingTripIds.contains(tripId) && (syncing || !isSyncing());
                    if (claimed) currentlySavingTripIds.addElement(tripId);
                }
                if (claimed) {
                    
                    final AndroidOnlineTripManager self = AndroidOnlineTripManager.this;
                    
                    RestAPISuccessFailureListener restAPISFListener = new RestAPISuccessFailureListener() {
                        @Override
                        public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {      
                            try{
                                // the trip was uploaded
                                if (restAPIMethod instanceof SynchronizedSave) {
                                    try{
                                        // This branch handles SynchronizedSave, meaning the trip
                                        // was uploaded; the server's returned copy is the source
                                        // of the new server ids.
                                        Trip temp_trip = ((SynchronizedSave)restAPIMethod).getTrip();
                                        // Update all server ids for all points, tracks, and other trip pieces
                                        // using the temp_trip
                                        if (trip.getServerId() == -1 && debugLogBuilder != null) {
                                            // A trip whose server id is still -1 at this point is
                                            // being uploaded for the first time, and the log
                                            // records the new server id from the returned copy.
                                            debugLogBuilder.append("\n").append("Upload trip ").append(trip.getName()).append(" (sid ").append(temp_trip.getServerId()).append(", id ").append(trip.getId()).append(") to server");
                                        }
                                        
                                        // The write lock is held while tracks are marked, ids
                                        // copied and the revision bumped; uploadMedia and
                                        // uploadCustomMaps take the read lock on the same trip,
                                        // and the lock is released in finally.
                                        trip.writeLock();
                                        try{
                                            for (Object trackObj : trip.getTracks()) {
                                                Track track = (Track) trackObj;
                                                track.onTrackUploadedSinceLastSync();
                                            }
                                            // Copies the server ids of tracks, POIs, media, routes
                                            // and route points from the returned copy onto the
                                            // matching local objects.
                                            syncServerIds(trip, temp_trip);
                                            
                                            // set to complete
                                            trip.incrementRevisionNumByOne();
                                            trip.onTripUploaded();
                                        }
                                        finally{
                                            trip.writeUnlock();
                                        }
                                        
                                        // Team association runs after the upload because it needs
                                        // the trip's server id.
                                        if (trip.needsAssocatedWithTeam()){
                                            AddTripToTeam addTripToTeam = new AddTripToTeam(trip.getOwningTeamServerId(),
                                                                                            trip.getServerId());
                                            addTripToTeam.execute(false);
                                            if (addTripToTeam.isFailed()){
                                                Exception ex = addTripToTeam.getException();
                                                Log.w("AOTM", "saveAndSync: exception assocating trip with team (" + trip.getOwningTeamServerId() + "): "+ ex);
                                                // A DuplicateValueException is treated as success,
                                                // since the trip is already linked to that team.
                                                if (ex instanceof DuplicateValueException){
                                                    //The trip is already associated with the team.
                                                    trip.onAssociatedWithTeamSuccessfully();
                                                } else {
                                                    logProblem(problemLog, new WelvavexException(String.format(context.getString(R.string.error_associating_trip_with_team), trip.getName()), addTripToTeam.getException().getMessage()));
                                                }
                                            } else {
                                                trip.onAssociatedWithTeamSuccessfully();
                                            }
                                        }
                                        
                                        
                                        // After a missing media file, the same SynchronizedSave is
                                        // executed again, and its listener runs this success path
                                        // once more. Returning here skips the custom map and
                                        // sharing steps for this pass, yet the inner finally still
                                        // saves the trip. Because uploadMedia cleared the missing
                                        // media from its POI, the repeated pass does not report
                                        // that file again.
                                        if (self.uploadMedia(trip, problemLog)){
                                            //Since there is a media related error here, the trip is synced again. TODO:this leaves the possibility of infinite recursion.
                                            restAPIMethod.execute(false);
                                            return;
                                        } 
                                        
                                        // make new custom map server files stubs and then upload the files
                                        self.uploadCustomMaps(trip, problemLog);
                                                                             
                                        // Sharing comes last, so POIs already have the server ids
                                        // that the Facebook posting step needs.
                                        self.shareWithNetworks(trip, problemLog);
                                    } catch (Exception ex) {
                                        Log.w("AOTM", "Exception executing saveAndSync: " + ex);
                                        logProblem(problemLog, new WelvavexException(context.getString(R.string.error_trip_sync_upload_trip), ex.getMessage()));
                                    } finally {
                                        // The save and the explicit revision write run whether or
                                        // not the follow-up steps threw, so the local revision
                                        // includes every increment made above.
                                        Debug.debugWrite("AOTM::saveAndSync of trip" + trip.toString());
                                        ((SQLiteTripManager)TripManager.getInstance()).saveTrip(trip);
                                        
                                        // Fixing the revision number
                                        ((SQLiteTripManager)TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());
                                    }
                                }
                                // the trip was deleted on the server
                                else {
                                    
                                    // The delete path marks the trip as deleted on the web and
                                    // clears the pending deletion before removing the local row.
                                    trip.setDeletedOnWeb(true);
                                    trip.setToDelete(false);
                                    
                                    // delete the trip locally
                                    ((SQLiteTripManager)TripManager.getInstance()).deleteTrip(trip.getId());
                                    
                                    Debug.debugWrite("AOTM::SynchronizedSave deleteTrip :" + trip.toString());

                                    if (debugLogBuilder != null) {
                                        debugLogBuilder.append("\n").append("Delete trip ").append(trip.getName()).append(" (sid ").append(trip.getServerId()).append(") from server");
                                    }
                                }
                                
                                // A clean success passes the trip's server id as the object; any
                                // logged problem passes the list with SAVE_AND_SYNC_ONE_OR_ERROR.
                                if (callbackHandler != null) {  
                                    if (problemLog.isEmpty()){
                                        callbackHandler.callbackAction(trip.getServerId(), null);
                                    }
                                    else{
                                        callbackHandler.callbackAction(problemLog, AndroidOnlineTripManager.SAVE_AND_SYNC_ONE_OR_ERROR);
                                    }
                                }       
                            }finally{
                                // Releasing the claim in finally keeps the trip id from staying
                                // blocked when a callback throws.
                                currentlySavingTripIds.removeElement(tripId);
                            }
                        }

                        @Override
                        public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
                            try{
                                Log.w("AOTM", "saveAndSync: " + ex);
                                // On failure the trip is not saved locally; the caller gets a
                                // one-entry list, and the claim is released.
                                logProblem(problemLog, new WelvavexException(context.getString(R.string.error_trip_sync_upload_trip), ex.getMessage()));
                                
                                if (callbackHandler != null) {
                                    callbackHandler.callbackAction(problemLog, AndroidOnlineTripManager.SAVE_AND_SYNC_ONE_OR_ERROR);
                                }
                            }finally{
                                currentlySavingTripIds.removeElement(tripId);
                            }
                        }
                    };
                
                    // If to be deleted, just delete on server then sync
                    RestAPIMethod method;
                    // Trips marked for deletion are deleted on the server by their server id; all
                    // other trips are saved in full.
                    if (trip.isToDelete()) {
                        method = new DeleteTrip(restAPISFListener, trip.getServerId());
                        Debug.debugWrite("AOTM::DeleteTrip " + (syncing ? "(in Trip Sync) " : "")+ trip.toString());
                    }
                    else{
                        method = new SynchronizedSave(restAPISFListener, trip);
                        Debug.debugWrite("AOTM::SynchronizedSave " + (syncing ? "(in Trip Sync) " : "")+ trip.toString());
                    }
                    method.execute(false);
                }
                else{
                    // An unclaimed call sends no request; the callback gets a one-entry list with
                    // SAVE_AND_SYNC_IN_PROGRESS.
                    Log.w("AOTM", "saveAndSync of trip " + tripId + " aborted. Illegal concurrent sync occured");
                    
                    logProblem(problemLog, new WelvavexException(context.getString(R.string.error_trip_sync_upload_trip),
                            context.getString(R.string.error_trip_upload_illegal_concurrent_sync)));
                    
                    if (callbackHandler != null){
                        callbackHandler.callbackAction(problemLog, AndroidOnlineTripManager.SAVE_AND_SYNC_IN_PROGRESS);
                    }
                }
            }
        };
        t.start();
    
	}
    
    /**
     * Copies server ids from the server's copy of a trip onto the local objects with the same
     * local id, for tracks, POIs with their media, routes and route points. A server value of -1
     * leaves the local id as it is. The nested loops compare every pair, so 200 local and 200
     * server POIs can take up to 40,000 comparisons.
     */
    public static final void syncServerIds(Trip localTrip, Trip webTrip) {
        
        // Sync trip
        if (webTrip.getServerId() != -1) {
            localTrip.setServerId(webTrip.getServerId());
        }
        
        Vector localTracks = localTrip.getTracks();    
        Vector webTracks = webTrip.getTracks();
        // Sync tracks
        for (int i = 0; i < localTracks.size(); ++i) {
            for (int j = 0; j < webTracks.size(); ++j) {
                Track t = (Track) localTracks.get(i);
                Track n = (Track) webTracks.get(j);
                // Objects match on local id. The inner loop stops only after a usable server id is
                // copied, so a match whose server id is -1 keeps the scan going.
                if (t.getId() == n.getId()) {
                    if (n.getServerId() != -1) {
                        t.setServerId(n.getServerId());
                        break;
                    }
                }
            }
        }
        
        Vector localPoints = localTrip.getPoints();
        Vector webPoints = webTrip.getPoints();
        // Sync points of interest
        for (int i = 0; i < localPoints.size(); ++i) {
            for (int j = 0; j < webPoints.size(); ++j) {
                PointOfInterest t = (PointOfInterest) localPoints.get(i);
                PointOfInterest n = (PointOfInterest) webPoints.get(j);
                if (t.getId() == n.getId()) {
                    if (n.getServerId() != -1) {
                        t.setServerId(n.getServerId());
                        // The media server id is copied whenever both POIs have media, even when
                        // that value is -1.
                        if (t.getMedia() != null && n.getMedia() != null) {
                            t.getMedia().setServerId(n.getMedia().getServerId());
                        }
                        break;
                    }
                }
            }
        }
        
        Vector<Route> localRoutes = localTrip.getRoutes();
        Vector<Route> webRoutes = webTrip.getRoutes();
        // Sync routes
        for (int i = 0; i < localRoutes.size(); ++i) {
            for (int j = 0; j < webRoutes.size(); ++j) {
                Route t = localRoutes.get(i);
                Route n = webRoutes.get(j);
                if (t.getId() == n.getId()) {
                    if (n.getServerId() != -1) {
                        t.setServerId(n.getServerId());
                        Vector<RoutePoint> localRoutePoints = t.getRoutePoints();
                        Vector<RoutePoint> wRoutePoints = n.getRoutePoints();
                        
                        // Route points are matched by local id inside a matched route only.
                        for (RoutePoint routePoint : localRoutePoints) {                                
                            for (RoutePoint webRoutePoint : wRoutePoints) {
                                if (routePoint.getId() == webRoutePoint.getId()) {
                                    if (webRoutePoint.getServerId() != -1) {
                                        routePoint.setServerId(webRoutePoint.getServerId());
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Retrieves trip information from the Welvavex web server, optionally storing it on the device and updating the download list.
     * @param callbackHandler
     * @param tripServerID is the server based ID of the trip.  Note, this is NOT the local ID.
     * @param saveToPhoneStorage if true, the trip will be saved locally in the database and made available to the user.  Note that the callback will still serve the trip object in this case.
     * @param localTripId this is the locally referenced ID of the trip, or -1 to keep the ID of the downloaded trip.
     */
    public void getTrip(final CallbackHandler callbackHandler, final int tripServerID, final boolean saveToPhoneStorage, final int localTripId){
     	
     	// The listener finishes the download on success or failure, and the download mark for
     	// localTripId is cleared in finally either way.
     	RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
				try{
					Trip t = ((GetTrip)restAPIMethod).getTrip();
					// A cancelled request makes no callback and saves nothing, but it still clears
					// the pending request and the download mark.
					if(!restAPIMethod.isCanceled()){
					    
                        // When a local copy exists, its dirty flags and flags replace the server's
                        // on the downloaded object. When saving, the dirty flags are then reset to
                        // 0 and two flags are set below.
                        int localId = TripManager.getInstance().getTripLocalIdByServerId(tripServerID);
				        if (localId != -1){
				            Trip localDBTrip = TripManager.getInstance().getFullTrip(localId);
			                t.setSyncDirtyFlags(localDBTrip.getSyncDirtyFlags());
			                t.setFlags(localDBTrip.getFlags());
				        }
						
						String err = null;
						// set meta data for trip
						if (saveToPhoneStorage)
						{
							// Zero dirty flags mark nothing to upload, and FLAG_UPLOADED marks the
							// copy as coming from the server.
							t.setSyncDirtyFlags(0);
							t.setFlag(Trip.FLAG_NO_GPS_DATA_PERSISTED, false);
							t.setFlag(Trip.FLAG_UPLOADED, true);
							
							if (localTripId != -1)
								t.setId(localTripId);						
						
							// set media data for pois
						    boolean success = getMediaData(t.getPoints());
						    // Media and custom map failures are each reported at once as an
						    // exception and are also collected in err for the final call. When
						    // both fail, the handler gets (ex1, null), then (ex2, null), then (t,
						    // "msg1\nmsg2").
						    if (callbackHandler != null && !success) {
						        WelvavexException ex = new WelvavexException(context.getString(R.string.error_fetching_media_msg));
						        callbackHandler.callbackAction(ex, null);
						        err = ex.getMessage(); // return errors to outside only if saving local copy is requested
						    }
						
						    success = getCustomMapsData(t.getCustomMaps());
						    if (callbackHandler != null && !success) {
						        WelvavexException ex = new WelvavexException(context.getString(R.string.error_fetching_custom_maps_msg));
						        callbackHandler.callbackAction(ex, null);
								if (err == null)
						            err = ex.getMessage(); // return errors to outside only if saving local copy is requested
								else
									err += "\n" + ex.getMessage();
						    }
						
						    // The mark is cleared here and again in finally; removing an id that
						    // is no longer in the Vector does nothing.
						    updateTripDownloadList(localTripId, false);					
	
						    TripManager.getInstance().saveTrip(t);						
						}
						
					    if (callbackHandler != null) {
					        callbackHandler.callbackAction(t, err);
					    }
					    
					}
					// The field is cleared only if it still holds this request, so a newer getTrip
					// started in the meantime keeps its own handle.
					if (getTrip == restAPIMethod){
						getTrip = null;
					}
				}finally{
					updateTripDownloadList(localTripId, false);
				}
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
		        
				try{
					if (callbackHandler != null && !restAPIMethod.isCanceled()) {
						callbackHandler.callbackAction(ex, "");
					}
					if (getTrip == restAPIMethod){
						getTrip = null;
					}
				}finally{
					updateTripDownloadList(localTripId, false);
				}
			}        
		};
     	
		// The trip is marked as downloading before the request starts, so isDownloadingTrip
		// reports true during it; with localTripId -1, the value -1 is marked.
		updateTripDownloadList(localTripId, true);
		
		getTrip = new GetTrip(listener, tripServerID);
		
		getTrip.execute(true);
	}

	public void cancelGettingTrip() {
		// Cancelling makes the listener skip its callback because isCanceled is true; the download
		// mark is removed here using the local id found from the request's server id.
		if(getTrip != null){
		    getTrip.cancel();		    
			updateTripDownloadList(((SQLiteTripManager)TripManager.getInstance()).getTripLocalIdByServerId(getTrip.getTripId()), false);
			getTrip = null;
		}
	}	
	
	/**
	 * Downloads the media of the given POIs.
	 * @return false if any media could not be downloaded
	 */
	private boolean getMediaData(Vector pois){
	    
	    // An AtomicBoolean lets the anonymous listeners clear the result. It starts as true, so an
	    // empty vector, or POIs without media, yields true.
	    final AtomicBoolean output = new AtomicBoolean(true);
	    
	    for (int i = 0; i < pois.size(); ++i) {
            final PointOfInterest poi = (PointOfInterest) pois.elementAt(i);
            if (poi.getMedia() != null) {
                final Media media = poi.getMedia();
                // The media is linked to its POI's local id before the download.
                media.setPoiId(poi.getId());
                GetMedia getMedia = new GetMedia(new RestAPISuccessFailureListener() {            
                    
                    @Override
                    public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                        GetMedia getMedia = (GetMedia) restAPIMethod;
                        // YouTube media carries no file. The response bytes, decoded with the
                        // platform default charset, are the video id, and the file name becomes
                        // the watch URL built from it.
                        if (media.getContentType() != null &&
                            media.getContentType().toLowerCase().contains("youtube")) {   
                                
                            byte[] utube_id = getMedia.getData();
                            if (utube_id != null) {
                                String utubeMediaID = new String(utube_id);
                                media.setYouTubeMediaID(utubeMediaID);
                                media.setFilename(YOUTUBE_URL + utubeMediaID);
                            }
                        } else {    
                            try {
                                InputStream is = getMedia.getDataStream();
                                
                                if (is != null)
                                {
                                    // make sure to close the stream to ensure that 
                                    // resources are released 
                                    try
                                    {
                                        // The stream is saved through MediaManager and closed in
                                        // finally. Any exception clears the file name and turns
                                        // the result to false.
                                        MediaManager.saveMediaDataStream(context, poi.getMedia(), is);
                                    }
                                    finally                        
                                    {
                                        is.close();
                                    }
                                }                     
                                
                            } catch (Exception e) {    
                                // pictures will not show up in UI if this happens
                                media.setFilename(null);
                                output.set(false);
                                e.printStackTrace();
                            } finally {
                                // A garbage collection is requested after every non-YouTube media
                                // item, whether it succeeded or failed.
                                System.gc();
                            }
                        }                    
                    }
                    
                    @Override
                    public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
                        Log.w("AOTM", "Error downloading media: " + ex);
                        // A request failure leaves the media's file name as it was and only turns
                        // the result to false.
                        output.set(false);
                    }
                },  media.getServerId(), 
                    media.getType(),
                    "Size640x480");
                
                // run synchronously so the result is known before returning
                getMedia.executeInCurrentThread();            
            }
        }
	    
	    return output.get();
	}
	
	private boolean getCustomMapsData(Vector cmaps){
        
        // Works like getMediaData for custom map files: null entries are skipped, every download
        // runs in the calling thread, and any failure turns the shared result to false.
        final AtomicBoolean output = new AtomicBoolean(true);
        
        for (int i = 0; i < cmaps.size(); ++i) {
            final CustomMap customMap = (CustomMap) cmaps.elementAt(i);
            if (customMap != null) {
                GetCustomMap getCustomMap = new GetCustomMap(new RestAPISuccessFailureListener() {            
                    
                    @Override
                    public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
                        GetCustomMap getCustomMap = (GetCustomMap) restAPIMethod;
                        try {
                            InputStream is = getCustomMap.getDataStream();
                            
                            if (is != null)
                            {
                                // make sure to close the stream to ensure that 
                                // resources are released 
                                try
                                {
                                	CustomMapManager.saveCustomMapDataStream(context, customMap, is);
                                }
                                finally                        
                                {
                                    is.close();
                                }
                            }                     
                            
                        } catch (Exception e) {
                            // On a save error the map loses its file name, and the result becomes
                            // false.
                            customMap.setFilename(null);
                            output.set(false);
                            e.printStackTrace();
                        } finally {
                            System.gc();
                        }                    
                    }
                    
                    @Override
                    public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
                        Log.w("AOTM", "Error downloading custom map: " + ex);
                        output.set(false);
                    }
                },  customMap.getServerId());
                
                // run synchronously so the result is known before returning
                getCustomMap.executeInCurrentThread();
            }
        }
        
        return output.get();
    }
	
    /**
     * Local ids of trips being downloaded by getTrip. A Vector allows duplicates, so two downloads
     * for the same id add it twice.
     */
    private Vector<Integer> currentlyDownloadingTripIds = new Vector<Integer>();
    
    public boolean isDownloadingTrip(int localTripId){
        return currentlyDownloadingTripIds.contains(localTripId);
    }
    
    /**
     * removeElement removes only the first occurrence, so if an id was added twice, one removal
     * leaves it reported as downloading.
     */
    private void updateTripDownloadList(int localTripId, boolean state){
        if (state){
            currentlyDownloadingTripIds.addElement(localTripId);
        } else {
            currentlyDownloadingTripIds.removeElement(localTripId);
        }
    }
    
    /**
     * Deletes a trip on the server.  The callback handler will be called when the operation is complete
     * @param callbackHandler
     * @param tripServerId -- The server based ID of the trip you are about to delete.
     */
    public void deleteTrip(final CallbackHandler callbackHandler, int tripServerId){
     	
     	// The handler receives (null, null) after a server deletion and (ex, null) on failure; no
     	// local row is changed here.
     	RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod restAPIMethod) {
				if (callbackHandler != null) {
					callbackHandler.callbackAction(null, null);
				}
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception ex) {
				if (callbackHandler != null) {
					callbackHandler.callbackAction(ex, null);
				}
			}        
		};
     	
		RestAPIMethod deleteTrip = new DeleteTrip(listener, tripServerId);

		deleteTrip.execute(false);
     }

	/**
	 * Shares the trip to Facebook or Twitter when either flag is set. Otherwise, if
	 * FLAG_SHARE_TRIP is set and FLAG_SHARE_NET is not, the trip is published with ShareTrip. Each
	 * success raises the revision by one, and failures are logged without aborting. When Facebook
	 * is configured, POI media marked for sharing is then posted.
	 */
	private final void shareWithNetworks(Trip trip, ArrayList<WelvavexException> problemLog){
	    if (trip.getFlag(Trip.FLAG_SHARE_FB) || trip.getFlag(Trip.FLAG_SHARE_TWITTER)) {			
			ShareTripWithNetworks shareTripWithNetworks = new ShareTripWithNetworks(null, trip);
			shareTripWithNetworks.execute(false);
			
			if (!shareTripWithNetworks.isFailed()){
				trip.incrementRevisionNumByOne();
			}
			else{
				Exception ex = shareTripWithNetworks.getException();
				Debug.debugWrite("AOTM:: Exception sharing trip with networks: " + ex);
				logProblem(problemLog, String.format(context.getString(R.string.error_trip_sync_social_network), trip.getName()), 
				        ex, false);
			}
		}	
        else if (!trip.getFlag(Trip.FLAG_SHARE_NET) && trip.getFlag(Trip.FLAG_SHARE_TRIP)) {
            // Plain publishing is used only when the social share flags are off.
            ShareTrip shareTrip = new ShareTrip(null, trip);
            shareTrip.execute(false);
            if (!shareTrip.isFailed()){
                trip.incrementRevisionNumByOne();
            }
            else{
                Exception ex = shareTrip.getException();
                Debug.debugWrite("AOTM:: Exception setting trip public on web: " + ex);
                logProblem(problemLog, String.format(context.getString(R.string.error_trip_sync_publish), trip.getName()), 
                        ex, false);
            }
        }
            
        if (ConfigurationManager.facebookSetup.get()) {
            // Each POI that has media, FLAG_PHOTO_SHARE set and FLAG_PHOTO_SHARED clear is posted
            // once; setting FLAG_PHOTO_SHARED after success stops later syncs from posting it
            // again.
            for (Object ppitr : trip.getPoints()) {

                PointOfInterest poi = (PointOfInterest) ppitr;  
                
                if(poi.getMedia() != null) {
                    if (poi.getFlag(PointOfInterest.FLAG_PHOTO_SHARE) &&
                            !poi.getFlag(PointOfInterest.FLAG_PHOTO_SHARED)) {
                        // POIs without a server id are skipped and keep their share request for a
                        // later sync.
                        if (poi.getServerId() != -1)
                        {
                            PostMediaToFacebook postMediaToFacebook = new PostMediaToFacebook
                                    (null, poi.getServerId(), poi.getMedia().getCustomMessage(), context.getString(R.string.app_name_internal));
                            postMediaToFacebook.execute(false);
                            if (!postMediaToFacebook.isFailed()){
                                poi.setFlag(PointOfInterest.FLAG_PHOTO_SHARED, true);
                                trip.incrementRevisionNumByOne();
                            }
                            else{
                                 Exception ex = postMediaToFacebook.getException();
                                 Debug.debugWrite("PostMediaToFacebook " + " with poiId = " + poi.getServerId() + " failed to post media to FB " + ex);
                                 logProblem(problemLog, String.format(context.getString(R.string.error_trip_sync_trophy_facebook), trip.getName()),
                                            ex, false);
                            }
                        }        	    		                
                    }
                }
            }
        }
        
	}
 
	private boolean isYouTubeUploadEnabled(){
		// A blank or whitespace-only account counts as no account. uploadToYouTube sets it to ""
		// after a credentials error, which turns this check off.
		return ConfigurationManager.selectedYouTubeAccnt.get().trim().length() > 0;
	}
	
	/**
	 * Orders POIs by their order in trip, for addElementSorted in updateLocalDB.
	 */
	public class OrderInTripComparator implements com.welvavex.mobile.util.Comparator {

		@Override
		public int compareTo(Object obj1, Object obj2) {
			// The difference of the two values gives the sign: orders 3 and 5 give -2, so 3 sorts
			// first.
			return ((PointOfInterest)obj1).getOrderInTrip() - ((PointOfInterest)obj2).getOrderInTrip();
		}
	}

 	    
 	   /**
 	    * Converts a string array to a printable version
 	    */
 	    public static String getStringForArray(String[] value)
 	    {
 	        // Joins the elements with ", ". For example {"a","b"} gives "a, b", an empty array
 	        // gives "", and a null array gives "null".
 	        StringBuilder output = new StringBuilder("");
 	        
 	        if (value != null)
 	        {
 	            boolean commaPrepend = false;
 	            for (String i : value)
 	            {
 	                if (commaPrepend) {
 	                    output.append(", ");
 	                } else {
 	                    commaPrepend = true;
 	                }
 	                
 	                output.append(i);
 	            }
 	        } else {
 	            output.append("null");
 	        }
 	        
 	        return output.toString();
 	    }
 	    
 	    /**
 	     * Converts a JAVA List into a printable version
 	     */
 	    public static String getStringForList(List<?> value)
 	    {
 	        // Joins the elements' toString values with ", ". For example [1, 2] gives "1, 2", an
 	        // empty list gives "", and a null list gives "null".
 	        StringBuilder output = new StringBuilder("");
 	        
 	        if (value != null)
 	        {
 	            boolean commaPrepend = false;
 	            for (Object i : value)
 	            {
 	                if (commaPrepend) {
 	                    output.append(", ");
 	                } else {
 	                    commaPrepend = true;
 	                }
 	                
 	                output.append(i.toString());
 	            }
 	        } else {
 	            output.append("null");
 	        }
 	        
 	        return output.toString();
 	    }

 	    /**
 	     * Uploads one video through AndroidYoutubeUploadHelper and blocks the calling thread until
 	     * its callback runs. It returns the video id, or an empty string when the upload failed;
 	     * failures are also logged in problemLog.
 	     */
 	    private String uploadToYouTube(String fileName, String contentType,
 	            String videoName, String videoDesc, double lat, double lng, ArrayList<WelvavexException> problemLog) throws WelvavexException
 	    {
 	        final StringBuffer  videoId = new StringBuffer();
 	        final Object lock = new Object();
 	        // A one-element array lets the anonymous callback set the flag; both sides read and
 	        // write it only while holding lock.
 	        final boolean[] done = new boolean[1];
 	        
 	        AndroidYoutubeUploadHelper ldr = new AndroidYoutubeUploadHelper(context, new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    Bundle data = msg.getData();
                    synchronized (lock) {
                        done[0] = true;
                        // On success the video id is appended to the buffer that is returned.
                        if (data.getBoolean("successful_"))
 	                    {
 	                        String vid = data.getString("video_id");
 	                        videoId.append(vid);
                        }
                        else
                        {
                            // when error occurs, collect and log it
                             int errcode = data.getInt("error_code");
                             // A failure logs its error code and adds a problem entry.
                             // ERROR_CODE_CREDENTIALS_REQUIRED also clears the selected account,
                             // which makes isYouTubeUploadEnabled return false for later media.
                             Log.i("AOTM", "AYouTubeUH error code = " + errcode);
                             WelvavexException ex = new WelvavexException(context.getString(R.string.error_code) + ": " + errcode);
                             logProblem(problemLog, String.format(context.getString(R.string.error_syncing_trips_msg_youtube), videoName), ex, false);
                             
 	                        if (errcode == AndroidYoutubeUploadHelper.ERROR_CODE_CREDENTIALS_REQUIRED){
 	                            ConfigurationManager.selectedYouTubeAccnt.set("");
 	                        }
 	                    }

 	                    // notify wakes the thread waiting below once done is set.
 	                    lock.notify();

                        return true;
                    }
                }
                
 	        });
            ldr.setVideoFile(new File(fileName));
            ldr.setContentType(contentType);
            ldr.setLocation(lat, lng);
            ldr.setTitle(videoName);
            ldr.setDescription(videoDesc);
            ldr.upload();
    
            synchronized (lock) {
                try {
                    // The loop checks done before each wait, so a callback that ran before this
                    // block does not leave the thread waiting, and spurious wakeups go back to
                    // waiting.
                    while (!done[0]) {
                        lock.wait(); // wait until upload completes
                    }
                } catch (InterruptedException e) {
                }
            }
            Log.v("AOTM", "videoId = " + videoId);
    
            // After an interrupt the wait ends early, and whatever id has been collected, possibly
            // an empty one, is returned.
            return videoId.toString();
 	    }
}
