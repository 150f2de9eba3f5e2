package com.welvavex.mobile.android;

import com.welvavex.mobile.android.fragment.TripSearchFragment;

/**
 * Online trip search, hosting TripSearchFragment in the util view.
 */
public class FindTripsActivity extends UtilBarBaseActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.search);
	}

	/** The content is the fragment added in setupUtilView. */
	@Override
	protected int utilViewLayout() {
		return 0;
	}

	@Override
	protected void setupUtilView() {
		if (getSupportFragmentManager().findFragmentByTag("tripSearchFragment") == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.tool_view, new TripSearchFragment(), "tripSearchFragment").commit();
		}
	}
}
