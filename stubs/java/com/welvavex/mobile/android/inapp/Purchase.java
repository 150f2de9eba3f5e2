// Part of the Play billing stand-in (see IabHelper): a purchase record as the billing service
// gives it. The stand-in never makes one, as nothing is ever bought.
package com.welvavex.mobile.android.inapp;

public class Purchase {
    String mItemType;
    String mDeveloperPayload;
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    /** The purchase data (JSON) that the store signed. */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
