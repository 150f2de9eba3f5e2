package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Trip manager over a SQLite database. It reconciles local trips, tracks and custom maps with id
 * lists from the server. It builds its SQL by joining integer ids into IN lists.
 */
public class SQLiteTripManager extends TripManager {
	private SQLiteDatabase db;

	/**
	 * For one trip, deals with each local track whose server id is absent from tracksData. Dirty
	 * tracks not pending deletion are reset for a fresh upload. The rest are deleted, except the
	 * track being recorded.
	 */
	public void updateDBGivenTracksFoundOnServer(Vector<?> tracksData, int tripServerId) {
		//get the local ids of all tracks not found on the server
		ArrayList<Integer> dirtyTracksNotFoundOnServer = getIdsOfTracksNotFoundOnServer(tracksData, tripServerId);

		// An empty list means every local track was found on the server (or never uploaded), so
		// there is nothing to change.
		if (!dirtyTracksNotFoundOnServer.isEmpty()) {
			//find the tracks that need updated
			StringBuilder whereClause = new StringBuilder("dirty_flags != 0 AND to_delete = 0  AND _id IN (");
			for (int i = 0; i < dirtyTracksNotFoundOnServer.size(); i++) {
				if (i != 0) {
					whereClause.append(",").append(dirtyTracksNotFoundOnServer.get(i));
				}
				else {
					whereClause.append(dirtyTracksNotFoundOnServer.get(i));
				}
			}
			whereClause.append(")");
			Debug.debugWrite("SQLTM:: find tracks to reupload where " + whereClause);

			ArrayList<Integer> ids = new ArrayList<Integer>();
			Cursor cursor = null;
			try {
				// Picks, from the not-found ids, only rows with pending changes that are not
				// already queued for deletion.
				cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + whereClause.toString(), null);
				ids.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(0));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			//mark the dirty tracks so that they will be sync'd to the server again
			if (!ids.isEmpty()) {
				ContentValues values = new ContentValues(2);
				// All dirty bits are set, and server_id -1 with last_sync_index 0 makes the next
				// sync upload the row as new. The -1 also keeps the row out of later not-found
				// queries, which always exclude server_id -1.
				values.put("dirty_flags", Integer.MAX_VALUE);
				values.put("server_id", -1);
				values.put("last_sync_index", 0);
				
				// marked as dirty so we know to upload these tracks next time
				StringBuilder strWhereArgs = new StringBuilder("_id IN (");
				for (int i = 0; i < ids.size(); i++) {
					if (i != 0) {
						strWhereArgs.append(",").append(ids.get(i));
					}
					else {
						strWhereArgs.append(ids.get(i));
					}
				}
				strWhereArgs.append(")");
				Debug.debugWrite("SQLTM:: update tracks to reupload where " + strWhereArgs);

				//update the tracks that need to be resubmitted
				db.update("TRIP_DB4_TRACK_TABLE", values, strWhereArgs.toString(), null);
			}

			ArrayList<Integer> tracksToDelete = new ArrayList<Integer>();

			// This is -1 when nothing is recording.
			int trackRecordingId = getRecordingTrackId();

			//the track currently being recorded is never deleted, even if it's not found on the server
			if (ids.isEmpty()) {
				for (Integer dirtyTrackIdNotOnServer : dirtyTracksNotFoundOnServer) {
					if (!dirtyTrackIdNotOnServer.equals(trackRecordingId)) {
						tracksToDelete.add(dirtyTrackIdNotOnServer);
					}
				}
			}
			else {
				// Keeps only ids that were not just reset for upload; this is a linear scan per
				// id.
				for (Integer dirtyTrackIdNotOnServer : dirtyTracksNotFoundOnServer) {
					boolean found = false;
					for (Integer updatedTrackId : ids) {
						if (dirtyTrackIdNotOnServer.equals(updatedTrackId)) {
							found = true;
							break;
						}
					}

					if (!found && !dirtyTrackIdNotOnServer.equals(trackRecordingId)) {
						tracksToDelete.add(dirtyTrackIdNotOnServer);
					}
				}
			}

			if (!tracksToDelete.isEmpty()) {
				StringBuilder strWhereArgsDelete = new StringBuilder("_id IN (");
				for (int i = 0; i < tracksToDelete.size(); i++) {
					if (i != 0) {
						strWhereArgsDelete.append(",").append(tracksToDelete.get(i));
					}
					else {
						strWhereArgsDelete.append(tracksToDelete.get(i));
					}
				}
				strWhereArgsDelete.append(")");
				Debug.debugWrite("SQLTM:: delete tracks where " + strWhereArgsDelete);
				db.delete("TRIP_DB4_TRACK_TABLE", strWhereArgsDelete.toString(), null);
			}

		}
	}

	/**
	 * Returns the local _id of rows with trip_id equal to tripServerId whose server_id is not in
	 * tracksData. Every element must be a Track, or the cast throws.
	 */
	private ArrayList<Integer> getIdsOfTracksNotFoundOnServer(Vector<?> tracksData, int tripServerId) {
		StringBuilder strWhereArgs = new StringBuilder("trip_id = " + tripServerId + " AND server_id NOT IN (");
		for (int i = 0; i < tracksData.size(); i++) {
			strWhereArgs.append(((Track) tracksData.get(i)).getServerId()).append(",");
		}
		// The trailing -1 keeps the IN list non-empty and excludes never-uploaded rows. For
		// example, server ids 5 and 9 give "server_id NOT IN (5,9,-1)"; an empty vector gives "NOT
		// IN (-1)".
		strWhereArgs.append(-1);
		strWhereArgs.append(")");//-1 is guaranteed dirty tracks don't get nuked that haven't been uploaded yet
		Debug.debugWrite("SQLTM:: getIdsOfTracksNotFoundOnServer where " + strWhereArgs);

		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE " + strWhereArgs.toString(), null);
			ids.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ids;
	}

	/**
	 * Returns -1 unless a recorder exists, is recording, and has a current trip with a current
	 * track.
	 */
	private int getRecordingTrackId() {
		int trackRecordingId = -1;

		ActivityRecorder activityRecorder = WelvavexBaseApplication.getInstance().getActivityRecorder();
		if (activityRecorder != null && activityRecorder.isRecording()) {
			Trip currentTrip = activityRecorder.getCurrentTrip();
			if (currentTrip != null) {
				Track currentTrack = currentTrip.getCurrentTrack();
				if (currentTrack != null) {
					trackRecordingId = currentTrack.getId();
				}
			}
		}
		return trackRecordingId;
	}

	/**
	 * Same reconciliation as for tracks, but with no exemption. Every non-dirty custom map not on
	 * the server is deleted.
	 */
	public void updateDBGivenCustomMapsFoundOnServer(Vector<?> customMapsData, int tripServerId) {
		//get the local ids of all custom maps not found on the server
		ArrayList<Integer> dirtyCustomMapsNotFoundOnServer = getIdsOfCustomMapsNotFoundOnServer(customMapsData,
				tripServerId);

		if (!dirtyCustomMapsNotFoundOnServer.isEmpty()) {
			//find the custom maps that need updated
			StringBuilder whereClause = new StringBuilder("dirty_flags != 0 AND to_delete = 0  AND _id IN (");
			for (int i = 0; i < dirtyCustomMapsNotFoundOnServer.size(); i++) {
				if (i != 0) {
					whereClause.append(",").append(dirtyCustomMapsNotFoundOnServer.get(i));
				}
				else {
					whereClause.append(dirtyCustomMapsNotFoundOnServer.get(i));
				}
			}
			whereClause.append(")");
			Debug.debugWrite("SQLTM:: find custom maps to reupload where " + whereClause);

			ArrayList<Integer> ids = new ArrayList<Integer>();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT _id FROM TRIP_DB_CUSTOM_MAP_TABLE WHERE " + whereClause.toString(), null);
				ids.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(0));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			//mark the dirty custom maps so that they will be sync'd to the server again
			if (!ids.isEmpty()) {
				ContentValues values = new ContentValues(2);
				values.put("dirty_flags", Integer.MAX_VALUE);
				values.put("server_id", -1);
				values.put("last_sync_index", 0);
				
				StringBuilder strWhereArgs = new StringBuilder("_id IN (");
				for (int i = 0; i < ids.size(); i++) {
					if (i != 0) {
						strWhereArgs.append(",").append(ids.get(i));
					}
					else {
						strWhereArgs.append(ids.get(i));
					}
				}
				strWhereArgs.append(")");
				Debug.debugWrite("SQLTM:: update custom maps to reupload where " + strWhereArgs);

				//update the custom maps that need to be re-uploaded to the server
				db.update("TRIP_DB_CUSTOM_MAP_TABLE", values, strWhereArgs.toString(), null);
			}

			ArrayList<Integer> customMapsToDelete = new ArrayList<Integer>();

			if (ids.isEmpty()) {
				customMapsToDelete = dirtyCustomMapsNotFoundOnServer;
			}
			else {
				for (Integer dirtyCustomMapIdNotOnServer : dirtyCustomMapsNotFoundOnServer) {
					boolean found = false;
					for (Integer updatedCustomMapId : ids) {
						if (dirtyCustomMapIdNotOnServer.equals(updatedCustomMapId)) {
							found = true;
							break;
						}
					}

					if (!found) {
						customMapsToDelete.add(dirtyCustomMapIdNotOnServer);
					}
				}
			}

			if (!customMapsToDelete.isEmpty()) {
				StringBuilder strWhereArgsDelete = new StringBuilder("_id IN (");
				for (int i = 0; i < customMapsToDelete.size(); i++) {
					if (i != 0) {
						strWhereArgsDelete.append(",").append(customMapsToDelete.get(i));
					}
					else {
						strWhereArgsDelete.append(customMapsToDelete.get(i));
					}
				}
				strWhereArgsDelete.append(")");
				Debug.debugWrite("SQLTM:: delete custom maps where " + strWhereArgsDelete);

				//delete custom maps that are on the device but not on server
				db.delete("TRIP_DB_CUSTOM_MAP_TABLE", strWhereArgsDelete.toString(), null);
			}
		}
	}

	private ArrayList<Integer> getIdsOfCustomMapsNotFoundOnServer(Vector<?> customMapsData, int tripServerId) {
		StringBuilder strWhereArgs = new StringBuilder("trip_id = " + tripServerId + " AND server_id NOT IN (");
		for (int i = 0; i < customMapsData.size(); i++) {
			strWhereArgs.append(((CustomMap) customMapsData.get(i)).getServerId()).append(",");
		}
		strWhereArgs.append(-1);
		strWhereArgs.append(")");//-1 is guaranteed dirty custom maps don't get nuked that haven't been uploaded yet
		Debug.debugWrite("SQLTM:: getIdsOfCustomMapsNotFoundOnServer where " + strWhereArgs);

		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT _id FROM TRIP_DB_CUSTOM_MAP_TABLE WHERE " + strWhereArgs.toString(), null);
			ids.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Marks trips with a failed ServerId (-1) and at least one route for re-upload, marks local-only
	 * trips with pending changes for re-upload and deletes the remaining local-only trips.
	 * 
	 * @param allServerTrips			Trips that were found on the server
	 * @param allServerTeams			Teams that loaded during data load
	 */
	public void updateLocalTripsGivenAllServerTrips(Vector<Integer> allServerTrips, List<Team> allServerTeams) {
		// find trips where serverId == -1 and at least one route
		ArrayList<Integer> tripWithFailedSyncAndRoute = getIdsOfFailedTripsWithRoutes();
		// This runs before the not-found query, which skips trips with flag 18. So trips marked
		// here can never land in the delete list below.
		for (int i = 0; i < tripWithFailedSyncAndRoute.size(); i++) {
			//get the trip, set flag 18 and the dirty flags
			Trip trip = retrieveTrip(null, tripWithFailedSyncAndRoute.get(i), false, true);
			trip.setFlag(18, true);
			trip.setSyncDirtyFlags(Integer.MAX_VALUE);	//set all to be dirty
			saveTrip(trip);
		}

		//form a list of trips that are on device but not in list of server trips
		ArrayList<Integer> tripsOnlyOnDevice = getIdsOfTripsNotFoundOnServer(allServerTrips, allServerTeams);
		
		if (!tripsOnlyOnDevice.isEmpty()) {
			StringBuilder strQuery = new StringBuilder("SELECT _id, server_id FROM TRIP_DB4_TRIP_TABLE AS trp"
					+ " WHERE trp._id IN (");

			for (int i = 0; i < tripsOnlyOnDevice.size(); i++) {
				if (i != 0) {
					strQuery.append(",").append(tripsOnlyOnDevice.get(i));
				}
				else {
					strQuery.append(tripsOnlyOnDevice.get(i));
				}
			}

			//finish query
			strQuery.append(")");

			//fill list of trips that have changes to send
			strQuery.append(" AND trp.flags & " + getFlag(14) + " = 0");
			// A trip qualifies if its own row has dirty flags, or if a track, POI (data or media),
			// route or route point of it is dirty and not queued for deletion.
			strQuery.append(" AND (");
			strQuery.append("trp.dirty_flags != 0");
			strQuery.append(" OR trp._id IN (SELECT trk.trip_id FROM TRIP_DB4_TRACK_TABLE AS trk");
			strQuery.append(" WHERE trk.dirty_flags != 0 AND trk.to_delete = 0)");
			strQuery.append(" OR trp._id IN (SELECT p.trip_id FROM TRIP_DB4_POI_TABLE AS p");
			strQuery.append(" WHERE (p.dirty_flags != 0 OR p.dirty_flags_media != 0) AND p.to_delete = 0)");
			strQuery.append(" OR trp._id IN (SELECT r.trip_id FROM TRIP_DB_ROUTE_TABLE AS r");
			strQuery.append(" WHERE (r.dirty_flags != 0 AND r.to_delete = 0)");
			strQuery.append(" OR r._id IN (SELECT rp.route_id FROM TRIP_DB_ROUTEPOINT_TABLE AS rp");
			strQuery.append(" WHERE rp.dirty_flags != 0 AND rp.to_delete = 0)");
			strQuery.append(" OR trp._id IN (SELECT cmap.trip_id FROM TRIP_DB_CUSTOM_MAP_TABLE AS cmap");
			strQuery.append(" WHERE cmap.dirty_flags != 0 AND cmap.to_delete = 0)");
			strQuery.append(")").append(")");

			Debug.debugWrite("SQLTM:: Get trips to reupload where clause: " + strQuery);

			ArrayList<Integer> tripsWithTrackOrRoute = new ArrayList<Integer>();
			Cursor cursor = null;
			try	{
				cursor = db.rawQuery(strQuery.toString(), null);
				tripsWithTrackOrRoute.ensureCapacity(cursor.getCount());
				while (cursor.moveToNext()) {
					tripsWithTrackOrRoute.add(cursor.getInt(0));
				}
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// Setting flag 18 and all dirty bits queues these trips for re-upload. The loop below
			// then leaves them out of the deletion.
			for (int i = 0; i < tripsWithTrackOrRoute.size(); i++) {
				//get the trip, set flag 18 and the dirty flags
				Trip trip = retrieveTrip(null, tripsWithTrackOrRoute.get(i), false, true);
				trip.setFlag(18, true);
				trip.setSyncDirtyFlags(Integer.MAX_VALUE);	//set all to be dirty
				saveTrip(trip);
			}

			//...and delete all trips not processed
			ArrayList<Integer> tripToDelete = new ArrayList<Integer>();
			
			// If nothing qualified for re-upload, every device-only trip is deleted.
			if (tripsWithTrackOrRoute.isEmpty()) {
				tripToDelete = tripsOnlyOnDevice;
			}
			else {
				for (Integer dirtyTripIdNotOnServer : tripsOnlyOnDevice) {
					boolean found = false;
					for (Integer updatedTrackId : tripsWithTrackOrRoute) {
						if (dirtyTripIdNotOnServer.equals(updatedTrackId)) {
							found = true;
							break;
						}
					}

					if (!found) {
						tripToDelete.add(dirtyTripIdNotOnServer);
					}
				}
			}

			for (Integer integer : tripToDelete) {
				// The listener is told only when a row was actually removed.
				if (db.delete("TRIP_DB4_TRIP_TABLE", "_id = ?", new String[] { integer.toString() }) > 0) {
					notifyTripDeletion(integer, true);
				}
			}
		}
	}

	/**
	 * To get all the trips that are on the device but not in the list of trips sent from the server.
	 * @param tripsData					Trips sent from the server
	 * @param allServerTeams			Teams that loaded during data load
	 * @return 							List of trips that are not found in trips sent from the server
	 */
	private ArrayList<Integer> getIdsOfTripsNotFoundOnServer(Vector<Integer> tripsData, List<Team> allServerTeams) {
		// Returns local _id values of trips whose server id is absent from tripsData and which
		// lack flag 18. When teams are given, results are limited to the user's personal trips and
		// trips of those teams.
		ArrayList<Integer> releventTripIds = new ArrayList<Integer>();

		// A null team list counts as no teams, and then the team and owner filter is left out
		// entirely.
		int teamCount = (allServerTeams == null ? 0 : allServerTeams.size());
		int tripsDataCount = tripsData.size();

		//select local trips whose server id is not in the list of server trips
		StringBuilder strQuery = new StringBuilder("SELECT _id FROM TRIP_DB4_TRIP_TABLE AS trp WHERE server_id NOT IN (");

		for (int i = 0; i < tripsDataCount; i++) {
			if (i != 0) {
				strQuery.append(",");
			}
			strQuery.append(tripsData.get(i));
		}

		if (!tripsData.isEmpty()) {
			strQuery.append(",");
		}
		
		// For example, trips 12 and 40 give "server_id NOT IN (12,40,-1)". Rows still at -1, never
		// uploaded, are never returned.
		strQuery.append(-1).append(")");	//-1 is guaranteed dirty trips don't get nuked that haven't been uploaded yet
		
		//only check trips that don't have flag 18 set
		strQuery.append(" AND flags & " + getFlag(18) + " = 0");
		
		//use the team server ids to build string if they aren't null
		if (teamCount > 0) {
			// For example, teams 3 and 7 give "AND (((team_server_id IS NULL OR team_server_id =
			// -1) AND owner_id = <user>) OR team_server_id IN (3,7))".
			strQuery.append(" AND (((team_server_id IS NULL");
			strQuery.append(" OR team_server_id = -1");
			strQuery.append(") AND owner_id = " + ConfigurationManager.userId.get());
			strQuery.append(") OR team_server_id IN (");

			for (int i = 0; i < teamCount; i++) {
				if (i != 0) {
					strQuery.append(",");
				}
				strQuery.append(allServerTeams.get(i).getServerId());
			}

			strQuery.append("))");
		}

		Debug.debugWrite("SQLTM:: Get trips that are not found on server: " + strQuery);

		Cursor cursor = null;
		try	{
			cursor = db.rawQuery(strQuery.toString(), null);
			releventTripIds.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				releventTripIds.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null){
				cursor.close();
			}
		}

		return releventTripIds;
	}

	/**
	 * To get a list of trips that failed to complete sync to the server (server id -1) and have at least one route.
	 * @return 			A list of all failed trips with at least one route.
	 */
	private ArrayList<Integer> getIdsOfFailedTripsWithRoutes() {
		ArrayList<Integer> ids = new ArrayList<Integer>();

		// A trip matches when any route row carries its _id as trip_id.
		StringBuilder strQuery = new StringBuilder("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE server_id = -1");
		strQuery.append(" AND _id IN ( SELECT trip_id FROM TRIP_DB_ROUTE_TABLE)");

		Debug.debugWrite("SQLTM:: Get trips with serverId -1 and has at least one route: " + strQuery);

		Cursor cursor = null;
		try	{
			cursor = db.rawQuery(strQuery.toString(), null);
			ids.ensureCapacity(cursor.getCount());
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		}
		finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return ids;
	}

	/**
	 * Deletes the given Trips that have flag 14 set.
	 * 
	 * @param allServerTrips the ids of the trips to check.
	 */
	public final void removeTripsMarkedForDeletion(Vector<Integer> allServerTrips) {
		// An empty vector deletes nothing. The ids are matched against the local _id column.
		if (allServerTrips.size() > 0) {
			// A trip matches only when the flag 14 bit is set: masking with the bit must give the
			// bit back.
			String strWhereClause = "flags & " + getFlag(14) + " = " + getFlag(14);
			strWhereClause += " AND _id IN (";
			for (int i = 0; i < allServerTrips.size(); i++) {
				if (i != 0) {
					strWhereClause += ", ";
				}
				strWhereClause += allServerTrips.get(i).toString();
			}
			strWhereClause += ")";
	
			db.delete("TRIP_DB4_TRIP_TABLE", strWhereClause, null);
		}
	}
	
	@Override
	public boolean exists(int serverId) {
		String query = "SELECT EXISTS (SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE server_id = " + serverId + ")";
				
		Cursor cursor = null;
		boolean exists;
		try {
			cursor = db.rawQuery(query, null);
			
			// EXISTS always yields one row holding 0 or 1. The moveToFirst guard makes a missing
			// row read as false.
			exists = cursor.moveToFirst() && (cursor.getInt(0) == 1);
		}
		finally {
			if (cursor != null) 
				cursor.close();
		}
		return exists;
	}
	
	public boolean exists(long ownerId, int productId){
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE owner_id = "+ownerId+" AND product_id = "+productId, null);
			// True when at least one trip has this owner and product.
			return cursor.getCount()>0;
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
	}
	
	public boolean isDifferentThanLocal(int serverId, int revisionNum) {
		// Returns false when no trip has this server id, and true only when one exists with a
		// different revision.
		String query = "SELECT EXISTS (SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE server_id = " + serverId + " AND " + revisionNum  + " != revision_num)";
				
		Cursor cursor = null;
		boolean differences;
		try {
			cursor = db.rawQuery(query, null);
			
			differences = cursor.moveToFirst() && (cursor.getInt(0) == 1);
		}
		finally {
			if (cursor != null) 
				cursor.close();
		}
		return differences;
	}
	
	/**
	 * Returns an array of Trip Ids where the indicated flags match.
	 * 
	 * @param flags             the array of flags.  Each row in the array should contain two elements,
	 *                          the first being the flag column key, the second being a 0 (indicating must be false) or 1 (indicating must be true)
	 * @return                  the array of trip identifiers.
	 */
	@Override
	public int[] getTripIdsByFlags(int[][] flags) {
		// setup the selection string
		String query = "SELECT _id FROM TRIP_DB4_TRIP_TABLE";
		
		for (int i = 0; i < flags.length; i++) {
			if (i == 0) {
				query += " WHERE ";
			}
			else {
				query += " AND ";
			}
			
			query += "flags & " + getFlag(flags[i][0]);
			
			// check if bit is zero
			if (flags[i][1] == 0) {
				query += " = 0";
			}
			// check if bit is one
			else if (flags[i][1] == 1) {
				query += " = " + getFlag(flags[i][0]);
			}
		}
		query += ";"; 
		
		int[] result;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			// The array is sized from the row count, so every slot is filled.
			result = new int[cursor.getCount()];
			int counter = 0;
			while (cursor.moveToNext()) {
				result[counter] = cursor.getInt(0);
				counter++;
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}
	
	@Override
	public InputStream getMedia(int mediaId){
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT file_name FROM TRIP_DB4_POI_TABLE WHERE _id = "+mediaId, null);
			if (cursor.moveToFirst()){
				try {
					return getFileFromInternalStorage(cursor.getString(0));
				} catch (Exception e) {
					Debug.debugWrite("SQLiteTM:: exception getting media: "+e);
				}
			}
		} finally {
			if (cursor!=null){
				cursor.close();
			}
		}
		return null;
	}
	
	@Override
	public void saveThumbnail(byte[] data, int mapIndex, int surfaceIndex, int tileIndex) {
		insertOrUpdateThumbnail(data, mapIndex, surfaceIndex, tileIndex);
	}
	
}
