package com.welvavex.mobile.media;

/**
 * Play interesting media-type things
 */
public interface MediaPlayer {

    /**
     * VERSION, TEMPO, SET_VOLUME and SILENCE are negative, so they differ from every note value
     * here. C4 and NOTIFICATION_DURATION are both 60 but stand for a note and a duration.
     */
    public static final int VERSION = -2;
    public static final int TEMPO = -3;
    /**
     * set volume, prepend with volume 0..100 (0=mute, quiet, 100=max)
     */
    public static final int SET_VOLUME = -8;
    /**
     * low to mid tone
     */
    public static final int LOW_TONE = 75;
    /**
     * mid to high tone
     */
    public static final int HIGH_TONE = 85;
    /**
     * notification tone duration
     */
    public static final int NOTIFICATION_DURATION = 60;
    /**
     * C4 is middle C
     */
    public static final int C4 = 60;
    /**
     * max volume
     */
    public static final int MAX_VOLUME = 100;
    /**
     * silence
     */
    public static final int SILENCE = -1;

    /**
     * Values for play's type argument. They start at 0, unlike the camera MODE_ values, which
     * start at 1.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;


    /**
     * Start playing the byte[] based on what you think it is
     */
    public void play(byte[] data, int type, String encoding) throws MediaException;

    /**
     * Start playing a tone of given note, duration and volume
     *
     * @param note     note to play
     * @param duration 0..ms
     * @param volume   0..100
     */
    public void startPlayingTone(int note, int duration, int volume);

    /**
     * Start playing tone sequence specified in bytes
     * @param soundSequence
     */
    public void startPlayingTone(byte[] soundSequence);

    /**
     * Stop the player
     */
    public void stop();

    /**
     * Stop playing, presumably the tone.
     */
    public void stopPlayingTone();

    /**
     * By default, supportsPhotos returns false. Do not assume, however that a device that can record photos
     * can also play photos.
     *
     * @return supports
     */
    public boolean supportsPhotos();

    /**
     * By default, supportsVideo returns false. Do not assume, however that a device that can record video
     * can also play video.
     *
     * @return supports
     */
    public boolean supportsVideo();

    /**
     * By default, supportsAudioClips returns false. Do not assume, however that a device that can record audio clips,
     * can also play audio clips.
     *
     * @return supports
     */
    public boolean supportsAudioClips();

    /**
     * set content-type encoding
     *
     * @param contentType
     */
    public void setEncodingContentType(String contentType);

    /**
     * get current encoding type
     *
     * @return encoding type
     */
    public String getEncodingContentType();

    /**
     * get current encoding type string
     *
     * @return encoding type string
     */
    public String getEncodingString();

    /**
     * is the audio player playing?
     *
     * @return true if playing
     */
    public boolean isPlaying();

    /**
     * Close down all resources related to sound player
     */
    public void close();

    /**
     * These take no arguments, so the note, duration and volume are left to the implementation.
     */
    public void playNotificationTone();

    public void playHighTone();

    public void playLowTone();

    public void playGpsFoundTone();

    public void playGpsLostTone();
}
