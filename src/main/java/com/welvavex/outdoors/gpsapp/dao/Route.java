package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Route data transfer object.
 */
public class Route implements Serializable {
    
    /**
     * Special value to indicate that an integer property is not set to a valid value.
     */
    public static final int UNINITIALIZED = -1;
    
    /**
     * Special value to indicate that no route point has been processed yet.
     */
    public static final int POINT_IDX_UNINITIALIZED = -1;
    
    /**
     * If this flag is true then this {@link #name} needs to be saved. This
     * is different than the sync flags which is a set of flags indicating 
     * whether various parts of the this object needs to be synced to the server. 
     */
    private static final int FLAG_DIRTY_NAME = 0;
    
    /**
     * If this flag is true then this {@link #description} needs to be saved.
     */
    private static final int FLAG_DIRTY_DESCRIPTION = 1;
    
    /**
     * If this flag is true then this {@link #serverId} needs to be saved.
     */
    private static final int FLAG_DIRTY_SERVER_ID = 2;
    
    /**
     * If this flag is true then this {@link #toDelete} flag needs to be saved.
     */
    private static final int FLAG_DIRTY_TO_DELETE = 3;
    
    /**
     * If this flag is true then any of the sync dirty flags needs to be saved.
     */
    private static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 4;
    
    /**
     * Whether this is a valid Route or not. When this is false, various other properties
     * of this object may not have valid values.
     */
    private boolean valid = true;
    /**
     * The human-readable name for this Route.
     */
    private String name;
    /**
     * A human-readable description for this Route.
     */
    private String description;
    /**
     * The Id assigned to this Route by the server this Route was retrieved from.
     */
    private int serverId = UNINITIALIZED;
    /**
     * The Id for this Route in the local storage.
     */
    private int id = UNINITIALIZED;
    
    /**
     * Whether this route is marked for deletion.
     */
    private boolean toDelete = false;
    
    /**
     * If true, this route was deleted on the server.
     */
    private boolean deletedOnWeb = false;
    
    /**
     * The collection of {@link RoutePoint} objects that belong to this route.
     */
    private Vector<RoutePoint> routePoints = new Vector<RoutePoint>();
    
    /**
     * The collection of {@link RoutePoint} objects that belong to this route
     * and are marked for deletion.
     */
    private Vector<RoutePoint> routePointsToDelete = new Vector<RoutePoint>();
    
    /**
     * The total length covered by this Route points.
     */
    private double lengthInMeters;
    
    /**
     * The total area covered by this Route points.
     */
    private double areaInSquareMeters;
    
    /**
     * The {@link ReentrantReadWriteLock} protecting concurrent access to this
     * Route.
     */
    private final ReentrantReadWriteLock lock;
    
    /**
     * The last index of a {@link RoutePoint} in this Route that is used
     * in calculation of values that depend on {@link RoutePoint} objects.
     */
    private int lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
    
    /**
     * Flags that determine if various members of this object need to be synced
     * with some source.
     */
    private Flags syncDirtyFlags;
    
    /**
     * Flags that determine if various members of this object need to be saved.
     */
    private Flags saveDirtyFlags;
    
    /**
     * Default constructor. 
     */
    public Route() {
        // A fair lock hands the lock to waiting threads roughly in arrival order. A new Route
        // starts with every save flag raised, so needsSavingToLocalStorage stays true until
        // onSavedToLocalStorage or onInflatedFromLocalStorage clears them.
        lock = new ReentrantReadWriteLock(true);
        syncDirtyFlags = new Flags();
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }
    
    /**
     * Make this object look like a new object. 
     */
    public void makeThisNewRoute() {
        // Every sync and save flag is raised, so the route, now without ids, is both saved and
        // uploaded in full.
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        
        id       = UNINITIALIZED;
        serverId = UNINITIALIZED;
        valid = true;
        
        // The assignment copies toDelete into deletedOnWeb. A route pending deletion becomes one
        // recorded as deleted on the web and is no longer pending; otherwise deletedOnWeb becomes
        // false.
        if(true == (deletedOnWeb = toDelete)) {
            toDelete = false;
        }
        for(RoutePoint rp : routePoints) {
            rp.makeThisNewRoutePoint();
        }
        for(RoutePoint rp : routePointsToDelete) {
            rp.makeThisNewRoutePoint();
        }
    }
    
    /**
     * Gets the Id assigned to this Route when it was saved to the
     * local storage.
     * @return Id
     */
    public final int getId() {
        return id;
    }
    
    /**
     * Sets the Id for this Route.
     * Do not call this method unless you want to shoot
     * your foot.
     * @param idToSet
     */
    public final void setId(final int idToSet) {
        id = idToSet;
    }
    
