/*
 * A map point of interest that records which of its fields still need saving to local storage and
 * which still need sending to the server, using two bitsets indexed by the FLAG_DIRTY_ constants.
 * Plain setters mark only the save bits. The overloads that take a syncDirty argument also mark
 * the sync bits, and onSavedToLocalStorage, onUploadComplete and onDownloadComplete clear them
 * again. serialize reads the sync bits to write only the changed fields to the wire, and
 * deserialize reads the same field order back. merge folds a server copy into this one but keeps
 * fields that have pending local sync changes. A fair read/write lock is exposed for callers to
 * bracket access; no method in this class takes it on its own.
 */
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
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A GeodeticCoordinate extended with identity (local id, server id, GUID), descriptive text,
 * classification, media, precision location and deletion state. Every mutator feeds the dirty
 * bitsets that drive saving and syncing.
 */
public class PointOfInterest extends GeodeticCoordinate implements Serializable{

    /**
     * Sentinel for id, serverId, orderInTrip and subType that have not been assigned. serialize
     * and getPointOfInterestType test against it.
     */
    public static final int UNINITIALIZED = -1;

/*  TYPES ARE DEPRECATED; SUBTYPES SHOULD BE USED INSTEAD.
 */
    /** @deprecated Use PointOfInterest.SUBTYPE_UNKNOWN instead */
    @Deprecated public static final int TYPE_WAYPOINT = 1;
    /** @deprecated Use PointOfInterest.SUBTYPE_BLOODTRAIL_* instead */
    @Deprecated public static final int TYPE_BLOODTRAIL = 2;

// SUBTYPES
    public static final int SUBTYPE_UNKNOWN = 0;


    // TYPE_BLOODTRAIL (2)
    public static final int SUBTYPE_BLOODTRAIL_SHOT = 1;
    public static final int SUBTYPE_BLOODTRAIL_HIT = 2;
    public static final int SUBTYPE_BLOODTRAIL_KILL = 3;
    public static final int SUBTYPE_BLOODTRAIL_TRACE = 4;
    public static final int SUBTYPE_BLOODTRAIL_MOD = 5;
    public static final int SUBTYPE_BLOODTRAIL_HEAVY = 6;

// PARKING AND ROADS
    public static final int SUBTYPE_TRAIL_HEAD = 7;
    public static final int SUBTYPE_TROPHY_PHOTO = 8;

// WATER
    public static final int SUBTYPE_RAMP = 9;
    public static final int SUBTYPE_DOCK = 10;
    public static final int SUBTYPE_BUOY = 11;
    public static final int SUBTYPE_OBSTACLE_OR_REEF = 12;
    public static final int SUBTYPE_HOTSPOT = 13;
    public static final int SUBTYPE_CHANNEL = 14;

// HUNTING
    public static final int SUBTYPE_BLIND = 15;
    public static final int SUBTYPE_CAMP = 16;
    public static final int SUBTYPE_FOODPLOT = 17;
    public static final int SUBTYPE_WATER_HOLE = 18;
    public static final int SUBTYPE_TREESTAND = 19;

    public static final int SUBTYPE_VEHICLE = 20;
    public static final int SUBTYPE_TRAIL_CAMERA = 21;
    /**
     * Subtype values 0 through 22 double as indexes into poiTypes below, so a new subtype needs
     * its string at the same index. Those strings are what serialize writes to the wire and what
     * setSubTypeEnum matches, case-insensitively, when reading.
     */
    public static final int SUBTYPE_TRAP = 22;

    //should be parallel to previous.
    public static final String poiTypes[] = new String[] {"Unknown",
                                                            "BloodTrailShot",
                                                            "BloodTrailHit",
                                                            "BloodTrailKill",
                                                            "BloodTrailTrace",
                                                            "BloodTrailModerate",
                                                            "BloodTrailHeavy",
                                                            "TrailHead",
                                                            "TrophyPhoto",
                                                            "BoatRamp",
                                                            "Dock",
                                                            "Buoy",
                                                            "Obstacle",
                                                            "FishingHotspot",
                                                            "Channel",
                                                            "Blind",
                                                            "Camp",
                                                            "FoodPlot",
                                                            "WateringHole",
                                                            "Stand",
                                                            "Vehicle",
                                                            "TrailCamera",
                                                            "Trap"
                                                            };

    // FLAGS
    public static final int FLAG_PHOTO_SHARE = 1;
    public static final int FLAG_PHOTO_SHARED = 2;

    /**
     * Local storage id. It is written to the wire only in some serialize cases and is reset by
     * makeThisNewPoi.
     */
    private int id = UNINITIALIZED;
    /**
     * Server-side id. A value of 0 or below means the server has no copy yet, so serialize writes
     * it as absent and sends a GUID instead.
     */
    private int serverId = UNINITIALIZED;
    private String name;
    private String description;
    private long timestamp;
    private Media media;
    private int orderInTrip = UNINITIALIZED;
    private Flags syncDirtyFlags; //flags used to indicate which data needs syncing
    private Flags saveDirtyFlags; //flags used to indicate which data is not persisted to local storage
    private Flags flags; //general purpose flags
    private String GUIDString;
    /**
     * Defaults to the deprecated waypoint type. getPointOfInterestType uses this default to tell
     * trail-head and trophy-photo points apart from bloodtrail subtypes that share low numbers.
     */
    private int type = TYPE_WAYPOINT;
    /**
     * Starts unassigned (-1). getPointOfInterestType maps that value to "Unknown" through its
     * out-of-range fallback.
     */
    private int subType = UNINITIALIZED;
    private PrecisionLocation precLoc;
    private boolean toDelete = false;
    private boolean deletedOnWeb = false;
    private boolean isGuidedTripPOI = false;
    private boolean isMarkerMovePOI = false;
    private boolean valid = true;

