/*
 * Gathers the app's fixed values into one class and its nested static classes, grouped by use:
 * server address parts, screen size thresholds, notification ids, broadcast names, preference
 * keys, intent extra keys, dialog and request codes, directory names and purchase product ids. It
 * holds no state and runs no logic, so other code only reads these values, and changing a value
 * changes what every reader sends, stores or matches. Because the class extends the base Constants
 * class, that class's static members can also be reached through this one. Its nested Pref extends
 * the base Pref in the same way.
 */
package com.welvavex.mobile.android;

/**
 * All application wide constants
 */
public class Constants extends com.welvavex.mobile.Constants {
	/**
	 * PROTOCOL, SERVER_PREFIX and SERVER_DOMAIN are public static but not final, so any code can
	 * reassign them at runtime, and every later reader sees the new value. Being non-final also
	 * keeps them out of compile-time inlining, so other classes always read the field's current
	 * value rather than a copy fixed when they were compiled.
	 */
	public static String PROTOCOL = "http://";
	public static String SERVER_PREFIX = "www.";
	public static String SERVER_DOMAIN = "mapsite.example";

	/**
	 * Holds the same text as Map.MAP_BUNDLE_DIRECTORY_NAME. Unlike that field it is not final, so
	 * code can reassign this one without changing the other.
	 */
	public static String MAP_BUNDLES_FOLDER_NAME = "WelvavexMapBundles";

	/**
	 * Screen height thresholds used to classify the screen size
	 */
	public static final int SMALL_SCREEN_DENSITY_HEIGHT_THRESHOLD = 426;
	/**
	 * The four thresholds rise strictly, 426 < 470 < 640 < 960, from small to extra large. Keep
	 * that ascending order when changing any of them, since each size class is named for a larger
	 * screen than the one before it.
	 */
	public static final int NORMAL_SCREEN_DENSITY_HEIGHT_THRESHOLD = 470;
	public static final int LARGE_SCREEN_DENSITY_HEIGHT_THRESHOLD = 640;
	public static final int XLARGE_SCREEN_DENSITY_HEIGHT_THRESHOLD = 960;
	
	/**
	 * Custom constants
	 */
	public static final int ID_UNINITIALIZED = -1;

	/**
	 * User permissions
	 */
	public static class Permission {
		/**
		 * These three values are distinct small ints. Like every static final int in this class
		 * with a constant initializer, they are compile-time constants that Java copies into the
		 * calling classes. Changing one therefore takes effect in a caller only after that caller
		 * is recompiled.
		 */
		public static final int PERMISSION_BASIC = 1;
		public static final int PERMISSION_CAMERA = 2;
		public static final int PERMISSION_AUDIO = 3;
	}
	
	/**
	 * Feature codes take 201 to 204, a range apart from the 1 to 3 used by Permission, so a value
	 * from one set never equals a value from the other.
	 */
	public static class LocationFeatures {
		public static final int FEATURE_FOLLOW_ME = 201;
		public static final int FEATURE_TEAM_TRACKING = 202;
		public static final int FEATURE_TRACK_RECORDING = 203;
		public static final int FEATURE_MARK_POI = 204;
	}

	/**
	 * Notification IDs
	 * 0 - For trip data sync notifications
	 * 1 - For trip recording notifications
	 * 2 - For DMB validation log notifications
	 * 3 - For Developer log notifications
	 * 4 - For SD card notifications
	 * 5 - For sending location updates notifications
	 */
	public static class NotificationID {
		/**
		 * Android replaces a posted notification when another is posted with the same id, so each
		 * kind of notification keeps its own value. These six fixed ids run 0 through 5, all below
		 * the smallest base id of 10000 declared further down.
		 */
		public static final int NOTIFICATION_ID_TRIP_SYNC = 0;
		public static final int NOTIFICATION_ID_TRIP_RECORDING = 1;
		public static final int NOTIFICATION_ID_DMB_VALIDATION_LOG = 2;
		public static final int NOTIFICATION_ID_DEV_LOG = 3;
		public static final int NOTIFICATION_SD_CARD = 4;
		public static final int NOTIFICATION_SEND_LOCATION_UPDATES = 5;
		/**
		 * The base ids are spaced 10000 apart: 10000 for map packs, then 20000, 30000 and 40000.
		 * This leaves a gap of 10000 values between neighbouring bases. The map pack base is
		 * declared last, although it is the lowest of the four.
		 */
		public static final int NOTIFICATION_BASE_ID_PUSH_MESSAGING = 20000;
		public static final int NOTIFICATION_BASE_ID_PURCHASING = 30000;
		public static final int NOTIFICATION_BASE_ID_DIRECT_DOWNLOAD = 40000;
		
