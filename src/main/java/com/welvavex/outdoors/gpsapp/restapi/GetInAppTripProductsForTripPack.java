/*
 * Requests the in-app trip products contained in one trip pack, given that pack's product ID, and
 * decodes the binary reply into a list. The constructor stores the ID, getParameters sends it, and
 * processData rebuilds the list. getProducts then returns that list. Unlike the paged product
 * request, the reply has no header object and no total count.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetInAppTripProductsForTripPack extends RestAPIMethod {
    
    // fields
    private Vector<InAppTripProduct> products = new Vector<InAppTripProduct>();
    /**
     * Sent as the tripPackProductID parameter, for example 42 becomes "42".
     */
    private int productId;

    public GetInAppTripProductsForTripPack(RestAPISuccessFailureListener lis, int productId) {
        super(lis);
        this.productId = productId;
    }

    @Override
    protected Hashtable getParameters() {
        Hashtable params = new Hashtable();
        params.put("tripPackProductID", "" + productId);
        return params;
    }

    @Override
    protected String getMethodName() {
        return "Drm.GetInAppTripProductsForTripPack";
    }

    @Override
    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected byte[] getPostData() {
        return null;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }

    @Override
    protected void processData(byte[] data) throws Exception {
        // Reset on every call, so null or empty data yields an empty list rather than stale
        // products.
        products = new Vector<InAppTripProduct>();
        if(data != null && data.length != 0){
            PositionalInputStream stream = null;
            ObjectInputStream packInput  = null;
            try{
                stream = new PositionalInputStream(data);
                packInput = new ObjectInputStream(stream);
                // There is no header here, so the very first byte is already a type tag; if it is
                // not the product tag, the list stays empty.
                byte arrayId = packInput.readByte();
                while(arrayId == Serialization.TYPE_INAPP_TRIP_PRODUCT){
                    InAppTripProduct product = InAppTripProduct.deserialize(packInput);
                    products.addElement(product);
                    try{
                        // Running out of data after a product is the expected end of the list, not
                        // an error.
                        arrayId = packInput.readByte();
                    }catch(IOException endOfData){
                        // the data may end right after the last product
                        break;
                    }
                }
            }catch (OutOfMemoryError oome) {
                // Errors are printed and swallowed, keeping whatever products were decoded before
                // the failure.
                oome.printStackTrace();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }finally {
                // Both streams are closed even after a failure, and any error while closing is
                // only logged.
                try{
                    if(packInput != null){
                        packInput.close();
                    }
                    if(stream != null){
                        stream.close();
                    }
                }catch (IOException ioe) {
                    Debug.debugWrite("GetInAppTripProductsForTripPack Error closing input stream: "+ioe);
                }
            }
        }
    }

    /**
     * Returns the vector this object holds, so a later processData call replaces it with a new
     * one.
     */
    public Vector<InAppTripProduct> getProducts() {
        return products;
    }

}
