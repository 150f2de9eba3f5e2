package com.welvavex.mobile.media;

import java.io.IOException;

/**
 * Audio recorder
 *
 */
public interface AudioRecorder {
    
    /**
     * Start audio recording. This assumes that the device is 
     * ready.
     */
    public void startCapture() throws IOException;
        
    /**
     * Stop audio capturing.
     *
     * @return any captured audio
     */
    public byte[] stopCapture();
    
    /**
     * Close audio device. Call this when you're done
     * recording and don't need to use the same device
     * again
     */
    public void closeDevice();
    
    /**
     * Get the current content type for the audio
     * recorder
     *
     * @return content type for this recorder
     */
    public String getContentType();
}
