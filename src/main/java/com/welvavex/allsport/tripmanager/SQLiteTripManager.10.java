package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {

    private SQLiteDatabase db;

    private SQLiteStatement insertSearchResult;
    private SQLiteStatement insertRecentPaginationEntry;
    private SQLiteStatement insertPopularPaginationEntry;
    private SQLiteStatement insertTripPackageEntry;

    /**
     * This and the three counters below cover one owner and one activity. BETWEEN includes both
     * ends of the interval, and rows with flag 14 set are always left out. The arguments are
     * numeric, so concatenating them into the SQL text cannot break the quoting.
     */
    private int getTotalElevLossAtTimeInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int totalElevationLoss = 0;
        Cursor tripCursor = null;
        tripCursor = db.rawQuery("SELECT SUM(elevation_loss) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0", null);
        // SUM over no matching rows yields a single NULL row, not an empty result.
        if (tripCursor.moveToFirst()) {
            totalElevationLoss = tripCursor.getInt(0);
        }
        tripCursor.close();
        return totalElevationLoss;
    }

    private int getNumOfTripsAtInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int numOfTrips = 0;
        Cursor tripCursor = null;
        tripCursor = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0", null);
        if (tripCursor.moveToFirst()) {
            numOfTrips = tripCursor.getInt(0);
        }
        tripCursor.close();
        return numOfTrips;
    }

    private int getRaceWonCountAtInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int wonCount = 0;
        Cursor tripCursor = null;
        int flag = getFlag(8);
        int flag1 = getFlag(9);
        // Counts a race as won only when flags 8 and 9 are both set.
        tripCursor = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0"
                + " AND flags & " + flag + " = " + flag
                + " AND flags & " + flag1 + " = " + flag1, null);
        if (tripCursor.moveToFirst()) {
            wonCount = tripCursor.getInt(0);
        }
        tripCursor.close();
        return wonCount;
    }

    private int getRaceLostCountAtInterval (int activityId, int actAsServerId, long startInterval, long endInterval) {
        int lostCount = 0;
        Cursor tripCursor = null;
        int flag = getFlag(8);
        // Counts a race as lost when flag 8 is set and flag 9 is clear. Together with the won
        // count, this splits every trip that has flag 8 set.
        tripCursor = db.rawQuery("SELECT COUNT(*) FROM TRIP_DB4_TRIP_TABLE"
                + " WHERE timestamp"
                + " BETWEEN " + startInterval + " AND " + endInterval
                + " AND activity = " + activityId + " AND owner_id = " + actAsServerId
                + " AND flags & " + getFlag(14) + " = 0"
                + " AND flags & " + flag + " = " + flag
                + " AND flags & " + getFlag(9) + " = 0", null);
        if (tripCursor.moveToFirst()) {
            lostCount = tripCursor.getInt(0);
        }
        tripCursor.close();
        return lostCount;
    }

    @Override
    public int getTripLocalIdByServerId(int serverId) {

        // -1 means "no server id". It returns -1 without a query, the same result as a failed
        // lookup.
        if (serverId == -1) {
            return -1;
        }

        int localTripId = -1;
        Cursor cursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRIP_TABLE WHERE server_id"
                + " = " + serverId, null);
        // If several rows share the server id, the first row returned wins.
        if (cursor.moveToFirst()) {
            localTripId = cursor.getInt(0);
        }

        cursor.close();

        return localTripId;
    }

    public int getTripServerIdByLocalId(int localTripId) {

        // -1 means "no local id" and is also the not-found result.
        if (localTripId == -1) {
            return -1;
        }

        int serverId = -1;
        Cursor cursor = db.rawQuery("SELECT server_id FROM TRIP_DB4_TRIP_TABLE WHERE _id"
                + " = " + localTripId, null);
        if (cursor.moveToFirst()) {
            serverId = cursor.getInt(0);
        }

        cursor.close();

        return serverId;
    }

    public final void insertTripResults(final Vector<Trip> trips) {
        db.beginTransaction();
        try {
            SQLiteStatement searchResultStatement;
            // If a later bind throws, the transaction rolls back, but trips earlier in the loop
            // keep the ids already set on them.
            for (Trip trip : trips) {
                // The insert is compiled on first use and kept in a field, so later calls reuse it
                // until this manager is closed.
                if (insertSearchResult == null) {
                    insertSearchResult = db.compileStatement("INSERT INTO "
                            + "TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE ("
                            + "_id,"
                            + "flags,"
                            + "server_id,"
                            + "owner_id,"
                            + "timestamp,"
                            + "name,"
                            + "summary,"
                            + "activity,"
                            + "total_distance,"
                            + "total_time,"
                            + "resting_time,"
                            + "unaccounted_time,"
                            + "elevation_gain,"
                            + "elevation_loss,"
                            + "calories,"
                            + "trail_head,"
                            + "desc,"
                            + "trail_head_lat,"
                            + "trail_head_long,"
                            + "active_distance"
                            + ") VALUES (?, ?, ?, ?, ?,"
                            + "   ?, ?, ?, ?, ?,"
                            + "   ?, ?, ?, ?, ?,"
                            + "   ?, ?, ?, ?, ?);");
                }
                searchResultStatement = insertSearchResult;

                // Binding NULL to _id lets SQLite assign the next rowid.
                searchResultStatement.bindNull(1);
                searchResultStatement.bindLong(2, trip.getFlags());
                searchResultStatement.bindLong(3, trip.getServerId());
                searchResultStatement.bindLong(4, trip.getServerOwnerId());
                searchResultStatement.bindLong(5, trip.getTimeStamp());

                if (trip.getName() != null) {
                    searchResultStatement.bindString(6, trip.getName());
                } else {
                    searchResultStatement.bindNull(6);
                }

                if (trip.getSummary() != null) {
                    searchResultStatement.bindString(7, trip.getSummary());
                } else {
                    searchResultStatement.bindNull(7);
                }

                searchResultStatement.bindLong(8, trip.getActivity().getId());
                searchResultStatement.bindDouble(9, trip.getTotalDistance());
                searchResultStatement.bindLong(10, trip.getTotalTime());
                searchResultStatement.bindLong(11, trip.getRestingTime());
                searchResultStatement.bindLong(12, trip.getUnaccountedTime());
                searchResultStatement.bindLong(13, Serialization.serializeDistance(trip.getElevationGain()));
                searchResultStatement.bindLong(14, Serialization.serializeDistance(trip.getElevationLoss()));
                searchResultStatement.bindLong(15, trip.getCalories());

                if (trip.getTrailHead() != null) {
                    searchResultStatement.bindString(16, trip.getTrailHead());
                } else {
                    searchResultStatement.bindNull(16);
                }

                if (trip.getDescription() != null) {
                    searchResultStatement.bindString(17, trip.getDescription());
                } else {
                    searchResultStatement.bindNull(17);
                }

                searchResultStatement.bindDouble(18, trip.getTrailHeadLatitude());
                searchResultStatement.bindDouble(19, trip.getTrailHeadLongitude());
                searchResultStatement.bindDouble(20, trip.getActiveDistance());

                // executeInsert returns the new rowid, or -1 if the insert fails. That value
                // becomes the trip's id and index id, narrowed to int.
                final long result = searchResultStatement.executeInsert();
                searchResultStatement.clearBindings();
                final int tripId = (int) result;
                trip.setId(tripId);
                trip.setIndexId(tripId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final Cursor getAllTripSearchResultsCursor() {
        final String query = "SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE";
        return db.rawQuery(query, null);
    }

    public final void clearTripSearchResults() {
        db.delete("TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE", null, null);
    }

    public final int getTripSearchResultCount() {

        // This loads every row just to count them, so the cost grows with the size of the result
        // table.
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE", null);
            return cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final Trip getTripSearchResultById(final int pointId) {
        final Cursor cursor = db.rawQuery("SELECT * FROM TRIP_DB_TEMP_TRIP_SEARCH_RESULT_TABLE WHERE _id"
                + " = " + pointId, null);

        Trip returnTrip = null;

        // The column indexes follow the insert column order in insertTripResults. The schema of
        // the search result table must keep that order for SELECT * to line up.
        if (cursor.moveToFirst()) {
            returnTrip = new Trip();
            returnTrip.setId(pointId);
            returnTrip.setIndexId(pointId);
            returnTrip.setFlags(cursor.getInt(1));
            returnTrip.setServerId(cursor.getInt(2));
            returnTrip.setServerOwnerId(cursor.getInt(3));
            returnTrip.setTimeStamp(cursor.getLong(4));
            returnTrip.setName(cursor.getString(5));
            returnTrip.setSummary(cursor.getString(6));
            returnTrip.setActivity(ActivityManager.getActivityById(cursor.getInt(7)));
            returnTrip.setTotalDistance(cursor.getDouble(8));
            // Max speed is not a column of the search result table. It is looked up separately by
            // this same id.
            final double maxSpeed = this.getMaxSpeed(pointId);
            returnTrip.setMaxSpeed(maxSpeed);
            returnTrip.setTotalTime(cursor.getInt(9));
            returnTrip.setRestingTime(cursor.getInt(10));
            returnTrip.setUnaccountedTime(cursor.getInt(11));
            // Elevation is stored through serializeDistance on insert and must be read back
            // through deserializeDistance to get the same units.
            returnTrip.setElevationGain((float) Serialization.deserializeDistance(cursor.getInt(12)));
            returnTrip.setElevationLoss((float) Serialization.deserializeDistance(cursor.getInt(13)));
            returnTrip.setCalories(cursor.getInt(14));
            returnTrip.setTrailHead(cursor.getString(15));
            returnTrip.setDescription(cursor.getString(16));
            returnTrip.setTrailHeadLatitude(cursor.getDouble(17));
            returnTrip.setTrailHeadLongitude(cursor.getDouble(18));
            returnTrip.setActiveDistance(cursor.getDouble(19));
            // This runs after all the times and distances are set, so it sees the values read from
            // this row.
            returnTrip.calculateActiveTime();
        }

        cursor.close();

        return returnTrip;
    }

    /* Inserts the given products into the named pagination table */
    public final void insertPaginationData(final String tableName, final Vector<InAppTripProduct> products) {

        Debug.debugWrite("SQLTM:: inserting pagination data");

        // All three inserts are compiled on the first call, even though only one is used per call.
        if (insertRecentPaginationEntry == null) {
            final String statementInsertRecentPaginationEntry = "INSERT INTO "
                    + "TRIP_DB_PAGINATION_RECENT_TABLE ( "
                    + "_id,"
                    + "pagi_iap_prod_id,"
                    + "pagi_iap_prod_type,"
                    + "pagi_iap_prod_sku,"
                    + "pagi_iap_usd_price,"
                    + "pagi_iap_name,"
                    + "pagi_iap_description,"
                    + "pagi_iap_media_id,"
                    + "pagi_iap_tag1,"
                    + "pagi_iap_tag2,"
                    + "pagi_iap_tag3,"
                    + "pagi_iatp_count,"
                    + "pagi_iatp_trip_name,"
                    + "pagi_iatp_trip_difficulty,"
                    + "pagi_iatp_trip_distance)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            insertRecentPaginationEntry = db.compileStatement(statementInsertRecentPaginationEntry);
        }

        if (insertPopularPaginationEntry == null) {
            final String statementInsertPopularPaginationEntry = "INSERT INTO "
                    + "TRIP_DB_PAGINATION_POPULAR_TABLE ( "
                    + "_id,"
                    + "pagi_iap_prod_id,"
                    + "pagi_iap_prod_type,"
                    + "pagi_iap_prod_sku,"
                    + "pagi_iap_usd_price,"
                    + "pagi_iap_name,"
                    + "pagi_iap_description,"
                    + "pagi_iap_media_id,"
                    + "pagi_iap_tag1,"
                    + "pagi_iap_tag2,"
                    + "pagi_iap_tag3,"
                    + "pagi_iatp_count,"
                    + "pagi_iatp_trip_name,"
                    + "pagi_iatp_trip_difficulty,"
                    + "pagi_iatp_trip_distance)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            insertPopularPaginationEntry = db.compileStatement(statementInsertPopularPaginationEntry);
        }

        if (insertTripPackageEntry == null) {
            final String statementInsertTripPackageEntry = "INSERT INTO TRIP_DB_TRIP_PACKAGE_TABLE"
                    + " ( "
                    + "_id,"
                    + "pagi_iap_prod_id,"
                    + "pagi_iap_prod_type,"
                    + "pagi_iap_prod_sku,"
                    + "pagi_iap_usd_price,"
                    + "pagi_iap_name,"
                    + "pagi_iap_description,"
                    + "pagi_iap_media_id,"
                    + "pagi_iap_tag1,"
                    + "pagi_iap_tag2,"
                    + "pagi_iap_tag3,"
                    + "pagi_iatp_count,"
                    + "pagi_iatp_trip_name,"
                    + "pagi_iatp_trip_difficulty,"
                    + "pagi_iatp_trip_distance)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            insertTripPackageEntry = db.compileStatement(statementInsertTripPackageEntry);
        }

        SQLiteStatement paginationStatement = null;

        /* Figure out which table we are inserting into */
        if (tableName.equals("TRIP_DB_PAGINATION_RECENT_TABLE")) {
            paginationStatement = insertRecentPaginationEntry;
        } else if (tableName.equals("TRIP_DB_PAGINATION_POPULAR_TABLE")) {
            paginationStatement = insertPopularPaginationEntry;
        } else if (tableName.equals("TRIP_DB_TRIP_PACKAGE_TABLE")) {
            paginationStatement = insertTripPackageEntry;
        }

        // Wrapping the batch in one transaction makes the insert all or nothing, and avoids a
        // separate commit for each row.
        db.beginTransaction();
        try {
            for (final InAppTripProduct prod : products) {
                // A table name matching none of the three above leaves the statement null. It then
                // gets a fresh, uncached insert into the recent table, compiled once per call.
                if (paginationStatement == null) {
                    final String statementInsertRecentPaginationEntry = "INSERT INTO "
                            + "TRIP_DB_PAGINATION_RECENT_TABLE ( "
                            + "_id,"
                            + "pagi_iap_prod_id,"
                            + "pagi_iap_prod_type,"
                            + "pagi_iap_prod_sku,"
                            + "pagi_iap_usd_price,"
                            + "pagi_iap_name,"
                            + "pagi_iap_description,"
                            + "pagi_iap_media_id,"
                            + "pagi_iap_tag1,"
                            + "pagi_iap_tag2,"
                            + "pagi_iap_tag3,"
                            + "pagi_iatp_count,"
                            + "pagi_iatp_trip_name,"
                            + "pagi_iatp_trip_difficulty,"
                            + "pagi_iatp_trip_distance)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

                    paginationStatement = db.compileStatement(statementInsertRecentPaginationEntry);
                }

                paginationStatement.bindNull(1);  // '_id' is assigned by SQLite
                paginationStatement.bindLong(2, prod.getProductId());
                // bindString rejects null, so every string field of the product and its trip name
                // must be non-null. One null aborts the batch and rolls back every row of this
                // call.
                paginationStatement.bindString(3, prod.getProductType());
                paginationStatement.bindString(4, prod.getProductSku());
                paginationStatement.bindDouble(5, prod.getUsdPrice());
                paginationStatement.bindString(6, prod.getName());
                paginationStatement.bindString(7, prod.getDescription());
                paginationStatement.bindLong(8, prod.getMediaObjectId());
                paginationStatement.bindString(9, prod.getTag1());
                paginationStatement.bindString(10, prod.getTag2());
                paginationStatement.bindString(11, prod.getTag3());
                paginationStatement.bindLong(12, prod.getChildCount());
                paginationStatement.bindString(13, prod.getTrip().getName());
                paginationStatement.bindLong(14, prod.getTrip().getDifficulty());
                paginationStatement.bindDouble(15, prod.getTrip().getTotalDistance());
                paginationStatement.executeInsert();
                paginationStatement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public final Cursor getPaginationResultsCursor(final String tableName) {
        // tableName goes into the SQL as it is. The caller owns the returned cursor and must close
        // it.
        final String query = "SELECT * FROM " + tableName;
        return db.rawQuery(query, null);
    }

    public final void clearPaginationResults(final String tableName) {
        // A missing table raises SQLiteException. That is logged and ignored, so clearing a table
        // that was never created is a no-op.
        try {
            db.delete(tableName, null, null);
        } catch (SQLiteException e) {
            Debug.debugWrite("SQLTM::No PaginationResults table");
        }
    }

    public final int getPaginationCount(final String tableName) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName, null);
            return cursor.getCount();
        } catch (Exception e) {
            // Any failure, such as a missing table, returns -1, which callers can tell apart from
            // an empty table (0).
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * After close, db is null and every other method here will throw. Calling close twice is
     * harmless.
     */
    public final void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Returns an open cursor over the points of the trip. The caller must close it.
     */
    public Cursor getAllPoints(int tripId, String tripType) {
        String selectDbQuery = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id=" + tripId;
        return db.rawQuery(selectDbQuery, null);
    }

    private boolean isSameServerIDPresent(long tripId, int serverId, String tableName) {
        final String selectDbQuery = "SELECT  COUNT(*) FROM " + tableName + " WHERE  trip_id"
                + "= " + tripId + " AND server_id=" + serverId;
        final Cursor cursor = db.rawQuery(selectDbQuery, null);

        try {
            // COUNT(*) always returns exactly one row, so moveToFirst cannot fail here. tableName
            // must have trip_id and server_id columns.
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    public void insertOrUpdateTeamsForUser(List<Team> teams, int actAsServerId) {

        int actAsUserId = getUserIdByServerid(actAsServerId);

        // With no local user for this server id, there is no owner to attach teams to, and nothing
        // is changed.
        if (actAsUserId == -1) {
//            If the actAsUserId is -1, then we don't know who this team belongs to
            return;
        }

        ArrayList<Team> existingTeams = new ArrayList<Team>();
        int failCount = 0;

        for (Team team : teams) {
//            Figure out if we need to do some insert/update here
            if (team.getId() == -1) {
//                This team has no local id yet
                int teamId = -1;
                // A team without a server id cannot be matched, so it is always inserted as a new
                // row.
                if (team.getServerId() != -1) {
//                    Check if the team already exists
                    teamId = getTeamIdByServerid(team.getServerId());
                }
                if (teamId != -1) {
//                    There is a team that already exists, just set its id in our list.
                    team.setId(teamId);
                } else {
//                    We didn't find the team, we need to insert it.
                    ContentValues values = new ContentValues(3);
                    values.putNull("_id");
                    if (team.getServerId() != -1) {
                        values.put("server_id", team.getServerId());
                    } else {
                        values.putNull("server_id");
                    }
                    String name = team.getName();
                    if (name != null) {
                        values.put("name", name);
                    } else {
                        values.putNull("name");
                    }
                    // CONFLICT_IGNORE returns -1 instead of throwing when the row is rejected.
                    // That case is counted in failCount and the team keeps id -1.
                    int insertId = (int) db.insertWithOnConflict("TRIP_DB_TEAM_TABLE", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    if (insertId != -1) {
                        team.setId(insertId);
//                        If we have an insert id, then insert into the join table
                        insertTeamUser(team.getId(), actAsUserId);
                    } else {
//                        The insert was ignored or failed
                        failCount++;
                    }
                }
            } else {
//                This team is already inserted into the DB, update our join table if needed and make sure we don't remove the team.
                existingTeams.add(team);
                insertTeamUser(team.getId(), actAsUserId);
            }
        }

//        We need to make sure we remove any joins where this user is in that team that weren't in the passed in list

//        Build our clause for the number of teams we need to not remove
        String[] whereClauseArgs = new String[teams.size() - failCount + 1];
        // With no surviving ids this becomes "team_id NOT IN ()". SQLite accepts an empty list and
        // treats it as true, so every join row for this user is removed.
        StringBuilder whereClauseBuilder = new StringBuilder("team_id NOT IN (");
        int idsSeen = 0;
        for (Team team : teams) {
            if (team.getId() != -1) {
                if (idsSeen != 0) {
                    whereClauseBuilder.append(",");
                }
                whereClauseBuilder.append("?");
                whereClauseArgs[idsSeen] = Integer.toString(team.getId());
                idsSeen++;
            }
        }
        whereClauseBuilder.append(")").append(" AND user_id = ?");
        whereClauseArgs[idsSeen] = Integer.toString(actAsUserId);

        db.delete("TRIP_DB_TEAM_USER_TABLE", whereClauseBuilder.toString(), whereClauseArgs);

//        Now remove any teams that have no join table entries (and thus no users in them)
        db.delete("TRIP_DB_TEAM_TABLE", "_id NOT IN ( SELECT team_id FROM TRIP_DB_TEAM_USER_TABLE)", null);

        // Existing teams had their join row ensured above, so the orphan delete has not removed
        // them before this update.
        for (Team team : existingTeams) {
//            Don't forget to update team names/server-ids
            ContentValues contentValues = new ContentValues(2);
            if (team.getServerId() != -1) {
                contentValues.put("server_id", team.getServerId());
            } else {
                contentValues.putNull("server_id");
            }
            String teamName = team.getName();
            if (teamName != null) {
                contentValues.put("name", teamName);
            } else {
                contentValues.putNull("name");
            }
            db.update("TRIP_DB_TEAM_TABLE", contentValues, "_id = ?", new String[]{Integer.toString(team.getId())});
        }
    }

    public void insertTeamUser (int teamId, int userId) {
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("team_id", teamId);
        contentValues.put("user_id", userId);

        // A conflicting team and user pair is skipped instead of raising, so calling this again
        // for a join that already exists leaves the table unchanged.
        db.insertWithOnConflict("TRIP_DB_TEAM_USER_TABLE", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public int insertUser(boolean checkServerID, User user) {
        // Users without a server id are never stored, and -1 is returned.
        if (user.getServerId() == -1) {
            return -1;
        }

        ContentValues contentValues = new ContentValues(6);

        contentValues.put("server_id", user.getServerId());

        String name = user.getName();
        if (name != null) {
            contentValues.put("name", name);
        } else {
            contentValues.putNull("name");
        }

        String username = user.getUserName();
        if (username != null) {
            contentValues.put("user_name", username);
        } else {
            contentValues.putNull("user_name");
        }

        String email = user.getEmail();
        if (email != null) {
            contentValues.put("email", email);
        } else {
            contentValues.putNull("email");
        }

        String phone = user.getPhoneNumber();
        if (phone != null) {
            contentValues.put("phone", phone);
        } else {
            contentValues.putNull("phone");
        }

        // With checkServerID set, a user already stored is updated by server id and keeps its
        // local id. Without it, a conflicting insert is ignored and -1 is returned.
        if (checkServerID) {
//            Check if the user already exists in the DB
            int userLocalId = getUserIdByServerid(user.getServerId());
            if (userLocalId != -1) {
                db.update("TRIP_DB_USER_TABLE", contentValues, "server_id = ?", new String[]{Integer.toString(user.getServerId())});
                return userLocalId;
            }
        }

        // _id is added only after the update branch, so updating an existing user never overwrites
        // its _id with NULL.
        contentValues.putNull("_id");
        long id = db.insertWithOnConflict("TRIP_DB_USER_TABLE", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        return (int) id;
    }

    public boolean checkUserExistenceById (int localUserId) {
        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE _id"
                + " = ?", new String[]{Integer.toString(localUserId)}
        );
        try {
            return c.getCount() > 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public int getUserIdByServerid(int serverID) {

        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB_USER_TABLE WHERE server_id"
                + " = ?", new String[]{Integer.toString(serverID)}
                );
        try {
            // -1 is returned when no user has this server id.
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    public int getTeamIdByServerid(int severTeamId) {
        Cursor c = db.rawQuery("SELECT _id FROM TRIP_DB_TEAM_TABLE WHERE server_id"
                + " = ?", new String[]{Integer.toString(severTeamId)}
        );
        try {
            // -1 is returned when no team has this server id. Callers use that to decide whether
            // to insert.
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }
}
