package com.welvavex.mobile.android.media;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.fragment.TripMediaFragment;

/**
 * Gallery of the media of the recording trip; a tap on a thumbnail opens it (viewMedia).
 */
public class GalleryActivity extends UtilBarBaseActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.media);
	}

	/** The content is built in setupUtilView. */
	@Override
	protected int utilViewLayout() {
		return 0;
	}

	@Override
	protected void setupUtilView() {
		ScrollView scroll = new ScrollView(this);
		LinearLayout mediaContainer = new LinearLayout(this);
		mediaContainer.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(mediaContainer);
		utilView = scroll;
		utilViewLayout.addView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TripMediaFragment mediaFragment = new TripMediaFragment();
		mediaFragment.setTrip(getOutdoorsApplication().getRecordingTrip());
		mediaFragment.setMediaContainer(mediaContainer);
		getSupportFragmentManager().beginTransaction().add(mediaFragment, "tripMediaFragment").commit();
	}
}
