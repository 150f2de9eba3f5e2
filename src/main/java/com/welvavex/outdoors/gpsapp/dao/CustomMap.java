package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Represents a custom map that is synchronized with the server.
 *
 */
public class CustomMap implements Serializable {

	/**
	 * Bit flag offset for valid server identifier.
	 */
	public static final int FLAG_DIRTY_SERVER_ID = 0;

	/**
	 * Bit flag offset for map name.
	 */
	public static final int FLAG_DIRTY_NAME = 1;

	/**
	 * Bit flag offset for map author.
	 */
	public static final int FLAG_DIRTY_AUTHOR = 2;

	/**
	 * Bit flag offset for map notes.
	 */
	public static final int FLAG_DIRTY_NOTES = 3;

	/**
	 * Bit flag offset for server timestamp.
	 */
	public static final int FLAG_DIRTY_TIMESTAMP = 4;
	
	/**
	 * Bit flag offset for actual filename on the device.
	 */
	public static final int FLAG_DIRTY_FILENAME = 5;	
	
	/**
	 * The FLAG_DIRTY_ values are bit offsets into saveDirtyFlags. Offsets 1 to 4 also index
	 * syncDirtyFlags through the syncDirty setters and merge. This offset marks a change of
	 * toDelete.
	 */
	public static final int FLAG_DIRTY_TO_DELETE = 6;	
	
	/**
	 * Marks that the sync dirty flags changed, since they are stored locally too.
	 */
	public static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 7;
	
	/**
	 * Marks a change of the general flags field.
	 */
	public static final int FLAG_DIRTY_FLAGS = 8;
	
	/**
	 * Marks a change of the GUID string.
	 */
	public static final int FLAG_DIRTY_GUID_STRING = 9;

	/**
	 * Value used to represent uninitialized states.
	 */
	public static final int UNINITIALIZED = -1;

	
	/**
	 * The auto generated id from the underlying storage layer.
	 */
	private int id = UNINITIALIZED;
	
	/**
	 * The identifier for this object as stored on the server.
	 */
	private int serverId = UNINITIALIZED;
	
	/**
	 * Name of the map.
	 */
	private String name;

	/**
	 * Author of the map.
	 */
	private String author;

	/**
	 * Notes for the map.
	 */
	private String notes;	

	/**
	 * Timestamp for from server time of last change.
	 */
	private long timestamp;
	
	/**
	 * The filename of the map on the device.
	 */
	private String filename;
	
	/**
	 * The valid flag is used to determine if a record has been delete on the server.
	 */
	private boolean valid;
	
	/**
	 *  Flag that specifies if the custom map should be deleted from the web
	 */
	private boolean toDelete = false;
	
	
	/**
	 * A set bit means that field differs from local storage, and zero means nothing to save.
	 */
	private Flags saveDirtyFlags; 

	/**
	 * Dirty flags for syncing item data.
	 */
	private Flags syncDirtyFlags;
	
	/**
	 * Neither constructor assigns this, so setFlags must run before getFlag, setFlag or getFlags.
	 * setFlags accepts the null previous value.
	 */
	private Flags flags;
	
	/**
	 * Flag that indicates the map has been deleted on the web.
	 */
	private boolean deletedOnWeb;
	
	/**
	 * The map's global ID.
	 */
	private String GUIDString;
	
	/**
	 * Fair read/write lock guarding access to this custom map.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

	/**
	 * Default constructor.
	 */
	public CustomMap() {
		// Every save flag starts set through Integer.MAX_VALUE, so a fresh map needs saving until
		// onSavedToLocalStorage or onInflatedFromLocalStorage runs.
		this.valid = true;
		syncDirtyFlags = new Flags();		
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
	}

	/**
	 * Simple constructor with filename
	 */
	public CustomMap(String filename) {
		this.valid = true;
		this.filename = filename;
		// Unlike the no-argument constructor, this one also sets the sync flags, so a map made
		// from a file counts as having changes to send.
		syncDirtyFlags = new Flags(Integer.MAX_VALUE);
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
	}
	
