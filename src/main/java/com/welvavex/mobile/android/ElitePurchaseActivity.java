/*
 * Fills in the Elite product extras before StoreItemDetails sets itself up, so this screen can be
 * opened with a bare intent.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;

import com.welvavex.mobile.android.store.StoreItemDetails;

/**
 * The Elite membership upgrade: the store item screen for the yearly Elite subscription.
 */
public class ElitePurchaseActivity extends StoreItemDetails {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An intent that already names a productSku keeps its own extras; any other gets the Elite
		// defaults, added before super.onCreate runs.
		if (!getIntent().hasExtra("productSku")) {
			getIntent().putExtra("eliteItem", getString(R.string.elite_membership));
			getIntent().putExtra("productId", Constants.InAppPurchase.IN_APP_PURCHASE_ELITE_PRODUCT_ID);
			getIntent().putExtra("productSku", Constants.InAppPurchase.IN_APP_PURCHASE_ELITE_SKU);
			getIntent().putExtra("priceId", R.string.price_elite_yearly);
		}
		super.onCreate(savedInstanceState);
	}
}
