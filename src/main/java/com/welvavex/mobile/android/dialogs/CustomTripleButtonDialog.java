/*
 * A plain Dialog that uses the project's dialog theme and a three-button layout. Its buttons get
 * their labels and click listeners through the setters.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.welvavex.mobile.android.R;

public class CustomTripleButtonDialog extends Dialog {

	Button positiveButton;
	Button neutralButton;
	Button negativeButton;


	public CustomTripleButtonDialog(Context context) {
		super(context, R.style.DefaultDialogTheme);
		setContentView(R.layout.custom_three_button_dialog);
		this.positiveButton = (Button) findViewById(R.id.button_positive);
		this.neutralButton = (Button) findViewById(R.id.button_neutral);
		this.negativeButton = (Button) findViewById(R.id.button_negative);
	}

	/**
	 * Replaces the button's text and listener. A click does not dismiss the dialog unless the
	 * listener does.
	 */
	public void setPositiveButton(int resourceId,  View.OnClickListener listener) {
		positiveButton.setText(resourceId);
		positiveButton.setOnClickListener(listener);
	}

	public void setNeutralButton(int resourceId,  View.OnClickListener listener) {
		neutralButton.setText(resourceId);
		neutralButton.setOnClickListener(listener);
	}

	public void setNegativeButton(int resourceId,  View.OnClickListener listener) {
		negativeButton.setText(resourceId);
		negativeButton.setOnClickListener(listener);
	}
}
