package com.welvavex.mobile.media;

/**
 * photoTaken and videoRecorded report a captured item through locator and the capture mode through
 * an int mode, alongside the MODE_ values defined here.
 */
public interface CameraRecorder {    
    
    /**
     * Camera picture mode
     */
    public static final int MODE_PICTURE = 1;
    /**
     * Camera video mode
     */
    public static final int MODE_VIDEO = 2;
    /**
     * Camera video mode which drives view it FullScreen mode
     */
    public static final int MODE_VIDEO_VIEW = 3;
    
    /**
     * Take picture
     */
    public void takePicture();
    
    /**
     * Take Video capture
     */
    public void takeVideo();
    
    /**
     * Picture taken callback
     * @param locator
     */
    public void photoTaken(String locator,int mode);
    /**
     * Video capture callback 
     * @param locator
     */
    public void videoRecorded(String locator,int mode);

    /**
     * Method to set data
     * @param data the data to set
     * @param compressed if data is compressed then true else false
     */
    public void setData(final byte[] data , boolean compressed);
}
