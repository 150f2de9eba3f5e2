/*
 * Reports a purchase to the server through "Drm.InAppPurchase" and reads back an optional
 * expiration date. The constructor stores the product id, receipt, receipt signature and
 * merchant-managed flag. getParameters turns them into string parameters, and processData parses
 * the binary reply into expirationDate. productSku is kept only for callers of getProductSku.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class DrmInAppPurchase extends RestAPIMethod {

	private int productId = -1;
	private String productSku = null;
	private boolean merchantManaged = false;
	private String receipt;
	private String receiptSignature;
	/**
	 * Stays null unless the reply carries the optional field, so callers of getExpirationDate must
	 * handle null.
	 */
	private DateTime expirationDate;

	public DrmInAppPurchase(RestAPISuccessFailureListener listener, int productId, String productSku, boolean merchantManaged,
			String receipt, String receiptSignature) {
		super(listener);
		this.productId = productId;
		this.productSku = productSku;
		this.merchantManaged = merchantManaged;
		this.receipt = receipt;
		this.receiptSignature = receiptSignature;
	}

	@Override
	protected int getAcceptFormat() {
		return 1;
	}

	@Override
	protected String getMethodName() {
		return "Drm.InAppPurchase";
	}

	@Override
	protected Hashtable getParameters() {
		Hashtable ht = new Hashtable();
		// Concatenating with an empty string gives the decimal text of the int; for example, 42
		// becomes "42".
		ht.put("productId", "" + productId);
		ht.put("merchant", "Google");

		// Hashtable rejects null values, so a null receipt or signature is sent as an empty string
		// and both keys are always present.
		if (receipt != null) {
			ht.put("receipt", "" + receipt);
		} else {
			ht.put("receipt", "");
		}

		if (receiptSignature != null) {
			ht.put("receiptSignature", "" + receiptSignature);
		} else {
			ht.put("receiptSignature", "");
		}

		// The boolean is sent as the text "true" or "false".
		ht.put("merchantManaged", "" + merchantManaged);

		return ht;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		if (data == null)
			return;
		ObjectInputStream ois = null;
		PositionalInputStream bais = null;

		try {
			bais = new PositionalInputStream(data);
			ois = new ObjectInputStream(bais);
			// The leading byte is read and discarded before the object body starts.
			ois.readByte();
			ois.startReadingObject();

			// The field is optional; when it is absent, expirationDate keeps its previous value.
			if (ois.nextFieldPresent()) {
				expirationDate = new DateTime(Serialization.deserializeTime(ois.readInt()));
			}

			ois.doneReadingObject();

		} catch (Exception e) {
			// Any parse failure is logged and swallowed, so the call does not fail and
			// expirationDate keeps its earlier value.
			Debug.debugWrite("DIAP:: IO exception deserializing expirationDate" + e);
		} finally {
			// Each close has its own try, so a failure closing one stream still lets the other be
			// closed.
			try {
				ois.close();
			} catch (Exception e) {
			}
			try {
				bais.close();
			} catch (Exception e) {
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

	public int getProductId() {
		return productId;
	}

	public String getProductSku() {
		return productSku;
	}

	public DateTime getExpirationDate() {
		return expirationDate;
	}
}
