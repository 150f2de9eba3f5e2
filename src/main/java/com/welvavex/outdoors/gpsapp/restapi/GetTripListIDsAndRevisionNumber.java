/*
 * Fetches trip ids with their revision numbers and decodes the binary reply into two parallel
 * Vectors. processData reads id/revision pairs until the stream ends, skipping any id found in
 * excludingServerIds. Both values of a pair are added together, so getIdList().get(i) and
 * getRevisionNumList().get(i) always belong to the same trip.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GetTripListIDsAndRevisionNumber extends RestAPIMethod {

    /**
     * Both lists stay null until a TYPE_IDPAIR reply with a present field is parsed.
     */
    private Vector<Integer> ids;
    private Vector<Integer> revisionNums;
    /**
     * Set only by the second constructor, which also passes a null listener; null here means no id
     * is skipped.
     */
    private Vector<Integer> excludingServerIds;

    public GetTripListIDsAndRevisionNumber(RestAPISuccessFailureListener listener) {
        super(listener);
    }

	public GetTripListIDsAndRevisionNumber(Vector<Integer> excludingServerIds) {
		super(null);
		this.excludingServerIds = excludingServerIds;
	}

    protected boolean isAuthTokenRequired() {
        return true;
    }
    
    protected boolean isEncryptionRequired() {    	
    	return false;        	
    }

    protected String getMethodName() {
        return "Trip.GetTripListIDsAndRevisionNumber";
    }

    protected int getAcceptFormat() {
        return FORMAT_BINARY;
    }

    protected Hashtable<String, String> getParameters() {
        return null;
    }

    protected byte[] getPostData() {
    	return null;
    }

    protected void processData(byte[] data) throws Exception {
        if (data != null && data.length > 0) {
            PositionalInputStream pis = null;
			ObjectInputStream inputStream = null;
        	try {
                pis = new PositionalInputStream(data);
                inputStream = new ObjectInputStream(pis);

                byte nextObject = inputStream.readByte();
                
                inputStream.startReadingObject();
                if (nextObject == Serialization.TYPE_IDPAIR) {
                    if (inputStream.nextFieldPresent()) {
                        int id, revNum;
                        Integer boxedId;
                        ids = new Vector<Integer>();

                        revisionNums = new Vector<Integer>();
                        try {
                            while (true) {
                                // Pairs are read id first, then revision; an EOFException between
                                // the two reads drops that id, since neither value is stored until
                                // both are read.
                                id = inputStream.readInt();
                            	revNum = inputStream.readInt();
	                            // Boxing lets contains compare by Integer.equals. With pairs (5,2)
	                            // and (7,3) and excludingServerIds [7], ids becomes [5] and
	                            // revisionNums becomes [2].
	                            boxedId = id;
							if (excludingServerIds != null && excludingServerIds.contains(boxedId)) {
								//do nothing.
	                            } else {
	                                ids.addElement(boxedId);
	                                revisionNums.addElement(revNum);
	                            }
                            }
                        } catch (EOFException ee) {
                        	//no op, signals end of stream
                        }
                    }
                }
                // Runs for any type byte, matching the startReadingObject call above; a read error
                // skips it and propagates once the streams are closed.
                inputStream.doneReadingObject();
            } finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (IOException e) {
				/* Ignore */}

				try {
					if (pis != null) {
						pis.close();
					}
				} catch (IOException e) {
				/* Ignore */}
			}
        }
    }

    public Vector<Integer> getIdList() {
        return ids;
    }

    public Vector<Integer> getRevisionNumList() {
        return revisionNums;
    }
}
