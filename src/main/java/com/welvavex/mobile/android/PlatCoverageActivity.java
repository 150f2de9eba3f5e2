package com.welvavex.mobile.android;

import android.view.ViewGroup;

import com.welvavex.mobile.android.widgets.PlatCoverageView;

/**
 * Shows the plat (land ownership) coverage of a place: extras extra_place_code and
 * extra_place_id.
 */
public class PlatCoverageActivity extends UtilBarBaseActivity {

	@Override
	protected String getViewTitle() {
		return getString(R.string.details);
	}

	/** The content is built in setupUtilView. */
	@Override
	protected int utilViewLayout() {
		return 0;
	}

	@Override
	protected void setupUtilView() {
		PlatCoverageView coverageView = new PlatCoverageView(this);
		utilView = coverageView;
		utilViewLayout.addView(coverageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		coverageView.setupView(getIntent().getStringExtra("extra_place_code"), getIntent().getIntExtra("extra_place_id", -1));
	}
}
