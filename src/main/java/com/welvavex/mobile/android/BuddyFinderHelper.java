package com.welvavex.mobile.android;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Buddy finder: users who share a code see each other on the map. Under the code's node of the
 * realtime database each user keeps a feed (alias, latitude, longitude, updatedAt) keyed by the
 * Firebase auth id. The code, the custom auth token, the screen name and the age filter are
 * preferences (buddy_finder_*).
 */
public class BuddyFinderHelper implements LocationListener {

	/** The buddy finder database. */
	private static final String FIREBASE_URL = "https://buddy-finder.firebaseio.example";

	private static BuddyFinderHelper instance;

	private final SharedPreferences prefs;
	private String firebaseAuthId;
	/** Oldest buddy update shown, in milliseconds; -1 shows all. */
	private long updateFilter = -1;
	private ValueEventListener eventListener;
	private Firebase codeRef;

	private BuddyFinderHelper() {
		prefs = PreferenceManager.getDefaultSharedPreferences(WelvavexBaseApplication.getInstance());
	}

	public static synchronized BuddyFinderHelper getInstance() {
		if (instance == null) {
			instance = new BuddyFinderHelper();
		}
		return instance;
	}

	/** The shared code, or null when the user has none. */
	public String getActiveCode() {
		String code = prefs.getString(Constants.Pref.BUDDY_FINDER_CODE, null);
		return code == null || code.length() == 0 ? null : code;
	}

	public String getToken() {
		return prefs.getString(Constants.Pref.BUDDY_FINDER_FIREBASE_TOKEN, null);
	}

	/** The database node of the active code; null without a code or token. */
	public Firebase getCodeSpecificFirebaseRef() {
		String code = getActiveCode();
		if (code == null || getToken() == null) {
			return null;
		}
		Firebase.setAndroidContext(WelvavexBaseApplication.getInstance());
		return new Firebase(FIREBASE_URL).child(code);
	}

	public void setFirebaseAuthId(String firebaseAuthId) {
		this.firebaseAuthId = firebaseAuthId;
	}

	/** Reads the age filter; the preference holds minutes, -1 for all. */
	public void updateFilters() {
		long minutes = Long.parseLong(prefs.getString(Constants.Pref.BUDDY_FINDER_UPDATE_FILTER, "-1"));
		updateFilter = minutes < 0 ? -1 : minutes * 60000;
	}

	public long getUpdateFilter() {
		return updateFilter;
	}

	public void setEventListener(ValueEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/** Listens to the buddies of the code and starts sending the user's own position. */
	public void startLocationUpdate() {
		codeRef = getCodeSpecificFirebaseRef();
		if (codeRef == null) {
			return;
		}
		if (eventListener != null) {
			codeRef.addValueEventListener(eventListener);
		}
		LocationManager.addListener(this);
	}

	public void stopLocationUpdate() {
		LocationManager.removeListener(this);
		if (codeRef != null && eventListener != null) {
			codeRef.removeEventListener(eventListener);
		}
		codeRef = null;
	}

	@Override
	public void positionChanged(GpsFixData position) {
		if (codeRef == null || firebaseAuthId == null || position == null || position == GpsFixData.BAD_FIX) {
			return;
		}
		Map<String, Object> feed = new HashMap<String, Object>();
		feed.put("alias", prefs.getString(Constants.Pref.BUDDY_FINDER_SCREEN_NAME, ""));
		feed.put("latitude", position.getLatitude());
		feed.put("longitude", position.getLongitude());
		feed.put("updatedAt", System.currentTimeMillis());
		codeRef.child(firebaseAuthId).setValue(feed);
	}

	@Override
	public void gpsStatusChange(int status, long statusFlags) {
	}
}