		//base id for map pack notifications
		public static final int NOTIFICATION_BASE_ID_MAP_PACK = 10000;
	}

	/**
	 * Fragment related constants
	 */
	public static class Fragment {
		/**
		 * Tag values are public static but not final, so code can reassign them. A fragment looked
		 * up by tag is found only when the lookup uses the same string the fragment was added
		 * with.
		 */
		public static class Tag {
			public static String ActionMenuDialogFragment = "actionMenuDialogFragment";
			public static String dialog = "dialog";
			public static String dialog_gps_disabled = "dialog_gps_disabled";
		}
	}
	
	/**
	 * Broadcast receiver contants
	 *
	 */
	public static class Broadcast {
		/**
		 * An Android broadcast reaches a receiver only when its action string equals one listed in
		 * that receiver's IntentFilter. These values must therefore stay identical on the sending
		 * and receiving sides. Some actions carry a package-style prefix and others are bare
		 * names, but to the matcher both are just strings compared in full.
		 */
		public final static String BROADCAST_ACTION_ACCOUNT_INFO_UPDATED = "com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED";
		public final static String BROADCAST_ACTION_LOGIN_COMPLETED = "com.welvavex.mobile.android.login.LOGIN_COMPLETED";
		public final static String BROADCAST_ACTION_LOGIN_FAILED = "com.welvavex.mobile.android.login.LOGIN_FAILED";
		public final static String BROADCAST_ACTION_NEW_MESSAGES = "com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES";
		public final static String BROADCAST_ACTION_MAPPACK_ADDED = "com.welvavex.mobile.android.map.packs.MAPPACK_ADDED";
		public final static String BROADCAST_ACTION_MAPPACK_UPDATED = "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED";
		public final static String BROADCAST_ACTION_MAPPACK_DELETED = "com.welvavex.mobile.android.map.packs.MAPPACK_DELETED";

		//Broadcast when map bundles are updated.
		public final static String BROADCAST_ACTION_MAP_BUNDLES_UPDATED = "com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED";

		//Broadcast when map bundles sync has been started.
		public final static String BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED = "com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED";

		//Broadcast when map bundles sync has been completed.
		public final static String BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED = "com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED";

		public final static String BROADCAST_ACTION_PURCHASE_SYNC_COMPLETED = "com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED";
		public final static String BROADCAST_ACTION_PURCHASE_COMPLETED = "com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED";
		public final static String BROADCAST_ACTION_SOCIAL_NETWORK_SYNC_COMPLETED = "com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED";
		public final static String BROADCAST_ACTION_RECORDING_TRIP_CLOSED = "BROADCAST_ACTION_RECORDING_TRIP_CLOSED";
		public final static String BROADCAST_ACTION_RECORDING_TRIP_CREATED = "BROADCAST_ACTION_RECORDING_TRIP_CREATED";
		public final static String BROADCAST_ACTION_TEAM_TRACKING_UPDATED = "com.welvavex.mobile.android.BROADCAST_ACTION_TEAM_TRACKING_UPDATED";
		public final static String BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED = "BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED";
		public final static String BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED = "BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED";
		public final static String BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED = "BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED";

		/**
		 * The single-shot action and the two single-shot extras below share one naming stem. A
		 * receiver reading an extra under a key the sender never put gets null or the default
		 * value it passed in.
		 */
		public final static String BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE = "BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE";

