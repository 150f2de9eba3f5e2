package com.welvavex.allsport.tripmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Loads trips, POIs, tracks and trackpoints from SQLite. SQL is built by concatenating numeric
 * values only, and most row reads use fixed column indices.
 */
public class SQLiteTripManager extends TripManager {
	private SQLiteDatabase db;

	// @formatter:off

	public final Cursor getMediaFishingTrips(final int ownerId, final boolean ascending) {
		// Lists only trips with bits 14 and 10 of flags clear and at least one POI that has media.
		// The caller owns the returned cursor and must close it.
		final String sqlMediaFishingTrips = 
			"SELECT _id, name, timestamp" +
			" FROM TRIP_DB4_TRIP_TABLE" +
			" WHERE owner_id=" + ownerId + // limit query by owner
				" AND activity = " + 10 +  // 10 is ID for Fishing
				" AND flags & " + getFlag(14) + " = 0" +
				" AND flags & " + getFlag(10) + " = 0" +
				" AND _id IN " + "(" + "SELECT trip_id" +
					" FROM TRIP_DB4_POI_TABLE" +
					" WHERE has_media = 1)" +
			" ORDER BY timestamp" + (ascending ? " ASC" : " DESC");
		final Cursor cursor = db.rawQuery(sqlMediaFishingTrips, null);
		return cursor;
	}
	
	public final int getTripIdByProductId(final int product_id){
		final String sqlTripByProductId = 
			"SELECT _id " +
					"FROM TRIP_DB4_TRIP_TABLE " +
					"WHERE product_id=" + product_id;

		final Cursor cursor = db.rawQuery(sqlTripByProductId, null);
		// Returns -1 when no trip has this product id. If several match, the first row returned
		// wins.
		int trip_id = -1;
		if (cursor.moveToFirst())
			trip_id = cursor.getInt(cursor.getColumnIndex("_id"));
		
		cursor.close();
		
		return trip_id;
	}
	
	public final int getTripProductIdByTripId(final int trip_id){
		final String sqlTripByProductId = 
			"SELECT product_id " +
					"FROM TRIP_DB4_TRIP_TABLE " +
					"WHERE _id = " + trip_id;

		final Cursor cursor = db.rawQuery(sqlTripByProductId, null);
		// Returns 0 when the trip id does not exist.
		int productId = 0;
		if (cursor.moveToFirst())
			productId = cursor.getInt(0);
		
		cursor.close();
		
		return productId;
	}
	
