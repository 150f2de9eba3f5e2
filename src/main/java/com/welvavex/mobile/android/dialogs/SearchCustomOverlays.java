/*
 * Lists custom overlay places from PlacesManager in a ListView through a SimpleCursorAdapter.
 * Tapping a row returns its place code as the activity result and finishes. Each text change runs
 * the adapter's filter, whose FilterQueryProvider re-queries on the filter's worker thread. For
 * that reason, the shared placesCursor field is guarded by placesCursorLock. onResume fetches a
 * fresh cursor and re-applies the current filter text. onPause detaches and closes the cursors,
 * and onDestroy releases what remains. The search and file-name constraints survive recreation
 * through the saved instance state.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.PlacesManager;

public class SearchCustomOverlays extends UtilBarMultiButtonActivity {
	private ListView list;
	private EditText filterText;
	private SimpleCursorAdapter simpleCursorAdapter;
	/**
	 * Holds the last filter text; filenameConstraint, when set, also narrows each filtered query.
	 */
	protected String searchConstraint;
	protected String filenameConstraint;
	private Cursor placesCursor;
	/**
	 * Guards placesCursor, which both the UI thread and the filter's worker thread replace and
	 * read.
	 */
	private final Object placesCursorLock = new Object();

	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider(){
		// Runs on the filter's worker thread; the cursor returned here is the one the adapter
		// switches to.
		public Cursor runQuery(CharSequence constraint) {
			synchronized (placesCursorLock) {
				searchConstraint = constraint.toString();
				updateCursorForSearchConstraint();
				return placesCursor;
			}
		}
	};

	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every keystroke starts a new filter pass, and each pass re-queries PlacesManager.
			simpleCursorAdapter.getFilter().filter(s);
		}
	};

	@Override
	protected int utilViewLayout() {
		return R.layout.store_search_digital_map_bundles;
	}
	@Override
	protected String getViewTitle() {
		return getString(com.welvavex.mobile.android.R.string.custom_overlay);
	}
	@Override
	protected boolean hideFooter() {
		return true;
	}
	@Override
	protected String getViewNameForGoogleAnalytics() {
		return getViewTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.button1.setVisibility(View.GONE);
		this.button2.setVisibility(View.GONE);
		findViewById(R.id.tool_footer).setVisibility(View.GONE);

		list = (ListView) findViewById(R.id.digitalSearchResultsList);
		filterText = (EditText) findViewById(R.id.digitalSearchEditText);
		filterText.addTextChangedListener(filterTextWatcher);
		filterText.setHint(R.string.search);

		// "place_name" is mapped twice so the binder runs for both the name view and the image
		// view; the binder reads the other columns itself.
		String[] from = new String[]{"place_name", "place_name"};
		int[] to = new int[]{R.id.place_name, R.id.place_image};

		// The adapter does not exist yet, so updateCursor closes nothing here.
		updateCursor();
		synchronized (placesCursorLock) {
			if (placesCursor != null && !placesCursor.isClosed()) {
				simpleCursorAdapter = new SimpleCursorAdapter(
						this,
						R.layout.list_item_place, 
						placesCursor,
						from,
						to,
						0);
			}
		}

		simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			public boolean setViewValue(View v, Cursor cursor, int columnIndex) {
				synchronized (placesCursorLock) {
					if (cursor != null && !cursor.isClosed()) {
						int position = cursor.getPosition();
						final String placeCode = cursor.getString(cursor.getColumnIndex("place_code"));
						final String placeType = cursor.getString(cursor.getColumnIndex("place_type"));
						final String placeName = cursor.getString(cursor.getColumnIndex("place_name"));

						// Row background alternates by position: row 0 is light, row 3 is dark.
						// The row's click listener returns this row's place code with RESULT_OK.
						LinearLayout ll = (LinearLayout) v.getParent();
						if (ll.getId() == R.id.place_layout) {
							int color;
							if (position % 2 == 0) {
								color = R.drawable.list_item_background_light;
								ll.setBackgroundResource(color);
							} else {
								color = R.drawable.list_item_background_dark;
								ll.setBackgroundResource(color);
							}
							ll.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v) {
									setResult(RESULT_OK, new Intent().putExtra("custom_overlay", placeCode));
									finish();
								}
							});
						}
						if (v.getId() == R.id.place_image) {
							// A null type uses the game management unit icon. An unlisted type
							// looks up a drawable from the lower-cased name with whitespace and
							// dots removed, so "St. Louis" becomes "icon_stlouis".
							if (placeType == null) {
								((ImageView)v).setImageResource(R.drawable.icon_digitalmaps_gmu);
							} else if (placeType.equalsIgnoreCase("NationalPark")) {
								((ImageView)v).setImageResource(R.drawable.icon_digitalmaps_park);
							} else if (placeType.equalsIgnoreCase("GameManagementUnit")) {
								((ImageView)v).setImageResource(R.drawable.icon_digitalmaps_gmu);
							} else if (placeType.equalsIgnoreCase("County")) {
								((ImageView)v).setImageResource(R.drawable.icon_digitalmaps_county);
							} else if (placeType.equalsIgnoreCase("Wilderness")) {
								((ImageView)v).setImageResource(R.drawable.icon_digitalmaps_park);
							} else {
								// Look up a drawable named after the place
								String iconName = "icon_"+placeName.toLowerCase().replaceAll("\\s", "").replaceAll("\\.", "").trim();
								int resID = getResources().getIdentifier(iconName, "drawable", getPackageName());
								((ImageView)v).setImageResource(resID);
							}

							return true;
						} else if (v.getId() == R.id.place_name) {
							if (placeName == null) {
								((TextView)v).setText(placeCode);
							} else {
								String parentCode = null;
								// Only County places get their parent state code, which is shown
								// after the name with ", " between them.
								if ("County".equalsIgnoreCase(placeType)) {
									parentCode = PlacesManager.getInstance().getParentStateCode(placeCode);
								}

								if (parentCode != null) {
									((TextView)v).setText(placeName+ ", " + parentCode);
								} else {
									((TextView)v).setText(placeName);
								}
							}
							return true;
						}
						// Returning false lets SimpleCursorAdapter bind any other mapped view by
						// default.
						return false;
					} else {
						return false;
					}
				}
			}
		});

		simpleCursorAdapter.setFilterQueryProvider(filterQueryProvider);

		list.setAdapter(simpleCursorAdapter);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			filenameConstraint = extras.getString("extra_file_name");
		}
	}

	@Override
	protected void onDestroy() {
		filterText.removeTextChangedListener(filterTextWatcher);
		releaseCursorIfOpen();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the places cursor.
		updateCursor();
		// changeCursor closes the adapter's previous cursor. Re-running the filter with the
		// current text then queries again through runQuery.
		simpleCursorAdapter.changeCursor(placesCursor);
		simpleCursorAdapter.getFilter().filter(filterText.getText());
	}

	@Override
	public void onPause() {
		// Release the cursor the adapter is holding on to, and the separate cursor that the adapter cursor was made from.
		simpleCursorAdapter.changeCursor(null);
		releaseCursorIfOpen();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("constraint", searchConstraint);
		outState.putString("fileConstraint", filenameConstraint);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			searchConstraint = savedInstanceState.getString("constraint");
			filenameConstraint = savedInstanceState.getString("fileConstraint");
			// Rebuilds placesCursor for the restored text, using the restored file name if there
			// is one.
			updateCursorForSearchConstraint();
		}
	}

	// Gets a fresh cursor from the places manager.
	private void updateCursor() {
		synchronized (placesCursorLock) {
			// Closes the old cursor only when the adapter is not holding it; the adapter's cursor
			// is closed when the adapter changes cursors.
			if (placesCursor != null && simpleCursorAdapter != null && placesCursor != simpleCursorAdapter.getCursor()) {
				placesCursor.close();
			}
			placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces();
		}
	}

	private void updateCursorForSearchConstraint() {
		// A null constraint leaves the current cursor in place.
		if (searchConstraint != null) {
			synchronized (placesCursorLock) {
				if (filenameConstraint != null) {
					placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces(searchConstraint, filenameConstraint);
				} else {
					placesCursor = PlacesManager.getInstance().getCustomOverlayPlaces(searchConstraint);					
				}
			}
		}
	}

	// Releases the places' cursor if it holds one that is not closed.
	private void releaseCursorIfOpen() {
		synchronized (placesCursorLock) {
			if (placesCursor != null) {
				if (!placesCursor.isClosed()) {
					// swapCursor(null) detaches the cursor from the adapter without closing it, so
					// it is closed on the next line.
					simpleCursorAdapter.swapCursor(null);
					placesCursor.close();
				}
				placesCursor = null;
			}
		}
	}
}
