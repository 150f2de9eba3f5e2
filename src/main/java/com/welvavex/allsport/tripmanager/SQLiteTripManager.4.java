package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Flags;
import com.welvavex.outdoors.gpsapp.dao.CustomMap;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.Iterator;

// Android Specific
public class SQLiteTripManager extends TripManager {
	/**
	 * Every query and update in this class goes through this handle. The transactions in the
	 * methods below rely on all writes using this same connection.
	 */
	private SQLiteDatabase db;
	
	/**
	 * This statement is compiled on the first insert and then reused. Its bindings are shared
	 * state, so it is bound and executed only while insertTripLock is held.
	 */
	private SQLiteStatement insertTrip;
	private final Object insertTripLock = new Object();

	private SQLiteStatement insertTrack;
	private SQLiteStatement insertRoute;
	private SQLiteStatement insertCustomMap;

	public void printThumbnailsTable() {
		Log.i("STM::PTT", "************************************");
		Log.i("STM::PTT", "*         Thumbnails table         *");
		Log.i("STM::PTT", "************************************");
		Cursor thumbnailsCursor = null;
		try {
			thumbnailsCursor = db.rawQuery("SELECT * FROM TRIP_DB_THUMBNAIL_TABLE", null);
			Log.i("STM::PTT", " cursor count: " + thumbnailsCursor.getCount());
			while (thumbnailsCursor.moveToNext()) {
				Log.i("STM::PPT", "id: " + thumbnailsCursor.getInt(0) + " | poi id: " + thumbnailsCursor.getInt(1)
						+ " | width: " + thumbnailsCursor.getInt(2) + " | height: " + thumbnailsCursor.getInt(3)
						+ " | Thumbnail bytes: " + thumbnailsCursor.getBlob(4));
			}
		} finally {
			if (thumbnailsCursor != null) {
				thumbnailsCursor.close();
			}
		}
	}

	/**
	 * Counts the live objects nested under a trip. That is its tracks, their track points, its
	 * POIs, its routes and their route points. Rows with to_delete set are skipped wherever the
	 * query filters on to_delete. For example, 2 tracks with 10 and 5 points, 3 POIs and 1 route
	 * with 4 points give 2 + 15 + 3 + 1 + 4 = 25.
	 */
	public int retrieveTripNestedObjCount(int tripId) {
		Cursor tracksCursor = null;
		Cursor tracksPointsCursor = null;
		Cursor pointsCursor = null;
		Cursor routesCursor = null;
		Cursor routePointsCursor = null;

		try {
			tracksCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACK_TABLE WHERE trip_id = ? AND to_delete = ?", new String[] { Integer.toString(tripId), Integer.toString(0) });
			int tracksCount = tracksCursor.getCount();
			String trackIds = null;
			String[] trackIdsArray = null;
			// This builds one "?" per track id, joined by commas. For 3 tracks the string is
			// "?,?,?" and the array holds the 3 ids in the same order, so the placeholder count
			// always matches the bound arguments.
			if (tracksCount > 0) {
				trackIds = new String();
				trackIdsArray = new String[tracksCount];
				int i = 0;
				while (tracksCursor.moveToNext()) {
					if (i != 0) {
						trackIds += ",";
					}
					trackIds += "?";

					trackIdsArray[i] = Integer.toString(tracksCursor.getInt(0));
					i++;
				}
			}
			// Each cursor is closed as soon as its count is read and then nulled. The finally
			// block then only closes cursors left open by an exception, and never closes one
			// twice.
			tracksCursor.close();
			tracksCursor = null;
			// tracks, their points and the trip's POIs
			int pointsCount = tracksCount;
			// This is skipped when there are no tracks. An empty "IN ()" list would not be a valid
			// query.
			if (trackIds != null) {
				tracksPointsCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id IN (" + trackIds + ")", trackIdsArray);
				pointsCount += tracksPointsCursor.getCount();
				tracksPointsCursor.close();
				tracksPointsCursor = null;
			}

			pointsCursor = db.rawQuery("SELECT _id FROM TRIP_DB4_POI_TABLE WHERE trip_id = ? AND to_delete = ?", new String[] { Integer.toString(tripId), Integer.toString(0) });
			pointsCount += pointsCursor.getCount();
			pointsCursor.close();
			pointsCursor = null;

            routesCursor = db.rawQuery("SELECT _id FROM TRIP_DB_ROUTE_TABLE WHERE trip_id = ? AND to_delete = ?", new String[] { Integer.toString(tripId), Integer.toString(0) });
			int routesCount = routesCursor.getCount();
			String routeIds = null;
			String[] routeIdsArray = null;
			// Same placeholder building as for tracks. It produces one "?" per live route id.
			if (routesCount > 0) {
				routeIds = new String();
				routeIdsArray = new String[routesCount];
				int i = 0;
				while (routesCursor.moveToNext()) {
					if (i != 0) {
						routeIds += ",";
					}
					routeIds += "?";

					routeIdsArray[i] = Integer.toString(routesCursor.getInt(0));
					i++;
				}
			}
            routesCursor.close();
            routesCursor = null;
			int rPointCount = 0;
			// This is skipped when there are no routes, for the same reason as the track points.
			if (routeIds != null) {
				routePointsCursor = db.rawQuery("SELECT _id FROM TRIP_DB_ROUTEPOINT_TABLE WHERE route_id IN (" + routeIds + ") AND to_delete = 0", routeIdsArray);
				rPointCount = routePointsCursor.getCount();
				routePointsCursor.close();
				routePointsCursor = null;
			}

			// The tracks are already included in pointsCount, so they are not added a second time
			// here.
			return pointsCount + routesCount + rPointCount;

		} finally {
			if (pointsCursor != null) {
				pointsCursor.close();
				pointsCursor = null;
			}

			if (tracksPointsCursor != null) {
				tracksPointsCursor.close();
				tracksPointsCursor = null;
			}

			if (tracksCursor != null) {
				tracksCursor.close();
				tracksCursor = null;
			}

			if (routesCursor != null) {
				routesCursor.close();
				routesCursor = null;
			}

			if (routePointsCursor != null) {
				routePointsCursor.close();
				routePointsCursor = null;
			}
		}
	}

