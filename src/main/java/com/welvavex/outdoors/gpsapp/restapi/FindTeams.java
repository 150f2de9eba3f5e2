/*
 * Fetches the user's teams from "Teams.Find" and parses the JSON array in the reply into Team
 * objects, reading only each object's id and name. The parsing lives in the InputStream overload
 * of processData; the byte-array overload is empty. Results collect in the list that getTeams
 * returns.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Team;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Rest API wrapper for Teams.Find
 */
 public class FindTeams extends RestAPIMethod {

	public FindTeams(RestAPISuccessFailureListener sfl) {
		super(sfl);
	}
	
	public FindTeams() {
		super();
	}

	/**
	 * Nothing here clears the list, so parsing twice on one instance adds to the same list.
	 */
	private ArrayList<Team> teams = new ArrayList<Team>();

	@Override
	protected int getAcceptFormat() {
		return FORMAT_JSON;
	}

	@Override
	protected String getMethodName() {
		return "Teams.Find";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
	}

	@Override
	protected void processData(InputStream inStream) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(inStream, "UTF-8"));
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				// A fresh Team is made for each array element; keys other than id and name are
				// skipped, and a missing key leaves that Team's default.
				Team team = new Team();
				reader.beginObject();
				String field;
				while (reader.hasNext()) {
					field = reader.nextName();
					if (field.equals("id")) {
						team.setServerId(reader.nextInt());
					} else if (field.equals("name")) {
						team.setName(reader.nextString());
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// A team is added only after its object closes cleanly. An exception partway
				// through an object leaves processData and drops that team, while teams added
				// earlier stay.
				teams.add(team);
			}
			reader.endArray();
		} finally {
			// Closes the reader, and with it the stream, whether or not parsing succeeded.
			reader.close();
		}
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	protected boolean acceptsInputStream() {
		return true;
	}

	/**
	 * Returns the teams read from the response.
	 */
	public ArrayList<Team> getTeams() {
		return teams;
	}
}
