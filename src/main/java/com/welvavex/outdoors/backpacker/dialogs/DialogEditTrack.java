/*
 * Shows an edit dialog prefilled with a track name and description from the "trackName" and
 * "trackDesc" extras. It uses the same layout as the route dialog. Pressing the right button
 * returns the edited text under those keys with result code 2.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.backpackerlib.R;

public class DialogEditTrack extends DialogActivity {

	protected EditText nameField;
	protected EditText descriptionField;
	
	private String trackName;
	private String description;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();

		// With no extras the dialog closes at once, and the fields are never set up.
		if (bundle == null) {
			finish();
			return;
		}

		trackName = bundle.getString("trackName");
		description = bundle.getString("trackDesc");

		nameField = (EditText) findViewById(R.id.TitleEditView);
		descriptionField = (EditText) findViewById(R.id.DescriptionEditView);

		// An absent extra arrives as null, so the field shows empty text.
		nameField.setText(trackName);
		descriptionField.setText(description);
	}//end onCreate()
	
	protected int utilViewLayout() {
		return R.layout.dialog_track_edit;
	}
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_track);
	}
	
	@Override
	public void rightClicked(View v) {
		Intent intent = new Intent();
		intent.putExtra("trackName", nameField.getText().toString());
		intent.putExtra("trackDesc", descriptionField.getText().toString());
		// Result code 2 tells the caller that edited values are attached.
		setResult(2, intent);
		finish();
	}
		
}