    /**
     * A fair ReentrantReadWriteLock, so waiting threads acquire it roughly in arrival order.
     * Callers pair writeLock/writeUnlock and readLock/readUnlock themselves.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    //bit indices into the save and sync dirty flags
    public static final int FLAG_DIRTY_TIMESTAMP = 0;
    /**
     * Bits 0 (timestamp) through 7 (media), followed by 8 (subtype), are also the order in which
     * serialize consumes sync bits through getNextFlag. Renumbering them changes which field each
     * wire slot reads.
     */
    public static final int FLAG_DIRTY_LAT = 1;
    public static final int FLAG_DIRTY_LONG = 2;
    public static final int FLAG_DIRTY_ALT  = 3;
    public static final int FLAG_DIRTY_ORDER = 4;
    public static final int FLAG_DIRTY_NAME = 5;
    public static final int FLAG_DIRTY_DESCRIPTION = 6;
    public static final int FLAG_DIRTY_MEDIA = 7;
    public static final int FLAG_DIRTY_SUBTYPE = 8;
    public static final int FLAG_DIRTY_SERVER_ID = 9;
    public static final int FLAG_DIRTY_TYPE = 10;
    public static final int FLAG_DIRTY_TO_DELETE = 11;
    //set when SyncFlags have been updated
    public static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 12;
    //set when Flags have been updated
    public static final int FLAG_DIRTY_FLAGS = 13;
    public static final int FLAG_DIRTY_PREC_LOC = 14;
    public static final int FLAG_DIRTY_GUID_STRING = 15;

    /**
     * A counter held by the class and shared across all instances, changed only through the static
     * accessors below. Nothing in this class reads it during serialization.
     */
    private static int serialInTrip;

