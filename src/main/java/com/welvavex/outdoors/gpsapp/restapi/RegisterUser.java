/*
 * Builds an account-registration request on top of the login auth-token request. It extends the
 * inherited parameters with the chosen credentials, the e-mail address and the stored weight and
 * unit settings. processData then decodes the reply into the session state held in
 * ConfigurationManager. It skips a leading byte, reads an optional session key and an optional
 * numeric user id, marks the user logged in when a key arrives, and raises a weight prompt when
 * the stored weight is zero.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class RegisterUser extends GetLoginAuthToken {

    String username;
    String password;
    String emailAddress;

    public RegisterUser(RestAPISuccessFailureListener listener, String username, String password, String email) {
        super(listener);
        Debug.debugWrite("RegisterUser b4 server call");
        this.username = username;
        this.password = password;
        this.emailAddress = email;
    }

    @Override
    protected void addUserId(Hashtable parameters) {
        // The value comes from the stored configuration username, not the constructor argument.
        // getParameters also writes "username", and Hashtable.put replaces any earlier value under
        // the same key.
        parameters.put("username", ConfigurationManager.username.get());
    }

    @Override
    protected Hashtable getParameters() {
        // Starting from the parent's table keeps the inherited keys, and each put below adds a key
        // or replaces one with the same name.
        Hashtable result = super.getParameters();
        result.put("username", username);
        result.put("password", password);
        result.put("emailAddress", emailAddress);
        result.put("weight", ConfigurationManager.weight.get());
        result.put("units", ConfigurationManager.unitSystem.get());
        return result;
    }

    @Override
    protected String getMethodName() {
        return "Account.Register";
    }

    @Override
    protected void processData(byte[] data) throws Exception {
        if (data != null) {
            PositionalInputStream pin = null;
            ObjectInputStream oin = null;

            try {
                pin = new PositionalInputStream(data);
                oin = new ObjectInputStream(pin);

                // The discarded byte comes before the object body; the session key and then the
                // user id follow, in that order.
                oin.read(); // reading the first byte

                oin.startReadingObject();

                // Each field is optional, so presence is checked before every read to keep the
                // stream aligned; the timestamp records when this key was stored.
                if (oin.nextFieldPresent()) {
                    // read session key
                    String sessKey = oin.readUTF();
                    ConfigurationManager.isUserLoggedIn.set(true);
                    ConfigurationManager.sessionKey.set(sessKey);
                    ConfigurationManager.sessionKeyTimeStamp.set(System.currentTimeMillis());
                }

                if (oin.nextFieldPresent()) {
                    int userID = oin.readInt();
                    ConfigurationManager.userId.set(userID);
                }

                oin.doneReadingObject();

                // Weight is compared as text, so both "0" and "0.0" count as unset; a stored "0.0"
                // sets showWeightMessage to true.
                if (ConfigurationManager.weight.get().equals("0") || ConfigurationManager.weight.get().equals("0.0")) {
                    ConfigurationManager.showWeightMessage.set(true);
                }

                Debug.debugWrite("Registration successful, userId =" + ConfigurationManager.userId.get());
            } catch (Exception e) {
                Debug.debugWrite("RU:: IO exception deserializing private message: " + e);
                throw e;
            } finally {
                // Each close has its own try, so a failing or null first stream still lets the
                // second close run and does not replace an exception already thrown.
                try {
                    oin.close();
                } catch (Exception e) {
                }
                try {
                    pin.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
