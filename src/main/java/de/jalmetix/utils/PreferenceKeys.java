/*
 * Keeps, in one static class, the SharedPreferences keys and their defaults, the extra and flag
 * names for intents, and the request, permission and notification codes, plus read/write helpers
 * over the default SharedPreferences. Settings come in two forms: a typed Preference object that
 * carries its key and default together, or a plain String key with a separate ...DefaultValue
 * constant. The typed form goes through the overloaded get, put and remove methods, and the plain
 * form through getXPreference and putXPreference. initialize(Context) must run before any helper
 * call, because it sets the shared prefs and res fields and fills the few defaults that come from
 * app resources. Class loading runs the static field initializers first, so those initializers
 * cannot use res.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import de.jalmetix.rmutilslibrary.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.scarpedAPI;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

/**
 * All members are static, so the class keeps one process-wide set of settings handles and
 * constants. Nothing in it is ever instantiated.
 */
public class PreferenceKeys {

	/**
	 * getName() gives the fully qualified class name, which is the tag used by the resource
	 * helpers' error logging.
	 */
	private static final String TAG = PreferenceKeys.class.getName();
	/**
	 * Null until initialize runs. Every get, put and remove helper dereferences it, so any call
	 * made earlier throws NullPointerException.
	 */
	private static SharedPreferences prefs;
	/**
	 * Also null until initialize runs. The four resource helpers read it, and
	 * getStringFromResources and getDimensionFromResources fail with NullPointerException if
	 * called too early.
	 */
	private static Resources res;

	/**
	 * Calling this static method triggers class initialization first, so every field initializer
	 * below has already run when the body starts. The body then fills the fields whose defaults
	 * depend on resources. Until it runs, LastActiveRegion, AskForRating and TopoMapShapesOverlay
	 * are null, and CamFovDefaultValue and the three boolean defaults hold 0 and false. Calling it
	 * again replaces prefs, res and these fields with objects built from the new context.
	 */
	public static void initialize(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		res = context.getResources();

		// WORKAROUND - the following line of code is heavily interdependent
		// with the
		// sequence of Java static initialization!
		CamFovDefaultValue = PreferenceKeys.getIntFromResources(R.dimen.camera_fov_default);

		// also prevent usage of StringPreferences and other preferences with
		// static values outside of here

		LastActiveRegion = new StringPreference("REGION_SELECTION_LAST_ACTIVE_REGION",
				getStringFromResources(R.string.PrefLastActiveRegionDefaultValue));

		// Built here and not at its declaration, because the default comes from a resource, and
		// res is unset during static initialization.
		AskForRating = new BoolPreference("PROMPT_USER_TO_RATE_APP", res.getBoolean(R.bool.ask_for_rating));

		TopoMapShapesOverlay = new BoolPreference("TOPOMAP_SHAPES_OVERLAY",
				res.getBoolean(R.bool.showShapesInTopoMap));
		
		// The plain boolean defaults below take no Preference wrapper. Callers pair them with
		// their String keys in getBooleanPreference.
		AllowGATrackingDefaultValue = res.getBoolean(R.bool.ga_enabled); 
		
		// Evaluates to true if either resource flag is true. For example, mlt_insag_mode false and
		// mlt_default_activation true give true. Because || short-circuits, the second resource is
		// read only when the first is false.
		MultiLiveTrackingEnabledDefaultValue = res.getBoolean(R.bool.mlt_insag_mode) || res.getBoolean(R.bool.mlt_default_activation);
		
		AcceptEverySingleSampleDefaultValue = res.getBoolean(R.bool.accept_all_location_samples);
	}

	/**
	 * Resolves the resource, following references because resolveRefs is true, and returns
	 * TypedValue.getFloat(). Any exception, such as Resources.NotFoundException for an unknown id,
	 * is logged and turned into 0, so a caller cannot tell a failed lookup from a stored 0.
	 */
	public static float getFloatFromResources(int id) {
		try {
			TypedValue typedValue = new TypedValue();
			res.getValue(id, typedValue, true);
			return typedValue.getFloat();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return 0;
		}
	}

	/**
	 * Same lookup as getFloatFromResources, but the float is rounded with Math.round, so half
	 * values round up. For example, 45.5 gives 46 and 44.4 gives 44. Errors are logged and return
	 * 0. initialize uses it for CamFovDefaultValue.
	 */
	public static int getIntFromResources(int id) {
		try {
			TypedValue typedValue = new TypedValue();
			res.getValue(id, typedValue, true);
			return Math.round(typedValue.getFloat());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return 0;
		}
	}

	/**
	 * No exception handling here, so an unknown id propagates Resources.NotFoundException to the
	 * caller.
	 */
	public static String getStringFromResources(int id) {
		return res.getString(id);
	}

	/**
	 * Resources.getDimension returns the dimension converted to pixels for the current display
	 * metrics, as a float. An unknown id throws, just as in getStringFromResources.
	 */
	public static float getDimensionFromResources(int id) {
		return res.getDimension(id);
	}
	
	/**
	 * Immutable pair of a storage key and its default. The constructors are package-private, so
	 * instances come only from this package. The typed subclasses let the compiler pick the
	 * matching get/put overload, so a BoolPreference can only be read with getBoolean and written
	 * with putBoolean.
	 */
	public static class Preference<T> {
		public final String key;
		public final T defaultValue;

