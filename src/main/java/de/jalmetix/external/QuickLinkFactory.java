/*
 * Turns link strings into Intents for this app's screens and starts them. generateIntent takes the
 * text after the first colon as a tag and matches it against this class's action names and some
 * names from de.jalmetix.utils.QuickLinkFactory. It then picks the target activity and adds a URL,
 * POST data or flags to the extras. For login-gated tags with no user logged in, it hands a
 * prepared intent to the foreground activity's login dialog and returns null. The show and start
 * helpers build extras and go through startActivity, which regenerates the intent, holds back
 * track-manager and tracking links in demo mode, and records the action before launching.
 */
package de.jalmetix.external;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import de.jalmetix.ds.main.CommunitySelection;
import de.jalmetix.ds.main.DSLogin;
import de.jalmetix.ds.main.DSNewsDetails;
import de.jalmetix.ds.main.DSRegionSelectionHost;
import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWeather;
import de.jalmetix.ds.main.DSWebView;
import de.jalmetix.ds.main.DSWebcamActivity;
import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.ds.main.DSWiFi;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMWebView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DSServerRequests;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

import java.util.Locale;

public class QuickLinkFactory {
    public static final String TAG = "QuickLinkFactory";

    /// Defines all action identifiers
    public static String IntentActionDSWebcam = "ds_webcam";
    /**
     * Each value is compared with the tag taken from the link, so "anything:ds_weather" and plain
     * "ds_weather" both match IntentActionDSWeather.
     */
    public static String IntentActionDSWebcams = "ds_webcams";
    public static String IntentActionDSWeather = "ds_weather";
    public static String IntentActionDSWiFi = "ds_wifi";
    public static String IntentActionNewsDetails = "ds_news";
    public static String IntentActionDSBusses = "ds_busses";
    public static String IntentActionTopView = "ds_topview";
    public static String IntentActionChallenge = "ds_challenge";
    public static String IntentActionDSSkiPass = "ds_skipass";
    public static String IntentActionDSPerformanceCheck = "ds_performance_check";
    public static String IntentActionDSRegionSelection = "ds_region_selection";
    public static String IntentActionDSRouting = "ds_routing";
    public static String IntentActionDSCommunitySelection = "ds_selection";
    public static String IntentActionDSMyDolomiti = "ds_mydolomiti";

