package com.welvavex.mobile.media;

import java.io.ByteArrayInputStream;

/**
 * Interface dealing with recording images
 * 
 */
public interface ImageRecorder {
    
    /**
     * Interface fields are implicitly public static final. UNREALIZED is 5, not 0, so compare
     * states by name and not by order.
     */
    public int UNREALIZED = 5;
    public int CLOSED = 1;
    public int PREFETCHED = 2;
    public int REALIZED = 3;
    public int STARTED = 4;
    
    public int getState();        
    
    /**
     * Camera will become visible
     * 
     * @param visible whether visible or not
     */
    public void setVisible(boolean visible);
    
    /**
     * Take the picture.
     * 
     * @param contentEncodings the types you'd like to see back, in preferential order
     * @param waitForComplete whether to wait for the capture to complete
     * @return image taken as an array of bytes, or null
     */    
    public byte[] takePicture(String[] contentEncodings, boolean waitForComplete);
    
    /**
     * Take video
     * 
     */
    public byte[] takeVideo(String[] contentEncodings, boolean waitForComplete);
    
    /**
     * Close the device -- stop capturing/presenting
     */
    public void closeDevice();
    
    /**
     * Plays media given as a stream together with its content type.
     */
    public void play(ByteArrayInputStream bais, String contentType);
}
