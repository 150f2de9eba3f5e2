/*
 * Formats string resources with the argument values and types their callers use, and checks that
 * the text of each argument shows up in the result. A placeholder of the wrong type throws from
 * the formatter, and a missing placeholder fails the contains check, naming the resource and the
 * dropped value. assertGetString and assertFormat mirror the two calling styles. The other tests
 * fill the raw upload templates the same way and resolve every name in common_resource to an
 * R.string field by reflection, as the app does.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every text the code formats takes the arguments its caller passes, of the caller's types, and
 * shows each of them; the names GpsApp and WelvavexPreferenceActivity look up by reflection exist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormattedStringsTest {

	/**
	 * The test application's context, used for resources and for formatting.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** Callers that use getString(id, args). */
	private void assertGetString(int id, Object... args) {
		// getString(id, args) formats the resource text with the arguments in the default locale.
		assertShowsAll(id, context.getString(id, args), args);
	}

	/** Callers that use String.format(getString(id), args). */
	private void assertFormat(int id, Object... args) {
		// Here the raw resource text is formatted with String.format, so any literal percent sign
		// in it must be written as %%.
		assertShowsAll(id, String.format(context.getString(id), args), args);
	}

	/**
	 * Checks each argument by String.valueOf; a number formatted with %d or %s gives the same
	 * digits, so both placeholder kinds pass.
	 */
	private void assertShowsAll(int id, String text, Object... args) {
		for (Object arg : args) {
			assertTrue(context.getResources().getResourceEntryName(id) + " drops " + arg + ": " + text,
					text.contains(String.valueOf(arg)));
		}
	}

	@Test
	public void stringsTakeTheirCallersArguments() {
		assertGetString(R.string.accuracy_threshold_set_summnary, "25 ft");
		assertGetString(R.string.applied_format_requires_datum_shift_msg, "UTM - Grid Zone", "NAD27");
		assertGetString(R.string.error_import_gpx_msg, "walk.gpx");
		assertGetString(R.string.gpx_imported_msg, "walk.gpx");
		assertGetString(R.string.export_successful, "/sdcard/Backpacker/Gpx/walk.zip");
		// The cast changes nothing at run time; it records that this caller passes a CharSequence.
		assertGetString(R.string.location_updates_summary_on, (CharSequence) "5 minutes");
		assertGetString(R.string.map_pack_summary, "2", "1500", "12 MB");
		assertGetString(R.string.remove_off_the_grid_maps_confirmation, "Arizona (1.2 MB) ");
		assertGetString(R.string.unit_system_summary, (CharSequence) "Metric");
		assertGetString(R.string.update_distance_warning, "3.0 ft");

		assertFormat(R.string.error_associating_trip_with_team, "Trip A");
		// Integers here must meet %d or %s; "3" and "64" must both appear.
		assertFormat(R.string.error_display_name_criteria, 3, 64);
		assertFormat(R.string.error_exceeded_length_emailAddress, 64);
		assertFormat(R.string.error_password_length, 5, 64);
		assertFormat(R.string.error_syncing_trips_msg_youtube, "clip.mp4");
		assertFormat(R.string.error_trip_sync_publish, "Trip A");
		assertFormat(R.string.error_trip_sync_social_network, "Trip A");
		assertFormat(R.string.error_trip_sync_trophy_facebook, "Trip A");
		assertFormat(R.string.logged_in_summary, "hiker");
		assertFormat(R.string.multiple_plat_markers_msg, 12);
		assertFormat(R.string.off_the_grid_maps_elite, "county maps, hunt unit maps");
		assertFormat(R.string.off_the_grid_maps_elite_platinum_summary_no, 15);
		assertFormat(R.string.off_the_grid_maps_elite_platinum_title, "Arizona");
		assertFormat(R.string.off_the_grid_maps_elite_subtext_price, "$4.99");
		assertFormat(R.string.off_the_grid_maps_elite_summary, "Arizona");
		assertFormat(R.string.off_the_grid_maps_platinum_coverage, "AZ");
		assertFormat(R.string.off_the_grid_maps_platinum_renew, "Arizona", "12/31/26");
		assertFormat(R.string.off_the_grid_maps_platinum_summary, "Arizona");
		assertFormat(R.string.off_the_grid_maps_platinum_summary_gmu, "Arizona");
		assertFormat(R.string.off_the_grid_maps_platinum_title, "Arizona");
		assertFormat(R.string.off_the_grid_maps_platinum_upgrade, "Dec 31, 2026");
		assertFormat(R.string.off_the_grid_maps_upgrade_summary, "Arizona");
		assertFormat(R.string.off_the_grid_maps_upgrade_title, "Arizona");
		// The argument is the app name itself, so the message must contain app_name's text.
		assertFormat(R.string.rate_app_msg, context.getString(R.string.app_name));
		assertFormat(R.string.trip_approaching_size_limit, "Trip A");
		assertFormat(R.string.trip_too_big_msg, "Trip A");
		assertFormat(R.string.trip_has_been_deleted_remotely, "Trip A");
		assertFormat(R.string.url_args, "Google", "Pixel", "abc123");
		assertFormat(R.string.url_help_tool, "Map");
		// A %f placeholder would give "33.407950" and "-111.962000", which still contain
		// "33.40795" and "-111.962", so this passes with %s or %f.
		assertFormat(R.string.url_position, 33.40795, -111.962);
	}

	@Test
	public void uploadTemplatesTakeTitleDescriptionCategoryAppAndPosition() throws IOException {
		// gdata takes title, description, category and app name in that order; the title must
		// appear inside media:title.
		String plain = String.format(raw(R.raw.gdata), "Summit", "View from the top", "Entertainment", "WelvavexOutdoorsBP");
		assertTrue(plain, plain.contains("<media:title type=\"plain\">Summit</media:title>"));
		assertTrue(plain, plain.contains("WelvavexOutdoorsBP"));
		// gdata_geo takes the same four values plus latitude and longitude, which must appear
		// together, separated by a space, in gml:pos.
		String geo = String.format(raw(R.raw.gdata_geo), "Summit", "View from the top", "Entertainment",
				"WelvavexOutdoorsBP", 33.40795, -111.962);
		assertTrue(geo, geo.contains("<gml:pos>33.40795 -111.962</gml:pos>"));
	}

	@Test
	public void commonResourceNamesAreStringFields() throws Exception {
		String[] names = context.getResources().getStringArray(R.array.common_resource);
		assertTrue(names.length > 0);
		for (String name : names) {
			// getField throws NoSuchFieldException for a name with no R.string field, failing the
			// test; getInt(null) reads the static id.
			int id = R.string.class.getField(name).getInt(null);
			// An empty string would mean the name resolves but shows nothing.
			assertTrue(name, context.getString(id).length() > 0);
		}
		// the month names UnitFormatter and DateTime show
		assertEquals("January", context.getString(R.string.class.getField("januaryLongLabel").getInt(null)));
	}

	private String raw(int id) throws IOException {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = context.getResources().openRawResource(id)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop; with a non-empty
			// buffer it never returns 0 before then.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			// The whole resource is decoded as UTF-8 only after every chunk is collected, so a
			// multi-byte character split across two reads is still decoded correctly.
			return out.toString("UTF-8");
		}
	}
}
