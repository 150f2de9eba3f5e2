package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * TripManager that stores trip POIs, their media and custom maps in SQLite tables. It reuses
 * compiled statements for frequent inserts and updates, and writes back only the fields each
 * object reports as needing saving.
 */
public class SQLiteTripManager extends TripManager
{
	
    // locks and statement for insertPOI optimization in POI mangement

    private final Object insertPOILock = new Object();		
    private SQLiteStatement insertPOI;
    
    private final Object insertCustomMapLock = new Object();
    		/**
    		 * Each reused compiled statement has its own lock. Binding, executing and clearing
    		 * must all happen while holding it, or concurrent callers would overwrite each other's
    		 * bindings.
    		 */
    		private SQLiteStatement insertCustomMap;
    		
    private SQLiteDatabase db;
    private final Object updateTrophyLock = new Object();
    private SQLiteStatement updateTrophy;
    
	/*
	 * Returns 3 when inserted, 2 when deleted on web and not inserted,
	 * 0 on error or when the server id is already present.
	 */
	public final int insertPoi(PointOfInterest poi, long tripId) {
		
		// If POI already set to deleted, just return
        if (!poi.isDeletedOnWeb())
        {
            synchronized (insertPOILock)
            {
                if (insertPOI == null)
                {
                    insertPOI = db.compileStatement("INSERT INTO TRIP_DB4_POI_TABLE ( _id,trip_id,server_id,timestamp,latitude,longitude,altitude,order_in_trip,name,desc,server_media_id,author,type,content_type,copyright,file_name,size,youtube_id,has_media,poi_type,subtype,to_delete,dirty_flags,dirty_flags_media,flags,mode,accuracy,guid_string)"
                        + " VALUES (?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?, ?,"
                        + " ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?);");
                }
                // Skip inserting POIs whose server id is already stored for this trip
                if (poi.getServerId() != -1
                    && isSameServerIDPresent(tripId, poi.getServerId(), 
                        "TRIP_DB4_POI_TABLE"))
                {
                    return 0;
                }
                Debug.debugWrite("SQLTM:: POI w/  Insert POI called! ");

                // _id is bound to NULL, and the new row id is taken from executeInsert below.
                insertPOI.bindNull(1);
                insertPOI.bindLong(2, tripId);
                insertPOI.bindLong(3, poi.getServerId());
                insertPOI.bindLong(4, poi.getTimestamp());
                insertPOI.bindDouble(5, poi.getLatitude());
                insertPOI.bindDouble(6, poi.getLongitude());
                if (poi.isAltitudeAvailable())
                {
                    // Altitude is stored as a long from Serialization.serializeDistance, not as
                    // the raw value. It is NULL when no altitude is available, as in updatePOI.
                    insertPOI.bindLong(7, Serialization
                        .serializeDistance(poi.getAltitude()));
                }
                else
                    insertPOI.bindNull(7);
                insertPOI.bindLong(8, poi.getOrderInTrip());
                if (poi.getName() != null)
                    insertPOI.bindString(9, poi.getName());
                else
                    insertPOI.bindNull(9);
                if (poi.getDescription() != null)
                    insertPOI.bindString(10, poi.getDescription());
                else
                    insertPOI.bindNull(10);
                Media media = poi.getMedia();
                if (media != null)
                {
                    insertPOI.bindLong(11, media.getServerId());
                    if (media.getAuthor() != null)
                        insertPOI.bindString(12, media.getAuthor());
                    else
                        insertPOI.bindNull(12);
                    if (media.getType() != null)
                        insertPOI.bindString(13, media.getType());
                    else
                        insertPOI.bindNull(13);
                    if (media.getContentType() != null)
                        insertPOI.bindString(14, media.getContentType());
                    else
                        insertPOI.bindNull(14);
                    if (media.getCopyright() != null)
                        insertPOI.bindString(15, media.getCopyright());
                    else
                        insertPOI.bindNull(15);
                    if (media.getFilename() != null)
                        insertPOI.bindString(16, media.getFilename());
                    else
                        insertPOI.bindNull(16);
                    insertPOI.bindLong(17, media.getSize());
                    if (media.getYouTubeMediaID() != null)
                        insertPOI.bindString(18, media.getYouTubeMediaID());
                    else
                        insertPOI.bindNull(18);
                    insertPOI.bindLong(19, 1);
                }
                else
                {
                    // Without media the row gets a media server id of -1, size 0 and has_media 0,
                    // matching what updateMedia writes for a null media.
                    insertPOI.bindLong(11, -1);
                    insertPOI.bindNull(12);
                    insertPOI.bindNull(13);
                    insertPOI.bindNull(14);
                    insertPOI.bindNull(15);
                    insertPOI.bindNull(16);
                    insertPOI.bindLong(17, 0);
                    insertPOI.bindNull(18);
                    insertPOI.bindLong(19, 0);
                }
                insertPOI.bindLong(20, poi.getType());
                insertPOI.bindLong(21, poi.getSubType());
                insertPOI.bindLong(22, poi.isToDelete() ? 1 : 0);
                insertPOI.bindLong(23, poi.getSyncDirtyFlags());
                if (media != null)
                    insertPOI.bindLong(24, media.getSyncDirtyFlags());
                else
                    insertPOI.bindLong(24, 0);
                insertPOI.bindLong(25, poi.getFlags());
                // Parameter 26 is left unbound when there is no precision location. It still
                // becomes NULL, because clearBindings after every insert resets all parameters to
                // NULL.
                if (poi.getPrecisionLocation() != null)
                    insertPOI.bindLong(26, poi.getPrecisionLocation()
                        .getMode());
                if (poi.getPrecisionLocation() != null
                    && poi.getPrecisionLocation().hasAccuracy())
                    insertPOI.bindDouble(27, poi.getPrecisionLocation()
                        .getAccuracy());
                else
                    insertPOI.bindNull(27);
                if (poi.getGUIDString() != null)
                    insertPOI.bindString(28, poi.getGUIDString());
                else
                    insertPOI.bindNull(28);

                // executeInsert returns -1 on failure. The id is set before the check, so on
                // failure the POI's id becomes -1.
                poi.setId((int) insertPOI.executeInsert());
                // Clearing after each insert keeps values from this POI out of the next insert,
                // including parameter 26, which is not always rebound.
                insertPOI.clearBindings();
                // Check if POI has been inserted to local DB
                if (poi.getId() != -1)
                {
                    Debug.debugWrite("SQLTM:: POI w/ id "
                        + poi.getId() + " - sid "
                        + poi.getServerId()
                        + " has been inserted to DB for trip "
                        + tripId);
                    // The saved state is cleared only after a successful insert, so a failed POI
                    // still reports unsaved changes.
                    poi.onSavedToLocalStorage();
                    if (media != null)
                    {
                        media.onSavedToLocalStorage();
                    }

                    return 3;
                }
                else
                {
                    Debug.debugWrite("SQLTM:: POI w/ id "
                        + poi.getId() + " - sid "
                        + poi.getServerId()
                        + " could not be inserted to DB for trip "
                        + tripId);
                    return 0;
                }

            }
        }
        Debug.debugWrite("SQLTM:: POI w/ id " + poi.getId()
            + " - sid " + poi.getServerId()
            + "was deleted and will not be inserted to db");
        return 2;
		
	}

