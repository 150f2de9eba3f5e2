/*
 * Registers a YouTube video as trip media through Trip.AddMedia, the same method AddMedia uses.
 * Instead of streaming a file, it posts the bytes of the video id as the request body, with
 * contentType fixed to video/youtube. The constructor turns the id into bytes, getParameters
 * reports that byte count as the size, and processData stores the returned server media id in
 * serverMediaId and on the Media.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.util.Hashtable;

public class AddYoutubeMedia extends RestAPIMethod {

	private Media media;

	private byte[] mediaContent;

	/** Media ID returned from the server when successfully added to server */
	private int serverMediaId;
	private int serverId;
	private String youtubeMediaID;

	public AddYoutubeMedia(RestAPISuccessFailureListener listener, Media media,
			int serverId, String youtubeMediaID) {
		super(listener);
		this.media = media;
		this.serverId = serverId;
		this.youtubeMediaID = youtubeMediaID;
		// The id is converted once, using the platform default charset. The same array backs both
		// the size parameter and getPostData, so they always agree. A null id throws a
		// NullPointerException here.
		mediaContent = youtubeMediaID.getBytes();
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "Trip.AddMedia";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable parms = new Hashtable();
		parms.put("tripID", serverId + "");
		parms.put("author", media.getAuthor());
		parms.put("copyright", media.getCopyright());
		parms.put("contentType", "video/youtube");
		// On Android the name goes through the platform's native-name lookup, is cut after its
		// last slash and is left out if the lookup returns null. On other platforms the media
		// filename is sent unchanged.
		if (ConfigurationManager.isAndroid.get()) {
			String androidFilename = Application.getPlatformProvider()
					.getNativeFileName(media.getFilename());
			if (androidFilename != null && androidFilename.length() != 0) {
				androidFilename = androidFilename
						.substring(androidFilename.lastIndexOf('/') + 1);
			}

			Debug.debugWrite("androidFilename=" + androidFilename);
			if (androidFilename != null) {
				parms.put("filename", androidFilename);
			}
		} else {
			parms.put("filename", media.getFilename());
		}
		// The size is the byte count of the id, so an 11-character id of single-byte characters
		// gives "11".
		parms.put("size", mediaContent.length + "");

		// start timestamp optional
		if (media.getTimestamp() != 0) {
			// The timestamp is passed through DateTime twice and formatted with the no-argument
			// getDateFormatString, unlike AddMedia, which passes false.
			long localtime = (new DateTime(media.getTimestamp())).getTime();
			parms.put("timestamp", (new DateTime(localtime)).getDateFormatString());
		}

		return parms;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

	@Override
	protected byte[] getPostData() {
		return mediaContent;
	}

	@Override
	protected void processData(byte[] buffer) throws Exception {
		try {
			// A null reply is only logged with the file name, leaving serverMediaId at zero and
			// the Media unchanged.
			if (buffer != null) {
				PositionalInputStream in = new PositionalInputStream(buffer);
				ObjectInputStream objectInput = new ObjectInputStream(in);
				// One value is skipped before the object starts, and the id is read only when the
				// first field is present.
				objectInput.read();
				objectInput.startReadingObject();
				if (objectInput.nextFieldPresent()) {
					serverMediaId = objectInput.readInt();
					Debug.debugWrite("AddYoutubeMedia got MediaId="
							+ serverMediaId);
					media.setServerId(serverMediaId);
				}
			} else {
				Debug.debugWrite("AddYoutubeMedia Unable to upload Media id"
						+ media.getFilename());
			}
		} catch (IOException ie) {
			ie.printStackTrace();
			throw ie;
		}
	}

	public int getServerMediaId() {
		return serverMediaId;
	}

}
