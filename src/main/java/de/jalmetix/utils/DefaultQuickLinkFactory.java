/*
 * Turns a quick-link action string into an Android Intent for the screen it names, after checking
 * that the app's current feature level allows it. The level check uses two parallel pairs of lists
 * in Config: action names, plus an optional per-action sub-value that must match the link data.
 * generateIntent strips any prefix from the action and swaps blocked actions for the implicit
 * purchase action. It then picks a target activity in one long chain of string comparisons and
 * fills a Bundle with extras. Last, it copies those extras onto the intent and adds a default
 * title and link type.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.mapbox.mapboxsdk.geometry.LatLng;

import de.jalmetix.main.ActivitySubscriptions;
import de.jalmetix.main.BerchtesgadenEvents;
import de.jalmetix.main.Downloads;
import de.jalmetix.main.EntryActivity;
import de.jalmetix.main.MultiLiveTracking;
import de.jalmetix.main.MultiLiveTrackingGroup;
import de.jalmetix.main.MultiLiveTrackingNoCommunity;
import de.jalmetix.main.PagerWebview;
import de.jalmetix.main.PathConditions;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMCoverages;
import de.jalmetix.main.RMDynamicRegion;
import de.jalmetix.main.RMFriendTracker;
import de.jalmetix.main.RMMainMenu;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMMyProfileEditData;
import de.jalmetix.main.RMMyTourBook;
import de.jalmetix.main.RMPreferenceFragmentActivity;
import de.jalmetix.main.RMPurchase;
import de.jalmetix.main.RMRegionOverview;
import de.jalmetix.main.RMRegionSelectionHost;
import de.jalmetix.main.RMRegionSelectionSimple;
import de.jalmetix.main.RMResultListHost;
import de.jalmetix.main.RMRootView;
import de.jalmetix.main.RMSearch;
import de.jalmetix.main.RMSearchActivity;
import de.jalmetix.main.RMSkiAmadeHighlights;
import de.jalmetix.main.RMSkiAmadeLogin;
import de.jalmetix.main.RMSkiAmadeMyProfile;
import de.jalmetix.main.RMSkiAmadeWeatherWeather;
import de.jalmetix.main.RMTopoMap;
import de.jalmetix.main.RMTourSuggestions;
import de.jalmetix.main.RMWebCamView;
import de.jalmetix.main.RMWebView;
import de.jalmetix.main.RMWebcam;
import de.jalmetix.main.SelectToursType;
import de.jalmetix.main.ShareActivity;
import de.jalmetix.main.TopoCoveragesPurchase;
import de.jalmetix.main.XLContentLogin;
import de.jalmetix.main.XLContentRegistration;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TerrainCoordinates;
import de.jalmetix.tracker.RMMyTracksHost;
import de.jalmetix.tracker.RMTrackDetailsV2;
import de.jalmetix.tracker.RMTracking;

import java.util.Locale;

/**
 * Has only static members. The quick-link action and addition constants it compares against are
 * read from QuickLinkFactory, and the feature lists are read from Config.
 */
public class DefaultQuickLinkFactory {

    /**
     * Log tag for this class.
     */
    public static final String TAG = "DefaultQuickLinkFactory";