	/**
	 * This locks the custom map for writing. Any read locks held by the current
	 * thread are released first so that the write lock can be acquired.
	 */
	public void writeLock() {
		if (lock == null) {
			Log.d("CustomMap", "writeLock: lock is null!");
			return;
		}

		// Upgrade reader's read lock to set writer's write lock
		while (lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
		// A ReentrantReadWriteLock cannot upgrade a read hold to a write hold. Waiting for the
		// write lock while this thread still holds read locks would block forever, so every read
		// hold of this thread is dropped first. They are not taken again after writeUnlock.
		lock.writeLock().lock(); 
	}
	
	/**
	 * This unlocks it from writing. Each writeLock must be paired with a
	 * writeUnlock, otherwise the lock remains held.
	 */
	public void writeUnlock() {
		if (lock == null) {
			Log.d("CustomMap", "writeUnlock: lock is null!");
			return;
		}

		// Throws IllegalMonitorStateException if the current thread does not hold the write lock.
		lock.writeLock().unlock();
	}
	
	/**
	 * Acquire a read lock on the custom map so that a group of attribute
	 * reads can be done together. No read lock is taken if the current
	 * thread holds the write lock.
	 * @return the pairingReadHoldCount needed for readUnlock to verify reentrant locks.
	 * Will return -1 if there is no lock set
	 */
	public int readLock() {
		int currThreadLockCount = -1;
		
		if (lock == null) {
			Log.d("CustomMap", "readLock: lock is null!");
			return -1;
		}
		
		// Make sure we don't readlock the thread currently holding the write.
		if (lock.getWriteHoldCount() == 0) {
			// A thread holding the write lock takes no read hold here, and the returned -1 makes
			// readUnlock do nothing.
			lock.readLock().lock();
			currThreadLockCount = lock.getReadHoldCount();
		}
		return currThreadLockCount;
	}

	/**
	 * Release the acquired read lock on the custom map.
	 */
	public void readUnlock(int pairingReadHoldCount) {
		int currentReadHoldCount;
		
		if (lock == null) {
			Log.d("CustomMap", "readUnlock: lock is null!");
			return;
		}
		
		if (pairingReadHoldCount == -1) {
			return;
		}
		
		// Only the innermost hold is released, so the caller's count must equal the current hold
		// count. For example, nested readLock calls return 1 and then 2. Releasing with 2 and then
		// 1 works, but releasing with 1 first leaves both holds and reports a developer issue.
		currentReadHoldCount = lock.getReadHoldCount();
		
		// We make sure we can only release a lock we hold or normally
		// Java might throw an IllegalMonitorStateException that hard crashes the program.
		if (currentReadHoldCount > 0) {
			if (pairingReadHoldCount == currentReadHoldCount) {
				lock.readLock().unlock();
			} 
			else if (pairingReadHoldCount < currentReadHoldCount) {
				Debug.notifyDeveloperIssue("CustomMap", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
			} 
			else {
				Debug.notifyDeveloperIssue("CustomMap", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
			}
		}
		else {
			// This happens when writeLock dropped this thread's read holds after readLock returned
			// its count.
			Log.i("CustomMap", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
		}
	}

	/**
	 * Create a new CustomMap by clearing the identifiers of an existing CustomMap
	 */
	public void makeThisNewCustomMap() {
		// Clearing both ids and setting every flag makes the next save and sync treat this as a
		// new record. A pending delete becomes deletedOnWeb instead of being sent.
		syncDirtyFlags = new Flags(Integer.MAX_VALUE);		
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		id = UNINITIALIZED;
		serverId = UNINITIALIZED;
		deletedOnWeb = toDelete;
		if (deletedOnWeb) {
			toDelete = false;
		}
		valid = true;
	}  
	
	public boolean needsSavingGUIDString() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_GUID_STRING);
	}
	
	public void setGUIDString(String s) {
		// A change of an existing GUID, including to null, is reported but still applied below.
		if (null != GUIDString) {
			if (false == GUIDString.equals(s)) {
				Log.e("CustomMap", "WARNING!!!!! GUID got changed in custom map " + this.name);
				Log.e("CustomMap", "Old GUID: " + GUIDString);
				Log.e("CustomMap", "New GUID: " + s);
				(new Exception()).printStackTrace();
				Debug.notifyDeveloperIssue("CustomMap", "WARNING!!!!! GUID got changed in custom map " + this.name, true);
			}
		}

		// The save flag is set only on a real change; the same value, or null over null, does
		// nothing.
		if (GUIDString != s) {
			if (null == GUIDString) {
				GUIDString = s;
				saveDirtyFlags.setFlag(FLAG_DIRTY_GUID_STRING, true);
			}
			else if (false == GUIDString.equals(s)) {
				GUIDString = s;
				saveDirtyFlags.setFlag(FLAG_DIRTY_GUID_STRING, true);
			}
		}
	}
	
	
	public String getGUIDString() {
		return GUIDString;
	}
	
	
	public void setToDelete(boolean del) {
		if (this.toDelete != del) {
			this.toDelete = del;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
		}
		// A map with no server id has nothing to remove on the server, so marking it for deletion
		// counts as already deleted on the web.
		if (this.toDelete && serverId == UNINITIALIZED) {
			deletedOnWeb = true;
		}
	}
	
	public boolean needsSavingToDeleteFlag() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
	}	
	
	public boolean isToDelete() {
		return toDelete;
	}   
	
	public void setDeletedOnWeb(boolean d) {
		deletedOnWeb = d;
	}
	
	public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}  
	
