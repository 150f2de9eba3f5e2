/*
 * Downloads a custom map's binary content from "Trip.GetCustomMap" without parsing it. processData
 * only keeps the response stream, and because deferClosingResponseStreamOnComplete returns true,
 * that stream stays open after the request finishes. A caller then either reads the stream
 * directly through getDataStream or calls getData, which reads it fully once.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GetCustomMap extends RestAPIMethod {
	
	private byte[] data;
	private InputStream iStream;
	private int customMapId;
	
	public GetCustomMap(int customMapId) {
		this(null, customMapId);
	}

	public GetCustomMap(RestAPISuccessFailureListener listener, int customMapId) {
		super(listener);
		this.customMapId = customMapId;
	} 
	
	@Override
	protected String getMethodName() {
    	return "Trip.GetCustomMap";
    }

	@Override
	protected int getAcceptFormat() {
    	return FORMAT_BINARY;
    }

	@Override
	protected boolean isEncryptionRequired() {
	    return false;
    }
	
	@Override
	protected boolean acceptsInputStream() {
		return true;
	}
	
	@Override
	protected boolean deferClosingResponseStreamOnComplete() {
		return true;
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {}
	
	protected void processData(InputStream inputStream) throws Exception {
		iStream = inputStream;
	}
	
	protected byte[] getPostData() {
		return null;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		ht.put("customMapID", "" + customMapId);
		
		return ht;
	}
	
	public synchronized byte[] getData() {

		// The first call reads the whole stream with readDataChunked, caches the bytes and closes
		// the stream; later calls return the cached bytes. Because the method is synchronized,
		// concurrent callers never read the stream twice. A read failure is printed and null is
		// returned.
		if (data == null && iStream != null) {
			try {
				data = readDataChunked(iStream);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (iStream != null) {
					try {
						iStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return data;
	}

	/**
	 * After getData has run, this returns the same stream, which is by then closed.
	 */
	public InputStream getDataStream() {
		return iStream;
	}
	
	public void clearData() {
		data = null;
	}
}
