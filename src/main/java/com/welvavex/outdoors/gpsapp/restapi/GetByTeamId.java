/*
 * Fetches the users of one team from "AccountUsers.GetByTeamId" as JSON and turns them into User
 * objects, which getUsers returns after the request completes. Because acceptsInputStream returns
 * true, parsing happens in the InputStream overload of processData, and the byte-array overload is
 * left empty.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.User;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class GetByTeamId extends RestAPIMethod {
	
	private int teamId;
	private ArrayList<User> users = new ArrayList<User>();
	
	public GetByTeamId(RestAPISuccessFailureListener listener, int teamId) {
		super(listener);
		this.teamId = teamId;
	}
	
	@Override
	protected String getMethodName() {
    	return "AccountUsers.GetByTeamId";
    }

	@Override
	protected int getAcceptFormat() {
    	return FORMAT_JSON;
    }

	@Override
	protected boolean isEncryptionRequired() {
	    return false;
    }
	
	@Override
	protected boolean acceptsInputStream() {
		return true;
	}
	
	protected void processData(byte[] data) throws Exception {}
	
	protected void processData(InputStream inputStream) throws Exception {
		 
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		try {
		   // The body must be a JSON array of user objects. Any other top-level shape makes
		   // JsonReader throw, and users already added stay in the list.
		   reader.beginArray();
		   while (reader.hasNext()) {
		     User user = new User();
		     
		     reader.beginObject();
		     String firstName = "";
		     String lastName = "";
		     
		     while (reader.hasNext()) {
		       String name = reader.nextName();
		       if (name.equals("id")) {
		    	   user.setServerId(reader.nextInt());
		       } else if (name.equals("firstName")) {
		    	   firstName = reader.nextString();
		       } else if (name.equals("lastName")) {
		    	   lastName = reader.nextString();
		       } else if (name.equals("userName")) {
		    	   user.setUserName(reader.nextString());
		       } else if (name.equals("email")) {
		    	   user.setEmail(reader.nextString());
		       } else if (name.equals("phone")) {
		    	   user.setPhoneNumber(reader.nextString());
		       } else {
		         // Keys not handled above are skipped, which keeps the reader positioned on the
		         // next key.
		         reader.skipValue();
		       }
		     }
		     reader.endObject();
		     
		     // The display name joins both parts with a space. An object with only firstName "Ann"
		     // gives "Ann ", and one with neither part gives a single space.
		     user.setName(firstName + " " + lastName);
		     users.add(user);
		  }
		  reader.endArray();
		} finally {
		  reader.close();
		}
		
	}
	
	protected byte[] getPostData() {
		return null;
	}
	
	protected boolean isAuthTokenRequired() {
		return true;
	}
	
	public ArrayList<User> getUsers() {
		return users;
	}
	
	protected Hashtable getParameters() {
		Hashtable ht = new Hashtable();
		
		ht.put("teamId", "" + teamId);
		
		return ht;
	}
}