		/**
		 * Extra keys name values carried inside a broadcast Intent, and the receiver must read
		 * each value back with the identical key. This key is named for the team tracking failure
		 * action declared above.
		 */
		public final static String BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON = "BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON";
		public final static String BROADCAST_EXTRA_SINGLE_SHOT_MODE = "BROADCAST_EXTRA_SINGLE_SHOT_MODE";

		public final static String BROADCAST_EXTRA_SINGLE_SHOT_LOCATION = "BROADCAST_EXTRA_SINGLE_SHOT_LOCATION";

		public final static String BROADCAST_ACTION_LOGOUT = "BROADCAST_ACTION_LOGOUT";

		/**
		 * Six direct download actions cover start, update, progress, completion, failure and
		 * no-access. A receiver that should hear every stage must list each action in its filter,
		 * because one filter entry matches only one exact string.
		 */
		public final static String BROADCAST_ACTION_DIRECT_DOWNLOAD_STARTED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_STARTED";
		public final static String BROADCAST_ACTION_DIRECT_DOWNLOAD_UPDATED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_UPDATED";
		public final static String BROADCAST_ACTION_DIRECT_DOWNLOAD_IN_PROGRESS = "BROADCAST_ACTION_DIRECT_DOWNLOAD_IN_PROGRESS";
		public final static String BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED";
		public final static String BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED";
		public final static String BROADCAST_ACTION_DIRECT_DOWNLOAD_NO_ACCESS = "BROADCAST_ACTION_DIRECT_DOWNLOAD_NO_ACCESS";

		/**
		 * These three keys name extras for the direct download broadcasts above. They are plain
		 * strings, so a sender and receiver agree on a value only when both use the same field or
		 * the same text.
		 */
		public final static String BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE = "BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE";
		public final static String BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID = "BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID";
		public final static String BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE = "BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE";
	}