		Preference(String key, T defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * Each subclass only fixes T. The default is boxed, and the get overloads unbox it, so a null
	 * default would throw NullPointerException when it is returned.
	 */
	public static class LongPreference extends Preference<Long> {
		LongPreference(String key, Long defaultValue) {
			super(key, defaultValue);
		}
	}

	public static class IntPreference extends Preference<Integer> {
		IntPreference(String key, Integer defaultValue) {
			super(key, defaultValue);
		}
	}

	public static class StringPreference extends Preference<String> {
		StringPreference(String key, String defaultValue) {
			super(key, defaultValue);
		}
	}

	public static class BoolPreference extends Preference<Boolean> {
		BoolPreference(String key, Boolean defaultValue) {
			super(key, defaultValue);
		}
	}

	/**
	 * No FloatPreference constant is declared in this class. The float get/put overloads below
	 * take one.
	 */
	public static class FloatPreference extends Preference<Float> {
		FloatPreference(String key, Float defaultValue) {
			super(key, defaultValue);
		}
	}

	public static final String defaultLocale = "de";

	/**
	 * These plain-String keys, and those like them below, are read through getXPreference(key,
	 * XDefaultValue), or they are used as intent extra names.
	 */
	public static final String RegionTrial = "RT";
	public static final String RegionTrialDefaultValue = "";
	public static final String RegionTrialTime = "RTT";
	public static final String RegionTrialTimeDefaultValue = "19700101T000000Z";
	/**
	 * Long.valueOf(-1) is boxed to Long as the LongPreference constructor requires. The (long)
	 * casts elsewhere do the same job for int literals.
	 */
	public static final LongPreference currentContentOnlyRegionId = new LongPreference("CURRENT_CONTENT_ONLY_REGION_ID",
			Long.valueOf(-1));

	/**
	 * Left null here and built in initialize, because its default comes from a string resource.
	 */
	public static StringPreference LastActiveRegion;
	public static final LongPreference LastActiveRegionVersion = new LongPreference(
			"REGION_SELECTION_LAST_ACTIVE_VERSION", (long) 0);
	/**
	 * The three largest long values serve as layer ids, so they are distinct from one another:
	 * MAX_VALUE for user tracks, MAX_VALUE-1 for GPX imports and MAX_VALUE-2 for track images.
	 */
	public final static long LAYERID_GPX_IMPORTS = Long.MAX_VALUE - 1;
	public final static long LAYERID_USER_TRACKS = Long.MAX_VALUE;
	public final static String LAYERKEY_GPX_IMPORTS = "LAYERKEY_GPX_IMPORTS";
	public final static String LAYERKEY_USER_TRACKS = "LAYERKEY_USER_TRACKS";

	public final static long LAYERID_TRACK_IMAGES = Long.MAX_VALUE - 2;
	public final static String LAYERKEY_TRACK_IMAGES = "LAYERKEY_TRACK_IMAGES";

	/**
	 * The value ends in an underscore.
	 */
	public static final String LayerEnabled = "IS_LAYER_ENABLED_";
	public static final boolean LayerEnabledDefaultValue = false;

	public static final LongPreference LastSyncSizeForRegionIndex = new LongPreference(
			"REGION_SYNC_LAST_TOTAL_SIZE", (long) -2);
	public static final BoolPreference LastSyncSizeForRegionIndexActivateable = new BoolPreference(
			"REGION_SYNC_LAST_ACTIVATEABLE", false);
	public static final LongPreference LastSyncSizeForRegionIndexTimestamp = new LongPreference(
			"REGION_SYNC_LAST_TOTAL_TIMESTAMP", (long) 0);

	public static final BoolPreference TrackUsageStatistics = new BoolPreference(
			"TRACK_USAGE_STATISTICS", true);
	
	public static final StringPreference LastActiveSeason = new StringPreference(
			"LAST_ACTIVE_SEASON", "");

	public static final String HTMLPagerBasename = "HTML_PAGER_BASENAME";
	public static final String HTMLBasenameDisclaimer = "disclaimer";
	public static final String HTMLBasenamePrivacyPolicy = "privacy";
	public static final String HTMLBasenameTips = "tips";
	public static final String HTMLBasenameActivityTipsPrefix = "linktype_";

	public static final BoolPreference NetworkUsageOnMobile = new BoolPreference(
			"NETWORK_USAGE_ON_MOBILE", true);

	public static final BoolPreference FromMapView = new BoolPreference(
			"FROM_MAP_VIEW", false);

	public static final String DownloadingOnMobile = "DOWNLOAD_ON_MOBILE";
	public static final boolean DownloadingOnMobileDefaultValue = false;

	/**
	 * Declared without final, unlike most Preference constants here, so code outside the class can
	 * reassign the handle.
	 */
	public static BoolPreference FlightZoneSelection = new BoolPreference(
			"FLIGHT_ZONE_SELECTION", false);
	public static final BoolPreference MapViewRoutingMode = new BoolPreference(
			"MAPVIEW_ROUTING_MODE", false);

	public static final BoolPreference DontShowTips = new BoolPreference(
			"DONT_SHOW_TIPS", false);

	public static final BoolPreference StreamingOnMobile = new BoolPreference(
			"NETWORK_STREAMING_ON_MOBILE", true);

	// purchase tokens
	public static final StringPreference ProVersionPurchaseToken = new StringPreference(
			"APP_PROVERSION", "noPurchaseToken");
	public static final StringPreference SemiProVersionPurchaseToken = new StringPreference(
			"APP_SEMIPROVERSION", "noPurchaseToken");
	
	public static final BoolPreference TipsForLinkTypeAlreadyShown = new BoolPreference(
			"TIPS_FOR_LINKTYPE_ALREADY_SHOWN", false);

	public static final BoolPreference PurchasesToSubscriptionDisclaimerAlreadyShown = new BoolPreference 
			("PURCHASES_TO_SUBSCRIPTION_DISCLAIMER_ALREADY_SHOWN_1", false);

	public static final LongPreference FirstAppStartTime = new LongPreference("FIRST_APP_START_TIME", (long) 0);
	
	public static BoolPreference AskForUploadOfUnsyncedTracks = new BoolPreference(
			"PROMPT_USER_TO_UPLOAD_UNSYNCED_TRACKS", true);
	public static IntPreference AskForUploadOfUnsyncedTracksLastHashCode = new IntPreference(
			"PROMPT_USER_TO_UPLOAD_UNSYNCED_TRACKS_LAST_HASHCODE", 0);

	public static BoolPreference AutomaticUploadOfUnsyncedTracks = new BoolPreference(
			"AUTOMATICALLY_UPLOAD_UNSYNCED_TRACKS", false);

	public static final LongPreference AskForRatingLastTime = new LongPreference(
			"PROMPT_USER_TO_RATE_APP_LAST_TIME", (long) 0);
	public static final IntPreference AskForRatingCounter = new IntPreference(
			"PROMPT_USER_TO_RATE_APP_COUNTER", 0);
	/**
	 * Null until initialize replaces it with a BoolPreference whose default comes from
	 * R.bool.ask_for_rating. get(AskForRating) before that throws NullPointerException on key.key.
	 */
	public static BoolPreference AskForRating;

	/**
	 * 1000 ms × 60 × 60 × 24 × 3 = 259,200,000 ms, three days. Long arithmetic starts from 1000L,
	 * so the product is computed in long.
	 */
	public static final long AskForRatingFirstMillis = 1000L * 60 * 60 * 24 * 3;
	/**
	 * 1000L × 60 × 60 × 24 × 7 = 604,800,000 ms, seven days.
	 */
	public static final long AskForRatingIntervalMillis = 1000L * 60 * 60 * 24 * 7;

	public static final LongPreference AskForLoginUsageStart = new LongPreference("PROMPT_USER_TO_LOGIN_START_TIME", (long) 0);
	public static final BoolPreference AskForPremiumDone = new BoolPreference("PROMPT_USER_TO_PURCHASE_PREMIUM", false);

	public static final LongPreference AppStartsCounter = new LongPreference("APP_STARTS_COUNTER", (long) 0);
	public static final long AskForLoginIntervalMillis = 2629800000L;

	public static final BoolPreference SuccessfulLoginPerformed = new BoolPreference("SUCCESSFUL_LOGIN_PERFORMED", false);
	public static final StringPreference LoginToken = new StringPreference("LOGIN_TOKEN", "");
	public static final StringPreference LoginUsername = new StringPreference("LOGIN_USERNAME", "");
	public static final StringPreference LoginPassword = new StringPreference("LOGIN_PASSWORD", "");
	public static final StringPreference LoginFirstName = new StringPreference("LOGIN_FIRST_NAME", "");
	public static final StringPreference LoginLastName = new StringPreference("LOGIN_LAST_NAME", "");
	public static final StringPreference LoginAddress = new StringPreference("LOGIN_ADDRESS", "");
	public static final StringPreference LoginProfilePictureURL = new StringPreference("LOGIN_PROFILE_PICTURE_URL", "");
	public static final String Logout = "LOGOUT";

	/**
	 * Initialized by calling scarpedAPI during class loading, so that class is initialized along
	 * with this one. An exception there makes PreferenceKeys initialization fail with
	 * ExceptionInInitializerError.
	 */
	public static final long MultiLiveTrackingGIDDefaultValue = scarpedAPI
			.getInvalidGID();
	public static final LongPreference LastLoggedInUID = new LongPreference(
			"LAST_LOGGED_IN_UID", scarpedAPI.getInvalidUID());
	public static final StringPreference LastLoggedInUser = new StringPreference(
			"LAST_LOGGED_IN_USER", "");
	public static final StringPreference SelectedCountry = new StringPreference(
			"SELECTED_COUNTRY", "");
	public static final IntPreference MinSampleInterval = new IntPreference(
			"MINIMUM_SAMPLE_INTERVAL", 2);
	/**
	 * The key ends in an underscore, so the subKey overloads add a second one. For example,
	 * get(RenderTrack, "7") reads "RENDER_TRACK__7".
	 */
	public static final BoolPreference RenderTrack = new BoolPreference(
			"RENDER_TRACK_", true);
	public static final BoolPreference RenderTrackImages = new BoolPreference(
			"RENDER_TRACK_IMAGES", true);
	public static final StringPreference LastSplashImageSessionId = new StringPreference(
			"LAST_SPLASH_IMAGE_SESSION_ID", "");
	public static final IntPreference LastSplashImageIndex = new IntPreference(
			"LAST_SPLASH_IMAGE_INDEX", 0);

	// intent keys
	public static final String Url = "URL";

	public static final String BackIntent = "BACK_INTENT";
	public static final String OnSuccessIntent = "ON_SUCCESS_INTENT";
	public static final String Content = "CONTENT";

	public static final String UrlPostData = "POST_DATA";

	public static final String TrackId = "TRACK_ID";
	public static final String TextForFacebook = "TEXT_FOR_FACEBOOK";

	public static final String UserPosLon = "USER_POSITION_LON";
	public static final String UserPosLat = "USER_POSITION_LAT";
	public static final String UserPosHeight = "USER_POSITION_HEIGHT";
	public static final String UserPosHeading = "USER_POSITION_HEADING";

	public static final String CamPosX = "CAMERA_POSITION_X";
	public static final String CamPosY = "CAMERA_POSITION_Y";
	public static final String CamPosZ = "CAMERA_POSITION_Z";
	public static final String CamPosHeading = "CAMERA_POSITION_HEADING";
	public static final String CamPosPitch = "CAMERA_POSITION_PITCH";
	public static final String CamFov = "CAMERA_FOV";
	/**
	 * 0 until initialize sets it from R.dimen.camera_fov_default through getIntFromResources. That
	 * helper also yields 0 if the lookup fails.
	 */
	public static int CamFovDefaultValue;

	public static final String RenderTrackId = "RENDER_TRACK_ID";
	public static final String TrackBeingShared = "TRACK_BEING_SHARED";

	// internal control flags
	public static final String TrackAdapterPosition = "TRACK_ADAPTER_POSITION";
	public static final String GalleryAdapterPosition = "GALLERY_ADAPTER_POSITION";

	public static final String StopTracking = "STOP_TRACKING";
	public static final String ShowShareTrackOverlay = "SHOW_SHARE_TRACK_OVERLAY";
	public static final String ShowRegionSelectionOverlay = "SHOW_REGION_SELECTION_OVERLAY";
	public static final String ShowRegionSelectionBounds = "SHOW_REGION_SELECTION_BOUNDS";
	public static final String ShowGraphFragment = "SHOW_GALLERY_FRAGMENT";

	public static final String FeatureNotInDemo = "FEATURE_NOT_IN_DEMO";

	public static final String FlyToPositionZoom = "FLYTO_POSITION_ZOOM";
	public static final String FlyToTrackId = "FLYTO_TRACK_ID";

	public static final String FlyToPosition = "FLYTO_POSITION";
	public static final String TakeScreenshot = "TAKE_SCREENSHOT";
	public static final String TakeScreenshotOption = "TAKE_SCREENSHOT_OPTION";
	public static final String AddScreenshot = "ADD_SCREENSHOT";
	public static final String GenerateRandomWalk = "GENERATE_RANDOM_WALK";
	public static final boolean GenerateRandomWalkDefaultValue = false;
	public static final String ResetCameraPos = "RESET_CAMERA_POS";
	public static final boolean ResetCameraPosDefaultValue = false;
	public static final String SwitchToPathConditions = "SWITCH_TO_PATH_CONDITIONS";
	public static final boolean SwitchToPathConditionsDefaultValue = false;
	public static final String PhoneToCameraMode = "PHONE_TO_CAMERA_MODE";
	public static final String UseCamOfGroup = "USE_CAMERA_OF_GROUP";
	public static final String UsePOISearcher = "USE_POI_SEARCHER";
	public static final String MapViewIn3D = "MAP_VIEW_IN_3D";
	public static final String BoostTerrainBrightness = "BOOST_TERRAIN_BRIGHTNESS";
	public static final boolean BoostTerrainBrightnessDefaultValue = false;

	public static final String PRegions = "PREGIONS";
	/**
	 * A single HashSet instance, created empty during class loading. Every reference to this
	 * constant refers to that same object.
	 */
	public static final Set<String> PRegionsDefaultValue = new HashSet<String>();
	public static final String PRegionsTS = "PREGIONS_TS";
	public static final long PRegionsTSDefaultValue = (long) 0;
	/**
	 * Null until initialize builds it with a default from R.bool.showShapesInTopoMap.
	 */
	public static BoolPreference TopoMapShapesOverlay;
	public static final String TopoMapTilesGridMode = "TOPOMAP_TILES_GRID_MODE";
	public static final boolean TopoMapTilesGridModeDefaultValue = false;
	public static final String TopoMapMetgisMode = "TOPOMAP_METGIS_MODE";
	public static final boolean TopoMapMetgisModeDefaultValue = false;
	public static final String TopoMapRoutingOverlay = "TOPOMAP_ROUTING_OVERLAY";
	public final static boolean TopoMapRoutingOverlayDefaultValue = false;
	public static final String TopoMapRoutingOverlayShowInstructionsDialog = "TOPOMAP_ROUTING_SHOW_INSTRUCTIONS_DIALOG";
	public static final boolean TopoMapRoutingOverlayShowInstructionsDialogDefaultValue = false;
	public static final String TopoMapPositionCache = "TOPO_MAP_POSITION_CACHE";
	public static final String TopoMapPositionCacheDefaultValue = "";
	public static final String TopoMapZoomLevelCache = "TOPO_MAP_ZOOM_LEVEL_CACHE";
	public static final int TopoMapZoomLevelCacheDefaultValue = 11;
	public static final String MetGisLayerType = "METGIS_LAYER_TYPE";
	public static final String MetGisLayerProgressIndex = "METGIS_LAYER_PROGRESS_INDEX";

	public static final String ShapeID = "SHAPE_ID";
	public static final String ShapeOrder = "SHAPE_ORDER";
	public static final String ShapeRenderableID = "SHAPE_RENDERABLE_ID";
	public static final String SelectedShapeIDs = "SELECTED_SHAPE_IDS";

	/**
	 * BigInteger("0") parses to zero. Both invalid-ID constants equal BigInteger.ZERO by equals,
	 * though they are separate objects.
	 */
	public static final BigInteger InvalidShapeID = new BigInteger("0");
	public static final BigInteger InvalidShapeRenderableID = new BigInteger(
			"0");
	public static final String SelectedShapeIDsDefaultValue = InvalidShapeID.toString();
	public static final String ShapeCategory = "SHAPE_CATEGORY";

	public static final String CoverageWifiOnly = "COVERAGES_NETWORK_STREAMING_WIFI_ONLY";
	public static final boolean CoverageWifiOnlyDefaultValue = true;
	public static final String CoverageNetworkStreaming = "COVERAGES_NETWORK_STREAMING";
	public static final boolean CoverageNetworkStreamingDefaultValue = true;
	public static final String CoveragesDownloadLocation = "COVERAGES_DOWNLOAD_LOCATION";
	public static final String CoveragesDownloadLocationDefaultValue = "";
	public static final String CoveragesDownloadLocationAuto = "COVERAGES_DOWNLOAD_LOCATION_AUTO";
	public static final boolean CoveragesDownloadLocationAutoDefaultValue = true;

	public static final String TilesDownloadLocation = "TILES_DOWNLOAD_LOCATION";
	public static final String TilesDownloadLocationDefaultValue = "";
	public static final String TilesDownloadLocationAuto = "TILES_DOWNLOAD_LOCATION_AUTO";
	public static final boolean TilesDownloadLocationAutoDefaultValue = true;

	public static final StringPreference FileMD5SumOnline = new StringPreference("FILE_MD5_SUM_ONLINE", "");
	public static final StringPreference FileMD5SumLocal = new StringPreference("FILE_MD5_SUM_LOCAL", "");

	/**
	 * Long.MIN_VALUE is the default for the online size.
	 */
	public static final LongPreference FileSizeOnline = new LongPreference("FILE_SIZE_ONLINE",Long.MIN_VALUE);
	public static final LongPreference FileSizeOnlineLastCheck = new LongPreference("FILE_SIZE_ONLINE_LAST_CHECK",(long) 0);

	public static final String ShapeIDs = "SHAPE_IDS";

	public static final String UseLocationMocking = "USE_LOCATION_MAPPING";
	public static final boolean UseLocationMockingDefaultValue = false;

	public static final String CurrentCategory = "CURRENT_CATEGORY";

	public static final String LinkType = "LINK_TYPE";
	public static final String LinkTypeDefaultValue = "default";

	public static final String LoadHTTPInternally = "LOAD_HTTP_INTERNALLY";
	public static final boolean LoadHTTPInternallyDefaultValue = true;

	public static final String EnableZoom = "ENABLE_ZOOM";
	public static final boolean EnableZoomDefaultValue = true;

	public static final String Komoot = "KOMOOT";
	public static final boolean KomootDefaultValue = false;

	public static final String KomootUserID = "KOMOOT_USERID";
	public static final String KomootUserIDDefaultValue = "";
	public static final String KomootUsername = "KOMOOT_USERNAME_FOR_";
	public static final String KomootUsernameDefaultValue = "";

	public static final String ShowTestInstructionsOnStartup = "SHOW_TEST_INSTRUCTIONS_ON_STARTUP";
	public static final boolean ShowTestInstructionsOnStartupDefaultValue = true;

	public static final String ShowHintsViewOnStartup = "SHOW_HINTS_VIEW_ON_STARTUP";
	public static final boolean ShowHintsViewOnStartupDefaultValue = true;

	public final static String PreferencesSeparatorSuffix = "_SEPARATOR";

	public static final String DescriptionFilepathStringArray = "DESCRIPTION_FILEPATH_STRING_ARRAY";
	public static final String ScreenshotFilepathStringArray = "SCREENSHOT_FILEPATH_STRING_ARRAY";

	public final static String HasButton = "HAS_BUTTON";
	public final static String ForceActivity = "FORCE_ACTIVITY";
	public final static String ActiveClass = "ACTIVE_CLASS";
	public final static String EnableLayersStringArray = "ENABLE_LAYERS_STRING_ARRAY";

	public final static String ActivityTitle = "ACTIVITY_TITLE";

	public final static String TimerRunning = "TIMER_RUNNING";
	public final static String TimerElapsedTime = "TIMER_ELAPSED_TIME";
	public final static String TimerLastStartAt = "TIMER_LAST_START_AT";

	public final static String ShowUserPos = "SHOW_POS";
	public final static boolean ShowUserPosDefaultValue = true;
	public final static String ShowMapControls = "MAP_CONTROLS";
	public final static boolean ShowMapControlsDefaultValue = false;

	/**
	 * An int default of 0, autoboxed to Integer by the IntPreference constructor.
	 */
	public final static IntPreference CustomSelectionKeyCount = new IntPreference("CUSTOM_SELECTION_KEY_COUNT", 0);
	public final static StringPreference CustomSelectionKey = new StringPreference("CUSTOM_SELECTION_KEY", "");

	public final static StringPreference DownloadsCategory = new StringPreference("DOWNLOADS_CATEGORY", "html");
	public final static String SearchCategoryTours = "tours";
	public final static String SearchCategoryAccommodations = "accommodations";
	public final static String SearchCategoryVideos = "videos";
	public final static String DownloadsCategoryHTML = "html";

	public final static String PushNotificationLastId = "LAST_PUSHNOTIFICATION_ID";
	/**
	 * Numerically 1004 equals notificationId_pushNotification (1000) plus
	 * notificationId_pushNotificationCount (5) minus 1.
	 */
	public final static int PushNotificationLastIdDefaultValue = 1004;
	/**
	 * The ids 1, 2 and 1000 are distinct, so notifications posted with them do not replace one
	 * another.
	 */
	public final static int notificationId_tracking = 1;
	public final static int notificationId_multilivetracking = 2;
	public final static int notificationId_pushNotification = 1000;

	public final static String MultiLiveTrackingEnabled = "MULTI_LIVE_TRACKING_ENABLED";
	/**
	 * false until initialize sets it from the two multi-live-tracking resource flags.
	 */
	public static boolean MultiLiveTrackingEnabledDefaultValue;
	public final static String MultiLiveTrackingUpdateInterval = "MULTI_LIVE_TRACKING_UPDATE_INTERVAL";
	public final static long MultiLiveTrackingUpdateIntervalDefaultValue = 10;
	public final static String MultiLiveTrackingUserEnabled = "MULTI_LIVE_TRACKING_USER_ENABLED_";
	public final static boolean MultiLiveTrackingUserEnabledDefaultValue = false;
	public final static String MultiLiveTrackingGID = "MULTI_LIVE_TRACKING_GID";
	public final static String MultiLiveTrackingGroupEditMode = "MULTI_LIVE_TRACKING_GROUP_EDIT_MODE";
	public final static boolean MultiLiveTrackingGroupEditModeDefaultValue = false;
	public final static String MltUid = "MLT_UID";
	public final static long MltUidDefaultValue = 0L;

	public final static int notificationId_pushNotificationCount = 5;

	/**
	 * Together with REQUEST_TAKE_PHOTO (1), REQUEST_PICK_IMAGE (2) and REQUEST_CHOOSE_FILE (4),
	 * the codes declared here cover 1 through 13 with no repeats. A single result handler can
	 * therefore tell every request apart by its code.
	 */
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 3;
	public static final int REQUEST_TAKE_TRACK_PHOTO = 5;
	public static final int REQUEST_PICK_GPX_FILE = 6;
	public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATIONS = 7;
	public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 8;
	public static final int LOCATION_PERMISSION_REQUIRED_TO_START_TRACKING = 9;
	public static final int STORAGE_PERMISSION_REQUIRED_TO_IMPORT_GPX = 10;
	public static final int LOCATION_PERMISSION_REQUIRED_FOR_NAVIGATION_MODE = 11;
	public static final int LOCATION_PERMISSION_REQUIRED_BY_MARKETING_CLOUD_SDK = 12;
	public static final int PERMISSIONS_REQUESTED_FOR_DJI_SDK = 13;
	/**
	 * Not final, so the value can be reassigned at runtime.
	 */
	public static String PERMISSION_GRANTED = "PERMISSION_GRANTED";

	public static final IntPreference Position = new IntPreference("POSITION", 0);
	/**
	 * Hex literals 0x002 and 0x001 are plain 2 and 1.
	 */
	public static final int REQUEST_PICK_IMAGE = 0x002;
	public static final int REQUEST_TAKE_PHOTO = 0x001;
	public static final int REQUEST_CHOOSE_FILE = 4;

	public static final String DontShowRegionSelectionTutorialDialog = "DONT_SHOW_REGION_SELECTION_TUTORIAL_DIALOG";
	public static final String DontShowGPXImportDialog = "DONT_SHOW_GPX_IMPORT_TUTORIAL_DIALOG";
	public static String RequestTakePhotoFilepath = "REQUEST_TAKE_PHOTO_FILEPATH";

	public static final String StateCurrentTab = "CURRENT_TAB_STATE";
	public static final String StateExpandableListView = "EXPANDABLE_LISTVIEW_STATE";

	public static final String SingleTab = "SINGLE_TAB";
	public static final boolean SingleTabDefaultValue = false;
	
	public static final String AllowGATracking = "ALLOW_GOOGLE_ANALYTICS_TRACKING";
	/**
	 * false until initialize copies R.bool.ga_enabled.
	 */
	public static boolean AllowGATrackingDefaultValue;

	public static final String GcmRegistrationComplete = "GCM_REGISTRATION_COMPLETE";
	public static final String GcmSentTokenToServer = "GCM_SENT_TOKEN_TO_SERVER";
	public static final boolean GcmSentTokenToServerDefaultValue = false;

	public static final String LastRunSessionID = "LAST_RUN_SESSION_ID";

	public static final String SOSMode = "SOS_MODE";
	public static final boolean SOSModeDefaultValue = false;

	public static final boolean PhoneToCameraModeDefaultValue = false;

	public final static String ShowCompass = "SHOW_COMPASS";
	public final static boolean ShowCompassDefaultValue = true;
	
	public final static String ShowDisclaimer = "SHOW_DISCLAIMER";
	public final static boolean ShowDisclaimerDefaultValue = true;
	public final static String ShowPrivacyPolicyOnStartup = "SHOW_PRIVACY_POLICY_ON_STARTUP";
	public final static boolean ShowPrivacyPolicyOnStartupDefaultValue = true;
	
	public final static String RenderMLTTracks = "RENDER_MLT_TRACKS";
	public final static boolean RenderMLTTracksDefaultValue = true;
	
	public final static String RenderOwnTracks = "RENDER_OWN_TRACKS";
	public final static boolean RenderOwnTracksDefaultValue = true;
	
	public final static String RenderGPXTracks = "RENDER_GPX_TRACKS";
	public final static boolean RenderGPXTracksDefaultValue = true;
	
	public final static String AcceptEverySingleSample = "ACCEPT_EVERY_SINGLE_SAMPLE";
	/**
	 * false until initialize copies R.bool.accept_all_location_samples.
	 */
	public static boolean AcceptEverySingleSampleDefaultValue;
	
	public final static String GPSEnergySavingMode = "GPS_ENERGY_SAVING_MODE";
	public final static boolean GPSEnergySavingModeDefaultValue = false;

	public static final String GPSPresetTrekking = "trekking";
	public static final String GPSPresetMTB = "mtb";
	public static final String GPSPresetEnergySaving = "energy_saving";
	public static final String GPSPresetExpertMode = "expert_mode";
	public static final String MinSampleIntervalPreset = "MINIMUM_SAMPLE_INTERVAL_PRESET";
	/**
	 * Resolves to "trekking". GPSPresetTrekking is declared above, so it is already set when this
	 * initializer runs.
	 */
	public static final String MinSampleIntervalPresetDefaultValue = GPSPresetTrekking;
	public static final String MinSampleDistance = "MINIMUM_SAMPLE_DISTANCE";
	public static final int MinSampleDistanceDefaultValue = 4;
	
	public static final String FollowUserPosNavigation = "FOLLOW_USER_POS_NAVIGATION";
	public static final boolean FollowUserPosNavigationDefaultValue = false;

	public static final String LengthUnit = "lengthUnit";
	
	public static final String currTrackingPaused = "CURRENT_TRACKING_PAUSED";
	/**
	 * Calls TrackManagerAPI during class loading, and the int result is autoboxed to Integer. The
	 * field is not final and can be reassigned.
	 */
	public static IntPreference currTrackId = new IntPreference("CURRENT_TRACK_ID", TrackManagerAPI.getInvalidTrackId());

	public static final String RoutingPointStartLat = "ROUTING_POINT_START_LAT";
	public static final String RoutingPointStartLon = "ROUTING_POINT_START_LON";
	public static final String RoutingPointIntermediateLat = "ROUTING_POINT_INTERMEDIATE_LAT";
	public static final String RoutingPointIntermediateLon = "ROUTING_POINT_INTERMEDIATE_LON";
	public static final String RoutingPointTargetLat = "ROUTING_POINT_TARGET_LAT";
	public static final String RoutingPointTargetLon = "ROUTING_POINT_TARGET_LON";
	/**
	 * Three consecutive ids, 100, 101 and 102, for start, target and intermediate.
	 */
	public static final int RoutingPointMarkerIDStart = 100;
	public static final int RoutingPointMarkerIDTarget = 101;
	public static final int RoutingPointMarkerIDIntermediate = 102;
	
	public static final String RoutingStarted = "ROUTING_STARTED";
		
	public static final String ShowDownloadCoverageNowAlert = "SHOW_DOWNLOAD_COVERAGE_NOW_ALERT";
	
	public static final String ColorUserTrackingTrack = "COLOR_USER_TRACKING_TRACK";
	public static final String ColorSharedTrack = "COLOR_SHARED_TRACK";
	public static final String ColorCurrentlyRecordingTrack = "COLOR_CURRENTLY_RECORDING_TRACK";
	public static final String ColorGPXImportTrack = "COLOR_GPXIMPORT_TRACK";



	/**
	 * These raw getters pass straight to SharedPreferences. If the key holds a value of another
	 * type, ClassCastException propagates here, while the typed get overloads below return the
	 * default instead.
	 */
	public static boolean getBooleanPreference(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * If the key is absent, the given default is returned unchanged.
	 */
	public static int getIntPreference(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Same contract as getIntPreference, for long values.
	 */
	public static long getLongPreference(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}

	/**
	 * Same contract as getIntPreference, for float values.
	 */
	public static float getFloatPreference(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	/**
	 * Returns defaultValue, which may be null, when the key is absent.
	 */
	public static String getStringPreference(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Returns null when the key is absent, so callers must check before using the result.
	 */
	public static String getStringPreference(String key) {
		return prefs.getString(key, null);
	}

	// TODO the following can be a problem if there are two different variables,
	// e.g. Boolean and
	// String, with the same name/key! A better solution is to check for each
	// function if the key is valid.

	public static void putBooleanPreference(String key, boolean value) {
		// Each put opens a fresh Editor and commits one entry with apply(). apply() updates the
		// in-memory map at once and writes to disk asynchronously, with no result reported. A
		// value of a different type already under the key is replaced.
		prefs.edit().putBoolean(key, value).apply();
	}

	public static void putIntPreference(String key, int value) {
		// Same single-entry apply pattern as putBooleanPreference.
		prefs.edit().putInt(key, value).apply();
	}

	public static void putLongPreference(String key, long value) {
		// Same single-entry apply pattern, for a long value.
		prefs.edit().putLong(key, value).apply();
	}

	public static void putFloatPreference(String key, float value) {
		// Same single-entry apply pattern, for a float value.
		prefs.edit().putFloat(key, value).apply();
	}

	public static void putStringPreference(String key, String value) {
		// Same single-entry apply pattern, for a String value.
		prefs.edit().putString(key, value).apply();
	}



    /**
     * Returns the stored string, or key.defaultValue when the key is absent. If another type is
     * stored under the key, SharedPreferences throws ClassCastException, and that is also turned
     * into the default.
     */
    public static String get(StringPreference key) {
        try {
            return prefs.getString(key.key, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }
    /**
     * The effective key is key.key + "_" + subKey. For example, LoginToken with subKey "eu" reads
     * "LOGIN_TOKEN_eu". A null subKey becomes the text "null" through string concatenation.
     */
    public static String get(StringPreference key, String subKey) {
        try {
            return prefs.getString(key.key+"_"+subKey, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }

    /**
     * Writes under the bare key. The subKey variant below writes a separate entry, so the two
     * never overwrite each other.
     */
    public static void put(StringPreference key, String value) {
        prefs.edit().putString(key.key, value).apply();
    }

    /**
     * Builds the same composite key as get(StringPreference, String), so a value written here is
     * read back with that overload and the same subKey.
     */
    public static void put(StringPreference key, String subKey, String value) {
        prefs.edit().putString(key.key+"_"+subKey, value).apply();
    }

    /**
     * key.defaultValue is a Boolean that is unboxed on return. With AskForRating or
     * TopoMapShapesOverlay before initialize, key itself is null and key.key throws.
     */
    public static boolean get(PreferenceKeys.BoolPreference key) {
        try {
            return prefs.getBoolean(key.key, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }
    /**
     * Composite key as in the String variant. For example, FromMapView with subKey "a" reads
     * "FROM_MAP_VIEW_a". A type mismatch yields the default.
     */
    public static boolean get(PreferenceKeys.BoolPreference key, String subKey) {
        try {
            return prefs.getBoolean(key.key+"_"+subKey, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }

    /**
     * Always writes a boolean, even if an entry of another type existed. Later typed reads of the
     * old type then fall back to their default.
     */
    public static void put(PreferenceKeys.BoolPreference key, boolean value) {
        prefs.edit().putBoolean(key.key, value).apply();
    }
    /**
     * Writes key.key + "_" + subKey, matching get(BoolPreference, String).
     */
    public static void put(PreferenceKeys.BoolPreference key, String subKey, boolean value) {
        prefs.edit().putBoolean(key.key+"_"+subKey, value).apply();
    }

    /**
     * Returns the stored int, or the default if the key is absent or holds another type. For
     * example, a long stored under the same name gives the default.
     */
    public static int get(PreferenceKeys.IntPreference key) {
        try {
            return prefs.getInt(key.key, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }
    /**
     * Composite key key.key + "_" + subKey. For example, Position with subKey "list" reads
     * "POSITION_list", and the default is 0.
     */
    public static int get(PreferenceKeys.IntPreference key, String subKey) {
        try {
            return prefs.getInt(key.key+"_"+subKey, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }

    /**
     * Same single-entry apply write, for an int value.
     */
    public static void put(PreferenceKeys.IntPreference key, int value) {
        prefs.edit().putInt(key.key, value).apply();
    }

    /**
     * Writes under the same composite key that get(IntPreference, String) reads.
     */
    public static void put(PreferenceKeys.IntPreference key, String subKey, int value) {
        prefs.edit().putInt(key.key+"_"+subKey, value).apply();
    }

    /**
     * Returns the stored float, or the default if the key is absent or holds another type.
     */
    public static float get(PreferenceKeys.FloatPreference key) {
        try {
            return prefs.getFloat(key.key, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }
    /**
     * Composite-key float read, falling back to the default just as the other typed readers do.
     */
    public static float get(PreferenceKeys.FloatPreference key, String subKey) {
        try {
            return prefs.getFloat(key.key+"_"+subKey, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }

    /**
     * Same single-entry apply write, for a float value.
     */
    public static void put(PreferenceKeys.FloatPreference key, float value) {
        prefs.edit().putFloat(key.key, value).apply();
    }

    /**
     * Writes under the same composite key that get(FloatPreference, String) reads.
     */
    public static void put(PreferenceKeys.FloatPreference key, String subKey, float value) {
        prefs.edit().putFloat(key.key+"_"+subKey, value).apply();
    }

    /**
     * Returns the stored long, or the default. An int stored under the same name counts as another
     * type and gives the default.
     */
    public static long get(PreferenceKeys.LongPreference key) {
        try {
            return prefs.getLong(key.key, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }
    /**
     * Composite key key.key + "_" + subKey. For example, FileSizeOnline with subKey "x" reads
     * "FILE_SIZE_ONLINE_x" and defaults to Long.MIN_VALUE.
     */
    public static long get(PreferenceKeys.LongPreference key, String subKey) {
        try {
            return prefs.getLong(key.key+"_"+subKey, key.defaultValue);
        }catch (ClassCastException ex){
            return key.defaultValue;
        }
    }

    /**
     * Same single-entry apply write, for a long value.
     */
    public static void put(PreferenceKeys.LongPreference key, long value) {
        prefs.edit().putLong(key.key, value).apply();
    }
    /**
     * Writes under the same composite key that get(LongPreference, String) reads.
     */
    public static void put(PreferenceKeys.LongPreference key, String subKey, long value) {
        prefs.edit().putLong(key.key+"_"+subKey, value).apply();
    }


    /**
     * Takes the raw Preference type, so every typed subclass is accepted. Only the bare key is
     * deleted, and subKey entries stay. Removing an absent key changes nothing.
     */
    public static void remove(PreferenceKeys.Preference key) {
        prefs.edit().remove(key.key).apply();
    }

    /**
     * Deletes only the entry for this one subKey, built as key.key + "_" + subKey, and leaves the
     * bare key and other subKeys intact.
     */
    public static void remove(PreferenceKeys.Preference key, String subKey) {
        prefs.edit().remove(key.key+"_"+subKey).apply();
    }
    /**
     * Deletes an entry by plain String key, for settings kept as String constants and not as
     * Preference objects.
     */
    public static void remove(String key){
        prefs.edit().remove(key).apply();
    }
}
