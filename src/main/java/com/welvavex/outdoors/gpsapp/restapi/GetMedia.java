/*
 * Requests one media item by id and keeps the raw response stream rather than reading it during
 * the request. getData reads that stream into a byte array on its first call, closes it and caches
 * the bytes; getDataStream exposes the same stream directly. Since
 * deferClosingResponseStreamOnComplete returns true, the stream stays open until getData or the
 * caller closes it.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class GetMedia extends RestAPIMethod {

	private int mediaId;
	private String mediaType;
	private InputStream iStream;
	private byte[] data;
	private String imageSize;

	public GetMedia(RestAPISuccessFailureListener s, int mediaId) {
		// Empty media type and null size mean no "size" parameter; e.g. GetMedia(s, 7) sends only
		// mediaID=7.
		this(s, mediaId, "", null);
	}

	public GetMedia(RestAPISuccessFailureListener s, int mediaId,
			String mediaType, String imgSize) {
		super(s);
		this.mediaId = mediaId;
		this.mediaType = mediaType;
		this.imageSize = imgSize;
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable<String, String> h = new Hashtable<String, String>();

		h.put("mediaID", "" + mediaId);

		// A size is sent only for photos that were given one.
		if (imageSize != null && mediaType.equalsIgnoreCase(Media.TYPE_PHOTO)) {
			h.put("size", imageSize);
		}
		return h;
	}

	@Override
	protected void processData(InputStream stream) throws Exception {
		this.iStream = stream;
	}

	/**
	 * Synchronized so two callers cannot read the stream at once. On an IOException the trace is
	 * printed, data stays null and null is returned; the stream is closed in every case.
	 */
	public synchronized byte[] getData() {
		if (data == null) {
			if (iStream != null) {
				try {
					data = readDataChunked(iStream);
				} catch (IOException e) {
					e.printStackTrace();

				}finally{
		            if(iStream!=null){
						try {
			            	iStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            }
				}

			}
		}
		return data;
	}
	
	/**
	 * After getData has run, this stream is already closed; reading it directly first leaves
	 * getData only the unread remainder.
	 */
	public InputStream getDataStream() {
		return iStream;
	}
	
	
	/**
	 * Only drops the cached bytes; the stream is not reopened.
	 */
	public void clearData() {
		data = null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected String getMethodName() {
		return "Trip.getMedia";
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}


	@Override
	protected boolean acceptsInputStream() {
		return true;
	}
	
	@Override
	protected boolean deferClosingResponseStreamOnComplete() {
		//the input stream is handed to the caller, so it can't be closed yet.
		//the caller is responsible for closing it when done.
		return true;
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {
		//the InputStream version is used instead.
	}

}