	/*
	 * Returns 1 when the record was updated, 2 when it was deleted on web,
	 * 0 when nothing was updated.
	 */
	public final int updatePOI(PointOfInterest poi) {
		
		int result = 0;
        // The lock type returned by readLock must be handed back to readUnlock. The finally block
        // releases it even if a database call throws.
        int lockType = poi.readLock();
        try
        {
            if (poi.isDeletedOnWeb())
            {
                // A POI deleted on the web is removed from the local table instead of updated, and
                // the result is 2.
                deletePOI(poi.getId());
                Debug.debugWrite("SQLTM:: POI w/ id " + poi.getId()
                    + " - sid " + poi.getServerId()
                    + "was deleted on web and from local db");
                result = 2;
            }
            else 
            {
                boolean hasRecordChanges = false;

                // needsSavingPrecLoc is checked separately, so a change in the precision location
                // alone still triggers the POI update.
                if (poi.needsSavingToLocalStorage()
                    || poi.needsSavingPrecLoc())
                {

                    // Collect the POI fields that need saving
                	ContentValues cv = new ContentValues(30);

                    if (poi.needsSavingServerId())
                        cv.put("server_id",
                            poi.getServerId());
                    if (poi.needsSavingLatitude())
                        cv.put("latitude",
                            poi.getLatitude());
                    if (poi.needsSavingLongitude())
                        cv.put("longitude",
                            poi.getLongitude());
                    if (poi.needsSavingAltitude())
                    {
                        if (poi.isAltitudeAvailable())
                            cv.put(
                                "altitude",
                                Serialization.serializeDistance(poi
                                    .getAltitude()));
                        else
                            cv.putNull("altitude");
                    }
                    if (poi.needsSavingOrderInTrip())
                        cv.put("order_in_trip",
                            poi.getOrderInTrip());
                    if (poi.needsSavingName())
                    {
                        if (poi.getName() != null)
                            cv.put("name",
                                poi.getName());
                        else
                            cv.putNull("name");
                    }
                    if (poi.needsSavingDescription())
                    {
                        if (poi.getDescription() != null)
                            cv.put(
                                "desc",
                                poi.getDescription());
                        else
                            cv
                                .putNull("desc");
                    }
                    if (poi.needsSavingType())
                        cv.put("poi_type",
                            poi.getType());
                    if (poi.needsSavingSubtype())
                        cv.put("subtype",
                            poi.getSubType());
                    if (poi.needsSavingToDeleteFlag())
                        cv.put("to_delete", poi
                            .isToDelete() ? 1 : 0);
                    if (poi.needsSavingSyncDirtyFlags())
                        cv.put(
                            "dirty_flags",
                            poi.getSyncDirtyFlags());
                    if (poi.needsSavingFlags())
                        cv.put("flags",
                            poi.getFlags());
                    if (poi.needsSavingPrecLoc())
                    {
                        PrecisionLocation precLoc = poi
                            .getPrecisionLocation();
                        // A removed precision location clears both mode and accuracy in the row.
                        if (precLoc != null)
                        {
                            if (precLoc.needsSavingMode())
                                cv.put("mode",
                                    precLoc.getMode());
                            if (precLoc.needsSavingAccuracy())
                            {
                                if (precLoc.hasAccuracy())
                                    cv.put(
                                        "accuracy",
                                        precLoc.getAccuracy());
                                else
                                    cv
                                        .putNull("accuracy");
                            }
                        }
                        else
                        {
                            cv.putNull("mode");
                            cv.putNull("accuracy");
                        }
                    }
                    if (poi.needsSavingGUIDString())
                    {
                        if (poi.getGUIDString() != null)
                            cv.put("guid_string",
                                poi.getGUIDString());
                        else
                            cv
                                .putNull("guid_string");
                    }

                    // Android's SQLiteDatabase.update throws on empty ContentValues, so the update
                    // only runs when at least one field was collected.
                    if (cv.size() > 0)
                        hasRecordChanges |= db.update(
                            "TRIP_DB4_POI_TABLE", cv,
                            "_id = ?", new String[]
                            {Integer.toString(poi.getId())}) > 0;
                }

                // Media fields live in the same POI row and are written by their own update.
                // Either update succeeding sets result bit 1.
                if (poi.needsSavingMedia())
                    hasRecordChanges |= updateMedia(poi.getMedia(), poi
                        .getId()) > 0;

                // Changes are marked saved whether or not any row was updated.
                poi.onSavedToLocalStorage();
                if (hasRecordChanges)
                {
                    result |= 1;
                }
                Debug.debugWrite("SQLTM:: Poi w/ id "
                    + poi.getId() + " - sid " + poi.getServerId()
                    + " has been updated in DB");
            }
        }
        finally
        {
            poi.readUnlock(lockType);
        }

        return result;
		
	}

