package com.welvavex.allsport.tripmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Trip manager backed by SQLite. It selects trips that need syncing and can dump its tables to
 * Logcat under the tag "STM" for diagnosis.
 */
public class SQLiteTripManager extends TripManager {
   private SQLiteDatabase db;
   public int[] getTripsToSyncWithWeb() {
      // The user id is narrowed to int and concatenated straight into the SQL as a number.
      int ownerUID = (int) ConfigurationManager.userId.get();
      ArrayList<Team> teams = getTeamsForUser(ownerUID);
      // The IN list is closed and used only when the user has teams. With no teams, only the
      // owner_id test remains, and no empty "IN ()" ever reaches the SQL.
      StringBuilder teamsWhereClause = new StringBuilder("team_server_id" + " IN (");
      if (!teams.isEmpty()) {
         boolean comma = false;
         for (Team t : teams) {
            if (comma) {
               teamsWhereClause.append(",");
            }
            else {
               comma = true;
            }
            teamsWhereClause.append(t.getServerId());
         }
         teamsWhereClause.append(")");
      }
      // A trip is picked when it is owned by the user or by one of the user's teams. It must have
      // neither the getFlag(11) nor the getFlag(18) bit set. It must also match at least one of
      // these: the getFlag(0) bit is clear, the getFlag(14) bit is set, the trip's own dirty_flags
      // is non-zero, or a track, POI, route or custom map of the trip is dirty or marked
      // to_delete. The ownership test is wrapped in its own parentheses so its OR cannot bypass
      // the flag conditions that follow.
      String query = "SELECT trp._id FROM TRIP_DB4_TRIP_TABLE AS trp" + " WHERE (owner_id"
            + "=" + ownerUID + ((!teams.isEmpty()) ? " OR " + teamsWhereClause.toString() : "") + ") AND " + "trp."
            + "flags" + " & " + getFlag(11) + " = 0 AND " + "trp." + "flags"
            + " & " + getFlag(18) + " = 0 AND " + "(trp." + "flags" + " & "
            + getFlag(0) + " = 0 OR trp." + "flags" + " & "
            + getFlag(14) + " = " + getFlag(14) + " OR trp."
            + "dirty_flags" + " != 0 " + "OR trp." + "_id" + " IN (SELECT trk." + "trip_id"
            + " FROM " + "TRIP_DB4_TRACK_TABLE" + " AS trk" + " WHERE trk." + "to_delete" + " = 1" + " OR (trk."
            + "dirty_flags" + " != 0" + " AND EXISTS (SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE" + " AS trkpnt" + " WHERE "
            + "trk." + "_id" + " = " + "trkpnt." + "track_id" + ")))" + " OR trp."
            + "_id" + " IN (SELECT p." + "trip_id" + " FROM " + "TRIP_DB4_POI_TABLE" + " AS p" + " WHERE p."
            + "dirty_flags" + " != 0 OR p." + "to_delete" + " = 1 OR p." + "dirty_flags_media"
            + " != 0)" + " OR trp." + "_id" + " IN (SELECT r." + "trip_id" + " FROM " + "TRIP_DB_ROUTE_TABLE"
            + " AS r WHERE r." + "dirty_flags" + " != 0 OR r." + "to_delete" + " = 1)" + " OR trp."
            + "_id" + " IN (SELECT cmap." + "trip_id" + " FROM " + "TRIP_DB_CUSTOM_MAP_TABLE"
            + " AS cmap WHERE cmap." + "dirty_flags" + " != 0 OR cmap." + "to_delete" + " = 1))";
      int[] trips = null;
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         // The array is sized from the row count, so index never runs past its end. With no
         // matching trips the result is an empty array, not null.
         trips = new int[cursor.getCount()];
         int index = 0;
         while (cursor.moveToNext()) {
            int tripUID = cursor.getInt(0);
            trips[index] = tripUID;
            index++;
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return trips;
   }
   public boolean isDirty(int id) {
      boolean dirty = false;
      Cursor cursor = null;
      try {
         // Same dirtiness test as getTripsToSyncWithWeb, limited to one trip id. It ignores
         // ownership and the getFlag(11), getFlag(18) and getFlag(14) bits.
         String query = "SELECT trp._id FROM TRIP_DB4_TRIP_TABLE AS trp" + " WHERE trp."
               + "_id" + " = " + id + " AND (trp." + "flags" + " & " + getFlag(0)
               + " = 0 OR trp." + "dirty_flags" + " != 0 OR trp." + "_id" + " IN (SELECT trk."
               + "trip_id" + " FROM " + "TRIP_DB4_TRACK_TABLE" + " AS trk" + " WHERE trk." + "to_delete" + " = 1"
               + " OR (trk." + "dirty_flags" + " != 0" + " AND EXISTS (SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE"
               + " AS trkpnt" + " WHERE " + "trk." + "_id" + " = " + "trkpnt." + "track_id"
               + ")))" + " OR trp." + "_id" + " IN (SELECT p." + "trip_id" + " FROM " + "TRIP_DB4_POI_TABLE"
               + " AS p" + " WHERE p." + "dirty_flags" + " != 0 OR p." + "to_delete" + " = 1 OR p."
               + "dirty_flags_media" + " != 0)" + " OR trp." + "_id" + " IN (SELECT r."
               + "trip_id" + " FROM " + "TRIP_DB_ROUTE_TABLE" + " AS r WHERE r." + "dirty_flags" + " != 0 OR r."
               + "to_delete" + " = 1)" + " OR trp." + "_id" + " IN (SELECT cmap."
               + "trip_id" + " FROM " + "TRIP_DB_CUSTOM_MAP_TABLE" + " AS cmap WHERE cmap." + "dirty_flags"
               + " != 0 OR cmap." + "to_delete" + " = 1))";
         cursor = db.rawQuery(query, null);
         int count = cursor.getCount();
         // A trip id that does not exist yields no rows, so it reports false just like a clean
         // trip.
         if (count > 0) {
            dirty = true;
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return dirty;
   }
   /**
    * Builds a readable report of each given trip and its dirty POIs, tracks and custom maps. An
    * empty array gives only the header line.
    */
   public String getSyncLogForDirtyTrips(int[] dirtyTrips) {
      // Locale.US keeps the digits ASCII whatever the device locale. Z appends a numeric offset
      // such as -0700 after the milliseconds.
      SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
      StringBuilder log = new StringBuilder("Trip Sync Log ");
      log.append("(").append((formatter.format(new Date(System.currentTimeMillis())))).append(")");
      for (int i = 0; i < dirtyTrips.length; i++) {
         int tripId = dirtyTrips[i];
         // The trip number in these markers is the position in dirtyTrips, not the trip id. For
         // example, { 42, 7 } is logged as Dirty Trip 0 and Dirty Trip 1.
         log.append("\n\n\n --- Dirty Trip ").append(i).append(" ---\n\n");
         Cursor cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + " WHERE " + "_id" + " = ?",
                  new String[] { Integer.toString(tripId) });
            int sidIndex = cursor.getColumnIndex("server_id");
            int nameIndex = cursor.getColumnIndex("name");
            int dirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int flagIndex = cursor.getColumnIndex("flags");
            int revnumIndex = cursor.getColumnIndex("revision_num");
            int teamSidIndex = cursor.getColumnIndex("team_server_id");
            // If the id has no trip row, nothing follows the start marker except any child
            // sections.
            if (cursor.moveToFirst()) {
               log.append(cursor.getString(nameIndex)).append(" (id ").append(tripId).append(" , sid ")
                     .append(cursor.getInt(sidIndex)).append(")").append(" | DirtyFlag ").append(cursor.getInt(dirtyFlagIndex))
                     .append(" | Flag ").append(cursor.getInt(flagIndex)).append(" | RevNum ")
                     .append(cursor.getInt(revnumIndex)).append(" | TeamSId ").append(cursor.getInt(teamSidIndex));
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         // Reset so that each finally block closes only the cursor opened by its own query, and
         // never the one already closed above.
         cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB4_POI_TABLE" + " WHERE " + "trip_id" + " = ?"
                  + " AND (" + "dirty_flags" + " != 0 OR " + "to_delete" + " = 1 OR "
                  + "dirty_flags_media" + " != 0)", new String[] { Integer.toString(tripId) });
            int pIdIndex = cursor.getColumnIndex("_id");
            int pSidIndex = cursor.getColumnIndex("server_id");
            int pNameIndex = cursor.getColumnIndex("name");
            int pDirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int pToDeleteIndex = cursor.getColumnIndex("to_delete");
            int pMediaDirtyFlagIndex = cursor.getColumnIndex("dirty_flags_media");
            // The heading is written only when at least one dirty row exists, so clean trips show
            // no empty sections.
            if (cursor.getCount() > 0) {
               log.append("\n\n\nDirty POIs:");
            }
            while (cursor.moveToNext()) {
               log.append("\n").append(cursor.getString(pNameIndex)).append(" ( id ").append(cursor.getInt(pIdIndex))
                     .append(", sid ").append(cursor.getInt(pSidIndex)).append(")").append(" | DirtyFlag ")
                     .append(cursor.getInt(pDirtyFlagIndex)).append(" | ToDelete ").append(cursor.getInt(pToDeleteIndex))
                     .append(" | MediaDirtyFlags ").append(cursor.getInt(pMediaDirtyFlagIndex));
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         cursor = null;
         try {
            // Must stay in step with the track subquery in getTripsToSyncWithWeb. Dirty tracks
            // without points are left out here as well.
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB4_TRACK_TABLE" + " AS trk" + " WHERE " + "trip_id" + " = ?"
                  + " AND (trk." + "to_delete" + " = 1" + " OR (trk." + "dirty_flags" + " != 0"
                  + " AND EXISTS (SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE" + " AS trkpnt" + " WHERE trk." + "_id"
                  + " = trkpnt." + "track_id" + ")))", new String[] { Integer.toString(tripId) });
            int tIdIndex = cursor.getColumnIndex("_id");
            int tSidIndex = cursor.getColumnIndex("server_id");
            int tNameIndex = cursor.getColumnIndex("name");
            int tDirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int tToDeleteIndex = cursor.getColumnIndex("to_delete");
            int tLastSyncIndexIndex = cursor.getColumnIndex("last_sync_index");
            int tGUIDIndex = cursor.getColumnIndex("guid_string");
            if (cursor.getCount() > 0) {
               log.append("\n\n\nDirty Tracks:");
            }
            while (cursor.moveToNext()) {
               log.append("\n").append(cursor.getString(tNameIndex)).append(" ( id ").append(cursor.getInt(tIdIndex))
                     .append(", sid ").append(cursor.getInt(tSidIndex)).append(")").append(" | DirtyFlag ")
                     .append(cursor.getInt(tDirtyFlagIndex)).append(" | ToDelete ").append(cursor.getInt(tToDeleteIndex))
                     .append(" | LastSyncIdx ").append(cursor.getInt(tLastSyncIndexIndex));
               // guid_string may be NULL, so it is appended only when present.
               if (cursor.isNull(tGUIDIndex) == false) {
                  log.append(" | GUID ").append(cursor.getString(tGUIDIndex));
               }
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         cursor = null;
         try {
            cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_CUSTOM_MAP_TABLE" + " WHERE " + "trip_id" + " = ?"
                  + " AND (" + "dirty_flags" + " != 0 OR " + "to_delete" + " = 1)",
                  new String[] { Integer.toString(tripId) });
            int cmIdIndex = cursor.getColumnIndex("_id");
            int cmSidIndex = cursor.getColumnIndex("server_id");
            int cmNameIndex = cursor.getColumnIndex("name");
            int cmDirtyFlagIndex = cursor.getColumnIndex("dirty_flags");
            int cmToDeleteIndex = cursor.getColumnIndex("to_delete");
            if (cursor.getCount() > 0) {
               log.append("\n\n\nDirty Custom Maps:");
            }
            while (cursor.moveToNext()) {
               log.append("\n").append(cursor.getString(cmNameIndex)).append(" ( id ").append(cursor.getInt(cmIdIndex))
                     .append(", sid ").append(cursor.getInt(cmSidIndex)).append(")").append(" | DirtyFlag ")
                     .append(cursor.getInt(cmDirtyFlagIndex)).append(" | ToDelete ").append(cursor.getInt(cmToDeleteIndex));
            }
         }
         finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         log.append("\n\n --- END of Dirty Trip ").append(i).append(" ---");
      }
      return log.toString();
   }
   /**
    * Joins the elements with ", ". For example, {"a", "b"} gives "a, b" and an empty array gives
    * "". A null array gives the literal "null", and a null element is also written as "null".
    */
   public static String getStringForArray(String[] array) {
      StringBuilder ret = new StringBuilder("");
      if (array != null) {
         boolean f = false;
         for (String s : array) {
            if (f) {
               ret.append(", ");
            }
            else {
               f = true;
            }
            ret.append(s);
         }
      }
      else {
         ret.append("null");
      }
      return ret.toString();
   }
   ////========== LOGS BELOW =======
   //>>Team
   public void printTeamTable() {
      Log.i("STM", "************************************");
      Log.i("STM", "*             Team table           *");
      Log.i("STM", "************************************");
      Cursor cursor = null;
      try {
         // Dumps every row of the team table, with no filter.
         cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_TEAM_TABLE", null);
         int uidIndex = cursor.getColumnIndex("_id");
         int sidIndex = cursor.getColumnIndex("server_id");
         int nameIndex = cursor.getColumnIndex("name");
         while (cursor.moveToNext()) {
            int tU = cursor.getInt(uidIndex);
            int tSid = cursor.getInt(sidIndex);
            String tName = cursor.getString(nameIndex);
            Log.i("STM", "Id: " + tU + " | sid: " + tSid + " | name: " + tName);
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   public void printTeamUserTable() {
      Log.i("STM", "************************************");
      Log.i("STM", "*             Team_User table      *");
      Log.i("STM", "************************************");
      Cursor cursor = null;
      try {
         // One log line per team and user link row.
         cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_TEAM_USER_TABLE", null);
         int teamIdIndex = cursor.getColumnIndex("team_id");
         int userIdIndex = cursor.getColumnIndex("user_id");
         while (cursor.moveToNext()) {
            int t1 = cursor.getInt(teamIdIndex);
            int t2 = cursor.getInt(userIdIndex);
            Log.i("STM", "Team Id: " + t1 + " | User Id: " + t2);
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   public void printUserTable() {
      Log.i("STM", "************************************");
      Log.i("STM", "*             User table           *");
      Log.i("STM", "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery("SELECT * FROM " + "TRIP_DB_USER_TABLE", null);
         int uidIndex = cursor.getColumnIndex("_id");
         int sidIndex = cursor.getColumnIndex("server_id");
         int nameIndex = cursor.getColumnIndex("name");
         while (cursor.moveToNext()) {
            int tU = cursor.getInt(uidIndex);
            int tSid = cursor.getInt(sidIndex);
            String tName = cursor.getString(nameIndex);
            Log.i("STM", "Id: " + tU + " | sid: " + tSid + " | name: " + tName);
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Team
   //>> -- POIs
   public void printPOIsTable(Integer tripId) {
      final String POI_LOG_TAG = "STM" + "::PPT";
      // A null tripId dumps the whole table. Otherwise the id is concatenated into the WHERE
      // clause as a number.
      String query = "SELECT * FROM " + "TRIP_DB4_POI_TABLE" + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(POI_LOG_TAG, "************************************");
      Log.i(POI_LOG_TAG, "*             POI table            *");
      Log.i(POI_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            // The columns are read by fixed position, so this output depends on the table's column
            // order. Adding or reordering columns shifts what each label shows. The tag joins the
            // value at position 0 and the value at position 2 with "|".
            Log.i(POI_LOG_TAG + "_" + cursor.getInt(0) + "|" + cursor.getInt(2), "tripId: " + cursor.getInt(1)
                  + " | dirtyFlags: " + cursor.getInt(22) + " | dirtyMediaFlags: " + cursor.getInt(23) + " | toDelete: "
                  + cursor.getInt(21) + " | name: " + cursor.getString(8) + " | description: " + cursor.getString(9)
                  + " | timeStamp: " + cursor.getLong(3) + " | filename: " + cursor.getString(15));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- POIs
   //>> Trips
   public void printTripsTable(Integer tripId) {
      final String TRIP_LOG_TAG = "STM" + "::PTT";
      String query = "SELECT * FROM " + "TRIP_DB4_TRIP_TABLE" + ((tripId != null) ? " WHERE " + "_id" + " = " + tripId : "");
      Log.i(TRIP_LOG_TAG, "************************************");
      Log.i(TRIP_LOG_TAG, "*             Trip table            *");
      Log.i(TRIP_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            // Mixes fixed positions with name lookups. Only the name-based fields stay correct if
            // the column order changes.
            Log.i(TRIP_LOG_TAG + "_" + cursor.getInt(0) + "|" + cursor.getInt(2), "flags: " + cursor.getInt(1) + " | ownerId: "
                  + cursor.getInt(3) + " | owningTeamSid: " + cursor.getInt(cursor.getColumnIndex("team_server_id"))
                  + " | dirtyFlags: " + cursor.getInt(20) + " | name: " + cursor.getString(5) + " | activity: "
                  + cursor.getInt(7) + " | revNum: " + cursor.getInt(cursor.getColumnIndex("revision_num"))
                  + " | timestamp: " + cursor.getInt(cursor.getColumnIndex("timestamp")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Trips
   //>> Tracks
   public void printTrackTable(Integer tripId) {
      final String TRACK_LOG_TAG = "STM" + "::PTkT";
      String query = "SELECT * FROM " + "TRIP_DB4_TRACK_TABLE"
            + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(TRACK_LOG_TAG, "************************************");
      Log.i(TRACK_LOG_TAG, "*             Track table           *");
      Log.i(TRACK_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int sid = cursor.getInt(cursor.getColumnIndex("server_id"));
            // Runs a second query for every track row while the outer cursor is still open. The
            // cost grows with the number of tracks.
            int pointsCount = getTrackPointsCount(id);
            Log.i(TRACK_LOG_TAG + "_" + id + "|" + sid,
                  "tripId: " + cursor.getInt(cursor.getColumnIndex("trip_id")) + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags")) + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete")) + " | lastSyncIdx: "
                        + cursor.getInt(cursor.getColumnIndex("last_sync_index")) + " | pointsCount: "
                        + pointsCount + " | name: " + cursor.getString(cursor.getColumnIndex("name")) + " | type: "
                        + cursor.getInt(cursor.getColumnIndex("type")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   /**
    * Returns the number of trackpoints for the track, or 0 when it has none. The count is taken
    * before the finally block closes the cursor.
    */
   public int getTrackPointsCount(int trackId) {
      Cursor cursor = null;
      try {
         String query = "SELECT * FROM " + "TRIP_DB4_TRACKPOINT_TABLE" + " WHERE " + "track_id" + " = ?";
         cursor = db.rawQuery(query, new String[] { Integer.toString(trackId) });
         return cursor.getCount();
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Tracks
   //>> Routes
   public void printRouteTable(Integer tripId) {
      final String ROUTE_LOG_TAG = "STM" + "::PRT";
      String query = "SELECT * FROM " + "TRIP_DB_ROUTE_TABLE"
            + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(ROUTE_LOG_TAG, "************************************");
      Log.i(ROUTE_LOG_TAG, "*             Route table            *");
      Log.i(ROUTE_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            Log.i(ROUTE_LOG_TAG + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + "|"
                  + cursor.getInt(cursor.getColumnIndex("server_id")),
                  "tripId: " + cursor.getInt(cursor.getColumnIndex("trip_id")) + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags")) + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete")) + " | name: "
                        + cursor.getString(cursor.getColumnIndex("name")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   /**
    * A null routeId dumps all route points. Otherwise only the points of that route are shown.
    */
   public void printRoutePointTable(Integer routeId) {
      final String RPOINT_LOG_TAG = "STM" + "::PRPT";
      String query = "SELECT * FROM " + "TRIP_DB_ROUTEPOINT_TABLE"
            + ((routeId != null) ? " WHERE " + "route_id" + " = " + routeId : "");
      Log.i(RPOINT_LOG_TAG, "************************************");
      Log.i(RPOINT_LOG_TAG, "*             Route Point table    *");
      Log.i(RPOINT_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            Log.i(
                  RPOINT_LOG_TAG + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + "|"
                        + cursor.getInt(cursor.getColumnIndex("server_id")),
                  "routeId: "
                        + cursor.getInt(cursor.getColumnIndex("route_id"))
                        + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags"))
                        + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete"))
                        + " | name: "
                        + cursor.getString(cursor.getColumnIndex("name"))
                        + " | description: "
                        + cursor.getString(cursor.getColumnIndex("desc"))
                        + " | timestamp: "
                        + cursor.getInt(cursor.getColumnIndex("timestamp"))
                        + " | lat: "
                        + cursor.getInt(cursor.getColumnIndex("latitude"))
                        + " | lon: "
                        + cursor.getInt(cursor.getColumnIndex("longitude"))
                        + " | alt: " + cursor.getInt(cursor.getColumnIndex("altitude")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Routes
   //>> Custom Maps
   public void printCustomMapTable(Integer tripId) {
      final String CM_LOG_TAG = "STM" + "::PCM";
      String query = "SELECT * FROM " + "TRIP_DB_CUSTOM_MAP_TABLE"
            + ((tripId != null) ? " WHERE " + "trip_id" + " = " + tripId : "");
      Log.i(CM_LOG_TAG, "************************************");
      Log.i(CM_LOG_TAG, "*          Custom Map table        *");
      Log.i(CM_LOG_TAG, "************************************");
      Cursor cursor = null;
      try {
         cursor = db.rawQuery(query, null);
         while (cursor.moveToNext()) {
            Log.i(CM_LOG_TAG + "_" + cursor.getInt(cursor.getColumnIndex("_id")) + "|"
                  + cursor.getInt(cursor.getColumnIndex("server_id")),
                  "tripId: " + cursor.getInt(cursor.getColumnIndex("trip_id")) + " | dirtyFlags: "
                        + cursor.getInt(cursor.getColumnIndex("dirty_flags")) + " | toDelete: "
                        + cursor.getInt(cursor.getColumnIndex("to_delete")) + " | name: "
                        + cursor.getString(cursor.getColumnIndex("name")) + " | timeStamp: "
                        + cursor.getLong(cursor.getColumnIndex("timestamp")) + " | filename: "
                        + cursor.getString(cursor.getColumnIndex("file_name")));
         }
      }
      finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }
   //<< -- Custom Maps
}
