package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import microsoft.mappoint.TileSystem;

public class SQLiteTripManager extends TripManager {

	private SQLiteDatabase db;
	private Context context;

	/**
	 * Compiled on first use and guarded by insertThumbnailLock.
	 */
	private SQLiteStatement insertThumbnail;
	private final Object insertThumbnailLock = new Object();

	/**
	 * Rows of this trip whose server id the server no longer lists are re-uploaded if locally
	 * changed and deleted otherwise; then each listed route that exists locally has its points
	 * synced the same way.
	 */
	public void updateDBGivenRoutesFoundOnServer(Vector<Route> routes,
			long tripId) {
		StringBuilder sbWhere = new StringBuilder("trip_id"
				+ " = " + tripId + " AND "
				+ "server_id" + " NOT IN (");
		for (int i = 0, size = routes.size(); i < size; ++i) {
			sbWhere.append(routes.get(i).getServerId()).append(", ");
		}
		// The -1 closes the list after the trailing comma and keeps it non-empty; it also keeps
		// rows never uploaded (server id -1) out of the match. Example: server ids 5 and 7 give
		// "server_id NOT IN (5, 7, -1)".
		sbWhere.append(-1);
		sbWhere.append(")");

		Debug.debugWrite("SQLTM:: Find routes to reupload where "
				+ sbWhere.toString());
		Cursor c = db.rawQuery("SELECT " + "server_id"
				+ " FROM " + "TRIP_DB_ROUTE_TABLE" + " WHERE "
				+ sbWhere.toString(), null);

		ContentValues reUploadValues = new ContentValues(2);
		// All dirty bits set and server id -1 make the row upload again as a new item.
		reUploadValues.put("dirty_flags", Integer.MAX_VALUE);
		reUploadValues.put("server_id", -1);

		StringBuilder sbReupload = new StringBuilder(
				"dirty_flags" + " != 0 AND "
						+ "to_delete" + " = 0 AND "
						+ "server_id" + " IN (");
		// With no matching rows the list stays empty; SQLite treats "IN ()" as false, so the
		// update and delete then touch nothing.
		for (int i = 0; c.moveToNext(); ++i) {
			if (i != 0) {
				sbReupload.append(", ");
			}
			sbReupload.append(c.getInt(0));
		}
		sbReupload.append(")");

		Debug.debugWrite("SQLTM:: Prepare routes for reupload where "
				+ sbReupload.toString());
		// This update must run before the delete below. It moves changed rows to server id -1, so
		// the delete, which matches the old ids, spares them. Rows with no local changes keep
		// their id and are deleted.
		db.update("TRIP_DB_ROUTE_TABLE", reUploadValues, sbReupload
				.toString(), null);

		StringBuilder sbDelete = new StringBuilder(
				"server_id" + " IN (");
		// The first pass with moveToNext left the cursor past the end, so this pass starts again
		// from position 0.
		for (int i = 0, cursorPosition = -1; c.moveToPosition(++cursorPosition); ++i) {
			if (i != 0) {
				sbDelete.append(", ");
			}
			sbDelete.append(c.getInt(0));
		}
		sbDelete.append(")");
		c.close();

		Debug.debugWrite("SQLTM:: Delete routes where "
				+ sbDelete.toString());
		db.delete("TRIP_DB_ROUTE_TABLE", sbDelete.toString(), null);

		for (Route myRoute : routes) {
			// getRouteIdByRouteServerId returns -1 when no local route has this server id; those
			// routes are skipped.
			int myRouteId = getRouteIdByRouteServerId(myRoute.getServerId());
			if (myRouteId != -1) {
				updateDBGivenRoutePointsFoundOnServer(myRoute.getRoutePoints(),
						myRouteId);
			}
		}

	}