	/*
	 * Returns 3 when inserted, 2 when deleted on web and not inserted,
	 * 0 on error or when the server id is already present.
	 */
	public int insertCustomMap(CustomMap customMap, long tripId) {
		
		if (!customMap.isDeletedOnWeb())
        {

            synchronized (insertCustomMapLock)
            {
                if (insertCustomMap == null)
                {
                    insertCustomMap = db.compileStatement("INSERT INTO TRIP_DB_CUSTOM_MAP_TABLE ( _id,trip_id,server_id,timestamp,name,author,notes,file_name,guid_string,to_delete,dirty_flags)"
                        + " VALUES (?, ?, ?, ?, ?, ?,"
                        + " ?, ?, ?, ?, ?);");
                }
                // Skip inserting maps whose server id is already stored for this trip
                if (customMap.getServerId() != -1
                    && isSameServerIDPresent(tripId,
                        customMap.getServerId(),
                        "TRIP_DB_CUSTOM_MAP_TABLE"))
                {
                    return 0;
                }
                Debug
                    .debugWrite("SQLTM:: CustomMap w/  Insert CustomMap called! ");

                insertCustomMap.bindNull(1);
                insertCustomMap.bindLong(2, tripId);
                insertCustomMap.bindLong(3, customMap.getServerId());
                insertCustomMap.bindLong(4, customMap.getTimestamp());
                if (customMap.getName() != null)
                    insertCustomMap.bindString(5, customMap.getName());
                else
                    insertCustomMap.bindNull(5);
                // When missing, author and notes are stored as empty strings on insert, while
                // name, file name and GUID are stored as NULL.
                if (customMap.getAuthor() != null)
                    insertCustomMap.bindString(6, customMap.getAuthor());
                else
                    insertCustomMap.bindString(6, "");
                if (customMap.getNotes() != null)
                    insertCustomMap.bindString(7, customMap.getNotes());
                else
                    insertCustomMap.bindString(7, "");
                if (customMap.getFilename() != null)
                    insertCustomMap
                        .bindString(8, customMap.getFilename());
                else
                    insertCustomMap.bindNull(8);
                if (customMap.getGUIDString() != null)
                    insertCustomMap.bindString(9, customMap.getGUIDString());
                else
                    insertCustomMap.bindNull(9);
                insertCustomMap.bindLong(10, customMap
                    .isToDelete() ? 1 : 0);
                insertCustomMap.bindLong(11, customMap
                    .getSyncDirtyFlags());

                // The id is set only when executeInsert succeeds. On failure it returns -1 and the
                // map keeps its previous id.
                long rowId = insertCustomMap.executeInsert();
                insertCustomMap.clearBindings();
                // Check if CustomMap has been inserted to local DB
                if (rowId != -1)
                {
                    customMap.setId((int) rowId);
                    Debug.debugWrite("SQLTM:: Custom Map w/ id "
                        + customMap.getId() + " - sid "
                        + customMap.getServerId()
                        + " has been inserted to DB for trip "
                        + tripId);
                    customMap.onSavedToLocalStorage();
                    return 3;
                }
                else
                {
                    Debug.debugWrite("SQLTM:: Custom Map w/ id "
                        + customMap.getId() + " - sid "
                        + customMap.getServerId()
                        + " could NOT be inserted to DB for trip "
                        + tripId);
                    return 0;
                }

            }
        }
        Debug.debugWrite("SQLTM:: Custom Map w/ id "
            + customMap.getId() + " - sid "
            + customMap.getServerId()
            + "was deleted and won't be inserted to db");
        return 2;
	}

