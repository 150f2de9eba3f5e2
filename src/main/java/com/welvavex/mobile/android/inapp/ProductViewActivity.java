/*
 * Base screen for showing one in-app product. onCreate shows a cancelable loading dialog, builds
 * the product from the launching intent's extras, starts the load through the downloadProductData
 * hook and listens for the purchase-completed broadcast. Subclasses report the load's outcome to
 * packHandler. On success it marks the screen initialized and fills the views; on failure it shows
 * an error. Until then, onResume and the broadcast leave the views alone.
 */
package com.welvavex.mobile.android.inapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.widgets.ProductView;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

import java.util.Vector;

public class ProductViewActivity extends UtilBarBaseActivity {
   protected InAppProduct inAppProduct = null;
   protected ProductView productView;
   protected Vector<InAppProduct> subProducts = new Vector<InAppProduct>();
   /**
    * Set when the user cancels the loading dialog; a PACK_READY that arrives afterwards is
    * ignored.
    */
   private volatile boolean cancelled;
   /**
    * Becomes true only in packHandler on PACK_READY, and gates the refresh in onResume and after a
    * purchase broadcast.
    */
   private volatile boolean isInitialized = false;
   protected final int PACK_READY = 0;
   protected final int ERROR = 1;

   
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      View toolFooter = findViewById(R.id.tool_footer);
      toolFooter.setVisibility(View.GONE);
      
      this.showProgressDialog(R.string.loading, new DialogInterface.OnCancelListener() {

         
         public void onCancel(DialogInterface dialog) {
            // Cancelling closes the screen, and the flag stops a late result from filling the
            // views.
            cancelled = true;
            finish();
         }
      }, false);

      // Must exist before populateExtras, which writes into it; subclasses may replace it there.
      inAppProduct = new InAppProduct();
      productView = ((ProductView)findViewById(R.id.productView1));
      
      populateExtras(getIntent().getExtras());
      
      downloadProductData();
      
      registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
   }
   
   /**
    * Hook for subclasses; the base starts no load and posts nothing to packHandler.
    */
   protected void downloadProductData() {
   }

   public void setupProducts() {
      productView.setupProduct(inAppProduct);
   }
   
   @Override
   protected void broadcastReceived(Context context, String action,
		   Intent intent) {
      super.broadcastReceived(context, action, intent);
      if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(action)) {
    	 // Before the data has loaded there is nothing to refresh, so the broadcast is dropped.
    	 if (isInitialized) {  
    		 setupProducts();
    		 onPurchaseCompleted();
    	 }
      }
   }
   
   protected void onPurchaseCompleted() {}
      
   
   final protected Handler packHandler = new Handler() {

      public void handleMessage(Message msg) {

         // A PACK_READY after cancel falls through to dismissProgressDialog without setting
         // isInitialized, and so does any other what value.
         if (msg.what == PACK_READY && !cancelled) {
            isInitialized = true;
            setupProducts();
         } else if (msg.what == ERROR) {
            String message = null;
            // Only a WelvavexException's message is shown; any other error gets the generic network
            // message.
            if (null != msg.obj && msg.obj instanceof WelvavexException) {
               message = ((WelvavexException) msg.obj).getMessage();
            } else {
               message = ProductViewActivity.this
                     .getString(R.string.networkUnexpectedError);
            }
            // Any exception from building or showing the dialog is dropped; the progress dialog is
            // still dismissed below.
            try {
               AlertDialog.Builder builder = new AlertDialog.Builder(
                     ProductViewActivity.this).setTitle("Error").setMessage(
                     message).setPositiveButton(R.string.ok,
                     new DialogInterface.OnClickListener() {

                        // Closing the error also closes the screen, since there is no product to
                        // show.
                        public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                           finish();
                        }
                     });

               builder.show();
            } catch (Exception e) {
            }
         }

         dismissProgressDialog();
      }
   };

   protected void populateExtras(Bundle extras) {
      // With no extras the screen shows a toast and closes without setting any field. Missing keys
      // fall back to Bundle defaults: 0 for ints, 0.0 for the price and null for strings.
      if (null==extras) {
         showToast(R.string.error_product_info);
         finish();
         return;
      }
      inAppProduct.setProductId(extras.getInt("productId"));
      inAppProduct.setName(extras.getString("packageName"));
      inAppProduct.setDescription(extras.getString("packageDescription"));
      inAppProduct.setProductSku(extras.getString("packageSku"));
      inAppProduct.setProductType(extras.getString("packageType"));
      inAppProduct.setMediaObjectId(extras.getInt("packageMediaId"));
      inAppProduct.setUsdPrice(extras.getDouble("packagePrice"));
      inAppProduct.setTag1(extras.getString("packageTag1"));
      inAppProduct.setTag2(extras.getString("packageTag2"));
      inAppProduct.setTag3(extras.getString("packageTag3"));
   }
   
   @Override
   public void onResume() {
      super.onResume();
      if (isInitialized) {
         setupProducts();
      }
   }

   @Override
   protected String getViewTitle() {
      return getString(R.string.details);  
   }

   
   protected int utilViewLayout() {
      return R.layout.package_view;
   }

}
