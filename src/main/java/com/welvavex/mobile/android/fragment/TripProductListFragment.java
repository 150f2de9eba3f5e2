/*
 * Shows a list of in-app trip products that is backed by a pagination table in the SQLite trip
 * manager. Product vectors are written into a named table, and a cursor over that table feeds the
 * inner adapter, which rebuilds an InAppTripProduct for each row as it is drawn. Tapping a row
 * opens a details, purchase or package screen, and the row's button either opens the product or
 * starts a purchase. sqliteTM and the list view are set in onActivityCreated, so setTripList,
 * createAdapter and setAdapter only work after it has run. A purchase-completed local broadcast
 * redraws the rows so their buttons match the new purchase state, and setTripList and onDestroy
 * close the cursor of the adapter being dropped.
 */
package com.welvavex.mobile.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.TripDetailsActivity;
import com.welvavex.mobile.android.inapp.PackageViewActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.TripPurchaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class TripProductListFragment extends WelvavexFragment {
    /**
     * When true, row titles get their 1-based position as a prefix, so position 0 shows "1. "
     * followed by the trip name.
     */
    private boolean useNumbering = true;
    private SQLiteTripManager sqliteTM;
    private ListView tripProductListView;
    private ProgressBar mLoadProgress = null;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_list_fragment, container, false);
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pagination methods used throughout are called on SQLiteTripManager, so the
        // TripManager singleton must be that implementation or this cast throws
        // ClassCastException.
        sqliteTM = (SQLiteTripManager) TripManager.getInstance();
        
        tripProductListView = (ListView) findViewById(R.id.triplist);
        mLoadProgress = (ProgressBar) findViewById(R.id.loadmore);
        
        // With this key registered, broadcastReceived below is invoked when a purchase finishes.
        registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED");
    }
    
    @Override
    protected void broadcastReceived(Context context, String broadcastKey,
            Intent intent) {
        super.broadcastReceived(context, broadcastKey, intent);
        
        if ("com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED".equals(broadcastKey)) {
            // refresh list to show any changes from the purchase
            TripProductListAdapter adapter = (TripProductListAdapter) tripProductListView.getAdapter();
            // Redrawing runs fillTripProductInfo again, which asks PurchaseManager afresh, so a
            // row that was just bought switches its button to the open label.
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onDestroy() {
        // The instanceof check also covers a list with no adapter set; the fragment owns the
        // cursor of its current adapter and closes it here.
        if (tripProductListView != null
                && tripProductListView.getAdapter() instanceof TripProductListAdapter) {
            ((TripProductListAdapter) tripProductListView.getAdapter()).closeCursor();
        }
        super.onDestroy();
    }

    public void setUseNumbering(boolean use) {
        useNumbering = use;
    }

    /**
     * Set the group's trip list and display it, launches the purchase detail screen when an item is tapped
     *
     * @param trips the trip list
     */
    public void setTripList(Vector<InAppTripProduct> trips) {
        
        // The fixed table is wiped before inserting, so the list shows only the given trips and
        // none left over from an earlier call.
        sqliteTM.clearPaginationResults("TRIP_DB_TRIP_PACKAGE_TABLE");
        sqliteTM.insertPaginationData("TRIP_DB_TRIP_PACKAGE_TABLE", trips);
        
        Cursor cursor = sqliteTM.getPaginationResultsCursor("TRIP_DB_TRIP_PACKAGE_TABLE");
        
        // Setting up the adapter
        TripProductListAdapter adapter = new TripProductListAdapter(mActivity, cursor, "TRIP_DB_TRIP_PACKAGE_TABLE");
        
        //ensure we close the cursor of the previous list
        ListAdapter oldAdapter = tripProductListView.getAdapter();
        // The previous adapter's cursor is closed before the new adapter is attached; nothing is
        // closed when no adapter, or an adapter of another type, was set.
        if (oldAdapter instanceof TripProductListAdapter) {
            ((TripProductListAdapter) oldAdapter).closeCursor();
        }

        setAdapter(adapter);
    }
    
    /**
     * Unlike setTripList, this does not close the cursor of any adapter it replaces.
     */
    public void setAdapter(TripProductListAdapter tripAdapter) {
        tripProductListView.setAdapter(tripAdapter);
    }
    
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        tripProductListView.setOnScrollListener(listener);
    }
    
    /**
     * Builds an adapter over any named pagination table without attaching it; for null trips it
     * returns null and leaves the table untouched.
     */
    public TripProductListAdapter createAdapter(Vector<InAppTripProduct> trips, 
            String tableName) {
        if (trips == null) {
            return null;
        }
        
        sqliteTM.clearPaginationResults(tableName);
        sqliteTM.insertPaginationData(tableName, trips);
        
        Cursor cursor = 
            sqliteTM.getPaginationResultsCursor(tableName);
        
        // Setting up the adapter
        return new TripProductListAdapter(mActivity, cursor, tableName);
    }
    
    /**
     * mLoadProgress is still null before onActivityCreated, so calls made earlier are ignored.
     */
    public void showLoadingBar(boolean show) {
        if(mLoadProgress != null) {
            mLoadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Launches an activity to view details of the trip product
     *
     */
    protected void launchTripView(InAppTripProduct product) {

        // For non trip packs
        if (!product.isTripPack()) {
            // Non-pack products open TripDetailsActivity once purchased and TripPurchaseActivity
            // otherwise; both targets receive the same four extras.
            boolean isPurchased = PurchaseManager.getInstance().isPurchased(product.getProductId());

            // Show the purchase view if the user hasn't purchased the trip yet
            Intent purchaseTrip = new Intent(mActivity, isPurchased ? TripDetailsActivity.class : TripPurchaseActivity.class);
            purchaseTrip.putExtra("productId", product.getProductId());
            purchaseTrip.putExtra("productType", product.getProductType());
            purchaseTrip.putExtra("productSku", product.getProductSku());
            purchaseTrip.putExtra("usdPrice", product.getUsdPrice());
            startActivity(purchaseTrip);
        } else {
            // For trip packs
            Intent packageView = new Intent(mActivity, PackageViewActivity.class);

            // Packs always open PackageViewActivity, whatever their purchase state, and all the
            // package fields are passed along as extras.
            packageView.putExtra("productId", product.getProductId());
            packageView.putExtra("packageName", product.getName());
            packageView.putExtra("packageDescription", product.getDescription());
            packageView.putExtra("packageSku", product.getProductSku());
            packageView.putExtra("packageType", product.getProductType());
            packageView.putExtra("packageTripCount", product.getChildCount());
            packageView.putExtra("packageMediaId", product.getMediaObjectId());
            packageView.putExtra("packagePrice", product.getUsdPrice());
            packageView.putExtra("packageTag1", product.getTag1());
            packageView.putExtra("packageTag2", product.getTag2());
            packageView.putExtra("packageTag3", product.getTag3());

            startActivity(packageView);
        }
    }
    
    /**
     * clear the list of trips
     */
    public void clearList() {
        // Works on the trip_container layout looked up by id; it leaves the list adapter, its
        // cursor and the pagination table as they are.
        LinearLayout container = (LinearLayout) findViewById(R.id.trip_container);
        container.removeAllViews();
    }

    /**
     * The row count comes from the pagination table, and each row is read by moving tripsCursor to
     * its position. The from and to arrays are empty, so SimpleCursorAdapter binds nothing itself
     * and getView does all the binding.
     */
    public class TripProductListAdapter extends SimpleCursorAdapter  {
        private UnitFormatter unitFormatter = new UnitFormatter();
        private LayoutInflater mInflater;
        private Cursor tripsCursor = null;
        private String stTableName = null;
        /**
         * The holder is attached to each row view with setTag, and its fields are looked up again
         * on every bind.
         */
        private class TripProductListItem {
            private TextView tripName = null;
            private TextView tripStats = null;
            private ImageView tripImg = null;
            private Button purchaseButton = null;

            public TripProductListItem() {}
        }
               
        /**
        *
        * A constructor
        *
        */
       public TripProductListAdapter(Activity activity, Cursor tripsCursor, String stTableName) {
           // The superclass receives the fragment's mActivity, while the activity argument is used
           // only for the inflater; flags 0 means no content observer is registered.
           super(TripProductListFragment.this.mActivity, R.layout.list_item_trip_product, tripsCursor, new String[]{}, new int[] {}, 0);
           
           this.stTableName = stTableName;
           mInflater = LayoutInflater.from(activity);
           this.tripsCursor = tripsCursor;
       }
       
       /**
        * Nulling the field makes a second call harmless; after this, fillTripProductInfo returns
        * early and rows stay unbound.
        */
       public void closeCursor() {
           if (tripsCursor != null) {
               tripsCursor.close();
               tripsCursor = null;
           }
       }
       
        @Override
        public int getCount() {
            // The count is read from the table on every call rather than from tripsCursor, so rows
            // inserted by addAllItem or addItem are counted right away.
            return sqliteTM.getPaginationCount(stTableName);
        }
        
        /**
         * Add an InAppTripProduct array to the list
         * 
         * @param tripToAdd Array of the details of the trip product to add to the list
         */
        public void addAllItem(Vector<InAppTripProduct> tripToAdd) {
            // Rows are inserted without clearing the table, unlike setTripList and createAdapter.
            sqliteTM.insertPaginationData(stTableName, tripToAdd);
            
            // Close the old cursor
            if (tripsCursor != null) {
                tripsCursor.close();
            }
            // A fresh cursor is queried so that getInAppTripProduct can reach the new positions
            // that getCount now reports.
            tripsCursor = 
                sqliteTM.getPaginationResultsCursor(stTableName);
            
            // Notify list view of update
            notifyDataSetChanged();
        }

        /**
         * A single-item version of addAllItem that wraps the item in a one-element Vector.
         */
        public void addItem(InAppTripProduct item) {
            Vector<InAppTripProduct> vItem = new Vector<InAppTripProduct>();
            vItem.add(item);
            sqliteTM.insertPaginationData(stTableName, vItem);
            if (tripsCursor != null) {
                tripsCursor.close();
            }
            tripsCursor = 
                sqliteTM.getPaginationResultsCursor(stTableName);
            // Notify list view of update
            notifyDataSetChanged();
        }
    
        @Override
        public long getItemId(int i) { return 0; }
    
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View v;
            TripProductListItem tripItem;
    
            // A new row is inflated with no parent and given a holder, and a recycled row reuses
            // its holder. Both paths rebind every field and click listener, so no stale product
            // survives recycling.
            if (convertView == null) {
                tripItem = new TripProductListItem();
                v = mInflater.inflate(R.layout.list_item_trip_product, null);
                v.setTag(tripItem);
                fillTripProductInfo(tripItem, position, v);
            } else {
                v = convertView;
                tripItem = (TripProductListItem) v.getTag();
                fillTripProductInfo(tripItem, position, v);
            }
            return v;
        }
        
        private void fillTripProductInfo(TripProductListItem tripItem, 
                int position, View v) {
            
            // A closed cursor leaves the row as inflated or recycled, without new data.
            if (tripsCursor == null) {
                return;
            }
            
            // This must run first, because it moves the cursor to position and the three column
            // reads below depend on that row.
            final InAppTripProduct product = getInAppTripProduct(position);
            
            String tripNameVal = 
                tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iatp_trip_name"));
            int tripDifficulty = tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iatp_trip_difficulty"));
            double tripDistance = tripsCursor.getDouble(tripsCursor.getColumnIndex("pagi_iatp_trip_distance"));
            
            // Each bind replaces the listener, capturing the product for this position.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    launchTripView(product);
                }
            });

            // Rows alternate: even positions get the dark background and 3px padding, odd
            // positions the light one.
            if (position % 2 == 0) {
                v.setBackgroundResource(R.drawable.list_item_background_dark);
                v.setPadding(3, 3, 3, 3);
            } else {
                v.setBackgroundResource(R.drawable.list_item_background_light);
            }
           
            tripItem.tripName = (TextView) v.findViewById(R.id.tripName);
            tripItem.tripName.setText((useNumbering) ? (position + 1) + ". " + tripNameVal : tripNameVal);
    
            tripItem.tripStats = (TextView) v.findViewById(R.id.tripStats);
            String difficulty = null;
            // Difficulty buckets are 3 or less for easy, 4 to 6 for moderate and above 6 for
            // difficult; for example, 5 gives moderate and a negative value gives easy.
            if (tripDifficulty <= 3) {
                difficulty = getString(R.string.easy);
            } else if (tripDifficulty <= 6) {
                difficulty = getString(R.string.moderate);
            } else {
                difficulty = getString(R.string.difficult);
            }
    
            tripItem.tripImg = (ImageView) v.findViewById(R.id.tripImg);
    
            // The icon depends only on isFree, not on whether the product was purchased.
            if (product.isFree()) {
                tripItem.tripImg.setImageResource(R.drawable.trip_icon_free_off);
    
            } else {
                tripItem.tripImg.setImageResource(R.drawable.trip_icon_pro_off);
            }
            
            StringBuffer sbStats = new StringBuffer()  ;
            // For packs the stats line reads "<count> <trips> | <distance>: <value> |
            // <difficulty>: <level>"; other products have no count part.
            if(product.isTripPack()) {
                sbStats.append(product.getChildCount() + " " + getString(R.string.trips) + " | ");
            }
            // Units are refreshed on every bind so that a change of preference shows at the next
            // redraw.
            unitFormatter.initOrUpdateToPreferedUnits();
            sbStats.append(
            		getString(R.string.distance)
    		   		+ ": "
    		   		+ unitFormatter.getDistanceValue(tripDistance)
    		   		+ " | "
    		   		+ getString(R.string.difficulty) + ": " + difficulty);
           
            tripItem.tripStats.setText(sbStats.toString());
            
            tripItem.purchaseButton = (Button) v.findViewById(R.id.buttonPurchase);
            tripItem.purchaseButton.setVisibility(View.VISIBLE);
    
            // For purchased products the button reads open and acts like a tap on the row;
            // otherwise it shows a free label or a price and starts a purchase.
            if (PurchaseManager.getInstance().isPurchased(product.getProductId(), ConfigurationManager.userId.get(), true)) {
                tripItem.purchaseButton.setText(R.string.open);
                tripItem.purchaseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        launchTripView(product);
                    }
                });
            } else {
                if (product.isFree()) {
                    tripItem.purchaseButton.setText(getString(R.string.free));
                } else {
                    // The price is always formatted as US currency, whatever the device locale, so
                    // 4.99 shows as "$4.99".
                    tripItem.purchaseButton.setText(
                            NumberFormat.getCurrencyInstance(Locale.US).format(product.getUsdPrice()));
                }
    
                tripItem.purchaseButton.setOnClickListener(new View.OnClickListener() {
    
                    public void onClick(View v) {
                        // User not purchased yet
                        try {
                            // Purchase failures surface only as a toast carrying the exception
                            // message.
                            PurchaseManager.getInstance().makePurchase(mActivity, product);
                        } catch (WelvavexException e) {
                            mActivity.showToast(e.getMessage());
                        }
                    }
                });
            }
        }
        
        /**
         * Rebuilds the product from the pagi_ columns of the row at position. Name, difficulty and
         * distance are read separately in fillTripProductInfo, and the return value of
         * moveToPosition is not checked.
         */
        private InAppTripProduct getInAppTripProduct(int position) {
            if (tripsCursor == null) {
                return null;
            }
            
            tripsCursor.moveToPosition(position);
            
            InAppTripProduct product = new InAppTripProduct();
            product.setProductId(tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iap_prod_id")));
            product.setProductType(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_prod_type")));
            product.setProductSku(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_prod_sku")));
            product.setUsdPrice(tripsCursor.getDouble(tripsCursor.getColumnIndex("pagi_iap_usd_price")));
            product.setName(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_name")));
            product.setDescription(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_description")));
            product.setMediaObjectId(tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iap_media_id")));
            product.setTag1(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_tag1")));
            product.setTag2(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_tag2")));
            product.setTag3(tripsCursor.getString(tripsCursor.getColumnIndex("pagi_iap_tag3")));
            product.setChildCount(tripsCursor.getInt(tripsCursor.getColumnIndex("pagi_iatp_count")));
            
            return product;
        }
    }
}
