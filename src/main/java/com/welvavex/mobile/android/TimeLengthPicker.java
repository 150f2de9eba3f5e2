/*
 * Keeps seconds in step with the stored int: onSetInitialValue loads it, onCreateDialogView splits
 * it into hour and minute wheels, and onDialogClosed rebuilds it from the wheels through
 * getPickedSeconds, which subclasses may override. Leftover seconds below a whole minute are lost
 * when the dialog is confirmed.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Preference for a length of time, stored as an int number of seconds and picked as hours and
 * minutes.
 */
public class TimeLengthPicker extends DialogPreference {

	protected int seconds;
	private NumberPicker hoursPicker;
	private NumberPicker minutesPicker;

	public TimeLengthPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default comes from the XML attribute, and is 0 when the attribute is absent.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The current field, 0 on a fresh object, is the fallback when nothing is stored yet.
			seconds = getPersistedInt(seconds);
		} else if (defaultValue != null) {
			seconds = (Integer) defaultValue;
			persistInt(seconds);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		hoursPicker = new NumberPicker(getContext());
		hoursPicker.setMinValue(0);
		hoursPicker.setMaxValue(999);
		// Negative values show as 0:00; for example, 5430 s shows 1 hour and 30 minutes, and the
		// remaining 30 s are not shown.
		hoursPicker.setValue(Math.max(seconds, 0) / 3600);
		layout.addView(hoursPicker);
		TextView separator = new TextView(getContext());
		separator.setText(":");
		layout.addView(separator);
		minutesPicker = new NumberPicker(getContext());
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(59);
		minutesPicker.setValue(Math.max(seconds, 0) % 3600 / 60);
		layout.addView(minutesPicker);
		return layout;
	}

	/**
	 * The value the dialog shows, in seconds.
	 */
	protected int getPickedSeconds() {
		// For example, 1 hour and 30 minutes gives 3600 + 1800 = 5400.
		return hoursPicker.getValue() * 3600 + minutesPicker.getValue() * 60;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int value = getPickedSeconds();
			// A change listener can veto the value, which leaves both the field and the stored
			// value unchanged.
			if (callChangeListener(value)) {
				seconds = value;
				persistInt(value);
			}
		}
	}

	/**
	 * The length as h:mm:ss.
	 */
	public String getDisplayString() {
		return DateUtils.formatElapsedTime(seconds);
	}
}
