package com.welvavex.mobile.util;

/**
 * Utility class for performing functions on individual bit flags within an integer value. 
 * This general implementation operates on 31 flags, ranging from flag 0 to flag 30, 
 * with 1 ('true' value) representing the flag being ON, 0 ('false' value) representing the flag being OFF
 */
public class Flags {
	/**
	 * The maximum value an integer can be that still gives the 'true' return value when getFlag() is called for any valid flag.
	 */
	public static final int ALL_FLAGS_ON = 0x7FFFFFFF;
	/**
	 * The value for which all flags will give 'false' return values when getFlag() is called.
	 */
	public static final int ALL_FLAGS_OFF = 0;
	
	private int flags;
	/**
	 * A cursor shared by getNextFlag and setNextFlag, so interleaving them advances the same
	 * position.
	 */
	private int flagIndex;
	/**
	 * Initializes this class to keep track of the flags for {@code flagsToTrack}.
	 * @param flagsToTrack The flags for which to store and manipulate the state.
	 */
	public Flags(int flagsToTrack) {
		flags = flagsToTrack;
		flagIndex = 0;
	}
	/**
	 * Creates the instance starting with all the flags in the OFF state (the value of the flags
	 * is as if each setflag had been called with 'false' value).
	 */
	public Flags() {
		this(ALL_FLAGS_OFF);
	}
	/**
	 * Gets the integer value representing the current state of each flag to which this class instance is currently tracking.
	 * @return The current integer value representing the collective state of each flag that this class instance is currently managing.
	 */
	public int getIntegerValue() {
		return this.flags;
	}
	/**
	 * Gets a boolean value representing the state of the flag at {@code flagIndex} for the current flags that this instance manages.
	 * @param flagIndex The flag for which to get the state (its value to get).
	 * @return The value of the flag at {@code flagIndex}.
	 */
	public boolean getFlag(int flagIndex) {
		boolean flagValue = false;
		// Only 31 flags are able to be represented currently (and 31 flags are index starting at 0)
		if (flagIndex >= 0 && flagIndex <= 30) {
			// The mask is 2 to the power flagIndex. Index 0 gives 1 and index 30 gives 0x40000000.
			// Bit 31 (the sign bit) is never used, which is why ALL_FLAGS_ON is 0x7FFFFFFF.
			int flagBitMask = (int) MathUtil.pow(2.0, flagIndex);
			flagValue = ((this.flags & flagBitMask) == flagBitMask);
		}
		return flagValue;
	}
    /**
     * Convenience method for getting the next consecutive flag value that wasn't already explicitly returned.
     * @return The next consecutive flag value that wasn't already explicitly returned
     */
    public boolean getNextFlag() {
		boolean nextFlag = this.getFlag(flagIndex);
		// The cursor keeps growing past 30. After 31 calls, further calls return false until
		// resetFlagIndex.
		flagIndex++;
		return nextFlag;
	}
	/**
	 * Sets the value represented by the flag at {@code flagIndex} to the value specified in {@code setAsTrue} (either true or false).
	 * @param flagIndex The flag whose value is being set.
	 * @param setAsTrue The value ({@code true} or {@code false}) to which to set this flag.
	 */
	public void setFlag(int flagIndex, boolean setAsTrue) {
		// Only 31 flags are able to be represented currently (and 31 flags are indexed starting at 0)
		if (flagIndex >= 0 && flagIndex <= 30) {
			// An index outside 0-30 is ignored silently, and the flags stay unchanged.
			int flagBitMask = (int) MathUtil.pow(2.0, flagIndex);
			if (setAsTrue) {
				// Set flag bit to 1
				this.flags = this.flags | flagBitMask;
			} else {
				// Set flag bit to 0
				this.flags = this.flags & ~flagBitMask;
			}
		}
	}
    /**
     * Convenience method for setting the next consecutive flag value not explicitly manipulated.
     * @param setAsTrue
     */
    public void setNextFlag(boolean setAsTrue) {
        setFlag(flagIndex, setAsTrue);
        // Past index 30 the writes are ignored, but the cursor still advances.
        flagIndex++;
    }
    /**
     * Convenience method to reset the index into the integer value for the next flag that can be retrieved or set.
     */
    public void resetFlagIndex() {
        flagIndex = 0;
    }
}
