/*
 * Supplies a list or spinner with one ImageView per drawable resource id, each given the same
 * background resource. The position serves as both item and id.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * A {@link android.widget.SpinnerAdapter} used to provide images.
 */
public class ImageResourceAdapter extends BaseAdapter {
    
    private Context context;
    private int[] resourceIds;
    private int itemBackground;
    
    /**
     * Leaves resourceIds null, so the three-argument constructor must be used before getCount or
     * getView run, since both read the array.
     */
    public ImageResourceAdapter(Context c) {
        context = c;
    }
    
    public ImageResourceAdapter(Context c, int[] rIds, int back) {
        this(c);
        resourceIds = rIds;
        itemBackground = back;
    }
    
    @Override
    public int getCount() {
        return resourceIds.length;
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the resource id at that position.
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    //---returns an ImageView view---
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // A new ImageView is created on every call, and convertView is not reused.
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(resourceIds[position]);
        imageView.setBackgroundResource(itemBackground);
        
        return imageView;
    }
    
}
