/*
 * Sends an HTTP request whose reply is read through readDataProgress instead of readDataChunked.
 * Unlike its parent, readData skips the status-message check and the header copy and opens the
 * response stream at once. If the stream fails to open, the error is a NetworkFailureException
 * holding a localized message followed by the cause's message.
 */
package com.welvavex.mobile.android.network;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.lib.R;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.NetworkFailureException;
import com.welvavex.mobile.network.NetworkIOListener;

import java.io.IOException;
import java.io.InputStream;

public class AndroidHttpProgressNetworkRequest extends AndroidHttpNetworkRequest {

	public AndroidHttpProgressNetworkRequest(String url, byte[] input, NetworkIOListener ioListener) {
		super(url, input, ioListener);

	}

	public AndroidHttpProgressNetworkRequest(String url, InputStream inputStream, NetworkIOListener ioListener) {
		super(url, inputStream, ioListener);
	}
	/**
	 * openConnection must have run first, as nothing checks the connection for null. getHeaders
	 * still returns whatever headerFields held before, because readHeaderFields is not called
	 * here.
	 */
	@Override
	protected byte[] readData() throws NetworkFailureException{
		// don't try to read header fields here, just open up an inputstream.
		try {
			is = httpURLConnection.getInputStream();
		} catch (IOException e) {
			throw new NetworkFailureException(Application.getPlatformProvider().getContext().getString(R.string.error_opening_input_stream)+e.getMessage());
		}
		
		Debug.debugWrite("HPNR:: http:readDataProgress");
		return readDataProgress(is);
	}
}
