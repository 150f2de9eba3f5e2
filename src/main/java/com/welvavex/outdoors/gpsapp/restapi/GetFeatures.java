/*
 * Loads the feature settings of one account for the mobile component from "Authz.GetFeatures" as
 * JSON. The InputStream overload of processData reads an array of name/value objects into a single
 * Features instance, which getFeatures returns. That result stays null until a response has been
 * parsed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class GetFeatures  extends RestAPIMethod {
	
	/**
	 * Any feature the response does not mention keeps the Java default, 0 or false.
	 */
	public class Features {
		public int maxUsers;
		public boolean teams;
		public boolean users;
	}
	
	private int accountId;
	private Features features;
	
	public GetFeatures(int accountId) {
		this(null, accountId);
	}

	public GetFeatures(RestAPISuccessFailureListener listener, int accountId) {
		super(listener);
		this.accountId = accountId;
	} 
	
	@Override
	protected String getMethodName() {
    	return "Authz.GetFeatures";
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
	
	@Override
	protected void processData(byte[] data) throws Exception {}
	
	protected void processData(InputStream inputStream) throws Exception {
		 
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		try {
		   reader.beginArray();
		   
		   // The instance is created only after the opening bracket has been read, so a body that
		   // is not an array leaves features null.
		   features = new Features();
		   
		   while (reader.hasNext()) {
		       // featureName is reset for each object, so a name never carries over to the next
		       // entry.
		       String featureName = null;
		       reader.beginObject();
		       while (reader.hasNext()) {
			       String name = reader.nextName();
			       if (name.equals("name")) {
			         featureName = reader.nextString();
			       } else if (name.equals("value")) {
			    	   // A value is applied only when its object's "name" key came before it. For
			    	   // example, {"name":"maxUsers","value":5} sets maxUsers to 5, while
			    	   // {"value":5,"name":"maxUsers"} is skipped. Unknown names are skipped as
			    	   // well.
			    	   if (featureName != null) {
			    		   if (featureName.equals("maxUsers")) {
			    			   features.maxUsers = reader.nextInt();
			    		   } else if (featureName.equals("teams")) {
			    			   features.teams = reader.nextBoolean();
			    		   } else if (featureName.equals("users")) {
			    			   features.users = reader.nextBoolean();
			    		   } else {
			    			   reader.skipValue();
			    		   }
			    	   } else {
			    		   reader.skipValue();
			    	   }
			       } else {
			         reader.skipValue();
			       }
		       }
		       reader.endObject();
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
	
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("accountId", Integer.toString(accountId));
		ht.put("component", "Mobile");
		
		return ht;
	}
	
	public Features getFeatures() {
		return features;
	}

}
