/*
 * Asks the server which social networks the signed-in user has connected and marks Facebook and
 * Twitter as set up in the shared configuration flags. The constructor logs both flags before the
 * call, processData parses the binary reply, and its finally block logs them again. Flags are only
 * ever set to true here, so a network missing from the reply keeps whatever value it had before.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Hashtable;

public class GetSocialNetworkStatus extends RestAPIMethod {

    public GetSocialNetworkStatus(RestAPISuccessFailureListener reqListener) {
        super(reqListener);
        Debug.debugWrite("GetSocialNetworkStatus b4 server call: fb="+ConfigurationManager.facebookSetup.get()+" tw="+ConfigurationManager.twitterSetup.get());
    }

    protected String getMethodName() {
        return "SocialNetworking.GetConnectedNetworks";
    }

    protected boolean isAuthTokenRequired() {
        return true;
    }

    protected byte[] getPostData() {
        return null;
    }

    protected Hashtable getParameters() {
        return new Hashtable();
    }

    protected boolean isEncryptionRequired() {
        return false;
    }

    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    /**
     * A null reply returns at once, so the flags are untouched and the after-call log is skipped.
     * When the first byte is not 0, no fields are read and doneReadingObject is called straight
     * away.
     */
    protected void processData(byte[] result) throws Exception {
        Debug.debugWrite("processData() with data"+result);
        if (result == null) {
            return;
        }
        PositionalInputStream pis = new PositionalInputStream(result);
        ObjectInputStream ois = new ObjectInputStream(pis);
        
        try {
            if (ois.peek() == 0) {
               ois.read(); // format
               ois.startReadingObject();
               
               // names of the connected networks
               if (ois.nextFieldPresent()) {
                   String s = "";
                   // Every string left in the buffer is read as a network name until peek returns
                   // -1. Matching ignores case, so "facebook" also counts, and any other name is
                   // only logged.
                   while(ois.peek() != -1){
                       s = ois.readUTF();
                       Debug.debugWrite("getSocialNetworks s="+s);
                       if("Facebook".equalsIgnoreCase(s))
                           ConfigurationManager.facebookSetup.set(true);
                       else if("Twitter".equalsIgnoreCase(s))
                           ConfigurationManager.twitterSetup.set(true);
                   }
               }
            }
            ois.doneReadingObject();
        } catch (IOException ex) {
            // The IOException is printed and rethrown so the caller's failure handling still sees
            // it. The finally block then logs the flags and closes both streams, ignoring any
            // error from closing.
            ex.printStackTrace();
            throw ex;
        } finally {
            Debug.debugWrite("getSocialNetworks after server call: fb="+ConfigurationManager.facebookSetup.get()+" tw="+ConfigurationManager.twitterSetup.get());
            try {
                ois.close();
            } catch (Exception ex) {
            }
            try {
                pis.close();
            } catch (Exception ex) {
            }
        }
    }
}
