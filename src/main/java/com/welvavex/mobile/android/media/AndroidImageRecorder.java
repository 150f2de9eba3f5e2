/*
 * Implements ImageRecorder without capture: takePicture and takeVideo return null, state keeps its
 * starting UNREALIZED value, and the other methods do nothing.
 */
package com.welvavex.mobile.android.media;

import com.welvavex.mobile.media.ImageRecorder;

import java.io.ByteArrayInputStream;

public class AndroidImageRecorder implements ImageRecorder {

	int state = UNREALIZED;
	
	@Override
	public byte[] takePicture(String[] sizes, boolean useFlash) {
		
		return null;
	}
	
	@Override
	public byte[] takeVideo(String[] sizes, boolean useFlash) {
		
		return null;
	}
	
	@Override
	public int getState(){		
			
		return state;
	}
	public void setVisible(boolean visible){
		
	}
	public void closeDevice()
	{

	}

	@Override
	public void play(ByteArrayInputStream toPlay, String toEnc) {
		
		
		
	}

}
