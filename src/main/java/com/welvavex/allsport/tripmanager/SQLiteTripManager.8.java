package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps tracks and their points in SQLite. Insert statements are compiled on first use and reused,
 * each guarded by its own lock.
 */
public class SQLiteTripManager extends TripManager
{
	private final Object insertTrackLock = new Object();
	private final Object insertTrackPointLock = new Object();

	private SQLiteDatabase db;

	private SQLiteStatement insertTrack;
	private SQLiteStatement insertTrackPoint;

	// Tracks

	private final int insertTrack(final Track track, final long parentId)
	{
		if (track.isDeletedOnWeb())
		{
			// Don't save tracks deleted on the web
			Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
		    " was deleted and will not be inserted to local DB");
			return 2;
		}

		// The lock covers both the lazy compile and the use of the shared statement.
		// insertTrackPointLock is taken while this lock is held, so any code holding both must
		// take them in this order.
		synchronized (insertTrackLock)
		{
			if (insertTrack == null)
			{
				this.insertTrack = db.compileStatement("INSERT INTO " +
							"TRIP_DB4_TRACK_TABLE" +
							" ( _id," +
							"trip_id," +
							"name," +
							"desc," +
							"distance," +
							"total_time," +
							"calories," +
							"resting_time," +
							"unaccounted_time," +
							"active_distance," +
							"point_deduction_applied," +
							"to_delete," +
							"server_id," +
							"dirty_flags," +
							"last_sync_index," +
							"guid_string)" + 
							" VALUES (?, ?, ?, ?, ?, " +
							"  ?, ?, ?, ?, ?, " + 
							"  ?, ?, ?, ?, ?, " +
							" ?);");
			}

			// A server id of -1 marks a track never synced, so it skips the duplicate check. A
			// known server id already stored under the same trip returns 0 without inserting.
			if (track.getServerId() != -1 && isSameServerIDPresent(parentId, track.getServerId(), "TRIP_DB4_TRACK_TABLE"))
			{
				return 0;
			}
			
			// A null _id lets SQLite assign the row id, read back from executeInsert.
			this.insertTrack.bindNull(1);
			this.insertTrack.bindLong(2, parentId);
			if (track.getName() != null)
				this.insertTrack.bindString(3, track.getName());
			else
				this.insertTrack.bindNull(3);
			if (track.getDescription() != null)
				this.insertTrack.bindString(4, track.getDescription());
			else
				this.insertTrack.bindNull(4);					
			this.insertTrack.bindDouble(5, track.getDistance());
			this.insertTrack.bindLong(6, track.getTotalTime());
			this.insertTrack.bindLong(7, track.getCalories());
			this.insertTrack.bindLong(8, track.getRestingTime());
			this.insertTrack.bindLong(9, track.getUnaccountedTime());
			this.insertTrack.bindDouble(10, track.getActiveDistance());
			this.insertTrack.bindLong(11, (track.isPointReductionApplied() ? 1 : 0));
			this.insertTrack.bindLong(12, (track.isToDelete() ? 1 : 0));
			this.insertTrack.bindLong(13, track.getServerId());
			this.insertTrack.bindLong(14, track.getSyncDirtyFlags());
			this.insertTrack.bindLong(15, track.getNextPointToSyncIdx());
			if (track.getGUIDString() != null)
				this.insertTrack.bindString(16, track.getGUIDString());
			else
				this.insertTrack.bindNull(16);				
			long retId = this.insertTrack.executeInsert();
			// The compiled statement is reused for every track, so bindings are cleared to keep
			// the next insert from inheriting values.
			this.insertTrack.clearBindings();
			
			if (retId != -1)
			{
				track.setId((int)retId);
				track.onSavedToLocalStorage();

				// Save points
				Vector<GpsPosition> positions = track.getPositions();
				// New points are numbered after the highest order already stored for this track
				// id.
				long order = getNextOrderInTrack((int)retId);
				for (int i = 0; i < positions.size(); ++i)
				{
					insertTrackPoint(positions.elementAt(i), order++, retId);
				}
				// With no positions this stores -1, meaning nothing saved.
				track.setLastSavedPositionIdx(positions.size() - 1);

				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" has been inserted to DB for trip " + parentId);

				return 3;
			}
			else
			{
				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" could NOT be inserted to DB for trip " + parentId);
				
