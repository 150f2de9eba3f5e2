/*
 * Checks that external storage exists and is writable, and copies one file to another through NIO
 * channels. The error strings are read from the application context when the class loads, so the
 * platform provider must be ready before first use.
 */
package com.welvavex.mobile.android.file;

import android.os.Environment;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils
{

	private static String ERROR_TITLE_SDCARD = Application.getPlatformProvider().getContext().getString( R.string.error_title_sdcard );
	private static String ERROR_MSG_SDCARD = Application.getPlatformProvider().getContext().getString( R.string.error_msg_sdcard );
	private static String ERROR_MSG_SDCARD_WRITE = Application.getPlatformProvider().getContext().getString( R.string.error_msg_sdcard_write );
	
	public static boolean sdcardAvail( String pkgName, String errorDialogKey )
	{
		// True only when the external storage root both exists and is writable.
		File sdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		if (!sdCard.exists())
			return false;
		
		if (!sdCard.canWrite())
			return false;
		
		return true;
	}
	
	public static void copyFile(File src, File dst) throws IOException 
	{
		// A missing source returns without copying or throwing.
		if( !src.exists() )
			return;	
		
		if( !dst.exists())
			dst.createNewFile();
		
	    FileInputStream fromStream = new FileInputStream(src);
	    try
	    {
	    FileOutputStream toStream = new FileOutputStream(dst);
	    try
	    {
	    FileChannel fromChannel = fromStream.getChannel();
	    FileChannel toChannel = toStream.getChannel();

	    // The whole source goes over in one transfer at destination offset 0, and the nested
	    // finally blocks close both streams even if the transfer throws.
	    if( toChannel != null && fromChannel != null )
	    	toChannel.transferFrom(fromChannel, 0, fromChannel.size());
	    
	    if( fromChannel != null )
	    	fromChannel.close();
	    
	    if( toChannel != null )
	    	toChannel.close();
	    }
	    finally
	    {
	    toStream.close();
	    }
	    }
	    finally
	    {
	    fromStream.close();
	    }
	}
}