	/**
	 * Get the local identifier of the custom map.
	 *
	 * @return local identifier of the custom map
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Set the local identifier of the custom map.
	 *
	 * @param id local identifier of the custom map
	 */
	public final void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets the custom map id.
	 *
	 * @return custom map id
	 */
	public int getServerId() {
		return serverId;
	}

	public boolean needsSavingServerId() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
	}	
	
	/**
	 * Sets the custom map id.
	 *
	 * @param id custom map id to set
	 */
	public void setServerId(int id) {
		if (serverId != id) {
			serverId = id;
			saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
		}
	}

	public boolean needsSavingName() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
	}	
	
	/**
	 * Gets the map name.
	 *
	 * @return name map name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the map name.
	 *
	 * @param name map name to set
	 */
	public void setName(String name) {
		// The same value, or null over null, leaves the save flag clear, while null over a value
		// sets it.
		if (this.name != name) {
			if (null == this.name) {
				this.name = name;
				saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
			}
			else if (false == this.name.equals(name)) {
				this.name = name;
				saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
			}
		}
	}

	/**
	 * Sets the map name.
	 *
	 * @param name map name to set
	 * @param syncDirty true if the sync dirty field should be updated
	 */
	public void setName(String name, boolean syncDirty) {
		setName(name);
		// With false an existing sync flag stays as it is. True sets it even if the name did not
		// change.
		if (syncDirty) {
			setSyncDirtyFlag(FLAG_DIRTY_NAME, syncDirty);
		}
	}	
	
	public boolean needsSavingAuthor() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_AUTHOR);
	}	
	
	/**
	 * Gets the map author.
	 *
	 * @return author map author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Sets the map author.
	 *
	 * @param author map author to set
	 */
	public void setAuthor(String author) {
		// Same change detection as setName.
		if (this.author != author) {
			if (null == this.author) {
				this.author = author;
				saveDirtyFlags.setFlag(FLAG_DIRTY_AUTHOR, true);
			}
			else if (false == this.author.equals(author)) {
				this.author = author;
				saveDirtyFlags.setFlag(FLAG_DIRTY_AUTHOR, true);
			}
		}
	}

	public boolean needsSavingNotes() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_NOTES);	
	}		
	
	/**
	 * Gets the map notes.
	 *
	 * @return notes map notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Sets the map notes.
	 *
	 * @param notes map notes to set
	 */
	public void setNotes(String notes) {
		// Notes whose trimmed text is "null" are stored as null and always set the save flag, even
		// if notes were already null.
		if ((null != notes) && (notes.trim().equals("null"))) {
			this.notes = null;
			saveDirtyFlags.setFlag(FLAG_DIRTY_NOTES, true);			
		}
		else if (this.notes != notes) {
			if (null == this.notes) {
				this.notes = notes;
				saveDirtyFlags.setFlag(FLAG_DIRTY_NOTES, true);
			}
			else if (false == this.notes.equals(notes)) {
				this.notes = notes;
				saveDirtyFlags.setFlag(FLAG_DIRTY_NOTES, true);
			}
		}
	}

	/**
	 * Sets the map notes.
	 *
	 * @param notes map notes to set
	 * @param syncDirty true if the sync dirty field should be updated
	 */
	public void setNotes(String notes, boolean syncDirty) {
		setNotes(notes);
		if (syncDirty) {
			setSyncDirtyFlag(FLAG_DIRTY_NOTES, syncDirty);
		}
	}

	/**
	 * Get the server time of the last change.
	 *
	 * @return time of object creation as a long
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set the server timestamp of the object creation.
	 *
	 * @param timestamp a long time the object was created
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Set the server timestamp of the object creation.
	 *
	 * @param timestamp a long time the object was created
	 * @param syncDirty true if the sync dirty field should be updated
	 */
	public void setTimestamp(long timestamp, boolean syncDirty) {
		setTimestamp(timestamp);
		// Unlike setName and setNotes, false here clears the timestamp sync flag. The one-argument
		// setTimestamp never sets a save flag.
		setSyncDirtyFlag(FLAG_DIRTY_TIMESTAMP, syncDirty);
	}

	/**
	 * Gets the filename for this map.
	 * 
	 * @return filename Filename on the device
	 */
	public String getFilename() {
		return filename;
	}
	
	public boolean needsSavingFilename() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_FILENAME);
	}	
	
	/**
	 * Set the filename
	 *
	 * @param fn filename
	 */
	public void setFilename(String fn) {
		// An equal filename changes nothing. Any other value, null included, replaces it and sets
		// the save flag.
		if (null != filename) {
			if (false == this.filename.equals(fn)) {
				this.filename = fn;
				saveDirtyFlags.setFlag(FLAG_DIRTY_FILENAME, true);
			}
		}
		else if (this.filename != fn) {
			if (null == this.filename) {
				this.filename = fn;
				saveDirtyFlags.setFlag(FLAG_DIRTY_FILENAME, true);
			}
		}
	}	

	/**
	 * Check if the object needs saving in local storage.
	 *
	 * @return true if any save dirty flag is set
	 */
	public boolean needsSavingToLocalStorage() {
		return saveDirtyFlags.getIntegerValue() != 0;
	}

	public void setSaveDirtyFlags(int f) {
		saveDirtyFlags = new Flags(f);
	}
	
	/**
	 * Resets every save flag; call only once local storage matches this object.
	 */
	public void onSavedToLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}
	
	public void onInflatedFromLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}
	
	public boolean needsSavingSyncDirtyFlags() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
	}
	
	public int getSaveDirtyFlags() {
		return saveDirtyFlags.getIntegerValue();
	}	
	
	
	/**
	 * Get the sync dirty state of the item. False means no data has changed
	 * while true means that data needs to be synchronized back to the server.
	 * Used to know when to send just dirty objects back to the server to
	 * minimize bandwidth.
	 *
	 * @return sync dirty state of the item
	 */
	public boolean getSyncDirtyFlag(int flag) {
		return syncDirtyFlags.getFlag(flag);
	}

	/**
	 * Set the sync dirty state of the map. False means no data has changed
	 * while true means that data needs to be synchronized back to the server.
	 * Used to know when to send just the dirty object back to the server to
	 * minimize bandwidth.
	 * Only when the flags change does the map get marked to have its
	 * flags saved.
	 *
	 * @param syncDirty a boolean value for the dirty sync state
	 */
	public void setSyncDirtyFlag(int flag, boolean syncDirty) {
		int previousValue = syncDirtyFlags.getIntegerValue();
		syncDirtyFlags.setFlag(flag, syncDirty);
		// The sync flags need a local save only when their value actually changes.
		if (previousValue != syncDirtyFlags.getIntegerValue()) {
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}

	
	/**
	 * Replaces all sync flags at once and sets their save flag unless the new value equals the old
	 * one.
	 */
	public void setSyncDirtyFlags(int f) {
		Flags previousSyncDirtyFlag = syncDirtyFlags;
		syncDirtyFlags = new Flags(f);
		
		if (previousSyncDirtyFlag != null && previousSyncDirtyFlag.getIntegerValue() == f) {
			//Value hasn't changed, so don't need to write to local storage
		}
		else {
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}
	
	public int getSyncDirtyFlags() {
		return syncDirtyFlags.getIntegerValue();
	}
	
	public boolean needsSavingFlags() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_FLAGS);
	}
	
	public boolean getFlag(int flag) {
		return flags.getFlag(flag);
	}
	
	public void setFlag(int flag, boolean flagValue) {
		int previousValue = flags.getIntegerValue();
		flags.setFlag(flag, flagValue);
		if (previousValue != flags.getIntegerValue()) {
			saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
		}		
	}
	
	
	/**
	 * Same rule as setSyncDirtyFlags, applied to the general flags.
	 */
	public void setFlags(int f) {
		
		Flags previousFlag = flags;
		flags = new Flags(f);
		
		if (previousFlag != null && previousFlag.getIntegerValue() == f) {
			//Value hasn't changed, so don't need to write to local storage
		}
		else {
			saveDirtyFlags.setFlag(FLAG_DIRTY_FLAGS, true);
		}		
	}
	
	public int getFlags() {
		return flags.getIntegerValue();
	}	
	
	/**
	 * Get the validity state of the item. False means the item has been
	 * marked as deleted on the server. True means the item is valid.
	 *
	 * @return validity state of the item
	 */
	public boolean isValid() {
		return this.valid;
	}

	/**
	 * Set the valid state of the map. False means the item has been
	 * marked as deleted on the server. True means the item is valid.
	 * The valid state will overwrite the local valid state of the map.
	 *
	 * @param valid a boolean value for the validity state
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}


	public void onUploadComplete() {
		// Clearing sync flags sets their save flag only if any were set. After an upload a pending
		// delete becomes deletedOnWeb, and that change is saved.
		setSyncDirtyFlags(0);				
		deletedOnWeb = toDelete;
		if (deletedOnWeb) {
			toDelete = false;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
		}
	}
	
	public void onDownloadComplete() {
		setSyncDirtyFlags(0);					
	}	
	
	/**
	 * Get an InputStream to the customMaps local storage file 
	 *
	 * @return InputStream to the custom maps local storage file
	 */
	public InputStream getInputStream() {
		// Returns null when filename is null or the file is missing or cannot be opened. The
		// caller must close a returned stream.
		InputStream input = null;
		if (null != filename) {
			try {
				File f = new File(filename);

				if (f.exists()) {
					input = new FileInputStream(f);
				}
			}
			catch (java.io.IOException e) {
			}
		}
		return input;
	}	
	
	/**
	 * Merge an external item with this item. The sync dirty fields will control
	 * which fields are actually merged based on whether or not they are marked
	 * as dirty or not.
	 *
	 * @param other the other item to merge into this item
	 */
	public void merge(CustomMap other) {
		Debug.debugWrite("CustomMap:: merging local version with server version sid " + this.serverId);	
		// The server id and a non-null GUID always come from other. The remaining fields are taken
		// only when their local sync flag is clear, so unsent local edits survive the merge.
		setServerId(other.getServerId());	
		if (other.getGUIDString() != null) {
			setGUIDString(other.getGUIDString());
		}
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_NAME))  {
			setName(other.getName());
		}
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_AUTHOR))  {
			setAuthor(other.getAuthor());
		}
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_NOTES))  {
			setNotes(other.getNotes());		
		}
		if(!syncDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP))  {
			setTimestamp(other.getTimestamp());
		}
	}

	/**
	 * Serializes only sync dirty data for a CustomMap object.
	 *
	 * @return an array of bytes representing a dirty CustomMap
	 * @throws IOException if the data stream cannot be created
	 */
	@Override
	public byte[] serialize(boolean fullSyncNeeded) throws IOException {
		Debug.debugWrite("CustomMap" + id + "-" + serverId + ".serialize > syncflags = " + this.getSyncDirtyFlags());
		Debug.debugWrite("CustomMap" + id + "-" + serverId + ".serialize > toDelete = " + toDelete );
		

		// Nothing is written unless a sync flag is set, a full sync is requested or a delete is
		// pending. Otherwise an empty array is returned.
		boolean serializeAnyFields = getSyncDirtyFlags() != 0 || fullSyncNeeded || toDelete ;
		if(serializeAnyFields){

			ObjectOutputStream baos = new ObjectOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				// Fields are written in a fixed order, each preceded by addField() when present or
				// addField(false) when absent. deserialize reads server id, name, author, notes,
				// timestamp and id in this same order, so both sides must change together.
				baos.startObject(Serialization.TYPE_CUSTOM_MAP);

				if(serverId>0){
					// A pending delete of a map the server knows sends the id negated, e.g. 42 as
					// -42. A full sync always sends the plain id.
					if (toDelete && !fullSyncNeeded) {
						Debug.debugWrite("CustomMap.serialize > serverId=" + -serverId);
						baos.addField();
						dos.writeInt(-serverId);//When we're deleting, write the serverId as negative
					}
					else {
						Debug.debugWrite("CustomMap.serialize > serverId=" + serverId);
						baos.addField();
						dos.writeInt(serverId);
					}
				}
				else{
					baos.addField(false); 
					// Marks the name when the server URL contains "vdev".
					String server = ConfigurationManager.serverUrl.get();
					if(server.indexOf("vdev")>=0){
						// This changes the stored name and sets its sync flag before the name
						// field is written, so the changed name is what gets sent and saved.
						String debugName = this.name + " from Android";
						this.setName(debugName, true);
					}
				}

				// These four getNextFlag calls share an index that the finally block resets, so
				// adding, removing or reordering one shifts which flag each field reads. When
				// fullSyncNeeded is true the call is skipped by the short circuit.
				boolean serializeName = fullSyncNeeded || (this.syncDirtyFlags.getNextFlag() && !toDelete);
				if(serializeName && name != null){
					Debug.debugWrite("CustomMap.serialize > name=" + name);
					baos.addField();
					dos.writeUTF(name);
				}
				else{
					baos.addField(false); 
				}

				boolean serializeAuthor = fullSyncNeeded || (this.syncDirtyFlags.getNextFlag() && !toDelete);
				if(serializeAuthor && author != null){
					Debug.debugWrite("CustomMap.serialize > author=" + author);
					baos.addField();
					dos.writeUTF(author);
				}
				else{
					baos.addField(false); 
				}

				boolean serializeNotes = fullSyncNeeded || (this.syncDirtyFlags.getNextFlag() && !toDelete);
				if(serializeNotes && notes != null){
					Debug.debugWrite("CustomMap.serialize > notes=" + notes);
					baos.addField();
					dos.writeUTF(notes);
				}
				else{
					baos.addField(false); 
				}

				boolean serializeTimestamp = fullSyncNeeded || (this.syncDirtyFlags.getNextFlag() && !toDelete);
				if(serializeTimestamp){
					Debug.debugWrite("CustomMap.serialize > timestamp=" + timestamp);
					baos.addField();
					int serializedTimestamp = Serialization.serializeTime(timestamp);
					dos.writeInt(serializedTimestamp);
				}
				else{
					baos.addField(false); 
				}

				// The local id is sent only on an incremental, non-delete sync that has dirty
				// flags and a stored local id.
				if(this.id!=UNINITIALIZED && !toDelete &&  !fullSyncNeeded && getSyncDirtyFlags() != 0){
					Debug.debugWrite("CustomMap.serialize > id=" + id);
					baos.addField();
					dos.writeInt(id);
				}
				else{
					baos.addField(false); 
				}
				
				//if this is new, we need to make the GUID
				boolean serializeGUID = fullSyncNeeded || 
						((getSyncDirtyFlags() != 0) && !toDelete && 
						serverId <= 0);
				if (serializeGUID) {
					baos.addField();
					// A GUID generated here also sets its save flag, so serializing can leave the
					// map needing a local save.
					if (GUIDString == null) {
						setGUIDString(UUID.randomUUID().toString());
					}
					dos.writeUTF(GUIDString);
				}
				else {
					baos.addField(false);
				}

				baos.endObject();
			}
			finally {
				// Runs even when a write fails, so the next serialize starts its flag reads from
				// the reset index.
				this.syncDirtyFlags.resetFlagIndex();
				dos.close();
				baos.close();
			}
			return baos.toByteArray();

		}
		else{
			return new byte[0];
		}
	}

	/**
	 * Deserializes a CustomMap object.
	 *
	 * @param dis the input stream to deserialize from
	 * @param fullSyncNeeded not used
	 * @return the deserialized CustomMap object
	 * @throws IOException if the data stream cannot be created
	 */
	public static CustomMap deserialize(ObjectInputStream dis, boolean fullSyncNeeded) throws IOException {
		CustomMap result;
		Log.i("CustomMap", "Start deserialize");

		result = new CustomMap();

		// Each field is read only if marked present, in the order serialize writes them. Absent
		// fields keep the defaults of a new CustomMap.
		dis.startReadingObject();
		//read the serverId
		if(dis.nextFieldPresent()){
			int serverId = dis.readInt();
			result.setServerId(serverId);
		}

		boolean done = false;

		// done is set at the end of the first pass, so the body runs once.
		while(!done){
			if(dis.nextFieldPresent()){
				String name = dis.readUTF();
				result.setName(name);
			}
			if(dis.nextFieldPresent()){
				String  author = dis.readUTF();
				result.setAuthor(author);
			}
			if(dis.nextFieldPresent()){
				String notes = dis.readUTF();
				result.setNotes(notes);
			}
			if(dis.nextFieldPresent()){
				int timestamp = dis.readInt();
				long longTimestamp = Serialization.deserializeTime(timestamp);
				result.setTimestamp(longTimestamp);
			}
			if(dis.nextFieldPresent()){
				int id = dis.readInt();
				result.setId(id);
			}
			done = true;
		}

		dis.doneReadingObject();
		// Skip any following objects of unknown type
		boolean muchMoreToRead = true;
		// Stops at the first object of a known type without consuming it, so the caller reads it
		// next.
		while(muchMoreToRead){
			boolean typeIsKnown = Serialization.isKnownType(dis.peek());
			if(typeIsKnown){
				muchMoreToRead = false;
			}
			else{
				dis.skipObject();
			}
		}
		Util.checkForLowMemory();

		return result;
	}

	/**
	 * Get the string representation of the customMap.
	 *
	 * @return string representation of the customMap
	 */
	public String toString(){
		return "CustomMap:"+
				"Name:"+ this.getName() +
				", Author: " +this.getAuthor()+
				", Notes:" +this.getNotes()+
				", Time:" +this.getTimestamp()+
				", ServerID:"+this.serverId;
	}

	/**
	 * Get a single line representation of the record in HTML format.
	 *
	 * @return string representation of the customMap in HTML format
	 */
	public String getSingleLineDisplayTextInHtmlFormat() {
		String name_tag = "<b>";
		String name_endtag = "</b>";
		StringBuffer singleLineDisplayText = new StringBuffer("");
		singleLineDisplayText.append(name_tag).append("Author").append(name_endtag).append(": ").append(this.getAuthor());
		singleLineDisplayText.append(" | ").append(name_tag).append("Notes").append(name_endtag).append(": ").append(this.getNotes());
		return singleLineDisplayText.toString();
	}


	/**
	 * The Class Metadata.
	 * 
	 *  Represents the metadata for a mbtile object
	 */
	public static class Metadata {

		/** The name. */
		private String name;

		/** The description. */
		private String description;

		/** The type. */
		private String type;

		/** The version. */
		private String version;

		/** The format. */
		private String format;

		/** The attribution. */
		private String attribution;

		/** The bounds. */
		private Float[] bounds;

		/** The center. */
		private Float[] center;

		/** The minzoom. */
		private int minzoom;

		/** The maxzoom. */
		private int maxzoom;

		/** 
		 * Creates a new <code>Metadata</code> object.  
		 *  
		 * @param metadata the metadata
		 */
		public Metadata(HashMap<String,Object> metadata) {
			name = (String)metadata.get("name");
			description = (String)metadata.get("description");
			type = (String)metadata.get("type");
			version = (String)metadata.get("version");
			format = (String)metadata.get("format");	
			attribution = (String)metadata.get("attribution");
			bounds = (Float[])metadata.get("bounds");
			center = (Float[])metadata.get("center");
			// Both zoom values are unboxed, so these keys must hold Integer values or this throws.
			// Missing string, bounds or center keys just leave null.
			minzoom = (Integer)metadata.get("minzoom");
			maxzoom = (Integer)metadata.get("maxzoom");
		}

		/**
		 * Sets the name.
		 *
		 * @param name the new name
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Gets the name.
		 *
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Gets the description.
		 *
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Sets the description.
		 *
		 * @param description the new description
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Gets the type.
		 *
		 * @return the type
		 */
		public String getType() {
			return type;
		}

		/**
		 * Sets the type.
		 *
		 * @param type the new type
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Gets the version.
		 *
		 * @return the version
		 */
		public String getVersion() {
			return version;
		}

		/**
		 * Sets the version.
		 *
		 * @param version the new version
		 */
		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * Gets the format.
		 *
		 * @return the format
		 */
		public String getFormat() {
			return format;
		}

		/**
		 * Sets the format.
		 *
		 * @param format the new format
		 */
		public void setFormat(String format) {
			this.format = format;
		}

		/**
		 * Gets the attribution.
		 *
		 * @return the attribution
		 */
		public String getAttribution() {
			return attribution;
		}

		/**
		 * Sets the attribution.
		 *
		 * @param attribution the new attribution
		 */
		public void setAttribution(String attribution) {
			this.attribution = attribution;
		}

		/**
		 * Gets the bounds.
		 *
		 * @return the bounds
		 */
		public Float[] getBounds() {
			return bounds;
		}

		/**
		 * Sets the bounds.
		 *
		 * @param bounds the new bounds
		 */
		public void setBounds(Float[] bounds) {
			this.bounds = bounds;
		}

		/**
		 * Gets the center.
		 *
		 * @return the center
		 */
		public Float[] getCenter() {
			return center;
		}

		/**
		 * Sets the center.
		 *
		 * @param center the new center
		 */
		public void setCenter(Float[] center) {
			this.center = center;
		}

		/**
		 * Gets the minzoom.
		 *
		 * @return the minzoom
		 */
		public int getMinzoom() {
			return minzoom;
		}

		/**
		 * Sets the minzoom.
		 *
		 * @param minzoom the new minzoom
		 */
		public void setMinzoom(int minzoom) {
			this.minzoom = minzoom;
		}

		/**
		 * Gets the maxzoom.
		 *
		 * @return the maxzoom
		 */
		public int getMaxzoom() {
			return maxzoom;
		}

		/**
		 * Sets the maxzoom.
		 *
		 * @param maxzoom the new maxzoom
		 */
		public void setMaxzoom(int maxzoom) {
			this.maxzoom = maxzoom;
		}

		/**
		 * Gets the GeoRegion from the GeoBounds.
		 *
		 * @return the GeoRegion
		 */
		public GeoRegion getGeoRegion() {
			GeoRegion bounds = null;
			// Null or fewer than four bound values gives null. The region takes the values at
			// indices 3, 1, 2 and 0, in that order.
			if (this.bounds != null && this.bounds.length >= 4) {
				bounds = new GeoRegion(
						this.bounds[3].floatValue(),
						this.bounds[1].floatValue(),
						this.bounds[2].floatValue(),
						this.bounds[0].floatValue()
						);
			}
			return bounds;			
		}
	}  
}
