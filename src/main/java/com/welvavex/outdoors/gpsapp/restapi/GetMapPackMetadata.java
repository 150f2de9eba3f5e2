/*
 * Fetches map pack metadata as a JSON array and turns each object into a MapPack appended to
 * mapPacks. Because acceptsInputStream returns true, parsing happens in the InputStream overload
 * and the byte-array overload does nothing. Known keys fill the pack's fields: "UpdatedAt" becomes
 * epoch milliseconds and each entry of the "Types" array adds a map type. Unknown keys are
 * skipped.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.network.restapi.WebApiMethod;
import com.welvavex.outdoors.gpsapp.dao.MapPack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GetMapPackMetadata extends WebApiMethod {
	/**
	 * Never cleared, so processing a second response appends to the packs already held.
	 */
	private ArrayList<MapPack> mapPacks = new ArrayList<MapPack>();

	/**
	 * The 'Z' is a quoted literal, so the parser ignores any zone in the text and the UTC zone set
	 * below decides the instant.
	 */
	public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	public GetMapPackMetadata() {
		super();
	}

	public GetMapPackMetadata(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	@Override
	protected int getAcceptFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected String getMethodRelativePath() {
		return "MapPack";
	}

	@Override
	protected boolean acceptsInputStream() {
		return true;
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
	protected void processData(byte[] data) throws Exception {
		// processData(InputStream) is used instead.
	}

	@Override
	protected void processData(InputStream inStream) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(inStream,
				"UTF-8"));
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				MapPack mp = new MapPack();
				reader.beginObject();

				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("Uuid")) {
						mp.setClientGuid(reader.nextString());
					} else if (name.equals("Name")) {
						mp.setName(reader.nextString());
					} else if (name.equals("Zoom")) {
						mp.setMaxZoom(reader.nextInt());
					} else if (name.equals("UpdatedAt")) {
						// A ParseException here leaves processData after the finally closes the
						// reader; packs added before it stay in the list.
						SimpleDateFormat sdf = new SimpleDateFormat(
								lastUpdateFormatString);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date updateDate = sdf.parse(reader.nextString());
						mp.setLastUpdated(updateDate.getTime());
					} else if (name.equals("TopLeftLat")) {
						mp.setUpperLat(reader.nextDouble());
					} else if (name.equals("TopLeftLon")) {
						mp.setLeftLon(reader.nextDouble());
					} else if (name.equals("BottomRightLat")) {
						mp.setLowerLat(reader.nextDouble());
					} else if (name.equals("BottomRightLon")) {
						mp.setRightLon(reader.nextDouble());
					} else if (name.equals("Types")) {
						reader.beginArray();
						while (reader.hasNext()) {
							mp.addMapType(reader.nextString());
						}
						reader.endArray();
					} else {
						// skipValue consumes the whole value, nested arrays and objects included,
						// so the reader stays on the next key.
						reader.skipValue();
					}
				}

				reader.endObject();

				mapPacks.add(mp);
			}
			reader.endArray();
		} finally {
			reader.close();
		}

	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<MapPack> getMapPacks() {
		return mapPacks;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

}
