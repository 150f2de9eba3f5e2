/*
 * Shows a swipeable series of images from the whats_new_images array, with a page indicator whose
 * image level follows the selected page, and a close button that runs the login check before
 * finishing.
 */
package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.welvavex.mobile.android.widgets.ViewPagerImageAdapter;

/**
 * Launched notifying user of new feature(s) information
 * 
 */
public class WhatsNewActivity extends WelvavexBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new);
		final ImageView pageIndicator = (ImageView)findViewById(R.id.pageIndicator);
		ViewPager pager = (ViewPager) findViewById(R.id.whats_new_pager);
		pager.setAdapter(new ViewPagerImageAdapter(this, R.array.whats_new_images));
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// The page index doubles as the drawable level, so selecting page 2 switches the
				// indicator to level 2.
				pageIndicator.setImageLevel(position);
			}
		});
		((Button) findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkLogin();
				finish();
			}
		});
	}
}
