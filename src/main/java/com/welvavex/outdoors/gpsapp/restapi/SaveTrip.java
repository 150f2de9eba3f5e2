/*
 * Uploads a serialized trip as the request body, tagged with the device manufacturer and model,
 * and records the server's answer on the same Trip object. processData reads an optional
 * server-assigned id into both the Trip and serverId, then marks the trip uploaded.
 * getTripServerId returns -1 until an id has been read.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;

public class SaveTrip extends RestAPIMethod {

    private Trip trip;
    /**
     * -1 means no server id has been received yet.
     */
    private int serverId = -1;

    public SaveTrip(RestAPISuccessFailureListener listener,Trip trip) {
        super(listener);
        this.trip = trip;
    }

    @Override
    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    @Override
    protected byte[] getPostData() {
        try {
            // If serialization fails, the error is logged and null is returned in place of the
            // body bytes.
            return trip.serialize(false);
        } catch (IOException e) {
            Debug.debugWrite("TripSave exception while serializing the trip before sending to server.");
            Debug.logException(e);
        }
        return null;
    }

    @Override
    protected Hashtable getParameters() {
        Hashtable t = new Hashtable();
        t.put("manufacturer", Application.getPlatformProvider().getManufacturerName());
        t.put("model", Application.getPlatformProvider().getDeviceName());
        return t;
    }

    @Override
    protected String getMethodName() {
        return "Trip.Save";
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }

    @Override
    protected void processData(byte[] data) throws Exception {
        try {
            PositionalInputStream pin = new PositionalInputStream(data);
            ObjectInputStream oin = new ObjectInputStream(pin);

            // The first byte is skipped before the object body starts.
            oin.read(); // reading the first byte
            oin.startReadingObject();

            if (oin.nextFieldPresent()) {
                // read server id of the trip
                serverId = oin.readInt();
                trip.setServerId(serverId);
            }

            // The uploaded flag is set even when the reply carried no id field, but any exception
            // thrown earlier in decoding skips it.
            trip.setFlag(Trip.FLAG_UPLOADED, true);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public int getTripServerId(){
        return serverId;
    }
}