				return 0;
			}
		}		
	}
	
	// TrackPoints
	
	private final void insertTrackPoint(GpsPosition trackPoint, long order, long trackId)
	{
		synchronized (insertTrackPointLock)
		{
			Debug.debugWrite("SQLTM:: insertTrackPoint track_id=" + trackId + ", order=" + order);
			if (insertTrackPoint == null)
			{
				this.insertTrackPoint = db.compileStatement("INSERT INTO " +
					"TRIP_DB4_TRACKPOINT_TABLE" +
					" ( _id," +
					"track_id," +
					"type," +
					"timestamp," +
					"latitude," +
					"longitude," +
					"altitude," +
					"speed," +
					"nav_action_id," +
					"nav_label," +
					"zoom_level," +
					"order_in_track," +
					"mode," +
					"accuracy)" + 
					" VALUES (?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?, " + 
					"?, ?, ?, ?);");
			}
			
			
			this.insertTrackPoint.bindNull(1);
			this.insertTrackPoint.bindLong(2, trackId);
			this.insertTrackPoint.bindLong(3, trackPoint.getType());
			GpsFixData gpsData = trackPoint.getGpsFixData();
			this.insertTrackPoint.bindLong(4, gpsData.getSystemTimestamp());
			this.insertTrackPoint.bindDouble(5, gpsData.getLatitude());
			this.insertTrackPoint.bindDouble(6, gpsData.getLongitude());
			// Altitude is stored as the long from Serialization.serializeDistance, or NULL when
			// the fix has none.
			if (gpsData.isAltitudeAvailable())
				this.insertTrackPoint.bindLong(7, Serialization.serializeDistance(gpsData.getAltitude()));
			else
				this.insertTrackPoint.bindNull(7);
			this.insertTrackPoint.bindDouble(8, gpsData.getSpeed());
			if (trackPoint.getNavAction() != null)
				this.insertTrackPoint.bindString(9, trackPoint.getNavAction());
			else
				this.insertTrackPoint.bindNull(9);
			if (trackPoint.getNavLabel() != null)
				this.insertTrackPoint.bindString(10, trackPoint.getNavLabel());
			else
				this.insertTrackPoint.bindNull(10);
			this.insertTrackPoint.bindLong(11, trackPoint.getZoomLevel());
			this.insertTrackPoint.bindLong(12, order);
			// Mode and accuracy are written together or both left NULL.
			if (trackPoint.getPrecisionLocation() != null)
			{
				this.insertTrackPoint.bindLong(13, trackPoint.getPrecisionLocation().getMode());
				this.insertTrackPoint.bindDouble(14, trackPoint.getPrecisionLocation().getAccuracy());
			}
			else
			{
				this.insertTrackPoint.bindNull(13);
				this.insertTrackPoint.bindNull(14);
			}
			
	        // A failed point is logged and skipped so the rest of the track still saves. The
	        // finally clears the bindings whatever the outcome.
	        try
	        {
	        	insertTrackPoint.executeInsert();
	        }
	        catch(Exception e)
	        {
	        	Log.w("SqliteTM", "Error inserting trackpoint(order="+order+") of track(id="+trackId+").");
	        	e.printStackTrace();
	        }
	        finally
	        {
				insertTrackPoint.clearBindings();
	        }
		}
	}
	
	private final long getNextOrderInTrack(int trackId)
	{
		// MAX over no rows still yields a single row holding NULL.
		Cursor cursor = db.rawQuery("SELECT MAX(order_in_track) FROM " + "TRIP_DB4_TRACKPOINT_TABLE" +
				" WHERE " +	"track_id" + " = " +  trackId, null);
		try
		{
			if (cursor.moveToFirst())
			{
				return cursor.getLong(0) + 1;
			}
			else
			{
				return 1;
			}
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Held under the track's write lock. Returns 2 if the track was deleted on the web (removed
	 * locally), 1 if anything was saved, else 0.
	 */
	public final int updateTrack(Track track)
	{
		track.writeLock();
		try
		{
			if (track.isDeletedOnWeb())
			{
				// Delete the track locally
				deleteTrack(track.getId());

				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" was deleted on web and from local DB");
				
				return 2;
			}
	
			int retStatus = 0;
			boolean retEvaluated = false;
			
			// Save the non-point data if needed
			if (track.needsSavingToLocalStorage())
			{
				// Only fields flagged as needing a save are written; the capacity is just an
				// initial size.
				ContentValues updateTrack = new ContentValues(30);
				if (track.needsSavingName())
				{
					if (track.getName() != null)
						updateTrack.put("name", track.getName());
					else
						updateTrack.putNull("name");
				}
				if (track.needsSavingDescription())
				{
					if (track.getDescription() != null)
						updateTrack.put("desc", track.getDescription());
					else
						updateTrack.putNull("desc");
				}
				if (track.needsSavingDistance())
					updateTrack.put("distance", track.getDistance());
				if (track.needsSavingTotalTime())
					updateTrack.put("total_time", track.getTotalTime());
				if (track.needsSavingCals())
					updateTrack.put("calories", track.getCalories());
				if (track.needsSavingRestingTime())
					updateTrack.put("resting_time", track.getRestingTime());
				if (track.needsSavingUnccntTime())
					updateTrack.put("unaccounted_time", track.getUnaccountedTime());
				if (track.needsSavingActiveDist())
					updateTrack.put("active_distance", track.getActiveDistance());
				if (track.needsSavingPntReductionAppliedFlag())
					updateTrack.put("point_deduction_applied", (track.isPointReductionApplied() ? 1 : 0));
				if (track.needsSavingToDeleteFlag())
					updateTrack.put("to_delete", (track.isToDelete() ? 1 : 0));
				if (track.needsSavingServerId())
					updateTrack.put("server_id", track.getServerId());
				if (track.needsSavingSyncDirtyFlags())
					updateTrack.put("dirty_flags", track.getSyncDirtyFlags());
				if (track.needsSavingNextPntToSyncIdx())
					updateTrack.put("last_sync_index", track.getNextPointToSyncIdx());
				if (track.needsSavingGUIDString())
				{
					if (track.getGUIDString() != null)
						updateTrack.put("guid_string", track.getGUIDString());
					else
						updateTrack.putNull("guid_string");
				}
				
				// When zero rows match the id, the point data is skipped too and the method
				// returns 0.
				if (db.update("TRIP_DB4_TRACK_TABLE", updateTrack, "_id" + " = ?", 
						new String[]{Integer.toString(track.getId())}) > 0)
				{
					retStatus = 1;
					track.onSavedToLocalStorage();
				}
				else
				{
					// The update failed, so the points are not saved either
					retEvaluated = true;
				}
			}
	
			// Save the points if needed
			if (!retEvaluated)
			{
				// Delete old points if needed
				int deleteCount = 0;
				// Changed GPS data drops every stored point and marks no position as saved, so the
				// points are rewritten rather than appended.
				if (track.isGpsDataChanged())
				{
					track.setGpsDataChanged(false);
					deleteCount = deleteGpsPointsOfTrack(track.getId());
					track.setLastSavedPositionIdx(-1);
				}
	
				// Save new points
				Vector<GpsPosition> positions = track.getPositions();
				// The order is read after the optional delete above, so after a full rewrite
				// numbering restarts from the table's new maximum.
				long order = getNextOrderInTrack(track.getId());
				int counterStart = track.getNextPositionIdxToSave();
				int counterEnd = positions.size();
				for (int i = counterStart; i < counterEnd; ++i)
				{
					insertTrackPoint(positions.elementAt(i), order++, track.getId());
				}
				track.setLastSavedPositionIdx(counterEnd - 1);
				// Returns 1 if any row was written or deleted. It returns 0 when only the
				// unchanged points path ran with nothing new.
				if (deleteCount > 0 || (counterStart < counterEnd))
				{
					retStatus = 1;
				}
	
				// Debug
				Debug.debugWrite("SQLTM:: Track w/ id " + track.getId() + " - sid " + track.getServerId() + 
						" has been updated in DB");
			}
	
			return retStatus;
		}
		finally
		{
			track.writeUnlock();
		}
	}

	public final void deleteTrack(int trackId)
	{
		db.delete("TRIP_DB4_TRACK_TABLE", 
				  "_id" + " = " + trackId,
				  null);
	}

	private final int deleteGpsPointsOfTrack(int trackId)
	{
		return db.delete("TRIP_DB4_TRACKPOINT_TABLE", 
						 "track_id" + " = " + trackId,
						 null);
	}

	/**
	 * With an empty list SQLite reads "NOT IN ()" as true, so every track of the trip is deleted.
	 * Only the track table is touched here; trackpoint rows are not removed.
	 */
	public final void deleteTracksNotInSet(ArrayList<Integer> serverIds, int tripId)
	{
		// First create the where phrase for the removal
		String where = "trip_id" + " = " + tripId +
					   " AND " +
					   "server_id" +
					   " NOT IN (";
		
		for (int i = 0; i < serverIds.size(); ++i)
		{
			if (i != 0)
			{
				where = where + ", ";
			}
			where = where + ((Integer)(serverIds.get(i))).toString();
		}
		where = where + ")";
		Debug.debugWrite("SQLTM:: deleteTracksNotInSet where "+where);
		
		db.delete("TRIP_DB4_TRACK_TABLE", 
				  where,
				  null);
	}

	/**
	 * Returns server ids of the trip's tracks with nonzero dirty flags and to_delete = 0, minus
	 * the given ids. An empty list excludes nothing.
	 */
	public final ArrayList<Integer> getModifiedTrackServerIdsNotInSet(ArrayList<Integer> tracksToExclude, int parentId)
	{
		// First create the where phrase for the query
		String where = "trip_id" + " = " + parentId +
					   " AND " +
					   "dirty_flags" +
			  		   " != 0 AND " +
			  		   "to_delete" +
			  		   " = 0 " + 
					   " AND " +
					   "server_id" +
					   " NOT IN (";
		
		for (int i = 0; i < tracksToExclude.size(); ++i)
		{
			if (i != 0)
			{
				where = where + ", ";
			}
			where = where + ((Integer)(tracksToExclude.get(i))).toString();
		}
		where = where + ")";
		Debug.debugWrite("SQLTM:: getModifiedTrackServerIdsNotInSet where "+where);

		// Get the server ids
		String querySting = "SELECT " +
				"server_id" + 
				" FROM " +
				"TRIP_DB4_TRACK_TABLE" + 
				" WHERE " + where; 
		Cursor cursor = db.rawQuery(querySting, null);
		ArrayList<Integer> retVal = new ArrayList<Integer>(cursor.getCount());
		try
		{
			while (cursor.moveToNext())
			{
				retVal.add(Integer.valueOf(cursor.getInt(0)));
			}			
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		// Return
		return retVal;
	}

	/**
	 * With an empty list "IN ()" matches nothing. Matching tracks get server id -1, which
	 * insertTrack treats as "not yet on the server", and every bit of dirty_flags but the sign bit
	 * set.
	 */
	public final void prepareTracksForUpload(ArrayList<Integer> serverIds)
	{
		ContentValues updateValues = new ContentValues(1);
		updateValues.put("dirty_flags", Integer.MAX_VALUE);
		updateValues.put("server_id", -1);
		
		// First create the where phrase for the update
		String where = "server_id" +
			  		   " IN (";
		for (int i = 0; i < serverIds.size(); ++i)
		{
			if (i != 0)
			{
				where = where + ", ";
			}
			where = where + ((Integer)(serverIds.get(i))).toString();
		}
		where = where + ")";
		
		db.update("TRIP_DB4_TRACK_TABLE", updateValues, where, null);
	}

	// Trips
	
	public final Object getAllTripsByTypeCursor(int act_type,int owerid)
	{
		String query =  "SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE " + 
						  "activity" + " = " + act_type +
					    " AND " +
						  "owner_id" + " = " + owerid +
			    		" AND " +
			    		  "flags" + " & " + getFlag(14) + " = 0" +
			    		" AND " +
			    		  "flags" + " & " + getFlag(15) + " = 0" +
						" ORDER BY " +
						  "timestamp" + " DESC";
		return db.rawQuery(query, null);		    
	}
	
	public final Cursor getAllTripsBetweenInterval(int act_type,int owerid, long startinterval, long endinterval)
	{
		String query =  "SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE " + 
						  "activity" + " = " + act_type +
					    " AND " +
						  "owner_id" + " = " + owerid +
			    		" AND " +
			    		  "flags" + " & " + getFlag(14) + " = 0" +
			    		" AND " +
			    		  "flags" + " & " + getFlag(15) + " = 0" +
		                " AND " +
		                  "timestamp" + " BETWEEN " + startinterval + " AND " + endinterval +
						" ORDER BY " +
						  "timestamp" + " DESC";
		return db.rawQuery(query, null);		        
	}
	
	public final Object getAllTripsByTypeCursorForCabelas(int act_type)
	{
		return getAllTripsByTypeCursorForCabelas(act_type,"timestamp",false,false);
	}

	// Trips of the given owner with their media count; cabelasMiga selects local or non-local trips
	public final Cursor getAllTripsByTypeCursorForCabelas(int act_type,String sortByCol,boolean isAscendingOrder, boolean cabelasMiga )
	{
		String query = "SELECT T._id as _id , T.name as name  , T.timestamp as timestamp "+
		",  IFNULL(P.mc , 0)  as mediacount "+
		",  T.animal_name"+
		", T.flags"+
		" FROM TRIP_DB4_TRIP_TABLE as T  "+
		" LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM TRIP_DB4_POI_TABLE WHERE  has_media=1  GROUP BY trip_id) "+
		" as P ON "+
		" T._id= P.trip_id"+
		" WHERE owner_id="+act_type+
		" AND T.flags & "+getFlag(14)+" = 0" +
		" AND T.flags & "+getFlag(15)+" = 0"+
		" AND T.flags"+((cabelasMiga==true)?(" & "+getFlag(10) + " = "+ getFlag(10)) : (" & "+getFlag(10) + " = 0"))+
		" ORDER BY T."+sortByCol +" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}
	
	/**
	 * showOnlyPromo asks for flag bit 15 set instead of clear. sortByCol goes into the SQL as is.
	 */
	public final Cursor getMyTrips(int actType,String sortByCol,boolean isAscendingOrder,boolean showOnlyPromo,boolean showOnlyLocalTrips )
	{
		String query =  "SELECT _id, name, timestamp, flags" + 
						" FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE "+ "owner_id"+"="+actType+
						" AND " +
								  "flags" + " & " + getFlag(14) + " = 0" +
								" AND " +
								  "flags" + " & " + getFlag(15) + " = " + 
								        ((showOnlyPromo) ? (getFlag(15)) : ("0")) + 
						" AND " +
							      "flags" + ((showOnlyLocalTrips ) ?
								    (" & " + getFlag(10) + " = " + getFlag(10))
								    : " & " + getFlag(10) + " = 0") +  
								
						" ORDER BY " +
						  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}

	// Trips of the given owner that belong to no team
	public final Cursor getMyTrips(int actType,String sortByCol,boolean isAscendingOrder,boolean showOnlyPromo )
	{
		return getMyTrips(Integer.valueOf(actType), sortByCol, isAscendingOrder, showOnlyPromo, null);
	}

	// Trips filtered by owner and/or team; with only an owner, trips without a team are returned
	public final Cursor getMyTrips(Integer actType,String sortByCol,boolean isAscendingOrder,boolean showOnlyPromo, Integer team_server_id )
	{
		String query =  "SELECT _id, name, timestamp, flags" + 
						" FROM " + "TRIP_DB4_TRIP_TABLE" + 
						" WHERE "+ 
						      ((actType != null) ? ("owner_id"+"="+actType) : ("")) + 
						      ((team_server_id != null ) ? 
						      		     (((actType != null) ? (" AND " ) :("")) + "team_server_id" + " = " + team_server_id) 
						      	       : ((actType != null ) ? (" AND (team_server_id IS NULL OR team_server_id = -1)") : (""))) +  							
							   ((actType != null || team_server_id != null) ? " AND " : "" ) +
								  "flags" + " & " + getFlag(14) + " = 0" +
								" AND " +
								  "flags" + " & " + getFlag(15) + " = " + 
								        ((showOnlyPromo) ? (getFlag(15)) : ("0")) + 
						" ORDER BY " +
						  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}

	/**
	 * The IN clause is closed and used only when the user has teams. Without teams only the owner
	 * match applies.
	 */
	public final Cursor getMyTripsAndTeamsTrips(int actType,String sortByCol,boolean isAscendingOrder, boolean showOnlyPromoTrips)
	{
		// Get all the teams for the specific user for populating the other query part
		ArrayList<Team> teamList = getTeamsForUser(actType);
		
		// Query the specific trips for the user/user team combinations
		StringBuilder build = new StringBuilder();
		build.append("team_server_id" + " IN (");
		if (!teamList.isEmpty())
		{
			boolean first = true;
			for (Team t : teamList)
			{
				if (first) 
					first = false;
				else 
					build.append(",");
				build.append(t.getServerId());
			}
			build.append(")");
		}
		
		String query =  "SELECT _id, name, timestamp, flags" + 
				" FROM " + "TRIP_DB4_TRIP_TABLE" + 
				" WHERE ("+ 
				      "owner_id"+"="+actType +
				       ((!teamList.isEmpty()) ? (" OR " + build.toString() ) : ("")) + ")" + 
				" AND " +
						  "flags" + " & " + getFlag(14) + " = 0" +
						" AND " +
						  "flags" + " & " + getFlag(15) + " = " + 
						        ((showOnlyPromoTrips) ? (getFlag(15)) : ("0")) + 
				" ORDER BY " +
				  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);
	}
	
	/**
	 * Limited to activity 11. bcabelasFlavour picks flag bit 10 set or clear as in the other
	 * queries.
	 */
	public final Cursor getHuntingTrips(int owerid,String sortByCol,boolean isAscendingOrder,boolean bcabelasFlavour )
	{
		String query = "SELECT T._id as _id , T.name as name  , T.timestamp as timestamp "+
		",  IFNULL(P.mc , 0)  as mediacount "+
		",  T.animal_name"+
		", T.activity"+
		", T.flags"+
		" FROM TRIP_DB4_TRIP_TABLE as T  "+
		" LEFT JOIN (SELECT _id, COUNT(1) AS mc, trip_id FROM TRIP_DB4_POI_TABLE WHERE  has_media=1  GROUP BY trip_id) "+
		" as P ON "+
		" T._id= P.trip_id"+
		" WHERE owner_id="+owerid+
		" AND T.flags & "+getFlag(14)+" = 0" +
		" AND T.flags & "+getFlag(15)+" = 0" +
		" AND T.flags"+((bcabelasFlavour==true) ? (" & "+getFlag(10) + " = "+ getFlag(10)) : (" & "+getFlag(10) + " = 0")) + 
		" AND T.activity = "+11+
		" ORDER BY T."+sortByCol +" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		return db.rawQuery(query, null);		        
	}
	
	/**
	 * Limited to activity 10. Only flag bit 14 is excluded here.
	 */
	public final Cursor getFishingTrips(int ownerid,String sortByCol,boolean isAscendingOrder, boolean showOnlyLocalTrips )
	{
		String query =  "SELECT _id, name, timestamp, flags" + 
		          " FROM " + "TRIP_DB4_TRIP_TABLE" + 
				  " WHERE "+"owner_id"+"="+ownerid+
				   " AND " +
			      "activity"+" = "+10 +
			      " AND " + 
			          "flags" + " & " + getFlag(14) + " = 0" +
			      " AND " +
						  "flags" + ((showOnlyLocalTrips) ?
						        (" & " + getFlag(10) + " = " + getFlag(10))
						        : " & " + getFlag(10) + " = 0") + 
			      " ORDER BY " +
				  sortByCol+" COLLATE NOCASE "+((isAscendingOrder)?" ASC ":" DESC");
		                
	  return db.rawQuery(query, null);		
	}

	/**
	 * id is a POI id and the thumbnail is matched by poi_id. Returns null when no row exists or
	 * anything fails, including undecodable bytes.
	 */
	public final Bitmap getThumbnail(long id)
	{
		Cursor cursor = db.rawQuery("SELECT t.* FROM " + "TRIP_DB_THUMBNAIL_TABLE" + " AS t, " + "TRIP_DB4_POI_TABLE" + " AS p WHERE p." + "_id" + " = " + id + " AND p." + "_id" + " = t." + "poi_id", null);

		Bitmap retval = null;
		try
		{
			if (cursor.moveToFirst())
			{
				int pos = cursor.getColumnIndex("thumbnail");
				byte[] buf = cursor.getBlob(pos);
				retval = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			}
		}
		catch (Throwable e)
		{
			Log.w("SqliteTM>getThumbnail", "Error retrieving from db: " + e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return retval;
	}
}
