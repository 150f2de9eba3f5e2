package com.welvavex.outdoors.gpsapp.dao;

import android.text.TextUtils;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.ActivityFactors;
import com.welvavex.outdoors.gpsapp.util.DPPolylineReducer;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Track implements Serializable, NameDesc {

    public static final int UNINITIALIZED = -1;
    public static final int POINT_IDX_UNINITIALIZED = UNINITIALIZED;

    /**
     * These are bit indexes into syncDirtyFlags and saveDirtyFlags. Indexes 0 to 5 are also read
     * in sequence by merge, so their values must not change.
     */
    public static final int FLAG_DIRTY_NAME = 0;
    public static final int FLAG_DIRTY_DESCRIPTION = 1;
    public static final int FLAG_DIRTY_DISTANCE = 2;
    public static final int FLAG_DIRTY_TOTAL_TIME = 3;
    public static final int FLAG_DIRTY_CALS = 4;
    public static final int FLAG_NEW_POINTS = 5;
    public static final int FLAG_DIRTY_RESTING_TIME = 6;
    public static final int FLAG_DIRTY_UNACCNT_TIME = 7;
    public static final int FLAG_DIRTY_ACTIVE_DIST = 8;
    public static final int FLAG_DIRTY_PNT_DEDUCT_APPLIED = 9; 
    public static final int FLAG_DIRTY_TO_DELETE = 10;
    public static final int FLAG_DIRTY_SERVER_ID = 11;
    public static final int FLAG_DIRTY_TO_SYNC_FLAGS = 12;
    public static final int FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX = 13;
    public static final int FLAG_DIRTY_GUID_STRING = 14;

    private static final int PSEUDO_NAV_POINTS_ZOOM_LEVEL = 11;

    /**
     * Transient track attributes
     */
    private Activity activity; 
    private long trackStartTime;
    private int trackTimer; // Track length of time since track started
    private boolean isPaused;
    private long pauseStartTime;
    private int pausedTime; // Length of time track was paused for
    private int pausedTimeBeforeCurrentPause; // Paused time of the pauses already ended
    private int totalTime;
    private int activeTime;
    private int currentRestingTime; // Current amount of time spent stopped
    private boolean trackStopped;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
    * Persisted track attributes:
    * 1. The ID of this track in Local Storage 
    * 2. The ID of this track on the (remote) Web Server
    */
    private int id = UNINITIALIZED; 
    private int server_id = UNINITIALIZED;
    
    private boolean pointReductionApplied; 

    // The last position / point in positions that was written
    // into the backing store.
    private int lastSavedPositionIdx = UNINITIALIZED; 
    private Vector<GpsPosition> pseudoNavPoints = new Vector<GpsPosition>();
    private boolean valid = true;

    /** 
     * if we need to delete this track on the portal when we submit tracks next. 
     */
    private boolean toDelete = false; 
    private boolean deletedOnWeb = false;
    private boolean gpsdataChanged = false;

    // Next track point idx to sync out. tempNextPointToSyncIdx is set during
    // serialization, and is assigned to nextPointToSyncIdx once the upload
    // of the track has succeeded.
    private int nextPointToSyncIdx = 0;
    private int tempNextPointToSyncIdx = 0;
    
    /**
     * Only inflated (not serialized)
     */
    private double lengthInMeters;
    
    /**
     * Only inflated (not serialized)
     */
    private int lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
    
    /**
     * Only inflated (not serialized)
     */
    private boolean areaComputable = true;
    
    /**
     * Only inflated (not serialized)
     */
    private double areaInSquareMeters;

    /**
     * - GPS Points 
     */
    private Vector<GpsPosition> positions = new Vector<GpsPosition>();
    
    /**
     * - Nav points as user identified interest points
     */
    private Vector<GpsPosition> navPoints = new Vector<GpsPosition>();

    /** Distance of track in meters, and other related data fields. */
    private double trackDistance;
    private double trackActiveDistance;
    private int calories;
    private double maxSpeed;
    
    /** Track summary */
    private int restingTime; // Amount of time spent stopped
    private int unaccountedTime; // Amount of time not accounted for.
    private String name;
    private String description;
    private String GUIDString;

    /** Temporary Position byte array used during serialization */
    private byte[] serializedPosition;

    /**
     * Flags to indicate which attributes of the track being sync'ed need 
     * to be sent to the remote server.
     *   0: name changed
     *   1: description changed
     *   2: distance changed 
     *   3: total time changed 
     *   4: calories changed 
     *   5: new points added
     */
    private Flags syncDirtyFlags = new Flags(); 

    /**
     * Flags to indicate whether a track is needed to be 
     * saved in local storage.
     */
    private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE);

    
    public Track(Activity activity) {
        this();
        this.activity = activity;
        // Integer.MAX_VALUE sets every flag index used here, so a freshly recorded track is
        // uploaded and saved in full.
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }
        
    /**
     * Sync flags start clear while save flags stay all set from their initializer; deserialize
     * builds tracks this way.
     */
    public Track() {
    }

    public void writeLock() {
    	if (lock == null) {
    		Log.d("Track", "writeLock: lock is null!");
    		return;
    	}

 		// A ReentrantReadWriteLock cannot upgrade a read hold to a write hold, and taking the
 		// write lock while this thread still holds reads would block forever. So all of this
 		// thread's read holds are dropped first, and they are not restored afterwards.
 		while(lock.getReadHoldCount() > 0){
 			lock.readLock().unlock();
 		}

 		lock.writeLock().lock();    	
    }

    public void writeUnlock() {
    	if (lock == null) {
    		Log.d("Track", "writeUnlock: lock is null!");
    		return;
    	}

    	lock.writeLock().unlock();    	
    }

    /**
     * Returns this thread's read hold count after acquiring, as the token for readUnlock. Returns
     * -1 without locking when this thread already holds the write lock, since that hold already
     * covers reading.
     */
    public int readLock() {
    	if (lock == null) {
    		Log.d("Track", "readLock: lock is null!");
    		return POINT_IDX_UNINITIALIZED;
    	}

    	if (lock.getWriteHoldCount() == 0) { 
	    	lock.readLock().lock();
	    	return lock.getReadHoldCount(); 
    	}
    	
    	return POINT_IDX_UNINITIALIZED;
    }

    /**
     * A read hold is released only when the token from readLock equals the current hold count, so
     * nested holds must be released innermost first. Example: outer readLock returns 1 and inner
     * returns 2; readUnlock(2) then readUnlock(1) releases both, but calling readUnlock(1) first
     * is reported and releases nothing.
     */
    public void readUnlock(int pairingReadHoldCount) {
    	if (lock == null) {
    		Log.d("Track", "readUnlock: lock is null!");
    		return;
    	}
    	
    	// A token of -1 means readLock took no hold, so there is nothing to release.
    	if (pairingReadHoldCount == POINT_IDX_UNINITIALIZED)
    		return;
    	
		int currentReadHoldCount = lock.getReadHoldCount();

		if (currentReadHoldCount > 0) {
			if (pairingReadHoldCount == currentReadHoldCount) { 
		    	lock.readLock().unlock();
			} else if (pairingReadHoldCount < currentReadHoldCount) { 
				Debug.notifyDeveloperIssue(Track.class.getSimpleName(),
						"readUnlock: a nested reentrant read hold is not yet released properly!", true);
			} else { 
				Debug.notifyDeveloperIssue(Track.class.getSimpleName(),
						"readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
			}
		} else {
			// A zero count with a positive token means writeLock has already dropped this thread's
			// read holds.
			Log.i(Track.class.getSimpleName(), "readUnlock: " +
					"Tried to release a read lock while it was not acquired!" +
						" A lock upgrade was likely to occur.");
		}
    
    }

	/**
	 * Checks only the calling thread's holds, and reports without throwing when it holds neither
	 * lock.
	 */
	private void isLockAcquiredOrWarn() {
        if (lock != null) { 
			if (lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
				Debug.notifyDeveloperIssue(Track.class.getSimpleName(),
						"Unsafe operation! You should acquire a read or write lock on this track" +
						" before invoking this method.", true);
			}
		}
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}		
    
	public void setToDelete(boolean toDelete) {
		if (this.toDelete != toDelete) { 
			this.toDelete = toDelete;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_TO_DELETE, true);
		}

		// A track that was never uploaded has nothing on the server, so it counts as deleted there
		// at once.
		if (toDelete == true && server_id == UNINITIALIZED) {
			deletedOnWeb = true; 
		}
	}
	
	public boolean needsSavingToDeleteFlag() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_TO_DELETE);
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}
    public void setDeletedOnWeb(boolean pDeletedOnWeb) {
    	deletedOnWeb = pDeletedOnWeb;
    }

	public boolean isGpsDataChanged() {
		return gpsdataChanged; 
	}
	
	/**
	 * Commits the index staged by serialize, and only moves it forward, so a stale or repeated
	 * confirmation never marks fewer points as synced.
	 */
	public void onTrackUploadedSinceLastSync() {
		if (tempNextPointToSyncIdx > getNextPointToSyncIdx()) {
			setNextPointToSyncIdx(tempNextPointToSyncIdx);
		}
	}

	public void setNextPointToSyncIdx(int pointIdx) {
		if (nextPointToSyncIdx != pointIdx) {
			nextPointToSyncIdx = pointIdx;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX, true);
		}		
	}

	public boolean needsSavingNextPntToSyncIdx() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_NEXT_PNT_TO_SYNC_IDX);
	}

	public int getNextPointToSyncIdx() {
		return nextPointToSyncIdx; 
	}
	
	private boolean hasNewPointsToSync() {
		return (nextPointToSyncIdx < positions.size());
	}

	/**
	 * Set flag to indicate if gps points has been changed for uploading to the server.	
	 * NOTE: this will not set the flags in the data base.
	 * @param pGpsDataChanged
	 */
	public void setGpsDataChanged(boolean pGpsDataChanged) {
		this.gpsdataChanged = pGpsDataChanged;
	}
	
	/**
	 * Adds a position to the positions.
	 * @param newPos
	 */
	public void addPosition(GpsPosition newPos, boolean setChangedFlag) {
	    addPosition(newPos, true, setChangedFlag);
	}

    public void addPosition(GpsPosition newPos, 
    						boolean setZoom, 
    						boolean setChangedFlag) {
    	
    	addPosition(newPos,
    				setZoom,
    				setChangedFlag,
    				false);
    }
    
    public void addPosition(GpsPosition newPos,
    						boolean setZoom,
    						boolean setChangedFlag,
    						boolean preventPointDuplication) {
    	
	    if (preventPointDuplication) {
	    	addPositionPreventingDuplicate(newPos);
	    } else {
	    	positions.addElement(newPos);
	    }
	    
	    if (setChangedFlag) {
	    	setSyncDirtyFlag(Track.FLAG_NEW_POINTS, true);
	    }

        if (newPos.isNavPoint()) {
            navPoints.addElement(newPos);
        }

        // maxSpeed never decreases here; only clearPositions resets it, and getAverageSpeed caps
        // its result with it.
        if (newPos.getGpsFixData().getSpeed() > maxSpeed) {
            maxSpeed = newPos.getGpsFixData().getSpeed();
        }

        // Update zoom levels every 100 points
        if (setZoom && positions.size() % 100 == 0) {
        	setZoomLevels();
        }
	}
    
    /**
     * Two points match in three cases: they share the same fix object (both null included) and the
     * same type; their fixes carry the same system timestamp, whatever the type or place; or
     * latitude, longitude and type all match.
     */
    public static boolean checkDuplicate(GpsPosition previous, GpsPosition current) {
    	GpsFixData gfd1 = previous.getGpsFixData();
        GpsFixData gfd2 = current.getGpsFixData();
        if ((gfd1 == gfd2) &&
        		(previous.getType() == current.getType())) {

        	return true;
        } else if ((gfd1 != null) && (gfd2 != null) &&
                   ((gfd1.getSystemTimestamp() == gfd2.getSystemTimestamp()) ||
                    ((gfd1.getLatitude() == gfd2.getLatitude()) &&
                     (gfd1.getLongitude() == gfd2.getLongitude()) &&
                     (previous.getType() == current.getType())))) {

        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Only the last point is compared. A duplicate is removed and the new point takes its place,
     * so the size does not grow.
     */
    public void addPositionPreventingDuplicate(GpsPosition newPos) {
    	
    	// First compare the newly received point to the last received point 
    	// before inserting the point into the track, to avoid keeping
    	// a duplicate track point.
        if (!positions.isEmpty()) {
            GpsPosition lastSeenPos = positions.lastElement();

            if (checkDuplicate(lastSeenPos, newPos)) { 
            	// The duplicate is replaced by the new point
            	positions.remove(lastSeenPos);
            } 
        }
        
        // add the newly received point into positions
        positions.addElement(newPos);
    }
    
	public int size() {
		return positions.size();
	}

	public void clearPositions() {
		positions.clear();
		navPoints.clear();
		maxSpeed = 0;
	}

	/**
	 * The references are copied so the background reduction works on a fixed list while positions
	 * keeps growing. This method returns before any zoom level is set.
	 */
	public void setZoomLevels() {
	    Vector<GpsPosition> pointsToReduce = new Vector<GpsPosition>();
	    pointsToReduce.addAll(positions);

	    Thread t = new Thread() {
	        public void run() {
	            if (pointsToReduce.size() > 0) {
	                DPPolylineReducer lineReducer = new DPPolylineReducer();
	                lineReducer.setZoomLevel(pointsToReduce);
	            }
	        }
	    };

	    t.start();
	}

	public void updateDistance(double distance) {
		if (distance != 0.0) {
			trackDistance += distance;
			
			// The distance needs to be sent to the server
			// and persisted into the local storage
			setSyncDirtyFlag(Track.FLAG_DIRTY_DISTANCE, true);
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_DISTANCE, true);
		}
	}
	
	public void updateActiveDistance(double distance) {
		if (distance != 0.0) {
			trackActiveDistance += distance;
			
			// The active distance needs persisting to the local storage
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_ACTIVE_DIST, true);
		}
	}	

	/**
	 * Replaces a type 5 point that is last or second to last with gpsPos, and returns the system
	 * timestamp of the point just before the replaced spot, or -1. Example: [A, B, P5] + N gives
	 * [A, B, N] and B's timestamp; [A, P5, C] + N gives [A, C, N] and A's. If neither of the last
	 * two points is type 5, gpsPos is not added.
	 */
	public long updateRedundantPoint(GpsPosition gpsPos) {
		GpsPosition lastPosition = null, lastButOnePosition = null, redundantPosition = null;

		try {
			// retrieve the last position from the position vector
			lastPosition = positions.lastElement();

			// and the one before it, if any
			if (positions.size() >= 2) {
				lastButOnePosition = positions.elementAt(positions.size() - 2);
			}

			if (lastPosition != null && lastPosition.getType() == GpsPosition.TYPE_REDUNDANT) {					
				// Remove the last position (type 5 point)
				positions.removeElement(lastPosition);

				// Then add the arriving position
				addPositionPreventingDuplicate(gpsPos);

				// The redundant position is the penultimate one
				redundantPosition =
					positions.elementAt(positions.size() - 2);

			} else if (lastButOnePosition != null && lastButOnePosition.getType() == GpsPosition.TYPE_REDUNDANT) {					
				// Remove the last but one position (type 5 point)
				positions.removeElement(lastButOnePosition);

				// Then add the arriving position
				addPositionPreventingDuplicate(gpsPos);

				// The redundant position is the third from the end
				redundantPosition =
					positions.elementAt(positions.size() - 3);
			}

		} catch (NoSuchElementException e) {
		} catch (Throwable t) {
			// An empty track ends in the first catch. A negative index, as with [P5] + N, ends
			// here. Both cases return -1.
			Debug.debugWrite("TRA::URP caught: " + t.toString());
		}
		
		// Return the redundant position timestamp
		return redundantPosition != null ? 
				redundantPosition.getGpsFixData().getSystemTimestamp() : -1;
	}
	
	/**
	 * Adds timeDelta seconds to the bucket for the point type: 1 active, 2 resting, 4 unaccounted;
	 * other types are ignored. Active time is not flagged for saving, and the compound assignments
	 * narrow the long delta to int.
	 */
	public void updateTrackTimeValues(int posType, long timeDelta) {
		switch (posType) {
            case GpsPosition.TYPE_ACTIVE:
                // Active (moving)
                activeTime += timeDelta;
                break;

            case GpsPosition.TYPE_RESTING:
                // Paused (resting)
                if (timeDelta != 0) {
                    restingTime += timeDelta;

                    // Update persisted data
                    saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME, true);
                }

                // reset current resting time
                if (currentRestingTime != 0) {
                    currentRestingTime = 0;
                    saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME, true);
                }
                break;

            case GpsPosition.TYPE_UNACCOUNTED:
                // No periods added to active or resting buckets
                if (timeDelta != 0) {
                    unaccountedTime += timeDelta;

                    // Update persisted data
                    saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME, true);
                }
                break;
        }
    }
	
	public void start(long startTimeMillis) {
		trackStartTime = startTimeMillis;
		reset();
	}

	public void continueRecording(long startTime) {
    	if (!isStarted()) {
    		start(startTime);
    	}
	}

	/**
	 * A start time of 0 or less means not started, so continueRecording starts the track only
	 * once.
	 */
	public boolean isStarted() {
		return trackStartTime > 0;
	}
	
	public void pause() {
	    isPaused = true;
	    
	    pauseStartTime = System.currentTimeMillis();
	}

	public void resume() {
	    if (isPaused) {
	        pausedTime = pausedTimeBeforeCurrentPause +
	                (int) ((System.currentTimeMillis() - pauseStartTime) / 1000);
	        pausedTimeBeforeCurrentPause = pausedTime;
	    }
	    isPaused = false;
	    pauseStartTime = 0;
	}
	
    /**
     * Update the track timer in order to be displayed to the user
     * 
     * @param currentSystemTime
     */
    public void updateTrackTime(long currentSystemTime) {
        // Example: started at 1,000,000 ms and now 1,125,500 ms gives a trackTimer of 125 s. While
        // paused, pausedTime is recomputed as the earlier pauses plus the span since the pause began.
        trackTimer = (int) ((currentSystemTime - trackStartTime) / 1000);

        if (isPaused) {
            pausedTime = pausedTimeBeforeCurrentPause +
                    (int) ((currentSystemTime - pauseStartTime) / 1000);
        }
    }
    
	public void stop() {
		try {
			trackStopped = true;
		} catch (Throwable t) {
		}
	}
	
	public boolean isTrackStoped() {
		return trackStopped;
	}

    /** Reset all running track values. */
    private void reset() {
    	// Reset the active time counter for the track
        activeTime = 0;
		
        if (currentRestingTime != 0) {
        	// Reset the resting time counter for the track
        	currentRestingTime = 0;
        	
        	// Set persisted data to be set to 0 as well
            saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME, true);
        }
    	        
        if (restingTime != 0) {
    		// There is a prior resting time
            // count and is now reset
            restingTime = 0;;
            
            // Set persisted data to be set to 0 as well
            saveDirtyFlags.setFlag(FLAG_DIRTY_RESTING_TIME, true);
        }

		// reset the flag indicating whether the track is stopped
        trackStopped = false;

        // Reset the active distance
        if (trackActiveDistance != 0) {
            trackActiveDistance = 0;

            saveDirtyFlags.setFlag(FLAG_DIRTY_ACTIVE_DIST, true);
        }

        // Distance and total time are also flagged for sync because the server holds them; the
        // other counters are saved only locally.
        if (trackDistance != 0) {
            trackDistance = 0;

            saveDirtyFlags.setFlag(FLAG_DIRTY_DISTANCE, true);
            setSyncDirtyFlag(FLAG_DIRTY_DISTANCE, true);
        }
        
        if (totalTime != 0) {
        	totalTime = 0;

        	setSyncDirtyFlag(FLAG_DIRTY_TOTAL_TIME, true);
            saveDirtyFlags.setFlag(FLAG_DIRTY_TOTAL_TIME, true);
        }

        // Reset track summary only if it has been set
        if (unaccountedTime != 0) {
        	unaccountedTime = 0;

        	saveDirtyFlags.setFlag(FLAG_DIRTY_UNACCNT_TIME, true);
        }
    }

    /**
     * Skips null points and points without position data, and returns null when none remain. The
     * GeoRegion arguments are max lat, min lat, max lon, min lon.
     */
    public GeoRegion getExtents() {
        double maxLat = 0;
        double minLat = 0;
        double maxLon = 0;
        double minLon = 0;
        boolean first = true;
        boolean hasData = false;

        for (int i = 0; i < positions.size(); i++) {
            GpsPosition position = positions.elementAt(i);

            if ((position != null) && (position.hasPositionData())) {
                GpsFixData loc = position.getGpsFixData();

                if (first) {
                    minLat = loc.getLatitude();
                    maxLat = loc.getLatitude();
                    minLon = loc.getLongitude();
                    maxLon = loc.getLongitude();
                    first = false;
                } else {
                    if (loc.getLatitude() < minLat) {
                        minLat = loc.getLatitude();
                    }

                    if (loc.getLatitude() > maxLat) {
                        maxLat = loc.getLatitude();
                    }

                    if (loc.getLongitude() < minLon) {
                        minLon = loc.getLongitude();
                    }

                    if (loc.getLongitude() > maxLon) {
                        maxLon = loc.getLongitude();
                    }
                }

                hasData = true;
            }
        }

        if (hasData) {
            return new GeoRegion(maxLat, minLat, maxLon, minLon);
        } else {
            return null;
        }
    }

    public boolean needsSavingGUIDString() {
    	return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_GUID_STRING);
    }
    
    public void setGUIDString(String guidStr) {
        // A change from one non-null GUID to a different one is reported but still applied.
        if ((GUIDString != null) && !GUIDString.equals(guidStr)) {
            Log.e("Track", "WARNING!!!!! GUID got changed in " +
                    "track " + name );
            Log.e("Track", "Old GUID: " + GUIDString);
            Log.e("Track", "New GUID: " + guidStr);
            new Exception().printStackTrace();
            Debug.notifyDeveloperIssue(Track.class.getSimpleName(), "WARNING!!!!! GUID got changed in " +
                "track " + name, true);
        }

        // The test handles null on either side; setting the same value does not mark the track for
        // saving.
        if ((GUIDString != guidStr) &&
        		((GUIDString == null) || !GUIDString.equals(guidStr))) {

        	GUIDString = guidStr;
            saveDirtyFlags.setFlag(Track.FLAG_DIRTY_GUID_STRING, true);
        }
    }
    
    public String getGUIDString() {
    	return GUIDString;
    }

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public boolean getSyncDirtyFlag(int flagIndex) {
		return syncDirtyFlags.getFlag(flagIndex);
	}

	/**
	 * Local saving of the sync flags is requested only when the bit word actually changes.
	 */
	public void setSyncDirtyFlag(int flagIndex, boolean flagValue) {
		int prevFlags = syncDirtyFlags.getIntegerValue();

		syncDirtyFlags.setFlag(flagIndex, flagValue);
		
		if (prevFlags != syncDirtyFlags.getIntegerValue())
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_TO_SYNC_FLAGS, true);
	}

	public void setSyncDirtyFlags(int flags) {
		Flags prevFlags = syncDirtyFlags;

		syncDirtyFlags = new Flags(flags);

		if (prevFlags == null || prevFlags.getIntegerValue() != flags) {
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_TO_SYNC_FLAGS, true);
		}
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags.getIntegerValue();
	}
	
	public boolean needsSavingSyncDirtyFlags() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_TO_SYNC_FLAGS);		
	}

	public boolean needsSavingToLocalStorage() {
		return (saveDirtyFlags.getIntegerValue() != 0);
	}

	/**
	 * Clears every save flag at once; any change made after the save starts a new dirty set.
	 */
	public void onSavedToLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}
	
	public void onInflatedFromLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}
	
	public int getServerId() {
		return server_id;
	}	

	public boolean needsSavingServerId() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_SERVER_ID);
	}

	public void setServerId(int server_id) {
		if (this.server_id != server_id) { 
			this.server_id = server_id;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_SERVER_ID, true);
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public boolean needsSavingName() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_NAME);
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		// The same null-safe test applies: an equal name, or null on both sides, leaves the save
		// flag untouched.
		if (this.name != name && (this.name == null || !this.name.equals(name))) { 
			this.name = name;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_NAME, true);
		}
	}
	
	/**
	 * Wrapper for setName that also marks the name
	 * for syncing when required
	 * @param name
	 * @param syncRequired
	 */
	public void setName(String name, boolean syncRequired) {
		setName(name);
		
		if (syncRequired)
			setSyncDirtyFlag(Track.FLAG_DIRTY_NAME, syncRequired);
	}

	public String getDescription() {
		return description;
	}

	public boolean needsSavingDescription() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_DESCRIPTION);
	}

	public void setDescription(String description) {
		if (this.description != description && (this.description == null || !this.description.equals(description))) {
			this.description = description;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_DESCRIPTION, true);
		}
	}
	
	/**
	 * Wrapper for setDescription that also marks the description
	 * for syncing when required
	 * @param description
	 * @param syncRequired
	 */
	public void setDescription(String description, boolean syncRequired) {
		setDescription(description);
		
		if (syncRequired)
			setSyncDirtyFlag(Track.FLAG_DIRTY_DESCRIPTION, syncRequired);
	}

	public int getTotalTime() {
		return totalTime;
	}
	public boolean needsSavingTotalTime() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_TOTAL_TIME);
	}
	public void setTotalTime(int totalTime) {
		if (this.totalTime != totalTime) {
			this.totalTime = totalTime;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_TOTAL_TIME, true);
		}
	}	

	public void calculateTotalTime() {
	    // Do not calculate time if nothing yet recorded
        if (trackStartTime <= 0 || trackStopped || isPaused) {
        	return;
        }

        // Example: a trackTimer of 3600 and a pausedTime of 600 give a total of 3000 seconds.
        int newTotal = trackTimer - pausedTime;

        if (totalTime != newTotal) {
        	totalTime = newTotal;
            setSyncDirtyFlag(Track.FLAG_DIRTY_TOTAL_TIME, true);
            saveDirtyFlags.setFlag(Track.FLAG_DIRTY_TOTAL_TIME, true);
        }
	}

	public int getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(int activeTime) {
        this.activeTime = activeTime;
    }

	public void calculateActiveTime() 
	{
        // Example: total 3000, resting 400 and unaccounted 100 give 2500. Active time only ever
        // grows here.
        int newVal = getTotalTime() -
        			 getRestingTime() -
						getUnaccountedTime();
		
		if (newVal > activeTime) {
			activeTime = newVal;
		}
    }

	public int getRestingTime() {
		// Includes the current stop, which has not yet been folded into restingTime.
		return restingTime + currentRestingTime;
	}
	public boolean needsSavingRestingTime() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_RESTING_TIME);
	}
	public void setRestingTime(int restingTime) {
		if (this.restingTime != restingTime) {
			this.restingTime = restingTime;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_RESTING_TIME, true);
		}
	}

	public int getUnaccountedTime() {
		return unaccountedTime;
	}
	public boolean needsSavingUnccntTime() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_UNACCNT_TIME);
	}
	public void setUnaccountedTime(int unaccountedTime) {
		if (this.unaccountedTime != unaccountedTime) {
			this.unaccountedTime = unaccountedTime;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_UNACCNT_TIME, true);
		}
	}

	public double getDistance() {
		return trackDistance;
	}
	public boolean needsSavingDistance() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_DISTANCE);
	}
	public void setDistance(double distance) {
	   if (trackDistance != distance) {
            trackDistance = distance;
            
            // The distance needs persisting to the local storage
            saveDirtyFlags.setFlag(Track.FLAG_DIRTY_DISTANCE, true);
        }
	}

	public double getActiveDistance() {
		return trackActiveDistance;
	}
	public boolean needsSavingActiveDist() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_ACTIVE_DIST);
	}
	public void setActiveDistance(double distance) {
        if (trackActiveDistance != distance) {
            trackActiveDistance = distance;
            
            // The active distance needs persisting to the local storage
            saveDirtyFlags.setFlag(Track.FLAG_DIRTY_ACTIVE_DIST, true);
        }
    }	

    public int getCalories() {
        return calories;
    }

    public boolean needsSavingCals() {
    	return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_CALS);
    }
    
    public void setCalories(int calories) {
    	if (this.calories != calories) { 
    		this.calories = calories;
    		saveDirtyFlags.setFlag(Track.FLAG_DIRTY_CALS, true);
    	}
    }
    
	public void setCalories(int calories, boolean syncRequired) {
    	setCalories(calories);
    	setSyncDirtyFlag(Track.FLAG_DIRTY_CALS, syncRequired);
    }
    
    public void calculateCalories(boolean syncRequired) {
        if (activity == null)
            return;

        // A zero distance leaves the previous calorie value untouched.
        if (trackDistance > 0) {
        	// Distance in meters times 1000 is truncated to long, multiplied by the activity
        	// factor, divided by 10^11, then truncated to int.
        	int newVal = 
        			(int) 
        			((long)(trackDistance * 1000) *
        					ActivityFactors.
        						getCaloriePerDistance(activity.getId())
						/ ActivityFactors.CALORIE_DIVISOR);
            
            if (calories != newVal) {
                calories = newVal;
                setSyncDirtyFlag(Track.FLAG_DIRTY_CALS, syncRequired);        	
                saveDirtyFlags.setFlag(Track.FLAG_DIRTY_CALS, true);
            }
        }
    }

    /**
     * The average pace (in seconds per kilometer)
     * @return
     */
    public double getAveragePace() {
    	double averageSpeed = getAverageSpeed();

    	// Example: 12 km/h gives 3600 / 12 = 300 seconds per kilometer.
    	return averageSpeed == 0 ? 0 : 1 / averageSpeed * (60 * 60);
    }
    
    /**
     * The average speed (distance [km] / active time [h]) in kilometers per hour
     * @return
     */
    public double getAverageSpeed() {
        if (getActiveDistance() == 0 || 
            getActiveTime() == 0) {
            return 0;
        }

        // Example: 5000 m active over 1800 s gives 5 / 0.5 = 10 km/h.
        double speed = (getActiveDistance() / 1000) / // Convert m to km
                 		(getActiveTime() / (double) (60 * 60));

        // Capped by maxSpeed from the fixes; a zero maxSpeed means no cap.
        if (maxSpeed > 0 && speed > maxSpeed) 
        	speed = maxSpeed;
        
        return speed;
    }
    
	/**
	 * Update Valid Object Fields and Flags after
	 * an upload has been performed
	 */
	public void onUploadComplete() {
		setSyncDirtyFlags(0);

		// If there are still points newer than next point to sync idx, flag them
		if (hasNewPointsToSync())
			setSyncDirtyFlag(Track.FLAG_NEW_POINTS, true);

		// This is an assignment, not a comparison: deletedOnWeb takes toDelete's value, and a
		// pending delete is then cleared and marked for saving.
		if ((deletedOnWeb = toDelete)) {
			toDelete = false;

			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_TO_DELETE, true);
		}
	}
	
	/**
	 * Update Valid Object Fields and Flags after
	 * a download from the server of this track
	 * has been performed
	 */
	public void onDownloadComplete() {
		setSyncDirtyFlags(0);

		// If there are still points newer than next point to sync idx, flag them
		if (hasNewPointsToSync())
			setSyncDirtyFlag(Track.FLAG_NEW_POINTS, true);
	}
	
	/**
	 * Merge local track instance with remote version of the
	 * same track.
	 * 
	 * @param track the remote version of the track
	 */
	public void merge(Track track) {
		Debug.debugWrite("Track:: merging local version with server version sid " + server_id);
			
		try {
			// Take over the server id of the server version
			setServerId(track.getServerId());

			// Take over the GUID string of the server version, if any
			if (track.getGUIDString() != null)
				setGUIDString(track.getGUIDString());

			// getNextFlag walks syncDirtyFlags by index from 0 upward, so these calls must stay in
			// the order FLAG_DIRTY_NAME through FLAG_NEW_POINTS. The finally block rewinds the
			// cursor for the next caller.
			if (!syncDirtyFlags.getNextFlag()) {   // Name changed?
				setName(track.getName());				
			}

			if (!syncDirtyFlags.getNextFlag()) {   // Description changed?
				setDescription(track.getDescription());
			}

			// Distance, total time and calories: the local values are kept
			syncDirtyFlags.getNextFlag();
			syncDirtyFlags.getNextFlag();
			syncDirtyFlags.getNextFlag();

			// Merge 'positions'
			if (!syncDirtyFlags.getNextFlag()) {  // New points?
				// Server positions replace local ones only when no local points are pending
				// upload. With an empty server list the local points stay, and only the time
				// recount below runs.
				if (!track.getPositions().isEmpty()) {
					// Take over the summary data and positions of the
					// server version, then append the local positions
					// that have not been synced yet
					setDistance(track.getDistance());
					setTotalTime(track.getTotalTime());
					setCalories(track.getCalories());
					
					Vector<GpsPosition> localPositions = positions; 
					// From here on, positions refers to the remote track's own Vector, so both
					// Track objects share it.
					int serverSideSize = (positions = track.getPositions()).size(); 
					navPoints = track.navPoints;
					
					int localSize = localPositions.size();

					int nextIdxToSync = getNextPointToSyncIdx();

					// Append the not yet synced local positions
					for (int localIdx = nextIdxToSync;
							localIdx < localSize; localIdx++) {

						// Only local points from nextPointToSyncIdx onward are appended, and
						// passing true sets FLAG_NEW_POINTS. Because the sync index is then set to
						// the server count, exactly these appended points stay pending. Example:
						// 40 server points plus local points 25..29 give 45 points, with 40 as the
						// next to sync.
						addPosition(localPositions.get(localIdx), true);
					}

					// the server positions count as synced
					setNextPointToSyncIdx(serverSideSize);
				}

				//
				// Reset any time data collected previously
				//
	            activeTime = 0;
	            
	            // Reset unaccounted time if set
		        if (unaccountedTime != 0) { 
		        	unaccountedTime = 0;
	
		        	saveDirtyFlags.setFlag(Track.FLAG_DIRTY_UNACCNT_TIME, true);
	    	    }

	            // Reset resting time if set
	            if (restingTime != 0) {
		    		restingTime = 0;
		               
	    	    	// Set flag to persist data
	        	    saveDirtyFlags.setFlag(Track.FLAG_DIRTY_RESTING_TIME, true);
		        }
				
		        // Recount time intervals along the track line
		        GpsPosition prevPoint = null;

		        for (int currIdx = 0; currIdx < positions.size(); currIdx++) {
		            if (prevPoint == null) {
		                prevPoint = positions.elementAt(currIdx);
		            } else {
		                GpsPosition currPoint = positions.elementAt(currIdx);

		                int NUM_MILLISEC_PER_SEC = 1000;
		                
		                // This is the time between consecutive points in whole seconds, truncated,
		                // so 2,999 ms counts as 2.
		                long delta = (currPoint.getGpsFixData().getSystemTimestamp() -
		                			  prevPoint.getGpsFixData().
		                			  getSystemTimestamp()) / NUM_MILLISEC_PER_SEC;

		                // Point types other than 1, 2 and 4 add no time to any bucket.
		                updateTrackTimeValues(currPoint.getType(), (int) delta);

		                prevPoint = currPoint;
		            }
		        }
				
				gpsdataChanged = true;
			}
			
			// Forces length, area and the crossing check to be recomputed from the first point,
			// since positions may have been replaced.
			lastProcessedPointIdx = POINT_IDX_UNINITIALIZED; 
			areaComputable = true;
			
		} finally {
			syncDirtyFlags.resetFlagIndex();
		}
	}
	
	/**
	 * @return the serialized track, or an empty array if there is nothing to send
	 * @throws IOException 
	 */
	public byte[] serialize(boolean fullSerialization) throws IOException {
		Debug.debugWrite("Track" + id + "-" + server_id 
			   + ".serialize > syncDirtyflags = " 
			   + getSyncDirtyFlags());
		
		Debug.debugWrite("Track" + id + "-" + server_id 
				   + ".serialize > toDelete = " 
				   + toDelete);
		
		
		// With no dirty sync flags, no full serialization and no pending delete, the result is an
		// empty array rather than an object with every field absent.
		if ((getSyncDirtyFlags() == 0) &&
				(fullSerialization == false) && 
			(toDelete == false)) { 
			return new byte[0];
		}
		
		ObjectOutputStream objStream = new ObjectOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(objStream);
		
		try {
			// The field order below must match the reads in deserialize exactly. Each field is
			// announced as present or absent before its value.
			objStream.startObject(Serialization.TYPE_TRACK);
			
			// Against a server URL containing "vdev", a track without a server id gets a suffix on
			// its name, and the name is marked for sync.
			if (server_id <= 0 && ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0) {
			    setName(name + " from Android", true);
			}

			// Check for dirtyFlag name
			if ((fullSerialization == false) &&
					((syncDirtyFlags.getFlag(Track.FLAG_DIRTY_NAME) == false) ||
							toDelete) || name == null) {
				objStream.addField(false);
			} else {
				Debug.debugWrite("Track.serialize > name=" + name);
				objStream.addField();
				dataOutputStream.writeUTF(name);
			}

			// Check for dirtyFlag description
			if ((fullSerialization == false) &&
					((syncDirtyFlags.getFlag(Track.FLAG_DIRTY_DESCRIPTION) == false) ||
							toDelete) || description == null) {
				objStream.addField(false);
			} else {
				Debug.debugWrite("Track.serialize > description=" + description);
				objStream.addField();
				dataOutputStream.writeUTF(description);
			}

			// Check for dirtyFlag distance
			if ((fullSerialization == false) &&
					((syncDirtyFlags.getFlag(Track.FLAG_DIRTY_DISTANCE) == false) ||
							toDelete)) {
				objStream.addField(false);
			} else {
				Debug.debugWrite("Track.serialize > trackDistance=" + trackDistance);
				objStream.addField();
				dataOutputStream.writeInt(Serialization.serializeDistance(trackDistance));
			}

			// Check for dirtyFlag totalTime
			if ((fullSerialization == false) &&
					((syncDirtyFlags.getFlag(Track.FLAG_DIRTY_TOTAL_TIME) == false) ||
							toDelete)) {
				objStream.addField(false);
			} else {
				Debug.debugWrite("Track.serialize > totalTime=" + totalTime);
				objStream.addField();
				dataOutputStream.writeInt(totalTime);
			}

			// Check for dirtyFlag calories
			if ((fullSerialization == false) &&
					((syncDirtyFlags.getFlag(Track.FLAG_DIRTY_CALS) == false) ||
							toDelete)) {
				objStream.addField(false);
			} else {
				Debug.debugWrite("Track.serialize > calories=" + calories);
				objStream.addField();
				dataOutputStream.writeInt(calories);
			}

			// server_id, negated when the track is to be deleted
			if (server_id > 0) { 
				// A negated server id is how a delete request is expressed; a full serialization
				// always sends the positive id.
				if (toDelete && (fullSerialization == false)) {
					Debug.debugWrite("Track.serialize > server_id=" + -server_id);
					objStream.addField();
					dataOutputStream.writeInt(-server_id);					
				} else {
					Debug.debugWrite("Track.serialize > server_id=" + server_id);
					objStream.addField();
					dataOutputStream.writeInt(server_id);
				}
			} else {
				objStream.addField(false);
			}
			
			// local id
			if ((id == UNINITIALIZED) || toDelete || 
					(fullSerialization == true) || 
					getSyncDirtyFlags() == 0) {
				objStream.addField(false);				
			} else {
				// The local id goes only with incremental uploads of changed tracks that are not
				// being deleted.
				Debug.debugWrite("Track.serialize > id=" + id);
				objStream.addField();
				dataOutputStream.writeInt(id);
			}
			
			// This field is always absent; deserialize reads and discards an int if it is ever
			// present.
			objStream.addField(false);

			// Check for new track
			if ((fullSerialization == false) &&
					(toDelete || (getSyncDirtyFlags() == 0) || 
							server_id > 0)) {
				// nothing to differentiate track
				objStream.addField(false);
			} else {
				// A GUID is sent only for a full serialization, or for a changed track that has no
				// server id yet and is not being deleted. One is generated on first need, which
				// also marks it for local saving.
				objStream.addField();
				// write GUID String
				if (GUIDString == null) {
					setGUIDString(UUID.randomUUID().toString());
				}				
				dataOutputStream.writeUTF(GUIDString);
			}
			
			if (fullSerialization) {
				objStream.addField();
				dataOutputStream.writeInt(getRestingTime());
				objStream.addField();
				dataOutputStream.writeInt(getUnaccountedTime());
				objStream.addField();
				dataOutputStream.writeInt(Serialization.serializeDistance(trackActiveDistance));
				objStream.addField();
				dataOutputStream.writeBoolean(pointReductionApplied);
			}

			objStream.endObject();

			// Positions follow the object unframed, from nextPointToSyncIdx to the end. None are
			// sent with a delete.
			if (toDelete == false && this.hasNewPointsToSync()) {
				// pick up where we left off last time.
				int currPositionIdx;
				for (currPositionIdx = getNextPointToSyncIdx();
				    			currPositionIdx < positions.size(); 
				    						currPositionIdx++) {

					GpsPosition pos = positions.elementAt(currPositionIdx);
					
					serializedPosition = pos.serialize(fullSerialization);
					dataOutputStream.write(serializedPosition);
				}

				// The index is only staged here; onTrackUploadedSinceLastSync commits it after a
				// successful upload, so a failed upload resends the same points. Example: next
				// index 10 with 25 positions stages 25.
				tempNextPointToSyncIdx = currPositionIdx;

				// Release the reference to the byte array
				serializedPosition = null;
			}
		} finally {
			try {
				dataOutputStream.close();
				objStream.close();
			} catch (IOException e) {
				Debug.debugWrite("T::S Error closing output stream: " + e);
			}
		}

		return objStream.toByteArray();
	}
	
	public static Track deserialize(ObjectInputStream objStream, boolean fullDeserialization) throws IOException, OutOfMemoryError {
		boolean isDone = false;
		int count = 0;

		GpsPosition secondLastPosition = null;
		Track track = new Track();

		objStream.startReadingObject();

		if (objStream.nextFieldPresent()) {
			track.setName(objStream.readUTF());
		}

        if (objStream.nextFieldPresent()) {
            track.setDescription(objStream.readUTF());
		}

        if (objStream.nextFieldPresent()) {
            track.setDistance(Serialization.deserializeDistance(objStream.readInt()));
		}

        if (objStream.nextFieldPresent()) {
            track.setTotalTime(objStream.readInt());
		}
        
        if (objStream.nextFieldPresent()) {
            track.setCalories(objStream.readInt());
		}

        if (objStream.nextFieldPresent()) {
            track.setServerId(objStream.readInt());            	
        }

        if (objStream.nextFieldPresent()) {
            track.setId(objStream.readInt());            	
        }

        if (objStream.nextFieldPresent()) {
            // unused field
            objStream.readInt();
        }
        
        if (objStream.nextFieldPresent()) {
            track.setGUIDString(objStream.readUTF());
        }

        if (fullDeserialization == true) {
            if (objStream.nextFieldPresent()) {
                track.setRestingTime(objStream.readInt());            	
            }

            if (objStream.nextFieldPresent()) {
                track.setUnaccountedTime(objStream.readInt());            	
            }
            
            if (objStream.nextFieldPresent()) {
                track.setActiveDistance(Serialization.deserializeDistance(objStream.readInt()));            	
            }
            
            if (objStream.nextFieldPresent()) {
                track.setPointReductionApplied(objStream.readBoolean());            	
            }
        }

		objStream.doneReadingObject();

		// read positions
		while(!isDone) {
		    // Positions are read while the next byte is type 3. An unknown type is skipped as a
		    // whole object, and any other known type ends the list and is left unread.
		    int type = objStream.peek();

            switch (type) {
                case Serialization.TYPE_POINT:
                    // consume peeked value
                    objStream.read();

                    // read gps position
                    GpsPosition pos = GpsPosition.deserialize(objStream, fullDeserialization);
                    // setZoom is false so that loading does not start a reduction thread every 100
                    // points; zoom levels are set once after the loop.
                    track.addPosition(pos, false, false);

                    // secondLastPosition holds the previously read point. The delta is in whole
                    // seconds and goes into a bucket chosen by the newer point's type; active
                    // stretches also add their accurate distance.
                    if (pos != null && secondLastPosition != null) {
                        long delta =
                            (pos.getGpsFixData().getSystemTimestamp() -
                             secondLastPosition.getGpsFixData().getSystemTimestamp()) / 1000;

                        switch (pos.getType()) {
                            case GpsPosition.TYPE_RESTING:
                                // Paused (resting)
                                if (delta != 0) {
                                    track.restingTime += delta;

                                    track.saveDirtyFlags.setFlag(
                                            FLAG_DIRTY_RESTING_TIME,
                                            true);
                                }
                                break;

                            case GpsPosition.TYPE_ACTIVE:
                                // Active (moving)
                                double deltaDist = GeodeticUtil.getAccurateDistance(
                                        secondLastPosition.getGpsFixData(), 
                                        pos.getGpsFixData());

                                if (deltaDist != 0) { 
                                    track.trackActiveDistance += deltaDist;

                                    track.saveDirtyFlags.setFlag(
                                            FLAG_DIRTY_ACTIVE_DIST,
                                            true);
                                }

                                track.activeTime += delta;
                                break;

                            case GpsPosition.TYPE_UNACCOUNTED:
                                // No periods added to active or resting buckets
                                if (delta != 0) {
                                    track.unaccountedTime += delta;

                                    track.saveDirtyFlags.setFlag(
                                            FLAG_DIRTY_UNACCNT_TIME,
                                            true);
                                }
                                break;
                        }
                    }

                    count++;
                    secondLastPosition = pos;
                    break;

                default:
                    if (Serialization.isKnownType(type) == false) {
                        objStream.skipObject();
                    } else {
                        isDone = true;
                    }
                    break;
            }

            // check memory every 20 positions read
            if (count >= 20) {
                Util.checkForLowMemory();
                count = 0;
            }
		}

		// After done parsing positions, set some values
		track.setNextPointToSyncIdx(track.positions.size());
		// All loaded positions now count as synced. Zoom reduction runs in the background, and
		// calories are recomputed without flagging them for sync.
		track.setZoomLevels();
		track.calculateCalories(false);
		track.calculateActiveTime();

		return track;
	}

    public static void postDeserialization() {
        if (ConfigurationManager.Bugs.lowMemory.get()) {
            System.gc();
        }
    }

    /**
     * @param idx Idx of the last saved position (or -1)
     */
	public void setLastSavedPositionIdx(int idx) {
		lastSavedPositionIdx = idx;
	}

    /**
     * 
     * @return Idx of the next position that needs to be saved (or 0)
     */
	public int getNextPositionIdxToSave() {
		// Example: a last saved index of 9 gives 10, and -1 (nothing saved) gives 0.
		return lastSavedPositionIdx == UNINITIALIZED ? 0 : lastSavedPositionIdx + 1;
	}

	/**
	 * Returns the live Vector, so changes made through it bypass the dirty flags.
	 */
	public Vector<GpsPosition> getPositions() {
		return positions;
	}

	/**
	 * return user identified interest points (does not include the pseudo nav points)
	 * @return
	 */
	public Vector<GpsPosition> getNavPoints() {
		return navPoints;
	}

	/**
	 * 
	 * @return nav points to be displayed
	 */
	public Vector<GpsPosition> getAvailableNavPoints() {
	    if (getNavPoints().size() > 0) {
	        return getNavPoints();
	    }

	    return createPseudoNavPoints();
    }
	
	/**
	 * Pick the gpspositions with a zoom level
	 * and identify as pseudo nav points.
	 * Note : should be called after setZoomLevels() call, so that it picks
	 * all the zoom level details from the gpspositions
	 * 
	 */
	public Vector<GpsPosition> createPseudoNavPoints() {
	    String label;
	    int index = 2;

	    // The list is built once and then returned as is; it is rebuilt only while both lists are
	    // empty. Example: for five points where only the third qualifies, the labels are 1, 2 and
	    // 3 on the first, third and last points.
	    if (navPoints.size() == 0 && pseudoNavPoints.size() == 0) {
    	    // Add the first position as start position first
    	    if (positions.size() > 0) {
    	        label = GpsPosition.AUTO_POINT + " " + 1;
    	        positions.elementAt(0).setNavLabel(label);
                pseudoNavPoints.addElement(positions.elementAt(0));

                // Add positions which have zoom level property set
                for (int i = 1; i < positions.size()-1; i++) {
                    GpsPosition pos = positions.elementAt(i);

                    if (pos.getZoomLevel() <= PSEUDO_NAV_POINTS_ZOOM_LEVEL) {
                        label = GpsPosition.AUTO_POINT + " " + index;

                        pos.setNavLabel(label);
                        pseudoNavPoints.addElement(pos);

                        index++;
                    }
                }

                // Add last position as end position
                // Set last position label as end only if there are more than 1 positions
                if (positions.size() > 1) {
                    positions.elementAt(positions.size()-1).setNavLabel(
                    							GpsPosition.AUTO_POINT + " " + index);
                    
                    pseudoNavPoints.addElement(
                        positions.elementAt(positions.size()-1)
                    );
                }

                Debug.debugWrite("Track:pseudoNavPoints: " + 
                			pseudoNavPoints.size() + ",total:" + positions.size());
    	    }
	    }

	    return pseudoNavPoints;
	}

	public void setStartEndNavPoints() {
	    GpsPosition startPos, endPos;

	    // Start and end markers are added only to tracks that already have user nav points.
	    if (navPoints.size() == 0) {
	        return;
	    }

	    // Add the first position as start position first
	    if (positions.size() > 0) {
	        startPos = positions.elementAt(0);
	        if (startPos.isNavPoint() == false) {
	            startPos.setNavAction(ResourceManager.getString("start"));
	            startPos.setNavLabel(ResourceManager.getString("trackBegins"));

	            navPoints.insertElementAt(startPos, 0);
	        }
	    }

	    // Set last position label as end only if there are more than 1 positions
	    if (positions.size() > 1) {
	        endPos = positions.lastElement();
	        if (endPos.isNavPoint() == false) {
	            endPos.setNavAction(ResourceManager.getString("stop"));
	            endPos.setNavLabel(ResourceManager.getString("trackEnds"));

	            // Add last position as end position
	            navPoints.insertElementAt(endPos, navPoints.size());
	        }
	    }
	}
	
	public void printPositions() {
        long prev = trackStartTime;
	    for (int i = 0; i < positions.size(); i++) {
	        GpsPosition pos = positions.elementAt(i);
	        Debug.debugWrite("posType:" + pos.getType());

	        long delTime = pos.getGpsFixData().getSystemTimestamp() - prev;
	        if (delTime != 0) {
	            delTime /= 1000;
	        }

	        Debug.debugWrite("posTime:" + delTime);
	        prev = pos.getGpsFixData().getSystemTimestamp();
	    }
	}

	public void setPointReductionApplied(boolean flag) {
		if (pointReductionApplied != flag) {
			pointReductionApplied = flag;
			saveDirtyFlags.setFlag(Track.FLAG_DIRTY_PNT_DEDUCT_APPLIED, true);
		}
	}

	public boolean needsSavingPntReductionAppliedFlag() {
		return saveDirtyFlags.getFlag(Track.FLAG_DIRTY_PNT_DEDUCT_APPLIED);
	}

	public boolean isPointReductionApplied() {
		return pointReductionApplied;
	}

	public void setTrackTimer(int trackTimer) {
		this.trackTimer = trackTimer;
	}
	
	public String getSingleLineDisplayTextInHtmlFormat() { 
		UnitFormatter formatter = new UnitFormatter();
		StringBuffer dispText = new StringBuffer("");

		dispText.append("<b>").append("Distance").append("</b>").append(": ");
		dispText.append(formatter.getDistanceValue(getDistance()));
		dispText.append(" | ").append("<b>").append("Points");
		dispText.append("</b>").append(": ").append(getPositions().size());
		dispText.append(" | ").append("<b>").append("Active Time").append("</b>");
		dispText.append(": ").append(formatter.getTimeValue(getActiveTime()));

		return dispText.toString();
	}
	
	public String toString() {
		return name + ",pts:" + positions.size() + ",sid:" + server_id + ",id:" + id;
	}
	
	private void calculateLengthInMeters() {
	    if (lastProcessedPointIdx == UNINITIALIZED) {
	        lengthInMeters = 0.0;
	    }

	    int size = positions.size();

	    final int startIndex = (lastProcessedPointIdx == UNINITIALIZED ? 0 :	lastProcessedPointIdx);

	    // With fewer than two positions from startIndex on, the length gains nothing.
	    if (size - startIndex >= 2) {
	        GpsFixData prevPointData = positions.get(startIndex).getGpsFixData();

	        for (int i = startIndex + 1; i < size; i++) {
	            GpsFixData pointData = positions.get(i).getGpsFixData();

	            lengthInMeters += 
	                (double) GeodeticUtil.getDistance(prevPointData, pointData);

	            prevPointData = pointData;
	        }
	    }
	}

	// Sums the triangles spanned from the second point to each pair of following points, the
	// last pair closing back to the first point
	private void calculateAreaInSquareMeters() {
	    areaInSquareMeters = 0.0;

	    if (canComputeArea() == false) {
	        return;
	    }

	    final int size = positions.size();
	    final int startIndex = 0;

	    GpsFixData prevPointData = positions.get(startIndex + 2).getGpsFixData();
	    GpsFixData pointData = positions.get(startIndex + 1).getGpsFixData();
	    GpsFixData nextPointData;

	    double pd2pt, pointDistance, bear1, bear2;

	    for (int i = startIndex + 3; i <= size; i++) {
	    	nextPointData = positions.get(i % size).getGpsFixData();

	    	pd2pt = GeodeticUtil.getDistance(pointData, prevPointData);
	
	    	pointDistance = GeodeticUtil.getDistance(pointData, nextPointData);
	
	    	bear1 = GeodeticUtil.getBearing(pointData, prevPointData);
	
	    	bear2 = GeodeticUtil.getBearing(pointData, nextPointData);
	
	    	// Since sin(b1)cos(b2) - sin(b2)cos(b1) = sin(b1 - b2), each term is d1 * d2 * sin(b1
	    	// - b2), twice the signed area of one triangle; turns in opposite directions cancel.
	    	double area = 	Math.sin(bear1) * pd2pt *
	    					Math.cos(bear2) * pointDistance -
	    						Math.sin(bear2) * pointDistance *
	    							Math.cos(bear1) * pd2pt;
	
	    	areaInSquareMeters += area;

	    	prevPointData = nextPointData;
        }

    	// Halving the absolute signed sum gives the polygon area whatever the direction of travel.
    	areaInSquareMeters = Math.abs(areaInSquareMeters) / 2.0;
	}
	

    /**
     *  Determines if the track is simple i.e. the sides of the generated
     *  non-convex polygon doesn't cross each other
     *
     * @return true if two sides of the polygon doesn't cross each other, otherwise false 
     */
    private boolean canComputeArea() {

        final int startIndex = 
        			(lastProcessedPointIdx == UNINITIALIZED ? 
        					  0 : lastProcessedPointIdx + 1);
    	
        int size = positions.size();

        // Two points or fewer never enclose an area; this returns false without changing
        // areaComputable.
        if (size < 3) {
            // Need at least 3 points to check for line crossing
            return false;
        } else if ((areaComputable == false) || 
        		(startIndex >= --size)) {

            // Pre-decrementing size turns it into the last index. Once false, the answer stays
            // false until resetLastProcessedPointIdx or merge clears it.
            return areaComputable;
        }

        int i, j;
        boolean crossCheckSuspended = false;

        GpsPosition firstPoint;
        GpsFixData firstPointData;
        GpsFixData secondPointData;
        Pixel firstPointPixel;
        Pixel secondPointPixel;

        GpsPosition thirdPoint;
        GpsFixData thirdPointData;
        GpsFixData fourthPointData;
        Pixel thirdPointPixel;
        Pixel fourthPointPixel;

        double xa, ya, xb, yb;

        for (i = startIndex - 1; i < size; i++) {

            if (i < 2) { // suspend check for first two segments
                continue;
            }

            firstPoint = positions.get(i);
            firstPointData = firstPoint.getGpsFixData();
            // Points are projected to pixels at level 23 so the intersection test works on planar
            // coordinates.
            firstPointPixel = TileSystem.LatLongToPixelXY(firstPointData.getLatitude(),
                    					  firstPointData.getLongitude(),
                    					  23);

            secondPointData = positions.get(i + 1).getGpsFixData();
            secondPointPixel = TileSystem.LatLongToPixelXY(secondPointData.getLatitude(),
                    						secondPointData.getLongitude(),
                    						23);

            xb = (double) (secondPointPixel.x - firstPointPixel.x);
            yb = (double) (secondPointPixel.y - firstPointPixel.y);

            // Segment i to i+1 is compared with each earlier segment j to j-1; the segment ending
            // at point i is never compared.
            for (j = i - 1; j > 0; j--) {
                thirdPoint = positions.get(j);
                thirdPointData = thirdPoint.getGpsFixData();
                thirdPointPixel = TileSystem.LatLongToPixelXY(thirdPointData.getLatitude(),
                        					  thirdPointData.getLongitude(),
                        					  23);

                fourthPointData = positions.get(j - 1).getGpsFixData();
                fourthPointPixel = TileSystem.LatLongToPixelXY(fourthPointData.getLatitude(),
                        						fourthPointData.getLongitude(),
                        						23);

                double dx1, dy1, nr, dr, v;

                dx1 = (double) (fourthPointPixel.x - thirdPointPixel.x);
                dy1 = (double) (fourthPointPixel.y - thirdPointPixel.y);

                xa = (double) (firstPointPixel.x - thirdPointPixel.x);
                ya = (double) (firstPointPixel.y - thirdPointPixel.y);

                // This is a parametric line intersection, and dr is the cross product of the two
                // directions. For parallel segments dr is 0, so t and s become NaN or infinite,
                // every comparison below is false, and no crossing is recorded.
                dr = -dx1 * yb + xb * dy1;

                // position of the crossing along both segments
                nr = -yb * xa + ya * xb;
                double t = nr / dr;

                v = dx1 * ya - dy1 * xa;
                double s = v / dr;

                // Both t and s within [0, 1], endpoints included, means the segments meet, and
                // areaComputable stays false from then on.
                if (t >= 0 && t <= 1 && s >= 0 && s <= 1) {
                    crossCheckSuspended = true;
                    areaComputable = false;
                    break;
                }
            }

            if (crossCheckSuspended) { // don't bother iterating further
                break;
            }
        }

        return areaComputable;
    }

	public double getAreaInSquareMeters() {
		updateRoutePointsDependentValuesAsNecessary(); 
		return areaInSquareMeters;
	}

	public double getLengthInMeters() {
		updateRoutePointsDependentValuesAsNecessary(); 
		return lengthInMeters;
	}
	
	public void resetLastProcessedPointIdx() {
		lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
		areaComputable = true;
	}
	
	public void updateRoutePointsDependentValuesAsNecessary() {
		writeLock();
		
		try {
	        // If positions shrank below the processed index, processing starts over from the first
	        // point.
	        if (lastProcessedPointIdx > positions.size()-1) {
                lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
                areaComputable = true;
	        }
	
	        // Recomputes only when the position count changed since the last run. The write lock
	        // taken above drops any read holds this thread has.
	        if (lastProcessedPointIdx == POINT_IDX_UNINITIALIZED || 
	        		lastProcessedPointIdx != (positions.size() -1 )) {
	        	calculateLengthInMeters();
	
	        	calculateAreaInSquareMeters(); 
	        	
	        	lastProcessedPointIdx = positions.size() - 1;
	        }
		} finally {
			writeUnlock();
		}
	}
	
	public String getDisplayTextInHtmlFormat(GpsPosition pos) {
      	UnitFormatter formatter = new UnitFormatter();
	    double area = getAreaInSquareMeters(); 
	    String[] areaStrs = formatter.getAreaStrings(area);
	    StringBuffer dispText = new StringBuffer("");
	    String text;

	    dispText.append("<b>").append("Perimeter:").append("</b>").append(" ");
	    dispText.append(formatter.getDistanceValue(getLengthInMeters())).append("<br>");
	    dispText.append("<br><b>").append("Area:").append("</b>").append(" ");

	    if (canComputeArea()) {
	        dispText.append(areaStrs[0].replace("^2", "<sup>2</sup>")).append(" (").
		             append(areaStrs[1].replace("^2", "<sup>2</sup>")).append(")");
	        dispText.append("<br>");
	
	    } else {
	        dispText.append("Unavailable (track line crossover)");
	        dispText.append("<br>");
	    }

	    if (pos != null && pos.getDistance() > 0) {
	    	dispText.append("<br><b>").append("To this point:").append("</b>").append(" ");
	    	dispText.append(formatter.getDistanceValue(pos.getDistance())).append("<br>");	        	
	    }

	    dispText.append("<br><b>").append("Description:").append("</b>").append("<br>");
	    text = getDescription();
	    // The description is user text, so it is HTML-escaped; the area strings only get ^2 turned
	    // into a superscript.
	    dispText.append((text != null) ? TextUtils.htmlEncode(text) : "").append("<br>");

	    return dispText.toString();
	}
	
	/**
	 * Fashion this track as a new track.
	 */
	public void makeThisNewTrack() { 
		// All flags are set so the next upload and save treat every field as new. Clearing the ids
		// and sync indexes makes the whole track upload again, while the GUID is kept.
		syncDirtyFlags = new Flags(Integer.MAX_VALUE);
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
				
		if ((deletedOnWeb = toDelete)) {
			toDelete = false;			
		}
		
		id = UNINITIALIZED;
		server_id = UNINITIALIZED;
		nextPointToSyncIdx = 0;
		tempNextPointToSyncIdx = 0;
		gpsdataChanged = false;
	}	
}
