/*
 * Requests direct download URLs for one place through "Drm.GetDownloadUrl" and parses the JSON
 * reply into a DirectDownloadInfo. The result holds the access flag, the topo, GMU boundary and
 * private land URLs, and the total size. acceptsInputStream returns true, and the InputStream
 * overload of processData does the parsing while the byte-array overload stays empty.
 * getDirectDownloadInfo returns null until a reply has been parsed, and each parsed result is
 * marked to expire ten hours after parsing.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class DrmGetDownloadUrl extends RestAPIMethod {

	private int placeId;
	/**
	 * Assigned as soon as the reply's top-level object opens, so a parse that fails later leaves a
	 * partly filled instance here.
	 */
	private DirectDownloadInfo directDownloadInfo;
	
    public static class DirectDownloadInfo {
        public int placeId;
        public boolean hasAccess;

        public DownloadUrl topoUrl;
        public DownloadUrl gmuUrl;
        /**
         * Starts empty and gains one entry per element of the privateLandInfo array.
         */
        public ArrayList<DownloadUrl> privateLandInfo;
        
        public long totalSize;
        /**
         * Epoch milliseconds after which isExpired reports true; zero until a parse completes.
         */
        public long expirationDate;
        
        public DirectDownloadInfo() {
        	privateLandInfo = new ArrayList<DownloadUrl>();
        }
        
        /**
         * Takes the text after the last slash and before the last question mark, so
         * ".../files/area12.zip?sig=x" gives "area12.zip". Without a slash, lastIndexOf returns -1
         * and the name starts at index 0.
         */
        public String getGmuFilename() {
        	if(gmuUrl == null)
        		return null;	//no gmu_input file for this package
        	
        	int begin = gmuUrl.url.lastIndexOf("/");
        	int end = gmuUrl.url.lastIndexOf("?");
        	
        	if(end != -1)
        		return gmuUrl.url.substring(begin + 1, end);
        	return gmuUrl.url.substring(begin + 1);
        }
        
        public boolean isExpired() {
        	return System.currentTimeMillis() > expirationDate;
        }
    }
    
    /**
     * Fields keep their defaults (null or 0) when the reply omits them; lastModified is in epoch
     * milliseconds.
     */
    public static class DownloadUrl //used for topo, gmu, private_land
    {
        public String url;
        public long size;
        public String placeCode;
        public long lastModified;
    }
	
    /**
     * Pattern for every lastModified value; SimpleDateFormat reads it in the device's default time
     * zone.
     */
    public static final String updateFormatString = "yyyy-MM-dd HH:mm:ss";
    
    public DirectDownloadInfo getDirectDownloadInfo() {
    	return directDownloadInfo;
    }
    
	public DrmGetDownloadUrl(int placeId)
	{
		this(placeId, null);
	}
	
	public DrmGetDownloadUrl(int placeId, RestAPISuccessFailureListener listener)
	{
		super(listener);
		
		this.placeId = placeId;
	}
	
	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> map = new Hashtable<String, String>();	
		map.put("placeId", Integer.toString(placeId));
		return map;
	}
	
	@Override
	protected boolean acceptsInputStream() {
		return true;
	}

	@Override
	protected int getAcceptFormat() {
		return 3;
	}
	
	
	@Override
	protected void processData(InputStream is) throws Exception {
		// UTF-8 is fixed, so the reply decodes the same way whatever the device charset.
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

		try {
			// The reply must be a JSON object; otherwise beginObject throws before
			// directDownloadInfo is replaced, and the previous result stays.
			reader.beginObject();

			directDownloadInfo = new DirectDownloadInfo();
			directDownloadInfo.placeId = placeId;

			while (reader.hasNext()) {
				String name = reader.nextName();
				// Unknown keys at every level are skipped with skipValue, so extra server fields
				// do not break parsing.
				if ("hasAccess".equals(name)) {
					directDownloadInfo.hasAccess = reader.nextBoolean();
				} else if("urls".equals(name)) {	
					reader.beginObject();
					while (reader.hasNext()) {
						String name2 = reader.nextName();
						if("topo".equals(name2)) {
							DownloadUrl obj = new DownloadUrl();
							reader.beginObject();
							while (reader.hasNext()) {
								String name3 = reader.nextName();
								if("url".equals(name3)) {
									obj.url = reader.nextString();
								} else if("size".equals(name3)) {
									obj.size = reader.nextLong();
								} else if("lastModified".equals(name3)) {
									// A new formatter is made for each value; text that does not
									// match the pattern makes parse throw ParseException, which
									// aborts the whole parse.
									SimpleDateFormat formatter = new SimpleDateFormat(updateFormatString);
									String dateString = reader.nextString();
									obj.lastModified = formatter.parse(dateString).getTime();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
							
							directDownloadInfo.topoUrl = obj;
						} else if("privateLandInfo".equals(name2)) {
							reader.beginArray();
							while (reader.hasNext()) {
								// Each array element becomes its own DownloadUrl, appended in
								// reply order.
								DownloadUrl obj = new DownloadUrl();
								reader.beginObject();
								while (reader.hasNext()) {
									String name3 = reader.nextName();
									if("url".equals(name3)) {
										obj.url = reader.nextString();
									} else if("placeCode".equals(name3)) {
										obj.placeCode = reader.nextString();
									} else if("size".equals(name3)) {
										obj.size = reader.nextLong();
									} else if("lastModified".equals(name3)) {
										SimpleDateFormat formatter = new SimpleDateFormat(updateFormatString);
										String dateString = reader.nextString();
										obj.lastModified = formatter.parse(dateString).getTime();
									} else {
										reader.skipValue();
									}
								}
								reader.endObject();
								
								directDownloadInfo.privateLandInfo.add(obj);
							}					
							reader.endArray();
						} else if("gmuBoundaries".equals(name2)) {
							DownloadUrl obj = new DownloadUrl();
							reader.beginObject();
							while (reader.hasNext()) {
								String name3 = reader.nextName();
								
								if("url".equals(name3)) {
									obj.url = reader.nextString();
								} else if("size".equals(name3)) {
									obj.size = reader.nextLong();
								} else if("lastModified".equals(name3)) {
									SimpleDateFormat formatter = new SimpleDateFormat(updateFormatString);
									String dateStringa = reader.nextString();
									obj.lastModified = formatter.parse(dateStringa).getTime();
								} else {
									reader.skipValue();
								}					    		  
							}
							reader.endObject();
							
							// Stored as gmuUrl, which getGmuFilename reads to build the file name.
							directDownloadInfo.gmuUrl = obj;
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if("totalSize".equals(name)) {
					directDownloadInfo.totalSize = reader.nextLong();
				} else {
					reader.skipValue();
				}
			}
			// The expiry is set only after the closing brace is read, so a partly parsed result
			// keeps expirationDate 0 and isExpired returns true for it.
			reader.endObject();
			
			//Cache the DownloadUrls for 10 hours
			directDownloadInfo.expirationDate = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(10);
		} finally {
			// The reader is closed whether or not parsing succeeds, which also closes the wrapped
			// stream.
			reader.close();
		}
	}
	
	@Override
	protected void processData(byte[] data) throws Exception {
	}
	

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}
	
	@Override
	protected String getMethodName() {
		return "Drm.GetDownloadUrl";
	}
	
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}
}