	/**
	 * SharedPreferences key names
	 */
	public static class Pref extends com.welvavex.mobile.Constants.Pref {
		/**
		 * Declaring a nested class named Pref hides the inherited base Pref, so Constants.Pref
		 * here resolves to this subclass, which still exposes the base keys through inheritance.
		 * Each string is the key under which SharedPreferences stores a value. Changing a string
		 * leaves any value saved under the old key unread, while renaming only the field changes
		 * nothing on disk.
		 */
		public static final String ALERT_NO_TABLET_SUPPORT = "alertNoTabletSupport";
		public static final String DISPLAY_EULA_FOR_ = "DISPLAY_EULA_FOR_";
		public static final String AUTOSTART_CHECKBOX = "autostart_checkbox";
		public static final String AUTO_CREATE = "auto_create";
		public static final String AUTO_CREATE_TRIP_NAME = "auto_create_tripName";
		public static final String AUTO_CREATE_ACTIVITY_ID = "auto_create_activityId";
		public static final String AUTO_CREATE_ANIMAL = "auto_create_animal";
		public static final String BACKGROUND_TIMEOUT_IN_SECS = "background_timeout_in_secs";
		public static final String BUDDY_FINDER_CODE = "buddy_finder_code";
		public static final String BUDDY_FINDER_FIREBASE_TOKEN = "buddy_finder_firebase_token";
		public static final String BUDDY_FINDER_SCREEN_NAME = "buddy_finder_screen_name";
		public static final String BUDDY_FINDER_UPDATE_FILTER = "buddy_finder_update_filter";
		public static final String CABELAS_UPDATE_CHECKED = "cabelas_update_checked";
		public static final String CACHE_MAPS_CHECKBOX = "cache_maps_checkbox";
		public static final String CHECK_TRIMBLEUSERMAPS = "check_trimbleusermaps";
		public static final String CREATE_TRIP_ANIMAL_TYPE = "create_trip_animaltype";
		public static final String CREATE_TRIP_GAME_TYPE = "create_trip_gametype";
		public static final String CREATE_TRIP_HUNT_TYPE = "create_trip_hunttype";
		public static final String CUSTOM_MAP_PACK_PATH = "custom_map_pack_path";
		public static final String CUSTOM_OVERLAY = "custom_overlay";
		public static final String DOWNLOAD_DMB_OVER_WIFI_ONLY = "download_dmb_over_wifi_only";
		public static final String FACEBOOOK_CHECKBOX = "facebook_checkbox";
		public static final String FORCE_UPDATE_PLACES = "force_update_places";
		public static final String GETTING_TEAM_LOCS_ENABLED = "getting_team_locs_enabled";
		public static final String MAP_FIRST_LAUNCH_BOOL = "MAP_FIRST_LAUNCH_BOOL";
		public static final String GPS_DATUM_FORMAT = "gps_datum_format";
		public static final String INACTIVITY_TIMEOUT_IN_SECS = "inactivity_timeout_in_secs";
		public static final String LAST_SELECTED_TRIP_FILTER_SPINNER_IDX = "last_selected_trip_filter_spinner_idx"; // Index of last selected trip filter spinner
		public static final String MAGNETIC_CHECKBOX = "magnetic_checkbox";
		public static final String MAPS_CACHE_SIZE_EDIT = "maps_cache_size_edit";
		public static final String MAP_LATITUDE = "map_latitude";
		public static final String MAP_LONGITUDE = "map_longitude";
		public static final String MAP_PACK_OVERLAY = "map_pack_overlay";
		public static final String MAP_ROTATION_CHECKBOX = "map_rotation_checkbox";
		/**
		 * The field is named MAP_ZOOM, but the stored key is the uppercase text ZOOM_LEVEL_TRIP.
		 * To find every reader of this preference, search for the string value as well as the
		 * field name.
		 */
		public static final String MAP_ZOOM = "ZOOM_LEVEL_TRIP";
		public static final String MEDIA_DELETION_CHECKBOX = "media_deletion_checkbox";
		public static final String NOTIFY_USER_OF_TRIP_SYNC_ERRORS = "notify_user_of_trip_sync_errors";
		public static final String POSITION_FORMAT = "position_format";
		public static final String PREF_AUTOMATIC_CACHE_SET_ID = "pref_automatic_cache_set_id"; 
		public static final String SPINNER_TRIP_FILTER_LAST_SELECTED_TEAM_ID = "spinner_trip_filter_last_selected_team_id";
		public static final String REMIND_RATE = "remind_rate";
		public static final String REST_DETECTION_CHECKBOX = "rest_detection_checkbox";
		public static final String SEND_MY_LOCATION_INTERVAL_IN_SECS = "send_my_location_interval_in_secs";
		public static final String SOUND_CHECKBOX = "sound_checkbox";
		public static final String TWITTER_CHECKBOX = "twitter_checkbox";
		public static final String UNIT_SYSTEM = "unit_system";
		public static final String UPDATE_DISTANCE_EDIT = "update_distance_edit";
		public static final String USER_ID = "user_id";
		public static final String WEIGHT_EDIT = "weight_edit";
		public static final String ZOOM_BUTTONS_CHECKBOX = "zoom_buttons_checkbox";
		public static final String LAUNCH_COUNT = "launch_count";
		public static final String INSTALL_DATE = "app_install_date";
		public static final String LOGIN_PROMPT = "pref_login_prompt";
		
		public static final String ALLOW_SHOWING_MAP_SYNC_COMPLETE_STATUS = "allow_showing_map_sync_complete_status";
		public static final String ALLOW_SENDING_MY_LOCATION = "allow_sending_my_location";
		public static final String VERSION_CODE = "version_code";
		public static final String DEMO_MODE = "DEMO_MODE";
		public static final String DEMO_TRIP_ID = "DEMO_TRIP_ID";
		public static final String ARRIVAL_RADIUS_EDIT = "arrival_radius_edit";
		public static final String YOUTUBE_ACCNTS = "youtube_accnts";