	/*
	 * Returns 1 when the record was updated, 2 when it was deleted on web,
	 * 0 when nothing was updated.
	 */
	public int updateCustomMap(CustomMap customMap) {
		
        int result = 0;
        int lockType = customMap.readLock();
        try
        {
            // A map deleted on the web is removed locally, and the result is 2.
            if (customMap.isDeletedOnWeb())
            {
                deleteCustomMap(customMap.getId());
                Debug.debugWrite("SQLTM:: Custom Map w/ id "
                    + customMap.getId() + " - sid "
                    + customMap.getServerId()
                    + "was deleted on web and from local db");
                result = 2;
            }
            else
            {
                if (customMap.needsSavingToLocalStorage())
                {

                    // Collect the map fields that need saving
                	ContentValues cv = new ContentValues(30);

                    if (customMap.needsSavingServerId())
                        cv.put("server_id",
                            customMap.getServerId());
                    if (customMap.needsSavingName())
                    {
                        if (customMap.getName() != null)
                        {
                            cv.put("name",
                                customMap.getName());
                        }

                        else
                            cv.putNull("name");
                    }
                    if (customMap.needsSavingAuthor())
                    {
                        if (customMap.getAuthor() != null)
                        {
                            cv.put("author",
                                customMap.getAuthor());
                        }

                        else
                            cv.putNull("author");
                    }
                    if (customMap.needsSavingNotes())
                    {
                        if (customMap.getNotes() != null)
                            cv.put("notes",
                                customMap.getNotes());
                        else
                            cv.putNull("notes");
                    }
                    if (customMap.needsSavingFilename())
                    {
                        if (customMap.getFilename() != null)
                        {
                            cv.put("file_name",
                                customMap.getFilename());
                        }

                        else
                            cv
                                .putNull("file_name");
                    }
                    if (customMap.needsSavingToDeleteFlag())
                        cv.put("to_delete", customMap
                            .isToDelete() ? 1 : 0);
                    if (customMap.needsSavingSyncDirtyFlags())
                        cv.put(
                            "dirty_flags",
                            customMap.getSyncDirtyFlags());
                    if (customMap.needsSavingGUIDString())
                    {
                        if (customMap.getGUIDString() != null)
                            cv.put("guid_string",
                                customMap.getGUIDString());
                        else
                            cv.putNull("guid_string");
                    }

                    int rowsUpdated = db.update(
                        "TRIP_DB_CUSTOM_MAP_TABLE", cv, "_id = ?",
                        new String[]
                        {Integer.toString(customMap.getId())});
                    if (rowsUpdated > 0)
                    {
                        customMap.onSavedToLocalStorage();
                        result |= 1;
                    }
                }
                customMap.onSavedToLocalStorage();
                Debug.debugWrite("SQLTM:: Custom Map w/ id "
                    + customMap.getId() + " - sid "
                    + customMap.getServerId()
                    + " has been updated in DB");
            }
        }
        finally
        {
            customMap.readUnlock(lockType);
        }

        return result;
	}

