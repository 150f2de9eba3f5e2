/*
 * Plays audio clips by writing them to a fixed file in external storage and playing that file, and
 * plays three bundled tones. Two Android players are kept apart: mp serves clips, is created on
 * first play, reset for each clip and freed by close, while mMediaPlayer serves tones and is
 * released and recreated for each tone. All three capability flags are true, and the content type
 * starts as audio/gpp until setEncodingContentType changes it. The high, low and generated tone
 * methods do nothing.
 */
package com.welvavex.mobile.android.media;

import android.content.Context;
import android.os.Environment;

import com.welvavex.mobile.android.file.FileUtils;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.android.utilities.TLog;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.media.MediaException;
import com.welvavex.mobile.media.MediaPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AndroidMediaPlayer implements MediaPlayer {

	/**
	 * Tone player only; release frees it but leaves the reference set, and each tone method
	 * replaces it.
	 */
	private android.media.MediaPlayer mMediaPlayer;
	
	private boolean supportsPhotos = true;
	
	private boolean supportsAudioClips = true;
	

	/* 
	 * 
	 * is video supported? 
	 * 
	 */
	private boolean supportsVideo = true;


	/**
	 * Clip player, created lazily by play and kept until close sets it back to null.
	 */
	private android.media.MediaPlayer mp = null;
	private static final String FILENAME = "/audioReplay.3gpp";	
	private String encodingString = "";
	private String encodingContentType = "audio/gpp";
	
	private Context mContext;


	public AndroidMediaPlayer(Context context) {
		mContext = context;
	}
	
	public boolean supportsAudioClips()
	{
		return supportsAudioClips;
	}

	public boolean supportsPhotos()
	{
		return supportsPhotos;
	}

	public boolean supportsVideo()
	{
		return supportsVideo;
	}
	
	/* 
	 * return the encoding string
	 */
	public String getEncodingString()
	{	
		return(encodingString);
	}	
	/* 
	 * return the encoding content type, which is a MIME Type
	 */
	public String getEncodingContentType()
	{
		return(encodingContentType);
	}
	
	public void setEncodingContentType(String type)
	{
		encodingContentType = type;
	}
	
	 public void release()
	    {
	    	if(mMediaPlayer!=null)
	    		mMediaPlayer.release();
	    }



	/*
	 * play writes the audio to a temporary file on external storage
	 * and plays it from there
	 */
	public void play(byte[] toPlay, int count, String type) throws MediaException {		

		try
		{			
			if(mp==null)
			{
				Debug.debugWrite("AMP.play() mp is null, creating a new one");			
				mp = new android.media.MediaPlayer();
			}
			
			String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + FILENAME;
			BufferedOutputStream bos = null;
			FileOutputStream fos;
			// When FileUtils.sdcardAvail returns false nothing is written or played and the method
			// returns quietly.
			if(FileUtils.sdcardAvail("",""))
			{
				try
				{
					int audioLen = toPlay.length;
					File fout = new File(filePath );
					fos = new FileOutputStream(fout);
					// The buffer matches the clip length, so one write fills it before the flush.
					bos = new BufferedOutputStream(fos,audioLen);
					
					try
					{
						bos.write(toPlay);					
					}
					finally
					{
						// this must be called
						bos.flush();
						bos.close();		
					}
					// reset returns a reused player to the idle state so a new data source is
					// accepted; the file is closed by this point, so the player reads the complete
					// clip.
					mp.reset();
					mp.setDataSource(filePath);
					mp.prepare();
					mp.start();
				}
				catch(IOException ioe)
				{	
					// Write and prepare failures are only logged; other exceptions, such as a null
					// toPlay at the length read, reach the outer catch and become a
					// MediaException.
					TLog.log("AMP play ioe " + ioe.toString());
						
				}			
			}
		}
		catch(Exception e)
		{
			throw new MediaException(e.toString());
						
		}	
	}
	
	public boolean isPlaying( )
	{	
		if( (mp!=null) && (mp.isPlaying()==true))
		{
			return(true);
		}
		return(false);
			
	}
	
	public void stop()
	{
		// stop is called only while playing, so calling this on an idle or missing player does
		// nothing.
		if( (mp!=null) && (mp.isPlaying()==true))
		{
			mp.stop();
		}	
	}
	
	public void close()
	{
		if(mp != null)
		{
			mp.release();
			// Cleared so the next play creates a fresh player.
			mp = null;
		}		
	}
	// for android only
	public void playGpsFoundTone()
	{	
		try 
		{				
			// Frees the previous tone player so only one tone player is held at a time.
			release();
			
			// MediaPlayer.create returns a prepared player, or null on failure; a null makes start
			// throw, and the catch below only logs it.
			mMediaPlayer = android.media.MediaPlayer.create(mContext,R.raw.gpsin);
			mMediaPlayer.start();			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			TLog.log("AMP play e " + e.toString());
		}
	}	
	
	// for android only
	public void playGpsLostTone()
	{	
		try 
		{		
			release();
			
			// Same release-and-recreate steps as the found tone, with the lost-signal sound.
			mMediaPlayer = android.media.MediaPlayer.create(mContext, R.raw.gpsout);
			mMediaPlayer.start();			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			TLog.log("AMP play e " + e.toString());
		}
	}	
	public void playNotificationTone()
	{	
		try 
		{			
			release();
			
		
			// Same steps again, with the lap sound.
			mMediaPlayer = android.media.MediaPlayer.create(mContext,R.raw.lap);
			mMediaPlayer.start();			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			TLog.log("AMP play e " + e.toString());
		}
	}	
	public void playHighTone()
	{	
		// unsupported
	}
	public void playLowTone()
	{	
		// unsupported
	}
	
	public void startPlayingTone(int duration, int frequency, int volume)
	{	
		// unsupported
	}	

	public void stopPlayingTone()
	{	
		// unsupported
	}
	public void startPlayingTone(byte[] toPlay)
	{	
		// unsupported
	}		
}
