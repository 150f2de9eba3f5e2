/*
 * Performs an HTTP GET in the background and returns the connected HttpURLConnection, which the
 * caller reads and disconnects. doInBackground builds a query string from an optional Hashtable
 * and delegates to getResponse, which subclasses may call directly. Setting modifiedDate to
 * anything but -1 makes the request conditional.
 */
package com.welvavex.mobile.android.tasks;

import android.os.AsyncTask;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.URLEncoder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class AsyncHttpTask extends AsyncTask<Object, Void, Object> {

	/**
	 * -1 means no If-Modified-Since header; any other value is a time in epoch milliseconds.
	 */
	protected long modifiedDate=-1;
	
	public AsyncHttpTask() 
	{
	}

	public AsyncHttpTask(long modifiedDate) {
		this.modifiedDate=modifiedDate;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object... params) 
	{
		HttpURLConnection urlConnection =null;
		try
		{
			String url =(String)params[0];
			// Each pair is appended as &key=value after "?", for example base?&a=1&b=2, in
			// Hashtable enumeration order. A null table leaves only the trailing "?".
			if(params.length > 1)
			{
				url+="?";
				Hashtable<String, String> postParams =(Hashtable<String, String>)params[1];
				if(postParams != null)
				{
					for (Enumeration<String> keys = postParams.keys();keys.hasMoreElements();)
					{
						String key = keys.nextElement();
						String value = postParams.get(key);
						url +="&"+ URLEncoder.encode(key) + "=" +URLEncoder.encode(value);

					}
				}
			}
			Debug.debugWrite("AsyncHttpTask:: "+url);
			urlConnection =getResponse(url);
			HttpURLConnection result =urlConnection;
			// the caller reads the response and disconnects the connection
			urlConnection =null;
			return result;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		return null;
	}
	
	/**
	 * Exceptions are printed, not thrown. The caller gets null when the URL or the connection
	 * cannot be created, and otherwise the connection object even if connect failed.
	 */
	protected HttpURLConnection getResponse(String url){
		HttpURLConnection urlConnection=null;
		try {
			URL mUrl=new URL(url);
			urlConnection =(HttpURLConnection)mUrl.openConnection();
			urlConnection.setRequestMethod("GET");
			if(modifiedDate != -1) {
				// HTTP dates are English and in GMT
				SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
				httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				urlConnection.addRequestProperty("If-Modified-Since", httpDateFormat.format(new Date(modifiedDate)));
			}
			urlConnection.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlConnection;
	}

}
