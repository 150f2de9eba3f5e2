/*
 * Shows a trip's details in a locked, pre-purchase form by overriding TripDetailsFragment's
 * section builders. The summary gets a price or free button that starts a purchase, the
 * description is cut short and marked with a lock icon, trailhead, tracks and more info become
 * locked placeholder entries, and waypoints are listed with lock icons. setProduct must be called
 * before the summary is built, because that step reads the product's type, free flag and price,
 * while trip comes from the parent class. The purchase button relies on mActivity, which is set in
 * onActivityCreated.
 */
package com.welvavex.mobile.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsBaseActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A fragment that shows detailed trip information for locked product
 */

public class TripPurchaseFragment extends TripDetailsFragment {

    Button buttonPurchase;
    
    private InAppProduct product;
    private final int MAX_DESCRIPTION_LENGTH = 240;
    private final int MAX_DOWNLOADED_MEDIA_DISPLAYED = 3;
    
    private OutdoorsBaseActivity mActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The host must be an OutdoorsBaseActivity, since the purchase button uses its
        // getPurchaseManager and showToast.
        mActivity = (OutdoorsBaseActivity) getActivity();
    }

    /**
     * Sets the product for this fragment to display
     *
     * @param tripProduct the product to display
     */
    public void setProduct(InAppProduct tripProduct) {
        product = tripProduct;
    }

    @Override
    protected void setupSummaryItem() {
        UnitFormatter unitFormatter = new UnitFormatter();
        LinearLayout detailContent = addDetailEntry(getString(R.string.summary).toUpperCase());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout summaryItem = (LinearLayout) inflater.inflate(R.layout.summary_item, null);

        ((TextView) summaryItem.findViewById(R.id.tripName)).setText(trip.getName());

        // The group name label is made visible only for this product type, compared
        // case-insensitively; for other types the layout's default is kept.
        if (product.getProductType() != null
                && product.getProductType().equalsIgnoreCase("BackpackerMagazinePremiumTrip")) {
            ((TextView) summaryItem.findViewById(R.id.groupName)).setVisibility(View.VISIBLE);
        }

        ((TextView) summaryItem.findViewById(R.id.tripDesc)).setText(trip.getSummary());

        TextView tripStats = (TextView) summaryItem.findViewById(R.id.tripStats);
        String difficulty = null;
        // Same buckets as the product list: 3 or less is easy, 4 to 6 is moderate, and above 6 is
        // difficult.
        if (trip.getDifficulty() <= 3) {
            difficulty = getString(R.string.easy);
        } else if (trip.getDifficulty() <= 6) {
            difficulty = getString(R.string.moderate);
        } else {
            difficulty = getString(R.string.difficult);
        }

        // Unlike the list row, this line adds the trip's activity name after a literal,
        // unlocalized "Activity" label.
        tripStats.setText(getString(R.string.distance) 
            + ": "
            + unitFormatter.getDistanceValue(trip.getTotalDistance()) 
            + " | "
            + getString(R.string.difficulty)
            + ": "
            + difficulty
            + " | Activity: "
            + trip.getActivity().getName());

        buttonPurchase = (Button) summaryItem.findViewById(R.id.buttonPurchase);
        buttonPurchase.setVisibility(View.VISIBLE);

        if(product.isFree()) {
            buttonPurchase.setText(getString(R.string.free));
        } else {
            // Always formatted as US currency, so 12.5 shows as "$12.50".
            buttonPurchase.setText(
                    NumberFormat.getCurrencyInstance(Locale.US ).format(product.getUsdPrice()));
        }

        buttonPurchase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // User not purchased yet
                try {
                    // The purchase goes through the activity's purchase manager, and failures are
                    // shown as a toast.
                    mActivity.getPurchaseManager().makePurchase(mActivity, product);
                } catch (WelvavexException e) {
                    mActivity.showToast(e.getMessage());
                }
            }
        });
        
        ((LinearLayout) summaryItem.findViewById(R.id.lockInfo))
            .setVisibility(View.VISIBLE);
        
        detailContent.addView(summaryItem);
    }

    @Override
    protected void setupDescriptionItem() {
        LinearLayout detailContent = addDetailEntry(getString(R.string.description).toUpperCase());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout descriptionItem = (LinearLayout) inflater.inflate(R.layout.description_item, null);

        TextView descText = (TextView) descriptionItem.findViewById(R.id.descriptionText);
        String desc = trip.getDescription();
        // Text longer than 240 characters is cut to 240 and followed by "...", so a 300-character
        // description becomes 243 characters.
        if(desc.length() > MAX_DESCRIPTION_LENGTH) {
            desc = desc.substring(0, MAX_DESCRIPTION_LENGTH) + "...";
        }
        // The result is treated as HTML, so markup in the description is rendered and not shown as
        // text.
        descText.setText(Html.fromHtml(desc));
        
        ((ImageView) descriptionItem.findViewById(R.id.lockIcon))
            .setVisibility(View.VISIBLE);
        
        detailContent.addView(descriptionItem);
    }

    @Override
    protected void setupTrailheadItem() {
        addLockedEntry(getString(R.string.trailhead).toUpperCase());        
    }
    
    @Override
    protected void setupTracksItem() {
        addLockedEntry(getString(R.string.tracks).toUpperCase());
    }
    
    @Override
    protected void setupMoreInfoItem() {
        addLockedEntry(getString(R.string.more_info));
    }
    
    @Override
    protected void setupWaypointsItem() {
        // Make sure all waypoints are locked
        LinearLayout detailContent = addDetailEntry(getString(R.string.waypoints).toUpperCase());
        detailContent.setPadding(0, 0, 0, 0);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The read lock is held across the whole loop, which reads the point count and each
        // element again on every pass, and the finally block releases it even if inflation throws.
        int readLock = trip.readLock();
        try {
            for (int i = 0; i < trip.getPoints().size(); ++i) {
                PointOfInterest point = (PointOfInterest) trip.getPoints().elementAt(i);
                LinearLayout waypointItem = (LinearLayout) inflater.inflate(R.layout.list_item_waypoint, null);
                
                ((TextView) waypointItem.findViewById(R.id.waypointName)).setText(point.getName());
                ((TextView) waypointItem.findViewById(R.id.waypointDesc)).setText(point.getDescription());
                ((ImageView) waypointItem.findViewById(R.id.waypointIcon)).setImageResource(R.drawable.icon_locked);
                
                detailContent.addView(waypointItem);
            }
        } finally {
            trip.readUnlock(readLock);
        }
    }
    
    /**
     * Appends a locked template titled with the given text to the activity's detail_content and
     * returns that template's inner entry_content, which the three callers ignore.
     */
    private LinearLayout addLockedEntry(String title) {
        final LinearLayout detailContent = (LinearLayout) getActivity().findViewById(R.id.detail_content);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout lockedItem = (LinearLayout) inflater.inflate(R.layout.trip_detail_locked, null);
        LinearLayout itemContent = (LinearLayout) lockedItem.findViewById(R.id.entry_content);
        ((TextView) lockedItem.findViewById(R.id.entry_title)).setText(title);
        detailContent.addView(lockedItem);
        return itemContent;
    }

    @Override
    protected int getMaxMediaToDownload() {
        // Caps how many media items the parent fragment downloads for this locked view at three.
        return MAX_DOWNLOADED_MEDIA_DISPLAYED;
    }
}
