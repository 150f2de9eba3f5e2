package com.welvavex.util.platlib;

/**
 * Access to a pre-generated points file through the native platlib library.
 */
public class PreGeneratedPointsFile {
    // native reference of the opened file, zero while not open
    long blobRefNumber;
    private boolean hasAccess;
    private boolean isOldData;
    private long modifiedDate;
    public String pointsFilename;
    public String placeCode; ///< cached NameValueBlobHeader.placeCode
    public String quadkeyPrefix; ///< cached NameValueBlobHeader.quadKeyPrefix

    /**
     * nativeInit runs once right after loading, before any instance can be opened.
     */
    static
    {
        System.loadLibrary("platlib");
        nativeInit();
    }

    public PreGeneratedPointsFile(String pointsFilename) {
        this.pointsFilename = pointsFilename;
    }

    /**
     * Open the points file.
     *
     * @return true if succeeded, false if failed
     */
    public boolean open() {
        // Zero means the open failed. Every method below tries to open again while the reference
        // is zero.
        blobRefNumber = _open(pointsFilename);
        return blobRefNumber != 0;
    }

    /**
     * Close the points file.
     */
    public void close() {
        // Before open, or a second time, no native call is made. The reference is always reset to
        // zero.
        if (blobRefNumber != 0)
            _close(blobRefNumber);
        blobRefNumber = 0;
    }

    /**
     * Get header information, opening the file if needed.
     *
     * @return the header returned by the native library
     */
    public NameValueBlobHeader getHeaderInfo() {
        // If the open fails, the native call receives zero as the reference.
        if (blobRefNumber == 0)
            open();

        return _getHeaderInfo(blobRefNumber);
    }

    /**
     * Get the place code, cached from the header.
     *
     * @return the place code of the file.
     */
    public String getPlaceCode() {
        // The first non-null place code is kept for the life of this object, even across close and
        // reopen. A null header leaves it null, so the next call reads the header again.
        if (this.placeCode != null)
            return this.placeCode;

        if (blobRefNumber == 0)
            open();

        NameValueBlobHeader header = _getHeaderInfo(blobRefNumber);
        if (header != null)
            this.placeCode = header.placeCode;

        return this.placeCode;
    }

    public boolean hasAccess() {
        return hasAccess;
    }

    public void setAccess(boolean hasAccess) {
        this.hasAccess = hasAccess;
    }

    public boolean isOldData() {
        return isOldData;
    }

    public void setOldData(boolean oldData) {
        isOldData = oldData;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long mt) {
        this.modifiedDate = mt;
    }

    /**
     * Only opens the file if it is not open yet.
     */
    public void debugging(boolean bString) {
        if (blobRefNumber == 0)
            open();
    }

    /**
     * Look up the points list for a quadKey.
     */
    public LookupPointListResult lookupPointListForQuadKey(String quadKeyWithoutDocumentPrefix) {
        if (blobRefNumber == 0)
            open();

        return _lookupPointListForQuadKey(blobRefNumber,
                quadKeyWithoutDocumentPrefix);
    }

    /**
     * Return the <code>LookupPointListResult</code> entries of the next quad level after the given one.
     */

    public LookupPointListResult[] nextQuadLevelAfter(LookupPointListResult p) {
        if (blobRefNumber == 0)
            open();

        LookupPointListResult[] result = _nextQuadLevelAfter(blobRefNumber, p);
        return result;
    }

    /**
     * Extract NameValue metadata tuples for a marker.
     */
    public NameValue[] extractNameValueForMarkerRefNumber(long markerReferenceNumber) {
        if (blobRefNumber == 0)
            open();

        NameValue[] theValue = _extractDisplayInstructionsForContext(
                blobRefNumber,
                markerReferenceNumber,
                0);

        return theValue;
    }

    public NameValueMarkerAttributes unpackNameValueLayerMarker(long reference) {
        if (blobRefNumber == 0)
            open();

        NameValueMarkerAttributes unpackedMarker = new NameValueMarkerAttributes();
        // The native call fills the new object's fields. Its return value then replaces whatever
        // it set in nextMarkerRef.
        unpackedMarker.nextMarkerRef = _unpackNameValueLayerMarker(blobRefNumber, reference, unpackedMarker);
        return unpackedMarker;
    }

    public String getQuadKeyPrefix() {
        // Cached the same way as getPlaceCode. Each of the two reads the header on its own.
        if (this.quadkeyPrefix != null)
            return this.quadkeyPrefix;

        if (blobRefNumber == 0)
            open();

        NameValueBlobHeader header = _getHeaderInfo(blobRefNumber);
        if (header != null)
            this.quadkeyPrefix = header.quadKeyPrefix;

        return this.quadkeyPrefix;
    }

    /**
     * Open a points file.
     *
     * @return the points file reference, or zero if failed
     */
    public static native long _open(String gpkgPath);

    /**
     * Close a points file.
     *
     * @param gpkgRef reference returned by {@link #_open(String)}
     */
    public static native void _close(long gpkgRef);


    /**
     * Get the header of a points file.
     */
    public static native NameValueBlobHeader _getHeaderInfo(long gpkgRef);

    /**
     * Look up the points list for a quadKey.
     */
    public static native LookupPointListResult _lookupPointListForQuadKey(long gpkgRef, String quadKey);

    /**
     * Return the point lists of the next quad level after the given one.
     */
    public static native LookupPointListResult[] _nextQuadLevelAfter(long gpkgRef, LookupPointListResult quadkey_level);

    /**
     * Extract name-value metadata for a marker.
     */
    public static native NameValue[] _extractDisplayInstructionsForContext(long gpkgRef, long markerReference, int context);

    /**
     * Fill a {@link NameValueMarkerAttributes} object for a marker.
     *
     * @return the next marker reference
     */
    public static native long _unpackNameValueLayerMarker(long gpkgRef, long markerReference, NameValueMarkerAttributes nextMarkerReference);

    private static native void nativeInit();
}