		/**
		 * Nesting changes only how the field is written in code, for example
		 * Constants.Pref.User.ACCOUNT_ID. The key string itself carries no User prefix, so it sits
		 * beside the other Pref keys as a plain name.
		 */
		public static class User {
			public static final String ACCOUNT_ID = "account_id";
			public static final String ACCOUNT_NAME = "account_name";
			public static final String USERS_ENABLE = "users_enable";
			public static final String TEAMS_ENABLE = "teams_enable";
			public static final String MAX_USERS = "max_users";
			public static final String TEAM_TRACKING_ID = "team_tracking_id"; 
		}
		public static final String KEEP_SCREEN_ON = "prefKeepScreenOn";

		//set once the map set access warning has been shown
		public static final String WARNED_MAP_SET_ACCESS = "warn_map_set_access";

		//set once the trip too big warning has been shown
		public static final String WARNED_TRIP_TOO_BIG = "warn_trip_too_big";

		//set once the trip approaching size limit warning has been shown
		public static final String WARNED_TRIP_APPROACHING_SIZE_LIMIT = "warn_trip_approaching_size_limit";
	}

	/**
	 * Bundle/Extras constants
	 */
	public static class Extras {
		//Bundle keys
		public static final String BROADCAST_EXTRA_PACK_ID = "extra_pack_id";

		/**
		 * This has the same text as BROADCAST_EXTRA_PACK_ID, so a pack id put under either field
		 * name is read back under the other.
		 */
		public static final String EXTRA_PACK_ID = "extra_pack_id";
		public static final String EXTRA_PLACE_CODE = "extra_place_code";
		public static final String EXTRA_PLACE_ID = "extra_place_id";
		public static final String EXTRA_PACK_NAME = "extra_pack_name";
		public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
		/**
		 * The stored key strings drop the BROADCAST_ prefix that the field names carry. The key
		 * values, not the field names, are what the sender and reader must agree on.
		 */
		public static final String BROADCAST_EXTRA_PACK_BOOL_CREATING_START = "EXTRA_PACK_BOOL_CREATING_START";
		public static final String BROADCAST_EXTRA_PACK_BOOL_DOWNLOAD_START = "EXTRA_PACK_BOOL_DOWNLOAD_START";
		public static final String BROADCAST_EXTRA_PACK_TILE_DOWNLOADED = "extra_pack_tile_downloaded";

		public static final String EXTRA_POI_ID_TO_SHOW = "extra_poi_id_to_show";
		public static final String EXTRA_FILE_NAME = "extra_file_name";
		public static final String EXTRA_ZOOM_TO_TRIP = "extra_zoom_to_trip";
		public static final String EXTRA_SCREEN_TYPE = "extra_screen_type";
		public static final String EXTRA_TRIP_TO_SHOW_IS_GUIDE_BOOL = "extra_trip_to_show_is_guide_bool";
		public static final String EXTRA_TRIP_ID = "extra_trip_id";
		public static final String EXTRA_MAP_TYPE_IDX = "extra_map_type_idx";
		public static final String EXTRA_AUTO_LAUNCH_YOUTUBE_SETUP = "extra_auto_launched_youtube_setup";
		public static final String EXTRA_MAPSET_CRITERIA = "extra_mapset_criteria";
		public static final String EXTRA_COUNTY_LIST = "extra_county_list";
		public static final String EXTRA_ZOOM_EXTENTS = "extra_zoom_extents";
		public static final String BOUNDING_RECT_CORNERS = "bounding_rect_corners";
	}

	/**
	 * Dialog key names and constants
	 */
	public static class Dialog {
		public final static String DIALOG_LAYOUT = "layout";
		public final static String DIALOG_TITLE = "title";
		
		// Dialog Buttons
		public final static String ALERT_POS = "pos";
		public final static String ALERT_NEG = "neg";
		public final static String ALERT_NEUTRAL = "neutral";
		
		// Alert dialog info
		public final static String ALERT_ICON = "icon";
		public final static String ALERT_MESSAGE = "message";
		public final static String ALERT_MESSAGE_TEXT = "messageText";
		
