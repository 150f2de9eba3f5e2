package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.Iterator;
import java.util.Vector;

/**
 * Trip manager that stores data in a database on local storage
 *
 */
public class SQLiteTripManager extends TripManager {

    /**
     * Local database
     */
    private SQLiteDatabase db;

    ////////////// Trip related methods //////////// 

    public void updateTeamServerIdForTrip(int teamServerId, int tripId) {
        // -1 means no team server id and is stored as NULL. This update sets no timestamp and
        // sends no notification.
        ContentValues values = new ContentValues(1);

        // serialize server id
        if (teamServerId != -1) {
            values.put("team_server_id", teamServerId);
        } else {
            values.putNull("team_server_id");
        }
        db.update("TRIP_DB4_TRIP_TABLE", values, "_id = ?",
                new String[]{Integer.toString(tripId)});
    }

    /**
     * Updates the given trip metadata in local storage, also setting its update timestamp
     * @param tripId id of the trip whose metadata to update
     * @param values the metadata values to store
     */
    public final void updateTripMetadata(int tripId, ContentValues values) {
        // The same timestamp is stored in the row and passed to listeners. The caller's
        // ContentValues gains an update_timestamp entry.
        long currentTime = System.currentTimeMillis();
        values.put("update_timestamp", currentTime);
        db.update("TRIP_DB4_TRIP_TABLE", values, "_id = " + tripId, null);
        // Listeners are notified even when no row matched tripId.
        notifyTripUpdate(tripId, currentTime, true);
    }

    /**
     * Updates the revision number of the given trip in local storage
     * @param tripId id of the trip to update
     * @param revisionNumber revision number to set for the given trip
     */
    public final void updateTripRevisionNum(int tripId, int revisionNumber) {
        ContentValues values = new ContentValues(1);
        values.put("revision_num", revisionNumber);
        boolean affected = db.update("TRIP_DB4_TRIP_TABLE", values,
                "_id = " + tripId, null) > 0;
        if (affected) {
            Debug.debugWrite("SQLTM:: Revision num " + revisionNumber
                    + " has been updated for trip w/ id " + tripId);
            // Listeners hear of the change only when a row was actually updated.
            notifyTripRevisionChange(tripId, revisionNumber);
        }
    }

