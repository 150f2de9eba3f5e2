/*
 * A ProductList whose rows are places rather than purchasable products. Each cursor row becomes an
 * InAppProduct with the place id, type and name, and every row shows a details arrow instead of
 * purchase controls.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;

public class PlaceList extends ProductList {

    public PlaceList(Context context) {
        super(context);
    }

    public PlaceList(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected InAppProduct inflateProduct(Cursor c) {
        InAppProduct place = new InAppProduct();
        place.setProductId(c.getInt(c.getColumnIndex("place_id")));
        place.setProductType(c.getString(c.getColumnIndex("place_type")));
        place.setName(c.getString(c.getColumnIndex("place_name")));
        return place;
    }

    @Override
    protected void setupPurchaseButton(View row, InAppProduct place) {
        row.findViewById(R.id.detailsArrow).setVisibility(View.VISIBLE);
    }
}
