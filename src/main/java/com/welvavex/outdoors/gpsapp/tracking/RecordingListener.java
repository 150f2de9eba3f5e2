package com.welvavex.outdoors.gpsapp.tracking;

/**
 * Receives updates from a recorder.
 */
public interface RecordingListener
{
	/**
	 * Recorder.updateMetrics calls this after refreshing the fields.
	 */
	void recordingUpdate();
	
	void gpsFoundUpdate();

	void gpsLostUpdate();
	
	void onNewPosition();
	
	void lapUpdate();
}
