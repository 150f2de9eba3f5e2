/*
 * Shows an edit dialog prefilled with a route name and description taken from the "routeName" and
 * "routeDesc" extras. Pressing the right button returns the edited text under the same keys with
 * result code 2 and closes the dialog.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.backpackerlib.R;

public class DialogEditRoute extends DialogActivity {

	protected EditText nameField;
	protected EditText descriptionField;
	
	private String routeName;
	private String description;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();

		// Without extras there is nothing to edit, so the dialog closes before any view lookup.
		if (bundle == null) {
			finish();
			return;
		}

		routeName = bundle.getString("routeName");
		description = bundle.getString("routeDesc");
		
		nameField = (EditText) findViewById(R.id.TitleEditView);
		descriptionField = (EditText) findViewById(R.id.DescriptionEditView);

		// A missing extra yields null, which leaves the field empty.
		nameField.setText(routeName);
		descriptionField.setText(description);
	}//end onCreate()
	
	protected int utilViewLayout() {
		return R.layout.dialog_track_edit;
	}
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_route);
	}
	
	@Override
	public void rightClicked(View v) {
		Intent intent = new Intent();
		intent.putExtra("routeName", nameField.getText().toString());				
		intent.putExtra("routeDesc", descriptionField.getText().toString());				
		// Result code 2 carries the edited values back to the caller.
		setResult(2, intent);
		finish();
	}
		
}
