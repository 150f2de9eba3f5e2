/*
 * Builds a dialog-styled activity from its intent extras and returns the pressed button as the
 * activity result. onCreate inflates the layout and looks up the views, and setupViews wires three
 * default button listeners; applyParameters then copies the title, message, button labels and an
 * optional edit field from the extras. Each default listener copies the starting extras into a new
 * result intent, adds the typed text for the positive and neutral buttons, sets a code from
 * Constants.Dialog and finishes. The chainable setters change views after onCreate. onStart and
 * onStop report to Google Analytics.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;

/**
 * Presents a dialog as an activity.
 * 
 * Each instance of the AlertDialogActivity is set up from the extras of its
 *	starting intent (title, message, button labels and an optional input field),
 *	so the dialog does not have to keep state of a previous dialog display.
 * 
 * The pressed button is reported through the activity result, together with
 *	the original extras and, for the positive and neutral buttons, the entered text.
 */
public class AlertDialogActivity extends Activity {

	/**
	 * Assigned in setupViews; the default listeners set there end the activity with a result.
	 */
	protected Button positiveButton;
	protected Button neutralButton;
	protected Button negativeButton;
	protected ImageView iconView;
	protected TextView messageView;
	protected TextView titleView;
	protected EditText editText;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Must run before setContentView in setupContentView, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupContentView();
		// setupViews needs the inflated layout to find its views, and applyParameters needs the
		// fields that setupViews fills.
		setupViews();

		Bundle extras = getIntent().getExtras();
		// Without extras, the layout's own texts and visibilities stay as they are.
		if (extras != null) {
			applyParameters(extras);
		}
	}

	/*
	 * Google Analytics
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// When the title has text, the tracker sends one event labelled with that title in place
		// of activity start tracking.
		if (hasViewNameForGoogleAnalytics()) {
			((OutdoorsApplication) getApplication()).getTracker()
					.send(new HitBuilders.EventBuilder()
					.setLabel(getViewNameForGoogleAnalytics()).build());
		} else {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	/*
	 * Google Analytics
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// This mirrors onStart: a stop is reported only when no title name was available, which
		// pairs it with reportActivityStart.
		if (!hasViewNameForGoogleAnalytics()) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}

	/*
	 * Google Analytics
	 */
	private boolean hasViewNameForGoogleAnalytics() {
		return getViewNameForGoogleAnalytics() != null && getViewNameForGoogleAnalytics().length() > 0;
	}

	/*
	 * Google Analytics
	 */
	protected String getViewNameForGoogleAnalytics() {
		// Subclasses may override this to give another name; a null or empty result switches
		// onStart and onStop to activity start and stop reporting.
		if (titleView != null && titleView.getText() != null) {
			return titleView.getText().toString();
		}
		return null;
	}

	/**
	 * If the key is present, the button is made visible even when the layout hid it. The label is
	 * replaced only when the stored resource id is positive, so 0 keeps the layout's text. If the
	 * key is absent, the button is left untouched.
	 */
	protected void applyTextResource(Bundle extras, Button button, String key) {
		if ((button != null) && extras.containsKey(key)) {
			button.setVisibility(View.VISIBLE);
			int value = extras.getInt(key);
			if (value > 0) {
				button.setText(value);
			}
		}
	}

	protected void applyText(Bundle extras, TextView view, String key) {
		// setText() works with Strings only, and not int resources
		if ((view != null) && extras.containsKey(key)) {
			view.setVisibility(View.VISIBLE);
			view.setText(extras.getString(key));
		}
	}
	
	/**
	 * Unlike the button variant, an absent key hides the view. A present key with a positive id
	 * sets the text and leaves the visibility unchanged.
	 */
	protected void applyTextResource(Bundle extras, TextView view, String key) {
		if (view != null) {
			if (extras.containsKey(key)) {
				int value = extras.getInt(key);
				if (value > 0) {
					view.setText(value);
				}
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	protected void applyParameters(Bundle extras) {
		applyTextResource(extras, titleView, "title");
		// Example: extras holding only messageText "Hi" first hide messageView here, because
		// "message" is absent. applyText below then shows it again with "Hi". This order lets
		// messageText override a message resource.
		applyTextResource(extras, messageView, "message");
		applyText(extras, messageView, "messageText");
		applyTextResource(extras, positiveButton, "pos");
		applyTextResource(extras, negativeButton, "neg");
		applyTextResource(extras, neutralButton, "neutral");
		// An itemValue extra shows the edit field with that text. itemInputType, if given, goes to
		// setInputType as InputType flags.
		if (extras.containsKey("itemValue")) {
			setEditText(true);
			editText.setText(extras.getString("itemValue"));
			if (extras.containsKey("itemInputType")) {
				editText.setInputType(extras.getInt("itemInputType"));
			}
		}
	}

	protected void setupContentView() {
		setContentView(R.layout.alert_dialog);
	}

	protected void setupViews() {
		titleView = (TextView) findViewById(R.id.title_view);
		messageView = (TextView) findViewById(R.id.message_view);
		iconView = (ImageView) findViewById(R.id.icon_view);
		editText = (EditText) findViewById(R.id.edit_text);

		positiveButton = (Button) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The result carries every starting extra. The itemValue put next replaces any
				// copied itemValue with the current field text.
				data.putExtras(getIntent());
				data.putExtra("itemValue", editText.getText().toString());
				setResult(Constants.Dialog.ALERT_RESULT_POS, data);
				finish();
			}
		});

		negativeButton = (Button) findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The negative result adds no text, so any itemValue in it is the one passed in.
				data.putExtras(getIntent());
				setResult(Constants.Dialog.ALERT_RESULT_NEG, data);
				finish();
			}
		});

		neutralButton = (Button) findViewById(R.id.neutral_button);
		neutralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtras(getIntent());
				data.putExtra("itemValue", editText.getText().toString());

				setResult(Constants.Dialog.ALERT_RESULT_NEUTRAL, data);
				finish();
			}
		});
	}

	/**
	 * Setters return this so calls can chain. They use the view fields directly, so they need
	 * setupViews to have run.
	 */
	public AlertDialogActivity setTitleResource(int resourceId) {
		titleView.setText(resourceId);
		return this;
	}

	public AlertDialogActivity setTitle(String titleText) {
		titleView.setText(titleText);
		return this;
	}

	public AlertDialogActivity setIcon(int resourceId) {
		iconView.setImageResource(resourceId);
		return this;
	}

	public AlertDialogActivity setMessage(int resourceId) {
		messageView.setText(resourceId);
		return this;
	}

	/**
	 * Passing false leaves the visibility unchanged; this method only ever shows the field.
	 */
	public AlertDialogActivity setEditText(boolean visible) {
		if (visible) {
			editText.setVisibility(View.VISIBLE);
		}
		return this;
	}

	/**
	 * This replaces the default listener from setupViews, so the button no longer sets a result or
	 * finishes unless the given listener does.
	 */
	public AlertDialogActivity setPositiveButton(int resourceId, View.OnClickListener listener) {
		positiveButton.setText(resourceId);
		positiveButton.setOnClickListener(listener);
		return this;
	}

	public AlertDialogActivity setNegativeButton(int resourceId, View.OnClickListener listener) {
		negativeButton.setText(resourceId);
		negativeButton.setOnClickListener(listener);
		return this;
	}

	public AlertDialogActivity setNeutralButton(int resourceId, View.OnClickListener listener) {
		neutralButton.setText(resourceId);
		neutralButton.setOnClickListener(listener);
		return this;
	}
}
