package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Can parse and retrieve any related in-app product parameters and populate a
 * product view from them. Use in-app purchase manager to process purchases.
 * 
 */
public abstract class ProductList extends WelvavexView {
    
    /**
     * Callback interface to get notified when a product item has been clicked. 
     *
     */
    public interface ProductListItemClickedListener {
        /**
         * Function to be implemented (and set to be called) when a particular
         * product item is clicked.
         * 
         * @param product the product represented by the product item that was clicked.
         */
        void onProductItemClicked(final InAppProduct product);
    }
    
    /**
     * Stays null until a listener is set; item clicks are ignored until then.
     */
    private ProductListItemClickedListener productListItemClickedListener = null;

    /**
     * @param context
     */
    public ProductList(final Context context) {
        super(context);
        // Vertical so each product row added by addProducts stacks below the previous one.
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * @param context
     * @param attrs
     */
    public ProductList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Goes through all the InApp products in the cursor to create and populate
     * product views for them. Default activity layout for product view is list_item_trip_product.
     * 
     * @param productsCursor the given cursor with relevant products.
     */
    public void addProducts(final Cursor productsCursor) {
        // Reads from the cursor's current position onward and leaves it past the last row without
        // closing it. A second call on the same cursor adds nothing, and the loop stops early if
        // the cursor gets closed.
        while (!productsCursor.isClosed() && productsCursor.moveToNext()) {
            // The row index picks the shading: row 0 is light, row 1 dark, row 2 light again, and
            // so on.
            final int nextPosition = productsCursor.getPosition();
            final InAppProduct inAppProduct = inflateProduct(productsCursor);
            final LayoutInflater inflater =
                    (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so layout_ attributes on the item's root element are
            // not applied.
            final LinearLayout linearLayout =
                    (LinearLayout) inflater
                            .inflate(R.layout.list_item_trip_product, null);
            if ((nextPosition % 2) == 0) {
                linearLayout.setBackgroundResource(R.drawable.list_item_background_light);
            } else {
                linearLayout.setBackgroundResource(R.drawable.list_item_background_dark);
            }

            final ImageView iv = (ImageView) linearLayout.findViewById(R.id.tripImg);
            final int productTypeIconId =
                    PurchaseManager.getInstance().getProductTypeIcon(inAppProduct.getProductType());
            iv.setImageResource(productTypeIconId);

            final TextView productName = (TextView) linearLayout.findViewById(R.id.tripName);
            productName.setText(inAppProduct.getName());

            final TextView productStats = (TextView) linearLayout.findViewById(R.id.tripStats);
            // A null or empty description hides the stats line instead of leaving a blank gap.
            if ((inAppProduct.getDescription() != null)
                    && (inAppProduct.getDescription().length() > 0)) {
                productStats.setText(inAppProduct.getDescription());
            } else {
                productStats.setVisibility(View.GONE);
            }

            setupPurchaseButton(linearLayout, inAppProduct);

            // The listener field is read at click time, so a listener set after the rows exist
            // still receives clicks.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (productListItemClickedListener != null) {
                        productListItemClickedListener.onProductItemClicked(inAppProduct);
                    }
                }
            });

            addView(linearLayout);
        }
    }

    /**
     * Creates and populate product views from a given list of the InApp products.
     * Default activity layout for product view is list_item_trip_product.
     * 
     * @param products the given list with a transformed list of the InApp Products.
     */
    public void addProducts(final ArrayList<InAppProduct> products) {
        // The adapter reads the caller's list directly, so later changes to it show only after the
        // adapter is notified.
        final ListView listView = new ListView(mActivity);
        // Resource id 0 is never inflated because getView is overridden and builds each row
        // itself.
        listView.setAdapter(new ArrayAdapter<InAppProduct>(mActivity, 0, products) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Recycled rows are reused, so every field shown must be set on each call.
                if (view == null) {
                    final LayoutInflater inflater =
                            (LayoutInflater) mActivity
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_trip_product, null);
                }

                final ImageView iv = (ImageView) view.findViewById(R.id.tripImg);
                final TextView productName = (TextView) view.findViewById(R.id.tripName);
                final TextView productStats = (TextView) view.findViewById(R.id.tripStats);

                final InAppProduct inAppProduct = products.get(position);
                final int productTypeIconId =
                        PurchaseManager.getInstance()
                                .getProductTypeIcon(inAppProduct.getProductType());
                iv.setImageResource(productTypeIconId);

                if (inAppProduct.getName() != null) {
                    // Names are upper-cased here using the default locale, unlike the cursor-based
                    // overload.
                    productName.setText(inAppProduct.getName().toUpperCase());
                } else {
                    productName.setText(null);
                }

                // The description is set even when null or empty; this path never hides the stats
                // line.
                productStats.setText(inAppProduct.getDescription());

                setupPurchaseButton(view, inAppProduct);

                return view;
            }
        });

        addView(listView);
    }

    /**
     * Defines a function that can parse and retrieve parameters related to particular product.
     * Should be implemented in a derived class since the method of these parsings depends on specific product.
     * 
     * @param productsCursor the cursor containing the data to be parsed and retrieved.
     * @return the InApp product populated according to the parsings.
     */
    protected abstract InAppProduct inflateProduct(final Cursor productsCursor);
    
    /*
     * (non-Javadoc)
     *
     * @see WelvavexView#getLayout() This is an abstract class, it delegates to its
     * subclasses to return the layout
     */
    @Override
    protected int getLayout() {
        // no default layout ...
        return -1;
    }
    
    /**
     * Main function to populate product views with relevant information and actions. 
     * 
     * @param linearLayout the view for a particular product item.
     * @param inAppProduct the product for which the view is being build.
     */
    protected void setupPurchaseButton(final View linearLayout, final InAppProduct inAppProduct) {
        // The button is changed only for products not yet purchased; for purchased ones it keeps
        // its state from the layout.
        if (!PurchaseManager.getInstance().isPurchased(inAppProduct.getProductId())) {
            final Button purchaseButton = (Button) linearLayout.findViewById(R.id.buttonPurchase);
            purchaseButton.setVisibility(View.VISIBLE);
            purchaseButton.setEnabled(true);
            if (inAppProduct.isFree()) {
                purchaseButton.setText(getString(R.string.free));
            } else {
                // Prices are always shown as US dollars whatever the device locale, e.g. 2.5
                // becomes "$2.50".
                final NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                purchaseButton.setText(format.format(inAppProduct.getUsdPrice()));
            }

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A failed purchase request is shown as a toast rather than escaping the click
                    // handler.
                    try {
                        PurchaseManager.getInstance().makePurchase(mActivity, inAppProduct);
                    } catch (final WelvavexException ex) {
                        mActivity.showToast(ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Sets the ProductListItemClickedListener, which is notified when a product view is clicked.
     * 
     * @param listener defines an action to take place on a click.
     */
    public void setProductListItemClickedListener(final ProductListItemClickedListener listener) {
        productListItemClickedListener = listener;
    }
}
