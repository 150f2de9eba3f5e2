package com.welvavex.mobile.android.tasks;

import android.content.Context;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.utilities.Utils;

import java.io.File;
import java.net.HttpURLConnection;

public class FileCacheTask extends AsyncHttpTask {

	File cacheFile;
	Context context;
	SuccessFailListener listener;
	String cacheSubdirectory;
	boolean ignoreModifiedDate;
	
	public FileCacheTask(Context context,String fileName,String cacheSubdirectory,SuccessFailListener listener) {
		this.context=context;
		// The constructor's fileName names the file inside the cache subdirectory. The url given
		// to execute is the one fetched.
		cacheFile=new File(Utils.Files.getCacheDirectory(cacheSubdirectory), fileName);
		this.cacheSubdirectory=cacheSubdirectory;
		this.listener=listener;
	}
	
	public void setIgnoreModifiedDate(boolean ignoreModifiedDate) {
		this.ignoreModifiedDate=ignoreModifiedDate;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String url=(String) params[0];
		// An existing file's timestamp is sent as If-Modified-Since unless ignored, so an
		// unchanged resource leaves the file as it is.
		if(cacheFile.exists() && !ignoreModifiedDate)
			modifiedDate=cacheFile.lastModified();
		
		HttpURLConnection response =super.getResponse(url);
		try {
			// Only a 200 response overwrites the cache. A 304 keeps the existing file as current;
			// any other code is a failure.
			if(response.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Utils.Files.writeToFile(cacheFile, response.getInputStream(), true);
			} else if(response.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(response != null)
				response.disconnect();
		}		
		// The file is returned once it is current; null means the download failed.
		return cacheFile;
	}
	@Override
	protected void onPostExecute(Object result) {
		if(listener != null ) {
			if(result != null)
				listener.success(result);
			else
				listener.failure(cacheFile, "Unable to download into " + cacheFile);
		}
	}
	
}