    /**
     * This gives every trip whose owner_id is NULL or -1 the given server owner id and clears flag
     * 12 on it. All rows change in one transaction, so either every unowned trip is updated or
     * none is.
     */
    public void setServerOwnerIdForTripsNotOwnedByAnyone(int serverOwnerId) {
        db.beginTransaction();
    	Cursor tripsCursor = null;

        try {
            try {
                // Both NULL and -1 are treated as "no owner". Dropping either test would leave
                // those trips unassigned.
                tripsCursor = db.rawQuery("SELECT _id,flags FROM TRIP_DB4_TRIP_TABLE WHERE owner_id IS NULL OR owner_id = -1", null);
                while(tripsCursor.moveToNext()) {
                    ContentValues dbValues = new ContentValues(2);
                    dbValues.put("owner_id", serverOwnerId);
                    // The flags are rewritten from the value read in this row. Only bit 12
                    // changes, and every other flag bit is kept as stored.
                    Flags flags = new Flags(tripsCursor.getInt(1));
                    flags.setFlag(12, false);
                    dbValues.put("flags", flags.getIntegerValue());
                    db.update("TRIP_DB4_TRIP_TABLE", dbValues, "_id = " + tripsCursor.getInt(0), null);
                }
            } finally {
                if (tripsCursor != null)
                    tripsCursor.close();
            }
            // This is reached only after the cursor loop and close finish without an exception.
            // Otherwise endTransaction rolls back every owner change made in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * This sets the owner of one trip and clears flag 12 on it. If no row has this id, flags are
     * not added and the update matches zero rows.
     */
    @Override
    public void setServerOwnerIdByTripId(int serverOwnerId, int tripId) {
        ContentValues dbValues = new ContentValues();
        dbValues.put("owner_id", serverOwnerId);
        Cursor flagsCursor = null;

        try {
            // The current flags are read first so the update keeps every bit except 12.
            flagsCursor =  db.rawQuery("SELECT flags FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + tripId, null);
            if(flagsCursor.moveToFirst()) {
                Flags flags = new Flags(flagsCursor.getInt(0));
                flags.setFlag(12, false);
                dbValues.put("flags", flags.getIntegerValue());
            }
        } finally {
            if(flagsCursor != null)
                flagsCursor.close();
        }
        db.update("TRIP_DB4_TRIP_TABLE", dbValues, "_id = " + tripId, null);
    }

	/**
	 * This inserts a trip row and then all of its POIs, tracks, routes and custom maps in one
	 * transaction. The trip's read lock is held throughout, so its data stays consistent while it
	 * is copied. A trip already deleted on the web is never inserted.
	 */
	public void insertTrip(Trip newTrip) {
		int tripLock = newTrip.readLock();
		try {
			if (!newTrip.isDeletedOnWeb()) {
				// This serialises use of the shared compiled statement. Binding 25 values and
				// executing them is not atomic, and two threads interleaving would mix their
				// values.
				synchronized (insertTripLock) {
                    db.beginTransaction();
					try {
						// insert trip
						if (insertTrip == null)
							insertTrip = db.compileStatement("INSERT INTO TRIP_DB4_TRIP_TABLE (_id,flags,server_id,owner_id,timestamp,name,summary,activity,total_distance,total_time,"
									+ "resting_time,unaccounted_time,elevation_gain,elevation_loss,calories,"
									+ "trail_head,desc,trail_head_lat,trail_head_long,active_distance,dirty_flags,revision_num,animal_name,product_id,update_timestamp) "
									+ "VALUES (?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,   ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?);");
						// Binding NULL to _id leaves the id for the database to assign. The value
						// is read back from executeInsert below.
						insertTrip.bindNull(1);
						// Parameter indexes follow the column order in the INSERT text, from 1 to
						// 25. Adding or moving a column means shifting every index after it.
						insertTrip.bindLong(2, newTrip.getFlags());
						insertTrip.bindLong(3, newTrip.getServerId());
						insertTrip.bindLong(4, newTrip.getServerOwnerId());
						insertTrip.bindLong(5, newTrip.getTimeStamp());
						if (newTrip.getName() != null) {
							insertTrip.bindString(6, newTrip.getName());
						} else {
							insertTrip.bindNull(6);
						}
						if (newTrip.getSummary() != null) {
							insertTrip.bindString(7, newTrip.getSummary());
						} else {
							insertTrip.bindNull(7);
						}
						insertTrip.bindLong(8, newTrip.getActivity().getId());
						insertTrip.bindDouble(9, newTrip.getTotalDistance());
						insertTrip.bindLong(10, newTrip.getTotalTime());
						insertTrip.bindLong(11, newTrip.getRestingTime());
						insertTrip.bindLong(12, newTrip.getUnaccountedTime());
						// Elevations are stored through Serialization.serializeDistance.
						// updateTrip uses the same call, so both paths store the same form.
						insertTrip.bindLong(13, Serialization.serializeDistance(newTrip.getElevationGain()));
						insertTrip.bindLong(14, Serialization.serializeDistance(newTrip.getElevationLoss()));
						insertTrip.bindLong(15, newTrip.getCalories());
						if (newTrip.getTrailHead() != null) {
							insertTrip.bindString(16, newTrip.getTrailHead());
						} else {
							insertTrip.bindNull(16);
						}
						if (newTrip.getDescription() != null) {
							insertTrip.bindString(17, newTrip.getDescription());
						} else {
							insertTrip.bindNull(17);
						}
						insertTrip.bindDouble(18, newTrip.getTrailHeadLatitude());
						insertTrip.bindDouble(19, newTrip.getTrailHeadLongitude());
						insertTrip.bindDouble(20, newTrip.getActiveDistance());
						insertTrip.bindLong(21, newTrip.getSyncDirtyFlags());
						insertTrip.bindLong(22, newTrip.getRevisionNumber());
						if (newTrip.getAnimalName() != null) {
							insertTrip.bindString(23, newTrip.getAnimalName());
						} else {
							insertTrip.bindNull(23);
						}
						insertTrip.bindLong(24, newTrip.getProductId());
						// update_timestamp is the local write time, not a value taken from the
						// trip.
						insertTrip.bindLong(25, System.currentTimeMillis());

						// executeInsert returns the new row id, or -1 if the insert failed. The
						// long id is narrowed to int for the trip's id fields.
						long rowId = insertTrip.executeInsert();
						// Bindings are cleared after each run so no value from this trip stays on
						// the reused statement.
						insertTrip.clearBindings();
						// The id is assigned even when the insert returned -1. Only a real row id
						// marks the trip as saved in the block below.
						newTrip.setId((int) rowId);

						if (rowId != -1) {
							// set the auto generated id
							newTrip.setIndexId((int) rowId);
							newTrip.onSavedToLocalStorage();
						}

						// insert poi's
						AdvancedVector points = newTrip.getPoints();
						// Children are inserted after the trip row because each one needs the new
						// rowId as its trip id.
						for (int i = 0; i < points.size(); i++) {
							insertPoi((PointOfInterest)points.elementAt(i), rowId);
						}

						// insert tracks
						AdvancedVector tracks = newTrip.getTracks();
						for (int i = 0; i < tracks.size(); i++) {
							insertTrack((Track)tracks.elementAt(i), rowId);
						}

						// insert routes
						Iterator<Route> routes = newTrip.getRoutes().iterator();
						while (routes.hasNext()) {
							insertRoute(routes.next(), rowId);
						}
						
						// insert Custom Maps
                        Iterator<CustomMap> newTripCustomMaps = newTrip.getCustomMaps().iterator();
                        while (newTripCustomMaps.hasNext()) {
                            insertCustomMap(newTripCustomMaps.next(), rowId);
                        }

						// the inserts aren't checked for errors; they're assumed to work unless an exception is thrown
						db.setTransactionSuccessful();
					} finally {
                        db.endTransaction();
					}
					Debug.debugWrite("SQLTM:: Trip with id " + newTrip.getId() + " - sid " + newTrip.getServerId() + " has been inserted to DB");
				}
			} else {
				Debug.debugWrite("SQLTM:: Trip w/ id " + newTrip.getId() + " - sid " + newTrip.getServerId() + "was deleted on web and will not be inserted to local db");
			}
		} finally {
			newTrip.readUnlock(tripLock);
		}
	}

	/**
	 * This writes the trip's changed fields and, unless updateOnly is set, inserts or updates its
	 * children in one transaction. A trip deleted on the web is removed locally instead. Listeners
	 * are notified only if something was written.
	 */
	public final void updateTrip(Trip updatedTrip, boolean updateOnly) {
		int readLock = updatedTrip.readLock();
        boolean anyChanges = false;
		try {
			// A web deletion takes priority over any pending local change. The local row is
			// deleted and nothing else is saved.
			if (updatedTrip.isDeletedOnWeb()) {
                deleteTrip(updatedTrip.getId());
                Debug.debugWrite("SQLTM:: Trip w/ id " + updatedTrip.getId() + " - sid " + updatedTrip.getServerId() + "was deleted on web and from local db");
			} else {
                // This one timestamp is stored in update_timestamp and also passed to
                // notifyTripUpdate, so listeners see the same value as the row.
                long updateTimeStamp = System.currentTimeMillis();
                db.beginTransaction();
                try {
                    // update Trip
                    if (updatedTrip.needsSavingToLocalStorage()) {
                        // Only the fields the trip reports as needing saving are put here. Columns
                        // not listed keep their stored values.
                        ContentValues dbValues = new ContentValues(30);

                        if (updatedTrip.needsSavingFlags()) {
                            dbValues.put("flags", updatedTrip.getFlags());
                        }

                        if (updatedTrip.needsSavingServerId()) {
                            dbValues.put("server_id", updatedTrip.getServerId());
                        }
                        
                        if (updatedTrip.needsSavingServerOwnerId()) {
                            dbValues.put("owner_id", updatedTrip.getServerOwnerId());
                        }

                        if (updatedTrip.needsSavingName()) {
                            if (updatedTrip.getName() != null) {
                                dbValues.put("name", updatedTrip.getName());
                            } else {
                                dbValues.putNull("name");
                            }
                        }

                        if (updatedTrip.needsSavingSummary()) {
                            if (updatedTrip.getSummary() != null) {
                                dbValues.put("summary", updatedTrip.getSummary());
                            } else {
                                dbValues.putNull("summary");
                            }
                        }

                        if (updatedTrip.needsSavingTotalDistance()) {
                            dbValues.put("total_distance", updatedTrip.getTotalDistance());
                        }

                        if (updatedTrip.needsSavingTotalTime()) {
                            dbValues.put("total_time", updatedTrip.getTotalTime());
                        }

                        if (updatedTrip.needsSavingRestingTime()) {
                            dbValues.put("resting_time", updatedTrip.getRestingTime());
                        }

                        if (updatedTrip.needsSavingUnccntTime()) {
                            dbValues.put("unaccounted_time", updatedTrip.getUnaccountedTime());
                        }

                        if (updatedTrip.needsSavingElevGain()) {
                            dbValues.put("elevation_gain", Serialization.serializeDistance(updatedTrip.getElevationGain()));
                        }

                        if (updatedTrip.needsSavingElevLoss()) {
                            dbValues.put("elevation_loss", Serialization.serializeDistance(updatedTrip.getElevationLoss()));
                        }

                        if (updatedTrip.needsSavingCal()) {
                            dbValues.put("calories", updatedTrip.getCalories());
                        }

                        if (updatedTrip.needsSavingDescription()) {
                            if (updatedTrip.getDescription() != null) {
                                dbValues.put("desc", updatedTrip.getDescription());
                            } else {
                                dbValues.putNull("desc");
                            }
                        }

                        if (updatedTrip.needsSavingActiveDist()) {
                            dbValues.put("active_distance", updatedTrip.getActiveDistance());
                        }

                        if (updatedTrip.needsSavingTrailHead()) {
                            if (updatedTrip.getTrailHead() != null) {
                                dbValues.put("trail_head", updatedTrip.getTrailHead());
                            } else {
                                dbValues.putNull("trail_head");
                            }
                        }

                        if (updatedTrip.needsSavingSyncDirtyFlags()) {
                            dbValues.put("dirty_flags", updatedTrip.getSyncDirtyFlags());
                        }

                        if (updatedTrip.needsSavingAnimalName()) {
                            if (updatedTrip.getAnimalName() != null) {
                                dbValues.put("animal_name", updatedTrip.getAnimalName());
                            } else {
                                dbValues.putNull("animal_name");
                            }
                        }

                        if (updatedTrip.needsSavingProductId()) {
                            dbValues.put("product_id", updatedTrip.getProductId());
                        }

                        if (updatedTrip.needsSavingActivityId()) {
                            dbValues.put("activity",updatedTrip.getActivity().getId());
                        }

                        // update_timestamp is always set, so any trip-row update also refreshes
                        // it.
                        dbValues.put("update_timestamp", updateTimeStamp);

                        // The trip is marked saved only if a row with its id matched. If it
                        // matched nothing, its pending changes stay pending.
                        if (db.update("TRIP_DB4_TRIP_TABLE", dbValues, "_id = ?", new String[] { Integer.toString(updatedTrip.getId()) }) > 0) {
                            updatedTrip.onSavedToLocalStorage();
                            anyChanges = true;
                        }
                    }

                    // don't update the children in the case that we're just updating the trip
                    if (!updateOnly) {
                        // update poi's
                        Iterator points = updatedTrip.getPoints().iterator();
                        while (points.hasNext()) {
                            PointOfInterest poi = (PointOfInterest) points.next();
                            // An id of -1 marks a child that has never been stored, so it is
                            // inserted. Any other id is updated in place.
                            if (poi.getId() == -1) {
                                int poiResult = insertPoi(poi, updatedTrip.getId());
                                // Removing through the iterator is the only way to drop an element
                                // during this loop. Calling remove on the list directly would
                                // break the iteration.
                                if (poiResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                // anyChanges stays false only while every result so far is 0. Any
                                // other result, including 2, counts as a change.
                                if (!anyChanges && poiResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int poiResult = updatePOI(poi);
                                if (poiResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        // POIs pending deletion go through the same insert-or-update path. Their
                        // deleted state is written to the database rather than their rows being
                        // removed here.
                        points = updatedTrip.getToDeletePoints().iterator();
                         while (points.hasNext()) {
                            PointOfInterest poi = (PointOfInterest) points.next();
                            if (poi.getId() == -1) {
                                int poiResult = insertPoi(poi, updatedTrip.getId());
                                if (poiResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int poiResult = updatePOI(poi);
                                if (poiResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    points.remove();
                                }
                                if (!anyChanges && poiResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }

                        // update tracks
                        Iterator tracks = updatedTrip.getTracks().iterator();
                        while(tracks.hasNext()) {
                            Track track = (Track) tracks.next();
                            if (track.getId() == -1) {
                                int trackResult = insertTrack(track, updatedTrip.getId());
                                if (trackResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int trackResult = updateTrack(track);
                                if (trackResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        // Tracks pending deletion are persisted the same way as POIs pending
                        // deletion.
                        tracks = updatedTrip.getToDeleteTracks().iterator();
                        while(tracks.hasNext()) {
                            Track track = (Track) tracks.next();
                            if (track.getId() == -1) {
                                int trackResult = insertTrack(track, updatedTrip.getId());
                                if (trackResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int trackResult = updateTrack(track);
                                if (trackResult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    tracks.remove();
                                }
                                if (!anyChanges && trackResult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
						
                        // update routes
                        Iterator<Route> routes = updatedTrip.getRoutes().iterator();
                        while (routes.hasNext()) {
                            Route route = routes.next();
                            if (route.getId() == -1) {
                                int routeresult = insertRoute(route, updatedTrip.getId());
                                if (routeresult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int routeresult = updateRoute(route);
                                if (routeresult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        // Routes pending deletion are persisted the same way.
                        routes = updatedTrip.getToDeleteRoutes().iterator();
                        while (routes.hasNext()) {
                            Route route = routes.next();
                            if (route.getId() == -1) {
                                int routeresult = insertRoute(route, updatedTrip.getId());
                                if (routeresult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int routeresult = updateRoute(route);
                                if (routeresult == 2) {
                                    // a result of 2 drops the item from the pending list
                                    routes.remove();
                                }
                                if (!anyChanges && routeresult == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        
                        // Update CustomMaps
                        Iterator<CustomMap> customMaps = updatedTrip.getCustomMaps().iterator();
                        
                        while (customMaps.hasNext()) {
                            CustomMap customMap = customMaps.next();
                            if (customMap.getId() == -1) {
                                int customMapId = insertCustomMap(customMap, updatedTrip.getId());
                                if (customMapId == 2) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapId == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int customMapId = updateCustomMap(customMap);
                                if (customMapId == 2) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapId == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            }
                        }
                        
                        // Custom maps pending deletion are persisted the same way.
                        customMaps = updatedTrip.getToDeleteCustomMaps().iterator();
                        while (customMaps.hasNext()) {
                            CustomMap customMap = customMaps.next();
                            if (customMap.getId() == -1) {
                                int customMapId = insertCustomMap(customMap, updatedTrip.getId());
                                if (customMapId == 2) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapId == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } else {
                                int customMapId = updateCustomMap(customMap);
                                if (customMapId == 2) {
                                    // a result of 2 drops the item from the pending list
                                    customMaps.remove();
                                }
                                if (!anyChanges && customMapId == 0)
                                    anyChanges = false;
                                else
                                    anyChanges = true;
                            } 
                        }
                    }
                    // the inserts aren't checked for errors; they're assumed to work unless an exception is thrown
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                Debug.debugWrite("SQLTM:: Trip with id " + updatedTrip.getId() + " - sid " + updatedTrip.getServerId() + 
                        " has been updated in DB");
                // The notification runs only after the transaction has ended normally. An
                // exception inside the transaction skips it, so listeners never hear about a write
                // that was rolled back.
                if (anyChanges)
                    notifyTripUpdate(updatedTrip.getId(), updateTimeStamp, updateOnly);
            }
		} finally {
			updatedTrip.readUnlock(readLock);
		}
	}
}
