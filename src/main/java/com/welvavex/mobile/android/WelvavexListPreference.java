/*
 * A ListPreference that adds no behavior of its own: both constructors and onClick pass straight
 * through to the platform superclass.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class WelvavexListPreference extends ListPreference {

	public WelvavexListPreference(Context context) {
		super(context);
	}
	public WelvavexListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onClick() {
		super.onClick();
	}
}