    /**
     * Returns true if this Route needs to have its ServerId saved. When ServerId 
     * is saved it is cleared. 
     * @return true if ServerId needs to be saved, false otherwise.
     */
    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }
    
    /**
     * Gets the ServerId assigned to this Route by the server from which
     * it was retrieved.
     * @return ServerId
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * @return the number of route points
     */
    public int size() {
        return routePoints.size();
    }

    /**
     * Sets the ServerId for this Route.
     * Do not call this method unless you want to shoot
     * your foot.
     * @param serverIdToSet to set
     */
    public void setServerId(int serverIdToSet) {
        if(serverId != serverIdToSet) {
            serverId = serverIdToSet;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }

    /**
     * Gets the {@link ReentrantReadWriteLock} object which is used by this
     * Route object for concurrency protection.
     * @return {@link ReentrantReadWriteLock} object.
     */
    public ReentrantReadWriteLock getLock() {
        return lock;
    }
    
    /**
     * Acquires a write lock on the Route, releasing any read holds of the
     * current thread first.
     */
    public void writeLock() {
        if (lock == null) {
            Log.d("Route", "writeLock: lock is null!");
            return;
        }
        
        // Releasing all read locks.
        while (lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        }
        
        lock.writeLock().lock();
    }
    
    /**
     * Releases the write lock on the Route.
     */
    public void writeUnlock() {
        if (lock == null) {
            Log.d("Route", "writeUnlock: lock is null!");
            return;
        }
        lock.writeLock().unlock();
    }
    
    /**
     * Acquires a read lock on the Route
     * @return the read hold count after locking, or {@link #UNINITIALIZED}
     *         if no read lock was acquired
     */
    public int readLock() {
        if (lock == null) {
            Log.d("Route", "readLock: lock is null!");
            return UNINITIALIZED;
        }
        
        // Acquire a read lock only if the current thread does not
        // own the write lock.
        if (lock.getWriteHoldCount() == 0) {
    	        lock.readLock().lock();
            return lock.getReadHoldCount();
        } else {
    	        return UNINITIALIZED;
        }
    }
    
    /**
     * Releases the lock acquired by the {@link Route#readLock()} method. The
     * pairing readHoldCount (which is the return value of the paired 
     * {@link Route#readLock()} method) needs to be passed to this method.
     * @param lockCountToRelease
     */
    public void readUnlock(int lockCountToRelease) {
        if (lock == null) {
            Log.d("Route", "readUnlock: lock is null!");
            return;
        } else if (lockCountToRelease == UNINITIALIZED) {
            return;
        }
        
        int currentReadHoldCount = lock.getReadHoldCount();
        if (currentReadHoldCount > 0) {
            // Only the hold whose count matches the value returned by the paired readLock is
            // released, so nested read holds must be released innermost first. Example: the outer
            // readLock returns 1 and the inner returns 2; readUnlock(2) must run before
            // readUnlock(1).
            if (lockCountToRelease == currentReadHoldCount) {
                // It is safe to unlock now.
                lock.readLock().unlock();
            } else if (lockCountToRelease < currentReadHoldCount) {
                // A nested read hold has not been released yet.
                String errMsg = "a nested reentrant read hold is not yet released properly!";
                Debug.notifyDeveloperIssue("Route", "readUnlock: " + errMsg, true);
            } else {
                String errMsg = "0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!";
                Debug.notifyDeveloperIssue("Route", "readUnlock: " + errMsg, true);
            }
        } else {
            // This could only happen if the lock has already been upgraded to a
            // write lock.
            String desc = "Tried to release a read lock while it was not acquired! "
                          + "A lock upgrade was likely to occur.";
            Log.i("Route", "readUnlock: " + desc);
        }
    }
    
    /**
     * Tests if this thread holds a read or write lock on this Route and
     * notifies the developer if it holds neither.
     * This is to alert the developer to invocation of methods without acquiring a 
     * lock.
     */
    private void isLockAcquiredOrWarn() {
        if ((lock != null)      
            && ((lock.getReadHoldCount() == 0) && (lock.getWriteHoldCount() == 0))) {
            
            Debug.notifyDeveloperIssue("Route", "Unsafe operation! "
                + "You should acquire a read or write lock on this route before "
                + "invoking this method.", true);
        } 
    }
    
    /**
     * Forces the dependent values to be recalculated on next access.
     */
    public void resetLastProcessedPointIdx() {
        lastProcessedPointIdx = POINT_IDX_UNINITIALIZED;
    }
    
    /**
     * Examines the {@link RoutePoint} objects in this Route and updates
     * dependent values such as length and area if needed.
     */
    public void updateRoutePointsDependentValuesAsNecessary() {
        // writeLock drops any read holds the calling thread owns, and they are not taken back
        // afterwards.
        writeLock();
        try {
            // Only a change in point count since the last run triggers recalculation. With 5
            // points the index is 4; after a sixth point it differs from 5 and both values are
            // recomputed. Moving a point without changing the count needs
            // resetLastProcessedPointIdx first.
            if (lastProcessedPointIdx == POINT_IDX_UNINITIALIZED 
                || (lastProcessedPointIdx != routePoints.size() - 1)) {
                calculateLengthInMeters();
                calculateAreaInSquareMeters();
                lastProcessedPointIdx = routePoints.size() - 1;
            }
        } finally {
            writeUnlock();
        }
    }
    
    /**
     * Calculates the total distance covered by the {@link RoutePoint}
     * objects in this Route.
     */
    private void calculateLengthInMeters() {
        lengthInMeters = 0;
        int size = routePoints.size();
        if (size >= 2) { // If there are at least two points.
            RoutePoint prev = routePoints.get(0);
            for (int i = 1; i < size; i++) {
                RoutePoint cur = routePoints.get(i);
                lengthInMeters += GeodeticUtil.getDistance(prev, cur);
                // Each point gets the cumulative length up to itself. The first point keeps the
                // value set by addRoutePoint, which is 0.
                cur.setDistanceFromFirst(lengthInMeters);
                prev = cur;
            }
            // The closing segment is added to the total only, not to any point's distance.
            // isClosed can run here under the write lock because its readLock returns without
            // locking.
            if (size >= 3 && isClosed()) {
                lengthInMeters += GeodeticUtil.getDistance(prev, routePoints.get(0));
            }
        }
    }
    
    /**
     * Calculates the total area covered by the {@link RoutePoint}
     * objects in this Route, as a fan of triangles around the second point.
     */
    private void calculateAreaInSquareMeters() {
        areaInSquareMeters = 0;
        int size = routePoints.size();
        if (size >= 3) { // If there are more than two points.
            RoutePoint prev = routePoints.get(2);
            RoutePoint cur = routePoints.get(1);
            for (int i = 3; i < size; i++) {
                RoutePoint next = routePoints.get(i);
                double ca = GeodeticUtil.getDistance(cur, prev);
                double cb = GeodeticUtil.getDistance(cur, next);

                double angCb = GeodeticUtil.getBearing(cur, prev);
                double angBa = GeodeticUtil.getBearing(cur, next);

                // Each term is the cross product of the planar vectors from point 1 to the
                // previous and next points, built from distance and bearing as east =
                // d*sin(bearing) and north = d*cos(bearing). Math.sin and Math.cos take radians,
                // so this relies on getBearing returning radians. Example: prev 10 m north
                // (bearing 0) and next 10 m east (bearing pi/2) give 0*10 - 10*10 = -100, which
                // becomes 50 square meters below.
                areaInSquareMeters += (ca*Math.sin(angCb)) * (cb*Math.cos(angBa))
                    - (cb*Math.sin(angBa)) * (ca*Math.cos(angCb));
                prev = next;
            }
            // The absolute value makes the result independent of the direction the points run in,
            // and halving turns the cross-product sum into an area. It is computed for open routes
            // too, though the display text shows it only when isClosed is true.
            areaInSquareMeters = Math.abs(areaInSquareMeters)/2d;
        }
    }
    
    /**
     * Searches this Route for the specified RoutePoint.
     * @param pointId value to search for.
     * @return RoutePoint with the specified Id
     *         or null if it is not contained in this Route.
     */
    public RoutePoint findRoutePointWithId(int pointId) {
        RoutePoint retPoint = null;
        int readLockToRelease = readLock();
        try {
            // Unsaved points have id UNINITIALIZED, so searching for it returns null rather than
            // the first unsaved point. The finally block still releases the hold.
            if (pointId == UNINITIALIZED) {
                return null;
            }
            
            for (int i = 0, size = routePoints.size(); i < size; ++i) {
                RoutePoint curPoint = routePoints.elementAt(i);
                if (pointId == curPoint.getId()) {
                    retPoint = curPoint;
                    break;
                }
            }
        } finally {
            readUnlock(readLockToRelease);
        }
        return retPoint;
    }
    
    /**
     * Sets whether this Route is marked for deletion.
     * @param doDelete
     */
    public void setToDelete(boolean doDelete) {
        if(this.toDelete != doDelete) {
            this.toDelete = doDelete;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        
        // A route with no server id has never been uploaded, so deleting it also counts as deleted
        // on the web.
        if((doDelete      == true) 
           && (this.serverId == Route.UNINITIALIZED)) {
            this.deletedOnWeb = true;
        }
    }
    
    /**
     * Checks if this Route is marked for deletion.
     * @return boolean indicating whether this object
     *         is marked for deletion on the server.
     */
    public boolean isToDelete() {
        return toDelete;
    }
    
    /**
     * Returns true if this Route needs to have its toDelete flag saved. When it 
     * is saved it is cleared. 
     * @return true if toDelete flag needs to be saved, false otherwise.
     */
    public boolean needsSavingToDeleteFlag() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
    }
    
    /**
     * Sets whether this Route was marked for deletion 
     * on the server at some point in the past.
     * @param deleted value to set.
     */
    public void setDeletedOnWeb(boolean deleted) {
        this.deletedOnWeb = deleted;
    }
    
    /**
     * Checks if this Route was deleted on the server.
     * @return boolean indicating whether this object
     *         was deleted on the server.
     */
    public boolean isDeletedOnWeb() {
        return deletedOnWeb;
    }
    
    /**
     * Returns true if this Route needs to have its name saved. When it is saved it is cleared. 
     * @return true if name needs to be saved, false otherwise.
     */
    public boolean needsSavingName() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
    }
    
    /**
     * Gets the user-friendly name of the Route.
     * @return String Name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the user-friendly name of the Route.
     * @param desiredName to set
     */
    public void setName(String desiredName) {
        // No save flag is raised for the same string or for null over null; setting null over a
        // name does raise it.
        if((name != desiredName) && ((name == null) || (name.equals(desiredName) == false))) {
            name = desiredName;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
        }
    }
    
    /**
     * Sets the user-friendly name of the Route.
     * @param desiredName to set
     * @param isSynchDirty if the name needs to be sych'ed with some source.
     */
    public void setName(String desiredName, boolean isSynchDirty) {
        setName(desiredName);
        // The sync bit shares its index with the save flag. serialize and merge read sync bit 0 as
        // the name and bit 1 as the description.
        setSyncDirtyFlag(FLAG_DIRTY_NAME, isSynchDirty);
    }

    /**
     * Sets the user-friendly description of the Route.
     * @param desiredDescription to set
     */
    public void setDescription(String desiredDescription) {
        if((description != desiredDescription) 
            && ((description == null) || (description.equals(desiredDescription) == false))) {
            description = desiredDescription;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        }
    }
    
    /**
     * @param desiredDescription to set
     * @param isSynchDirty if the description needs to be sync'ed with some source.
     */
    public void setDescription(String desiredDescription, boolean isSynchDirty) {
        setDescription(desiredDescription);
        setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, isSynchDirty);
    }

    /**
     * Gets the user-friendly description of the Route.
     * @return String Description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Returns true if this {@link Route} needs to have its 
     * description saved. When it is saved it is cleared. 
     * @return true if the description needs to be saved, 
     * false otherwise.
     */
    public boolean needsSavingDescription() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
    }
    
    /**
     * Retrieves the total area covered by this Route in square meters.
     * @return double - area in square meters.
     */
    public double getAreaInSquareMeters() {
        updateRoutePointsDependentValuesAsNecessary();
        return areaInSquareMeters;
    }

    /**
     * Retrieves the total length of this Route in meters.
     * @return double Length in meters
     */
    public double getLengthInMeters() {
        updateRoutePointsDependentValuesAsNecessary();
        return lengthInMeters;
    }

    /**
     * Tests to see if this Route is closed (i.e. the last node is the same
     * as its first node).
     * @return boolean
     */
    public boolean isClosed() {
        int count = readLock();
        boolean retVal = false;
        try {
            int numRoutePoints = routePoints.size();
            // With fewer than three points a route is never closed, even if its two ends match.
            // The ends are compared by exact double equality.
            if (numRoutePoints < 3) {    // Less than three nodes - cannot be closed
                return false;
            }
            
            //---------------------------------------------
            // Determine if the first and last points are 
            // the same.
            //---------------------------------------------
            RoutePoint firstNode = routePoints.elementAt(0);
            RoutePoint lastNode = routePoints.elementAt(numRoutePoints - 1);
            if (firstNode.getLatitude() == lastNode.getLatitude() 
                && firstNode.getLongitude() == lastNode.getLongitude()) {
                retVal = true;
            }
        } finally {
            readUnlock(count);
        }
        return retVal;
    }
    
    /**
     * Marks each of this Route's stored RoutePoints as invalid.
     */
    public void invalidateRoutePoints() {
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint routePoint = routePoints.elementAt(i);
            // Only points with a local id are invalidated, so points not yet stored survive
            // removeInvalidRoutePoints.
            if (routePoint.getId() != UNINITIALIZED) {
                routePoint.setValid(false);
            }
        }
        for (int i = 0; i < routePointsToDelete.size(); i++) {
            RoutePoint routePoint = routePointsToDelete.elementAt(i);
            if (routePoint.getId() != UNINITIALIZED) {
                routePoint.setValid(false);
            }
        }
    }
    
    /**
     * Removes all invalid RoutePoints that belong to this Route.
     */
    public void removeInvalidRoutePoints() {
        // Removal through the iterator avoids a ConcurrentModificationException. The changed point
        // count makes the next length or area request recalculate.
        Iterator<RoutePoint> pointIterator = routePoints.iterator();
        while (pointIterator.hasNext()) {
            if (pointIterator.next().isValid() == false) {
                pointIterator.remove();
            }
        }
        Iterator<RoutePoint> toDeleteIterator = routePointsToDelete.iterator();
        while (toDeleteIterator.hasNext()) {
            if (toDeleteIterator.next().isValid() == false) {
                toDeleteIterator.remove();
            }
        }
    }

    /**
     * Adds the given RoutePoint to the collection of RoutePoint objects that
     * are marked for deletion that this Route contains.
     * @param rp
     */
    public void addToDeleteRoutePoint(RoutePoint rp) {
        routePointsToDelete.add(rp);
    }

	/**
	 * Adds a RoutePoint to this Route.
	 * @param routePointToAdd to add
	 */
	public void addRoutePoint(RoutePoint routePointToAdd) {
		// Length is kept up to date as points are appended; area is not. The count then no longer
		// matches lastProcessedPointIdx, so the next getter recalculates both. Example: points 100
		// m and then 50 m apart give the third point a distance from first of 150.
		if (routePoints.isEmpty()) {
		    lengthInMeters = 0; // Adding the first point in the route.
		} else {
		    lengthInMeters += GeodeticUtil.getDistance(routePoints.lastElement(), routePointToAdd);
		}
		 
		routePointToAdd.setDistanceFromFirst(lengthInMeters);
		routePoints.add(routePointToAdd);
	}
	
	/**
	 * Get the collection of RoutePoint objects.
	 * @return Collection
	 */
	public Vector<RoutePoint> getRoutePoints() {
	    // This is the live vector, not a copy. Changes made through it raise no dirty flag and
	    // take no lock. After merge the route holds a different vector, so one obtained earlier no
	    // longer reflects the route.
	    return routePoints;
	}
	
	/**
	 * Get the collection of RoutePoint objects that are marked for deletion.
	 * @return Vector<RoutePoint>
	 */
	public Vector<RoutePoint> getToDeleteRoutePoints() {
	    return routePointsToDelete;
	}
    
    /**
     * @return true if this route needs to be saved to the local storage
     */
    public boolean needsSavingToLocalStorage() {
        // Any raised save flag means the route must be saved.
        return saveDirtyFlags.getIntegerValue() != 0;
    }
    
    /**
     * Clears out the save dirty flags.
     */
    public void onSavedToLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }
    
    /**
     *  Clears out the dirty bit.
     */
    public void onInflatedFromLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }
    
    /**
     * @return true if this route's sync dirty flags need to be saved
     */
    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
    }
    
    /**
     * Gets the synchronization status flag for this Route.
     * @param flagNumber FlagDirty index
     * @return boolean Synchronization status
     */
    public boolean getSyncDirtyFlag(int flagNumber) {
        return syncDirtyFlags.getFlag(flagNumber);
    }
    
    /**
     * Sets the synchronization status flag for this Route.
     * @param flagNumber Number of the flag to set
     * @param flagValue FlagDirty value
     */
    public void setSyncDirtyFlag(int flagNumber, boolean flagValue) {
        // Comparing the values before and after keeps a repeated setting of the same value from
        // raising the save flag.
        int oldValue = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(flagNumber, flagValue);
        
        if(oldValue != syncDirtyFlags.getIntegerValue()) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }
    
    /**
     * Sets the synchronization status flag for this Route.
     * @param flags to set
     */
    public void setSyncDirtyFlags(int flags) {
        Flags oldFlags = syncDirtyFlags;
        syncDirtyFlags = new Flags(flags);
        
        if(oldFlags == null || oldFlags.getIntegerValue() != flags) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }
    
    /**
     * Gets the synchronization status flags for this Route.
     * @return Integer value representing the flags
     */
    public int getSyncDirtyFlags() {
        return syncDirtyFlags.getIntegerValue();
    }
    
    /**
     * @return is route object is valid.
     */
    public boolean isValid() {
        return valid;
    }
    
    /**
     * @param validToSet route is valid or not
     */
    public void setValid(boolean validToSet) {
        valid = validToSet;
    }

    /**
     * Resets the sync dirty flags after a completed upload.
     */
    public void onUploadComplete() {
        setSyncDirtyFlags(0);
        // This is the same transfer as in makeThisNewRoute. The cleared toDelete is marked for
        // saving so local storage no longer holds the pending delete.
        if(true == (deletedOnWeb = toDelete)) {
            toDelete = false;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        for(int i = 0, sz = routePoints.size(); i < sz; ++i) {
            RoutePoint rp = routePoints.get(i);
            rp.onUploadComplete();
        }
        for(int i = 0, sz = routePointsToDelete.size(); i < sz; ++i) {
            RoutePoint rp = routePointsToDelete.get(i);
            rp.onUploadComplete();
        }
    }

    /**
     * Resets the sync dirty flags after a completed 
     * download.
     */
    public void onDownloadComplete() {
        // Only routePoints are told of the download; points in the to-delete list keep their
        // flags.
        setSyncDirtyFlags(0);
        for(int i = 0, sz = routePoints.size(); i < sz; ++i) {
            RoutePoint rp = routePoints.get(i);
            rp.onDownloadComplete();
        }
    }
    
    /**
     * Merges contents of a Route (usually the server version) with this one.
     * @param route the route need to be merged.
     */
    public void merge(final Route route) {
        Debug.debugWrite("Route:: merging local version with server version sid " + serverId);
        try {
            // getNextFlag steps through the sync flags in index order, so this call reads the name
            // bit and the next one reads the description bit; the two calls must stay in that
            // order. A field changed locally keeps its local value; otherwise the other route's
            // value is taken without marking it sync dirty.
            if (!syncDirtyFlags.getNextFlag()) {
                setName(route.getName(), false);
            }

            if (!syncDirtyFlags.getNextFlag()) {
                setDescription(route.getDescription(), false);
            }
            
            /*
             * Points marked for deletion locally that are no longer
             * present in the other route are recorded as deleted on the server.
             */
            int osz = route.routePoints.size();
            for(Iterator<RoutePoint> i = routePointsToDelete.iterator(); i.hasNext();) {
                final RoutePoint rp = i.next();
                // A point pending deletion is marked deleted on the web only when no point in the
                // other route shares its server id. The check on the last index is reached only
                // after every earlier comparison failed. Example: the other route has server ids 4
                // and 7 and the local pending point has 9, so 9 is marked.
                if(osz == 0) {
                    rp.setDeletedOnWeb(true);
                }
                inner: for(int o = 0; o < osz; ++o) {
                    final RoutePoint routePoint = route.routePoints.get(o);
                    if(  rp.getServerId() == routePoint.getServerId()) {
                        break inner;
                    }
                    if(o == osz - 1) {// on the last iteration
                        rp.setDeletedOnWeb(true);// set that this routepoint was deleted
                    }
                }
            }
            
            /*
             * Take over the other route's points, reusing the local
             * instances of points that match by server id.
             */
            Vector<RoutePoint> oldRoutePointsVector = this.routePoints;
            
            // The other route's vector itself becomes this route's point list. Each entry whose
            // server id matches a local point is then replaced by that local instance after
            // merging into it, so existing references to local points stay in the list. Local
            // points with no match are no longer in routePoints.
            this.routePoints = route.routePoints;
            
            int oldRoutePointsVectorSz = oldRoutePointsVector.size();
            int routePointsSz = this.routePoints.size();
            for(int i = 0; i < routePointsSz; ++i) {
                final RoutePoint routePoint = this.routePoints.get(i);
                for(int o = 0; o < oldRoutePointsVectorSz; ++o) {
                    final RoutePoint oldRoutePoint = oldRoutePointsVector.get(o);
                    if(oldRoutePoint.getServerId() == routePoint.getServerId()) {
                        // update the local point from the new version.
                        oldRoutePoint.merge(routePoint);
                        // put the local point into the new vector.
                        this.routePoints.set(i, oldRoutePoint); 
                        
                        // done here, continue with the next point.
                        break;
                    } 
                }
            }
            
            // The point list was replaced, so length, area and distances are recomputed on next
            // access.
            lastProcessedPointIdx = UNINITIALIZED;
        } finally {
            // Resetting the flag cursor in finally keeps the next getNextFlag sequence starting at
            // the name bit even if the merge throws.
            syncDirtyFlags.resetFlagIndex();
        }
    }
    
    /*
     ****************************************************************************
     ****************************************************************************
     * Serialization and deserialization methods
     ****************************************************************************
     ****************************************************************************
     */
    
    
    /**
     * the {@link Serializable} interface implementation
     * @see com.welvavex.mobile.network.Serializable#serialize(boolean)
     * @param all flag indicating whether the entire object needs to be serialized.
     *            If false, then only the values that have changed will be serialized.
     */
    @Override
    public byte[] serialize(boolean all) throws IOException {
        Debug.debugWrite("Route" + id + "-" + serverId + ".serialize > syncDirtyflags = " + getSyncDirtyFlags());
        Debug.debugWrite("Route" + id + "-" + serverId + ".serialize > toDelete = " + toDelete);
        
        // ONLY serialize if there is something new to serialize.
        if( (getSyncDirtyFlags() != 0) || (all == true) || toDelete ) {
            
            ObjectOutputStream baos = new ObjectOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            try {
                // Type 20 marks a route object. Its fields follow in the order name, description,
                // server id, local id.
                baos.startObject(Serialization.TYPE_ROUTE);
                if ( serverId <= 0 
                     && ConfigurationManager.serverUrl.get().indexOf( "vdev") >= 0 ) {
                    
                    setName(name + " from Android", true); // Tag the Route name for traceability.
                }
                
                // In delta mode a field is sent only when its sync bit is set and the route is not
                // being deleted. getNextFlag is evaluated before toDelete, so the cursor still
                // advances to the description bit for a deleted route; when all is true it is not
                // called at all.
                if ( all
                     || ( syncDirtyFlags.getNextFlag() && !toDelete) ) {
                     if ( name != null ) {
                        Debug.debugWrite("Route.serialize > name=" + name);
                        baos.addField();
                        dos.writeUTF(name);
                     } else {
                        // An absent field is still recorded, so that the reader's nextFieldPresent
                        // calls stay aligned with the name, description, server id, id order read
                        // in deserialize.
                        baos.addField(false);
                     }
                } else {
                    baos.addField(false);
                }
                
                if ( all
                     || ( syncDirtyFlags.getNextFlag() && !toDelete) ) {
                     if ( description != null ) {
                        Debug.debugWrite("Route.serialize > description=" + description);
                        baos.addField();
                        dos.writeUTF(description);
                     } else {
                        baos.addField(false);
                     }
                } else {
                    baos.addField(false);
                }
                                
                
                // Only a positive server id is sent. In delta mode a pending delete is sent as the
                // negated id, so 57 becomes -57; a full serialization always sends the id
                // unchanged.
                if ( serverId > 0 ) {
                    // A negative server id marks the route for deletion.
                    if ( toDelete && !all ) {
                        Debug.debugWrite("Route.serialize > serverId=" + ( -serverId ));
                        baos.addField();
                        dos.writeInt(-serverId);
                    } else {
                        Debug.debugWrite("Route.serialize > serverId=" + serverId);
                        baos.addField();
                        dos.writeInt(serverId);
                    }
                } else {
                    baos.addField(false);
                }
                
                // The local id is not sent for deleted routes.
                if ( id != UNINITIALIZED && !toDelete && !all && getSyncDirtyFlags() != 0 ) {
                    Debug.debugWrite("Route.serialize > id=" + id);
                    baos.addField();
                    dos.writeInt(id);
                } else {
                    baos.addField(false);
                }
                
                baos.endObject();
                // The route points follow the route object in the same stream, and deserialize
                // reads them back as objects of type 21. A route being deleted is sent without
                // points.
                if ( !toDelete ) {
                    for(int i = 0, sz = routePoints.size(); i < sz; ++i) {
                        RoutePoint rp = routePoints.get(i);
                        byte[] serializedRoutePoint = rp.serialize(all);
                        dos.write(serializedRoutePoint);
                    }
                    for(int i = 0, sz = routePointsToDelete.size(); i < sz; ++i) {
                        RoutePoint rp = routePointsToDelete.get(i);
                        byte[] serializedRoutePointToDelete = rp.serialize(all);
                        dos.write(serializedRoutePointToDelete);
                    }
                }
            } finally {
                // Reset in finally so that an exception while writing does not leave the cursor
                // mid-sequence for the next serialize or merge.
                syncDirtyFlags.resetFlagIndex();

                dos.close();
                baos.close();
            }
            return baos.toByteArray();
        
        }
        // empty byte array
        return new byte[0];
    }
    
    /**
     * Deserialize an object
     * 
     * @param ois is input stream to read from
     * @return a {@link Route} object corresponding to 
     *         the data in the stream
     * @throws IOException 
     */
    public static Route deserialize(ObjectInputStream ois) throws IOException, OutOfMemoryError {
        Log.i("Route", "Start deserialize");
        
        final Route route = new Route();

        ois.startReadingObject();
        if(ois.nextFieldPresent()) {
            // Values read here are set with sync dirty false so they are not uploaded back. A new
            // Route already has every save flag raised; onInflatedFromLocalStorage clears them.
            route.setName(ois.readUTF(), false);
        }
        
        if(ois.nextFieldPresent()) {
            route.setDescription(ois.readUTF(), false);
        }
        
        if(ois.nextFieldPresent()) {
            route.setServerId(ois.readInt());
        }

        if(ois.nextFieldPresent()) {
            route.setId(ois.readInt());
        }

        ois.doneReadingObject();

        // Read the route points that follow the route object, skipping
        // unknown objects, until another known object type is reached.
        boolean endOfObject = false;
        // peek does not consume the type byte, so a route point's type byte is read off before
        // RoutePoint.deserialize. Objects of unknown type are skipped. The first object of any
        // known type other than a route point ends the route and is left unread for the caller.
        while(!endOfObject) {
            int nextByte = ois.peek();
            switch(nextByte) {
                case Serialization.TYPE_WAYPOINT: {
                    Log.i("Route", "Found a waypoint in route " + route.getServerId());
                    ois.read();
                    RoutePoint rp = RoutePoint.deserialize(ois);
                    // addRoutePoint keeps the running length and each point's distance from the
                    // first up to date as the points arrive.
                    route.addRoutePoint(rp);
                }
                break;
                default: {
                    int typeToCheck = nextByte;
                    if (Serialization.isKnownType(typeToCheck) == false) {
                        ois.skipObject();
                    } else {
                        endOfObject = true;
                    }
                }
            }
        } // while

        Log.i("Route", "Leave deserialize");

        return route;
    }

    /**
     * Find out what is the area covered by all the points in this Route.
     * @return GeoRegion describing this Route
     */
    public GeoRegion getExtents() {
        // An empty route yields null rather than a region.
        double minLat = 0, maxLat = 0, minLon = 0, maxLon = 0;
        boolean firstPoint = true;
        boolean validPoints = false;
        for (int i = 0; i < routePoints.size(); ++i) {
            RoutePoint point = routePoints.elementAt(i);
            if (firstPoint) {
                firstPoint = false;
                minLat = point.getLatitude();
                maxLat = point.getLatitude();
                minLon = point.getLongitude();
                maxLon = point.getLongitude();
            } else {
                if (point.getLatitude() < minLat) {
                 minLat = point.getLatitude();
                }
                if (point.getLatitude() > maxLat) {
                 maxLat = point.getLatitude();
                }
                if (point.getLongitude() < minLon) {
                 minLon = point.getLongitude();
                }
                if (point.getLongitude() > maxLon) {
                 maxLon = point.getLongitude();
                }
            }
            validPoints = true;
        }
        GeoRegion region = null;
        if (validPoints) {
             region = new GeoRegion(maxLat, minLat, maxLon, minLon);
        }
        return region;
    }
    
    /**
     * Generates an HTML String containing basic info for this Route.
     * @return String Generated HTML
     */
    public String getDisplayTextInHtmlFormat() {
        StringBuffer sb = new StringBuffer("");
        
        UnitFormatter unitFormatter = new UnitFormatter();
        
        // getAreaStrings must return at least two strings. The area is computed even when it is
        // not shown, and "^2" is turned into an HTML superscript below.
        String[] areaArray = unitFormatter.getAreaStrings(getAreaInSquareMeters());
                
        String delimiter = "<br>";
        String dotDelimiter = ":";

        sb.append(delimiter).append("<b>").append("Perimeter").append(dotDelimiter)
          .append("</b>").append(" ");
        sb.append(unitFormatter.getDistanceValue(getLengthInMeters()));
        sb.append(delimiter);

        if (isClosed()) {
            sb.append(delimiter).append("<b>").append("Area").append(dotDelimiter)
              .append("</b>").append(" ");
            sb.append(areaArray[0].replace("^2", "<sup>2</sup>"));
            sb.append(" (").append(areaArray[1].replace("^2", "<sup>2</sup>"));
            sb.append(")").append(delimiter);
        }
        
        sb.append(delimiter).append("<b>").append("Description").append(dotDelimiter)
          .append("</b>").append(delimiter);
        sb.append((description != null) ? description : "").append(delimiter);
        
        return sb.toString();
    }
    

    /**
     * Generates a single-line HTML String containing basic info for this Route.
     * @return String Generated HTML
     */
    public String getSingleLineDisplayTextInHtmlFormat() {
        StringBuffer sb = new StringBuffer("");
        
        UnitFormatter unitFormatter = new UnitFormatter();
        
        String[] areaArray = unitFormatter.getAreaStrings(getAreaInSquareMeters());
                
        String singleDelimiter = " | ";
        String dotDelimiter = ":";

        sb.append("<b>").append("Perimeter").append("</b>").append(dotDelimiter).append(" ");
        sb.append(unitFormatter.getDistanceValue(getLengthInMeters()));

        if (isClosed()) {
            sb.append(singleDelimiter).append("<b>").append("Area").append("</b>").append(dotDelimiter).append(" ");
            sb.append(areaArray[0].replace("^2", "<sup>2</sup>"));
            sb.append(", ").append(areaArray[1].replace("^2", "<sup>2</sup>"));
        }
        sb.append(singleDelimiter).append("<b>").append("Points").append("</b>").append(dotDelimiter).append(" ")
          .append(routePoints.size());
        
        return sb.toString();
    }
    
}
