// Part of the Play billing stand-in (see IabHelper): a product's store listing. The stand-in's
// store lists no products, so it never makes one.
package com.welvavex.mobile.android.inapp;

public class SkuDetails {
    String mPrice;

    /** The formatted price, e.g. "$39.99". */
    public String getPrice() {
        return mPrice;
    }
}
