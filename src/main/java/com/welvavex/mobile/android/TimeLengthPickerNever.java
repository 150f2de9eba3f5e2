/*
 * Wraps the parent's wheels in a vertical layout with a never checkbox below them. While the box
 * is checked, the picked value is -1 whatever the wheels show, and the display text is the never
 * string.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * A TimeLengthPicker that also offers "never", stored as -1.
 */
public class TimeLengthPickerNever extends TimeLengthPicker {

	private CheckBox never;

	public TimeLengthPickerNever(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.onCreateDialogView());
		never = new CheckBox(getContext());
		never.setText(R.string.screen_never);
		// The box starts checked only when the saved value is -1; the wheels then show 0:00
		// because the parent clamps negative values.
		never.setChecked(seconds == -1);
		layout.addView(never);
		return layout;
	}

	@Override
	protected int getPickedSeconds() {
		return never.isChecked() ? -1 : super.getPickedSeconds();
	}

	@Override
	public String getDisplayString() {
		return seconds == -1 ? getContext().getString(R.string.screen_never) : super.getDisplayString();
	}
}
