/*
 * Holds a media item tied to a point of interest and tracks its changes in two bitsets:
 * saveDirtyFlags marks fields that differ from local storage, and syncDirtyFlags marks fields
 * still to be sent to the server. Change-checking setters raise save bits. serialize writes a
 * fixed sequence of optional fields, checking sync bits in order, and deserialize reads the same
 * sequence back. merge and serialize both step through syncDirtyFlags with getNextFlag and finish
 * with resetFlagIndex, so the walk position is state they share. Content comes from TripManager
 * for trip-manager paths and from the platform file provider otherwise.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Media implements Serializable{
    
    /**
     * Bit positions in saveDirtyFlags. serialize and merge read syncDirtyFlags one bit at a time
     * in this same field order, author through size.
     */
    private static final int FLAG_DIRTY_AUTHOR = 0;
    private static final int FLAG_DIRTY_TYPE = 1;
    private static final int FLAG_DIRTY_CONTENT_TYPE = 2;
    private static final int FLAG_DIRTY_COPYRIGHT = 3;
    private static final int FLAG_DIRTY_TIMESTAMP = 4;
    private static final int FLAG_DIRTY_FILENAME = 5;
    private static final int FLAG_DIRTY_SIZE = 6;
    private static final int FLAG_DIRTY_SERVER_ID = 7;

    /**
     * Bits 8 and 9 are used only in saveDirtyFlags, for the YouTube id and for changes to the sync
     * bitset itself.
     */
    private static final int FLAG_DIRTY_YOUTUBE_ID = 8;
    private static final int FLAG_DIRTY_SYNC_FLAGS = 9;
            
    /**
     * Looked up through ResourceManager when the class loads, so these values follow the resource
     * strings, while TYPE_OTHER is fixed.
     */
    public static final String TYPE_PHOTO = ResourceManager
	    .getString("photo");
    public static final String TYPE_VIDEO = ResourceManager
	    .getString("video");
    public static final String TYPE_AUDIO = ResourceManager
	    .getString("audio");
    public static final String TYPE_OTHER = "Other";

    public static final String IMAGE_SIZE_97x97 = "Size97x97";
    public static final String IMAGE_SIZE_69x54 = "Size69x54";
    public static final String IMAGE_SIZE_640x480 = "Size640x480";
    public static final String IMAGE_SIZE_48x48 = "Size48x48";
    public static final String IMAGE_SIZE_100x80 = "Size100x80";
    public static final String IMAGE_SIZE_32x32 = "Size32x32";
    public static final String IMAGE_SIZE_120x120 = "Size120x120";
    public static final String IMAGE_SIZE_265x180 = "Size265x180";

    /**
     * Server id meaning none has been assigned yet; serialize sends an id only when it is above 0.
     */
    public static final int UNINITIALIZED = -1;

    /**
     * getMediaContent and getInputStream look for this text inside the filename to decide whether
     * to read from TripManager.
     */
    public static final String FROM_TRIP_MANAGER = "tmanager";

    public static final String TOUT_MEDIA_STORE = "TOUT_MEDIA_STORE";

    private int serverId = UNINITIALIZED;
    /**
     * Key passed to TripManager.getMedia when the filename points at trip-manager media.
     */
    private int poi_id = -1;

    private String author;
    private String type;
    private String contentType;
    private String copyright;
    private long timestamp;
    private String filename;
    private String customMessage;
    private int size;
    private Flags syncDirtyFlags;
    private Flags saveDirtyFlags;
    /**
     * Public, so a direct assignment skips the save bit that setYouTubeMediaID raises.
     */
    public String youTubeMediaID;

    /**
     * Marks a pending server deletion: serialize then sends the negated server id and no other
     * field, and onUploadComplete clears the mark.
     */
    private boolean toDelete;

    /**
     * Integer.MAX_VALUE sets save bits 0 to 30, so a new object reports needsSavingToLocalStorage
     * until onSavedToLocalStorage or onInflatedFromLocalStorage clears them.
     */
    public Media() {
        syncDirtyFlags = new Flags();
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }

    public Media(String type) {
        this.type = type;
        syncDirtyFlags = new Flags();
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }

    /**
     * Unlike the other constructors, this one also sets every sync bit, so the first incremental
     * serialize sends every non-null field.
     */
    public Media(String filename, String type) {
        this.type = type;
        this.filename = filename;
        this.syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }

    /**
     * Returns the object to the state of unsent new media: all save and sync bits set, no server
     * id and no deletion mark, so the next serialize writes its fields without an id.
     */
    public void makeThisNewMedia() {
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        serverId = UNINITIALIZED;
        toDelete = false;
    }

    /**
     * True while any save bit is set, whichever field raised it.
     */
    public boolean needsSavingToLocalStorage() {
        return saveDirtyFlags.getIntegerValue() != 0;
    }

    public void onSavedToLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }

    public void onInflatedFromLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * Raises the save bit only when the id actually changes; setting the same value again leaves
     * the bit as it was.
     */
    public void setServerId(int serverId) {
        if (this.serverId != serverId) {
            this.serverId = serverId;
            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }

    public boolean needsSavingAuthor() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_AUTHOR);
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        if (this.author != author && !(this.author != null && this.author.equals(author))) {
            this.author = author;
            saveDirtyFlags.setFlag(FLAG_DIRTY_AUTHOR, true);
        }
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        if (this.contentType != contentType && !(this.contentType != null && this.contentType.equals(contentType))) {
            this.contentType = contentType;
            saveDirtyFlags.setFlag(FLAG_DIRTY_CONTENT_TYPE, true);
        }
    }

    public boolean needsSavingContentType() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_CONTENT_TYPE);
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean needsSavingCopyright() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_COPYRIGHT);
    }

    public void setCopyright(String copyright) {
        if (this.copyright != copyright && !(this.copyright != null && this.copyright.equals(copyright))) {
            this.copyright = copyright;
            saveDirtyFlags.setFlag(FLAG_DIRTY_COPYRIGHT, true);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Unlike the change-checking setters, this raises no save bit; setSize and setType work the
     * same way.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFilename() {
        return filename;
    }

    public boolean needsSavingFilename() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_FILENAME);
    }

    public void setFilename(String filename) {
        if (this.filename != filename && !(this.filename != null && this.filename.equals(filename))) {
            this.filename = filename;
            saveDirtyFlags.setFlag(FLAG_DIRTY_FILENAME, true);
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setPoiId(int poi_id) {
        this.poi_id = poi_id;
    }

    /**
     * Returns the whole content as bytes, or null when filename is null or reading fails, because
     * IOException and NumberFormatException are caught and dropped. A filename containing tmanager
     * reads the TripManager stream for poi_id in 1024-byte chunks and closes it in finally; any
     * other name is fetched through the platform provider.
     */
    public byte[] getMediaContent() {
        byte[] mediaContent = null;
        if ((null != this.filename)) {
            String directory;
            try {
                directory = this.filename;
                if (directory.indexOf("tmanager") != -1) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte buffer[] = new byte[1024];
                    InputStream fileIS = TripManager.getInstance().getMedia(
                            poi_id);
                    int bytesReadNumber;
                    try {
                        while ((bytesReadNumber = fileIS.read(buffer, 0,
                                buffer.length)) != -1) {
                            bo.write(buffer, 0, bytesReadNumber);
                        }
                    } finally {
                        fileIS.close();
                    }
                    mediaContent = bo.toByteArray();
                } else {
                    mediaContent = Application.getPlatformProvider()
                            .getFile(this.filename);
                }
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            }
        }
        return mediaContent;
    }
    
    	/**
    	 * Uses the same source choice as getMediaContent but returns the open stream without
    	 * reading it, so the caller must close it. Returns null on a null filename or an
    	 * IOException.
    	 */
    	public InputStream getInputStream() {
		InputStream mediaContent = null;
		if ((null != this.filename)) {
			String directory;

			try {
				directory = this.filename;
				if (directory.indexOf("tmanager") != -1) {
					mediaContent = TripManager.getInstance().getMedia(poi_id);
				} else {
					mediaContent = Application.getPlatformProvider()
							.getFileAsInputStream(this.filename, type);
				}
			} catch (IOException e) {
			}
		}
		return mediaContent;
	}


    public boolean getSyncDirtyFlag(int flag) {
        return syncDirtyFlags.getFlag(flag);
    }

    /**
     * Compares the bitset's integer value before and after the change, so setting a bit to the
     * value it already has does not raise the save bit.
     */
    public void setSyncDirtyFlag(int flag, boolean value) {
        int oldVal = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(flag, value);
        if (oldVal != syncDirtyFlags.getIntegerValue()) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_FLAGS, true);
        }
    }

    /**
     * Replaces the whole sync bitset. The save bit is raised only when there was no old set or its
     * value differs from bitMask, so setSyncDirtyFlags(0) on an already clear set leaves nothing
     * new to save.
     */
    public void setSyncDirtyFlags(int bitMask) {
        Flags oldFlags = syncDirtyFlags;
        syncDirtyFlags = new Flags(bitMask);
        if (oldFlags == null || oldFlags.getIntegerValue() != bitMask) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_FLAGS, true);
        }
    }

    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_FLAGS);
    }

    public int getSyncDirtyFlags() {
        return syncDirtyFlags.getIntegerValue();
    }

    /**
     * Clears every sync bit and the deletion mark; if any sync bit had been set, the sync-flags
     * save bit goes up so the cleared state reaches local storage.
     */
    public void onUploadComplete() {
        setSyncDirtyFlags(0);
        toDelete = false;
    }

    public void onDownloadComplete() {
        setSyncDirtyFlags(0);
    }

    public void merge(Media serverVersion) {
        Debug.debugWrite("Media:: merging local version with server version sid "
                + this.serverId);
        try {
            if (!syncDirtyFlags.getNextFlag()) {
                setAuthor(serverVersion.getAuthor());
            }

            // type and content type are not taken from the server version
            syncDirtyFlags.getNextFlag();

            syncDirtyFlags.getNextFlag();

            if (!syncDirtyFlags.getNextFlag()) {
                setCopyright(serverVersion.getCopyright());
            }

            if (!syncDirtyFlags.getNextFlag()) {
                setTimestamp(serverVersion.getTimestamp());
            }

            syncDirtyFlags.getNextFlag();
        } finally {
            syncDirtyFlags.resetFlagIndex();
        }
    }

    public byte[] serialize(boolean fullSync) throws IOException {
        Debug.debugWrite("Media sid" + this.serverId + ".serialize > syncflags = "
                + getSyncDirtyFlags());
        boolean shouldSerialize = fullSync || getSyncDirtyFlags() != 0
                || toDelete;

        if (shouldSerialize) {

            ObjectOutputStream oos = new ObjectOutputStream();
            DataOutputStream dos = new DataOutputStream(oos);
            try {
                oos.startObject(Serialization.TYPE_MEDIA);

                if (serverId > 0) {
                    // A deletion in an incremental sync sends the id negated, so 42 becomes -42; a
                    // full sync sends the plain id even when deletion is marked.
                    if (toDelete && !fullSync) {

                        Debug.debugWrite("Media.serialize > serverId="
                                + -serverId);
                        oos.addField();
                        dos.writeInt(-serverId);
                    } else {
                        Debug.debugWrite("Media.serialize > serverId="
                                + serverId);
                        oos.addField();
                        dos.writeInt(serverId);
                    }
                } else {
                    // An id of 0 or less, UNINITIALIZED included, is sent as absent.
                    oos.addField(false);
                }

                // On a full sync the || short-circuits and getNextFlag is not called, so the walk
                // index does not move; this does no harm because every field is then chosen by
                // fullSync alone, and finally resets the index. When toDelete is set in an
                // incremental sync, this field and every later one are written as absent.
                boolean authorDirty = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (author != null && authorDirty) {
                    Debug.debugWrite("Media.serialize > author=" + author);
                    oos.addField();
                    dos.writeUTF(author);
                } else {
                    oos.addField(false);
                }

                shouldSerialize = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (type != null && shouldSerialize) {
                    Debug.debugWrite("Media.serialize > type=" + type);
                    oos.addField();
                    dos.writeUTF(type);
                } else {
                    oos.addField(false);
                }
                
                boolean contentTypeDirty = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (contentType != null && contentTypeDirty) {
                    Debug.debugWrite("Media.serialize > contentType="
                            + contentType);
                    oos.addField();
                    dos.writeUTF(contentType);
                } else {
                    oos.addField(false);
                }

                boolean copyrightDirty = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (copyright != null && copyrightDirty) {
                    Debug.debugWrite("Media.serialize > copyright="
                            + copyright);
                    oos.addField();
                    dos.writeUTF(copyright);
                } else {
                    oos.addField(false);
                }

                // Timestamp has no null case, so when selected it is written, converted to an int
                // by Serialization.serializeTime.
                shouldSerialize = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (shouldSerialize) {
                    Debug.debugWrite("Media.serialize > timestamp=" + timestamp);
                    oos.addField();
                    dos.writeInt(Serialization.serializeTime(timestamp));
                } else {
                    oos.addField(false);
                }

                boolean filenameDirty = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (filename != null && filenameDirty) {
                    Debug.debugWrite("Media.serialize > filename=" + filename);
                    oos.addField();
                    dos.writeUTF(filename);
                } else {
                    oos.addField(false);
                }

                shouldSerialize = fullSync
                        || (syncDirtyFlags.getNextFlag() && !toDelete);
                if (shouldSerialize) {
                    Debug.debugWrite("Media.serialize > size=" + size);
                    oos.addField();
                    dos.writeInt(size);
                } else {
                    oos.addField(false);
                }
                // the YouTube id is only written on a full sync
                if(fullSync){                  	
                	// The presence marker is written even when the id is null, so a full sync
                	// always writes nine field markers.
                	oos.addField(youTubeMediaID != null);
                	if(youTubeMediaID != null){
                   dos.writeUTF(youTubeMediaID);
                	}
                }

                oos.endObject();
            } finally {
                // The reset runs even if a write throws, so a failed serialize does not leave the
                // next walk partway through.
                syncDirtyFlags.resetFlagIndex();
                dos.close();
                oos.close();
            }
            return oos.toByteArray();
        } else {
            return new byte[0];
        }
    }

    /**
     * Reads the nine optional fields in serialize's order through the setters. The new Media
     * starts with every save bit set, so the result needs saving whichever fields were present.
     * The filename is always read to keep the stream aligned, but it is kept only when
     * shouldSetFilepath is true or the platform is not Android.
     */
    public static Media deserialize(ObjectInputStream ois,
            boolean shouldSetFilepath) throws IOException {
        Media media = new Media();
        ois.startReadingObject();

        if (ois.nextFieldPresent()) {
            media.setServerId(ois.readInt());
        }

        if (ois.nextFieldPresent()) {
            media.setAuthor(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            media.setType(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            media.setContentType(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            media.setCopyright(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            media.setTimestamp(Serialization.deserializeTime(ois.readInt()));
        }

        if (ois.nextFieldPresent()) {
            String readFilename = ois.readUTF();
            if (shouldSetFilepath || !ConfigurationManager.isAndroid.get()) {
                media.setFilename(readFilename);
            }
        }

        if (ois.nextFieldPresent()) {
            media.setSize(ois.readInt());
        }
        
        if(ois.nextFieldPresent()){
        	media.setYouTubeMediaID(ois.readUTF());
        }

        ois.doneReadingObject();

        // skip any trailing objects of unknown type
        boolean found = false;
        // After the media object, objects whose type Serialization does not recognise are skipped
        // one at a time until an object of a known type comes next; the stream is left positioned
        // on that object.
        while (!found) {
            if (!Serialization.isKnownType(ois.peek())) {
                ois.skipObject();
            } else {
                found = true;
            }
        }

        Util.checkForLowMemory();

        return media;
    }

	public boolean needsSavingYouTubeId() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_YOUTUBE_ID);
	}

	public String getYouTubeMediaID() {
		return youTubeMediaID;
	}

	/**
	 * Raises bit 8, which needsSavingYouTubeId reports; deserialize calls this only when a ninth
	 * field is present.
	 */
	public void setYouTubeMediaID(String youTubeMediaID) {
		if (this.youTubeMediaID != youTubeMediaID && !(this.youTubeMediaID != null && this.youTubeMediaID.equals(youTubeMediaID))) {
            this.youTubeMediaID = youTubeMediaID;
            saveDirtyFlags.setFlag(FLAG_DIRTY_YOUTUBE_ID, true);
        }
	}
}
