package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents a point in a route
 *
 */
public class RoutePoint extends GeodeticCoordinate implements Serializable {
        
    /**
     * Marks an id or serverId that was never assigned. setToDelete and makeThisNewRoutePoint
     * compare with or assign it.
     */
    public static final int UNINITIALIZED = -1;    

    // General flags
    private boolean valid = true;

    private boolean toDelete = false; // True if this POI was flagged by the user
    /**
     * Once this is true, no deletion request for this point remains to be sent.
     */
    private boolean deletedOnWeb = false; // True if the deletion of this POI no longer has to be sent to the server

    private int id = UNINITIALIZED; // Local id for maintenance in local storage
    private int serverId = UNINITIALIZED;

    private long timestamp;
    private String name;
    private String description;
    
    private double distanceFromFirst = 0;

    /**
     * The lock is fair, so waiting writers are not starved by a steady stream of readers.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Sync flags use the FLAG_DIRTY_ indices as bit positions. getSyncDirtyFlags and
     * setSyncDirtyFlags move them as one int, so renumbering an index changes the meaning of every
     * such int.
     */
    private Flags syncDirtyFlags = new Flags();
    /**
     * Save flags use the same indices. Constructed from Integer.MAX_VALUE like in
     * makeThisNewRoutePoint, so a fresh point reports every field as needing a save.
     */
    private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    
    private PrecisionLocation precLoc;
    
    // Declare dirty flag indices
    private static final int FLAG_DIRTY_LATITUDE = 0;
    private static final int FLAG_DIRTY_LONGITUDE = 1;
    private static final int FLAG_DIRTY_ALTITUDE = 2;
    private static final int FLAG_DIRTY_NAME = 3;
    private static final int FLAG_DIRTY_DESCRIPTION = 4;
    
    private static final int FLAG_DIRTY_SERVER_ID = 5;
    private static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 6;
    private static final int FLAG_DIRTY_TO_DELETE = 7;
    
    private static final int FLAG_DIRTY_TIMESTAMP = 8;
    
    private static final int FLAG_DIRTY_PREC_LOC = 9;

    /**
     * Marks this as a new POI which must be saved and synced again
     */
    public void makeThisNewRoutePoint() {
        // Raising every flag forces a full save and a full upload. The cleared ids below make the
        // next upload carry no server id.
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        valid = true;
        // A pending deletion is treated as already done instead of being carried into the new
        // copy.
        deletedOnWeb = toDelete;
        if (toDelete) {
            toDelete = false;
        }
        id = UNINITIALIZED;
        serverId = UNINITIALIZED;
    }
    
