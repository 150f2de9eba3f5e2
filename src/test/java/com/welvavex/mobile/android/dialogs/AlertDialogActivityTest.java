/*
 * Opens the generic dialog activity from intent extras and checks how each extra maps to a view.
 * Title and button labels come from string resource ids, the message is literal text, and
 * itemValue fills an editable field. A button click finishes the activity with ALERT_RESULT_POS,
 * NEG or NEUTRAL, and returns an intent carrying the field's current text and the original title
 * id. Without title, message or itemValue, their views stay hidden.
 */
package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dialog screen the app opens for questions: what its extras show, and which button answered. */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

	/**
	 * setup() runs the full create, start and resume lifecycle, so the views are laid out before
	 * the test reads them.
	 */
	private static AlertDialogActivity open(Intent intent) {
		return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
	}

	private static Intent question() {
		// Builds a fresh intent each call, so the neutral extra added for one open never reaches
		// the others.
		return new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
				.putExtra("title", R.string.rate_app).putExtra("messageText", "Rate it?")
				.putExtra("pos", R.string.yes).putExtra("neg", R.string.no).putExtra("itemValue", "5 stars");
	}

	@Test
	public void theExtrasMakeTheDialogAndEachButtonAnswersWithItsResult() {
		AlertDialogActivity dialog = open(question());
		assertEquals(dialog.getString(R.string.rate_app), ((TextView) dialog.findViewById(R.id.title_view)).getText().toString());
		assertEquals("Rate it?", ((TextView) dialog.findViewById(R.id.message_view)).getText().toString());
		assertEquals(dialog.getString(R.string.yes), ((TextView) dialog.findViewById(R.id.positive_button)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.negative_button).getVisibility());
		// There is no "neutral" extra here, so the neutral button is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.neutral_button).getVisibility());
		EditText input = (EditText) dialog.findViewById(R.id.edit_text);
		assertEquals(View.VISIBLE, input.getVisibility());
		assertEquals("5 stars", input.getText().toString());

		// The result carries what the field holds at click time, not the value the intent brought.
		input.setText("4 stars");
		dialog.findViewById(R.id.positive_button).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Constants.Dialog.ALERT_RESULT_POS, shadowOf(dialog).getResultCode());
		assertEquals("4 stars", shadowOf(dialog).getResultIntent().getStringExtra("itemValue"));
		// The title comes back as its resource id, not as text.
		assertEquals(R.string.rate_app, shadowOf(dialog).getResultIntent().getIntExtra("title", 0));

		// A fresh dialog, so the negative answer returns the unedited "5 stars".
		dialog = open(question());
		dialog.findViewById(R.id.negative_button).performClick();
		assertEquals(Constants.Dialog.ALERT_RESULT_NEG, shadowOf(dialog).getResultCode());
		assertEquals("5 stars", shadowOf(dialog).getResultIntent().getStringExtra("itemValue"));

		dialog = open(question().putExtra("neutral", R.string.later));
		dialog.findViewById(R.id.neutral_button).performClick();
		assertEquals(Constants.Dialog.ALERT_RESULT_NEUTRAL, shadowOf(dialog).getResultCode());
	}

	@Test
	public void withoutATitleOrMessageTheirViewsAreHidden() {
		// Only a positive label is given; no title, message or itemValue.
		AlertDialogActivity dialog = open(new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class).putExtra("pos", R.string.ok));
		assertEquals(View.GONE, dialog.findViewById(R.id.title_view).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.message_view).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.edit_text).getVisibility());
	}
}
