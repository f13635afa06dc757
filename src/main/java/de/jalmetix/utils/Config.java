package de.jalmetix.utils;

import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Every value here is read once, when the class is first initialised, from ScarpedApp's resources,
 * and then stays fixed for the life of the process. ScarpedApp.getInstance() must therefore
 * already return a usable instance before any field is first touched. If one lookup throws during
 * this static initialisation, the whole class fails to load, and every later access fails too.
 * Values whose resources differ by configuration qualifier reflect the configuration that was
 * current at load time, not the current one.
 */
public class Config {

	// move the data folders if required
	public static final boolean MOVE_FOLDERS_HACK = true;

	// enable to kill the app after a delay
	public static final boolean KILL_AFTER_DELAY = false;

	// if set to true: every single location sample will be requested from the
	// android location service
	public static final boolean REQUEST_EVERY_SINGLE_SAMPLE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.request_all_location_samples);

	// accept even the very first sample coming from the location manager
	public static boolean ACCEPT_EVERY_SINGLE_SAMPLE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.accept_all_location_samples);

	// only accept track-samples from one single track
	public static int ACCEPT_EVERY_SINGLE_SAMPLE_TRACK_ID = TrackManagerAPI.getInvalidTrackId();

	// All the feature flags that do not control an existing setting in settings
	// start with ENABLED_ and take a boolean defined in a resource-file.
	// ENABLED_TRACKING : presence of menu entry Tracking&Recording in
	// MapViewSettings
	public static final boolean ENABLED_TRACKING = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_tracking);
	// ENABLED_OSM : show "OpenStreetMap" option in layer selection panel
	public static final boolean ENABLED_OSM = ScarpedApp.getInstance().getResources().getBoolean(R.bool.enable_feature_osm);
	// ENABLED_OSM_TILE_DOWNLOAD : show download buttons for tiles in the osm layer panel
	public static final boolean ENABLED_OSM_TILE_DOWNLOAD = ScarpedApp.getInstance().getResources().getBoolean(R.bool.enable_feature_download_osm_tiles);
	// ENABLED_SHOW_BEARING : show direction compass and association menu
	// entries
	public static final boolean ENABLED_SHOW_BEARING = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_show_bearing);
	// ENABLED_TRACK_MODIFICATION : show delete/edit buttons in TrackDetails
	// (uses server-side track functionality)
	public static final boolean ENABLED_TRACK_MODIFICATION = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_track_modification);

	/**
	 * This is a compile-time constant, so other classes copy its value into their own code when
	 * they are compiled. Changing it needs those classes rebuilt as well.
	 */
	public static final boolean ENABLE_DEBUG_MESSAGES = false;

	/**
	 * LOG_GESTURES_TO_FILE and LOG_GPS_TO_FILE feed ENABLE_LOG_FILE below, so they must stay
	 * declared before it.
	 */
	public static final boolean LOG_GESTURES_TO_FILE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.log_gestures_to_file);
	public static final boolean LOG_GPS_TO_FILE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.log_gps_to_file);

	/**
	 * This depends on the two flags above being initialised first, so keep it declared after them.
	 * It is true if either kind of file logging is on. With both operands plain booleans, | and ||
	 * give the same result here.
	 */
	public static final boolean ENABLE_LOG_FILE = LOG_GPS_TO_FILE | LOG_GESTURES_TO_FILE;
	public static final boolean DSS = ScarpedApp.getInstance().getResources().getBoolean(R.bool.DSS);

	// DRAWER_PUSHES_CONTENT determines the kind of sliding of the navigation drawer
	public static final float DRAWER_WIDTH_PERCENTAGE = PreferenceKeys.getFloatFromResources(R.dimen.drawer_width_percentage);
	/**
	 * True selects the drawer style that pushes the content aside, as described in the comment
	 * above DRAWER_WIDTH_PERCENTAGE.
	 */
	public static final boolean DRAWER_PUSHES_CONTENT = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.drawer_pushes_content);

	/**
	 * True if the layout direction of an inflated sample view is left-to-right
	 */
	@SuppressWarnings("deprecation")	
	public final static boolean LayoutDirectionLTR =
			(ViewCompat.getLayoutDirection(LayoutInflater.from(ScarpedApp.getInstance()).inflate(R.layout.centered_text_list_item, null))== ViewCompat.LAYOUT_DIRECTION_LTR);

	
	public final static boolean ALWAYS_EXPAND_ALL_GROUPS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.always_expand_all_groups);
	// If true, checks the login state on entering the AppBase and, if not logged in, 
	// prompts for logging in before entering the app.
	public final static boolean PROMPT_FOR_LOGIN_AT_APPSTART = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.prompt_for_login_at_appstart);
	// If true (only meaningful if PROMPT_FOR_LOGIN_AT_APPSTART is also set to true), will prompt for login until
	// user logs in. If false, user can skip the login.
	public final static boolean PROMPT_FOR_LOGIN = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.prompt_for_login);

	public static final boolean ENABLED_COMMUNITY = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_community);
	public static final boolean ENABLED_FACEBOOK = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_facebook);
	/**
	 * Should the trackmanager functionality be enabled?
	 */
	public static final boolean ENABLED_TRACKMANAGER = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_trackmanager);

	public static final boolean ENABLED_SHOW_TOUR_DIFFICULTY = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_show_tour_difficulty);
	public static final boolean ENABLED_SELECT_TOUR = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_select_tour);

	public static final boolean ENABLED_SHOW_TIPS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_show_tips);

	public static final boolean ENABLED_SHOW_TEST_INSTRUCTIONS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_show_test_instructions);

	public static final boolean ENABLED_INAPP_PURCHASES = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_inapp_purchases);

	public static final boolean ENABLED_MORE_TOPOMAPS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.enable_feature_more_topomaps);

	public static final boolean ACTIVITY_NO_AUTOMATIC_LOCK = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.activity_no_automatic_lock);

	public static final boolean STORE_CREDENTIALS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.store_credentials);

	public static final boolean SHOW_DONT_SHOW_AGAIN_CHECKBOX_FOR_TIPS = ScarpedApp.getInstance()
			.getResources().getBoolean(R.bool.showDontShowAgainCheckBoxForTips);

	public static final boolean SHOW_COMMUNITY_LOGIN_INFO = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_community_login_info);

	public static final boolean SHOW_TRACKING_SAMPLES_TYPE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_tracking_samples_type);

	public static final boolean HIDE_TRACK_STATS_ON_CLICK = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.hide_track_stats_on_click);

	public static final boolean ALWAYS_SHOW_SHARE_BUTTON = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.always_show_share_button);

	public static final boolean CHANGE_TEXT_COLOR_ON_GPS_SIGNAL_LOST = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.change_text_color_on_gps_signal_lost);

	public final static boolean SHOW_MAPVIEW_AFTER_REGION_ACTIVATION = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_mapview_after_region_activation);

	public final static boolean DUMP_COOKIES = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.dump_cookies);
	
	public final static boolean TERRAIN_COORDS_ON_SHORT_TAP = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.terrain_coords_on_short_tap);

	public static final boolean USE_POI_SEARCHER = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.use_online_poi_searcher);

	public static final boolean ASK_FOR_RATING = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.ask_for_rating);

	public static final boolean HAS_PRO_VERSION_PURCHASE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.has_pro_version_purchase);
	public static final boolean REMIND_OF_PRO_VERSION_PURCHASE = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.remind_of_pro_version_purchase);
	public static final boolean INAPP_PURCHASES_USE_SUBSCRIPTIONS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.inapp_purchases_use_subscriptions);

	public static final boolean USE_DYNAMIC_REGIONS_API_COVERAGE_DOWNLOADS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.use_dynamic_regions_api_coverage_downloads);

	public static final boolean ACTIVATE_INITIAL_REGION = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.activate_initial_region);

	public static final boolean PERSIST_LAYER_ACTIVATION_STATES = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.persist_layer_activation_states);

	public static final boolean USE_TRACK_DETAILS_V2 = ScarpedApp.getInstance().getResources().getBoolean(R.bool.use_track_details_v2);

	public static final boolean TRACK_REGION_SELECTION = ScarpedApp.getInstance().getResources().getBoolean(R.bool.track_region_selection);

	public static final boolean BERCHTESGADEN_SERVER_REQUESTS = ScarpedApp.getInstance().getResources().getBoolean(R.bool.berchtesgaden_server_requests);

	public final static boolean SKIAMADE = ScarpedApp.getInstance().getResources().getBoolean(R.bool.ski_amade);

	public final static boolean FIXED_ORDER_DYNAMIC_REGIONS = ScarpedApp.getInstance().getResources().getBoolean(R.bool.fixed_order_dynamic_regions);

	public final static boolean ACTIVE_REGION_AS_APP_TITLE = ScarpedApp.getInstance().getResources().getBoolean(R.bool.active_region_as_app_title);
	public final static boolean USE_BORDER = ScarpedApp.getInstance().getResources().getBoolean(R.bool.use_border);

	public final static boolean TEST_VERSION = ScarpedApp.getInstance().getResources().getBoolean(R.bool.test_version);

	// PlayServicesUsage determines the necessity to use play services
	public enum PlayServicesUsage { not_required, required, desired };
	/**
	 * The two resource flags are checked in order, so "required" wins when both are true. Only
	 * when both are false is the result not_required.
	 */
	public static final PlayServicesUsage PLAY_SERVICES_USAGE = 
			ScarpedApp.getInstance().getResources().getBoolean(R.bool.play_services_required) ? PlayServicesUsage.required : 
				ScarpedApp.getInstance().getResources().getBoolean(R.bool.play_services_desired) ? PlayServicesUsage.desired : 
					PlayServicesUsage.not_required;
	
	public static final boolean ENABLED_METGIS_LAYER = ScarpedApp.getInstance().getResources().getBoolean(R.bool.enable_feature_metgis_layer);
	public static final boolean ENABLED_TILES_GRID = ScarpedApp.getInstance().getResources().getBoolean(R.bool.enable_feature_tiles_grid);

	public static final boolean COVERAGE_DELETION_ALLOWED = ScarpedApp.getInstance().getResources().getBoolean(R.bool.coverage_deletion_allowed);

	public static final boolean COVERAGE_FOR_NON_PURCHASE_ALLOWED = ScarpedApp.getInstance().getResources().getBoolean(R.bool.coverage_for_non_purchase_allowed);
		
	public static final boolean TAP_SHOW_FULL_COORDINATES = ScarpedApp.getInstance().getResources().getBoolean(R.bool.tap_show_full_coordinates);

	public static final boolean TAP_DO_NOT_SHOW_LAT_LON = ScarpedApp.getInstance().getResources().getBoolean(R.bool.tap_do_not_show_lat_lon);

	public static final boolean SHOWCASE_VERSION = ScarpedApp.getInstance().getResources().getBoolean(R.bool.is_showcase_version);
	 
	/**
	 * This is taken as-is from the integer resource; no range check is applied here.
	 */
	public static final int MAX_NUMBER_OF_ACTIONS = ScarpedApp.getInstance().getResources().getInteger(R.integer.max_number_of_actions);

	public static final boolean DRAWER_ENABLED = ScarpedApp.getInstance().getResources().getBoolean(R.bool.enable_feature_navigation_drawer);

	public static final boolean MLT_INSAG_MODE = ScarpedApp.getInstance().getResources().getBoolean(R.bool.mlt_insag_mode);

	public static final boolean SHOW_APP_ICON_IN_ACTIONBAR = ScarpedApp.getInstance().getResources().getBoolean(R.bool.show_app_icon_in_actionbar);

	public static final boolean ALWAYS_SHOW_IMPORTED_ORIGIN_GROUP = ScarpedApp.getInstance().getResources().getBoolean(R.bool.always_show_imported_origin_group);
	public static final boolean ALWAYS_SHOW_SHARED_ORIGIN_GROUP = ScarpedApp.getInstance().getResources().getBoolean(R.bool.always_show_shared_origin_group);
	
	/**
	 * Defines if the Navigation drawer can be opened if there is only a single
	 * shape for the search word
	 */
	public static final boolean OPEN_IF_THERE_IS_ONLY_ONE_SHAPE = ScarpedApp.getInstance().getResources().getBoolean
			(R.bool.open_if_there_is_only_one_shape);

	// If true, the ActionBar shall be visible on creating the rootview
	public static final boolean SHOW_ACTIONBAR_IN_ROOTVIEW = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_actionbar_in_rootview);

	public static final boolean SHOW_ACTIONBAR_IN_REGIONSELECTION = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_actionbar_in_regionSelection);
	
	//If true, information about coverage of the map shall be shown in the region lists.
	public static final boolean SHOW_MAP_COVERAGE_IN_REGION_LISTS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_map_coverage_in_region_lists);

	//If true, status information shall be shown in the region lists.
	public static final boolean SHOW_STATUS_IN_REGION_LISTS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_status_in_region_lists);

	//If true, Filter Tracks will be created to show the footprint of downloaded packages.
	public static final boolean CREATE_FILTER_TRACKS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.create_filter_tracks);

	//If true, debug options will be shown in the Settings
	public static final boolean SHOW_DEBUG_FEATURES = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_debug_features);

	//If true, vpoint.html will not be deleted from cache at every start of the app, and it will be used from 
	// cache if available, not from asset. 
	public static final boolean WEBVIEW_CACHE_ENABLED = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.webview_cache_enabled);
	/**
	 * This is a compile-time constant that other classes inline when compiled. Changing it needs a
	 * full rebuild, not just of this file.
	 */
	public static final boolean USE_FLURRY = false;
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	
	public static final boolean HACKY_BERCHTESGADEN_STUFF = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.hacky_berchtesgaden_stuff);

	public static final boolean ONLY_SHOW_FLYTO_START_BUTTON = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.only_show_flyto_start_button);

	public static final boolean SHOW_MY_TOUR_BOOK_ACTIVITY = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_my_tour_book_activity);
	
	public static final boolean SHOW_SETTINGS_IN_RESULTLISTS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_settings_in_resultlists);
	
	public static final boolean SHOW_VGTABBUTTONS_IN_RESULTLISTS = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_vgtabbuttons_in_resultlists);

	public static final boolean SHOW_DIALOG_ON_ITEM_CLICK = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_dialog_on_item_click);

	public static final boolean FINISH_ACTIVITY_WHEN_ENDING_PANORAMA = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.finish_activity_when_ending_panorama);
	
	// Start menu: features in FULL_FEATURE_ACTIONS always require the APM, if SEMI_FEATURE_ACTIONS not empty they require the APM if a category 
	// mentioned in one of the string-arrays is selected.
	public static final List<String> FULL_FEATURE_ACTIONS = Arrays.asList(ScarpedApp.getInstance().getResources().getStringArray(R.array.full_feature_actions));
	/**
	 * These lists come from Arrays.asList, so they are fixed-size and add() or remove() throws
	 * UnsupportedOperationException. Static fields initialise in text order. FULL_FEATURE_ACTIONS
	 * and SEMI_FEATURE_ACTIONS must stay declared above ALWAYS_ALLOW_COVERAGE_DOWNLOAD, which
	 * reads them.
	 */
	public static final List<String> FULL_FEATURE_ACTIONS_SUB = Arrays.asList(ScarpedApp.getInstance().getResources().getStringArray(R.array.full_feature_actions_sub));
	public static final List<String> SEMI_FEATURE_ACTIONS = Arrays.asList(ScarpedApp.getInstance().getResources().getStringArray(R.array.semi_feature_actions));
	public static final List<String> SEMI_FEATURE_ACTIONS_SUB = Arrays.asList(ScarpedApp.getInstance().getResources().getStringArray(R.array.semi_feature_actions_sub));
	/**
	 * A HashSet gives constant-time contains() for the per-category checks in
	 * shapeRequiresFullFeatures. Duplicate entries in the resource array collapse into one.
	 */
	public static final HashSet<String> FULL_FEATURE_SEARCH_CATEGORIES = new HashSet<String> (Arrays.asList(ScarpedApp.getInstance().getResources().getStringArray(R.array.full_feature_search_categories)));

	// To allow download of Coverage regardless of purchase state.
	public static final boolean ALWAYS_ALLOW_COVERAGE_DOWNLOAD = !FULL_FEATURE_ACTIONS.contains(QuickLinkFactory.IntentActionCoverages) && !SEMI_FEATURE_ACTIONS.contains(QuickLinkFactory.IntentActionCoverages);

	public static final boolean PREF_SCREEN_SHOW_INTERNET_PREF = ScarpedApp.getInstance().getResources()
			.getBoolean(R.bool.show_internet_pref);
	
	/**
	 * Returns true if at least one search category that contains the shape is listed in
	 * full_feature_search_categories. Matching is exact, case-sensitive string equality. A shape
	 * that belongs to no category gives false.
	 */
	public static boolean shapeRequiresFullFeatures(BigInteger shapeId) {
		// With no configured categories the answer is always false, so this returns before the
		// shape database is queried.
		if (FULL_FEATURE_SEARCH_CATEGORIES.isEmpty()) return false;
		StringArray searchCategories = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI().listSearchCategoriesContainingShape(shapeId);
		// The first matching category is enough, so the loop returns at the first hit.
		for(int i=0; i<searchCategories.size(); ++i)
			if(FULL_FEATURE_SEARCH_CATEGORIES.contains(searchCategories.get(i))) return true;
		return false;
	}
}
