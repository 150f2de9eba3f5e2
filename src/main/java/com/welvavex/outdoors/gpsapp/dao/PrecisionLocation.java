/*
 * Keeps a position fix (latitude, longitude, accuracy and a positioning mode) together with two
 * bit sets that record which fields changed: one for saving to local storage and one for syncing.
 * Each setter writes only on a real change, then sets the save bit and, when asked, the sync bit.
 * A change in the sync bits in turn sets a save bit, so the sync state is persisted too. merge
 * takes another location's values only for fields with no pending local sync change. serialize and
 * deserialize use the field-by-field object stream, with accuracy omitted when NaN.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

public class PrecisionLocation implements Serializable {
	double latitude;
	double longitude;
	double accuracy = 0;
	Mode mode = Mode.UNKNOWN;
	private Flags saveDirtyFlags;
	private Flags syncDirtyFlags;
	/**
	 * Bit positions shared by both flag sets; bit 4 is only used in the save flags, to mark that
	 * the sync flags themselves must be saved.
	 */
	private static final int FLAG_DIRTY_LAT = 0;
	private static final int FLAG_DIRTY_LON = 1;
	private static final int FLAG_DIRTY_ACCURACY = 2;
	private static final int FLAG_DIRTY_MODE = 3;
	private static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = 4;

	/**
	 * A saved location starts with no sync bits set, while a new one starts with all 31 low bits
	 * set, so every field is pending sync; the save bits start fully set in both cases.
	 */
	public PrecisionLocation(double latitude, double longitude, int mode, double accuracy, boolean saved) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		// Runs before either Flags object exists, so the null checks in the flag setters make this
		// call only assign the mode; both flag sets are filled in just below.
		setMode(mode, !saved);
		this.saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		this.syncDirtyFlags = new Flags(saved ? 0 : Integer.MAX_VALUE);
	}	

	/**
	 * Leaves latitude, longitude and accuracy at 0 and mode at UNKNOWN; deserialize builds its
	 * result through this constructor with saved true.
	 */
	public PrecisionLocation(boolean saved) {
		super();
		this.saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		this.syncDirtyFlags = new Flags(saved ? 0 : Integer.MAX_VALUE);
	}

	/**
	 * Local edits not yet synced win: for each field whose sync bit is clear, the other value is
	 * copied without setting sync bits, though a real change still sets the save bit. E.g. with
	 * only the latitude bit set, this keeps its latitude and takes the other's longitude, accuracy
	 * and mode.
	 */
	public void merge(PrecisionLocation other) {
		if(!this.syncDirtyFlags.getFlag(FLAG_DIRTY_LAT))
			this.setLatitude(other.latitude, false);
		
		if(!this.syncDirtyFlags.getFlag(FLAG_DIRTY_LON))
			this.setLongitude(other.longitude, false);
		
		if(!this.syncDirtyFlags.getFlag(FLAG_DIRTY_ACCURACY))
			this.setAccuracy(other.accuracy, false);
		
		if(!this.syncDirtyFlags.getFlag(FLAG_DIRTY_MODE))
			this.setMode(other.mode, false);
	}
	
	public boolean getSyncDirtyFlag(int fieldFlagId) {
		return syncDirtyFlags.getFlag(fieldFlagId);
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags.getIntegerValue();
	}

	/**
	 * Compares the whole flag word before and after, so setting a bit that is already set does not
	 * mark bit 4 of the save flags.
	 */
	public void setSyncDirtyFlag(int fieldFlagId, boolean value){
		if(syncDirtyFlags != null){
			int oldFlags = syncDirtyFlags.getIntegerValue();
			syncDirtyFlags.setFlag(fieldFlagId, value);
			int newFlags = syncDirtyFlags.getIntegerValue();
			
			if(oldFlags != newFlags){
				saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
			}
		}
	}

	/**
	 * Replaces the sync flags with a new Flags object and marks bit 4 of the save flags only when
	 * the value differs; e.g. going from 5 (latitude and accuracy pending) to 0 marks it, going
	 * from 0 to 0 does not.
	 */
	public void setSyncDirtyFlags(int flags){
		Flags oldFlags = syncDirtyFlags;
		syncDirtyFlags = new Flags(flags);

		if((oldFlags == null) || (oldFlags.getIntegerValue() != flags)){
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}

	public void markAsSynced() {
		setSyncDirtyFlags(0);
	}

	/**
	 * Marks every field as pending sync, including bit positions this class does not use.
	 */
	public void markAsToFullySync() {
		setSyncDirtyFlags(Integer.MAX_VALUE);
	}

	/**
	 * True while any save bit is set, including bit 4 when only the sync flags changed.
	 */
	public boolean needsSavingToLocalStorage() {
		return saveDirtyFlags.getIntegerValue() != 0;
	}

	/**
	 * Both storage callbacks clear all save bits but leave the sync bits as they are.
	 */
	public void onSavedToLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}

	public void onInflatedFromLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}

	public void setSaveDirtyFlag(int fieldFlagId, boolean value){
		if(saveDirtyFlags != null){
			saveDirtyFlags.setFlag(fieldFlagId, value);
		}
	}
	
	public boolean needsSavingLat() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_LAT);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude, boolean setSync) {
		if(this.latitude != latitude){
			this.latitude = latitude;
			setSaveDirtyFlag(FLAG_DIRTY_LAT, true);
			if(setSync){
				setSyncDirtyFlag(FLAG_DIRTY_LAT, true);
			}
		}
	}

	public boolean needsSavingLon() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_LON);
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude, boolean setSync) {
		if(this.longitude != longitude){
			this.longitude = longitude;
			setSaveDirtyFlag(FLAG_DIRTY_LON, true);
			if(setSync){
				setSyncDirtyFlag(FLAG_DIRTY_LON, true);
			}
		}
	}

	public boolean needsSavingAccuracy() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_ACCURACY);
	}

	public double getAccuracy() {
		return accuracy;
	}
	
	/**
	 * Treats both NaN and 0 as no accuracy; deserialize leaves 0 when the stream omits accuracy,
	 * so an omitted value reads the same way.
	 */
	public boolean hasAccuracy(){
		return !Double.isNaN(accuracy) && (accuracy != 0);
	}

	/**
	 * A change to or from NaN counts as a change, so the save bit is set in that case too.
	 */
	public void setAccuracy(double accuracy, boolean setSync) {
		if( (Double.isNaN(accuracy) && !Double.isNaN(this.accuracy)) ||
			(Double.isNaN(this.accuracy) && !Double.isNaN(accuracy)) ||
			this.accuracy != accuracy){
			
			this.accuracy = accuracy;
			setSaveDirtyFlag(FLAG_DIRTY_ACCURACY, true);
			if(setSync){
				setSyncDirtyFlag(FLAG_DIRTY_ACCURACY, true);
			}
		}
	}

	public boolean needsSavingMode() {
		return saveDirtyFlags.getFlag(FLAG_DIRTY_MODE);
	}

	public int getMode() {
		return mode.getIntValue();
	}

	public String getModeString() {
		return mode.toString();
	}

	/**
	 * Modes are compared by their int codes, and a change to or from null also counts.
	 */
	public void setMode(Mode mode, boolean setSync) {
		if( (this.mode == null && mode != null) ||
			(this.mode != null && mode == null) ||
			(this.mode != null && this.mode.getIntValue() != mode.getIntValue()) ) {
			
			this.mode = mode;
			setSaveDirtyFlag(FLAG_DIRTY_MODE, true);
			if(setSync){
				setSyncDirtyFlag(FLAG_DIRTY_MODE, true);
			}
		}
	}
	
	/**
	 * Codes are unique, so at most one mode matches; a code with no match leaves the mode
	 * unchanged and sets no bits, unlike getModeForValue, which falls back to UNKNOWN.
	 */
	public void setMode(int mode, boolean setSync){
		for (Mode m : Mode.values()) {
			if(m.getIntValue() == mode)
				setMode(m, setSync);
		}
	}

	public static Mode getModeForValue(int mode){
		for (Mode m : Mode.values()) {
			if(m.getIntValue() == mode){
				return m;
			}
		}
		return Mode.UNKNOWN;
	}

	/**
	 * Any mode other than UNKNOWN and MANUAL counts, e.g. SBAS with code 1 or RTK_FIXED with code
	 * 4.
	 */
	public boolean isHighPrecision(){
		return (getMode() != Mode.UNKNOWN.getIntValue()) &&
				(getMode() != Mode.MANUAL.getIntValue());
	}

	public boolean isManual(){
		return (getMode() == Mode.MANUAL.getIntValue());
	}

	public boolean isModeAvailable(){
		return (getMode() != Mode.UNKNOWN.getIntValue());
	}

	/**
	 * Writes four fields in the fixed order that deserialize reads back: latitude, longitude,
	 * accuracy and mode code. A NaN accuracy is written as an absent field, so the mode still sits
	 * in the fourth position.
	 */
	@Override
	public byte[] serialize(boolean isFullObjectSystem) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);

		try {
			oos.startObject(Serialization.TYPE_PRECISION_LOCATION);
			oos.addField();
			dos.writeDouble(latitude);
			oos.addField();
			dos.writeDouble(longitude);
			Debug.debugWrite("PrecisionLocation.serialize > latitude, longitude: "+ latitude + ", " + longitude);
			if(Double.isNaN(accuracy) == false){
				oos.addField();
				dos.writeDouble(accuracy);
				Debug.debugWrite("PrecisionLocation.serialize > accuracy: "+ accuracy);
			}else{
				oos.addField(false);
			}
			oos.addField();
			dos.writeInt(mode.getIntValue());
			Debug.debugWrite("PrecisionLocation.serialize > mode: "+ mode.name);
		
			oos.endObject();
		} finally {
			dos.close();
			oos.close();
		}

		return oos.toByteArray();
	}

	/**
	 * The result is built as saved, so no sync bits are set, and the setters are called with
	 * false; all save bits stay set from the constructor. An unmatched mode code keeps UNKNOWN.
	 */
	public static PrecisionLocation deserialize(ObjectInputStream ois) throws IOException {
		boolean done = false;
		PrecisionLocation location = new PrecisionLocation(true);
		ois.startReadingObject();

		if(ois.nextFieldPresent()){
			location.setLatitude(ois.readDouble(), false);
		}
		if(ois.nextFieldPresent())
			location.setLongitude(ois.readDouble(), false);
		if(ois.nextFieldPresent())
			location.setAccuracy(ois.readDouble(), false);
		if(ois.nextFieldPresent())
			location.setMode(ois.readInt(), false);

		ois.doneReadingObject();

		// Skip unknown trailing objects until a known type follows
        while(!done) {
    		// The test uses only peek, so the known object that ends the loop is left for the
    		// caller to read.
    		if(Serialization.isKnownType(ois.peek())) {
    			done = true;
    		} else {
    			ois.skipObject();
    		}
        }

		return location;
	}
	
	/**
	 * The int codes are what serialize writes and what reading matches against, while toString
	 * gives the display name returned by getModeString.
	 */
	public enum Mode {
		MANUAL("Manual", -2),
		UNKNOWN("Unknown", -1),
		STANDALONE_GPS("Stand-alone GPS", 0),
		SBAS("SBAS", 1),
		A_GPS("AGPS", 2),
		DGPS("DGPS", 3),
		RTK_FIXED("RTK Fixed", 4),
		RTK_FLOAT("RTK Float", 5),
		RTX("RTX", 6); 

		private Mode(String name, int value){ this.name = name; this.value = value; }
		private String name;
		private int value;
		public int getIntValue(){ return value; }
		public String toString() { return name; }
	}
}
