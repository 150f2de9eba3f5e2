/*
 * Uploads a video file to YouTube through the GData resumable upload API and reports the outcome
 * to a Handler.Callback. Callers set the file, content type, title and optionally a description
 * and location, then call upload. upload checks these values, asks the Authorizer for a token for
 * the configured account and, on success, starts a worker thread. That thread posts Atom metadata
 * built from a raw-resource template to get an upload URL, streams the file to it and parses the
 * video id from the reply. Every outcome is written into one Bundle and delivered by calling
 * handleMessage directly.
 */
package com.welvavex.mobile.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.ytd.Authorizer;
import com.google.ytd.GlsAuthorizer;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.config.ConfigurationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AndroidYoutubeUploadHelper {

	private Context context;
	private Authorizer authorizer;

	/**
	 * Read once in the constructor from configuration; a later change of the selected account does
	 * not reach this instance.
	 */
	private String youtubeAccntName;

	private File file;

	private String title;
	private String description = "";
	private String contentType;
	private double geoLat;
	private double geoLong;
	
	private static final String UPLOAD_URL =
			"https://uploads.gdata.youtube.com/resumable/feeds/api/users/default/uploads";
	
	private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
	// Developer key sent with the metadata upload.
	private static final String MAP_THE_SPILL_DEVELOPER_KEY = "YOUR_SECONDARY_YOUTUBE_DEVELOPER_KEY";

	private Handler.Callback resultListener;
	/**
	 * Set when the Authorizer succeeds, and replaced in uploadMetaData when a 4xx response
	 * triggers a refresh.
	 */
	private String authToken;
	/**
	 * Result bundle keys: SUCCESSFUL is set on every reported outcome, and ERROR_CODE, ERROR_MSG,
	 * VIDEO_ID or INTENT are added depending on the path.
	 */
	public static final String INTENT = "intent_";
	public static final String SUCCESSFUL = "successful_";
	public static final String VIDEO_ID = "video_id";
	public static final String ERROR_MSG = "error_msg";
	public static final String ERROR_CODE = "error_code";
	
	/**
	 * Selects the geo template in uploadMetaData; only setLocation sets it, and nothing clears it.
	 */
	private boolean locationAvailable;
	
	/**
	 * Values stored under ERROR_CODE in the result bundle.
	 */
	public static final int ERROR_CODE_ACCNT_NOT_LINKED_TO_YOUTUBE = 4;
	public static final int ERROR_CODE_VIDEO_NOT_FOUND = 2;
	public static final int ERROR_CODE_EMPTY_ACCNT_NAME = 1;
	public static final int ERROR_CODE_UNABLE_TO_UPLOAD_CONTENT = 5;
	public static final int ERROR_CODE_UNABLE_TO_AUTHENTICATE = 3;
	public static final int ERROR_CODE_MISSING_CONTENT_TYPE = 6;
	public static final int ERROR_CODE_MISSING_TITLE = 7;
	public static final int ERROR_CODE_CREDENTIALS_REQUIRED = 8;
	
	/**
	 * HttpURLConnection timeouts are in milliseconds, so both are 80 seconds.
	 */
	private static final int SOCKET_TIMEOUT = 80000;
	private static final int CONNECTION_TIMEOUT = 80000;
	/**
	 * Together with the loop in upload, this allows up to MAX_RETRIES + 1 = 4 upload attempts.
	 */
	private static final int MAX_RETRIES = 3;
	
	public AndroidYoutubeUploadHelper(Context _context, Handler.Callback _resultListener) {
		context = _context;
		authorizer = new GlsAuthorizer.GlsAuthorizerFactory().getAuthorizer(context, "youtube");
		youtubeAccntName = ConfigurationManager.selectedYouTubeAccnt.get();
		resultListener = _resultListener;
	}
	
	public void setLocation(double _lat, double _long){
		geoLat = _lat;
		geoLong = _long;
		locationAvailable = true;
	}
	
	public void setTitle(String _title) {
		title = _title;
	}
	
	public void setDescription(String _description) {
		description = _description;
	}
	
	public void setVideoFile(File _file) {
		file = _file;
	}
	
	public void setContentType(String _contentType) {
		contentType = _contentType;
	}
	public void upload() {
		// Whichever path reports the result fills this same Message and Bundle.
		final Message msg = new Message();
		final Bundle bundle = new Bundle();
		msg.setData(bundle);
		// The checks run in this order: account name, file, content type, title. The first one
		// that fails is reported synchronously on the caller's thread, and nothing is uploaded.
		// The description is not checked because it defaults to an empty string.
		if(youtubeAccntName.length() == 0) {
			bundle.putInt(ERROR_CODE, ERROR_CODE_EMPTY_ACCNT_NAME);
			bundle.putBoolean(SUCCESSFUL, false);
			resultListener.handleMessage(msg);
			return;
		}
		if(file == null) {
			bundle.putInt(ERROR_CODE, ERROR_CODE_VIDEO_NOT_FOUND);
			bundle.putBoolean(SUCCESSFUL, false);
			resultListener.handleMessage(msg);
			return;
		}
		if(contentType == null || contentType.length() == 0) {
			bundle.putInt(ERROR_CODE, ERROR_CODE_MISSING_CONTENT_TYPE);
			bundle.putBoolean(SUCCESSFUL, false);
			resultListener.handleMessage(msg);
			return;
		}
		if(title == null || title.length() == 0) {
			bundle.putInt(ERROR_CODE, ERROR_CODE_MISSING_TITLE);
			bundle.putBoolean(SUCCESSFUL, false);
			resultListener.handleMessage(msg);
			return;
		}
		// The token is fetched asynchronously, and the listener below decides which outcome is
		// reported.
		authorizer.fetchAuthToken(youtubeAccntName, new Authorizer.AuthorizationListener<String>() {

			@Override
			public void onError(Exception e) {
				bundle.putInt(ERROR_CODE, ERROR_CODE_UNABLE_TO_AUTHENTICATE);
				bundle.putString(ERROR_MSG, e.getMessage());
				bundle.putBoolean(SUCCESSFUL, false);
				resultListener.handleMessage(msg);
				
			}

			@Override
			public void onCredentialRequired(Intent intent) {
				// The Intent supplied by the Authorizer is passed back under INTENT so that the
				// caller can act on it.
				bundle.putInt(ERROR_CODE, ERROR_CODE_CREDENTIALS_REQUIRED);
				bundle.putParcelable(INTENT, intent);
				bundle.putBoolean(SUCCESSFUL, false);
				resultListener.handleMessage(msg);
			}

			@Override
			public void onSuccess(String result) {
				authToken = result;
				// A null token is reported as the account not being linked to YouTube.
				if (authToken == null) {
					bundle.putInt(ERROR_CODE, ERROR_CODE_ACCNT_NOT_LINKED_TO_YOUTUBE);
					bundle.putBoolean(SUCCESSFUL, false);
					resultListener.handleMessage(msg);
				} else {
					// Network work runs on a new thread, so handleMessage for these outcomes is
					// called from that thread, not from the caller's thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							String videoId = null;
							try {
								// retrying the upload until a video id is returned; an exception ends the attempts
								int retryCount = 0;
								// Each attempt posts the metadata again to get a new upload URL
								// before sending the file. Failure is reported only when the last
								// attempt (retryCount 3) returns no id. A null upload URL makes
								// the URL constructor in uploadVideoFile throw, and the catch
								// below reports that.
								while (retryCount <= MAX_RETRIES && videoId == null) {
									String uploadUrl = uploadMetaData(true);
										videoId = uploadVideoFile(uploadUrl);
										if (videoId != null) {
											bundle.putBoolean(SUCCESSFUL, true);
											bundle.putString(VIDEO_ID, videoId);
											resultListener.handleMessage(msg);
										} else if (retryCount == MAX_RETRIES) {
											bundle.putInt(ERROR_CODE, ERROR_CODE_UNABLE_TO_UPLOAD_CONTENT);
											bundle.putString(ERROR_MSG, "Video id is null.");
											bundle.putBoolean(SUCCESSFUL, false);
											resultListener.handleMessage(msg);
										}
									retryCount++;
								}
							} catch (Exception e) {
								bundle.putInt(ERROR_CODE, ERROR_CODE_UNABLE_TO_UPLOAD_CONTENT);
								bundle.putString(ERROR_MSG, e.getMessage());
								bundle.putBoolean(SUCCESSFUL, false);
								resultListener.handleMessage(msg);
							}
						}
					}).start();
				}

			}

			// Cancellation sends no message, so the callback receives no result in this case.
			@Override
			public void onCanceled() {
				
			}
			
		});
		
	}
	
	/**
	 * uploads meta data for the video file that needs to be uploaded to google
	 * @throws IOException in case of any issues while trying to upload meta data
	 * @return uploadUrl that can be used to upload the video file
	 */
	private String uploadMetaData(boolean retryEnabled) throws IOException {
		// Returns the Location header of a 2xx response, or null when the response has no message
		// or no such header.
		String uploadUrl = null;

		URL url = new URL(UPLOAD_URL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty("Host", "uploads.gdata.youtube.com");
		// GoogleLogin authorization header that carries the token from the Authorizer.
		urlConnection.setRequestProperty(
				"Authorization", String.format("GoogleLogin auth=\"%s\"",
				authToken));
		urlConnection.setRequestProperty("GData-Version", "2");
		urlConnection.setRequestProperty("X-GData-Key", String.format("key=%s",
				MAP_THE_SPILL_DEVELOPER_KEY));
		urlConnection.setRequestProperty(
				"Content-Type", "application/atom+xml");
		// The Slug header carries the absolute path of the file.
		urlConnection.setRequestProperty("Slug", file.getAbsolutePath());
		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		urlConnection.setReadTimeout(SOCKET_TIMEOUT);
		// A chunk length of 0 makes HttpURLConnection use its default chunk size, so the body is
		// streamed without a known length.
		urlConnection.setChunkedStreamingMode(0);


                String atomData;

                // The templates are format strings. The plain one takes title, description,
                // category and application name. The geo one also takes latitude and longitude, in
                // that order.
                if(!locationAvailable) {
                    atomData = readFile(R.raw.gdata).toString();
                    atomData = String.format(atomData,
                                    title,
                                    description,
                                    "Entertainment",
                                    ConfigurationManager.applicationName.get());

                } else {
                    atomData = readFile(R.raw.gdata_geo).toString();
                    atomData = String.format(atomData,
                                    title,
                                    description,
                                    "Entertainment",
                                    ConfigurationManager.applicationName.get(), geoLat,
                                    geoLong);
                }
                try {
                OutputStream os = urlConnection.getOutputStream();
                // getBytes encodes with the platform default charset.
                os.write(atomData.getBytes());
                os.flush();
                os.close();
                
                if (urlConnection.getResponseMessage() != null) {
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300) {
                    	String tempString = responseCode + "";
                    	// Any 4xx code triggers one token refresh and one repeat; for example, 401
                    	// becomes "401", which starts with "4". The repeat runs with retryEnabled
                    	// false, so it cannot recurse again. Other non-2xx codes, and a 4xx on the
                    	// repeat, throw.
                    	if(tempString.startsWith("4") && retryEnabled) {
                    		// looks like we got a credentials error and trying to refresh and retry
                    		Log.d("AYTUH", "retrying to fetch auth token for " + youtubeAccntName);
                    		authToken = authorizer.getFreshAuthToken(youtubeAccntName, authToken);
                    		// The repeat opens its own connection; this connection is still
                    		// disconnected by the finally block once the repeat returns.
                    		return uploadMetaData(false);
                    	}
                        throw new IOException(String.format("response code='%s' (code %d) for %s",
                            urlConnection.getResponseMessage(), responseCode, UPLOAD_URL));
                    }
                    // Pull the location header to find the upload URL.
                    uploadUrl = urlConnection.getHeaderField("Location");
                }
                } finally {
                    urlConnection.disconnect();
                }


		return uploadUrl;
	}
	
    /**
     * Reads a raw resource fully, returning its text, or an empty string on a read error.
     */
	private CharSequence readFile(int resId) {
        BufferedReader r = null;
        StringBuilder sb = null;
        try {
            r = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId)));
            sb = new StringBuilder();
            String s;
            while ((s = r.readLine()) != null)
                sb.append(s).append('\n');
            // Removes the newline added after the last line, so two lines a and b give a, a
            // newline, then b, with nothing after it.
            sb.deleteCharAt(sb.length() - 1);
        } catch (IOException e) {
            sb = null;
        } finally {
            if (r != null) {
                try {
                        r.close();
                } catch (IOException e) {}
            }
        }
		// Returns the builder itself; callers call toString on it.
		return (sb == null) ? "" : sb;
	}

    /**
     * uploads the video file at the location specified by uploadUrl
     * @return videoId of the uploaded file
     * @throws IOException
     */
    private String uploadVideoFile(final String uploadUrl) throws IOException, Exception {
        String videoId = null;
        HttpURLConnection urlConnection = null;
            URL url = new URL(uploadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setDoInput(true);
		urlConnection.setChunkedStreamingMode(0);
		urlConnection.setRequestProperty("Host", "uploads.gdata.youtube.com");
		// The body is sent with the content type given to setContentType.
		urlConnection.setRequestProperty("Content-Type", contentType);
		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		urlConnection.setReadTimeout(SOCKET_TIMEOUT);
		
		OutputStream os = urlConnection.getOutputStream();
		
		byte[] bufferBytes = new byte[8192];
		int bytesRead;
		
		InputStream fileInputStream = new FileInputStream(file);
		try {
		// Copies the file in blocks of up to 8192 bytes and flushes after each block; read returns
		// -1 at end of file, which ends the loop.
		while ((bytesRead = fileInputStream.read(bufferBytes, 0, 8192)) > 0) {
			os.write(bufferBytes, 0, bytesRead);
			os.flush();
		}
		} finally {
		fileInputStream.close();
		}
		os.close();
		
		try {
		// A null response message leaves videoId null, and the retry loop in upload counts that as
		// a failed attempt.
		if (urlConnection.getResponseMessage() != null) {
                    int responseCode = urlConnection.getResponseCode();
                    // A non-2xx response throws; a 2xx body is parsed for the video id.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IOException(String.format("response code='%s' (code %d) for %s",
                            urlConnection.getResponseMessage(), responseCode, uploadUrl));
                    }
                    InputStream responseStream = urlConnection.getInputStream();
                    try {
                        videoId = parseVideoId(responseStream);
                    } finally {
                        responseStream.close();
                    }
                } else {
			Log.i("AYTUH", "uploadVideoFile > response is null");
                }
		} catch (IOException e) {
		        // Each exception is logged and rethrown, so the worker thread in upload reports it
		        // through the callback.
		        Log.i("AYTUH", "uploadVideoFile > IOException caught: "+e);
		        e.printStackTrace();
		        throw e;
		} catch (Exception e) {
		        Log.i("AYTUH", "uploadVideoFile > Exception caught: "+e);
		        e.printStackTrace();
		        throw e;
		} finally {
		        urlConnection.disconnect();
		}
        return videoId;
    }
    /**
     * Parses the response input stream to get the 'videoId'
     * @return videoId of the parsed video entry
     */
    private String parseVideoId(InputStream in) throws ParserConfigurationException, SAXException, IOException {
        String videoId = null;
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = db.parse(in);
        // Collects elements with wildcard namespace and name, then scans them in document order.
        NodeList itemList = doc.getElementsByTagNameNS("*", "*");
        Node videoIdNode;
        String nodeName;
        for (int i = 0; i < itemList.getLength(); i++) {
            videoIdNode = itemList.item(i);
            nodeName = videoIdNode.getNodeName();
            // The qualified name is compared literally, so the element must use the yt prefix. The
            // first match wins, and the value of its first child is the id; with no match, null is
            // returned.
            if (nodeName != null && nodeName.equals("yt:videoid")) {
                videoId = videoIdNode.getFirstChild().getNodeValue();
                break;
            }
        }
        return videoId;
    } 
}
