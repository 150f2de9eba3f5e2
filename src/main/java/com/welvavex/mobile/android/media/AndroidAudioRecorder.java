/*
 * Records microphone audio into a fixed 3GPP file in the external storage root and hands back its
 * bytes. startCapture checks the storage directory, shows a dialog and throws IOException if it is
 * missing or not writable, then builds and starts a new MediaRecorder. stopCapture stops and
 * releases that recorder, reads the whole file into an array and deletes the file when it was read
 * completely. Both methods share defaultDir and recorder, so stopCapture relies on an earlier
 * startCapture.
 */
package com.welvavex.mobile.android.media;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.media.AudioRecorder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AndroidAudioRecorder implements AudioRecorder {
	
	  
	/**
	 * A new instance per startCapture; stopCapture releases it.
	 */
	private MediaRecorder recorder;
	
	// android specific record audio
	private static final String FILENAME = "/audio.3gpp";
	/**
	 * Set by outputFileAvail on each startCapture and null before the first one.
	 */
	File defaultDir; 
	public void startCapture() throws IOException
	{
		try
		{
			if(!outputFileAvail())		
			{
				throw new IOException();
			}
			
			recorder = new MediaRecorder();
			// MediaRecorder needs this order of source, format, encoder, output file, prepare and
			// start; any other order throws IllegalStateException, which the catch below turns
			// into an IOException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(defaultDir.getAbsolutePath() + FILENAME);
			recorder.prepare();
			recorder.start();
			
		}
		catch(Exception e)
		{
			// Every failure is logged; an IOException is rethrown as is and any other exception is
			// wrapped, so callers only ever see IOException.
			Debug.debugWrite(e.toString());
			if(e instanceof IOException)
			{
				throw (IOException)e;
			}
			throw new IOException(e.toString());
		}
	}
	
	// read the recorded file and return its contents
	public byte[] stopCapture()
	{		
		try
		{
			// Stopping and releasing before the read ensures the recorder has finished writing the
			// file. After release, startCapture must build a new recorder. A recorder that never
			// started, or was already released, throws here and null is returned.
			recorder.stop();
			recorder.release();
			int read = 0;		
			File toReadFrom = new File(defaultDir.getAbsolutePath() + FILENAME);			
			long fileSize = toReadFrom.length();
			
			
			FileInputStream fis = new FileInputStream(defaultDir.getAbsolutePath() + FILENAME);
			// The buffer is sized from the file length, so one read can fill it.
			byte audio[] = new byte[(int)fileSize];
			try
			{
				BufferedInputStream bis = 
					new BufferedInputStream(fis, (int)fileSize);
				read = bis.read(audio);
				bis.close();
			}
			finally
			{
				fis.close();
			}
			
			// The file is deleted only when the single read returned every byte, for example 4000
			// of 4000; otherwise it stays and the array may be only partly filled.
			if(read == fileSize)
			{
				toReadFrom.delete();
			}
			
			return audio;
		}
		catch(Exception e)
		{
						
		}
						
		// Also reached when opening or reading the file fails.
		return null;			
	}	
	
	/* 
	 * returns the media player's encoding content type,
	 * or an empty string if none is set
	 */
	public String getContentType()
	{
		String type = Application.getPlatformProvider().getMediaPlayer().getEncodingContentType();
		if( type == null)
		{
			// A missing content type becomes an empty string, so callers never get null.
			type = "";
		}
		
		return (type);		
	}
	
	public void closeDevice()
	{
		
	}
	
	// for Android, record into a file on external storage
	private boolean outputFileAvail()
	{  
        boolean success = true;  
  
        defaultDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());  
  
        // Both checks run even after the first fails, so a missing directory, which also cannot be
        // written, shows two dialogs.
        if(!defaultDir.exists()) {  
            showDialog(Application.getPlatformProvider().getContext().getString(R.string.error_title_sdcard), Application.getPlatformProvider().getContext().getString(R.string.sdcard_not_available)); 
            
            success = false;  
        }  
  
        if(!defaultDir.canWrite()) {  
            showDialog(Application.getPlatformProvider().getContext().getString(R.string.cannot_write_to_sdcard), Application.getPlatformProvider().getContext().getString(R.string.sdcard_not_available));   
            success = false;  
        }  
  
        return success;  
	}
	
    private void showDialog(String title, String msg) {  
       
        // Built on the platform provider's context; the OK button only closes the dialog.
        new AlertDialog.Builder(Application.getPlatformProvider().getContext())  
                .setTitle(title)  
                .setMessage(msg)  
                .setPositiveButton(Application.getPlatformProvider().getContext().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(android.content.DialogInterface dialog, int which) {    
                        return;  
                    }  
                })  
                .show();  
    }  
}