    /**
     * @return the local object integrity status
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * @param valid
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @return the local id which is used for maintenance in local storage 
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the local id which is used for maintenance in local storage
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return whether the Server ID of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }

    /**
     * @return the ID assigned by the server
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * @param serverId the ID assigned by the server
     */
    public void setServerId(int serverId) {
        // The save flag is raised only on a real change, so writing back an equal id costs
        // nothing.
        if (this.serverId != serverId) {
            this.serverId = serverId;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }

    /**
     * Acquires a write lock, releasing the read holds of the current thread first
     */
    public void writeLock() {
        if (lock == null) {
            Log.d("RoutePoint", "writeLock: lock is null!");
            return;
        }
        // A ReentrantReadWriteLock cannot upgrade a read hold to a write hold; taking the write
        // lock while holding reads would block forever. This thread's read holds are therefore
        // dropped first. The matching readUnlock calls then find a count of 0 and only log.
        while (lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        }
        lock.writeLock().lock();
    }

    /**
     * Releases the lock
     */
    public void writeUnlock() {
        if (lock == null) {
            Log.d("RoutePoint", "writeUnlock: lock is null!");
            return;
        }
        lock.writeLock().unlock();
    }

    /**
     * Acquires a read lock
     * @return the read hold count of the lock
     */
    public int readLock() {
        if (lock == null) {
            Log.d("RoutePoint", "readLock: lock is null!");
            return -1;
        }
        // A thread that already owns the write lock gets no read hold. The -1 it receives tells
        // readUnlock to do nothing.
        if (lock.getWriteHoldCount() == 0) {
            lock.readLock().lock();
            return lock.getReadHoldCount();
        }
        // Don't lock again.
        return -1;
    }

    /**
     * Releases a read lock
     * @param pairingReadHoldCount the read hold count that was returned from {@link #readLock()}
     */
    public void readUnlock(int pairingReadHoldCount) {
        if (lock == null) {
            Log.d("RoutePoint", "readUnlock: lock is null!");
            return;
        }
        
        // -1 comes from readLock when no read hold was taken, so there is nothing to release.
        if (pairingReadHoldCount == -1) {
            return;
        }
        
        int currentReadHoldCount = lock.getReadHoldCount();
        if (0 < currentReadHoldCount) {
            // A hold is released only when the count matches the one returned by its readLock.
            // Nested holds must therefore be released innermost first.
            if (pairingReadHoldCount == currentReadHoldCount) {
                lock.readLock().unlock();
            }
            else if (pairingReadHoldCount < currentReadHoldCount) {
                Debug.notifyDeveloperIssue("RoutePoint", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
            }
            else {
                // currentReadHoldCount < pairingReadHoldCount
                Debug.notifyDeveloperIssue("RoutePoint", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
            }
        }
        else {
            Log.i("RoutePoint", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
        }
    }

    /**
     * Marks the point for deletion from the server
     * @param toDelete
     */
    public void setToDelete(boolean toDelete) {
        if (this.toDelete != toDelete) {
            this.toDelete = toDelete;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }

        if (toDelete) {
            // A point that never got a server id has nothing to delete remotely, so the deletion
            // counts as done at once.
            if (serverId == UNINITIALIZED) {
                deletedOnWeb = true; // The point was never sent to the server, so there is nothing to delete there
            }
        }
    }

    /**
     * @return whether the toDelete flag of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingToDeleteFlag() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
    }

    /**
     * @return true if the point was marked for deletion
     */
    public boolean isToDelete() {
        return toDelete;
    }

    /**
     * @return true if the deletion of the point no longer has to be sent to the server
     */
    public boolean isDeletedOnWeb() {
        return deletedOnWeb;
    }

    /**
     * @param deletedOnWeb true if the deletion of the point no longer has to be sent to the server
     */
    public void setDeletedOnWeb(boolean deletedOnWeb) {
        this.deletedOnWeb = deletedOnWeb;
    }

    /**
     * @param distanceFromFirst the distance of the point from the start of the route
     */
    public void setDistanceFromFirst(double distanceFromFirst)
    {
        this.distanceFromFirst = distanceFromFirst;
    }

    /**
     * @return the distance of the point from the start of the route
     */
    public double getDistanceToFirst()
    {
        return distanceFromFirst;
    }
    
    /**
     * @return whether the timestamp of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingTimestamp() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP);
    }

    /**
     * @return the timestamp of the creation of this point
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp of the creation of this point
     */
    public void setTimestamp(long timestamp) {
        if (this.timestamp != timestamp) {
            this.timestamp = timestamp;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TIMESTAMP, true);
        }
    }

    /**
     * @return whether the latitude of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingLatitude() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_LATITUDE);
    }
    
    /**
     * @return the Latitude
     */
    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude
     */
    @Override
    public void setLatitude(double latitude) {
        if (this.latitude != latitude) {
            this.latitude = latitude;
            saveDirtyFlags.setFlag(FLAG_DIRTY_LATITUDE, true);
        }
    }

    /**
     * @param latitude
     * @param isSyncDirty whether this attribute must be synced with the server or not
     */
    public void setLatitude(double latitude, boolean isSyncDirty) {
        setLatitude(latitude);
        setSyncDirtyFlag(FLAG_DIRTY_LATITUDE, isSyncDirty);
    }

    /**
     * @return whether the longitude of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingLongitude() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_LONGITUDE);
    }
    
    /**
     * @return the Longitude
     */
    @Override
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude
     */
    @Override
    public void setLongitude(double longitude) {
        if (this.longitude != longitude) {
            this.longitude = longitude;
            saveDirtyFlags.setFlag(FLAG_DIRTY_LONGITUDE, true);
        }
    }

    /**
     * @param longitude
     * @param isSyncDirty whether this attribute must be synced with the server or not
     */
    public void setLongitude(double longitude, boolean isSyncDirty) {
        setLongitude(longitude);
        setSyncDirtyFlag(FLAG_DIRTY_LONGITUDE, isSyncDirty);
    }

    
    /**
     * @return whether the altitude of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingAltitude() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ALTITUDE);
    }
    
    /**
     * @return the altitude
     */
    @Override
    public float getAltitude() {
        return altitude;
    }

    /**
     * @param newAltitude
     */
    @Override
    public void setAltitude(float newAltitude) {
        if (altitude != newAltitude) {
            super.setAltitude(newAltitude);
            saveDirtyFlags.setFlag(FLAG_DIRTY_ALTITUDE, true);
        }
    }

    /**
     * @param newAltitude
     * @param isSyncDirty whether this attribute must be synced with the server or not
     */
    public void setAltitude(float newAltitude, boolean isSyncDirty) {
        setAltitude(newAltitude);
        setSyncDirtyFlag(FLAG_DIRTY_ALTITUDE, isSyncDirty);
    }
    
    /**
     * @return whether the name of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingName() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
    }
    
    /**
     * @return name of this point
     */
    public String getName() {
        return this.name;
    }

    /**
     * @param name
     * @param isSyncDirty whether this attribute must be synced with the server or not   
     */
    public void setName(String name, boolean isSyncDirty) {
        setName(name);
        setSyncDirtyFlag(FLAG_DIRTY_NAME, isSyncDirty);
    }

    /**
     * @param name
     */
    public void setName(String name) {
        // This handles null on both sides. Two nulls are the same reference and skip the update; a
        // non-null name replaced by null fails equals and is stored.
        if (this.name != name && (this.name == null || !this.name.equals(name))) {
            this.name = name;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
        }
    }

    /**
     * @param description
     */
    public void setDescription(String description) {
        if (this.description != description && (this.description == null || !this.description.equals(description))) {
            this.description = description;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        }
    }

    /**
     * @return description of this point
     */
    public String getDescription() {
        return this.description;
    }
    
    /**
     * @return whether the description of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingDescription() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
    }
    
    /**
     * @param description
     * @param isSyncDirty whether this attribute must be synced with the server or not   
     */
    public void setDescription(String description, boolean isSyncDirty) {
        setDescription(description);
        setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, isSyncDirty);
    }
    
    /**
     * @param precLoc
     */
    public void setPrecisionLocation(PrecisionLocation precLoc) {
        // The comparison is by reference. A different instance with equal content still marks the
        // point dirty.
        if (this.precLoc != precLoc) {
            this.precLoc = precLoc;
            saveDirtyFlags.setFlag(FLAG_DIRTY_PREC_LOC, true);
            // Removing the location (null) must be synced. A new location needs a sync only if it
            // carries its own sync flags.
            setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, precLoc == null ? true : precLoc.getSyncDirtyFlags() != 0);
        }
    }

    public void markPrecisionLocationAsDirty() {
        setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, true);
    }
    