    /**
     * Application instance read once at class load; startActivity uses it to record tracked
     * actions.
     */
    private static ScarpedApp scarpedApp = ScarpedApp.getInstance();
    private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);


    public static boolean addActionItems(String url, Menu menu) {
        // This factory adds no action items of its own.
        return false;
    }


    public static Intent generateIntent(String data, String title, String url) {
        return generateIntent(data, title, url, null);
    }


    /**
     * Returns the intent to start, or null when the tag is empty, unknown or handled by a login
     * dialog. Values set in the branches through extras are copied onto the intent at the end.
     */
    public static Intent generateIntent(String data, String title, String url, Bundle extras) {
        Activity activity = null;

        // A null title becomes "" so the isEmpty check below cannot throw, and null extras become
        // a fresh Bundle that the branches can write to.
        if (title == null) {
            title = "";
        }
        if (extras == null) {
            extras = new Bundle();
        }

        // With no colon, indexOf returns -1 and the whole string is the tag, e.g. "ds_wifi";
        // "x:ds_wifi" also gives "ds_wifi", while "x:" gives "" and leads to null.
        String tag = data.substring(data.indexOf(":") + 1);

        if (tag.length() != 0) {
            Intent intent = null;

            ScarpedApp application = ScarpedApp.getInstance();
            Context appContext = application.getApplicationContext();
            // Device language, used to pick localized local files and the language of the news
            // page.
            String languageCode = Locale.getDefault().getLanguage();

            // Some tags are defined in de.jalmetix.utils.QuickLinkFactory and are matched here
            // as well.
            if (tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionMapDownload)) {
                // The map-download tag opens region selection.
                intent = new Intent(appContext, DSRegionSelectionHost.class);
            } else if (tag.equals(IntentActionDSRegionSelection)) {
                intent = new Intent(appContext, RMWebView.class);
                // Loads the localized apps.html from the persistent files folder as a file URL in
                // the web view.
                String localFile = application.getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(application.getPersistentsPath() + "/html/apps.html", languageCode);
                extras.putString("URL", "file://" + localFile);
            } else if (tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionRootMenu)) {
                intent = new Intent(appContext, DSRootView.class);
            } else if (tag.equals(IntentActionDSWeather)) {
                intent = new Intent(appContext, DSWeather.class);
            } else if (tag.equals(IntentActionDSWebcam)) {
                intent = new Intent(appContext, DSWebcamActivity.class);
            } else if (tag.equals(IntentActionDSWebcams)) {
                intent = new Intent(appContext, DSWebcamsActivity.class);
            } else if (tag.equals(IntentActionDSWiFi)) {
                intent = new Intent(appContext, DSWiFi.class);
            } else if (tag.equals(IntentActionNewsDetails)) {
                intent = new Intent(appContext, RMWebView.class);
                // Only Italian and German keep their code; e.g. "fr" falls back to "en".
                String lang = languageCode.equals("it") || languageCode.equals("de") ? languageCode : "en";
                extras.putString("URL", "http://www.skiarea.example/widgets/" + lang + "/news");
            } else if (tag.equals(IntentActionDSBusses)) {
                intent = new Intent(appContext, RMWebView.class);
                String localFile = application.getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(application.getPersistentsPath() + "files/skibus.pdf", Locale.getDefault().getLanguage().toLowerCase());
                extras.putString("URL", "file://" + localFile);
            } else if (tag.equals(IntentActionTopView) || tag.equals(IntentActionChallenge)) {
                // Users without the pro version get the purchases screen instead; the extras are
                // passed on but the title is dropped.
                if (!application.isPro()) {
                    return de.jalmetix.utils.QuickLinkFactory.generateIntent(de.jalmetix.utils.QuickLinkFactory.IntentActionPurchases, "", "", extras);
                } else {
                    // Not logged in: the URL and POST data go straight onto a prepared intent
                    // handed to the login dialog, and null is returned so the caller starts
                    // nothing. With no foreground activity, intent stays null and the method also
                    // returns null.
                    if (!XLContentUtils.loggedIn()) {
                        if ((activity = RMActivity.getForegroundActivity()) != null) {
                            intent = new Intent(appContext, DSWebView.class);
                            if (tag.equals(IntentActionTopView)) {
                                intent.putExtra("URL", DSUtils.getDirectLoginURL());
                                intent.putExtra("POST_DATA", DSUtils.getDirectLoginPostFields());
                            } else {
                                intent.putExtra("URL", XLContentUtils.getHost() + "/rankings");
                            }
                            ((RMActivity) activity).showLoginDialog(false, intent);
                            return null;
                        }
                    } else {
                        // Logged in: both targets open DSWebView, with URL and POST data placed in
                        // extras and copied onto the intent below.
                        if (tag.equals(IntentActionTopView)) {
                            intent = new Intent(appContext, DSWebView.class);
                            extras.putString("URL", DSUtils.getDirectLoginURL());
                            extras.putString("POST_DATA", DSUtils.getDirectLoginPostFields());
                        } else {
                            intent = new Intent(appContext, DSWebView.class);
                            extras.putString("URL", XLContentUtils.getHost() + "/rankings");
                        }
                    }
                }
            } else if (tag.equals(IntentActionDSSkiPass)) {
                // Same login pattern as above, but the POST data is built for the ski pass
                // endpoint.
                if (!XLContentUtils.loggedIn()) {
                    if ((activity = RMActivity.getForegroundActivity()) != null) {
                        intent = new Intent(appContext, DSWebView.class);
                        intent.putExtra("URL", DSUtils.getSkipassPurchaseURL());
                        intent.putExtra("POST_DATA", DSUtils.getDirectLoginPostFields(DSServerRequests.getEndPointSkipass()));
                        ((RMActivity) activity).showLoginDialog(false, intent);
                        return null;
                    }
                } else {
                    intent = new Intent(appContext, DSWebView.class);
                    extras.putString("URL", DSUtils.getSkipassPurchaseURL());
                    extras.putString("POST_DATA", DSUtils.getDirectLoginPostFields(DSServerRequests.getEndPointSkipass()));
                }
            } else if (tag.equals(IntentActionDSMyDolomiti)) {
                // Same login pattern, using the direct login URL and default POST fields.
                if (!XLContentUtils.loggedIn()) {
                    if ((activity = RMActivity.getForegroundActivity()) != null) {
                        intent = new Intent(appContext, DSWebView.class);
                        intent.putExtra("URL", DSUtils.getDirectLoginURL());
                        intent.putExtra("POST_DATA", DSUtils.getDirectLoginPostFields());
                        ((RMActivity) activity).showLoginDialog(false, intent);
                        return null;
                    }
                } else {
                    intent = new Intent(appContext, DSWebView.class);
                    extras.putString("URL", DSUtils.getDirectLoginURL());
                    extras.putString("POST_DATA", DSUtils.getDirectLoginPostFields());
                }
            } else if (tag.equals(IntentActionDSPerformanceCheck)) {
                // Same login pattern, with POST data built for the ski performance check endpoint.
                if (!XLContentUtils.loggedIn()) {
                    if ((activity = RMActivity.getForegroundActivity()) != null) {
                        intent = new Intent(appContext, DSWebView.class);
                        intent.putExtra("URL", DSUtils.getDirectLoginURL());
                        intent.putExtra("POST_DATA", DSUtils.getDirectLoginPostFields(DSServerRequests.getEndPointCheckSkiPerformance()));
                        ((RMActivity) activity).showLoginDialog(false, intent);
                        return null;
                    }
                } else {
                    intent = new Intent(appContext, DSWebView.class);
                    extras.putString("URL", DSUtils.getDirectLoginURL());
                    extras.putString("POST_DATA", DSUtils.getDirectLoginPostFields(DSServerRequests.getEndPointCheckSkiPerformance()));
                }
            } else if (tag.equals(IntentActionDSCommunitySelection)) {
                intent = new Intent(appContext, CommunitySelection.class);
            } else if (tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionCommunity) || tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionLogout)) {
                // Community and logout both open the login screen; only logout adds the LOGOUT
                // flag.
                intent = new Intent(appContext, DSLogin.class);
                if (tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionLogout)) {
                    extras.putBoolean("LOGOUT", true);
                }
            } else if (tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionRootMenu)) {
                intent = new Intent(appContext, DSRootView.class);
            } else if (tag.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionRouting)) {
                intent = new Intent(appContext, RMMapView.class);
                // Opens the map with the routing-mode extra set, keyed by the map view's
                // preference key.
                intent.putExtra(PreferenceKeys.MapViewRoutingMode.key, true);
            }

            // An unmatched tag leaves intent null, and that null is returned.
            if (intent != null) {
                // Extras are added after the branch so that values written there reach the intent.
                // A title is added only when non-empty.
                intent.putExtras(extras);

                if (!title.isEmpty()) {
                    intent.putExtra("ACTIVITY_TITLE", title);
                }
                // Lowercased with Locale.US so the result does not depend on the device locale,
                // e.g. "DS_Weather" becomes "ds_weather".
                intent.putExtra("LINK_TYPE", tag.toLowerCase(Locale.US));

                // Brings an already running instance of the target activity to the front instead
                // of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            return intent;
        }

        return null;
    }


    public static void showRootView(Activity activity) {
        showRootView(activity, false);
    }


    /**
     * Opens the weather screen for a region and subregion, titled from the weather string
     * resource.
     */
    public static void showWeatherView(Activity activity, int regionID, int subregionIndex) {
        Bundle extras = new Bundle();
        extras.putInt("DS_REGION_ID", regionID);
        extras.putInt("DS_SUBREGION_INDEX", subregionIndex);

        startActivity(activity, IntentActionDSWeather, activity.getString(R.string.LauncherWeatherTitle), extras);
    }


    /**
     * Builds the webcam intent without starting it, so callers can start it themselves; it is
     * never null because the webcam tag always matches.
     */
    public static Intent generateWebcamViewIntent(int regionID, int subregionIndex, int webcamIndex) {
        Bundle extras = new Bundle();
        extras.putInt("DS_REGION_ID", regionID);
        extras.putInt("DS_SUBREGION_INDEX", subregionIndex);
        extras.putInt("DS_WEBCAM_INDEX", webcamIndex);
        return generateIntent(IntentActionDSWebcam, "", "", extras);
    }


    public static void showWebcamView(Activity activity, int regionID, int subregionIndex, int webcamIndex) {
        Intent intent = generateWebcamViewIntent(regionID, subregionIndex, webcamIndex);
        // Reuses the built intent's extras, which also carry LINK_TYPE; generateIntent sets it
        // again to the same value.
        startActivity(activity, IntentActionDSWebcam, "", intent.getExtras());
    }


    public static void showWebcamsView(Activity activity, int regionID) {
        Bundle extras = new Bundle();
        extras.putInt("DS_REGION_ID", regionID);

        startActivity(activity, IntentActionDSWebcams, "", extras);
    }


    public static void showRootView(Activity activity, boolean map) {
        Bundle extras = new Bundle();

        // Only the map variant asks the root view to show the download coverage alert.
        if (map) {
            extras.putBoolean("SHOW_DOWNLOAD_COVERAGE_NOW_ALERT", true);
        }

        // Opens the root menu titled with the application label.
        startActivity(activity, de.jalmetix.utils.QuickLinkFactory.IntentActionRootMenu, ScarpedApp.getApplicationLabel(), extras);
    }


    public static void startActivity(Activity activity, String linkType, String title) {
        // The shorter overloads fill in an empty URL, null extras and force = false.
        startActivity(activity, linkType, title, "", null);
    }


    public static void startActivity(Activity activity, String linkType, String title, Bundle extras) {
        startActivity(activity, linkType, title, "", extras);
    }


    public static void startActivity(Activity activity, String linkType, String title, String url, Bundle extras) {
        startActivity(activity, linkType, title, url, extras, false);
    }


    public static void startActivity(Activity activity, String linkType, String title, String url, Bundle extras, boolean force) {
        // The intent is built before the demo check, so a login dialog may already be shown even
        // when nothing is launched afterwards.
        Intent intent = generateIntent(linkType, title, url, extras);

        boolean showFeatureNotInDemoAlert = false;
        // Only track-manager and tracking links are checked, comparing the whole linkType; force
        // skips the check.
        boolean makeCheck = linkType.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionTrackManager) || linkType.equals(de.jalmetix.utils.QuickLinkFactory.IntentActionTracking);
        if (makeCheck && !ScarpedApp.getInstance().fullFeaturesActivated() && !force) {
            showFeatureNotInDemoAlert = true;
        }

        // Launches only when a non-null intent exists; a null from generateIntent (unknown tag or
        // login dialog shown) launches nothing and shows no alert.
        if ((!showFeatureNotInDemoAlert || force) && intent != null) {
            // track action
            scarpedApp.TrackAction(linkType);
            // The URL is recorded as the sub-action; most helpers pass "".
            scarpedApp.TrackSubAction(url);

            activity.startActivity(intent);
        } else if (showFeatureNotInDemoAlert) {
            // Needs the given activity to be an RMActivity for the demo alert.
            ScarpedApp.showFeatureNotInDemoAlert((RMActivity) activity, false);
        }
    }


    public static void startNewsDetails(Activity activity, int newsItemIndex) {
        // The news item is passed through a static field rather than the intent, so it must be set
        // before the activity starts.
        DSNewsDetails.currentNewsItem = newsItemIndex;
        activity.startActivity(generateIntent(IntentActionNewsDetails, "", ""));
    }


}