		// Alert dialog return codes
		private static final int RESULT_FIRST_USER = 1;
		/**
		 * RESULT_FIRST_USER is 1, so the three alert results are 2, 3 and 4. Android's
		 * Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so none of these results equals
		 * either of them.
		 */
		public final static int ALERT_RESULT_POS = RESULT_FIRST_USER + 1;
		public final static int ALERT_RESULT_NEG = RESULT_FIRST_USER + 2;
		public final static int ALERT_RESULT_NEUTRAL = RESULT_FIRST_USER + 3;
		
		/**
		 * From here on the integer codes are plain ids with no shared base. Each is a compile-time
		 * constant, so it can be used as a case label. A single switch statement needs distinct
		 * values among the cases it lists.
		 */
		public final static int ALERT_SETUP_FACEBOOK = 46;
		public final static int ALERT_CONTINUE_CURRENT_GUIDE_TRIP = 41;
		
		public final static int ALERT_TRACK_DELETE = 37;
		
		public final static int REGISTER_REQUEST = 36;
		public final static int DIALOG_UPDATE_PROGRESS = 1;
		
		public static final int DATE_DIALOG_ID = 1;
		public static final int DATE_DIALOG_ID_2 = 88;

		public static final int DIALOG_DATE_DIALOG = 10;
		public static final int DIALOG_POI_MENU = 22;
		public static final int DIALOG_POI_INFO = 21;

		public static final int DIALOG_MARK_PROMPT = 3;
		public static final int DIALOG_OK = 2;
		public static final int DIALOG_POSITION_PROMPT = 2;

		/**
		 * The five mark types fill 1 to 5 with no gaps, with photo lowest and track highest.
		 */
		public static final int MARK_TYPE_TRACK = 5;
		public static final int MARK_TYPE_WAYPOINT = 4;
		public static final int MARK_TYPE_AUDIO = 3;
		public static final int MARK_TYPE_VIDEO = 2;
		public static final int MARK_TYPE_PHOTO = 1;

		public static final int DIALOG_CANCEL = 3;

		// Request codes used while launching activities
		public static final int ACTIVITY_REQUEST_CODE_AUDIO = 67;
		/**
		 * Android returns the request code passed to startActivityForResult in onActivityResult,
		 * so the caller can tell results apart only by these values. A negative code requests no
		 * result, and every code here is positive and well below 65536.
		 */
		public static final int ACTIVITY_REQUEST_CODE_VIDEO = 66;
		public static final int ACTIVITY_REQUEST_CODE_PHOTO = 65;
		public static final int ACTIVITY_REQUEST_CODE_MULTI_PHOTOS = 68;
		public static final int ACTIVITY_REQUEST_CODE_GALLERY = 104;

		public final static int REQUEST_CODE_REFRESH_PARENT_ON_RESUME = 92;
		public static final int DIALOG_TRIP_EDIT = 24;

		public final static int DIALOG_TRIP_CREATE = 4;
		public static final int DIALOG_TRIP_CONTINUE = 5;
		public static final int DIALOG_POI_EDIT = 101;
		public static final int DIALOG_ROUTE_EDIT = 103;
		public static final int DIALOG_TRIP_SORT = 26;
		public static final int REQUEST_CODE_PURCHASE = 98;
		public static final int DIALOG_PICK_TRIP = 45;

		public static final int DIALOG_SHARE_TROPHY = 48;
		public static final int DIALOG_TROPHY_EDIT_POSITION_PROMPT = 47;
		public static final int DIALOG_SHOW_TROPHY_PHOTO_PROMPT = 42;
		public static final int DIALOG_ADD__TROPHY_PHOTO_PROMPT = 43;
		public static final int ALERT_MAKE_PHOTO_A_TROPHY = 53;
		public static final int ALERT_REMOVE_FROM_TROPHIES = 56;

