/*
 * Feeds a ViewPager one ImageView per entry of a typed-array resource: the constructor reads the
 * array once, getCount reports its length, instantiateItem builds and attaches a page, destroyItem
 * removes it, and isViewFromObject matches by identity because the attached view itself is the
 * page key.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerImageAdapter extends PagerAdapter {
	private Context mContext;
	TypedArray imageIds;
	
	public ViewPagerImageAdapter(Context c, int imagesArray) {
		mContext = c;
		imageIds = c.getResources().obtainTypedArray(imagesArray);
	}

	@Override
	public int getCount() {
		return imageIds.length();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ImageView imageView = new ImageView(mContext);
		// getResourceId returns the default 0 when the entry at this position is not a resource
		// reference.
		imageView.setImageResource(imageIds.getResourceId(position, 0));
		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}
}
