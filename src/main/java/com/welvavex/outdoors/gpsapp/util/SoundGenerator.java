/*
 * Plays feedback tones through the platform media player, which is obtained once when the class
 * loads. Each tone plays only if the sound setting is on, and the setting is read at every call so
 * a change applies immediately. Playback is also skipped when the player is null. Start and resume
 * share the high tone, pause and stop share the low tone, and laps use the notification tone.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.media.MediaPlayer;

public class SoundGenerator {
    private static MediaPlayer mediaPlayer;
    static {
        // Fetched once in the static initializer, so a null player here leaves every tone method
        // silent.
        mediaPlayer = Application.getPlatformProvider().getMediaPlayer();
    }

    private static boolean playSounds(){
    	return ConfigurationManager.sound.get();
    }
    
    public static void playGpsFoundTone() {
    	if (playSounds() == false) {
    		return;
    	}
    	
        if (mediaPlayer != null)
            mediaPlayer.playGpsFoundTone();
    }

    public static void playGpsLostTone() {
    	if (playSounds() == false) {
    		return;
    	}
    	
        if (mediaPlayer != null)
            mediaPlayer.playGpsLostTone();
    }

    public static void playLapTone() {
    	if (playSounds() == false) {
    		return;
    	}
    	
        if (mediaPlayer != null)
            mediaPlayer.playNotificationTone();
    }

    public static void playStartTone() {
        playHighTone();
    }

    public static void playResumeTone() {
        playHighTone();
    }

    public static void playPauseTone() {
        playLowTone();
    }

    public static void playStopTone() {
        playLowTone();
    }

    public static void playHighTone() {
    	if (playSounds() == false) {
    		return;
    	}
    	
        if (mediaPlayer != null)
            mediaPlayer.playHighTone();
    }

    public static void playLowTone() {
    	if (playSounds() == false) {
    		return;
    	}
    	
        if (mediaPlayer != null)
            mediaPlayer.playLowTone();
    }
}
