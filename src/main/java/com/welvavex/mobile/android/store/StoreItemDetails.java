package com.welvavex.mobile.android.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;

/**
 * One store item (a subscription): its name and price, and a button with the price that buys it
 * through PurchaseManager. Extras: eliteItem (name), productId, productSku, priceId (string
 * resource of the price). Closes once the purchase has completed.
 */
public class StoreItemDetails extends UtilBarBaseActivity {

	protected String itemName;
	protected int productId;
	protected String productSku;
	protected String price;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		itemName = extras.getString("eliteItem", "");
		productId = extras.getInt("productId");
		productSku = extras.getString("productSku");
		price = extras.getInt("priceId") != 0 ? getString(extras.getInt("priceId")) : "";
		super.onCreate(savedInstanceState);
		registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
	}

	@Override
	protected String getViewTitle() {
		return itemName;
	}

	/** The content is built in setupUtilView. */
	@Override
	protected int utilViewLayout() {
		return 0;
	}

	@Override
	protected void setupUtilView() {
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		TextView name = new TextView(this);
		name.setText(itemName);
		content.addView(name);
		Button buy = new Button(this);
		buy.setText(price);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
		content.addView(buy);
		utilView = content;
		utilViewLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void buy() {
		try {
			PurchaseManager.getInstance().makePurchase(this, productId, productSku, priceValue(), true);
		} catch (WelvavexException e) {
			showToast(e.getMessage());
		}
	}

	/** The number in the price text, e.g. 29.99 of "$29.99"; 0 if there is none. */
	private double priceValue() {
		String digits = price.replaceAll("[^0-9.]", "");
		try {
			return Double.parseDouble(digits);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void broadcastReceived(Context context, String action, Intent intent) {
		super.broadcastReceived(context, action, intent);
		if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action)) {
			showToast(R.string.purchase_thanks);
			finish();
		}
	}
}
