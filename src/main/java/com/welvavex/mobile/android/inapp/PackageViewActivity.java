/*
 * Shows a trip package. It reuses the product detail screen from ProductViewActivity and adds a
 * REST call that loads the package's trips and lists them in a fragment. The call's result reaches
 * the UI as messages to the base class's packHandler, which calls setupProducts once PACK_READY
 * arrives.
 */
package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragment.TripProductListFragment;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProductsForTripPack;

import java.util.Vector;

public class PackageViewActivity extends ProductViewActivity {

   /**
    * Hides the base class's field of the same name; setupProducts here reads this one.
    */
   protected Vector < InAppTripProduct > subProducts = new Vector < InAppTripProduct > ();

   protected int getLayout() {
      return R.layout.package_view;
   }

   @Override
   protected void populateExtras(Bundle extras) {
      // Replaces the base InAppProduct before the base fills it, so the shared fields land on an
      // InAppTripProduct and the casts below succeed.
      inAppProduct = new InAppTripProduct();
      super.populateExtras(extras);
      ((InAppTripProduct)inAppProduct).setChildCount(extras.getInt("packageTripCount"));
   }

   @Override
   protected void downloadProductData() {
      final GetInAppTripProductsForTripPack getProductsService = new GetInAppTripProductsForTripPack(new RestAPISuccessFailureListener() {

         public void onRestAPIMethodCallSuccess(RestAPIMethod apiMethod) {
            // The callback only stores the list and posts a message; the views are touched later,
            // in packHandler.
            subProducts = ((GetInAppTripProductsForTripPack) apiMethod).getProducts();
            packHandler.sendEmptyMessage(PACK_READY);
         }

         
         public void onRestAPIMethodCallFailure(RestAPIMethod apiMethod, Exception exception) {

            // The exception travels in msg.obj so packHandler can choose the text it shows.
            Message msg = new Message();
            msg.what = ERROR;
            msg.obj = exception;

            packHandler.sendMessage(msg);
         }
      }, inAppProduct.getProductId());
      getProductsService.execute();
   }

   @Override
   public void setupProducts(){
      super.setupProducts();
      // The group icon is made visible here but never hidden.
      if (((InAppTripProduct)inAppProduct).isBackpacker()) {
         ((ImageView) findViewById(R.id.groupIcon)).setVisibility(ImageView.VISIBLE);
      }
      ((TextView) findViewById(R.id.productAddlInfo)).setText(getString(R.string.total) + ": " + inAppProduct.getChildCount() + " hikes");
      TripProductListFragment listFragment = (TripProductListFragment)getSupportFragmentManager().findFragmentById(R.id.trip_list);
      if (listFragment!=null) {
          listFragment.setTripList(subProducts);
      }
   }

}