	public final void deleteCustomMap(int customMapId) {
		db.delete("TRIP_DB_CUSTOM_MAP_TABLE", "_id = " + customMapId, null);
	}

	/**
	 * Refreshes the trip's custom maps from the table and reuses cached objects by id, so
	 * references held elsewhere stay valid.
	 */
	private final void inflateCustomMaps(Trip trip, boolean toDelete) {
		
		 // Every cached map is marked invalid first. Maps found again in the cursor are marked
		 // valid, and removeInvalidCustomMaps then drops those whose rows are gone or were
		 // filtered out.
		 trip.invalidateCustomMaps();
	        String query =
	            "SELECT * FROM TRIP_DB_CUSTOM_MAP_TABLE WHERE trip_id = " + trip.getId();
	        // With toDelete false, rows flagged to_delete are not read, so their cached maps stay
	        // invalid and are removed.
	        if (!toDelete)
	            query = query + " AND to_delete = 0";
	        Cursor cursor = db.rawQuery(query, null);
	        while (cursor.moveToNext())
	        {
	            int id = cursor.getInt(0);
	            CustomMap customMap = trip.findCustomMapWithId(id);
	            boolean createCustomMap = false;
	            // If CustomMap not found, a new CustomMap object must be
	            // inflated
	            if (customMap == null)
	            {
	                customMap = new CustomMap();
	                customMap.setId(id);
	                createCustomMap = true;
	            }
	            else
	            {
	                // An existing map is shared with other holders of the trip, so it is
	                // write-locked while its fields are overwritten. A new map is not reachable
	                // until it is added below, so it takes no lock.
	                customMap.writeLock();
	                customMap.setValid(true);
	            }
	            try
	            {
	                // Columns are read by position from SELECT *, so these indexes follow the
	                // table's column order, not the order of the INSERT column list. Changing the
	                // table's columns means revising these indexes.
	                customMap.setServerId(cursor.getInt(2));
	                customMap.setTimestamp(cursor.getLong(3));
	                customMap.setName(cursor.getString(4));
	                customMap.setAuthor(cursor.getString(5));
	                customMap.setNotes(cursor.getString(6));
	                customMap.setFilename(cursor.getString(7));
	                customMap
	                    .setToDelete(cursor.getInt(8) == 1 ? true : false);
	                customMap.setSyncDirtyFlags(cursor.getInt(9));
	                if (!cursor.isNull(10))
	                    customMap.setGUIDString(cursor.getString(10));
	                customMap.onInflatedFromLocalStorage();
	                // Only new maps are added, and each goes to the list matching its to_delete
	                // flag. Existing maps stay in whichever list already holds them.
	                if (createCustomMap)
	                {
	                    if (!customMap.isToDelete())
	                        trip.getCustomMaps().addElement(customMap);
	                    else
	                        trip.getToDeleteCustomMaps().addElement(customMap);
	                }

	            }
	            finally
	            {
	                if (!createCustomMap)
	                    customMap.writeUnlock();
	            }
	        }
	        // The cursor is closed only after the loop finishes normally.
	        cursor.close();
	        trip.removeInvalidCustomMaps();
		
	}

