/*
 * Hosts the purchase fragment for one trip and moves to the trip's details once it is bought. The
 * product is rebuilt from the intent extras and handed to a TripPurchaseFragment. When the
 * purchase-completed broadcast arrives and the purchase manager reports this product as purchased,
 * the screen opens TripDetailsActivity with the same four extras and finishes itself.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.fragment.TripPurchaseFragment;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

public class TripPurchaseActivity extends TrackingBaseActivity {

	private InAppProduct tripProduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_details);	
		
		tripProduct = new InAppTripProduct();
		Bundle extras = getIntent().getExtras();
		tripProduct.setProductId(extras.getInt("productId"));
		tripProduct.setProductType(extras.getString("productType"));
		tripProduct.setProductSku(extras.getString("productSku"));
		tripProduct.setUsdPrice(extras.getDouble("usdPrice"));
		
		TripPurchaseFragment fragment = new TripPurchaseFragment();
		fragment.setProduct(tripProduct);
		fragment.setProductId(tripProduct.getProductId());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
		
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
	}
	
	@Override
	protected void broadcastReceived(Context context, String action,
			Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action)) {
			
			if (tripProduct==null) {
				return;
			}

			// A broadcast for a product that is still not purchased leaves this screen open.
			if (getPurchaseManager().isPurchased(tripProduct.getProductId())) {
				Intent i = new Intent(this, TripDetailsActivity.class);
				i.putExtra("productId", tripProduct.getProductId());
				i.putExtra("productType", tripProduct.getProductType());
				i.putExtra("productSku", tripProduct.getProductSku());
				i.putExtra("usdPrice", tripProduct.getUsdPrice());
				startActivity(i);
				
				// Finishing removes the purchase screen, so going back from the details skips it.
				finish();
			}
		}
	}
	

}
