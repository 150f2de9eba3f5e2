/*
 * Shows the media of the trip being recorded: the util view is the gallery layout, and a
 * TripMediaFragment added without a container view is given the trip and the layout's media
 * container to fill.
 */
package com.welvavex.mobile.android.media;

import android.widget.LinearLayout;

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

	@Override
	protected int utilViewLayout() {
		return R.layout.gallery;
	}

	@Override
	protected void setupUtilView() {
		super.setupUtilView();
		TripMediaFragment mediaFragment = new TripMediaFragment();
		mediaFragment.setTrip(getOutdoorsApplication().getRecordingTrip());
		mediaFragment.setMediaContainer((LinearLayout) utilView.findViewById(R.id.media_container));
		// The trip and container are set before the commit, which runs asynchronously, so both are
		// in place when the fragment starts.
		getSupportFragmentManager().beginTransaction().add(mediaFragment, "tripMediaFragment").commit();
	}
}
