package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class AddMedia extends RestAPIMethod {

	private Media media;

	private InputStream mediaContentStream;

	/** Media ID returned from the server when successfully added to server */
	private int mediaId;

	private int serverTripId;

	public AddMedia(RestAPISuccessFailureListener listener, Media media,
			int serverTripId) {
		super(listener);
		this.media = media;
		this.serverTripId = serverTripId;
	}

	@Override
	public InputStream getInputStream() {
		// The content stream is fetched only on the first call and then reused. A null stream is
		// logged and returned as null, and later calls try again.
		if (this.mediaContentStream == null) {
			if ((this.mediaContentStream = this.media.getInputStream()) == null) {
				Debug.debugWrite(
						"addMedia() mediaContentStream missing for media"
								+ this.media.getFilename(), true);
			}
		}
		return mediaContentStream;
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
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parms = new Hashtable<String, String>();
		parms.put("tripID", serverTripId + "");
		parms.put("author", media.getAuthor());
		parms.put("copyright", media.getCopyright());
		parms.put("contentType", media.getContentType());
		// The media timestamp is wrapped in DateTime and formatted with
		// getDateFormatString(false).
		parms.put("timestamp", (new DateTime(media.getTimestamp()))
				.getDateFormatString(false));

		// The platform's native file name is preferred. Without one, the media's own filename is
		// used, joined with "" so that a null filename becomes the text "null" and the null check
		// below always passes.
		String androidFilename = null;
		androidFilename = Application.getPlatformProvider()
				.getNativeFileName(media.getFilename());
		if (androidFilename == null) {
			androidFilename = media.getFilename() + "";
		}
		if (androidFilename != null && androidFilename.length() != 0) {
			// Only the part after the last slash is kept, so "/sdcard/photos/img1.jpg" becomes
			// "img1.jpg". A name with no slash is kept whole because lastIndexOf returns -1.
			androidFilename = androidFilename
					.substring(androidFilename.lastIndexOf('/') + 1);
		}
		Debug.debugWrite("androidFilename=" + androidFilename);
		parms.put("filename", androidFilename);

		// Size comes from available() on the cached stream, or "0" when there is no stream. If
		// available() throws, the size parameter is left out.
		if (getInputStream() == null) {
			parms.put("size", "0");
		} else {
			try {
				parms.put("size", getInputStream().available() + "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return parms;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] buffer) throws Exception {
		// A null reply leaves mediaId at zero and the Media unchanged.
		if (buffer != null) {
			PositionalInputStream in = new PositionalInputStream(buffer);
			ObjectInputStream objectInput = new ObjectInputStream(in);
			try {
				// One value is skipped before the object starts, and the id is read only when the
				// reader reports the first field present.
				objectInput.read();
				objectInput.startReadingObject();
				if (objectInput.nextFieldPresent()) {
					mediaId = objectInput.readInt();
					Debug.debugWrite("AddMedia.processData() got MediaId="
							+ mediaId);
					media.setServerId(mediaId);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	public int getMediaId() {
		return mediaId;
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_BINARY;
	}

}