		public static final int REQUEST_CODE_FACEBOOK_LOGIN = 77;
		public static final int DIALOG_SOCIAL_NETWORK_LOGIN_REGISTER_PROMPT = 72;
		public static final int DIALOG_LVL_DENIED = 23;
		public static final int DIALOG_POINT_CONTINUE = 14;
		public static final int DIALOG_RATING_PROMPT = 80;
		public static final int DIALOG_INFO_BLOOD = 12;
		public static final int DIALOG_MARK_BLOOD = 11;
		public static final int DIALOG_ANONYMOUS_PURCHASE_MOVE_PROMPT = 89;
		public static final int DIALOG_GALLERY_PUBLISH = 69;
		public static final int DIALOG_RATE_APP = 70;
		public static final int DIALOG_EDIT_POSITION_PROMPT = 17;
		public static final int DIALOG_VIEW_MEDIA_POSITION = 18;
		public static final int DIALOG_ADD__MEDIA_POSITION_PROMPT = 19;
		public static final int DIALOG_LICENSE = 20;
		public static final int DIALOG_WEATHER_DIALOG = 8;
		public static final int DIALOG_SHOW_GPS_SETTINGS = 79;
		public static final int DIALOG_ADD_LOCATION = 15;
		public static final int DIALOG_DELETE_LOCATION = 16;
		public static final int DIALOG_CUSTOM_OVERLAYS = 96;
		public static final int DIALOG_SEARCH_LOCATION = 7;
		public static final int DIALOG_BING_MAP_CONVERT = 90;
		public static final int DIALOG_JUMP = 6;
		public static final int DIALOG_LAYER = 9;
		public static final int DIALOG_EDIT_ITEM = 55;
		public static final int DIALOG_TRACK_EDIT = 38;
		public static final int DIALOG_LOGOUT = 100;

		public static final int ALERT_ELITE_REQUIRED = 93;
		public static final int ALERT_NO_TABLET_SUPPORT = 84;
		public static final int ALERT_VIEW_MESSAGE = 87;
		public static final int ALERT_TRIP_DELETE = 30;
		public static final int ALERT_TRIP_CLOSE = 31;
		public static final int ALERT_TRIP_ARCHIVE = 91;
		public static final int ALERT_MESSAGE_DELETE = 33;
		public static final int ALERT_POI_DELETE = 34;
		public static final int ALERT_WAYPOINT_DELETE = 35;
		public static final int ALERT_ROUTE_DELETE = 102;
		public static final int ALERT_YOUTUBE_LOGIN_CHANGED = 57;
		public static final int REQUEST_CODE_SETTINGS = 97;
		public static final int ALERT_APP_EXIT = 99;

		// Map set alerts
		public static final int ALERT_MAP_DELETE = 63;
		public static final int ALERT_MAP_DOWNLOAD = 64;
		public static final int ALERT_DELETE_MAP_SET = 50;
		public static final int ALERT_PURGE_MAP_SET = 49;
		public static final int ALERT_UPDATE_MAP_SET = 51;
		public static final int ALERT_PURGE_MAP_CACHE = 81;

		public static final int ALERT_CLEAR_CURRENT_WAYPOINT = 52;
		public static final int ALERT_USER_TO_OPEN_TRIP = 86;
		public static final int ALERT_MOVE_MARKER_CANCEL = 85;

		/**
		 * Login, change-location and goto requests take 58 to 60, and WEIGHT_REQUEST follows at
		 * 61.
		 */
		public final static int LOGIN_REQUEST = 60;
		public final static int CHANGE_LOCATION_REQUEST = 58;
		public final static int GOTO_REQUEST = 59;	// POI or Waypoint Location request code to be processed
		public final static int DIALOG_GOTO_NAV_POINT = 83;
		public final static int DIALOG_TRACK_CONTINUE = 94;
		public final static int DIALOG_FOLLOW_TRACK = 82;

		public static final int WEIGHT_REQUEST = 61;
	}

	/**
	 * Map related constants
	 */
	public static class Map {
		/**
		 * Each name is a single path segment without separators. The leading dot in
		 * WELVAVEX_DIRECTORY_NAME marks a hidden directory on the Unix-style file systems Android
		 * uses, so ordinary directory listings skip it.
		 */
		public static final String WELVAVEX_DIRECTORY_NAME = ".Welvavex";
		public static final String WELVAVEX_MAPS_DIRECTORY_NAME = "Maps";
		public static final String MAP_BUNDLE_DIRECTORY_NAME = "WelvavexMapBundles";

