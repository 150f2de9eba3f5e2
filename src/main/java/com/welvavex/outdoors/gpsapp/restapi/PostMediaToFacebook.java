package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class PostMediaToFacebook extends SocialNetworking {

    private int poiId;
    private String customMessage;
    private String appName;
    
    /**
     * Only poiId and customMessage are stored here, so appName stays null and is not sent.
     */
    public PostMediaToFacebook(RestAPISuccessFailureListener listener, int poiId, String customMessageIn) {
        super(listener);
        this.poiId = poiId;
        this.customMessage = customMessageIn;
    }
    
    /**
     * Optional custom message that the user can pass that will be posted
     * along with other data while posting to facebook.
     */
    public PostMediaToFacebook(RestAPISuccessFailureListener listener, int poiId, String customMessageIn, String appName) {
        super(listener);
        this.poiId = poiId;
        this.customMessage = customMessageIn;
        this.appName = appName;
    }

    protected Hashtable getParameters() {
        Hashtable params = new Hashtable();
        // The id is sent as a decimal string.
        params.put("poiID", "" + poiId);
        // Null values are left out because Hashtable.put throws on null.
        if (customMessage != null)
        	params.put("customMessage", customMessage);
        if (appName != null)
        	params.put("appName", appName);
        return params;
    }

    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

	protected String getMethodName() {
		return "SocialNetworking.PostMediaToFacebook";
	}
}