    /**
     * Gets the revision number of the given trip from local storage
     * @param tripId id of the trip whose revision number to get
     * @return the revision number of the given trip from local storage, or 1
     * if the trip is not found 
     */
    private final int getTripRevisionNum(int tripId) {
        // 1 is the value returned when no row exists for tripId.
        int revNum = 1;
        Cursor select = null;
        try {
            select = db.rawQuery("SELECT revision_num FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + tripId, null);
            if ( select.moveToFirst() ) {
                revNum = select.getInt(0);
            }
        } finally {
            if ( select != null ) {
                select.close();
            }
        }
        return revNum;
    }

    @Override
    public final void deleteTrip(int tripId) {
        int affectedRows = db.delete("TRIP_DB4_TRIP_TABLE",
                "_id = " + tripId, null);
        if (affectedRows > 0) {
            // Deletion is only announced when a row was removed. Routes are not touched here.
            notifyTripDeletion(tripId, false);
        }
    }

    //////////////////// End trip related methods /////////////////////

    /////////////////////////// Route related methods //////////////////////////

    /**
     * Cached compiled statement for inserting routes
     */
    private SQLiteStatement insertRoute;
    /**
     * Lock for routes insertion
     */
    private final Object insertRouteLock = new Object();

    /**
     * Inserts the given route into local storage
     * @param route the route to insert
     * @param tripId the id of the trip to which this route belongs
     * @return 3 if inserted, 0 on error, 2 if the route was deleted on web
     */
    public int insertRoute(Route route, long tripId) {
        // A route flagged as deleted on the web never reaches the database, and its points are
        // skipped as well; callers get 2 so they can drop it.
        if (!route.isDeletedOnWeb()) {
            // The compiled statement is shared, so the lock keeps one caller's bindings and
            // executeInsert from interleaving with another's. The route point lock is taken inside
            // this one, so that lock must never be held while waiting for this one.
            synchronized (insertRouteLock) {
                if (insertRoute == null) {
                    // The column list fixes the bind order; the idx counter below must follow it
                    // exactly, seven values in all.
                    insertRoute = db.compileStatement("INSERT INTO TRIP_DB_ROUTE_TABLE ( _id,trip_id,name,desc,to_delete,server_id,dirty_flags) VALUES (?, ?, ?, ?, ?,  ?, ?);");
                }

                int idx = 1;

                // Binding NULL to _id lets SQLite assign the next row id, which executeInsert
                // returns.
                insertRoute.bindNull(idx++); // id column - set to NULL for autoincrement

                // trip id
                insertRoute.bindLong(idx++, tripId);

                // name field
                if (route.getName() != null) {
                    insertRoute.bindString(idx++, route.getName());
                } else {
                    insertRoute.bindNull(idx++);
                }

                // description field
                if (route.getDescription() != null) {
                    insertRoute.bindString(idx++, route.getDescription());
                } else {
                    insertRoute.bindNull(idx++);
                }

                // to delete flag
                insertRoute.bindLong(idx++, route.isToDelete() ? 1 : 0);

                // server id
                if (route.getServerId() != -1) {
                    insertRoute.bindLong(idx++, route.getServerId());
                } else {
                    insertRoute.bindNull(idx++);
                }

                // sync dirty flags
                insertRoute.bindLong(idx++, route.getSyncDirtyFlags());

                long insertId = insertRoute.executeInsert();
                // Bindings stay on a compiled statement after it runs, so they are cleared before
                // the next reuse.
                insertRoute.clearBindings();

                // executeInsert returns -1 on failure; the route then keeps its old id and none of
                // its points are written.
                if (insertId != -1) { // check for error in route insertion
                    // set new id to route
                    route.setId((int) insertId);

                    // The saved state is marked before the points are inserted, so it does not
                    // depend on whether every point insert succeeds.
                    route.onSavedToLocalStorage();
                    // try to insert all route's points
                    Vector<RoutePoint> routePoints = route.getRoutePoints();
                    int count = routePoints.size();
                    for (int i = 0; i < count; i++) {
                        // Points are linked by the new row id; point insert results are ignored
                        // here, so one failed point still yields 3.
                        insertRoutePoint(routePoints.get(i), insertId);
                    }

                    // ...and also all the to delete route points
                    Vector<RoutePoint> toDeleteRoutePoints = route.getToDeleteRoutePoints();

                    count = toDeleteRoutePoints.size();
                    for (int i = 0; i < count; i++) {
                        // To-delete points are stored too, each with its own to_delete flag, so
                        // inflating with considerToDelete set can restore them to the route's
                        // to-delete list.
                        insertRoutePoint(toDeleteRoutePoints.get(i), insertId);
                    }

                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid " + route.getServerId()
                            + " has been inserted to DB for trip " + tripId);
                    return 3;
                } else {
                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid " + route.getServerId()
                            + " could NOT be inserted to DB for trip " + tripId);
                    return 0; // error when inserting
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid " + route.getServerId()
                    + "was deleted and won't be inserted to db");
            return 2;
        }
    }