	/**
	 * Prints id, owner, server id and product id of every trip row to standard output.
	 */
	public void dumpAllTrips(){
		final String sql = "SELECT * FROM TRIP_DB4_TRIP_TABLE";
		Cursor c = db.rawQuery(sql, null);
		try {
			while(c.moveToNext()){
				System.out.print("dumpAllTrips: ID:" + c.getInt(c.getColumnIndex("_id")));
				System.out.print(" USER:" + c.getInt(c.getColumnIndex("owner_id")));
				System.out.print(" SERVER_ID:" + c.getInt(c.getColumnIndex("server_id")));
				System.out.println(" PRODUCT_ID:" + c.getInt(c.getColumnIndex("product_id")));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public final Trip retrieveTrip(Trip src, final int trip_id, final boolean metadata_only, final boolean skip_rec_manager_trip) {
		long updateTimeStampFromDb = 0;
		final Cursor updateTimeStampCur = db.rawQuery("SELECT update_timestamp FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id, null);
		try {
			final boolean isTripTimeStampFound = updateTimeStampCur.moveToFirst();
			if (isTripTimeStampFound) {
				updateTimeStampFromDb = updateTimeStampCur.getLong(0);
			}

			// The cached object is returned untouched only when it was loaded at the same detail
			// level and its update timestamp still matches the stored one.
			if ((src != null) && (src.isMetaDataOnly() == metadata_only)) {
				if (isTripTimeStampFound && (src.getUpdateTimestamp() == updateTimeStampFromDb)) {
					return src;
				}
			}

			// The trip currently being recorded is used as the target object; if it is not stored yet it is returned as is
			final Trip trip_from_rm;
			// When no object is passed in and the trip being recorded has this id, that object is
			// refreshed in place. If it has no stored row yet, it is returned unchanged.
			if (!skip_rec_manager_trip) {
				trip_from_rm = WelvavexBaseApplication.getInstance().getInMemRecordingTrip();
				if (src == null) {
					if (trip_from_rm != null) {
						if (trip_id == trip_from_rm.getId()) {
							if (isTripTimeStampFound) {
								src = trip_from_rm;
							} else {
								return trip_from_rm;
							}
						}
					}
				}
			}
		} finally {
			if (updateTimeStampCur != null) {
				updateTimeStampCur.close();
			}
		}

		// If no row matches, src is returned as passed in, which is null when the caller passed
		// none and no recording trip matched.
		final String sqlTrip = "SELECT * FROM TRIP_DB4_TRIP_TABLE WHERE _id = " + trip_id;
		final Cursor cursor = db.rawQuery(sqlTrip, null);
		try {
			if (cursor.moveToFirst()) {
				// Columns are read by position, starting at 1 because column 0 (_id) is already
				// known. Each setter must follow the table's column order, so inserting or
				// reordering a column shifts every later read.
				int colIndex = 1;

				boolean trip_created = false;
				// Only an object that existed before is write-locked; a freshly created one is not
				// shared yet.
				if (src == null) {
					trip_created = true;
					src = new Trip();
					src.setId(trip_id);
					src.setIndexId(trip_id);
				} else {
					src.writeLock();
				}

				try {
					src.setFlags(cursor.getInt(colIndex++));
					src.setServerId(cursor.getInt(colIndex++));
					src.setServerOwnerId(cursor.getInt(colIndex++));
					src.setTimeStamp(cursor.getLong(colIndex++));
					src.setName(cursor.getString(colIndex++));
					src.setSummary(cursor.getString(colIndex++));
					src.setActivity(ActivityManager.getActivityById(cursor.getInt(colIndex++)));
					src.setTotalDistance(cursor.getDouble(colIndex++));
					// Max speed is not a trip column; it comes from the trackpoints, so colIndex
					// is not advanced here.
					src.setMaxSpeed(getMaxSpeed(trip_id));
					src.setTotalTime(cursor.getInt(colIndex++));
					src.setRestingTime(cursor.getInt(colIndex++));
					src.setUnaccountedTime(cursor.getInt(colIndex++));
					src.setElevationGain((float) Serialization.deserializeDistance(cursor.getInt(colIndex++)));
					src.setElevationLoss((float) Serialization.deserializeDistance(cursor.getInt(colIndex++)));
					src.setCalories(cursor.getInt(colIndex++));
					src.setTrailHead(cursor.getString(colIndex++));
					src.setDescription(cursor.getString(colIndex++));
					src.setTrailHeadLatitude(cursor.getDouble(colIndex++));
					src.setTrailHeadLongitude(cursor.getDouble(colIndex++));
					src.setActiveDistance(cursor.getDouble(colIndex++));

					src.setSyncDirtyFlags(cursor.getInt(colIndex++));
					src.setRevisionNumber(cursor.getInt(colIndex++));

					src.setAnimalName(cursor.getString(colIndex++));
					src.setProductId(cursor.getInt(colIndex++));
					src.setUpdateTimestamp(cursor.getLong(colIndex++));
					// A NULL team server id is stored as -1, and colIndex still advances so any
					// column added after it keeps the right index.
					if (!cursor.isNull(colIndex)) {
						src.setOwningTeamServerId(cursor.getInt(colIndex++), false);
					} else {
						src.setOwningTeamServerId(-1, false);
						colIndex++; // increment so we don't forget to change static index later on
					}

					// Runs after the total, resting and unaccounted times are set from the row.
					src.calculateActiveTime();
					// ___________ sub tables ___________
					if (!metadata_only) {
						// refresh points of interest
						inflatePOIs(src, true);
						// refresh route
						inflateRoute(src, true);
						// refresh tracks
						inflateTracks(src, true);

						inflateCustomMaps(src, true);
						// Relative stats are computed only on a full load, after POIs, route,
						// tracks and custom maps are in place.
						src.calculateRelativeStats();
					}

					src.onInflatedFromLocalStorage();
				} finally {
					if (!trip_created) {
						src.writeUnlock();
					}
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return src;
	}

	/**
	 * Initializes POIs from SQLite data base
	 * 
	 * @param src
	 *            Trip object that should get POIs
	 * @param add_to_delete
	 *            Whether records that are marked as "to be deleted" should be loaded too
	 */ 
	private final void inflatePOIs(final Trip src, final boolean add_to_delete) {
		// POIs are marked invalid first, and every row found marks its POI valid again. POIs
		// without a matching row are removed at the end.
		src.invalidatePois();

		String sqlPOIs = "SELECT * FROM TRIP_DB4_POI_TABLE WHERE trip_id = " + src.getId();
		if (!add_to_delete) {
			sqlPOIs += " AND to_delete = 0"; // select only records whose to_delete flag is zero
		}

		final Cursor cursor = db.rawQuery(sqlPOIs, null);
		while (cursor.moveToNext()) {
			final int poi_id = cursor.getInt(0); // column 0 - _id

			PointOfInterest poi = src.findPoiWithId(poi_id);
			boolean poi_just_created = false;

			if (poi == null) {
				poi = new PointOfInterest();
				poi.setId(poi_id);
				poi_just_created = true;
			} else {
				poi.writeLock();
				poi.setValid(true);
			}
			try {
				poi.setServerId(cursor.getInt(2));
				final long timestamp = cursor.getLong(3);
				poi.setTimestamp(timestamp);
				poi.setLatitude(cursor.getDouble(4));
				poi.setLongitude(cursor.getDouble(5));
				if (!cursor.isNull(6)) {
					poi.setAltitude((float) Serialization.deserializeDistance(cursor.getInt(6)));
				}

				poi.setOrderInTrip(cursor.getInt(7));
				poi.setName(cursor.getString(8));
				poi.setDescription(cursor.getString(9));

				// ========================================================================================================
				// media
				// ========================================================================================================
				if (cursor.getInt(cursor.getColumnIndex("has_media")) == 1) {
					src.incrementMediaCount();
					final Media media = new Media();

					media.setServerId(cursor.getInt(10));
					media.setAuthor(cursor.getString(11));
					media.setType(cursor.getString(12));
					media.setContentType(cursor.getString(13));
					media.setCopyright(cursor.getString(14));
					media.setTimestamp(timestamp);
					media.setFilename(cursor.getString(15));
					media.setSize(cursor.getInt(16));
					media.setYouTubeMediaID(cursor.getString(17));
					media.setPoiId(poi_id);
					media.onInflatedFromLocalStorage();
					poi.setMedia(media);
				}
				// ========================================================================================================
				// media
				// ========================================================================================================

				poi.setType(cursor.getInt(19));
				poi.setSubType(cursor.getInt(20));
				poi.setToDelete(cursor.getInt(21) == 1);
				poi.setSyncDirtyFlags(cursor.getInt(22));
				if (poi.getMedia() != null) {
					poi.getMedia().setSyncDirtyFlags(cursor.getInt(23));
				}
				poi.setFlags(cursor.getInt(24));

				// An existing PrecisionLocation object is updated instead of creating a new one
				int ix = 25; // column index of precision location mode
				if (!cursor.isNull(ix)) {
					final int precision_location_mode = cursor.getInt(ix++);

					// a missing accuracy value is loaded as NaN
					final int precision_location_accuracy_field_idx = ix;
					final boolean had_precision_location_accuracy_value = !cursor.isNull(ix);

					PrecisionLocation precision_location = poi.getPrecisionLocation();
					if (precision_location == null) {
						final double latitude = poi.getLatitude();
						final double longitude = poi.getLongitude();
						final double precision_location_accuracy_value = had_precision_location_accuracy_value ? cursor
								.getDouble(precision_location_accuracy_field_idx) : Double.NaN;
						// The new precision location is marked as taken from the point only when
						// the POI has no sync dirty flags.
						final boolean precision_location_from_point = poi.getSyncDirtyFlags() == 0;

						precision_location = new PrecisionLocation(latitude, longitude, precision_location_mode, precision_location_accuracy_value, precision_location_from_point);
						poi.setPrecisionLocation(precision_location);
					} else {
						precision_location.setLatitude(poi.getLatitude(), false);
						precision_location.setLongitude(poi.getLongitude(), false);
						precision_location.setMode(precision_location_mode, false);

						precision_location.setAccuracy(had_precision_location_accuracy_value ? cursor
								.getDouble(precision_location_accuracy_field_idx) : Double.NaN, false);
					}
					precision_location.onInflatedFromLocalStorage();
				}

				// column index of the GUID
				if (!cursor.isNull(27)) {
					poi.setGUIDString(cursor.getString(27));
				}
				poi.onInflatedFromLocalStorage();

				// only newly created POIs are added to the trip's collections
				if (poi_just_created) {
					if (!poi.isToDelete()) {
						src.getPoints().addElement(poi);
					} else {
						src.getToDeletePoints().addElement(poi);
					}
				}
			} finally {
				if (!poi_just_created) {
					poi.writeUnlock();
				}
			}
		}
		cursor.close();

		src.removeInvalidPois();
	}

	/**
	 * Initializes tracks for the current trip. This is a long operation, because it results in DB queries.
	 * 
	 * @param src
	 *            Trip object that is initialized
	 * @param add_to_delete
	 *            When set to true, tracks marked as "to be deleted" are loaded too.
	 */
	private final void inflateTracks(final Trip src, final boolean add_to_delete) {
		// Tracks use the same invalidate, revalidate and remove cycle as POIs.
		src.invalidateTracks();

		String sqlTracks = "SELECT * FROM TRIP_DB4_TRACK_TABLE WHERE trip_id = " + src.getId();
		if (!add_to_delete) {
			sqlTracks += " AND to_delete = 0"; // select only records whose to_delete flag is zero
		}

		final Cursor cursor = db.rawQuery(sqlTracks, null);
		Track track;
		

		while (cursor.moveToNext()) {
			final int track_id = cursor.getInt(0);

			track = src.findTrackWithId(track_id);
			boolean track_just_created = false;

			if (track == null) {
				track = new Track();
				track.setId(track_id);
				track_just_created = true;
			} else {
				track.writeLock();
				track.setValid(true);
			}

			try {
				track.setName(cursor.getString(2));
				track.setDescription(cursor.getString(3));
				track.setDistance(cursor.getDouble(4));

				track.setTotalTime(cursor.getInt(5));
				track.setCalories(cursor.getInt(6));
				track.setRestingTime(cursor.getInt(7));
				track.setUnaccountedTime(cursor.getInt(8));
				track.setActiveDistance(cursor.getDouble(9));

				track.setPointReductionApplied(cursor.getInt(10) == 1);

				track.setToDelete(cursor.getInt(11) == 1);
				track.setServerId(cursor.getInt(12));
				track.setSyncDirtyFlags(cursor.getInt(13));
				track.setNextPointToSyncIdx(cursor.getInt(14));

				// Column 15 is skipped; the GUID is at 16 and may be NULL.
				if (!cursor.isNull(16)) {
					track.setGUIDString(cursor.getString(16));
				}

				// ---------- init track points ---------
				inflateTrackPoints(track, track_id, !track_just_created);
				track.calculateActiveTime();
				track.onInflatedFromLocalStorage();

				// only newly created tracks are added to the trip
				if (track_just_created) {
					if (!track.isToDelete()) {
						src.addTrack(track, false);
					} else {
						src.addToDeleteTrack(track);
					}
				}
			} finally {
				if (!track_just_created) {
					track.writeUnlock();
				}
			}
		} // while (cursor.moveToNext())
		cursor.close();

		src.removeInvalidTracks();
	}

	/**
	 * Initializes trackpoint collection for a particular track.
	 * 
	 * @param track
	 *            Current track object
	 * @param track_id
	 *            Is an ID of a given track.
	 * @param trip_to_be_reinitialized
	 *            True if the track already existed; its positions that are not saved yet are kept
	 */
	private final void inflateTrackPoints(final Track track, final int track_id, final boolean trip_to_be_reinitialized) {
		// Unsaved positions survive a reload. With 10 positions in memory and next-to-save index
		// 7, positions 7 to 9 are set aside and the list is cleared. If the table holds 7 rows,
		// the last saved index becomes 6, and the three kept positions are appended to give 10
		// again.
		final String sqlTrackPoints = "SELECT * FROM TRIP_DB4_TRACKPOINT_TABLE WHERE track_id=" + track_id + " ORDER BY order_in_track ASC";
		final Cursor c_tpt = db.rawQuery(sqlTrackPoints, null);

		// backup of positions that are not saved to the database yet
		Vector new_positions = null;

		// The lock and backup apply only to a track that already existed; a new track has no
		// unsaved positions and is not yet shared.
		if (trip_to_be_reinitialized) {
			track.writeLock();
		}

		try {
			final boolean new_positions_to_backup = trip_to_be_reinitialized;
			if (new_positions_to_backup) {
				new_positions = new Vector();

				Vector positions = track.getPositions();
				final int count = positions.size();
				for (int idx = track.getNextPositionIdxToSave(); idx < count; idx++) {
					new_positions.add(positions.elementAt(idx));
				}

				track.clearPositions();
			}

			int field_index = 2;
			while (c_tpt.moveToNext()) {
				// Reset for each row, because the precision location columns advance the index
				// only when present.
				field_index = 2;

				final int order_in_track = c_tpt.getInt(field_index++);
				final long timestamp = c_tpt.getLong(field_index++);
				final double latitude = c_tpt.getDouble(field_index++);
				final double longitude = c_tpt.getDouble(field_index++);
				final int provider = c_tpt.getInt(field_index++);
				final double speed = c_tpt.getDouble(field_index++);
				final String nav_action = c_tpt.getString(field_index++);
				final String nav_label = c_tpt.getString(field_index++);
				final int mapZoomLevel = c_tpt.getInt(field_index++);
				// Column 11 is read only to step past it, so field_index reaches the precision
				// mode at 12 and the accuracy at 13.
				c_tpt.getInt(field_index++); // column is saved on database but never sent to this layer

				GpsFixData fix = GpsFixData.create(latitude, longitude, provider, speed, timestamp);
				GpsPosition position = new GpsPosition(fix, order_in_track);
				position.setNavAction(nav_action);
				position.setNavLabel(nav_label);
				position.setZoomLevel(mapZoomLevel);

				// A NULL mode means no precision location; a NULL accuracy becomes NaN.
				if (!c_tpt.isNull(field_index)) {
					final int precision_location_mode = c_tpt.getInt(field_index++);
					position.setPrecisionLocation(new PrecisionLocation(latitude, longitude, precision_location_mode,
							c_tpt.isNull(field_index) ? Double.NaN : c_tpt.getDouble(field_index), true));
				}

				track.addPosition(position, false, false, false);
			}

			// With no stored rows this sets the last saved index to -1, so every position appended
			// after it counts as unsaved.
			track.setLastSavedPositionIdx(track.getPositions().size() - 1);

			if (new_positions_to_backup) {
				for (Enumeration en = new_positions.elements(); en.hasMoreElements();) {
					track.addPosition((GpsPosition) en.nextElement(), false, false, false);
				}
			}
		} finally {
			if (trip_to_be_reinitialized) {
				track.writeUnlock();
			}
		}

		c_tpt.close();
	}

	/**
	 * Constructs a specific bit for an integer that is used as a bit mask
	 * 
	 * @param nth_bit
	 *            Index of the bit
	 * @return Integer that has the given bit set to 1
	 */
	public static final int getFlag(final int nth_bit) {
		// 2 raised to nth_bit, for example getFlag(10) = 1024 and getFlag(14) = 16384. From 31 up,
		// the double-to-int cast clamps to Integer.MAX_VALUE, so only bits 0 to 30 are usable.
		return (int) MathUtil.pow(2.0, nth_bit);
	}

	/**
	 * Retrieves the maximum speed based on a given trip ID
	 * 
	 * @param trip_id
	 *            ID of the trip
	 * @return Maximum speed of the trip
	 */
	private double getMaxSpeed(int trip_id) {
		// Points of tracks marked to_delete are left out. MAX over no rows still yields one row,
		// holding NULL.
		String sqlMaxSpeed = "SELECT MAX(speed) FROM TRIP_DB4_TRACKPOINT_TABLE, TRIP_DB4_TRACK_TABLE WHERE TRIP_DB4_TRACKPOINT_TABLE.track_id = TRIP_DB4_TRACK_TABLE._id AND TRIP_DB4_TRACK_TABLE.to_delete = 0 AND TRIP_DB4_TRACK_TABLE.trip_id = " + trip_id;
		Cursor c = db.rawQuery(sqlMaxSpeed, null);
		double speed = 0;
		if (c.moveToFirst())
			speed = c.getDouble(0);
		c.close();
		return speed;
	}

	public double getStat(int stat, int type, int owner, long startTime, long stopTime) {
		double value = 0;
		// Stat codes 1 to 13; any other code returns 0.
		switch (stat) {
		/**
		 * Here we receive totalDistance from DB
		 */
		case 1: // total distance
			return getTotalDistanceAtTimeInterval(type, owner, startTime, stopTime);

		/**
		 * Here we receive activeDistance from DB
		 */
		case 2: // active distance
			return getActiveDistanceAtTimeInterval(type, owner, startTime, stopTime);
		case 3: // total time
			int totalTime = getTotalTimeAtTimeInterval(type, owner, startTime, stopTime);
			value = totalTime;
			break;
		case 4: // active time
			// Active time is total time minus resting time minus unaccounted time, in seconds,
			// summed over the matching trips.
			int activeTime = getTotalTimeAtTimeInterval(type, owner, startTime, stopTime) - getTotalRestingTimeAtTimeInterval(type, owner, startTime, stopTime) - getTotalUnaccTimeAtTimeInterval(type, owner, startTime, stopTime);
			value = activeTime;
			break;
		case 5: // total resting time
			int totalRestingTime = getTotalRestingTimeAtTimeInterval(type, owner, startTime, stopTime);
			value = totalRestingTime;
			break;
		case 6: // total calories
			int calories = getTotalCaloriesAtTimeInterval(type, owner, startTime, stopTime);
			value = calories;
			break;
		case 7: // average speed
			return getAvgSpeedAtTimeInterval(type, owner, startTime, stopTime);
		case 8: // climb rate, currently reported as the total elevation gain
			if (getAvgSpeedAtTimeInterval(type, owner, startTime, stopTime) != 0) {
				getAvgSpeedAtTimeInterval(type, owner, startTime, stopTime);
				value = getTotalElevGainAtTimeInterval(type, owner, startTime, stopTime);
			} else {
				value = getTotalElevGainAtTimeInterval(type, owner, startTime, stopTime);
			}
			break;
		case 9: // total elevation gain
			int totalElevationGain = getTotalElevGainAtTimeInterval(type, owner, startTime, stopTime);
			value = totalElevationGain;
			break;
		case 10: // total elevation loss
			int totalElevationLoss = getTotalElevLossAtTimeInterval(type, owner, startTime, stopTime);
			value = totalElevationLoss;
			break;
		case 11: // total number of outings
			int totalNumberOfOutings = getNumOfTripsAtInterval(type, owner, startTime, stopTime);
			value = totalNumberOfOutings;
			break;
		case 12: // number of races won
			int numberOfRacesWon = getRaceWonCountAtInterval(type, owner, startTime, stopTime);
			value = numberOfRacesWon;
			break;
		case 13: // number of races lost
			int numberOfRacesLost = getRaceLostCountAtInterval(type, owner, startTime, stopTime);
			value = numberOfRacesLost;
			break;
		default:
			break;

		}

		return value;
	}

	/**
	 * Builds a throwaway Trip, so POIs marked to_delete are excluded and no cached objects are
	 * reused.
	 */
	public AdvancedVector getPois(int trip_id) {
		Trip trip = new Trip();
		trip.setId(trip_id);
		inflatePOIs(trip, false);
		return trip.getPoints();
	}

	/*******************************************************************************
	 **********************************************************************************
	 ************* TRIPSTATS
	 **********************************************************************************
	 ***********************************************************************************/
	private double getTotalDistanceAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		// BETWEEN includes both startTime and stopTime. Trips with bit 14 of flags set are left
		// out of every stat query.
		final String sqlTotalDistance =	"SELECT SUM(total_distance) " +
				"FROM TRIP_DB4_TRIP_TABLE " +
				"WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " " +
					"AND activity = " + type + " " +
					"AND owner_id = " + owner + " " +
					"AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalDistance, null);
		double totalDist = 0.0;
		if (cursor.moveToFirst()) {
			totalDist = cursor.getDouble(0);
		}
		cursor.close();
		return totalDist;
	}

	private double getActiveDistanceAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {

		final String sqlActiveDistance = "SELECT SUM(active_distance) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlActiveDistance, null);
		double totalActiveDist = 0.0;
		if (cursor.moveToFirst()) {
			totalActiveDist = cursor.getDouble(0);
		}
		cursor.close();
		return totalActiveDist;
	}

	private int getTotalTimeAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalTime = "SELECT SUM(total_time) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalTime, null);
		int totalTime = 0;
		if (cursor.moveToFirst()) {
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}

	private int getTotalRestingTimeAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalRestingTime = "SELECT SUM(resting_time) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalRestingTime, null);
		int totalTime = 0;
		if (cursor.moveToFirst()) {
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}

	private int getTotalUnaccTimeAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalUnaccTime = "SELECT SUM(unaccounted_time) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalUnaccTime, null);
		int totalTime = 0;
		if (cursor.moveToFirst()) {
			totalTime = cursor.getInt(0);
		}
		cursor.close();
		return totalTime;
	}

	private int getTotalCaloriesAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalCalories = "SELECT SUM(calories) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalCalories, null);
		int totalCal = 0;
		if (cursor.moveToFirst()) {
			totalCal = cursor.getInt(0);
		}
		cursor.close();
		return totalCal;
	}

	/**
	 * Result in km/h, from metres and seconds. For example, 12000 m over 3600 s total with 600 s
	 * resting gives 12 km / (3000/3600 h) = 14.4 km/h. It is 0 when active time is zero.
	 */
	private double getAvgSpeedAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final double distKm = getActiveDistanceAtTimeInterval(type, owner, startTime, stopTime) / 1000.0; // metres to kilometres
		final double totTimeHr = (getStat(4, type, owner, startTime, stopTime) / 3600.0); // active time in hours
		if (totTimeHr != 0) {
			return distKm / totTimeHr;
		} else {
			return 0.0;
		}
	}

	private int getTotalElevGainAtTimeInterval(final int type, final int owner, final long startTime, final long stopTime) {
		final String sqlTotalElevGain = "SELECT SUM(elevation_gain) " + "FROM TRIP_DB4_TRIP_TABLE " + "WHERE timestamp BETWEEN " + startTime + " AND " + stopTime + " AND activity = " + type + " AND owner_id = " + owner + " AND flags & " + getFlag(14) + " = 0";
		final Cursor cursor = db.rawQuery(sqlTotalElevGain, null);
		int totalElevGain = 0;
		if (cursor.moveToFirst()) {
			totalElevGain = cursor.getInt(0);
		}

		cursor.close();
		return totalElevGain;
	}

	
}
