/*
 * Lets the user type a place name, run a forward geocoding search, and pick one of the matching
 * locations. The search button or the keyboard's search action starts a ForwardGeocode REST call.
 * Its listener runs on another thread, so it posts a message to a Handler created on the UI
 * thread. The handler hides the progress view and then either builds the result list or shows an
 * error toast. Choosing a location, accepting a sole result, or pressing the "my location" button
 * hands the values to the active AndroidLocationManager through returnResult and closes the
 * dialog.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ForwardGeocode;

import java.util.ArrayList;
import java.util.Vector;

/** Dialog for entering text to do a forward geocoding search, and for choosing from among
 * the matching results. */
public class ForwardGeocodingDialog extends Dialog {
	/**
	 * Kept so the code can cast it to Activity for runOnUiThread and use it for toasts; every
	 * constructor sets it.
	 */
	private Context context;
	/**
	 * Filled by the search callback and read when the list is built.
	 */
	Vector<Location> results = null;

	private View progressView;
	private EditText locationEntry;

	public ForwardGeocodingDialog(Context context) {
		super(context, R.style.DefaultDialogTheme);
		this.context = context;
	}

	public ForwardGeocodingDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public ForwardGeocodingDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.forward_geocoding_dialog);

		// make the dialog full screen wide
		WindowManager.LayoutParams params = getWindow().getAttributes();
	    // Changing the window's layout params after setContentView widens the dialog to the full
	    // screen width.
	    params.width = WindowManager.LayoutParams.FILL_PARENT;
	    getWindow().setAttributes(params);

		progressView = findViewById(R.id.find_location_progress);

		locationEntry = (EditText) findViewById(R.id.find_location_entry);
		locationEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's search action starts a search directly; only the search button
				// path checks for empty input first.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startLocationSearch();
					return true;
				}
				// Returning false leaves every other editor action to the default handling.
				return false;
			}
		});

		ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (locationEntry.getText().toString().length() != 0) {
					startLocationSearch();
				} else {
					Toast.makeText(getContext(), R.string.enter_valid_location, Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button useMyLocationButton = (Button) findViewById(R.id.my_location_button);
		useMyLocationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends a null description and zero coordinates instead of a search result, and
				// closes without searching.
				returnResult(null, 0.0, 0.0, null);
				dismiss();
			}
		});
	}

	private void startLocationSearch() {
		// set up the listener and handler for processing results
		final String input = locationEntry.getText().toString();

		// Stays visible until the handler below receives the success or failure message.
		progressView.setVisibility(View.VISIBLE);
		// A Handler built with no Looper argument binds to the current thread; this method is
		// called from UI listeners, so handleMessage also runs on the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(final Message message) {
				progressView.setVisibility(View.GONE);

				// Success sends an empty message whose obj is null, so only a failure that carries
				// an Exception reaches the error branch.
				if ((message.obj == null) || !(message.obj instanceof Exception)) {
					showLocationList();
				} else {
					// WelvavexException messages are shown to the user as they are; any other
					// exception gets a generic text.
					if (message.obj instanceof WelvavexException) {
						((Activity)context).runOnUiThread(
								new Runnable() {
									@Override
									public void run() {
										Toast.makeText(context,
												((Exception)message.obj).getMessage(),	Toast.LENGTH_LONG).show();
									}
								}
						);
					} else {
						((Activity)context).runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context,
											R.string.errorUnexpected,	Toast.LENGTH_LONG).show();
								}
							}
						);
					}
				}
			}
		};
		final RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod restAPI,
					Exception e) {
				// The exception travels in message.obj, where the handler's instanceof checks pick
				// the toast text.
				Message message = new Message();
				message.obj = e;
				handler.sendMessage(message);
			}

			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod restAPI) {
				ForwardGeocode forwardGeocode = (ForwardGeocode) restAPI;

				// Results are stored before the message is sent, so showLocationList can read them
				// when the handler runs.
				results = forwardGeocode.getResults();
				handler.sendEmptyMessage(0);
			}
		};

		// start the forward geocode call
		ForwardGeocode forwardGeocode = new ForwardGeocode(listener, input, "en-US");
		forwardGeocode.execute(true);
	}

	/**
	 * Set the current location to the given values
	 *
	 * @param displayString
	 *            The location's description
	 * @param latitude
	 *            The latitude to set
	 * @param longitude
	 *            The longitude to set
	 * @param timeZoneName
	 *            The name of the location's time zone to set
	 */
	protected void returnResult(String displayString, double latitude,
			double longitude, String timeZoneName) {
		// send the result back to our target
		AndroidLocationManager locationManager = (AndroidLocationManager) LocationManager
				.getActiveLocationManager();
		// The cast on the previous statement throws ClassCastException if the active manager is
		// any other LocationManager type.
		locationManager.setPreferredLocation(displayString, latitude, longitude,
				timeZoneName);
	}

	private void showLocationList() {
		// Filled in step with names, so the list's click index `which` points to the same Location
		// that was displayed.
		final ArrayList<Location> shownLocations = new ArrayList<Location>();
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				Location selLoc = shownLocations.get(which);
				returnResult(selLoc.getDisplayString(),
						selLoc.getLatitude(),
						selLoc.getLongitude(),
						selLoc.getTimeZoneName());
				dismiss();
			}
		};

		// A single result is accepted at once and skips the locality filter below.
		if (results.size() == 1) {
			Location location = results.firstElement();
			returnResult(location.getDisplayString(), location.getLatitude(),
					location.getLongitude(), location.getTimeZoneName());
			dismiss();
		} else {
			ArrayList<String> names = new ArrayList<String>(results.size());
			for (Location location : results) {
				// Only results with a non-empty locality are listed. For example, if there are
				// three results and the second has an empty locality, two rows appear and which =
				// 1 selects the third result.
				if (null != location.getLocality() && location.getLocality().length() > 0) {
					names.add(location.getDisplayString());
					shownLocations.add(location);
				}
			}
	
			// Both zero results and a list where every result was filtered out end here.
			if (names.size() == 0) {
				((Activity)context).runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, R.string.no_results, Toast.LENGTH_LONG).show();
							}
						}
				);
			} else {
				final ArrayAdapter<String> dropDownAdapter = new ArrayAdapter<String>(getContext(),
						R.layout.item_spinner_dropdown, names);
				dropDownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// The adapter supplies the rows and clickListener handles the chosen index; this
				// geocoding dialog is dismissed from that listener.
				new AlertDialog.Builder(getContext()).setAdapter(dropDownAdapter, clickListener).show();
			}
		}
	}
}