    /**
     * Returns the lowest activation level needed for the action. SEMI_FEATURE_ACTIONS_SUB and
     * FULL_FEATURE_ACTIONS_SUB line up by index with their action lists. The semi list is checked
     * first, so an action listed in both gets SEMI whenever its semi entry matches. indexOf finds
     * only the first occurrence, so a second entry for the same action is never looked at. Actions
     * found in neither list, or whose sub-value does not match, need NONE.
     */
    public static ScarpedApp.FeatureActivationLevel requiresFeatureActivationLevel(String action, String actionData) {
        int ccn = Config.SEMI_FEATURE_ACTIONS.indexOf(action);
        if(ccn >= 0) {
            // If the sub list is shorter than the action list, the action has no sub-value and
            // matches any link data. For example, an action at index 3 with only 2 sub entries is
            // SEMI for any data.
            if(Config.SEMI_FEATURE_ACTIONS_SUB.size() <= ccn) return ScarpedApp.FeatureActivationLevel.SEMI;
            String sub = Config.SEMI_FEATURE_ACTIONS_SUB.get(ccn);
            // A "*" sub-value matches any link data. Otherwise the link data must equal the
            // sub-value exactly, so null link data only matches "*".
            if(sub.equals("*") || sub.equals(actionData)) return ScarpedApp.FeatureActivationLevel.SEMI;
        }

        ccn = Config.FULL_FEATURE_ACTIONS.indexOf(action);
        if(ccn >= 0) {
            // Same rule as the semi branch: with no sub entry at this index, the action needs FULL
            // for any data.
            if(Config.FULL_FEATURE_ACTIONS_SUB.size() <= ccn) return ScarpedApp.FeatureActivationLevel.FULL;
            String sub = Config.FULL_FEATURE_ACTIONS_SUB.get(ccn);
            if(sub.equals("*") || sub.equals(actionData)) return ScarpedApp.FeatureActivationLevel.FULL;
        }


        return ScarpedApp.FeatureActivationLevel.NONE;
    }


    /**
     * Decides whether the current activation state allows the action. Full activation allows
     * everything. An action that needs NONE is always allowed. An action that needs SEMI is
     * allowed only when semi features are active. An action that needs FULL is refused unless full
     * features are active.
     */
    public static boolean mayPerformAction(String action, String actionData) {
        boolean fullFeaturesActivated = ScarpedApp.getInstance().fullFeaturesActivated();

        // The level lookup is skipped when full features are active, since no level can be above
        // FULL.
        if(fullFeaturesActivated) return true;

        ScarpedApp.FeatureActivationLevel required = requiresFeatureActivationLevel(action, actionData);
        if(required == ScarpedApp.FeatureActivationLevel.NONE) return true;


        if(ScarpedApp.getInstance().semiFeaturesActivated()) {
            if(required == ScarpedApp.FeatureActivationLevel.SEMI) return true;
        }

        return false;
    }