    public boolean needsSavingGUIDString() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_GUID_STRING);
    }

    /**
     * The first check only reports: it fires when an existing GUID is replaced by a different
     * value, including null. The assignment and the save bit come after it and still happen.
     */
    public void setGUIDString(String gid) {
        if ((GUIDString != null) && (!GUIDString.equals(gid))) {
            Log.e("POI", "WARNING!!!!! GUID got changed in poi " + name);
            Log.e("POI", "Old GUID: " + GUIDString);
            Log.e("POI", "New GUID: " + gid);
            Exception e = new Exception();
            e.printStackTrace();
            Debug.notifyDeveloperIssue("POI", "WARNING!!!!! GUID got changed in poi " + name, true);
        }
        // The reference test handles null to null as no change. A null to value change, or a
        // change between two different values, updates the field and marks it for saving.
        if (GUIDString != gid && (GUIDString == null || !GUIDString.equals(gid))) {
            GUIDString = gid;
            saveDirtyFlags.setFlag(FLAG_DIRTY_GUID_STRING, true);
        }
    }

    public String getGUIDString() {
        return GUIDString;
    }
    
    /**
     * The sync flags are left at Flags' default here, unlike the coordinate constructors.
     * deserialize builds through this constructor and then marks the object as fully unsaved until
     * onInflatedFromLocalStorage clears it.
     */
    public PointOfInterest() {
        syncDirtyFlags = new Flags();
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);  //set all save flags--if this was inflated from local storage, call onInflatedFromLocalStorage to clear all these flags
        flags = new Flags();
    }

    /**
     * A point built from coordinates is treated as brand new. Integer.MAX_VALUE sets bits 0 to 30
     * in both bitsets, so it is both unsaved and unsynced.
     */
    public PointOfInterest(double latitude, double longitude)
    {
        super(latitude, longitude);
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        flags = new Flags(0);
    }

    public PointOfInterest(double latitude, double longitude, float altitude)
    {
        super(latitude, longitude, altitude);

        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        flags = new Flags(0);
    }

    /**
     * Turns this object into an unsaved, unsynced copy by marking every bit dirty and dropping
     * both ids. It also asks the attached media to do the same.
     */
    public void makeThisNewPoi()
    {
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        id = UNINITIALIZED;
        serverId = UNINITIALIZED;
        // A point already pending deletion becomes "deleted on web" with its delete request
        // cleared, so the copy does not upload a delete. Otherwise deletedOnWeb is reset to false.
        deletedOnWeb = toDelete;
        if (deletedOnWeb)
        {
            toDelete = false;
        }
        valid = true;
        if (media != null)
        {
            media.makeThisNewMedia();
        }
    }


    public boolean isValid() {
        return valid;
    }


    public void setValid(boolean b) {
        valid = b;
    }


    /**
     * ReentrantReadWriteLock cannot upgrade a read hold to a write hold; trying would block
     * forever. This method therefore releases every read hold the calling thread has before it
     * waits for the write lock.
     */
    public void writeLock()
    {
        if (lock == null)
        {
            Log.d("PointOfInterest", "writeLock: lock is null!");
            return;
        }
        
        // After this loop, a caller's later readUnlock finds a hold count of 0 and only logs that
        // an upgrade took place. The reads that were released are not restored.
        while (lock.getReadHoldCount() > 0)
        {
            lock.readLock().unlock();
        }
        lock.writeLock().lock();
    }

    public void writeUnlock()
    {
        if (lock == null)
        {
            Log.d("PointOfInterest", "writeUnlock: lock is null!");
            return;
        }
        lock.writeLock().unlock();
    }
    /**
     * Acquire reentrant read hold, if write hold count == 0. Returns with current read hold
     * count if successful, and -1 if unsuccessful.
     */
    public int readLock()
    {
        if (lock == null)
        {
            Log.d("PointOfInterest", "readLock: lock is null!");
            return -1;
        }
        
        // getWriteHoldCount applies to the calling thread. A thread that already holds the write
        // lock gets -1 and no read hold, and readUnlock then ignores that -1.
        if (lock.getWriteHoldCount() == 0)
        {
            lock.readLock().lock();
            return lock.getReadHoldCount();
        }
        else
        {
            return -1;
        }
    }

    /**
     * Releases reentrant read hold. Only works when currentReadHoldCount == pairingReadHoldCount.
     * If currentReadHoldCount is positive but differs from pairingReadHoldCount, notifies developer of issue.
     * If currentReadHoldCount is 0, logs that a lock upgrade may have occured.
     * 
     * @param pairingReadHoldCount
     * is the count returned by the paired reentrant acquire.
     */
    public void readUnlock(int pairingReadHoldCount)
    {
        if (lock == null)
        {
            Log.d("PointOfInterest", "readUnlock: lock is null!");
            return;
        }

        // -1 comes from a readLock that took no hold, so there is nothing to release.
        if (pairingReadHoldCount == -1)
        {
            return;
        }

        int currentReadHoldCount = lock.getReadHoldCount();
        
        if (currentReadHoldCount > 0)
        {
            // Only the outermost pairing may release. For example, nested readLock calls return 1
            // and then 2. Unlocking with 2 while the count is 2 releases one hold. Unlocking with
            // 1 while the count is still 2 only reports the issue and leaves the hold in place.
            if (pairingReadHoldCount == currentReadHoldCount)
            {
                lock.readLock().unlock();
            }
            else if (pairingReadHoldCount < currentReadHoldCount)
            {
                Debug.notifyDeveloperIssue("PointOfInterest", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
            }
            else
            {
                Debug.notifyDeveloperIssue("PointOfInterest", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
            }
        }
        else
        {
            Log.i("PointOfInterest", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
        }
    }

    /**
     * The save bit is marked only on a real change. The media deletion state is passed on every
     * call, even when this flag does not change.
     */
    public void setToDelete(boolean toDelete) {
        if (this.toDelete != toDelete)
        {
            this.toDelete = toDelete;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        // A point with no server id has nothing to delete remotely, so it is marked deleted-on-web
        // at once.
        if (toDelete && serverId == UNINITIALIZED)
        {
            deletedOnWeb = true;
        }
        if (media != null)
        {
            media.setToDelete(toDelete);
        }
    }

    public boolean needsSavingToDeleteFlag() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
    }
    
    public boolean isToDelete() {
        return toDelete;
    }

    public boolean isDeletedOnWeb() {
        return deletedOnWeb;
    }

    public void setDeletedOnWeb(boolean b) {
        this.deletedOnWeb = b;
    }

    /** @deprecated Use subtype instead.
     * @see needsSavingSubtype
     */
    @Deprecated public boolean needsSavingType()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_TYPE);
    }

    /**
     * @deprecated
     */
    @Deprecated public int getType() {
        return type;
    }
    /**
     * @deprecated
     */
    @Deprecated public void setType(int type) {
        if (this.type != type)
        {
            this.type = type;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TYPE, true);
        }
    }

    /**
     * Formats the location, applying high precision formatting if isHighPrecision().
     */
    public String formatLocationWithCurrentLocationFormat() {
        return formatLocationWithCurrentLocationFormat(isHighPrecision());
    }

    public boolean needsSavingSubtype()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SUBTYPE);
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        if (this.subType != subType)
        {
            this.subType = subType;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SUBTYPE, true);
        }
    }

    /**
     * Unlike setName and the other syncDirty setters, which act only when syncDirty is true, this
     * passes syncDirty straight through, so false clears a pending subtype sync bit.
     */
    public void setSubType(int subType, boolean syncDirty) {
        setSubType(subType);
        setSyncDirtyFlag(FLAG_DIRTY_SUBTYPE, syncDirty);
    }

    public boolean needsSavingName()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
    }
    
    public String getName() {
        return name;
    }

    public void setName(String n) {
        // The reference check covers null to null. equals covers equal strings held in different
        // objects, so neither one marks the name dirty.
        if ((name != n) && ((name == null) || (!name.equals(n))))
        {
            name = n;
            saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
        }
    }

    public void setName(String n, boolean syncDirty) {
        setName(n);
        if (syncDirty)
        {
            setSyncDirtyFlag(FLAG_DIRTY_NAME, syncDirty);
        }
    }

    public boolean needsSavingDescription()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String d) {
        // A description whose trimmed text is the literal word "null" is stored as a real null.
        // This branch marks the save bit even when the description was already null.
        if (d != null && d.trim().equals("null")) {
            description = null;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
            return;
        }
        if ((description != d) && ((description == null) || (!description.equals(d))))
        {
            description = d;
            saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
        }
    }

    public void setDescription(String d, boolean syncDirty) {
        setDescription(d);
        if (syncDirty)
        {
            setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, syncDirty);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Unlike the other setters, this one does not touch saveDirtyFlags. A timestamp change on its
     * own does not make needsSavingToLocalStorage return true.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The timestamp, order and altitude overloads pass syncDirty through as given, so calling them
     * with false clears the matching sync bit.
     */
    public void setTimestamp(long timestamp, boolean syncDirty) {
        setTimestamp(timestamp);
        setSyncDirtyFlag(FLAG_DIRTY_TIMESTAMP, syncDirty);
    }

    public boolean needsSavingLatitude()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_LAT);
    }

    @Override
    public void setLatitude(double latitude) {
        if (this.latitude != latitude)
        {
            this.latitude = latitude;
            saveDirtyFlags.setFlag(FLAG_DIRTY_LAT, true);
        }
    }

    public void setLatitude(double latitude, boolean syncDirty)
    {
        setLatitude(latitude);
        if (syncDirty)
        {
            setSyncDirtyFlag(FLAG_DIRTY_LAT, syncDirty);
        }
    }

    public boolean needsSavingLongitude()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_LONG);
    }

    @Override
    public void setLongitude(double longitude) {
        if (this.longitude != longitude)
        {
            this.longitude = longitude;
            saveDirtyFlags.setFlag(FLAG_DIRTY_LONG, true);
        }
    }

    public void setLongitude(double longitude, boolean syncDirty)
    {
        setLongitude(longitude);
        if (syncDirty)
        {
            setSyncDirtyFlag(FLAG_DIRTY_LONG, syncDirty);
        }
    }

    public boolean needsSavingAltitude()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ALT);
    }

    @Override
    public void setAltitude(float altitude)
    {
        // This compares against the inherited altitude field and then defers to the superclass
        // setter, so any extra work the superclass does still runs. The save bit is set only when
        // the value differs.
        if (this.altitude != altitude)
        {
            super.setAltitude(altitude);
            saveDirtyFlags.setFlag(FLAG_DIRTY_ALT, true);
        }
    }

    /**
     * The int argument widens to float in the call below, so fractional altitudes cannot pass
     * through this overload.
     */
    public void setAltitude(int altitude, boolean syncDirty)
    {
        setAltitude(altitude);
        setSyncDirtyFlag(FLAG_DIRTY_ALT, syncDirty);
    }

    public final int getId()
    {
        return id;
    }

    public final void setId( final int _id  ) {
        id = _id;
    }

    public int getServerId() {
        return serverId;
    }

    public boolean needsSavingServerId()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }
    
    public void setServerId( final int _serverId  ) {
        if (serverId != _serverId)
        {
            serverId = _serverId;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }

    /**
     * True if any save bit is set, including the bits for sync flags and general flags, not only
     * the data fields.
     */
    public boolean needsSavingToLocalStorage()
    {
        return saveDirtyFlags.getIntegerValue() != 0;
    }
    
    /**
     * Replaces the whole save bitset, for example when restoring the value kept by
     * getSaveDirtyFlags.
     */
    public void setSaveDirtyFlags(int i)
    {
        saveDirtyFlags = new Flags(i);
    }
    
    /**
     * Clears every save bit and tells the precision location to clear its own. needsSavingPrecLoc
     * depends on both.
     */
    public void onSavedToLocalStorage()
    {
        saveDirtyFlags = new Flags(0);
        if (precLoc != null)
            precLoc.onSavedToLocalStorage();
    }
    
    /**
     * Call this after building the object from stored data. The constructor marks everything
     * unsaved, so without this call a freshly loaded point would be written back at once.
     */
    public void onInflatedFromLocalStorage()
    {
        saveDirtyFlags = new Flags(0);
    }

    public boolean needsSavingSyncDirtyFlags()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
    }
    
    public int getSaveDirtyFlags()
    {
        return saveDirtyFlags.getIntegerValue();
    }
    
    public boolean getSyncDirtyFlag(final int offset)
    {
        return syncDirtyFlags.getFlag(offset);
    }

    /**
     * The integer values before and after are compared so the bitset's own save bit is set only on
     * a real change. For example, setting bit 1 on 0b101 gives 0b111, which marks the change,
     * while setting it again does nothing.
     */
    public void setSyncDirtyFlag(final int offset, boolean value)
    {
        int oldValue = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(offset, value);
        if (oldValue != syncDirtyFlags.getIntegerValue())
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }
    public void setSyncDirtyFlags(int flags)
    {
        Flags oldValue = syncDirtyFlags;
        // This installs a new Flags object instead of changing the old one in place, and then
        // compares integer values so an unchanged value does not mark the sync flags for saving.
        syncDirtyFlags = new Flags(flags);
        if (oldValue == null || oldValue.getIntegerValue() != flags)
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
        }
    }
    public int getSyncDirtyFlags()
    {
        return syncDirtyFlags.getIntegerValue();
    }

    public boolean needsSavingFlags()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_FLAGS);
    }

    public boolean getFlag(int offset)
    {
        return flags.getFlag(offset);
    }

    /**
     * Same change-detection pattern as setSyncDirtyFlag, applied to the general-purpose flags and
     * their own save bit.
     */
    public void setFlag(int offset, boolean value)
    {
        int oldValue = flags.getIntegerValue();
        flags.setFlag(offset, value);
        if (oldValue != flags.getIntegerValue())
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
        }
    }
    public void setFlags(int _flags)
    {
        Flags oldFlags = flags;
        flags = new Flags(_flags);
        if (oldFlags == null || oldFlags.getIntegerValue() != _flags)
        {
            saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
        }
    }
    public int getFlags()
    {
        return flags.getIntegerValue();
    }

    public void setOrderInTrip(int orderInTrip) {
        if (this.orderInTrip != orderInTrip)
        {
            this.orderInTrip = orderInTrip;
            saveDirtyFlags.setFlag(FLAG_DIRTY_ORDER, true);
        }
    }

    public void setOrderInTrip(int orderInTrip, boolean syncDirty) {
        setOrderInTrip(orderInTrip);
        setSyncDirtyFlag(FLAG_DIRTY_ORDER, syncDirty);
    }
    
    public boolean needsSavingOrderInTrip()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_ORDER);
    }

    public int getOrderInTrip() {
        return orderInTrip;
    }

    /**
     * The static accessors read, set and increment the one shared counter. The increment is a
     * plain ++ and takes no lock.
     */
    public static int getSerialInTrip()
    {
        return serialInTrip;
    }

    public static void setSerialInTrip(int i)
    {
        serialInTrip = i;
    }

    public static void incrementSerialInTrip()
    {
        serialInTrip++;
    }
    
    /**
     * The comparison is by reference, so passing the same object again does nothing. The sync bit
     * is set when the location is removed (null) or when the new one has pending sync changes, and
     * is cleared otherwise.
     */
    public void setPrecisionLocation(PrecisionLocation pl)
    {
        if (precLoc != pl)
        {
            precLoc = pl;
            saveDirtyFlags.setFlag(FLAG_DIRTY_PREC_LOC, true);
            setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, pl==null || pl.getSyncDirtyFlags() != 0);
        }
    }

    
    /**
     * Recomputes the sync bit from the attached location's own sync flags. This is a no-op when no
     * location is attached.
     */
    public void updatePrecisionLocationSyncFlag()
    {
        if (precLoc != null)
        {
            setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, precLoc.getSyncDirtyFlags() != 0);
        }
    }
    
    public PrecisionLocation getPrecisionLocation()
    {
        return precLoc;
    }
    
    public boolean isHighPrecision()
    {
        return precLoc==null?false:precLoc.isHighPrecision();
    }

    public boolean isModeAvailable()
    {
        return precLoc==null?false:precLoc.isModeAvailable();
    }
    
    /**
     * Clearing the sync flags here also marks them for saving if any were set. A point that was
     * pending deletion becomes deleted-on-web, and its delete request is cleared and marked for
     * saving so the next serialize no longer sends a delete.
     */
    public void onUploadComplete()
    {
        this.setSyncDirtyFlags(0);
        deletedOnWeb = toDelete;
        if (deletedOnWeb)
        {
            toDelete = false;
            saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
        }
        if (media != null)
        {
            media.onUploadComplete();
        }
    }

    /**
     * Only the sync state is cleared. Deletion state is left as it is, and the media gets its own
     * download callback.
     */
    public void onDownloadComplete()
    {
        this.setSyncDirtyFlags(0);
        if (media != null)
        {
            media.onDownloadComplete();
        }
    }

    /**
     * Reconciles this POI with the version that has a matching id
     *
     * @param other the other version of this POI
     */
    public void merge(PointOfInterest other) {
        // The server id is always adopted. A GUID is adopted only when the other copy has one,
        // which may trigger the GUID-change report in setGUIDString.
        Debug.debugWrite("POI:: merging local version with server version sid " + serverId);
        setServerId(other.getServerId());
        if (other.getGUIDString() != null) {
            setGUIDString(other.getGUIDString());
        }
        // Each field below is taken from the other copy only when this copy has no pending sync
        // change for it, so local edits that have not been uploaded win. The plain setters used
        // here mark save bits but not sync bits.
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP))
        {
            setTimestamp(other.getTimestamp());
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LAT))
        {
            setLatitude(other.getLatitude());
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LONG))
        {
            setLongitude(other.getLongitude());
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_ALT))
        {
            if (other.isAltitudeAvailable())
            {
                setAltitude(other.getAltitude());
            }
            else
            {
                // When the other copy has no altitude, this one is zeroed and marked unavailable,
                // so serialize then leaves the altitude field out.
                setAltitude(0);
                setAltitudeAvailable(false);
            }
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_NAME))
        {
            setName(other.getName());
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION))
        {
            setDescription(other.getDescription());
        }
        // Media is merged only when both copies have it. A missing media object on either side is
        // not added or removed here.
        if (media != null && other.media != null)
        {
            media.merge(other.media);
        }
        // The subtype sync bit also guards the deprecated type, so the two values always move
        // together.
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_SUBTYPE))
        {
            setSubType(other.getSubType());
            setType(other.getType());
        }
        if (!syncDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC))
        {
            if (other.precLoc != null && precLoc != null)
            {
                precLoc.merge(other.precLoc);
            }
            else
            {
                // When either side has no precision location, this copy takes the other copy's
                // reference, which may be null, and setPrecisionLocation works out the sync bit
                // again.
                setPrecisionLocation(other.precLoc);
            }
        }
    }

    /** 
     * serializes the POI for uploading to the server
     * 
     * @return the serialized POI, or an empty array if there is nothing to send
     */
    @Override
    public byte[] serialize(boolean isForced) throws IOException {
        Debug.debugWrite("POI" + id + "-" + serverId + ".serialize > syncflags = " + getSyncDirtyFlags());
        Debug.debugWrite("POI" + id + "-" + serverId + ".serialize > toDelete = " + toDelete);
        // Nothing is written unless there are pending sync bits, the write is forced, or a
        // deletion is pending. In that case the empty array at the end is returned.
        boolean isModified = (getSyncDirtyFlags() != 0) || (isForced) || toDelete;

        if (isModified)
        {

            ObjectOutputStream baos = new ObjectOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );

            try
            {
                
                baos.startObject( Serialization.TYPE_POINT_OF_INTEREST );
 
                // The server id slot is left empty for points the server does not know yet. A GUID
                // slot is filled further down instead.
                if (serverId <= 0)
                {
                    baos.addField(false); //data not there!
                    // When the configured server URL contains that substring, the name gets a
                    // suffix and is marked sync-dirty. This happens while serialize is running, so
                    // the marked bit shows up in the flags afterward.
                    if (ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0)
                    {
                        setName(name + " from Android", true);
                    }
                }
                else
                {
                    if (toDelete && !isForced)
                    {
                        Debug.debugWrite("Poi.serialize > serverId=" + (-serverId));
                        baos.addField();
                        // A delete is sent by negating the server id, so 42 goes out as -42. A
                        // forced write sends the id unchanged, even when a deletion is pending.
                        dos.writeInt(-serverId); //mark for delete on server with sign change
                    }
                    else
                    {
                        Debug.debugWrite("Poi.serialize > serverId=" + (serverId));
                        baos.addField();
                        dos.writeInt(serverId);
                    }
                }
                // Each getNextFlag call reads the next sync bit in turn. When isForced is true,
                // the || stops before getNextFlag, so no bit is read. Otherwise getNextFlag runs
                // before !toDelete, so the bit is consumed even for a deletion. This keeps later
                // fields aligned with their indexes.
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)))
                {
                    Debug.debugWrite("Poi.serialize > timestamp=" + (timestamp));
                    baos.addField();
                    dos.writeInt(Serialization.serializeTime(timestamp));
                }
                else
                    baos.addField(false);
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)))
                {
                    Debug.debugWrite("Poi.serialize > latitude=" + (latitude));
                    baos.addField();
                    dos.writeInt(Serialization.serializeCoordinate(latitude));
                }
                else
                    baos.addField(false);
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)))
                {
                    Debug.debugWrite("Poi.serialize > longitude=" + (longitude));
                    baos.addField();
                    dos.writeInt(Serialization.serializeCoordinate(longitude));
                }
                else
                    baos.addField(false);
                // Even a forced write leaves the altitude out when it is unavailable. The slot is
                // still marked absent so the field positions stay fixed.
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)) && isAltitudeAvailable())
                {
                    Debug.debugWrite("Poi.serialize > altitude=" + (altitude));
                    baos.addField();
                    dos.writeInt(Serialization.serializeDistance(altitude));
                }
                else
                    baos.addField(false);
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)))
                {
                    Debug.debugWrite("Poi.serialize > orderInTrip=" + (orderInTrip));
                    baos.addField();
                    dos.writeInt(orderInTrip);
                }
                else
                    baos.addField(false);
                // A null name or description is always written as absent, because writeUTF cannot
                // encode null.
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)) && name != null)
                {
                    Debug.debugWrite("Poi.serialize > name=" + (name));
                    baos.addField();
                    dos.writeUTF(name);
                }
                else
                    baos.addField(false);
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)) && description != null)
                {
                    Debug.debugWrite("Poi.serialize > description=" + (description));
                    baos.addField();
                    dos.writeUTF(description);
                }
                else
                    baos.addField(false);
                if ((isForced || (syncDirtyFlags.getNextFlag()&&!toDelete)))//hasmedia
                {
                    Debug.debugWrite("Poi.serialize > hasmedia=" + (media != null));
                    baos.addField();
                    dos.writeBoolean(media != null);
                }
                else
                    baos.addField(false);
                
                // The local id is sent only with ordinary, non-delete, non-forced uploads that
                // carry changes. It does not consume a sync bit, so subtype below reads bit 8.
                if (id != UNINITIALIZED && !toDelete && !isForced && getSyncDirtyFlags() != 0)
                {
                    Debug.debugWrite("Poi.serialize > id=" + id);
                    baos.addField();
                    dos.writeInt(id);
                }
                else
                    baos.addField(false);
                
                // The subtype goes out as its poiTypes string, taken from both type and subtype,
                // and not as a number.
                if (isForced||(syncDirtyFlags.getNextFlag()&&!toDelete))//subtype
                {
                    Debug.debugWrite("Poi.serialize > pointOfInterestType=" + getPointOfInterestType());
                    baos.addField();
                    dos.writeUTF(getPointOfInterestType());
                }
                else
                    baos.addField(false);
                
                // A GUID goes with forced writes and with changed points the server has not seen.
                // One is created only when none exists yet, and creating it marks the GUID for
                // saving.
                if (isForced || (!toDelete && getSyncDirtyFlags() != 0 && serverId <= 0))
                {
                    baos.addField();
                    if (GUIDString == null)
                    {
                        setGUIDString(UUID.randomUUID().toString()); //only set guid when there is none yet
                    }

                    dos.writeUTF(GUIDString);
                }
                else
                    baos.addField(false);

                // Media and precision-location objects follow the point object as separate
                // trailing objects. deserialize finds them by peeking at their type tags.
                baos.endObject();

                if (media != null && !toDelete)
                    dos.write( media.serialize( isForced ) );

                // The precision location is appended only when its mode is known and its sync bit
                // is set. Deletes never carry it.
                if (!toDelete && (precLoc != null) && (precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) && (getSyncDirtyFlag(PointOfInterest.FLAG_DIRTY_PREC_LOC)))
                {
                    dos.write( precLoc.serialize( isForced ) );
                }
            }
            finally
            {
                // The finally block rewinds the sync-flag walk so the next serialize starts again
                // at bit 0, even when a write threw an exception.
                syncDirtyFlags.resetFlagIndex();
                dos.close();
                baos.close();
            }
    
            return baos.toByteArray();
        }
        return new byte[]{};
    }

    /** creates a Poi object from an input stream
     * @param ois ObjectInputStream to read from
     * @return PointOfInterest object created from input stream
     * @throws IOException if error reading from input stream
     */
    public static PointOfInterest deserialize(ObjectInputStream ois, boolean isNew) throws IOException
    {
        // The no-argument constructor leaves every save bit set, so the result counts as unsaved
        // until the caller saves it or calls onInflatedFromLocalStorage.
        PointOfInterest poi = new PointOfInterest();

        ois.startReadingObject();

        // The fields are read in exactly the order serialize writes them. Each slot is read only
        // when the presence marker says a value follows.
        if (ois.nextFieldPresent()) poi.setServerId( ois.readInt() );
        if (ois.nextFieldPresent()) poi.setTimestamp( Serialization.deserializeTime(ois.readInt()) );
        if (ois.nextFieldPresent()) poi.setLatitude(  Serialization.deserializeCoordinate(ois.readInt() ));
        if (ois.nextFieldPresent()) poi.setLongitude( Serialization.deserializeCoordinate(ois.readInt() ));
        if (ois.nextFieldPresent()) poi.setAltitude( (float) Serialization.deserializeDistance( ois.readInt() ) );
        if (ois.nextFieldPresent()) poi.setOrderInTrip( ois.readInt() );
        if (ois.nextFieldPresent()) poi.setName( ois.readUTF() );
        if (ois.nextFieldPresent()) poi.setDescription( ois.readUTF() );
        // The has-media boolean is read to advance the stream and then discarded, because any
        // media arrives as a trailing object.
        if (ois.nextFieldPresent()) ois.readBoolean( );

        if (ois.nextFieldPresent()) poi.setId(ois.readInt());
        if (ois.nextFieldPresent()) poi.setSubTypeEnum(ois.readUTF());
        if (ois.nextFieldPresent()) poi.setGUIDString(ois.readUTF());

        ois.doneReadingObject();
        
        // Trailing media and precision-location objects are consumed in any order. Unknown type
        // tags are skipped. The first other known type ends the loop without being read, so the
        // caller can handle it.
        boolean doneReading = false;
        
        while (!doneReading)
        {
            int peek = ois.peek();
            switch(peek)
            {
                case Serialization.TYPE_MEDIA: //media
                    ois.read();
                    Media media = Media.deserialize(ois, isNew);
                    // Media that comes back without a type is dropped, not attached.
                    if (media.getType() != null)
                    {
                        poi.setMedia(media);
                    }
                    break;
                case Serialization.TYPE_PRECISION_LOCATION: //precision location
                    ois.read();

                    // The location is assigned directly, bypassing setPrecisionLocation, so no
                    // precision sync bit is set here. Its latitude and longitude then override the
                    // coordinates read from the point fields.
                    poi.precLoc = PrecisionLocation.deserialize(ois);
                    poi.setLatitude(poi.precLoc.latitude);
                    poi.setLongitude(poi.precLoc.longitude);
                    break;
                default:
                    if (!Serialization.isKnownType(peek))
                    {
                        ois.skipObject();
                    }
                    else
                    {
                        doneReading = true;
                    }
            }
            // Low memory is checked once for each trailing object handled, including skipped ones.
            Util.checkForLowMemory();
        }

        return poi;
    }

    @Override
    public String toString()
    {
        return "POI:Name:" + getName() + ", Desc: " + getDescription() + ", InOrder:" + getOrderInTrip() + ", Lat:" + getLatitude() + ", Lon:" + getLongitude() + ", Time:" + getTimestamp() + ", ServerID:" + serverId;
    }
    
    /**
     * The comparison is by reference. Passing the same object again does not mark the media dirty.
     */
    public void setMedia(Media m)
    {
        if (media != m)
        {
            media = m;
            saveDirtyFlags.setFlag(FLAG_DIRTY_MEDIA, true);
        }
    }
    
    public boolean needsSavingMedia()
    {
        // Media counts as needing a save when it was replaced or when its own contents are
        // unsaved.
        return saveDirtyFlags.getFlag(FLAG_DIRTY_MEDIA) || (media != null && media.needsSavingToLocalStorage());
    }

    public boolean needsSavingPrecLoc()
    {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC) || (precLoc != null && precLoc.needsSavingToLocalStorage());
    }
    public Media getMedia()
    {
        return media;
    }

    /**
     * A coordinate of exactly 0.0 on either axis counts as having no location.
     */
    public boolean hasLocation(){
        return (getLatitude() != 0.0) && (getLongitude() != 0.0);
    }
    
    /*
     * Returns the point of interest type string, based on type and subtype.
     */
    public String getPointOfInterestType()
    {
        //defaults
        String poiType = poiTypes[SUBTYPE_UNKNOWN];

        // The water, hunting and other subtypes listed here map straight to their strings,
        // whatever the type. Other values depend on the deprecated type.
        if (getSubType() == SUBTYPE_RAMP)
            poiType = poiTypes[SUBTYPE_RAMP];
        else if (getSubType() == SUBTYPE_DOCK)
            poiType = poiTypes[SUBTYPE_DOCK];
        else if (getSubType() == SUBTYPE_BUOY)
            poiType = poiTypes[SUBTYPE_BUOY];
        else if (getSubType() == SUBTYPE_OBSTACLE_OR_REEF)
            poiType = poiTypes[SUBTYPE_OBSTACLE_OR_REEF];
        else if (getSubType() == SUBTYPE_HOTSPOT)
            poiType = poiTypes[SUBTYPE_HOTSPOT];
        else if (getSubType() == SUBTYPE_CHANNEL)
            poiType = poiTypes[SUBTYPE_CHANNEL];
        else if (getSubType() == SUBTYPE_BLIND)
            poiType = poiTypes[SUBTYPE_BLIND];
        else if (getSubType() == SUBTYPE_CAMP)
            poiType = poiTypes[SUBTYPE_CAMP];
        else if (getSubType() == SUBTYPE_FOODPLOT)
            poiType = poiTypes[SUBTYPE_FOODPLOT];
        else if (getSubType() == SUBTYPE_WATER_HOLE)
            poiType = poiTypes[SUBTYPE_WATER_HOLE];
        else if (getSubType() == SUBTYPE_TREESTAND)
            poiType = poiTypes[SUBTYPE_TREESTAND];
        else if (getSubType() == SUBTYPE_VEHICLE)
            poiType = poiTypes[SUBTYPE_VEHICLE];
        else if (getSubType() == SUBTYPE_TRAIL_CAMERA)
            poiType = poiTypes[SUBTYPE_TRAIL_CAMERA];
        else if (getSubType() == SUBTYPE_TRAP)
            poiType = poiTypes[SUBTYPE_TRAP];
        else if (getType() == TYPE_WAYPOINT)
        {
            // A waypoint is named only when it is a trail head or trophy photo. For example, a
            // waypoint with subtype 3 stays "Unknown", while a bloodtrail with subtype 3 falls to
            // the else branch and gets "BloodTrailKill".
            if (getSubType() == SUBTYPE_TRAIL_HEAD)
                poiType = poiTypes[SUBTYPE_TRAIL_HEAD];
            else if (getSubType() == SUBTYPE_TROPHY_PHOTO)
                poiType = poiTypes[SUBTYPE_TROPHY_PHOTO];
        }
        else
        {
            /*
             * The subtype may be out of range (e.g. -1 when uninitialized); the default is kept then.
             */
            try {
                // This is reached only for types other than waypoint. Subtype -1, or anything
                // above 22, throws and is caught, leaving "Unknown".
                poiType = poiTypes[getSubType()];
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return poiType;
    }

    /*
     * Sets type and subtype from a point of interest type string.
     */
    public void setSubTypeEnum(String t)
    {
        // This is the inverse of getPointOfInterestType. "Unknown" resets to waypoint with subtype
        // -1, and that pair maps back to "Unknown".
        if (poiTypes[PointOfInterest.SUBTYPE_UNKNOWN].equalsIgnoreCase(t))
        {
            setType(TYPE_WAYPOINT);
            setSubType(UNINITIALIZED);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_TRAIL_HEAD].equalsIgnoreCase(t))
        {
            setType(TYPE_WAYPOINT);
            setSubType(PointOfInterest.SUBTYPE_TRAIL_HEAD);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_TROPHY_PHOTO].equalsIgnoreCase(t))
        {
            setType(TYPE_WAYPOINT);
            setSubType(PointOfInterest.SUBTYPE_TROPHY_PHOTO);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_RAMP].equalsIgnoreCase(t))
        {
            // The water, hunting and other subtypes in this chain set only the subtype and leave
            // the current type as it is.
            setSubType(PointOfInterest.SUBTYPE_RAMP);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_DOCK].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_DOCK);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_BUOY].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_BUOY);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_OBSTACLE_OR_REEF].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_OBSTACLE_OR_REEF);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_HOTSPOT].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_HOTSPOT);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_CHANNEL].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_CHANNEL);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_BLIND].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_BLIND);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_CAMP].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_CAMP);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_FOODPLOT].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_FOODPLOT);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_WATER_HOLE].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_WATER_HOLE);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_TREESTAND].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_TREESTAND);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_VEHICLE].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_VEHICLE);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_TRAIL_CAMERA].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_TRAIL_CAMERA);
        }
        else if(poiTypes[PointOfInterest.SUBTYPE_TRAP].equalsIgnoreCase(t))
        {
            setSubType(PointOfInterest.SUBTYPE_TRAP);
        }

        //...otherwise it's a bloodtrail.
        else
        {
            // Any string not matched above, including null, turns the point into a bloodtrail. The
            // subtype changes only on an exact bloodtrail match, so "bloodtrailhit" gives type 2
            // and subtype 2, while an unknown string keeps the old subtype.
            setType(TYPE_BLOODTRAIL);

            if (poiTypes[PointOfInterest.SUBTYPE_BLOODTRAIL_SHOT].equalsIgnoreCase(t))
                setSubType(PointOfInterest.SUBTYPE_BLOODTRAIL_SHOT);
            else if(poiTypes[PointOfInterest.SUBTYPE_BLOODTRAIL_HIT].equalsIgnoreCase(t))
                setSubType(PointOfInterest.SUBTYPE_BLOODTRAIL_HIT);
            else if(poiTypes[PointOfInterest.SUBTYPE_BLOODTRAIL_KILL].equalsIgnoreCase(t))
                setSubType(PointOfInterest.SUBTYPE_BLOODTRAIL_KILL);
            else if(poiTypes[PointOfInterest.SUBTYPE_BLOODTRAIL_TRACE].equalsIgnoreCase(t))
                setSubType(PointOfInterest.SUBTYPE_BLOODTRAIL_TRACE);
            else if(poiTypes[PointOfInterest.SUBTYPE_BLOODTRAIL_MOD].equalsIgnoreCase(t))
                setSubType(PointOfInterest.SUBTYPE_BLOODTRAIL_MOD);
            else if(poiTypes[PointOfInterest.SUBTYPE_BLOODTRAIL_HEAVY].equalsIgnoreCase(t))
                setSubType(PointOfInterest.SUBTYPE_BLOODTRAIL_HEAVY);
        }
    }

    public void setGuidedTripPOI(boolean isGuidedTripPOI) {
        this.isGuidedTripPOI = isGuidedTripPOI;
    }


    public boolean isGuidedTripPOI() {
        return isGuidedTripPOI;
    }

    public void setMarkerMovePOI(boolean b) {
        isMarkerMovePOI = b;
    }

    public boolean isMarkerMovePOI() {
        return isMarkerMovePOI;
    }
}
