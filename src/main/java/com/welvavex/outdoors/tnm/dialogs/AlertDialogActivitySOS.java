/*
 * Shows an alert dialog that returns the typed text and an SOS choice to the caller. The checkbox
 * starts from TeamTrackingService's current SOS state. The positive button sends the text as
 * typed. The neutral button clears the text and the checkbox, so it always sends an empty, non-SOS
 * message. Both buttons finish the activity through setMessage.
 */
package com.welvavex.outdoors.tnm.dialogs;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;

import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.outdoors.tnm.android.R;

public class AlertDialogActivitySOS extends AlertDialogActivity {

	private CheckedTextView sosCheckbox;

	protected void setupContentView()
	{
		setContentView(R.layout.alert_dialog_sos);
	}

	protected void setupViews()
	{
		super.setupViews();
		sosCheckbox = (CheckedTextView) findViewById(R.id.sos_checkbox);
		sosCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click listener does the toggling itself, since a standalone CheckedTextView
				// does not change state on click.
				sosCheckbox.toggle();
			}
		});

		sosCheckbox.setChecked(TeamTrackingService.isSOS());

		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setMessage();
			}
		});

		neutralButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editText.setText("");
				sosCheckbox.setChecked(false);
				setMessage();
			}
		});
	}

	private void setMessage()
	{
		Intent result = new Intent();
		// The result carries every extra from the launching intent, plus the text under
		// "itemValue".
		result.putExtras(getIntent());
		result.putExtra("itemValue", editText.getText().toString());
		// result code 4 marks an SOS message, 2 a plain one
		if(sosCheckbox.isChecked())
		{
			setResult(4, result);
		}
		else
		{
			setResult(2, result);
		}
		finish();
	}

}