    /**
     * Builds the intent for one quick link. It returns null for an empty action, for branches that
     * act directly instead of opening a screen, and when a class looked up by reflection is
     * missing. The caller's Bundle, if given, is changed in place and becomes the source of every
     * extra. Two branches call this method again to reuse another branch's setup.
     */
    public static Intent generateIntent(String action, String title, String linkdata, Bundle b) {

        // Set to an empty title so the defaulting step at the end can call isEmpty without a null
        // check.
        if (title == null) {
            title = "";
        }

        // Keeps only the text after the first colon, so "ql:Search" becomes "Search". With no
        // colon, indexOf gives -1 and the whole string is kept.
        String qls = action.substring(action.indexOf(":") + 1);

        // The check uses the stripped action. A blocked action is replaced here by the implicit
        // purchase action, so the purchase branch runs instead and marks the screen with
        // FEATURE_NOT_IN_DEMO. The link type added at the end then names the purchase action.
        if (!mayPerformAction(qls, linkdata)) {
            qls = QuickLinkFactory.IntentActionPurchasesImplicit;
        }

        // start any activity?
        if (qls.length() != 0) {

            // The application context, not an activity, builds every explicit intent below.
            ScarpedApp as = ScarpedApp.getInstance();
            final Context context = as.getApplicationContext();
            Intent result = null;
            if (b == null) {
                b = new Bundle();
            }

            // The language code of the default locale, such as "de", picks the localized copy of
            // bundled HTML files.
            String lang_id = Locale.getDefault().getLanguage();

            if (qls.equals(QuickLinkFactory.IntentActionMore)) {
                // html
                result = new Intent(context, RMWebView.class);
                // The path is built first and then swapped for the best localized variant for
                // lang_id that the internationalization API finds.
                String absolute_filename = ScarpedApp.getInstance().getPersistentsPath() + "/html/apps.html";
                absolute_filename = ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(absolute_filename, lang_id);
                b.putString("URL", "file://" + absolute_filename);

            } else if (qls.equals(QuickLinkFactory.IntentActionMapDownload)) {
                result = new Intent(context, RMRegionSelectionHost.class);
                b.putBoolean("FORCE_ACTIVITY", true);
            } else if (qls.equals(QuickLinkFactory.IntentActionHTMLView) || qls.equals(QuickLinkFactory.IntentActionHTMLViewInternal)) {
                result = new Intent(context, RMWebView.class);
                b.putString("URL", linkdata);

                // The same web screen serves both HTML actions. Only the internal variant asks for
                // http pages to load inside the app.
                b.putBoolean("LOAD_HTTP_INTERNALLY", qls.equals(QuickLinkFactory.IntentActionHTMLViewInternal));
            } else if (qls.equals(QuickLinkFactory.IntentActionHTMLPagerView)) {
                result = new Intent(context, PagerWebview.class);
                b.putString("HTML_PAGER_BASENAME", linkdata);
            } else if (qls.equals(QuickLinkFactory.IntentActionEntry)) {
                result = new Intent(context, EntryActivity.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionWeather)) {
                result = new Intent(context, RMWebView.class);
                b.putString("URL", "https://www.alpenverein.de/DAV-Services/Bergwetter/");
                b.putBoolean("LOAD_HTTP_INTERNALLY", true);
            } else if (qls.equals(QuickLinkFactory.IntentActionWeatherInternal)) {
                result = new Intent(context, RMSkiAmadeWeatherWeather.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionWebcamList) || qls.equals(QuickLinkFactory.IntentActionWeatherList)) {
                result = new Intent(context, RMWebcam.class);
                b.putString("linkData", linkdata);
            } else if (qls.equals(QuickLinkFactory.IntentActionWebcam)) {
                result = new Intent(context, RMWebCamView.class);
                b.putString("URL", linkdata);
            } else if (
                    qls.equals(QuickLinkFactory.IntentActionPurchases) ||
                            qls.equals(QuickLinkFactory.IntentActionPurchasesImplicit) /* there is a sub-action to be performed after user agrees to buy */
                    ) {
                // Config decides between the subscription screen and the one-time purchase screen.
                // Both the explicit and the implicit purchase actions come here.
                if (Config.INAPP_PURCHASES_USE_SUBSCRIPTIONS) {
                    result = new Intent(context, ActivitySubscriptions.class);
                } else {
                    result = new Intent(context, RMPurchase.class);
                }

                // Only the implicit action, set above when an action was blocked, flags that the
                // purchase screen was opened by a feature that is not available.
                if (qls.equals(QuickLinkFactory.IntentActionPurchasesImplicit)) {
                    b.putBoolean("FEATURE_NOT_IN_DEMO", true);
                }

            } else if (qls.equals(QuickLinkFactory.IntentActionMLT)) {
                // Community mode opens the 3D tracking screen. Otherwise the screen without
                // community features opens, with no 3D flag.
                if (as.getScarpedApp().getTrackManagerAPI().isMultiLiveTrackingCommunityMode()) {
                    result = new Intent(context, MultiLiveTracking.class);
                    b.putBoolean("MAP_VIEW_IN_3D", true);
                } else {
                    result = new Intent(context, MultiLiveTrackingNoCommunity.class);
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionMLTGroup)) {
                // Opening a group and creating one lead to the same screen with no extra to tell
                // them apart.
                result = new Intent(context, MultiLiveTrackingGroup.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionMLTGroupCreate)) {
                result = new Intent(context, MultiLiveTrackingGroup.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionOSM)) {
                // The topo map class is looked up by name. If it is missing, result stays null,
                // the extras below are still written to the bundle, and the method returns null.
                try {
                    result = new Intent(context, Class.forName("de.jalmetix.main.RMTopoMap"));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    result = null;
                }

                // Tiles-grid mode flies the camera to the grid origin at the grid's starting zoom.
                if (QuickLinkFactory.IntentAdditionTilesGrid.equals(linkdata)) {
                    b.putBoolean("TOPOMAP_TILES_GRID_MODE", true);
                    double lat = RMTopoGridOverlayManager.Companion.getOrigin().getLatitude();
                    double lon = RMTopoGridOverlayManager.Companion.getOrigin().getLongitude();
                    b.putParcelable("FLYTO_POSITION", new LatLng(lat, lon));
                    b.putFloat("FLYTO_POSITION_ZOOM", RMTopoGridOverlayManager.Companion.getGridInitialZoomLevel());
                }

                else if (QuickLinkFactory.IntentActionRouting.equals(linkdata)) {
                    // Link data equal to the routing action opens the routing overlay together
                    // with its instructions dialog.
                    b.putBoolean("TOPOMAP_ROUTING_OVERLAY", true);
                    b.putBoolean("TOPOMAP_ROUTING_SHOW_INSTRUCTIONS_DIALOG", true);
                } else {
                    // center camera on active dynamic region if there is one and position is not cached
                    final DynamicRegionsAPI api = as.getScarpedApp().getDynamicRegionsAPI();
                    long region = api.getActiveRegion();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The camera moves to the active region only when a region is active and the
                    // preference cache holds no saved map position. An empty string counts as no
                    // cache, so a saved position always wins.
                    if (region != DynamicRegionsAPI.getInvalidRegionIndex() &&
                            prefs.getString("TOPO_MAP_POSITION_CACHE", "").equals("")) {
                        final TerrainCoordinates coords = api.getCameraCoordinates(region);
                        b.putParcelable("FLYTO_POSITION", new LatLng(coords.getGeodCoord().getLat(), coords.getGeodCoord().getLon()));
                        // The zoom is log2(4E7 / height). For example, a height of 10000 gives
                        // log2(4000), about 11.97.
                        b.putFloat("FLYTO_POSITION_ZOOM", (float) (Math.log(4E7 / coords.getHeight()) / Math.log(2)));
                    }

                    // add QuickLink flags
                    if (QuickLinkFactory.IntentAdditionMetgis.equals(linkdata)) {
                        // These flags go in the same branch as the region centering, so the map
                        // can get both a fly-to position and a mode.
                        b.putBoolean("TOPOMAP_METGIS_MODE", true);
                    } else if (QuickLinkFactory.IntentAdditionSelectFlightZone.equals(linkdata)) {
                        b.putBoolean(PreferenceKeys.FlightZoneSelection.key, true);
                    }
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionRouting)) {
                result = new Intent(context, RMMapView.class);
                // This branch sets the flag on the intent directly. The bundle copy at the end
                // also adds its extras to this intent.
                result.putExtra(PreferenceKeys.MapViewRoutingMode.key, true);
            } else if (qls.equals(QuickLinkFactory.IntentActionOSMRegionSelection)) {
                // Reuses the map branch by calling this method again with empty title and data and
                // the same bundle. That nested call runs the permission check for the map action
                // itself, so it can return a purchase intent. If it returns null, this method
                // returns null as well.
                result = generateIntent(QuickLinkFactory.IntentActionOSM, "", "", b);
                b.putBoolean("SHOW_REGION_SELECTION_OVERLAY", true);
                // Calls isEmpty on the link data without a null check. An empty value leaves any
                // category already in the bundle untouched.
                if (!linkdata.isEmpty())
                    b.putString("CURRENT_CATEGORY", linkdata);
            } else if (qls.equals(QuickLinkFactory.IntentActionRootMenu)) {
                result = new Intent(context, RMRootView.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionMainMenu)) {
                result = new Intent(context, RMMainMenu.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionRegionOverview)) {
                result = new Intent(context, RMRegionOverview.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionLoginActivity)) {
                result = new Intent(context, RMSkiAmadeLogin.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionSkiAmadeMyProfile)) {
                result = new Intent(context, RMSkiAmadeMyProfile.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionSkiAmadeMyProfileEditData)) {
                result = new Intent(context, RMMyProfileEditData.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionSkiAmadeHighlights)) {
                result = new Intent(context, RMSkiAmadeHighlights.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionFriendTracker)) {
                // The friend tracker needs a login. Without one, a message is shown and result
                // stays null, so the caller gets null.
                if (SkiAmadeUtils.loggedIn()) {
                    result = new Intent(context, RMFriendTracker.class);
                } else {
                    CommonUtils.presentMessage(
                            CommonUtils.translateString("NotLoggedIn"),
                            CommonUtils.translateString("login_required_friendtracker_message")
                    );
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionTrackManager) || qls.equals(QuickLinkFactory.IntentActionToursKomoot)) {
                result = new Intent(context, RMMyTracksHost.class);

                // The extra is set either for the dedicated tours action or for the track manager
                // action when its link data names that addition.
                if (linkdata.equals(QuickLinkFactory.IntentAdditionKomoot) || qls.equals(QuickLinkFactory.IntentActionToursKomoot))
                    b.putBoolean("KOMOOT", true);
            } else if (qls.equals(QuickLinkFactory.IntentActionSearch)) {
                // Queries Google Play Services availability before opening the search screen. The
                // target is the same search activity either way.
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                api.isGooglePlayServicesAvailable(ScarpedApp.getInstance());
                result = new Intent(context, RMSearchActivity.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionCategorySearch) || qls.equals(QuickLinkFactory.IntentActionCategorySearchSingleTab) || qls.equals(QuickLinkFactory.IntentActionToursInternal)) {
                // The internal tours action with no data falls back to the default tours addition.
                // The other two actions here expect non-null link data, because of the replaceAll
                // and split calls below.
                if ((linkdata == null || linkdata.isEmpty()) && qls.equals(QuickLinkFactory.IntentActionToursInternal)) {
                    linkdata = QuickLinkFactory.IntentAdditionTours;
                }

                // special subpage for searching things?
                String category;
                ShapeDatabaseAPI api = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
                // Link data has the form "category:class:order". Removing everything from the
                // first colon onward keeps the category, so "tours:hike:name" gives "tours".
                category = linkdata.replaceAll(":.*", "");
                StringArray classes = api.listClassesInCategory(category);
                FilterExpression filter = null;
                // Builds one filter that ORs a class-name test for each class in the category.
                // With classes A, B and C this gives A OR B OR C. With no classes the filter stays
                // null, and that null is what gets stored.
                for (int i = 0; i < classes.size(); i++) {
                    if (i == 0) {
                        filter = api.filterByClassNameEquals(classes.get(i));
                    } else {
                        filter = filter.FilterOr(api.filterByClassNameEquals(classes.get(i)));
                    }
                }
                // Exactly one class with exactly one searchable attribute opens the simple search
                // dialog. Any other case stores the filter on the app instance and opens the
                // result list.
                if (classes.size() == 1 && api.listSearchableClassAttributes(classes.get(0)).size() == 1) {
                    // bring up simple search dialog
                    result = new Intent(context, RMSearch.class);
                } else {
                    ScarpedApp.getInstance().setFilterExpression(filter);
                    result = new Intent(context, RMResultListHost.class);
                }
                b.putString("CURRENT_CATEGORY", category);

                // active class given?
                String[] catList = linkdata.split(":");
                // For "tours:hike:name" this sets ACTIVE_CLASS to "hike" and SHAPE_ORDER to
                // "name". With no colon, only the category keys are set.
                if (catList.length >= 2) {
                    b.putString("ACTIVE_CLASS", catList[1]);
                    if (catList.length >= 3) {
                        b.putString("SHAPE_ORDER", catList[2]);
                    }
                }

                b.putString("SHAPE_CATEGORY", category);
                if (qls.equals(QuickLinkFactory.IntentActionCategorySearchSingleTab)) {
                    b.putBoolean("SINGLE_TAB", true);
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionTourSuggestions)) {
                // special subpage for searching things?
                String category, linkdatax = QuickLinkFactory.IntentAdditionTours;
                ShapeDatabaseAPI api = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
                category = linkdatax.replaceAll(":.*", "");
                StringArray classes = api.listClassesInCategory(category);
                FilterExpression filter = null;
                for (int i = 0; i < classes.size(); i++) {
                    if (i == 0) {
                        filter = api.filterByClassNameEquals(classes.get(i));
                    } else {
                        filter = filter.FilterOr(api.filterByClassNameEquals(classes.get(i)));
                    }
                }

                // The filter for the tours category is still stored on the app instance in the
                // list case, even though the last assignment in this branch fixes the target
                // screen.
                if (classes.size() == 1 && api.listSearchableClassAttributes(classes.get(0)).size() == 1) {
                    // bring up simple search dialog
                    result = new Intent(context, RMSearch.class);
                } else {
                    ScarpedApp.getInstance().setFilterExpression(filter);
                    result = new Intent(context, RMResultListHost.class);
                }
                b.putString("CURRENT_CATEGORY", category);

                // active class given?
                String[] catList = linkdatax.split(":");
                if (catList.length >= 2) {
                    b.putString("ACTIVE_CLASS", catList[1]);
                    if (catList.length >= 3) {
                        b.putString("SHAPE_ORDER", catList[2]);
                    }
                }

                b.putString("SHAPE_CATEGORY", category);
                if (qls.equals(QuickLinkFactory.IntentActionCategorySearchSingleTab)) {
                    b.putBoolean("SINGLE_TAB", true);
                }
                // This assignment decides the screen for this action. The category keys put in the
                // bundle above still travel with it.
                result = new Intent(context, RMTourSuggestions.class);

            } else if (qls.equals(QuickLinkFactory.IntentActionOutdoor)) {
                // An implicit view intent built from the link data as a URI, so the system picks
                // which app handles it.
                result = new Intent(Intent.ACTION_VIEW, Uri.parse(linkdata));
            } else if (qls.equals(QuickLinkFactory.IntentActionMapView) || qls.equals(QuickLinkFactory.IntentAction2DView) || qls.equals(QuickLinkFactory.IntentAction3DView) || qls.equals(QuickLinkFactory.IntentActionVirtualPanorama) || qls.equals(QuickLinkFactory.IntentActionSOS)) {
                result = new Intent(context, RMMapView.class);
                // Virtual panorama, or the phone-to-camera link data on any of these actions,
                // forces 3D together with phone-to-camera mode. In that case the SOS and 2D/3D
                // choices below are skipped.
                if (linkdata.equals(QuickLinkFactory.IntentAdditionPhoneToCamera) || qls.equals(QuickLinkFactory.IntentActionVirtualPanorama)) {
                    b.putBoolean("MAP_VIEW_IN_3D", true);
                    b.putBoolean("PHONE_TO_CAMERA_MODE", true);

                } else {
                    // SOS always uses 3D. The plain map action sets no 3D flag at all, so the map
                    // view keeps its own default.
                    if (qls.equals(QuickLinkFactory.IntentActionSOS)) {
                        b.putBoolean("MAP_VIEW_IN_3D", true);
                        b.putBoolean("SOS_MODE", true);
                    } else if (qls.equals(QuickLinkFactory.IntentAction3DView)) {
                        b.putBoolean("MAP_VIEW_IN_3D", true);
                    } else if (qls.equals(QuickLinkFactory.IntentAction2DView)) {
                        b.putBoolean("MAP_VIEW_IN_3D", false);
                    }
                }

                // add QuickLink flags
                if (QuickLinkFactory.IntentAdditionRouting.equals(linkdata)) {
                    // Routing mode here comes from the link data, on top of whatever view mode was
                    // chosen above.
                    b.putBoolean(PreferenceKeys.MapViewRoutingMode.key, true);
                }

            } else if (qls.equals(QuickLinkFactory.IntentActionGPXImport)) {
                result = new Intent(context, RMMyTracksHost.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionSortAlphanum) || qls.equals(QuickLinkFactory.IntentActionSortDistance)) {
                // does not work here, no intent is created
            } else if (qls.equals(QuickLinkFactory.IntentActionXLContentLogin)) {
                // When an activity is in the foreground, the login dialog opens there and result
                // stays null. Only without a foreground activity is a login screen intent
                // returned.
                if (RMActivity.getForegroundActivity() != null) {
                    RMActivity.getForegroundActivity().showLoginDialog(false);
                } else {
                    // fallback
                    result = new Intent(context, XLContentLogin.class);
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionXLContentRegistration)) {
                result = new Intent(context, XLContentRegistration.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionCommunity) || qls.equals(QuickLinkFactory.IntentActionLogout)) {
                result = new Intent(context, XLContentLogin.class);

                // The logout action reuses the community login screen and adds the LOGOUT flag.
                if (qls.equals(QuickLinkFactory.IntentActionLogout)) {
                    b.putBoolean("LOGOUT", true);
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionCommunityWeb)) {
                Intent webIntent = new Intent(context, RMWebView.class);
                // The URL goes into the shared bundle, not onto webIntent.
                b.putString("URL", XLContentUtils.getHost() + "/de/anmelden");
                // The login dialog opens only when the user is not logged in, a connection exists
                // and an activity is in the foreground. In every other case the web screen intent
                // is returned.
                if (!XLContentUtils.loggedIn() && as.isConnectionEstablished(false) && RMActivity.getForegroundActivity() != null) {
                    // the login dialog takes the web intent, nothing is returned here
                    RMActivity.getForegroundActivity().showLoginDialog(false, webIntent);
                } else {
                    result = webIntent;
                }
            } else if (qls.equals(QuickLinkFactory.IntentActionImpressum)) {
                String absolute_filename = "file://" + ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/impressum.html", lang_id);
                // Reuses the internal HTML branch with a fresh bundle, because null is passed. The
                // translated title becomes that intent's ACTIVITY_TITLE, and the outer extras step
                // then copies this bundle into it.
                result = generateIntent(QuickLinkFactory.IntentActionHTMLViewInternal, CommonUtils.translateString("impressum"), absolute_filename, null);
            } else if (qls.equals(QuickLinkFactory.IntentActionRegionSelection)) {
                result = new Intent(context, RMRegionSelectionSimple.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionDynamicRegion)) {
                result = new Intent(context, RMDynamicRegion.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionOptions)) {
                result = new Intent(context, RMPreferenceFragmentActivity.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionResultList)) {
                result = new Intent(context, RMResultListHost.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionTrackDetails)) {
                // Both values of the config flag open the same activity.
                if( Config.USE_TRACK_DETAILS_V2 )
                    result = new Intent(context, RMTrackDetailsV2.class);
                else
                    result = new Intent(context, RMTrackDetailsV2.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionTracking)) {
                result = new Intent(context, RMTracking.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionShareShape) || qls.equals(QuickLinkFactory.IntentActionShareTrack) || qls.equals(QuickLinkFactory.IntentActionShare)) {
                result = new Intent(context, ShareActivity.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionGetShapeDescription) || qls.equals(QuickLinkFactory.IntentActionGetTrackDetails)) {
                if (qls.equals(QuickLinkFactory.IntentActionGetShapeDescription)) {
                    result = new Intent(context, RMWebView.class);
                } else {
                    if( Config.USE_TRACK_DETAILS_V2 )
                        result = new Intent(context, RMTrackDetailsV2.class);
                    else
                        result = new Intent(context, RMTrackDetailsV2.class);
                }

                // Both targets in this branch receive the screenshot flag.
                b.putBoolean("TAKE_SCREENSHOT", true);

            } else if (qls.equals(QuickLinkFactory.IntentActionShareScreenshot)) {
                result = new Intent(context, RMMapView.class);
                b.putBoolean("TAKE_SCREENSHOT_OPTION", true);
                // LINK_TYPE is set here to the map view's type. Because the final step only adds
                // LINK_TYPE when it is missing, the screenshot action does not overwrite it.
                b.putString("LINK_TYPE", QuickLinkFactory.IntentActionMapView.toLowerCase(Locale.US));

            } else if (qls.equals(QuickLinkFactory.IntentActionShareScreenshotTopoMap)) {
                result = new Intent(context, RMTopoMap.class);
                b.putBoolean("TAKE_SCREENSHOT_OPTION", true);
                // Same preset as above, using the topo map's link type.
                b.putString("LINK_TYPE", QuickLinkFactory.IntentActionOSM.toLowerCase(Locale.US));

            } else if (qls.equals(QuickLinkFactory.IntentActionCoverages)) {
                result = new Intent(context, RMCoverages.class);

            } else if (qls.equals(QuickLinkFactory.IntentActionOSMCoverages)) {
                // same screen as IntentActionCoverages, for the OSM menu
                result = new Intent(context, RMCoverages.class);

            } else if (qls.equals(QuickLinkFactory.IntentActionApps)) {
                result = new Intent(Intent.ACTION_VIEW);
                // The target URI comes from a translated string, so each language can point
                // somewhere else.
                result.setData(Uri.parse(CommonUtils.translateString("MoreAppsUri")));
            } else if (qls.equals(QuickLinkFactory.IntentActionTopoCoveragesPurchase)) {
                result = new Intent(context, TopoCoveragesPurchase.class);
            } else if (qls.equals(QuickLinkFactory.IntentActionBerchtesgadenEvents)) {
                result = new Intent(context, BerchtesgadenEvents.class);
            } else if(qls.equals(QuickLinkFactory.IntentActionPathConditions)) {
                result = new Intent(context, PathConditions.class);
            } else if(qls.equals(QuickLinkFactory.IntentActionDownloads)) {
                result = new Intent(context, Downloads.class);
                // The link data is passed on unchanged as the downloads category.
                b.putString(PreferenceKeys.DownloadsCategory.key, linkdata);
            } else if (qls.equals(QuickLinkFactory.IntentActionSelectToursType)) {
                // Config chooses between the tour book screen and the tour type selection screen.
                if (Config.SHOW_MY_TOUR_BOOK_ACTIVITY) {
                    result = new Intent(context, RMMyTourBook.class);
                } else {
                    result = new Intent(context, SelectToursType.class);
                }
            } else {
                try {
                    // Any unlisted action is taken as a class name in the app's package, so "Foo"
                    // becomes the package name plus ".Foo". A missing class leaves result null,
                    // and the method returns null.
                    result = new Intent(ScarpedApp.getInstance(), Class.forName(ScarpedApp.getInstance().getPackageName() + "." + qls));
                }  catch(ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Branches that ran an action instead of building an intent end up here with null, so
            // nothing more is added.
            if (result != null) {
                // finally add extras
                result.putExtras(b);

                // put link type onto intent
                String linkType = qls.toLowerCase(Locale.US);

                // With no title given, the translation key is "linktype_" plus the lowercased
                // action, so "Search" looks up "linktype_search".
                if (title.isEmpty())
                    title = CommonUtils.translateString("linktype_" + linkType);


                // An empty translation adds no title. A title already on the intent, such as one
                // from a nested call or the caller's bundle, is kept.
                if (!title.isEmpty()) {
                    if (!result.hasExtra("ACTIVITY_TITLE")) {
                        result.putExtra("ACTIVITY_TITLE", title);
                    }
                }
                // The lowercased action becomes the link type unless a branch or the caller
                // already set one.
                if (!result.hasExtra("LINK_TYPE")) {
                    result.putExtra("LINK_TYPE", linkType);
                }
            }
            return result;
        } else {
            // Reached only when the action is empty after the prefix is removed.
            return null;
        }
    }
}
