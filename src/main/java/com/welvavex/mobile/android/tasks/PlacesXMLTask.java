/*
 * Downloads a places feed over HTTP, parses it with a pull parser into Place objects, and replaces
 * the stored places through the PlacesManager given to the constructor. Each place start tag opens
 * a new Place, the known child tags fill its fields, and the matching end tag adds it to a list.
 * The old places are deleted and the new list inserted only after the whole document has parsed. A
 * failure while downloading or parsing therefore leaves the stored places as they were and reports
 * through onPlacesSyncDone(true).
 */
package com.welvavex.mobile.android.tasks;

import android.util.Xml;

import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PlacesXMLTask extends AsyncHttpTask
{
	/**
	 * Pattern for both update-date tags; it has no zone field, so SimpleDateFormat reads the text
	 * in the device's default time zone.
	 */
	public static final String updateFormatString = "yyyy-MM-dd HH:mm:ss";	
	/**
	 * All tag names are matched with equalsIgnoreCase, so a tag written "placeid" selects the same
	 * branch as "PlaceID".
	 */
	public static final String XML_PLACE = "place";
	public static final String XML_PLACE_ID = "PlaceID";
	public static final String XML_PLACE_CODE = "PlaceCode";
	public static final String XML_PLACE_NAME = "PlaceName";
	public static final String XML_MEDIAOBJECT_ID = "MediaObjectID";
	public static final String XML_INAPPPRODUCT_ID = "InAppProductID";
	public static final String XML_PLACE_TYPE = "PlacesType";
	public static final String XML_PARENT_PLACE_ID = "ParentPlaceID";
	public static final String XML_PLACE_POPULAR = "PopularPlace";
	public static final String XML_PLACE_CENTER_LATITUDE = "CenterLat";
	public static final String XML_PLACE_CENTER_LONGITUDE = "CenterLon";
	public static final String XML_PLACE_ACTIVE = "IsActive";
	public static final String XML_PLACE_DESC = "PlaceDescription";
	public static final String XML_PLACE_GMUUPDATE = "GmuUpdatedDate";
	public static final String XML_PLACE_PLATUPDATE = "PrivateLandUpdatedDate";
	public static final String XML_PLAT_INAPPPRODUCT_ID = "PlatInAppProductID";
	public static final String XML_PLAT_DISCOUNTED_INAPPPRODUCT_ID = "PlatDiscountedInAppProductID";
	
	/**
	 * Receives the parsed list and the success or failure callback; set once in the constructor.
	 */
	private PlacesManager placesManager;
	
	public PlacesXMLTask(PlacesManager placesManager)
	{
		super();
		this.placesManager = placesManager;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// executeInCurrentThread is public, so a caller can also run the same download, parse and
		// save synchronously on its own thread.
		return executeInCurrentThread(params);
	}
	
	/**
	 * Expects params[0] to be the feed URL as a String; a missing or non-String argument throws
	 * before the try block, so onPlacesSyncDone is not called. Returns the connection, which the
	 * finally block has already disconnected.
	 */
	public HttpURLConnection executeInCurrentThread(Object... params)
	{
		String urlparam = (String) params[0];
		// If getResponse yields null, the getInputStream call below throws a NullPointerException,
		// which the catch turns into a failed sync.
		HttpURLConnection conn = getResponse(urlparam);
		InputStream inStream = null;
		// Holds the Place being filled; it stays null until the first place tag, so child tags
		// before it are skipped by the null checks.
		Place place = null;

		try {
			inStream = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the document itself.
			parser.setInput(inStream, null);
			int eventType = parser.getEventType();

			// handle the xml
			ArrayList<Place> places = new ArrayList<Place>();
			while(eventType != XmlPullParser.END_DOCUMENT) 
			{
		        switch(eventType) {
		        	case XmlPullParser.START_DOCUMENT:
			            break;
		        	case XmlPullParser.START_TAG:
			            String tag = parser.getName();
			            if (tag.equalsIgnoreCase(XML_PLACE)) 
			            {
			                // Create a new Place object
			                place = new Place();
			            } 
			            else if(tag.equalsIgnoreCase(XML_PLACE_ID)) 
			            {
			            	if (null != place)
			            	{
			            		// Integer.parseInt throws NumberFormatException on empty or
			            		// non-numeric text, which aborts the whole sync rather than
			            		// skipping this field.
			            		place.setPlaceId(Integer.parseInt(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_CODE)) 
			            {
			            	if (null != place)
			            	{
			            		place.setPlaceCode(parser.nextText());
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_NAME)) 
			            {
			            	if (null != place)
			            	{
			            		place.setPlaceName(parser.nextText());
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_MEDIAOBJECT_ID)) 
			            {
			            	if (null != place)
			            	{
			            		place.setMediaObjectId(Integer.parseInt(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_INAPPPRODUCT_ID)) 
			            {
			            	if (null != place)
			            	{
			            		place.setInAppProductId(Integer.parseInt(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_TYPE)) 
			            {
			            	if (null != place)
			            	{
			            		place.setPlaceType(parser.nextText());
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PARENT_PLACE_ID)) 
			            {
			            	if (null != place)
			            	{
			            		place.setParentPlaceId(Integer.parseInt(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_POPULAR)) 
			            {
			            	if (null != place)
			            	{
			            		// Boolean.parseBoolean gives true only for "true" in any letter
			            		// case, so "1" or "yes" store false.
			            		place.setPopularPlace(Boolean.parseBoolean(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_CENTER_LATITUDE)) 
			            {
			            	if (null != place)
			            	{
			            		place.setCenterLatitude(Double.parseDouble(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_CENTER_LONGITUDE)) 
			            {
			            	if (null != place)
			            	{
			            		place.setCenterLongitude(Double.parseDouble(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_ACTIVE)) 
			            {
			            	if (null != place)
			            	{
			            		place.setActive(Boolean.parseBoolean(parser.nextText()));
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_DESC)) 
			            {
			            	if (null != place)
			            	{
			            		place.setDescription(parser.nextText());
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_GMUUPDATE)) 
			            {
			            	if (null != place)
			            	{
								String text = parser.nextText();
								// An empty element leaves the date unset; non-empty text not
								// matching the pattern throws ParseException and fails the sync.
								// The stored value is milliseconds since the epoch.
								if (text.length() > 0)
									place.setGmuUpdatedDate(new SimpleDateFormat(updateFormatString).parse(text).getTime());
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLACE_PLATUPDATE)) 
			            {
			            	if (null != place)
			            	{
								String text = parser.nextText();
								if (text.length() > 0)
									place.setPlatUpdatedDate(new SimpleDateFormat(updateFormatString).parse(text).getTime());
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLAT_INAPPPRODUCT_ID)) 
			            {
			            	if (null != place)
			            	{
			            		// The regular and discounted product tags share one setter; the
			            		// second argument tells which one, false for the regular ID.
			            		place.setPlatInAppProductId(Integer.parseInt(parser.nextText()), false);
			            	}
			            }
			            else if(tag.equalsIgnoreCase(XML_PLAT_DISCOUNTED_INAPPPRODUCT_ID)) 
			            {
			            	if (null != place)
			            	{
			            		place.setPlatInAppProductId(Integer.parseInt(parser.nextText()), true);
			            	}
			            }
		                break;
		            case XmlPullParser.END_TAG:
			            tag = parser.getName();
			            if (tag.equalsIgnoreCase(XML_PLACE)) 
			            {
			            	places.add(place);
			            } 
		                break;
		        }
		        
		        // nextText has already moved past a field's end tag, so this call goes on to the
		        // next sibling element.
		        eventType = parser.next();
		    }
			
			// Every stored place is replaced by the new list, so a feed with no place elements
			// leaves no places stored.
			placesManager.deleteAllPlaces();
	    	placesManager.insertPlaces(places);
	    	
	    	// The sync time is recorded only when parsing and saving both succeeded.
	    	ConfigurationManager.lastPlacesXmlDateTime.set(System.currentTimeMillis());
			placesManager.onPlacesSyncDone(false);
		} catch (Exception e) {
			// The flag is true here and false after a successful save; any exception, including a
			// number or date parse error, ends up here.
			placesManager.onPlacesSyncDone(true);
			e.printStackTrace();
		} finally {
			// The stream is closed before the connection is disconnected; a close failure is
			// ignored.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return conn;
	}
	
}