	public final void archiveTrips(int[] tripIDs) {
		// Builds a SQL list from the ids, for example {4, 7} gives "(4, 7)". The same list is used
		// by all three statements below.
		String tripIDInCondition = "(";
        for (int i = 0; i < tripIDs.length; i++)
        {
            if (i != 0)
                tripIDInCondition += ", ";
            tripIDInCondition += tripIDs[i];

        }
        tripIDInCondition += ")";
        // Delete POI records of all trips
        db.delete("TRIP_DB4_POI_TABLE", "trip_id"
            + " IN " + tripIDInCondition, null);
        // Delete track records of all trips
        db.delete("TRIP_DB4_TRACK_TABLE",
            "trip_id" + " IN " + tripIDInCondition, null);
        // Update revnum and flags for all trips.
		db.execSQL("UPDATE TRIP_DB4_TRIP_TABLE SET revision_num = 0,"
				+ " flags = flags |" + getFlag(10)
				+ " WHERE _id IN " + tripIDInCondition);
	}

	/**
	 * Updates only name and desc of a POI row. A null argument stores NULL, and an id with no row
	 * changes nothing and reports nothing.
	 */
	public final void updateTrophyPOI(int poiID, String name, String desc) {
		
        synchronized (updateTrophyLock)
        {
            if (updateTrophy == null)
            {
                updateTrophy = db.compileStatement("UPDATE TRIP_DB4_POI_TABLE SET name = ? , desc = ?  WHERE _id = ? ;");
            }
            if (name != null)
                updateTrophy.bindString(1, name);
            else
                updateTrophy.bindNull(1);

            if (desc != null)
                updateTrophy.bindString(2, desc);
            else
                updateTrophy.bindNull(2);

            updateTrophy.bindLong(3, poiID);

            updateTrophy.execute();
            updateTrophy.clearBindings();
        }
		
	}

