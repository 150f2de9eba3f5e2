/*
 * Asks the server for the user's in-app purchases through "Drm.GetInAppPurchases" and turns the
 * binary reply into a list of InAppPurchase objects. The request sends no parameters and no post
 * data, and it requires an auth token. processData fills the list and getPurchases hands it out,
 * so the list stays empty until processData has run.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

public class DrmGetInAppPurchases extends RestAPIMethod {

	/**
	 * Nothing here clears the list, so running processData twice on one instance would add both
	 * replies to it.
	 */
	private ArrayList<InAppPurchase> inAppPurchases = new ArrayList<InAppPurchase>();

	public DrmGetInAppPurchases(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

	@Override
	protected String getMethodName() {
		return "Drm.GetInAppPurchases";
	}

	@Override
	protected Hashtable getParameters() {
		return null;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		// Null or empty input leaves the list empty instead of failing.
		if (data == null || data.length == 0)
			return;

		ObjectInputStream ois = null;
		PositionalInputStream bais = null;

		try {
			bais = new PositionalInputStream(data);
			ois = new ObjectInputStream(bais);
			byte typeId = ois.readByte();

			// 16 marks a serialized InAppPurchase record
			while (typeId == 16) {
				InAppPurchase iap = InAppPurchase.deserialize(ois);
				inAppPurchases.add(iap);

				// A failed read after the last record counts as the end of the data, so a reply
				// that ends right after a record ends the loop normally.
				try {
					typeId = ois.readByte();
				} catch (IOException e) {
					// end of data
					break;
				}
			}
		} catch (OutOfMemoryError e) {
			// Errors are printed and swallowed rather than rethrown, so any records added before
			// the failure stay in the list.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (bais != null) {
					bais.close();
				}
			} catch (IOException e) {
				Debug.debugWrite("DrmGetInAppPurchases Error closing input stream: " + e);
			}
		}
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	/**
	 * Returns the field itself, so callers share the list that processData fills.
	 */
	public ArrayList<InAppPurchase> getPurchases() {
		return inAppPurchases;
	}
}