	/**
	 * Returns the local _id of the first route with this server id, or -1 when none exists.
	 */
	private int getRouteIdByRouteServerId(int rid) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + "_id" + " FROM "
					+ "TRIP_DB_ROUTE_TABLE" + " WHERE "
					+ "server_id" + " = ?", new String[] { Long
					.toString(rid) });

			if (!c.moveToFirst()) {
				return -1;
			}
			return c.getInt(0);

		} finally {
			if (c != null)
				c.close();
		}
	}

	/**
	 * Same re-upload-then-delete pattern as for routes, limited to the points of one local route;
	 * the -1 sentinel and the two cursor passes serve the same purpose.
	 */
	private void updateDBGivenRoutePointsFoundOnServer(
			Vector<RoutePoint> points, long routeId) {
		StringBuilder sbWhere = new StringBuilder(
				"route_id" + " = " + routeId
						+ " AND " + "server_id"
						+ " NOT IN (");
		for (int i = 0; i < points.size(); ++i) {
			sbWhere.append(points.get(i).getServerId()).append(", ");
		}
		sbWhere.append(-1);
		sbWhere.append(")");

		Debug.debugWrite("SQLTM::syncRoutePoints: get route points where "
				+ sbWhere.toString());
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT "
					+ "server_id" + " FROM "
					+ "TRIP_DB_ROUTEPOINT_TABLE" + " WHERE "
					+ sbWhere.toString(), null);

			ContentValues reUploadValues = new ContentValues(2);
			reUploadValues.put("dirty_flags",
					Integer.MAX_VALUE);
			reUploadValues.put("server_id", -1);

			StringBuilder sbReupload = new StringBuilder(
					"dirty_flags"
							+ " != 0 AND "
							+ "to_delete"
							+ " = 0 AND "
							+ "server_id" + " IN (");
			for (int i = 0; c.moveToNext(); ++i) {
				if (i != 0) {
					sbReupload.append(", ");
				}
				sbReupload.append(c.getInt(0));
			}
			sbReupload.append(")");

			Debug
					.debugWrite("SQLTM::syncRoutePoints: update route points where "
							+ sbReupload.toString());
			// Must run before the delete below so changed points get server id -1 and survive it.
			db.update("TRIP_DB_ROUTEPOINT_TABLE",
					reUploadValues, sbReupload.toString(), null);

			StringBuilder sbDelete2 = new StringBuilder(
					"server_id" + " IN (");
			// Restart from position 0 because the loop above consumed the cursor.
			for (int i = 0, cursorPosition = -1; c
					.moveToPosition(++cursorPosition); ++i) {
				if (i != 0) {
					sbDelete2.append(", ");
				}
				sbDelete2.append(c.getInt(0));
			}
			sbDelete2.append(")");

			Debug
					.debugWrite("SQLTM::syncRoutePoints: delete route points where "
							+ sbDelete2.toString());
			db.delete("TRIP_DB_ROUTEPOINT_TABLE",
					sbDelete2.toString(), null);

		} finally {
			if (c != null)
				c.close();
		}

	}

	@Override
	public final void deletePOIsNotInSet(ArrayList<Integer> serverIds,
			int tripId) {
		// Unlike the route version there is no sentinel. With an empty set the list is "NOT IN
		// ()", which matches every row, so all POIs of the trip are deleted.
		String deleteWhere = "trip_id"
				+ " = " + tripId + " AND "
				+ "server_id"
				+ " NOT IN (";

		for (int i = 0; i < serverIds.size(); ++i) {
			if (i != 0) {
				deleteWhere += ", ";
			}
			deleteWhere += ((Integer) serverIds.get(i)).toString();
		}

		deleteWhere += ")";

		Debug.debugWrite("SQLTM:: deletePOIsNotInSet where " + deleteWhere);
		db.delete("TRIP_DB4_POI_TABLE", deleteWhere,
				null);

	}

	@Override
	public final ArrayList<Integer> getModifiedPoiServerIdsNotInSet(
			ArrayList<Integer> serverIds, int tripId) {
		String selectWhere = "trip_id"
				+ " = " + tripId + " AND ("
				+ "dirty_flags"
				+ " != 0 OR "
				+ "dirty_flags_media"
				+ " != 0) AND "
				+ "to_delete"
				+ " = 0 AND "
				+ "server_id"
				+ " NOT IN (";

		for (int i = 0; i < serverIds.size(); ++i) {
			if (i != 0) {
				selectWhere += ", ";
			}
			selectWhere += ((Integer) serverIds.get(i)).toString();
		}

		selectWhere += ")";

		Debug.debugWrite("SQLTM:: getModifiedPoisNotInSet where "
				+ selectWhere);

		Cursor cursor = db.rawQuery("SELECT "
				+ "server_id"
				+ " FROM " + "TRIP_DB4_POI_TABLE"
				+ " WHERE " + selectWhere, null);

		ArrayList<Integer> modifiedServerIds = new ArrayList<Integer>(cursor
				.getCount());

		try {
			while (cursor.moveToNext()) {
				modifiedServerIds.add(cursor.getInt(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return modifiedServerIds;
	}

	@Override
	public final void preparePoisForUpload(ArrayList<Integer> serverIds) {
		ContentValues values = new ContentValues(2);
		values.put("dirty_flags",
				Integer.MAX_VALUE);
		values.put(
				"dirty_flags_media",
				Integer.MAX_VALUE);
		values.put("server_id", -1);

		String whereClause = "server_id"
				+ " IN (";

		for (int i = 0; i < serverIds.size(); ++i) {
			if (i != 0) {
				whereClause += ", ";
			}
			whereClause += ((Integer) serverIds.get(i)).toString();
		}

		whereClause += ")";

		db.update("TRIP_DB4_POI_TABLE", values,
				whereClause, null);
	}

	/**
	 * Builds the WHERE clause one condition at a time. prevCondition records whether " WHERE " has
	 * been written, so each later condition knows to use " AND " instead. Tile membership is
	 * tested in Java after the query, and each hit costs one more query in getPointOfInterest.
	 */
	public ArrayList<PointOfInterest> getPOIsInTile(long owner, int tileX,
			int tileY, int zoom, int[] excludedPoiIds,
			int[] excludedTripIds, long[] startAndEndTimes,
			int[] POISubtypes, boolean showPhotos, boolean showAudio,
			boolean showVideo) {

		ArrayList<PointOfInterest> tilePois = new ArrayList<PointOfInterest>();

		boolean prevCondition = false;

		StringBuilder queryString = new StringBuilder("SELECT ").append(
				"_id").append(", ")
				.append("latitude")
				.append(", ").append(
						"longitude")
				.append(" FROM ").append(
						"TRIP_DB4_POI_TABLE");

		if (POISubtypes != null && POISubtypes.length > 0) {

			queryString.append(" WHERE ").append(
					"subtype").append(
					" IN (");

			for (int i = 0; i < POISubtypes.length; i++) {
				if (i != 0) {
					queryString.append(", ");
				}
				queryString.append(Integer.toString(POISubtypes[i]));
			}

			queryString.append(")");

			prevCondition = true;
		}

		// If no media flag is set, media type does not restrict the result at all.
		if (showPhotos || showAudio || showVideo) {
			// restrict to the selected media types and POIs without media
			if (!prevCondition) {
				queryString.append(" WHERE (");
				prevCondition = true;
			} else {
				queryString.append(" AND (");
			}

			if (showPhotos) {
				queryString.append(
						"type").append(
						" = '").append(Media.TYPE_PHOTO).append("'");
			}

			if (showAudio) {
				if (showPhotos) {
					// pictures have already been selected
					queryString.append(" OR ");
				}

				queryString.append(
						"type").append(
						" = '").append(Media.TYPE_AUDIO).append("'");
			}

			if (showVideo) {
				if (showPhotos || showAudio) {
					// pictures or audio have already been selected
					queryString.append(" OR ");
				}

				queryString.append(
						"type").append(
						" = '").append(Media.TYPE_VIDEO).append("'");
			}

			// POIs without media always pass the media filter.
			queryString.append(" OR ").append(
					"has_media").append(
					" = 0)");
		}

		if (excludedTripIds != null && excludedTripIds.length > 0) {
			if (!prevCondition) {
				queryString.append(" WHERE ");
				prevCondition = true;
			} else {
				queryString.append(" AND ");
			}

			queryString.append(
					"trip_id").append(
					" NOT IN (");

			for (int i = 0; i < excludedTripIds.length; i++) {
				if (i != 0) {
					queryString.append(", ");
				}
				queryString.append(Integer.toString(excludedTripIds[i]));
			}

			queryString.append(")");
		}

		if (excludedPoiIds != null && excludedPoiIds.length > 0) {
			if (!prevCondition) {
				queryString.append(" WHERE ");
				prevCondition = true;
			} else {
				queryString.append(" AND ");
			}

			queryString.append("_id")
					.append(" NOT IN (");

			for (int i = 0; i < excludedPoiIds.length; i++) {
				if (i != 0) {
					queryString.append(", ");
				}
				queryString.append(Integer.toString(excludedPoiIds[i]));
			}

			queryString.append(")");
		}

		// startAndEndTimes must hold at least two values; a negative value leaves that end open,
		// and two negatives add no time condition.
		if (startAndEndTimes != null) {
			// Left unterminated on purpose: callers append the comparison and the closing ")" so
			// the bound applies to the trip timestamp inside the subquery. It is used only when
			// the POI timestamp is 0, so such POIs fall back to their trip's timestamp.
			StringBuilder tripExistsQS = new StringBuilder(
					"EXISTS (SELECT ")
					.append("TRIP_DB4_TRIP_TABLE")
					.append(".")
					.append("_id")
					.append(
							" FROM ")
					.append(
							"TRIP_DB4_TRIP_TABLE")
					.append(
							" WHERE ")
					.append(
							"TRIP_DB4_TRIP_TABLE")
					.append(".")
					.append("_id")
					.append(
							" = ")
					.append(
							"TRIP_DB4_POI_TABLE")
					.append(".")
					.append(
							"trip_id")
					.append(
							" AND ")
					.append(
							"TRIP_DB4_POI_TABLE")
					.append(".")
					.append(
							"timestamp")
					.append(
							" = 0 AND ")
					.append(
							"TRIP_DB4_TRIP_TABLE")
					.append(".")
					.append(
							"timestamp");

			if (startAndEndTimes[0] >= 0
					& startAndEndTimes[1] >= 0) {
				if (!prevCondition) {
					queryString.append(" WHERE ");
					prevCondition = true;
				} else {
					queryString.append(" AND ");
				}
				queryString
						.append(
								"((")
						.append(
								"timestamp")
						.append(
								" != 0 AND ")
						.append(
								"timestamp")
						.append(" BETWEEN ")
						.append(startAndEndTimes[0]).append(" AND ")
						.append(startAndEndTimes[1]).append(") OR ")
						.append(tripExistsQS).append(" BETWEEN ").append(
								startAndEndTimes[0])
						.append(" AND ").append(startAndEndTimes[1]).append(
								"))");
			} else {
				if (startAndEndTimes[0] >= 0) {
					if (!prevCondition) {
						queryString.append(" WHERE ");
						prevCondition = true;
					} else {
						queryString.append(" AND ");
					}

					queryString.append("((").append(
							"timestamp")
							.append(" != 0 AND ").append(
									"timestamp")
							.append(" >= ").append(startAndEndTimes[0])
							.append(") OR ").append(tripExistsQS).append(
									" >= ").append(startAndEndTimes[0]).append(
									"))");
				}

				if (startAndEndTimes[1] >= 0) {
					if (!prevCondition) {
						queryString.append(" WHERE ");
						prevCondition = true;
					} else {
						queryString.append(" AND ");
					}

					queryString.append("((").append(
							"timestamp")
							.append(" != 0 AND ").append(
									"timestamp")
							.append(" <= ").append(startAndEndTimes[1])
							.append(") OR ").append(tripExistsQS).append(
									" <= ").append(startAndEndTimes[1]).append(
									"))");
				}
			}
		}

		// Always appended last, so the owner check applies even when no other filter was added.
		if (!prevCondition) {
			queryString.append(" WHERE ");
		} else {
			queryString.append(" AND ");
		}

		queryString.append("EXISTS (SELECT ").append(
				"TRIP_DB4_TRIP_TABLE").append(".").append(
				"_id").append(" FROM ").append(
				"TRIP_DB4_TRIP_TABLE").append(" WHERE ")
				.append("TRIP_DB4_TRIP_TABLE").append(".")
				.append("_id").append(" = ").append(
						"TRIP_DB4_POI_TABLE").append(".")
				.append("trip_id").append(
						" AND ").append(
						"TRIP_DB4_TRIP_TABLE").append(".")
				.append("owner_id").append(" = ").append(
						owner).append(")");

		Log.i("SQLTM", "------------- queryString: "
				+ queryString.toString());

		Cursor tilePoisCursor = db.rawQuery(queryString.toString(), null);

		try {

			while (tilePoisCursor.moveToNext()) {
				int poiId = tilePoisCursor.getInt(0);
				double lat = tilePoisCursor.getDouble(1);
				double lon = tilePoisCursor.getDouble(2);

				// SQL cannot test tile bounds here, so every row that passes the filters is read
				// and checked in Java.
				if (TileSystem.isInsideTile(lat, lon, tileX, tileY, zoom)) {
					tilePois.add(getPointOfInterest(poiId));
				}
			}

		} finally {
			if (tilePoisCursor != null) {
				tilePoisCursor.close();
			}
		}

		return tilePois;
	}

	/**
	 * Returns a Cursor to the row of the POI table with the given ID.
	 * 
	 * @param poiId
	 *            The id of the point of interest.
	 * @return All columns of the matching POI row.
	 */
	public final Cursor getPoi(int poiId) {
		return db
				.rawQuery(
						"SELECT * FROM "
								+ "TRIP_DB4_POI_TABLE"
								+ " WHERE " + "_id" + " = "
								+ poiId, null);
	}

	/**
	 * Get Points Of Interest associated with the given trip ID.
	 * 
	 * @param tripId
	 *            The id of the trip to get associated Points of Interest for.
	 * @return the Points Of Interest associated with the given trip.
	 */
	public final PointOfInterest[] getPOIsInTrip(int tripId) {

		Cursor cursor = db.rawQuery("SELECT "
				+ "_id" + " FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "trip_id" + " = " + tripId, null);

		// The array is sized from the row count, so it holds exactly one entry per POI row.
		PointOfInterest[] pois = new PointOfInterest[cursor.getCount()];

		for (int i = 0; cursor.moveToNext(); ++i) {
			pois[i] = getPointOfInterest(cursor.getInt(0));
		}

		cursor.close();

		return pois;
	}

	/**
	 * Gets the Point of Interest with the given ID.
	 * 
	 * @param poiId
	 *            The id of the point to get.
	 * @return The PointOfInterest object the corresponds to the given ID.
	 */
	public final PointOfInterest getPointOfInterest(int poiId) {

		PointOfInterest poi = null;
		Cursor poiCursor = db.rawQuery("SELECT * FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "_id" + " = " + poiId, null);

		if (poiCursor.moveToFirst()) {
			poi = new PointOfInterest();

			// Columns are read by position, so this depends on the POI table's column order; only
			// has_media is looked up by name.
			int id = poiCursor.getInt(0);
			int serverID = poiCursor.getInt(2);
			long timestamp = poiCursor.getLong(3);
			double latitude = poiCursor.getDouble(4);
			double longitude = poiCursor.getDouble(5);
			int altitude = poiCursor.getInt(6);
			int orderInTrip = poiCursor.getInt(7);
			String name = poiCursor.getString(8);
			String description = poiCursor.getString(9);

			// whether or not media is attached
			int columnIndex = poiCursor
					.getColumnIndex("has_media");
			int hasMedia = poiCursor.getInt(columnIndex);
			if (hasMedia == 1) {
				Media media = new Media();
				media.setServerId(poiCursor.getInt(10));
				media.setAuthor(poiCursor.getString(11));
				media.setType(poiCursor.getString(12));
				media.setContentType(poiCursor.getString(13));
				media.setCopyright(poiCursor.getString(14));
				// Media carries the POI's timestamp, not a separate one.
				media.setTimestamp(timestamp);
				media.setFilename(poiCursor.getString(15));
				media.setSize(poiCursor.getInt(16));
				media.setYouTubeMediaID(poiCursor.getString(17));
				media.setPoiId(id);
				poi.setMedia(media);
			}

			int type = poiCursor.getInt(19);
			int subType = poiCursor.getInt(20);
			int toDelete = poiCursor.getInt(21);
			int poiSyncDirtyFlags = poiCursor.getInt(22);
			int mediaSyncDirtyFlags = poiCursor.getInt(23);
			int poiFlags = poiCursor.getInt(24);

			poi.setId(id);
			poi.setServerId(serverID);
			poi.setTimestamp(timestamp);
			poi.setLatitude(latitude);
			poi.setLongitude(longitude);
			// getInt returns 0 for NULL, so the NULL check tells a missing altitude from a stored
			// 0; the stored value is the serialized form.
			if (!poiCursor.isNull(6)) { // Set altitude
				poi.setAltitude((float) Serialization
						.deserializeDistance(altitude));
			}
			poi.setOrderInTrip(orderInTrip);
			poi.setName(name);
			poi.setDescription(description);
			poi.setType(type);
			poi.setSubType(subType);
			poi.setToDelete(toDelete == 1);
			poi.setSyncDirtyFlags(poiSyncDirtyFlags);
			// Media dirty flags are kept only when media was attached.
			if (poi.getMedia() != null) {
				poi.getMedia().setSyncDirtyFlags(mediaSyncDirtyFlags);
			}
			poi.setFlags(poiFlags);
		}
		poiCursor.close();
		return poi;
	}

	/**
	 * Gets the Track with the given ID.
	 * 
	 * @param trackId
	 *            The id of the track to get.
	 * @return The Track for the given ID, or null if there is none.
	 */
	private final Track getTrack(int trackId) {

		Track track = null;
		Cursor trackCursor = db.rawQuery("SELECT * FROM "
				+ "TRIP_DB4_TRACK_TABLE" + " WHERE "
				+ "_id" + " = " + trackId, null);

		if (trackCursor.moveToFirst()) {
			track = new Track();
			track.setId(trackCursor.getInt(0));
			track.setName(trackCursor.getString(2));
			track.setDescription(trackCursor.getString(3));
			track.setDistance(trackCursor.getDouble(4));
			track.setTotalTime(trackCursor.getInt(5));
			track.setCalories(trackCursor.getInt(6));
			track.setRestingTime(trackCursor.getInt(7));
			track.setUnaccountedTime(trackCursor.getInt(8));
			track.setActiveDistance(trackCursor.getDouble(9));
			track.setPointReductionApplied(trackCursor.getInt(10) == 1);
			track.setToDelete(trackCursor.getInt(11) == 1);
			track.setServerId(trackCursor.getInt(12));
			track.setSyncDirtyFlags(trackCursor.getInt(13));
			track.setNextPointToSyncIdx(trackCursor.getInt(14));
			track.calculateActiveTime();
		}
		trackCursor.close();
		return track;
	}

	/**
	 * Returns null for any other subtype; otherwise the caller must close the returned cursor.
	 */
	public final Cursor getSubtypePoi(int subType, int ownerId, int poiId) {
		// only subtype 8 is supported here
		if (subType == 8) {
			return db
					.rawQuery(
							"SELECT TRIP_DB4_POI_TABLE.* "
									+ "FROM TRIP_DB4_POI_TABLE, "
									+ "TRIP_DB4_TRIP_TABLE "
									+ "WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id "
									+ "AND subtype = " + subType
									+ " AND owner_id = " + ownerId
									+ " AND TRIP_DB4_POI_TABLE._id = " + poiId,
							null);
		}
		return null;
	}

	public final Cursor getSubtypePois(int subType, int ownerId) {
		// only subtype 8 is supported here
		if (subType == 8) {
			return db
					.rawQuery(
							"SELECT TRIP_DB4_POI_TABLE.* "
									+ "FROM TRIP_DB4_POI_TABLE, "
									+ "TRIP_DB4_TRIP_TABLE "
									+ "WHERE TRIP_DB4_TRIP_TABLE._id = TRIP_DB4_POI_TABLE.trip_id "
									+ "AND subtype = " + subType
									+ " AND owner_id = " + ownerId, null);
		}
		return null;
	}

	/**
	 * Get the total number of POIs with media associated with the given trip.
	 * 
	 * @param tripId
	 *            The id of the trip to get the media count for.
	 * @return the total number of POIs with media associated with the given
	 *         trip.
	 */
	public final int getMediaCount(int tripId) {
		int count = 0;
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "trip_id" + " = " + tripId + " AND "
				+ "has_media" + " =  1", null);

		if (c.moveToFirst()) {
			count = c.getInt(0);
		}

		c.close();
		return count;
	}

	/**
	 * Get the total number of POIs with a specific type of media associated
	 * with the given trip.
	 * 
	 * @param tripId
	 *            The id of the trip to get the media count for.
	 * @param type
	 *            the type to count
	 * @return the total number of POIs with a specific type of media associated
	 *         with the given trip.
	 */
	public final int getMediaCount(int tripId, String type) {
		// String.valueOf turns a null type into the text "null", which is then matched literally.
		int typeCount = 0;
		Cursor typeCountCursor = db
				.rawQuery("SELECT COUNT(*) FROM "
						+ "TRIP_DB4_POI_TABLE" + " WHERE "
						+ "trip_id" + " = " + tripId + " AND "
						+ "type" + " = ?", new String[] { String.valueOf(type) });

		if (typeCountCursor.moveToFirst()) {
			typeCount = typeCountCursor.getInt(0);
		}

		typeCountCursor.close();
		return typeCount;
	}

	/**
	 * Get the total number of POIs WITHOUT media associated with the given trip.
	 * 
	 * @param tripId
	 *            The id of the trip to get the media count for.
	 * @return the total number of POIs WITHOUT media associated with the given
	 *         trip.
	 */
	public final int getNonMediaCount(int tripId) {
		int count = 0;
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM "
				+ "TRIP_DB4_POI_TABLE" + " WHERE "
				+ "trip_id" + " = " + tripId + " AND "
				+ "has_media" + " = 0", null);

		if (c.moveToFirst()) {
			count = c.getInt(0);
		}

		c.close();
		return count;
	}

	
	/**
	 * Does nothing when no POI row has this id. Otherwise it inserts a thumbnail row when none
	 * exists for the POI and updates the existing one when one does.
	 */
	public final void insertOrUpdateThumbnail(byte[] thumbNailData, long pPoiId, int width, int height) {

		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + "_id" + " FROM "
					+ "TRIP_DB4_POI_TABLE" + " WHERE "
					+ "_id" + " = " + pPoiId
					, null);

			if (c.moveToFirst()) {
				if (!thumbnailExists(pPoiId)) {
					synchronized (insertThumbnailLock) {

						Debug.debugWrite("SQLTM:: inserting thumbnail for poi" + pPoiId);

						// The compiled statement is created once and reused; its bindings are
						// shared state, hence the lock.
						if (insertThumbnail == null) {
							insertThumbnail = db
							.compileStatement("INSERT INTO "
									+ "TRIP_DB_THUMBNAIL_TABLE"
									+ " ( _id,poi_id,width,height,thumbnail) VALUES (?, ?, ?, ?, ?);");
						}

						// bind image information
						insertThumbnail.bindNull(1);
						// _id is bound NULL so SQLite assigns the row id.
						insertThumbnail.bindLong(2, pPoiId);
						insertThumbnail.bindLong(3, width);
						insertThumbnail.bindLong(4, height);

						if (thumbNailData != null) {
							try {
								insertThumbnail.bindBlob(5, thumbNailData);
							} catch (Exception e) {
								// binding the blob failed
								insertThumbnail.bindNull(6);
							}
						} else {
							insertThumbnail.bindNull(5);
						}

						// execute insert
						insertThumbnail.executeInsert();
						// Clearing bindings leaves the reused statement empty for the next call.
						insertThumbnail.clearBindings();
					}
				} else {
					ContentValues values = new ContentValues(3);
					values.put("thumbnail",
							thumbNailData);
					values.put("width", width);
					values.put("height", height);
					db.update("TRIP_DB_THUMBNAIL_TABLE",
							values, "poi_id" + " = "
							+ pPoiId, null);
				}
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The id is compared against POI _id. Returns true only when a thumbnail row exists for an
	 * existing POI, since SELECT EXISTS yields 1 or 0.
	 */
	public final boolean thumbnailExists(long pMediaId) {

		Cursor cursor = db
				.rawQuery(
						"SELECT EXISTS (SELECT * FROM "
						+ "TRIP_DB_THUMBNAIL_TABLE"
						+ " WHERE "
						+ "poi_id"
						+ " IN (SELECT "
						+ "_id"
						+ " FROM " 
						+ "TRIP_DB4_POI_TABLE"
						+ " WHERE "
						+ "_id"
						+ " = "
						+ pMediaId
						+ "))"
						,null);
		try
		{
			if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
				return true;
			}
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		return false;
	}

	private void writeFileToInternalStorage( final byte[] data, final String
		fileName)
			throws FileNotFoundException, IOException {
		// MODE_PRIVATE replaces any existing file of this name and keeps it private to the app.
		FileOutputStream fos = context.openFileOutput(fileName,
				Context.MODE_PRIVATE);
		try {
			fos.write(data);

		} finally {
			if ( fos != null ) {
				fos.close();
			}
		}
	}

	/**
	 * The caller must close the returned stream; a missing file throws FileNotFoundException.
	 */
	private InputStream getFileFromInternalStorage(final String fileName) throws
	FileNotFoundException {
		return context.openFileInput(fileName);

	}


}
