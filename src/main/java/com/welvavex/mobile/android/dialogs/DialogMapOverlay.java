package com.welvavex.mobile.android.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapType;

import java.util.List;

/**
 * The map layer dialog: the base map, the overlay layer, the shown KML place and map pack, and
 * one switch per trip object layer, saved at once in the default preferences
 * that the map reads back when this screen returns (request 9). TNP's layout adds the team
 * spinner. OK closes it; there is nothing to cancel.
 */
public class DialogMapOverlay extends DialogActivity {

	protected SharedPreferences prefs;

	/** Pairs of (preference key string, label string); every layer is shown by default. */
	private static final int[][] LAYERS = {
			{ R.string.pref_overlay_labels, R.string.screen_layer_labels },
			{ R.string.pref_overlay_points, R.string.waypoints },
			{ R.string.pref_overlay_tracks, R.string.tracks },
			{ R.string.pref_overlay_routes, R.string.routes },
			{ R.string.pref_overlay_guide_trip, R.string.screen_layer_guide_trip },
			{ R.string.pref_overlay_Photo, R.string.photo },
			{ R.string.pref_overlay_Video, R.string.video },
			{ R.string.pref_overlay_Audio, R.string.audio },
			{ R.string.pref_overlay_plat, R.string.map_layer_land_ownership },
			{ R.string.pref_overlay_custom_maps, R.string.custom_maps } };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		leftButton.setVisibility(View.GONE);
		setRightText(R.string.ok);
	}

	@Override
	public void rightClicked(View v) {
		finish();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.screen_map_layers);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_map_overlay;
	}

	/** Fills the layout's list with the map types and layers. */
	@Override
	protected void setupUtilView() {
		super.setupUtilView();
		LinearLayout list = (LinearLayout) findViewById(R.id.map_layer_list);
		OutdoorsApplication app = getOutdoorsApplication();
		addMapTypeSpinner(list, R.string.map_types, app.getAvailableMapTypes(), app.getMapType(this), false);
		addMapTypeSpinner(list, R.string.product_type_mapoverlay, app.getAvailableMapOverlays(), app.getMapLayer(this), true);
		addShownCheckBox(list, "custom_overlay", R.string.custom_overlay);
		addShownCheckBox(list, "map_pack_overlay", R.string.map_pack);
		for (int[] layer : LAYERS) {
			final String key = getString(layer[0]);
			CheckBox box = new CheckBox(this);
			box.setText(layer[1]);
			box.setChecked(prefs.getBoolean(key, true));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					prefs.edit().putBoolean(key, isChecked).apply();
				}
			});
			list.addView(box);
		}
	}

	private void addMapTypeSpinner(LinearLayout list, int label, final List<WelvavexMapType> types, WelvavexMapType current,
			final boolean overlay) {
		TextView title = new TextView(this);
		title.setText(label);
		list.addView(title);
		Spinner spinner = new Spinner(this);
		spinner.setAdapter(new ArrayAdapter<WelvavexMapType>(this, android.R.layout.simple_spinner_dropdown_item, types));
		spinner.setSelection(Math.max(0, types.indexOf(current)), false);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (overlay) {
					getOutdoorsApplication().setMapLayer(types.get(position), DialogMapOverlay.this);
				} else {
					getOutdoorsApplication().setMapType(types.get(position), DialogMapOverlay.this);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		list.addView(spinner);
	}

	/** A KML place or map pack shown on the map: unchecking stops showing it. */
	private void addShownCheckBox(LinearLayout list, final String key, int label) {
		final String shown = prefs.getString(key, "");
		if (shown.length() == 0) {
			return;
		}
		CheckBox box = new CheckBox(this);
		box.setText(getString(label) + ": " + shown);
		box.setChecked(true);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					prefs.edit().remove(key).apply();
				} else {
					prefs.edit().putString(key, shown).apply();
				}
			}
		});
		list.addView(box);
	}
}