	/*
	 * Returns 1 when the POI record was updated, 0 otherwise.
	 */
	public final int updateMedia(Media media, long poiID) {
		
		ContentValues cv = new ContentValues(30);

        if (media != null)
        {
            if (media.needsSavingToLocalStorage())
            {

                if (media.needsSavingServerId())
                    cv.put("server_media_id", media
                        .getServerId());
                if (media.needsSavingAuthor())
                {
                    if (media.getAuthor() != null)
                    {
                        cv.put("author",
                            media.getAuthor());
                    }

                    else
                        cv.putNull("author");
                }
                if (media.needsSavingYouTubeId())
                {
                    if (media.getYouTubeMediaID() != null)
                    {
                        cv.put(
                            "youtube_id",
                            media.getYouTubeMediaID());
                    }

                    else
                        cv
                            .putNull("youtube_id");
                }
                if (media.needsSavingFilename())
                {
                    if (media.getFilename() != null)
                    {
                        cv.put("file_name",
                            media.getFilename());
                    }

                    else
                        cv
                            .putNull("file_name");
                }
                if (media.needsSavingContentType())
                {
                    if (media.getContentType() != null)
                        cv.put(
                            "content_type",
                            media.getContentType());
                    else
                        cv
                            .putNull("content_type");
                }
                if (media.needsSavingSyncDirtyFlags())
                {
                    cv.put(
                        "dirty_flags_media",
                        media.getSyncDirtyFlags());
                }
            }
            cv.put("has_media", 1);
        }
        else
        {
            // A null media resets the media columns: server id -1, dirty flags 0, has_media 0.
            cv.put("server_media_id", -1);
            cv.putNull("author");
            cv.putNull("type");
            cv.putNull("youtube_id");
            cv.putNull("file_name");
            cv.put("dirty_flags_media", 0);
            cv.put("has_media", 0);
        }
        int rowsUpdated =
            db.update("TRIP_DB4_POI_TABLE", cv, "_id = ?", new String[]
            {Long.toString(poiID)});
        // The media is marked saved even when no row matched poiID.
        if (media != null)
            media.onSavedToLocalStorage();
        if (rowsUpdated > 0)
        {
            if (media != null)
            {
                Debug.debugWrite("SQLTM:: Media w/ poiID "
                    + poiID + " - sid " + media.getServerId()
                    + " has been updated in DB");
            }
            return 1;
        }
        else
            return 0;
		
	}

	/**
	 * Writes the file name directly, with no change tracking. A null name stores NULL.
	 */
	public final void updateMediaFileName(String fileName, long poiID) {
		
        ContentValues cv = new ContentValues(1);
        cv.put("file_name", fileName);
        db.update("TRIP_DB4_POI_TABLE", cv, "_id = " + poiID, null);
		
	}

	/**
	 * Writes the media's video id directly, with no change tracking. A null id stores NULL.
	 */
	public final void updateYouTubeId(String youtubeID, long poiID) {
		
        ContentValues cv = new ContentValues(1);
        cv.put("youtube_id", youtubeID);
        db.update("TRIP_DB4_POI_TABLE", cv, "_id = " + poiID, null);
		
	}
	
	/**
	 * Deletes one POI row by local id. An id with no row deletes nothing.
	 */
	public final void deletePOI(int poiID) {
		db.delete("TRIP_DB4_POI_TABLE", "_id = " + poiID, null);
		}
    
}
