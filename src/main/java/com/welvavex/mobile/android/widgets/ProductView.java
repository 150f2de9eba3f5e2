/*
 * Shows one in-app product: name, description, a purchase button and up to three feature tags from
 * the product, plus a thumbnail fetched over the network. setupProduct fills the text and button
 * at once and starts the thumbnail fetch. The request listener stores the decoded image in
 * productThumbnail and sends a message to thumbnailHandler, which applies it on the main looper.
 * The handler reads the field only after the message arrives, so the field has to be set before
 * each sendEmptyMessage call.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Can create an instance of a purchase-ready InApp product view. 
 * 
 */
public class ProductView extends WelvavexView {

    /**
     * Last thumbnail result, shared between the request listener that writes it and the handler
     * that reads it; null means no image, which hides the feature layout.
     */
    private Drawable productThumbnail = null;
    
    /**
     * Bound to the main looper in initHandler; both constructors create it before setupProduct can
     * be called.
     */
    private Handler thumbnailHandler;
    
    /**
     * Constructor method to setup a productThumbnailHandler.
     * 
     * @param context the activity that will host the product view.
     */
    public ProductView(final Context context) {
        super(context); 
        initHandler(context);
    }

    /**
     * Constructor method to setup a productThumbnailHandler
     * 
     * @param context the activity that will host the product view.
     * @param attrs
     */
    public ProductView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initHandler(context);
    }
    
    private void initHandler(final Context context) {
        // Using the context's main looper means view updates run on the UI thread, whatever thread
        // sends the message.
        thumbnailHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ImageView productImageView = (ImageView) findViewById(R.id.productImg);
                if (productImageView != null) {
                    productImageView.setImageDrawable(productThumbnail);
                }
                // The same null check that blanks the image also decides the feature layout's
                // visibility, so a failed or missing thumbnail removes the whole block.
                if (productThumbnail == null) {
                    findViewById(R.id.feature_layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.feature_layout).setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /* (non-Javadoc)
     * @see WelvavexView#getLayout()
     */
    @Override
    protected int getLayout() {
        return R.layout.product_view;
    }
    
    /**
     * Performs the actual setup of products. 
     * This function's purpose here is to act as a container to organize and pull 
     * together any required resources and parameters for any InApp product. 
     * 
     * @param inAppProduct a reference to product object to be populated and used for setup.
     */
    public void setupProduct(final InAppProduct inAppProduct) {
        
        final TextView productName = (TextView) findViewById(R.id.productName);
        final TextView productDesc = (TextView) findViewById(R.id.productDesc);
        final LinearLayout featureList = (LinearLayout) findViewById(R.id.featureList);
        final Button purchaseButton = (Button) findViewById(R.id.productPurchase);
        // Hidden first so an already-purchased product ends with no button; the branch below shows
        // it again only for products not yet bought.
        purchaseButton.setVisibility(View.GONE);

        // A media object id of -1 means the product has no image, so no request is made.
        if (inAppProduct.getMediaObjectId() != -1) {
            GetMedia request = new GetMedia(new RestAPISuccessFailureListener() {

                @Override
                public void onRestAPIMethodCallSuccess(RestAPIMethod requestObject) {
                    byte[] data = ((GetMedia) requestObject).getData();
                    // The bytes are decoded into a bitmap and wrapped for this view's resources
                    // before the handler is told to show them.
                    productThumbnail = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
                    thumbnailHandler.sendEmptyMessage(0);
                }

                @Override
                public void onRestAPIMethodCallFailure(RestAPIMethod requestObject, Exception ex) {
                    // Clearing the field on failure makes the handler hide the feature layout.
                    productThumbnail = null;
                    thumbnailHandler.sendEmptyMessage(0);
                }}, inAppProduct.getMediaObjectId(),
                        Media.TYPE_PHOTO, "Size120x120");
            // The result arrives later through the listener above; the rest of the method goes on
            // without waiting for it.
            request.execute();
        } else {
            // With no media, the handler still runs so the feature layout is hidden.
            productThumbnail = null;
            thumbnailHandler.sendEmptyMessage(0);
        }

        // The name is shown upper-cased; with a null name the text view keeps whatever text it
        // had.
        if (inAppProduct.getName() != null) {
            productName.setText(inAppProduct.getName().toUpperCase());
        }
        productDesc.setText(inAppProduct.getDescription());
        // The purchase button is set up only for products the purchase manager does not list as
        // bought.
        if (!PurchaseManager.getInstance().isPurchased(inAppProduct.getProductId())) {
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseButton.setEnabled(true);
            if (inAppProduct.isFree()) {
                purchaseButton.setText(getString(R.string.free));
            } else {
                // US-locale currency format, so a price of 4.99 shows as "$4.99".
                final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                purchaseButton.setText(format.format(inAppProduct.getUsdPrice()));
            }

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Digital map bundles need a signed-in user, so a signed-out user is asked
                        // to log in or register instead of starting the purchase.
                        if (inAppProduct.isDigitalMapBundle()
                                && !mActivity.getLoginManager().isUserLoggedIn()) {
                            mActivity.promptLoginRegister();
                        } else {
                            PurchaseManager.getInstance().makePurchase(mActivity, inAppProduct);
                        }
                    } catch (final WelvavexException te) {
                        mActivity.showToast(te.getMessage());
                    }
                }
            });
        }

        // Cleared first so calling setupProduct again does not stack tags from an earlier product.
        featureList.removeAllViews();
        final TextView tagView = new TextView(mActivity);
        if ((inAppProduct.getTag1() != null) && (inAppProduct.getTag1().length() != 0)) {
            tagView.setTextAppearance(mActivity, R.style.TripPackageSubtext);
            // Each non-empty tag becomes one styled line prefixed with "+ "; empty or null tags
            // add nothing.
            tagView.setText("+ " + inAppProduct.getTag1());
            featureList.addView(tagView);
        }
        if ((inAppProduct.getTag2() != null) && (inAppProduct.getTag2().length() != 0)) {
            final TextView tagView2 = new TextView(mActivity);
            tagView2.setTextAppearance(mActivity, R.style.TripPackageSubtext);
            tagView2.setText("+ " + inAppProduct.getTag2());
            featureList.addView(tagView2);
        }
        if ((inAppProduct.getTag3() != null) && (inAppProduct.getTag3().length() != 0)) {
            final TextView tagView3 = new TextView(mActivity);
            tagView3.setTextAppearance(mActivity, R.style.TripPackageSubtext);
            tagView3.setText("+ " + inAppProduct.getTag3());
            featureList.addView(tagView3);
        }
    }
}