    /**
     * Updates a route in local storage
     * @param route the route to update
     * @return 1 if anything was changed in the database, 0 otherwise,
     * 2 if the route was deleted on web
     */
    public int updateRoute(Route route) {
        boolean updateError = false;
        boolean actuallyUpdated = false;
        // The value returned by readLock must be handed back to readUnlock in the finally block.
        int wlock = route.readLock();
        try {
            // A web deletion takes priority over any pending local change: the row is removed and
            // 2 is returned, even if other fields were flagged for saving.
            if (route.isDeletedOnWeb()) {
                // route deleted on web, delete from database also
                deleteRoute(route.getId());
                Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid "
                        + route.getServerId() + "was deleted on web and from local db");
                return 2;
            }

            // update route fields
            if (route.needsSavingToLocalStorage()) {
                // Only fields flagged as needing a save go into the update. An empty ContentValues
                // makes SQLiteDatabase.update throw, so this relies on needsSavingToLocalStorage
                // implying at least one flag below.
                ContentValues routeValues = new ContentValues(30);

                if (route.needsSavingServerId()) {
                    routeValues.put("server_id", route.getServerId());
                }
                if (route.needsSavingName()) {
                    if (route.getName() != null) {
                        routeValues.put("name", route.getName());
                    } else {
                        routeValues.putNull("name");
                    }
                }
                if (route.needsSavingDescription()) {
                    if (route.getDescription() != null) {
                        routeValues.put("desc", route.getDescription());
                    } else {
                        routeValues.putNull("desc");
                    }
                }
                if (route.needsSavingToDeleteFlag()) {
                    routeValues.put("to_delete", route.isToDelete() ? 1 : 0);
                }
                if (route.needsSavingSyncDirtyFlags()) {
                    routeValues.put("dirty_flags", route.getSyncDirtyFlags());
                }
                int affectedRows = db.update("TRIP_DB_ROUTE_TABLE", routeValues, "_id = ?",
                        new String[]{Integer.toString(route.getId())});
                // Zero affected rows means the route row is missing, and both point passes are
                // skipped.
                if (affectedRows > 0) {
                    // the route was actually updated
                    actuallyUpdated = true;
                    route.onSavedToLocalStorage();
                } else {
                    // error when updating
                    updateError = true;
                }
            }

            // When the route needed no saving, updateError stays false and the points are still
            // checked on their own.
            if (!updateError) {
                // try updating the route's points also, starting with the non - to-delete points
                Iterator<RoutePoint> it = route.getRoutePoints().iterator();
                while (it.hasNext()) {
                    RoutePoint p = it.next();

                    int res;
                    // An id of -1 marks a point never written locally, so it is inserted under
                    // this route's id instead of updated.
                    if (p.getId() == -1) { // new route point, insert it
                        res = insertRoutePoint(p, route.getId());
                        if (res == 2) {
                            // this route point was deleted on web so it was not added 
                            // to database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    } else { // regular route point, update it
                        res = updateRoutePoint(p);
                        if (res == 2) {
                            // this route point was deleted on web so it was deleted 
                            // from database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    }

                    // any non-zero result counts as a change
                    if (!actuallyUpdated && res != 0) {
                        actuallyUpdated = true;
                    }
                }
            }

            if (!updateError) {
                // finally, handle to delete points
                Vector<RoutePoint> toDeletePoints = route.getToDeleteRoutePoints();
                Iterator<RoutePoint> it = toDeletePoints.iterator();
                while (it.hasNext()) {
                    RoutePoint p = it.next();

                    int res;
                    if (p.getId() == -1) { // new route point, just insert it
                        res = insertRoutePoint(p, route.getId());
                        if (res == 2) {
                            // this route point was deleted on web so it was not added 
                            // to database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    } else { // regular route point, set to deleted in db
                        res = updateRoutePoint(p);
                        if (res == 2) {
                            // this route point was deleted on web so it was deleted 
                            // from database, remove it from local storage so that we don't
                            // try to update it any more
                            it.remove();
                        }
                    }

                    // any non-zero result counts as a change
                    if (!actuallyUpdated && res != 0) {
                        actuallyUpdated = true;
                    }
                }

                Debug.debugWrite("SQLTM:: Route w/ id " + route.getId() + " - sid "
                        + route.getServerId() + " has been updated in DB");
            }

            // 1 means a route or point row changed; 0 is also returned when the route row update
            // failed.
            return actuallyUpdated ? 1 : 0;
        } finally {
            route.readUnlock(wlock);
        }
    }

    /**
     * Deletes a route from local storage. This does not set the to_delete
     * flag to 1, but actually deletes the route.
     * @param routeId id of the route to delete from local storage
     */
    public final void deleteRoute(int routeId) {
        db.delete("TRIP_DB_ROUTE_TABLE", "_id = " + routeId, null);
    }

    /**
     * Internally inflates the given trip's routes from local storage into memory
     * @param trip the trip whose routes to inflate
     * @param considerToDelete whether to consider the routes with to delete flag
     * set to 1 or not
     */
    private final void inflateRoute(Trip trip, boolean considerToDelete) {
        // Mark-and-sweep: every route is invalidated, rows found below mark theirs valid again,
        // and removeInvalidRoutes drops any route with no matching row.
        trip.invalidateRoutes();

        // get all routes belonging to the given trip
        String query = "SELECT * FROM TRIP_DB_ROUTE_TABLE WHERE trip_id = " + trip.getId();
        if (!considerToDelete) {
            query += " AND to_delete = 0";
        }
        Cursor c = db.rawQuery(query, null);

        // keep reference to next route to add
        Route route;
        while (c.moveToNext()) {
            // Columns are read by position from SELECT *, so these indexes follow the table's
            // column order (dirty_flags at 2, then to_delete, name, desc, server_id), not the
            // order of the insert statement.
            int columnIdx = 0;

            boolean newRoute = false;

            int id = c.getInt(columnIdx++); // _id

            // check to see if we already have this route in the trip
            route = trip.findRouteWithId(id);

            // A route not yet in the trip is not shared, so it is filled without a lock; an
            // existing one is write-locked while its fields are overwritten.
            if (route == null) { // new route, set id
                newRoute = true;

                route = new Route();
                route.setId(id);
            } else {
                route.writeLock();
                route.setValid(true);
            }

            try {
                // Column 1 is skipped; it is not read into the route.
                columnIdx = 2; // dirty_flags

                route.setSyncDirtyFlags(c.getInt(columnIdx++));

                boolean deleted = (c.getInt(columnIdx++) == 1); // to_delete
                route.setToDelete(deleted);

                route.setName(c.getString(columnIdx++)); // name
                route.setDescription(c.getString(columnIdx++)); // desc
                // server id NULL value - inflate properly
                if (!c.isNull(columnIdx++)) // server_id
                {
                    route.setServerId(c.getInt(columnIdx - 1));
                }

                // set route points
                inflateRoutePoint(route, considerToDelete);

                route.resetLastProcessedPointIdx();

                route.onInflatedFromLocalStorage();

                // Only new routes are added, to the trip's active list or its to-delete list by
                // their flag; existing routes stay in the list they are already in.
                if (newRoute) { // add the param route to the trip
                    if (!route.isToDelete()) {
                        trip.addRoute(route);
                    } else {
                        // add this route to trip's to-delete list
                        trip.addToDeleteRoute(route);
                    }
                }
            } finally {
                // Unlock only what was locked above; new routes were never locked.
                if (!newRoute) {
                    route.writeUnlock();
                }
            }
        }
        c.close();

        trip.removeInvalidRoutes();
    }

    ///////////////////// End route related methods /////////////////////

    ///////////////////// Route point related methods /////////////////////////

    /**
     * Cached compiled statement for inserting route points
     */
    private SQLiteStatement insertRoutePoint;
    /**
     * Lock for route points insertion
     */
    private final Object insertRoutePointLock = new Object();

    /**
     * Inserts the given route point to local storage.
     * @param point the route point to insert
     * @param routeId the id of the route to which this point belongs
     * @return 3 if inserted, 0 on error, 2 if the point was deleted on web
     */
    public int insertRoutePoint(RoutePoint point, long routeId) {
        if (!point.isDeletedOnWeb()) {

            // Same pattern as route insertion: the shared statement is bound and executed under
            // this lock. This lock may be taken while the route lock is held.
            synchronized (insertRoutePointLock) {
                if (insertRoutePoint == null) {
                    // allocate statement to execute the query
                    insertRoutePoint = db.compileStatement("INSERT INTO TRIP_DB_ROUTEPOINT_TABLE ( _id,route_id,server_id,dirty_flags,to_delete,timestamp,latitude,longitude,altitude,name,desc,mode,accuracy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

                }

                int idx = 1;

                // id column
                insertRoutePoint.bindNull(idx++);

                // route id column
                insertRoutePoint.bindLong(idx++, routeId);

                // server id column
                if (point.getServerId() != -1) {
                    insertRoutePoint.bindLong(idx++, point.getServerId());
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // sync dirty flags
                insertRoutePoint.bindLong(idx++, point.getSyncDirtyFlags());

                // to delete column
                insertRoutePoint.bindLong(idx++, point.isToDelete() ? 1 : 0);

                // timestamp column
                insertRoutePoint.bindLong(idx++, point.getTimestamp());

                // latitude column
                insertRoutePoint.bindDouble(idx++, point.getLatitude());

                // longitude column
                insertRoutePoint.bindDouble(idx++, point.getLongitude());

                // altitude column
                if (point.isAltitudeAvailable()) {
                    // Altitude is stored in Serialization's distance form as an integer; reading
                    // it back must use deserializeDistance.
                    insertRoutePoint.bindLong(idx++, Serialization.serializeDistance(point.getAltitude()));
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // name column
                if (point.getName() != null) {
                    insertRoutePoint.bindString(idx++, point.getName());
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // description column
                if (point.getDescription() != null) {
                    insertRoutePoint.bindString(idx++, point.getDescription());
                } else {
                    insertRoutePoint.bindNull(idx++);
                }

                // precision location values
                PrecisionLocation preciseLoc = point.getPrecisionLocation();
                // Mode and accuracy are stored together or both as NULL; a missing precision
                // location fills both with NULL, keeping the 13 bind positions aligned.
                if (preciseLoc != null) {
                    insertRoutePoint.bindLong(idx++,
                            preciseLoc.getMode());
                    insertRoutePoint.bindDouble(idx++,
                            preciseLoc.getAccuracy());
                } else {
                    insertRoutePoint.bindNull(idx++);     // mode
                    insertRoutePoint.bindNull(idx++);     // accuracy
                }

                long insertId = insertRoutePoint.executeInsert();
                insertRoutePoint.clearBindings();

                // On -1 the point keeps id -1, so a later updateRoute tries the insert again.
                if (insertId != -1) {
                    // set new id to route point
                    point.setId((int) insertId);

                    point.onSavedToLocalStorage();

                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid " + point.getServerId()
                            + " has been inserted to DB for route " + routeId);
                    return 3;
                } else {
                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid " + point.getServerId()
                            + " could NOT be inserted to DB for route " + routeId);
                    return 0;
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid " + point.getServerId()
                    + "was deleted on web and won't be inserted to db");
            return 2;
        }
    }

    /**
     * Updates a route point in local storage
     * @param point the route point to update
     * @return 1 if the point was updated, 0 otherwise, 2 if the point was deleted on web
     */
    public int updateRoutePoint(RoutePoint point) {
        int wlock = point.readLock();
        try {
            // The row is deleted even if the point also has unsaved local changes; 2 tells the
            // caller to drop it from memory.
            if (point.isDeletedOnWeb()) {
                // route point deleted on web, delete from database also
                deleteRoutePoint(point.getId());
                Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid "
                        + point.getServerId() + "was deleted on web and from local db");
                return 2;
            }

            // 0 is returned both when nothing needed saving and when no row matched the id; in the
            // second case the point stays flagged for saving.
            if (point.needsSavingToLocalStorage() == true) {
                ContentValues pointValues = new ContentValues(30);

                if (point.needsSavingServerId()) {
                    pointValues.put("server_id", point.getServerId());
                }
                if (point.needsSavingSyncDirtyFlags()) {
                    pointValues.put("dirty_flags", point.getSyncDirtyFlags());
                }
                if (point.needsSavingToDeleteFlag()) {
                    pointValues.put("to_delete", point.isToDelete() ? 1 : 0);
                }

                if (point.needsSavingTimestamp()) {
                    // timestamp
                    pointValues.put("timestamp", point.getTimestamp());
                }
                if (point.needsSavingLatitude()) {
                    // latitude
                    pointValues.put("latitude", point.getLatitude());
                }
                if (point.needsSavingLongitude()) {
                    // longitude
                    pointValues.put("longitude", point.getLongitude());
                }
                if (point.needsSavingAltitude()) {
                    // altitude
                    if (point.isAltitudeAvailable()) {
                        pointValues.put("altitude", Serialization.serializeDistance(point.getAltitude()));
                    } else {
                        pointValues.putNull("altitude");
                    }
                }
                if (point.needsSavingName()) {
                    if (point.getName() != null) {
                        pointValues.put("name", point.getName());
                    } else {
                        pointValues.putNull("name");
                    }
                }
                if (point.needsSavingDescription()) {
                    if (point.getDescription() != null) {
                        pointValues.put("desc", point.getDescription());
                    } else {
                        pointValues.putNull("desc");
                    }
                }

                // now try to update point's fields in database
                // check to see if it was updated
                int affectedRows = db.update("TRIP_DB_ROUTEPOINT_TABLE", pointValues, "_id = ?",
                        new String[]{Integer.toString(point.getId())});
                if (affectedRows > 0) {
                    point.onSavedToLocalStorage();

                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId() + " - sid "
                            + point.getServerId() + " has been updated in DB");
                    return 1; // route point updated
                }
            }

            return 0; // nothing updated
        } finally {
            point.readUnlock(wlock);
        }
    }

    /**
     * Deletes a route point from local storage. This method actually deletes
     * the given route point, not setting the to_delete column to 1.
     * @param pointId id of the route point to delete from local storage
     */
    public final void deleteRoutePoint(int pointId) {
        db.delete("TRIP_DB_ROUTEPOINT_TABLE",
                "_id = " + pointId, null);
    }

    /**
     * Inflates route's points and does all the necessary configuration
     * on the resulted route point
     * @param route route which has the points to be inflated
     * @param considerToDelete whether to consider the points with to delete flag
     * set to 1 or not
     */
    private final void inflateRoutePoint(Route route, boolean considerToDelete) {
        // Same mark-and-sweep as routes: rows found here revalidate existing points, and the rest
        // are removed at the end.
        route.invalidateRoutePoints();

        // keep a reference to next route point to be added
        RoutePoint routePoint;

        // get all route points belonging to the given route
        String query = "SELECT * FROM TRIP_DB_ROUTEPOINT_TABLE WHERE route_id = " + route.getId();
        if (!considerToDelete) {
            query += " AND to_delete = 0";
        }
        Cursor c = db.rawQuery(query, null);

        while (c.moveToNext()) { // loop through all retrieved points
            int columnIdx = 0;

            boolean newPoint = false;

            int id = c.getInt(columnIdx++); // _id

            // check to see if we already have this route point in the route
            routePoint = route.findRoutePointWithId(id);

            if (routePoint == null) { // new route point
                routePoint = new RoutePoint();

                // set point id
                routePoint.setId(id);

                newPoint = true;
            } else {
                routePoint.writeLock();
                // mark route point as valid
                routePoint.setValid(true);
            }

            try {
                // Positional reads follow the table order: server_id 2, dirty_flags 3, to_delete
                // 4, timestamp 5, latitude 6, longitude 7, altitude 8, name 9, desc 10, mode 11,
                // accuracy 12.
                columnIdx = 2; // server_id

                if (!c.isNull(columnIdx++)) // server_id
                {
                    routePoint.setServerId(c.getInt(columnIdx - 1));
                }

                // set sync dirty flags
                routePoint.setSyncDirtyFlags(c.getInt(columnIdx++));

                // set to delete flag
                boolean deleted = (c.getInt(columnIdx++) == 1); // to_delete
                routePoint.setToDelete(deleted);

                // set timestamp
                routePoint.setTimestamp(c.getLong(columnIdx++));

                // set latitude
                routePoint.setLatitude(c.getDouble(columnIdx++));

                // set longitude
                routePoint.setLongitude(c.getDouble(columnIdx++));

                // set altitude
                if (!c.isNull(columnIdx++)) {
                    // Stored as an integer and read back with getInt, then narrowed to float.
                    routePoint.setAltitude((float) Serialization.deserializeDistance(c.getInt(columnIdx - 1)));
                }

                // set name
                routePoint.setName(c.getString(columnIdx++));

                // set description
                routePoint.setDescription(c.getString(columnIdx++));

                // set precise location data
                if (!c.isNull(columnIdx++)) // check mode column
                {
                    int psMode = c.getInt(columnIdx - 1);
                    // NaN stands for a stored mode with no accuracy.
                    double psAccuracy = Double.NaN;

                    if (!c.isNull(columnIdx++)) {
                        psAccuracy = c.getDouble(columnIdx - 1); // accuracy
                    }

                    // The precision location reuses the point's own latitude and longitude. Its
                    // last argument is true only when the point has no sync dirty flags.
                    routePoint.setPrecisionLocation(new PrecisionLocation(
                            routePoint.getLatitude(), routePoint.getLongitude(),
                            psMode, psAccuracy, (routePoint.getSyncDirtyFlags() == 0)));
                }

                routePoint.onInflatedFromLocalStorage();

                if (newPoint) { // add the point in the route's list
                    if (!routePoint.isToDelete()) {
                        route.addRoutePoint(routePoint);
                    } else {
                        route.addToDeleteRoutePoint(routePoint);
                    }
                }
            } finally {
                if (!newPoint) {
                    routePoint.writeUnlock();
                }
            }
        }
        c.close();

        route.removeInvalidRoutePoints();
    }

    /////////////////////// End route point related methods /////////////////////
}