    /**
     * @return whether the precLoc instance is dirty and must be saved to local storage
     */
    public boolean needsSavingPrecLoc() {
        // A change inside the attached location also counts, even when the reference itself is
        // unchanged.
        return saveDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC) || (precLoc != null && precLoc.needsSavingToLocalStorage());
    }

    /**
     * @return the underlying PrecisionLocation
     */
    public PrecisionLocation getPrecisionLocation() {
        return precLoc;
    }

    /**
     * Formats this Point to a String with Html tags
     * @return a formatted text
     */
    public String getDisplayTextInHtmlFormat(){
        StringBuffer htmlInfo = new StringBuffer("");
        htmlInfo.append("<b>")
                .append("Location")
                .append("</b>")
                .append("<br>")
                .append(formatLocationWithCurrentLocationFormat(precLoc != null && precLoc.isHighPrecision()))
                .append("<br> ")
                .append("<b>")
                .append("Description")
                .append("</b>")
                .append("<br>")
                .append(description != null ? description  : "")
                .append("<br>");
        return htmlInfo.toString();
    }
    
    /**
     * @return true if this object is dirty and must be saved to local storage
     */
    public boolean needsSavingToLocalStorage() {
        // Any raised save flag, whichever field it belongs to, means the point must be written.
        return saveDirtyFlags.getIntegerValue() != 0;
    }
    
    /**
     * Resets all the dirty flags
     */
    public void onSavedToLocalStorage() {
        // The stored copy now matches memory, so nothing is pending.
        saveDirtyFlags = new Flags(0);
    }

    /**
     * Resets all the dirty flags
     */
    public void onInflatedFromLocalStorage() {
        // Values just read from storage already match it and must not be written back.
        saveDirtyFlags = new Flags(0);
    }

    /**
     * @return whether the SyncDirtyFlags of this instance is dirty and must be saved to local storage
     */
    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
    }
    
    /**
     * @param index of the index of a member variable, the changed status of which will be checked 
     * @return true if the corresponding member variable has been changed
     */
    public boolean getSyncDirtyFlag(int index) {
        return syncDirtyFlags.getFlag(index);
    }

    /**
     * @param index of the index of a member variable, the changed status of which will be set
     * @param flag of the dirty state of the corresponding member variable which is to be set
     */
    public void setSyncDirtyFlag(int index, boolean flag) {
        // The value before and after is compared so the save flag is raised only when the sync
        // state actually changed. Setting a flag to its current value is a no-op.
        int dirty = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(index, flag);
        if (dirty != syncDirtyFlags.getIntegerValue()) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }

    /**
     * @param syncDirtyFlagsInt the integer value of the dirty flags
     */
    public void setSyncDirtyFlags(int syncDirtyFlagsInt) {
        // The flags object is replaced, not mutated, so a Flags instance obtained earlier keeps
        // the old bits.
        Flags dirty = syncDirtyFlags;
        syncDirtyFlags = new Flags(syncDirtyFlagsInt);
        if (dirty == null || (dirty.getIntegerValue() != syncDirtyFlagsInt)) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }

    /**
     * @return the integer value of the dirty flags
     */
    public int getSyncDirtyFlags() {
        return syncDirtyFlags.getIntegerValue();
    }

    /**
     * Sets all sync dirty flags false and completes a pending deletion
     */
    public void onUploadComplete() {
        // Clearing the sync flags also raises the save flag for them whenever they were non-zero.
        setSyncDirtyFlags(0);
        // An upload that carried a deletion completes it. deletedOnWeb becomes true, and the
        // cleared toDelete is marked for saving.
        deletedOnWeb = this.toDelete;
        if (this.toDelete) {
            toDelete = false;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
    }

    /**
     * Sets all sync dirty flags false
     */
    public void onDownloadComplete() {
        setSyncDirtyFlags(0);
    }

    /**
     *
     * @param pairRoutePoint the pair server route point
     */
    public void merge(RoutePoint pairRoutePoint) {
        Debug.debugWrite("POI:: merging local version with server version sid " + serverId);
        // Server values are taken only for fields without an unsent local change, so local edits
        // win. The false argument keeps the merged values from being sent back.
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LATITUDE))
        {
            setLatitude(pairRoutePoint.getLatitude(), false);
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LONGITUDE))
        {
            setLongitude(pairRoutePoint.getLongitude(), false);
        }
        // A server point without altitude leaves the local altitude untouched.
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_ALTITUDE) && pairRoutePoint.isAltitudeAvailable())
        {
            setAltitude(pairRoutePoint.getAltitude(), false);
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_NAME))
        {
            setName(pairRoutePoint.getName(), false);
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION))
        {
            setDescription(pairRoutePoint.getDescription(), false);
        }

        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC)){

            PrecisionLocation pairPrecLoc = pairRoutePoint.precLoc;
            // If either side has no location, the server's replaces the local one, which can
            // remove it. Otherwise the two are merged in place.
            if (pairPrecLoc == null || this.precLoc == null) {
                setPrecisionLocation(pairPrecLoc);
            }
            else {
                this.precLoc.merge(pairPrecLoc);
            }
        }
    }
    
    /**
     * @return the serialized form of the RoutePoint
     * @throws IOException
     */
    @Override
    public byte[] serialize(boolean includeAll) throws IOException {
        
        Debug.debugWrite("RPoint"+id+"-"+serverId+".serialize > syncDirtyflags = " + getSyncDirtyFlags());
        Debug.debugWrite("RPoint"+id+"-"+serverId+".serialize > toDelete = " + toDelete);
        
        // Nothing is dirty, no deletion is pending and no full dump is requested, so the caller
        // gets an empty array and no object is written.
        if (getSyncDirtyFlags() == 0 && !includeAll && !toDelete) {
            return new byte[] {};
        }
        
        ObjectOutputStream oos = new ObjectOutputStream();
        DataOutputStream dos = new DataOutputStream(oos);
        try {
            // The fields below must be written in exactly the order deserialize reads them. Each
            // one is preceded by a presence marker.
            oos.startObject(Serialization.TYPE_WAYPOINT); // route point type

            if (serverId > 0) {
                // A deletion is sent as the negated server id. The stored id keeps its sign, so
                // later calls still see the positive id.
                int sentServerId = serverId;
                if (toDelete && !includeAll)
                    sentServerId = -serverId;
                Debug.debugWrite("RPoint.serialize > serverId="+sentServerId);
                oos.addField();
                dos.writeInt(sentServerId);
            }
            else {
                oos.addField(false);

                // add from android to the name if this is a DEV server
              	if (ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0)
                  setName(name + " from Android", true);
            }
            
            // With includeAll set, getNextFlag is never called because of short-circuiting.
            // Otherwise the timestamp checks its own flag and one flag is consumed per later
            // field, in field order.
            if (includeAll || (syncDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP) && !toDelete)) {
                Debug.debugWrite("RPoint.serialize > timestamp="+timestamp);
                oos.addField();
                dos.writeInt(Serialization.serializeTime(timestamp));
            }
            else {
                oos.addField(false);
            }
            
            if (includeAll || (syncDirtyFlags.getNextFlag() && !toDelete)) {
                Debug.debugWrite("RPoint.serialize > latitude="+latitude);
                oos.addField();
                dos.writeInt(Serialization.serializeCoordinate(this.latitude));
            }
            else {
                oos.addField(false);
            }

            if (includeAll || (syncDirtyFlags.getNextFlag() && !toDelete))
            {
                Debug.debugWrite("RPoint.serialize > longitude="+longitude);
                oos.addField();
                dos.writeInt(Serialization.serializeCoordinate(longitude));
            }
            else {
                oos.addField(false);
            }

            // getNextFlag is still consumed when altitude is missing, because the availability
            // check runs last. This keeps later fields on their own flags.
            if ((includeAll || (syncDirtyFlags.getNextFlag() && !toDelete)) && isAltitudeAvailable())
            {
                Debug.debugWrite("RPoint.serialize > altitude=" + altitude);
                oos.addField();
                dos.writeInt(Serialization.serializeDistance(altitude));
            }
            else {
                oos.addField(false);
            }
            
            if ((includeAll || (syncDirtyFlags.getNextFlag() && !toDelete)) && name != null)
            {
                Debug.debugWrite("RPoint.serialize > name="+name);
                oos.addField();
                dos.writeUTF(name);
            }
            else {
                oos.addField(false);
            }
            
            if ((includeAll || (syncDirtyFlags.getNextFlag() && !toDelete)) && description != null)
            {
                Debug.debugWrite("RPoint.serialize > description="+description);
                oos.addField();
                dos.writeUTF(description);
            }
            else {
                oos.addField(false);
            }
            
            // The local id is sent only with an incremental, non-delete update that has dirty
            // fields. Full dumps and deletions omit it.
            if (id != UNINITIALIZED && !toDelete && !includeAll && getSyncDirtyFlags() != 0) {
                Debug.debugWrite("RPoint.serialize > id="+id);
                oos.addField();
                dos.writeInt(id);
            }
            else {
                oos.addField(false);
            }
            
            oos.endObject();
            
            // The location goes after endObject as a separate trailing object. deserialize picks
            // it up in its trailing loop.
            if (!toDelete && precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue() && getSyncDirtyFlag(FLAG_DIRTY_PREC_LOC)) {
                dos.write(precLoc.serialize(includeAll));
            }
        }
        finally {
            // The flag cursor is rewound even if writing fails, so the next serialize starts at
            // the first flag again.
            syncDirtyFlags.resetFlagIndex();
            dos.close();
            oos.close();
        }
        return oos.toByteArray();    
    }
    
    public static RoutePoint deserialize(ObjectInputStream ois) throws IOException {
        // The setters below raise save flags on top of the flags a new instance already has. Only
        // lat, lon, alt, name and description have their sync flags explicitly cleared.
        RoutePoint newInstance = new RoutePoint();
        ois.startReadingObject();
            // Read order must mirror serialize: server id, timestamp, latitude, longitude,
            // altitude, name, description, local id.
            if (ois.nextFieldPresent()) {
                // server id
                newInstance.setServerId(ois.readInt());
            }

            if (ois.nextFieldPresent()) {
                // timestamp
                newInstance.setTimestamp(Serialization.deserializeTime(ois.readInt()));
            }

            if (ois.nextFieldPresent()) {
                double latitude = Serialization.deserializeCoordinate(ois.readInt());
                newInstance.setLatitude(latitude, false); // no need to sync back to the server
            }
            
            if (ois.nextFieldPresent()) {
                double longitude = Serialization.deserializeCoordinate(ois.readInt());
                newInstance.setLongitude(longitude, false); // no need to sync back to the server
            }

            if (ois.nextFieldPresent()){
                float altitude = (float) Serialization.deserializeDistance(ois.readInt());
                newInstance.setAltitude(altitude, false); // no need to sync back to the server
            }

            if (ois.nextFieldPresent()) {
                // name
                String name = ois.readUTF();
                newInstance.setName(name, false); // no need to sync back to the server
            }

            if (ois.nextFieldPresent()) {
                // description
                String description = ois.readUTF();
                newInstance.setDescription(description, false); // no need to sync back to the server
            }
            if (ois.nextFieldPresent()) {
                // id
                newInstance.setId(ois.readInt());
            }
        ois.doneReadingObject();
        
        // read the trailing objects, skipping unknown ones
        boolean done = false;
        while (!done) {
            switch(ois.peek())
            {
            case Serialization.TYPE_PRECISION_LOCATION: // precLoc
                // This consumes the type marker that peek only looked at, before the location body
                // is read.
                ois.read();
                newInstance.precLoc = PrecisionLocation.deserialize(ois);
                // Coordinates from the location overwrite the ones read above. They use the
                // one-argument setters, so only save flags change.
                newInstance.setLatitude(newInstance.precLoc.latitude);
                newInstance.setLongitude(newInstance.precLoc.longitude);
                break;
            
            default: 
                done = true;
                // Unknown objects are skipped and the loop continues. The first known type other
                // than the location stops the loop unread, leaving it for the caller.
                if (!Serialization.isKnownType(ois.peek())) {
                    ois.skipObject();
                    done = false;
                }
            }
        }
        
        return newInstance;
    }
}
