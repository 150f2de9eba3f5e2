/*
 * Runs one test per row that screens() builds. A row holds a display name, an activity class,
 * optional intent extras and a flat list of view ids, where a Class placed right after an id also
 * requires that type. Each test grants the basic permissions, builds and sets up the activity with
 * its extras, checks that no support action bar shows, then looks up the ids in order. The shared
 * id arrays are combined with join() and screen(), which each flatten one array level, so every
 * combination must keep each Class directly behind the id it checks.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.soldario.aiCharts.ChartView;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.dialogs.DialogCreateTrip;
import com.welvavex.mobile.android.dialogs.DialogGotoPoint;
import com.welvavex.mobile.android.dialogs.DialogPositionPrompt;
import com.welvavex.mobile.android.dialogs.DialogTripEdit;
import com.welvavex.mobile.android.dialogs.SearchCustomOverlays;
import com.welvavex.mobile.android.inapp.PackageViewActivity;
import com.welvavex.mobile.android.inapp.ProductViewActivity;
import com.welvavex.mobile.android.inapp.TripPurchaseActivity;
import com.welvavex.mobile.android.login.LoginRegisterActivity;
import com.welvavex.mobile.android.login.WeightActivity;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.packs.DigitalMapBundlesSummary;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.mobile.android.widgets.BadgableImageButton;
import com.welvavex.mobile.android.widgets.DigitalMapBundlesList;
import com.welvavex.mobile.android.widgets.ElitePlatinumPurchaseView;
import com.welvavex.mobile.android.widgets.GPSIndicator;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.android.widgets.PositionEntryView;
import com.welvavex.mobile.android.widgets.ProductView;
import com.welvavex.mobile.android.widgets.PromoBanner;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.outdoors.backpacker.android.MainPageActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditRoute;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditTrack;
import com.welvavex.outdoors.backpacker.dialogs.DialogPickTripList;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;
import com.welvavex.outdoors.backpacker.map.MapPackRegionSelectActivity;
import com.welvavex.outdoors.backpacker.map.MapPackReviewActivity;
import com.welvavex.outdoors.backpacker.tools.ActiveTripActivity;
import com.welvavex.outdoors.backpacker.tools.CompassActivity;
import com.welvavex.outdoors.backpacker.tools.ComputerActivity;
import com.welvavex.outdoors.backpacker.tools.GuideTripActivity;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.tnm.android.widgets.TeamGPSIndicator;
import com.welvavex.outdoors.tnm.dialogs.AlertDialogActivitySOS;
import com.welvavex.outdoors.tnm.login.EulaActivity;
import com.welvavex.outdoors.tnm.tools.MapTNPActivity;

/**
 * Each screen is created with its layout, and the views its code (and its base class) looks up
 * are there, of the class the code casts them to.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenLayoutsTest {

	// header, nested view and drawer of the util and tool base layouts
	private static final Object[] UTIL = {R.id.header_view, R.id.tool_view, R.id.drawer_layout, R.id.left_drawer,
			R.id.nav_drawer_button, R.id.nav_up_button, R.id.close_recording_trip_view, R.id.close_button,
			R.id.recording_trip_name_textview, R.id.button_team_track, R.id.gps_indicator, TeamGPSIndicator.class};
	/**
	 * UTIL already ends with TeamGPSIndicator.class right behind gps_indicator, so ids appended
	 * after it leave every Class paired with the id before it.
	 */
	private static final Object[] BAR = join(UTIL, R.id.left_button, R.id.right_button, R.id.right_button_label, R.id.tool_footer);
	// dialogs have no drawer: a window sized to its content cannot hold a DrawerLayout
	private static final Object[] DIALOG = {R.id.header_view, R.id.tool_view, R.id.nav_drawer_button, R.id.nav_up_button,
			R.id.gps_indicator, TeamGPSIndicator.class, R.id.left_button, R.id.right_button, R.id.right_button_label,
			R.id.tool_footer};
	/**
	 * Flattened, MULTI holds 17 ids and one Class: UTIL's 11 ids and Class, BAR's four ids and
	 * these two buttons.
	 */
	private static final Object[] MULTI = join(BAR, R.id.button1, R.id.button2);
	// the tool bar of tool_base; the map pack screens put the tool activity in util_base and util_multi_base
	private static final Object[] TOOL_BASE = join(UTIL, R.id.navigation_drawer_linear_layout);
	/**
	 * TOOL_BASE plus five tool buttons; rows built on TOOL_BASE alone check the base without these
	 * five.
	 */
	private static final Object[] TOOL = join(TOOL_BASE, R.id.jump_button, R.id.mark_button, R.id.toggle_track_button,
			R.id.mid_left_button, R.id.mid_right_button);
	/**
	 * Opens with map_view followed by its class, so it can be appended after any array that ends
	 * in an id or in a paired Class.
	 */
	private static final Object[] MAP = {R.id.map_view, WelvavexMapView.class, R.id.first_touch, R.id.overlay_key,
			R.id.search_button, R.id.followme_button, R.id.zoomextents_button, R.id.ruler_button, R.id.overlay_button,
			R.id.kml_fill_button, R.id.custom_map_transparency_button, R.id.search_menu, R.id.searchContainer,
			R.id.SearchResultsList, R.id.searchLoadingBox, R.id.buttonSearch, R.id.searchEditText};
	/**
	 * Shared by both compass screens, so one list checks the views their code looks up.
	 */
	private static final Object[] COMPASS = {R.id.clearButton, R.id.rose_view, R.id.bearing_view, R.id.declination_view,
			R.id.compass_data, R.id.navigate_control, R.id.button_naviate_next, R.id.button_naviate_previous,
			R.id.toggle_north_button, R.id.compass_type, R.id.true_button, R.id.mn_button, R.id.data_layout,
			R.id.name_layout, R.id.waypoint_name, R.id.distance_layout, R.id.coordinate_layout, R.id.location_layout,
			R.id.accuracy_layout, R.id.bearing_layout, R.id.label_view, R.id.value_view, R.id.layout_mode,
			R.id.mode_value, R.id.rtx_logo};
	/**
	 * Ends with chartView and its class; both computer screens use this list.
	 */
	private static final Object[] COMPUTER = {R.id.stats_layout, R.id.charts_layout, R.id.height_toggle, R.id.speed_toggle,
			R.id.TripViewStatsFirstRow, R.id.TripViewStatsSecondRowLeft, R.id.TripViewStatsSecondRowRight,
			R.id.TripViewStatsThirdRowLeft, R.id.TripViewStatsThirdRowRight, R.id.TripViewStatsFourthRowLeft,
			R.id.TripViewStatsFourthRowRight, R.id.chartView, ChartView.class};
	/**
	 * Handed to screen() as its own argument, so it is flattened after the row's other list;
	 * map_view is checked there with its class.
	 */
	private static final Object[] DETAILS = {R.id.detail_content, R.id.view_type, R.id.details_button,
			R.id.map_pack_button, R.id.map_view, WelvavexMapView.class};
	private static final Object[] LOGIN = {R.id.header_text, R.id.edit_username, R.id.edit_email, R.id.edit_password,
			R.id.news_lettercheckBox, R.id.login_button};
	private static final Object[] MESSAGES = {R.id.no_messages, R.id.message_list, R.id.progress_bar};
	/**
	 * Used both inside join(DIALOG, MY_TRIPS) and as a separate screen() argument, which flatten
	 * it the same way.
	 */
	private static final Object[] MY_TRIPS = {R.id.trip_list_container, R.id.no_trips};

	/**
	 * The pattern {0} names each test after the first entry of its row, the string screen()
	 * builds, e.g. mobile.android.AboutActivity.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> s = new ArrayList<>();
		// Each row is a class, extras or null, then any mix of single ids, Classes and arrays,
		// flattened by screen() in argument order.
		s.add(screen(AboutActivity.class, null, join(UTIL, R.id.version)));
		s.add(screen(HelpActivity.class, null, join(BAR, R.id.web_view)));
		s.add(screen(WhatsNewActivity.class, null, R.id.pageIndicator, R.id.whats_new_pager, R.id.close_button));
		s.add(screen(OffTheGridMapsActivity.class, null, join(MULTI, R.id.mapBundleList, OffTheGridMapsList.class,
				R.id.elitePlatinumPurchase, ElitePlatinumPurchaseView.class, R.id.tab_all, R.id.tab_purchased,
				R.id.tab_device, R.id.help_bubble_top, R.id.filler, R.id.help_bubble_bottom, R.id.login_banner,
				R.id.button_platinum_renew, R.id.button_platinum_full, R.id.button_platinum_upgrade, R.id.elite_subtext,
				R.id.button_join_elite, R.id.image_map, R.id.maps_title, R.id.elite_purchase, R.id.elite_summary,
				R.id.elite_description, R.id.elite_platinum_purchase, R.id.elite_platinum_title, R.id.platinum_coverage,
				R.id.platinum_purchase, R.id.platinum_subtext, R.id.platinum_summary, R.id.county_list,
				R.id.image_plat_coverage, R.id.image_plat_coverage2, R.id.elite_platinum_summary,
				R.id.text_platinum_upgrade, R.id.text_platinum_renew)));
		s.add(screen(DigitalMapBundlesSummary.class, null, join(MULTI, R.id.browselayout, R.id.mapBundleList, DigitalMapBundlesList.class)));
		s.add(screen(SearchCustomOverlays.class, null, join(MULTI, R.id.digitalSearchResultsList, R.id.digitalSearchEditText)));
		s.add(screen(DialogGotoPoint.class, null, join(MULTI, R.id.tool_trip_details_content, R.id.no_trip_view,
				R.id.view_type, R.id.active_button, R.id.guide_button)));
		// Lists its ids directly, with no base array, so only these seven are checked.
		s.add(screen(AlertDialogActivity.class, null, R.id.title_view, R.id.message_view, R.id.icon_view, R.id.edit_text,
				R.id.positive_button, R.id.negative_button, R.id.neutral_button));
		s.add(screen(AlertDialogActivitySOS.class, null, R.id.title_view, R.id.message_view, R.id.icon_view, R.id.edit_text,
				R.id.positive_button, R.id.negative_button, R.id.neutral_button, R.id.sos_checkbox));
		// The dialog rows start from DIALOG, which has no drawer ids.
		s.add(screen(DialogCreateTrip.class, null, join(DIALOG, R.id.name_entry, R.id.label_view, R.id.entry_view,
				R.id.checkbox_calories, R.id.edittext_weight, R.id.type_spinner, R.id.team_spinner, R.id.add_team_label,
				R.id.auto_create_checkbox)));
		s.add(screen(DialogPositionPrompt.class, null, join(DIALOG, R.id.name_entry, R.id.desc_entry, R.id.label_view,
				R.id.entry_view, R.id.position_entry, PositionEntryView.class, R.id.layout_accuracy, R.id.layout_mode,
				R.id.layoutUTM, R.id.layoutDMS, R.id.edit_text_usng, R.id.rtx_logo, R.id.mode_value, R.id.accuracy_value,
				R.id.latitude_entry, R.id.longitude_entry, R.id.direction_button, R.id.deg, R.id.min, R.id.sec, R.id.grid,
				R.id.east, R.id.north, R.id.format_spinner, R.id.label_grid_zone)));
		s.add(screen(DialogTripEdit.class, null, join(DIALOG, R.id.TitleEditView, R.id.DescriptionEditView,
				R.id.SummaryEditView, R.id.ToTrailHeadEditView)));
		s.add(screen(DialogEditTrack.class, null, join(DIALOG, R.id.TitleEditView, R.id.DescriptionEditView)));
		s.add(screen(DialogEditRoute.class, null, join(DIALOG, R.id.TitleEditView, R.id.DescriptionEditView)));
		s.add(screen(DialogPickTripList.class, null, join(DIALOG, MY_TRIPS)));
		s.add(screen(com.welvavex.outdoors.tnm.dialogs.DialogPickTripList.class, null, join(DIALOG, MY_TRIPS)));
		// The literal -1 boxes to an Integer, so extras() stores an int under tripId; the row
		// checks BAR's entries and fragment_container, then DETAILS.
		s.add(screen(TripDetailsActivity.class, extras("tripId", -1), join(BAR, R.id.fragment_container), DETAILS));
		s.add(screen(TripPurchaseActivity.class, extras("tripId", -1), R.id.fragment_container));
		s.add(screen(ProductViewActivity.class, null, join(BAR, R.id.productView1, ProductView.class, R.id.productImg,
				R.id.feature_layout, R.id.productName, R.id.productDesc, R.id.featureList, R.id.productPurchase)));
		// The literal 2 is likewise stored as an int under packageTripCount.
		s.add(screen(PackageViewActivity.class, extras("packageTripCount", 2), join(BAR, R.id.productView1, ProductView.class, R.id.groupIcon,
				R.id.productAddlInfo, R.id.triplist, R.id.loadmore, R.id.trip_container)));
		s.add(screen(com.welvavex.mobile.android.login.LoginActivity.class, null, LOGIN));
		s.add(screen(com.welvavex.outdoors.backpacker.login.LoginActivity.class, null, LOGIN));
		s.add(screen(RegisterBPActivity.class, null, join(LOGIN, R.id.edit_password_confirm, R.id.edit_weight,
				R.id.unitsSpinner, R.id.registration, R.id.weight, R.id.bpNewsletterCheckbox, R.id.edit_state)));
		s.add(screen(LoginRegisterActivity.class, null, R.id.prompt_subtext, R.id.create_button, R.id.prompt_text));
		s.add(screen(WeightActivity.class, null, R.id.unitsSpinner, R.id.edit_weight));
		s.add(screen(EulaActivity.class, null, R.id.disclaim_text, R.id.btn_eula_ok, R.id.btn_eula_cancel));
		s.add(screen(com.welvavex.mobile.android.messages.MessageListActivity.class, null, MESSAGES));
		s.add(screen(com.welvavex.outdoors.backpacker.android.MessageListActivity.class, null, join(UTIL, MESSAGES)));
		s.add(screen(MessageViewActivity.class, null, join(BAR, R.id.MessageView, R.id.SubjectView, R.id.FromView, R.id.progress_bar)));
		s.add(screen(MainPageActivity.class, null, R.id.buttonMessages, BadgableImageButton.class, R.id.image_button,
				R.id.notification_badge, R.id.findTrips, R.id.offTheGridMaps, R.id.offTheGridMapsSm, R.id.promoBanner,
				PromoBanner.class, R.id.offTheGridWithBanner, R.id.titleText, R.id.stopActiveTripButton,
				R.id.activityPicker, WarpFlow.class, R.id.activeTripName));
		s.add(screen(com.welvavex.outdoors.backpacker.android.MyTripsActivity.class, null, join(BAR, R.id.fragment_container,
				R.id.sync_status, R.id.sync_progressBar), MY_TRIPS));
		s.add(screen(com.welvavex.outdoors.tnm.tools.MyTripsActivity.class, null, join(TOOL, R.id.fragment_container,
				R.id.team_select_spinner, R.id.sync_status, R.id.sync_progressBar), MY_TRIPS));
		s.add(screen(MapActivity.class, null, join(TOOL, MAP, R.id.save, R.id.cancel, R.id.marker_action)));
		s.add(screen(MapTNPActivity.class, null, join(TOOL, MAP, R.id.route_navigation_action_bar, R.id.nav_point_label,
				R.id.next_point, R.id.prev_point)));
		s.add(screen(MapPackRegionSelectActivity.class, extras("tripId", -1), join(TOOL_BASE, MAP, R.id.pack_zoom_slider, R.id.pack_zoom_level,
				R.id.pack_size, R.id.pack_title)));
		// The 1L literal makes extras() store a long under extra_pack_id.
		s.add(screen(MapPackReviewActivity.class, extras("extra_pack_id", 1L), join(TOOL_BASE, MAP, R.id.button1, R.id.button2, R.id.button3)));
		s.add(screen(CompassActivity.class, null, join(TOOL, COMPASS)));
		s.add(screen(ComputerActivity.class, null, join(TOOL, COMPUTER)));
		s.add(screen(com.welvavex.outdoors.tnm.tools.ComputerActivity.class, null, join(TOOL, COMPUTER)));
		s.add(screen(ActiveTripActivity.class, null, join(TOOL, R.id.active_trip, R.id.no_active_trip_info), DETAILS));
		s.add(screen(GuideTripActivity.class, null, join(TOOL, R.id.guide_trip, R.id.no_guide_trip_info), DETAILS));
		s.add(screen(com.welvavex.outdoors.tnm.tools.AboutTNPActivity.class, null, join(UTIL, R.id.version)));
		s.add(screen(com.welvavex.outdoors.tnm.tools.CompassTNPActivity.class, null, join(TOOL, COMPASS)));
		s.add(screen(com.welvavex.outdoors.tnm.login.LoginTNPActivity.class, null, LOGIN));
		// The same class is listed twice, each time with a different displayMode constant, and
		// each row checks only the views of that mode.
		s.add(screen(com.welvavex.outdoors.tnm.login.LoginPopUpsActivity.class, extras("displayMode", com.welvavex.outdoors.tnm.login.LoginTNPActivity.POP_CANT_ACTIVATE),
				R.id.et_email, R.id.btn_email_send, R.id.btn_email_back));
		s.add(screen(com.welvavex.outdoors.tnm.login.LoginPopUpsActivity.class, extras("displayMode", com.welvavex.outdoors.tnm.login.LoginTNPActivity.POP_EULA),
				R.id.disclaim_text, R.id.btn_eula_ok, R.id.btn_eula_cancel));
		s.add(screen(com.welvavex.outdoors.backpacker.android.TripReviewActivity.class, extras("tripId", -1),
				join(BAR, R.id.fragment_container), DETAILS));
		// A Boolean value makes extras() store a boolean.
		s.add(screen(com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt.class, extras("extra_has_media", false),
				join(DIALOG, R.id.name_entry, R.id.desc_entry, R.id.position_entry, PositionEntryView.class)));
		s.add(screen(FindTripsActivity.class, null, join(BAR, R.id.searchLoadingBox, R.id.SearchTripList, R.id.buttonSearch,
				R.id.buttonFilters, R.id.searchEditText, R.id.filtersList)));
		// A String value makes extras() store a string under extra_place_code.
		s.add(screen(PlatCoverageActivity.class, extras("extra_place_code", "Colorado"), join(BAR, R.id.image, R.id.title, R.id.county_list)));
		return s;
	}

	/**
	 * The row's values, handed in by the runner; views is the flat list that screen() builds.
	 */
	private final Class<? extends Activity> activityClass;
	private final Bundle extras;
	private final Object[] views;

	/**
	 * The runner passes a row's four entries in this order; name only feeds the runner's naming
	 * pattern and is not stored.
	 */
	public ScreenLayoutsTest(String name, Class<? extends Activity> activityClass, Bundle extras, Object[] views) {
		this.activityClass = activityClass;
		this.extras = extras;
		this.views = views;
	}

	/**
	 * The permissions must be granted before the activity is built.
	 */
	@Test
	public void screenShowsTheViewsItsCodeLooksUp() {
		// without the basic permissions a screen other than the splash restarts the app
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// An explicit intent to the row's class, carrying the row's extras when there are any.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup() takes the activity through create, start, resume and becoming visible, so views
		// added in any of these steps exist before the lookups.
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// the screen's own header (util_header) is its title bar
		assertTrue("an action bar shows", !(activity instanceof AppCompatActivity) || ((AppCompatActivity) activity).getSupportActionBar() == null);
		for (int i = 0; i < views.length; i++) {
			// Every entry not consumed as a Class must be an Integer id; a Class anywhere else,
			// such as first or right after another Class, fails this cast with ClassCastException.
			int id = (Integer) views[i];
			View view = activity.findViewById(id);
			// The name is looked up before the null check so that a failure names the id; an id
			// the resources do not know throws here instead.
			String name = activity.getResources().getResourceEntryName(id);
			assertNotNull(name + " is missing", view);
			// A Class right after the id is consumed by ++i, so the loop's next step moves on to
			// the following id; e.g. gps_indicator then TeamGPSIndicator.class checks that view's
			// type and skips the Class.
			if (i + 1 < views.length && views[i + 1] instanceof Class) {
				Class<?> type = (Class<?>) views[++i];
				assertTrue(name + " is a " + view.getClass().getName() + ", not a " + type.getName(), type.isInstance(view));
			}
		}
	}

	/**
	 * Flattens each argument one level, in order, then names the row after the class without its
	 * com.welvavex. prefix, plus the extras' keys; e.g. TripPurchaseActivity with tripId becomes
	 * mobile.android.inapp.TripPurchaseActivity [tripId].
	 */
	private static Object[] screen(Class<? extends Activity> activityClass, Bundle extras, Object... views) {
		List<Object> all = new ArrayList<>();
		for (Object v : views) {
			// A single id or Class becomes a one-element list, and an array is spread; arrays
			// nested two levels deep would stay as single entries.
			all.addAll(v instanceof Object[] ? Arrays.asList((Object[]) v) : Arrays.asList(v));
		}
		String name = activityClass.getName().replace("com.welvavex.", "");
		if (extras != null) {
			name += " " + extras.keySet();
		}
		return new Object[] {name, activityClass, extras, all.toArray()};
	}

	/**
	 * Copies base and appends each further argument, spreading an array one level; nothing is
	 * deduplicated, so an id present twice is looked up twice.
	 */
	private static Object[] join(Object[] base, Object... more) {
		List<Object> all = new ArrayList<>(Arrays.asList(base));
		for (Object v : more) {
			all.addAll(v instanceof Object[] ? Arrays.asList((Object[]) v) : Arrays.asList(v));
		}
		return all.toArray();
	}

	/**
	 * The boxed type of value picks the Bundle method: Long, String and Boolean each have their
	 * own, and anything else is cast to Integer, so another type such as a Double throws
	 * ClassCastException.
	 */
	private static Bundle extras(String key, Object value) {
		Bundle b = new Bundle();
		if (value instanceof Long) {
			b.putLong(key, (Long) value);
		} else if (value instanceof String) {
			b.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			b.putBoolean(key, (Boolean) value);
		} else {
			b.putInt(key, (Integer) value);
		}
		return b;
	}
}
