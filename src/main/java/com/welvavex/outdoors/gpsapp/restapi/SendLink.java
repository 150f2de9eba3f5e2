/*
 * Asks the server to e-mail a link for a place or product, sending only the inputs that are set,
 * and captures an e-mail address the reply may carry. getParameters treats a null e-mail and an id
 * of -1 as not given and leaves those keys out. processData skips a leading byte, reads one
 * optional text field into returnEmail and closes both streams whatever happens. getReturnEmail
 * stays null until a reply containing that field is decoded.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class SendLink extends RestAPIMethod {

    private String email;
    private String returnEmail;
    private int placeId;
    private int productId;

    public SendLink(RestAPISuccessFailureListener listener, String email, int placeId, int productId) {
        super(listener);

        this.email = email;
        this.placeId = placeId;
        this.productId = productId;
    }

    public String getReturnEmail() {
        return returnEmail;
    }

    @Override
    protected Hashtable getParameters() {
        Hashtable parameters = new Hashtable();
        // Example: email null, placeId 12 and productId -1 produce a table holding only
        // placeId="12".
        if (email != null) {
            parameters.put("emailAddress", email);
        }
        if (placeId != -1) {
            parameters.put("placeId", Integer.toString(placeId));
        }
        if (productId != -1) {
            parameters.put("productId", Integer.toString(productId));
        }
        return parameters;
    }

    @Override
    protected byte[] getPostData() {
        return null;
    }

    @Override
    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    protected void processData(byte[] data) throws Exception {
        if (data != null) {

            PositionalInputStream pin = null;
            ObjectInputStream oin = null;

            try {
                pin = new PositionalInputStream(data);
                oin = new ObjectInputStream(pin);
                // The first byte is discarded; the object's fields start after it.
                oin.readByte();
                oin.startReadingObject();

                if (oin.nextFieldPresent()) {
                    // read Return Email
                    this.returnEmail = oin.readUTF();
                }
                oin.doneReadingObject();
            } catch (Exception e) {
                // The exception is rethrown unchanged so the caller sees the decoding failure,
                // while the finally block still closes both streams.
                throw e;
            } finally {
                // Separate try blocks mean a failing or null first stream does not stop the second
                // close.
                try {
                    oin.close();
                } catch (Exception exception1) {
                }
                try {
                    pin.close();
                } catch (Exception exception1) {
                }
            }
        }
    }

    @Override
    protected String getMethodName() {
        return "DigitalMapBundle.SendLink";
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }
}