		@Deprecated
		public static final String MAP_PACK_DIRECTORY_NAME = "WelvavexMapPacks";
	}

	/**
	 * Direct Message type names
	 */
	public static class Message {
		// Types of messages supported
		public static final String MESSAGE_TYPE_TRIP = "OpenTrip";
		/**
		 * The three type names all begin with Open. As Java strings they match under equals only
		 * when the case is identical.
		 */
		public static final String MESSAGE_TYPE_URL = "OpenUrl";
		public static final String MESSAGE_TYPE_OPEN = "OpenMessage";
	}

	/**
	 * Custom action constants
	 */
	public static class Action {
		/**
		 * This is a single custom action name, compared as an exact string like the message types
		 * above.
		 */
		public static final String DOWNLOAD_PRO_TRIP = "DownloadProTrip";
	}

	/**
	 * In app purchasing product IDs
	 */
	public static class InAppPurchase {
		/**
		 * Elite plans pair a numeric product id with a store SKU by name: the yearly plan pairs id
		 * 995 with eliteyearly2, and the monthly plan pairs 996 with elitemonthly2.
		 */
		public static final int IN_APP_PURCHASE_ELITE_PRODUCT_ID = 995;
		public static final int IN_APP_PURCHASE_ELITE_1MO_PRODUCT_ID = 996;
		public static final String IN_APP_PURCHASE_ELITE_SKU = "eliteyearly2";
		public static final String IN_APP_PURCHASE_ELITE_1MO_SKU = "elitemonthly2";

		/**
		 * The product ids do not come from one range: 1 and 2 sit beside 7819 and 999. Because of
		 * this, no range check on the id can tell which product it is, and the id must be matched
		 * exactly.
		 */
		public static final int IN_APP_PURCHASE_PUBLIC_LAND_PRODUCT_ID = 1;
		public static final int IN_APP_PURCHASE_LAKE_CONTOURS_PRODUCT_ID = 2;
		public static final int IN_APP_PURCHASE_FOREST_ROADS_PRODUCT_ID = 7819;
		public static final int IN_APP_PURCHASE_ADVANCED_WEATHER_PRODUCT_ID = 999;
		
		public static final String IN_APP_PURCHASE_PUBLIC_LAND_SKU = "publiclandusyearly";
		public static final String IN_APP_PURCHASE_LAKE_CONTOURS_SKU = "lakecontoursyearly";
		public static final String IN_APP_PURCHASE_FOREST_ROADS_SKU = "forestroadsyearly";
		public static final String IN_APP_PURCHASE_ADVANCED_WEATHER_SKU = "advweatheryearly";
		
		/**
		 * The four map bundle SKUs have no numeric product id declared beside them in this class.
		 */
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_COUNTY_SKU = "dmbcounty";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_STATE_SKU = "dmbstate";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_GMU_SKU = "dmbgamemanagementunit";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_PARK_SKU = "dmbpark";

		/**
		 * The RECON elite product pairs id 104 with its SKU string by name, as the other elite
		 * pairs above do.
		 */
		public static final int IN_APP_PURCHASE_RECON_ELITE_PRODUCT_ID = 104;
		public static final String IN_APP_PURCHASE_RECON_ELITE_SKU = "Tier30";

		/**
		 * MAP_CACHING has both an id, 998, and a SKU. ONLINE_TOOLS has only its id, 997, here.
		 */
		public static final int IN_APP_PURCHASE_MAP_CACHING_PRODUCT_ID = 998;
		public static final int IN_APP_PURCHASE_ONLINE_TOOLS_PRODUCT_ID = 997;
		public static final String IN_APP_PURCHASE_MAP_CACHING_SKU = "offlinemapsyearly";

		/**
		 * The two PLAT SKUs have no numeric product id in this class.
		 */
		public static final String IN_APP_PURCHASE_PLAT_UPGRADE_SKU = "platupgrade";
		public static final String IN_APP_PURCHASE_PLAT_FULL_SKU = "platfull";
	}
}
