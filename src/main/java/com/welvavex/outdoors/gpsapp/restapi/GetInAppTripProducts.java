/*
 * Sends a paged, sorted request for in-app trip products filtered by product type, and decodes the
 * binary reply into a list of products plus a total count. The constructor only stores the filter,
 * sort and page values. getParameters turns them into string parameters, and processData rebuilds
 * the product list from the reply bytes. getProducts and getTotalResultsAvailable expose the
 * results, so they only reflect a reply after processData has run.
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

public class GetInAppTripProducts extends RestAPIMethod {

    // fields
    private Vector<InAppTripProduct> products = new Vector<>();
    /**
     * Must be non-null, because getParameters calls size() on it without a check.
     */
    private Vector<String> productTypes;
    private String sortType;
    private int pageSize;
    private int pageOffset;
    /**
     * Stays 0 until a reply carries the optional count field. processData does not reset it, so a
     * reply without the field keeps the earlier value.
     */
    private int totalProducts = 0;

    public GetInAppTripProducts(RestAPISuccessFailureListener lis, Vector<String> productTypes, String sortType, int pageSize, int pageOffset) {
        super(lis);
        this.productTypes = productTypes;
        this.sortType = sortType;
        this.pageOffset = pageOffset;
        this.pageSize = pageSize;
    }

    @Override
    protected Hashtable getParameters() {
        Hashtable params = new Hashtable();
        // Joins the types with commas and no spaces: ["a","b"] gives "a,b", one type gives just
        // that type, and an empty vector sends an empty string.
        String commaSeparatedProducts = "";
        for(int i = 0; i< productTypes.size(); i++){
            if(i != 0){
                commaSeparatedProducts += ","; 
            }
            commaSeparatedProducts += productTypes.elementAt(i);
        }
        params.put("sortBy", sortType);
        params.put("productTypes", commaSeparatedProducts);
        // Concatenating with "" turns the ints into decimal strings, since every parameter value
        // here is a string.
        params.put("offset", "" + pageOffset);
        params.put("pageSize", "" + pageSize);
        return params;
    }

    @Override
    protected String getMethodName() {
        return "Drm.GetInAppTripProducts";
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
        // There is no body; the request is carried entirely by the parameters above.
        return null;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }

    @Override
    protected void processData(byte[] data) throws Exception {
        // A fresh vector on every call keeps earlier results out; null or empty data leaves it
        // empty.
        products = new Vector<InAppTripProduct>();
        if(data != null && data.length != 0){
            PositionalInputStream stream = null;
            ObjectInputStream packInput  = null;
            try{
                stream = new PositionalInputStream(data);
                packInput = new ObjectInputStream(stream);
                // The first byte is read and discarded before the header object that holds the
                // total count.
                packInput.readByte();
                packInput.startReadingObject();
                if(packInput.nextFieldPresent()){
                    totalProducts = packInput.readInt();
                }                                
                packInput.doneReadingObject();
                // Each product is preceded by a type byte; the loop stops at the first byte that
                // is not the product tag.
                byte arrayId = packInput.readByte();
                while(arrayId == Serialization.TYPE_INAPP_TRIP_PRODUCT){
                    InAppTripProduct product = InAppTripProduct.deserialize(packInput);
                    products.addElement(product);
                    try{
                        // Running out of data here is the normal end of the list, so the exception
                        // only ends the loop.
                        arrayId = packInput.readByte();
                    }catch(IOException endOfData){
                        // the data may end right after the last product
                        break;
                    }
                }               
            }catch (OutOfMemoryError oome) {
                // Out-of-memory and read errors are printed, not rethrown, so products decoded
                // before the failure stay in the list.
                oome.printStackTrace();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }finally {
                // Both streams are closed even after a failure; an error while closing is only
                // logged.
                try{
                    if(packInput != null){
                        packInput.close();
                    }
                    if(stream != null){
                        stream.close();
                    }
                }catch (IOException ioe) {
                    Debug.debugWrite("GetInAppTripProducts Error closing input stream: "+ioe);
                }
            }
        }
    }

    public Vector<InAppTripProduct> getProducts() {
        return products;
    }
    
    public int getTotalResultsAvailable(){
        return totalProducts;
    }

}
