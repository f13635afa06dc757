/*
 * Turns string link types from the app's menu listings into intents and starts them, and fills
 * options menus and the side drawer from those listings. Clicks on action views and drawer rows go
 * back through startActivity or handleMenuItemClick. generateIntent first asks an optionally
 * present external factory through reflection, then falls back to DefaultQuickLinkFactory. Two
 * pieces of static state are shared: a list of weak menu-item references paired with link data,
 * which getLinkData reads after a click, and a cached list of drawer entries, which updateDrawer
 * marks stale. Switching between 3D, 2D and the OSM map runs ChangeMapModeFuture on the GL view
 * and carries the camera position over; photo capture saves its target path in preferences for
 * handleActivityResult to read back.
 */
package de.jalmetix.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.jalmetix.main.CoordinatesInput;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMLayersDialog;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMSearchActivity;
import de.jalmetix.main.RMSearchDialog;
import de.jalmetix.main.RMSplashScreen;
import de.jalmetix.main.RMTopoMap;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.GeodCoordHFloat;
import de.jalmetix.scarpedAPI.MenuEntry;
import de.jalmetix.scarpedAPI.MenuListing;
import de.jalmetix.scarpedAPI.MenuStructureAPI;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ScarpedRendererAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.tracker.RMTrackingService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class QuickLinkFactory {
	
    public static final String TAG = "QuickLinkFactory";

    /**
     * These three are initialised when the class is first loaded, from ScarpedApp.getInstance(),
     * so the application instance must already exist before any member of this class is touched.
     */
    static private ScarpedApp scarpedApp = ScarpedApp.getInstance();
    static private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);
    static private Resources res = scarpedApp.getResources();
	
    // special link types
    public static String IntentActionTITLE = "TITLE";
    /**
     * Link type resolved to R.id.ACTION_VIEW; it is the only type addMenuItems lets appear several
     * times in one menu, and handleMenuItemClick opens its link data as a URI.
     */
    public static String IntentActionVIEW = "ACTION_VIEW";

    /**
     * Each value is compared with MenuEntry link types, and addMenuItems also uses it as a
     * resource id name through getIdentifier, so a value here must match an id name in R.id for
     * its menu item to be created.
     */
    public static String IntentActionOutdoor = "outdoor";
    public static String IntentActionEntry = "entry";
    public static String IntentActionMore = "more";
    public static String IntentActionPathConditions = "path_conditions";
    public static String IntentActionWeatherList = "weather_list";
    public static String IntentActionWeatherInternal = "weather_internal";
    public static String IntentActionWebcamList = "webcam_list";
    public static String IntentActionRegionSelection = "region_selection";
    public static String IntentActionMapDownload = "mapdownload";
    public static String IntentActionCommunity = "community";
    public static String IntentActionCommunityWeb = "community_web";
    public static String IntentActionOSM = "osm";
    public static String IntentActionMapView = "map";
    public static String IntentAction2DView = "map2d";
    public static String IntentAction3DView = "map3d";
    public static String IntentActionSPACE = "SPACE";
    public static String IntentActionImpressum = "impressum";
    public static String IntentActionManual = "manual";
    public static String IntentActionDynamicRegion = "dynamic_region";
    public static String IntentActionTracking = "tracking";
    public static String IntentActionSOS = "sos";

    public static String IntentActionGPXImport = "gpx_import";

    public static String IntentActionSelectToursType = "select_tours_type";

    public static String IntentActionToursKomoot = "tours_komoot";
    public static String IntentActionToursInternal = "tours_internal";

    public static String IntentActionMLT = "multi_live_tracking";
    public static String IntentActionMLTGroup = "multi_live_tracking_group";
    public static String IntentActionMLTGroupCreate = "multi_live_tracking_group_create";
    public static String IntentActionFriendTracker = "friendtracker";

    public static String IntentActionWeather = "weather";
    public static String IntentActionWebcam = "webcam";
    public static String IntentActionSortDistance = "sort_distance";
    public static String IntentActionSortAlphanum = "sort_alphanumeric";
    public static String IntentActionResultList = "result_list";

    public static String IntentActionOSMRegionSelection = "osm_region_selection";
    public static String IntentActionCategorySearch = "category_search";
    public static String IntentActionCategorySearchSingleTab = "category_search_singletab";
    public static String IntentActionSearch = "search";
    public static String IntentActionOSMRoutingOverlay = "osm_routing_overlay";
    public static String IntentActionRegionOverview = "region_overview";
    public static String IntentActionCoverages = "coverages";
    public static String IntentActionComingSoon = "coming_soon";
    public static String IntentActionTips = "tips";
    public static String IntentActionOptions = "options";
    public static String IntentActionTopoCoveragesPurchase = "topo_coverages_purchase";
    public static String IntentActionPurchases = "purchases";
    public static String IntentActionPurchasesImplicit = "purchases_implicit";
    /**
     * IntentAdditionRouting and IntentActionRouting further down hold the same text, so a string
     * comparison cannot tell one from the other.
     */
    public static String IntentAdditionRouting = "routing";
    public static String IntentAdditionKomoot = "komoot";
    public static String IntentAdditionPhoneToCamera = "phone2cam";
    public static String IntentAdditionMetgis = "metgis";
    public static String IntentAdditionTilesGrid = "tiles_grid";
    public static String IntentAdditionTours = "tours";

    public static String IntentActionRouting = "routing";
    public static String IntentActionkrRouting = "krRouting";

    public static String IntentActionVirtualPanorama = "panorama";
    public static String IntentActionBerchtesgadenEvents = "berchtesgaden_events";
    public static String IntentActionLoginActivity = "login_activity";
    public static String IntentActionLogout = "logout";
    public static String IntentActionDownloads = "downloads";

    public static String IntentActionShare = "share";
    public static String IntentActionShareScreenshot = "share_screenshot";
    public static String IntentActionShareScreenshotTopoMap = "share_screenshot_topo_map";
    public static String IntentActionShareTrack = "share_track";
    public static String IntentActionShareShape = "share_shape";
    public static String IntentActionGetShapeDescription = "get_shape_description";
    public static String IntentActionGetTrackDetails = "get_track_details";
    public static String IntentActionSafetyNotes = "safety_notes";
    public static String IntentActionHTMLView = "htmlview";
    public static String IntentActionHTMLPagerView = "htmlview_pager";
    public static String IntentActionHTMLViewInternal = "htmlview_internal";
    public static String IntentActionMainMenu = "rm_main_menu";
    public static String IntentActionRootMenu = "mainmenu";
    public static String IntentActionTrackDetails = "track_details";
    public static String IntentActionOSMCoverages = "osm_coverages";
    public static String IntentActionTourSuggestions = "tour_suggestions";

    public static String IntentActionTrackManager = "track_manager";
    public static String IntentAdditionSelectFlightZone = "select_flight_zone";
    public static String IntentActionXLContentLogin = "xlcontent_login";
    public static String IntentActionXLContentRegistration = "xlcontent_register";

    public static String IntentActionApps = "apps";

    public static String IntentActionSkiAmadeMyProfile = "ski_amade_my_profile";
    public static String IntentActionSkiAmadeMyProfileEditData = "ski_amade_my_profile_edit_data";
    public static String IntentActionSkiAmadeHighlights = "highlights";

    /**
     * Pairs each added menu item with its link data. The item is held through a WeakReference, so
     * the list does not keep discarded menus alive, and entries whose referent has been cleared
     * are dropped in addMenuItems and getLinkData. Every access synchronises on the list itself.
     */
    private static ArrayList<Pair<WeakReference<MenuItem>, String>> sMenuItemToLinkData = new ArrayList<>();
    /**
     * Adds one item per usable entry of the quick link listing for link, wires each item's action
     * view back to activity.onOptionsItemSelected, and returns true only when menu.size() grew. If
     * every entry is skipped, or the listing is empty, it returns false.
     */
    static public boolean addMenuItems(Activity activity, String link, Menu menu) {
        // clean up sMenuItemToLinkData
        synchronized (sMenuItemToLinkData) {
            // After a removal the index steps back by one, so the element that slid into slot i is
            // still checked; without this, two cleared references in a row would leave one of them
            // behind.
            for (int i = 0; i < sMenuItemToLinkData.size(); ++i) {
                if (sMenuItemToLinkData.get(i).first.get() == null) {
                    sMenuItemToLinkData.remove(i);
                    --i;
                }
            }
        }

        int menuSize = menu.size();

        // A null link becomes the empty string, which is then used as the key for
        // getQuickLinkMenu.
        if(link == null)
            link = "";

        if(link != null) {
                MenuListing menuListing = ScarpedApp.getInstance().getScarpedApp().getMenuStructureAPI().getQuickLinkMenu(link);
                int currentNumOfActions = 0;

                for(int i = 0; i < menuListing.getMenuEntryCount(); i++) {
                    final MenuEntry menuEntry = menuListing.getMenuEntry(i);
                    final String linkType = menuEntry.getLinkType();
                    // Maps the link type name to an id resource of this package, for example
                    // "map3d" to R.id.map3d. getIdentifier yields 0 when no id has that name, and
                    // that case is caught below.
                    int linkTypeId = scarpedApp.getResources().getIdentifier(linkType, "id", scarpedApp.getPackageName());

                    // With the drawer enabled these five ids are reached from the drawer, so they
                    // are skipped here before the unknown-id check runs.
                    if(Config.DRAWER_ENABLED) {
                        if(linkTypeId == R.id.manual ||
                            linkTypeId == R.id.impressum ||
                            linkTypeId == R.id.safety_notes ||
                            linkTypeId == R.id.options ||
                            linkTypeId == R.id.coverages) {
                            // if drawer enabled, these entries are not added to the action menu
                            continue;
                        }
                    }

                    if(linkTypeId == 0){
                        Log.e(TAG, "LinkType \"" + linkType + "\" is unknown!");
                        continue;
                    }

                    // skip entries that don't belong into the action menu
                    if (linkType.equals(IntentActionSearch) && link.equals(IntentActionSearch)) {
                        continue;
                    }
                    if (linkType.equals(IntentActionCommunity)) {
                        continue;
                    }
                    // Track manager and tracking entries need both full features activated and
                    // tracking enabled in Config; if either is false the entry is dropped.
                    if((linkType.equals(IntentActionTrackManager) || linkType.equals(IntentActionTracking)) &&
                            !(ScarpedApp.getInstance().fullFeaturesActivated() && Config.ENABLED_TRACKING)) {
                        continue;
                    }
                    // Skips ids already in the menu so one link type is not added twice, while
                    // allowing several ACTION_VIEW entries that differ only in link data to share
                    // one id.
                    if(menu.findItem(linkTypeId) != null && !linkType.equals(IntentActionVIEW)) {
                        Log.e(TAG, "MenuItem for \"" + linkType + "\" is already present in the menu!");
                        continue;
                    }

                    // Group and order are both 0, so items appear in the order the listing gives
                    // them.
                    final MenuItem item = menu.add(0, linkTypeId, 0, CommonUtils.translateString(menuEntry.getLabel()));

                    // Only non-empty link data is recorded; for other items getLinkData finds no
                    // pair and returns "".
                    if(!menuEntry.getLinkData().isEmpty()) {
                        // remember link data for getLinkData()
                        synchronized (sMenuItemToLinkData) {
                            sMenuItemToLinkData.add(new Pair<>(new WeakReference<>(item), menuEntry.getLinkData()));
                        }
                    }

                    Intent intent = generateIntent(menuEntry);

                    // A custom action view takes over the item's click handling, so the listener
                    // below forwards taps to onOptionsItemSelected explicitly; without it, tapping
                    // the icon would do nothing.
                    item.setActionView(R.layout.action_item_icon);
                    final View actionView = item.getActionView();
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.onOptionsItemSelected(item);
                        }
                    });
                    
                    if(actionView instanceof ImageView) {
                    	ImageView actionViewAsView = (ImageView)actionView;
						String uri = Utils.imageFileStringToUri(menuEntry.getIconBaseName());
						// The icon loads asynchronously from the URI built from the icon base
						// name. If loading fails, the item falls back to a drawable whose name is
						// that base name in lower case. getIdentifier returns 0 when no such
						// drawable exists.
						CommonUtils.getImageLoader().displayImage(uri, actionViewAsView, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								// Show drawable resource as fallback
		                        int resId = activity.getResources().getIdentifier(menuEntry.getIconBaseName().toLowerCase(), "drawable", ScarpedApp.getInstance().getPackageName());
		                        item.setIcon(resId);
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						});
                    }

                    // The intent from generateIntent is attached to the item. It may be null when
                    // no factory produced one for this link type.
                    item.setIntent(intent);

                    // a negative MAX_NUMBER_OF_ACTIONS means that there is no limit
                    if((Config.MAX_NUMBER_OF_ACTIONS < 0 || currentNumOfActions < Config.MAX_NUMBER_OF_ACTIONS) && !menuEntry.getIconBaseName().isEmpty()) {
                        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
                        currentNumOfActions++;
                    }

                    // Under this build flag every entry is still added, and recorded for
                    // getLinkData, but hidden, so the return value can be true even when nothing
                    // is visible.
                    if(Config.SKIAMADE) {
                        // hidden in SkiAmade
                        item.setVisible(false);
                    }
                }
        }

        return menu.size() > menuSize;
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded. The result is used both to
     * look up an activity and to probe for the external intent factory.
     */
    public static Class<?> getCorrespondingActivityClass(String className){
	    Class<?> correspondingActivityClass = null;
	    try {
		    correspondingActivityClass = Class.forName(className);
	    } catch (ClassNotFoundException e) {
	    }
	    return correspondingActivityClass;
    }

    /**
     * Only the OSM link type has a mapped activity name; every other link type returns null.
     */
    private static String getCorrespondingActivityName(String linkType) {
    	String correspondingActivityName = null;

	    if(linkType.equals(IntentActionOSM))
		    correspondingActivityName = "de.jalmetix.main.RMTopoMap";

	    return correspondingActivityName;
    }

    /**
     * True only when three checks all pass: the link type has a mapped name, the class loads, and
     * the package's manifest lists an activity with exactly that name. A lookup failure or an
     * empty activity list yields false.
     */
    public static boolean correspondingActivityExists(String linkType){
	    String correspondingActivityName = getCorrespondingActivityName(linkType);
	    if(correspondingActivityName == null) return false;
	    Class<?> cls = getCorrespondingActivityClass(correspondingActivityName);
	    if(cls == null) return false;

	    PackageManager pm = scarpedApp.getPackageManager();
	    PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(scarpedApp.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
			ActivityInfo[] activities = packageInfo.activities;
		if(activities == null) return false;
		for(ActivityInfo activity : activities){
			if (activity.name.equals(correspondingActivityName))
				return true;
		}
		return false;
    }


    /**
     * Builds the search intent directly, without going through generateIntent, with the translated
     * "search" title and the search link type as extras.
     */
    private static Intent generateSearchIntent() {
        Context context = ScarpedApp.getInstance().getApplicationContext();
        Intent intent = new Intent(context, RMSearchActivity.class);
        intent.putExtra("ACTIVITY_TITLE", CommonUtils.translateString("search"));
        intent.putExtra("LINK_TYPE", IntentActionSearch);
        return intent;
    }
    /**
     * The shorter overloads fill in defaults down the chain: title "", link data "", options null,
     * and finally skipPre1Hook false.
     */
    public static void startActivity(Activity activity, String linkType) {
        startActivity(activity, linkType, "");
    }
    public static void startActivity(Activity activity, String linkType, String title) {
        startActivity(activity, linkType, title, "", null);
    }
    public static void startActivity(Activity activity, String linkType, String title, Bundle additionalOptions) {
        startActivity(activity, linkType, title, "", additionalOptions);
    }
    public static void startActivity(Activity activity, String linkType, String title, String linkData, Bundle additionalOptions) {
        startActivity(activity, linkType, title, linkData, additionalOptions, false);
    }
    /**
     * Launches the screen for a link type, after handling a few types that need special treatment.
     * When generateIntent gives no intent, the click is routed to handleMenuItemClick with a
     * DummyMenuItem, so link types that only have menu-id handling still work from here.
     */
    public static void startActivity(Activity activity, String linkType, String title, String linkData, Bundle additionalOptions, boolean skipPre1Hook) {
    	
        // Tips are shown in place only from an RMActivity; from any other activity control falls
        // through and "tips" goes to generateIntent like any other link type.
        if(linkType.equals(IntentActionTips)) {
            if(activity instanceof RMActivity) {
                ScarpedApp.showTips((RMActivity)activity);
                return;
            }
        } else if(linkType.equals(IntentActionImpressum)) {
            // The language code of the default locale picks the best localized copy of
            // impressum.html under the persistents path; the method returns without launching any
            // intent.
            String lang = Locale.getDefault().getLanguage();
            showWebView(activity, CommonUtils.translateString("impressum"),
                    "file://" + ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/impressum.html", lang));
            return;
        } else if(linkType.equals("switchRegion") && activity instanceof RMMapView){
	        // Leaving a map view to switch regions clears PHONE_TO_CAMERA_MODE from that
	        // activity's own intent, then continues with normal launching.
	        activity.getIntent().removeExtra("PHONE_TO_CAMERA_MODE");
        }
        Intent intent = generateIntent(linkType, title, linkData, additionalOptions);

        // From RMTopoMap, the 3D/2D renderer takes the topo map's camera. The renderer is forced
        // to 2D, the topo camera is copied over with its zoom converted to an elevation, and then
        // 3D is restored for "map3d", or for "map" when 2D was not on before. For example, with 2D
        // previously off: "map2d" stays 2D and "map" returns to 3D.
        if(linkType.equals(IntentAction2DView) ||
           linkType.equals(IntentAction3DView) ||
           linkType.equals(IntentActionMapView)) {
            // if map is switched to 3d/2d view, flyto behaviour from last view to new view depends on the last view of the activity we come from
            if(activity instanceof RMTopoMap) {
                ScarpedRendererAPI scarpedRendererAPI = ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI();
                NavigationAPI navigationAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();
                DynamicRegionsAPI dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();

                boolean twoDMapping = scarpedRendererAPI.is2DMapRenderingEnabled();

                RunnableFuture rf = new ChangeMapModeFuture(true);
                ScarpedApp.runOnGLView(rf);

                while (!rf.isDone());

                LatLng cameraPos = RMTopoManager.Companion.getInstance().getCameraPosition();
                navigationAPI.setCamera(dynamicRegionsAPI, new GeodCoordFloat((float)cameraPos.getLatitude(), (float)cameraPos.getLongitude()),
                        (float) RMTopoManager.Companion.zoomToElevation(RMTopoManager.Companion.getInstance().getCameraZoomLevel()),
                        0, 0, true);

                if(linkType.equals(IntentAction3DView) || (!twoDMapping && linkType.equals(IntentActionMapView)))
                    ScarpedApp.runOnGLView(new ChangeMapModeFuture(false));
            }
        } else if(linkType.equals(IntentActionOSM)) {
            // From a map view the OSM screen receives the virtual user position and a zoom derived
            // from its height as fly-to extras. If the renderer was in 3D it is switched to 2D,
            // waited on, and switched back afterwards; that last switch is queued without waiting.
            if(activity instanceof RMMapView) {
                ScarpedRendererAPI scarpedRendererAPI = ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI();
                NavigationAPI navigationAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();

                boolean twoDMapping = scarpedRendererAPI.is2DMapRenderingEnabled();

                if(!twoDMapping) {
                    RunnableFuture rf = new ChangeMapModeFuture(true);
                    ScarpedApp.runOnGLView(rf);
                    while (!rf.isDone());
                }
                
                GeodCoordDouble coord = navigationAPI.getVirtualUserPosition();
                double virtualUserPositionHeight = navigationAPI.getVirtualUserPositionHeight();
                LatLng cameraPos = new LatLng(coord.getLat(), coord.getLon());

                intent.putExtra("FLYTO_POSITION", cameraPos);
                intent.putExtra("FLYTO_POSITION_ZOOM", (float)RMTopoManager.Companion.elevationToZoom(virtualUserPositionHeight));

                if(!twoDMapping) {
                    // Return to 3d view
                    ScarpedApp.runOnGLView(new ChangeMapModeFuture(false));
                }
            }
        } else if(linkType.equals(IntentActionGPXImport)) {
			// The permission is checked here because the import screen is started for a result.
			// When the permission is not granted yet, the method returns and nothing is launched.
			if(!scarpedApp.checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PreferenceKeys.STORAGE_PERMISSION_REQUIRED_TO_IMPORT_GPX))
				// check permission here since we are going to start intent for result
				return;
		}

        // Nothing starts while the app is in the background. The action and its link data are
        // recorded before the launch.
        if(RMActivity.isAppVisible()) {
	        if(intent != null) {
		        ScarpedApp.getInstance().TrackAction(linkType);
		        ScarpedApp.getInstance().TrackSubAction(linkData);
		        activity.startActivity(intent);
	        } else
	            handleMenuItemClick(activity, new DummyMenuItem(scarpedApp.getResources().getIdentifier(linkType, "id", scarpedApp.getPackageName()), linkData));
        }
    }

    /**
     * Uses the entry's raw label as the title, untranslated, with no additional options.
     */
    static public Intent generateIntent(MenuEntry entry) {
        return generateIntent(entry.getLinkType(),
                              entry.getLabel(),
                              entry.getLinkData(),
                              null);
    }

    static public Intent generateIntent(String linkType, String title, String linkData) {
        return generateIntent(linkType, title, linkData, null);
    }

    static public Intent generateIntent(String linkType, String title, String linkData, Bundle additionalOptions) {
    	// A class named de.jalmetix.external.QuickLinkFactory, when present, gets the first
    	// chance to build the intent. It is called through a static generateIntent(String, String,
    	// String, Bundle). If it returns null, or if the reflective call fails with one of the
    	// caught exceptions, DefaultQuickLinkFactory is used instead.
    	Class<?> foundClass = getCorrespondingActivityClass("de.jalmetix.external.QuickLinkFactory");
		if(foundClass != null) {
			try {
				Method method = foundClass.getMethod("generateIntent", new Class[]{String.class, String.class, String.class, Bundle.class});
				Intent intent = (Intent) method.invoke(null, linkType, title, linkData, additionalOptions);
				if(intent != null)
					return intent;
					
		    } catch (NoSuchMethodException e) {
				e.printStackTrace();
		    } catch (IllegalArgumentException e) {
		    	e.printStackTrace();
		    } catch (IllegalAccessException e) {
		    	e.printStackTrace();
		    } catch (InvocationTargetException e) {
				e.printStackTrace();
		    }
		}
        // Reached when no external class exists, when it returns null, or when reflection throws
        // one of the caught exceptions, which are only printed.
        return DefaultQuickLinkFactory.generateIntent(linkType, title, linkData, additionalOptions);
    }

    /**
     * A purchased region, or any region in a build with the pro purchase flag, is logged and
     * activated in a background task. Any other region opens the dynamic-region screen with the
     * region index as an extra, and only while the app is visible.
     */
    public static void startDynamicRegionActivity(Activity activity, long regionIndex) {
        // determine if the region is active
        if((ScarpedApp.getInstance().isRegionPurchased(regionIndex)) || Config.HAS_PRO_VERSION_PURCHASE) {
            scarpedApp.TrackEvent("RegionSelectionFromList", scarpedApp.getScarpedApp().getDynamicRegionsAPI().getName(regionIndex), null);
            new ScarpedApp.ActivateRegionTask(Long.valueOf(regionIndex), activity, null, null).execute();
        } else {
            DynamicRegionsAPI dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
            Intent intent = generateIntent(IntentActionDynamicRegion, dynamicRegionsAPI.getRegionTitle(regionIndex), "");
            intent.putExtra("regionIndex", regionIndex);

            if(RMActivity.isAppVisible())
                activity.startActivity(intent);
        }
    }
    /**
     * The url argument becomes the intent's title and text is stored under URL. SHAPE_ID is looked
     * up from the renderable id through the shape database, next to SHAPE_RENDERABLE_ID.
     */
    public static Intent generateShareShapeIntent(Activity activity, BigInteger shapeRenderableID, String url, String text) {
        Intent intent = generateIntent(IntentActionShareShape, url , "");
        intent.putExtra("SHAPE_RENDERABLE_ID", shapeRenderableID);
        ShapeDatabaseAPI shapeDatabase = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
        BigInteger shapeID = shapeDatabase.getShapeIDFromShapeRenderableID(shapeRenderableID);
        intent.putExtra("SHAPE_ID", shapeID);
        intent.putExtra("URL", text);

        return intent;
    }
    /**
     * Same layout as the share intent but without the SHAPE_ID lookup.
     */
    public static Intent generateGetShapeDescriptionIntent(Activity activity, BigInteger shapeRenderableID, String url, String text) {
        Intent intent = generateIntent(IntentActionGetShapeDescription, url , "");
        intent.putExtra("SHAPE_RENDERABLE_ID", shapeRenderableID);
        intent.putExtra("URL", text);

        return intent;
    }
    public static void shareShape(Activity activity, BigInteger shapeRenderableID, String url, String text) {
        if(RMActivity.isAppVisible())
            activity.startActivity(generateShareShapeIntent(activity, shapeRenderableID, url, text));
    }
    /**
     * The track name from the track manager becomes the title, and the id travels as TRACK_ID.
     */
    public static Intent generateShareTrackIntent(Activity activity, int trackID) {
        TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        Intent intent = generateIntent(IntentActionShareTrack, trackManagerAPI.getName(trackID), "");
        intent.putExtra("TRACK_ID", trackID);
        return intent;
    }
    public static Intent generateGetTrackDetailsIntent(Activity activity, int trackID) {
        TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        Intent intent = generateIntent(IntentActionGetTrackDetails, trackManagerAPI.getName(trackID), "");
        intent.putExtra("TRACK_ID", trackID);
        return intent;
    }
    public static void shareTrack(Activity activity, int trackID) {
        if(RMActivity.isAppVisible())
            activity.startActivity(generateShareTrackIntent(activity, trackID));
    }
    /**
     * Rebuilds a share intent from one received from another screen. The two file path lists are
     * copied as they are, which can be null, and the other five extras are copied only when
     * present. Any extra not listed here is dropped.
     */
    public static void startShareActivity(Activity activity, Intent intentFromSideCall) {
        String title = intentFromSideCall.getStringExtra("ACTIVITY_TITLE");
        if (title == null) {
            title = "";
        }

        Intent intent = QuickLinkFactory.generateIntent(IntentActionShare, title, "");
        intent.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", intentFromSideCall.getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY"));
        intent.putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY", intentFromSideCall.getStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY"));

        if (intentFromSideCall.hasExtra("TRACK_ID")) {
            // The invalid track id is only a fallback for getIntExtra; hasExtra has already
            // confirmed the key exists.
            intent.putExtra("TRACK_ID", intentFromSideCall.getIntExtra("TRACK_ID", TrackManagerAPI.getInvalidTrackId()));
        }
        if (intentFromSideCall.hasExtra("HAS_BUTTON")) {
            intent.putExtra("HAS_BUTTON", intentFromSideCall.getBooleanExtra("HAS_BUTTON", false));
        }
        if (intentFromSideCall.hasExtra("SHAPE_RENDERABLE_ID")) {
            intent.putExtra("SHAPE_RENDERABLE_ID", (BigInteger)intentFromSideCall.getExtras().get("SHAPE_RENDERABLE_ID"));
        }
        if (intentFromSideCall.hasExtra("SHAPE_ID")) {
            intent.putExtra("SHAPE_ID", (BigInteger)intentFromSideCall.getExtras().get("SHAPE_ID"));
        }
        if (intentFromSideCall.hasExtra("URL")) {
            intent.putExtra("URL", intentFromSideCall.getStringExtra("URL"));
        }

        if (RMActivity.isAppVisible()) {
            activity.startActivity(intent);
        }
    }

    public static void startMapViewWithFlyTo(RMActivity activity, BigInteger shapeFlyTo, Intent intent) {
    	startMapViewWithFlyTo(activity, shapeFlyTo, intent, false);
    }
    /**
     * A single shape is wrapped in a one-element list so the list-based path handles both cases.
     */
    public static void startMapViewWithFlyTo(RMActivity activity, BigInteger shapeFlyTo, Intent intent, boolean doNotChangeZoom) {
    	ArrayList<BigInteger> shapesToDisplay = new ArrayList<BigInteger>(1);
    	shapesToDisplay.add(shapeFlyTo);
    	startMapViewWithFlyTo(activity, shapesToDisplay, intent, doNotChangeZoom);
    }
    
    public static void startActivityWithFlyTo(RMActivity activity, ArrayList<BigInteger> shapeIDList, Intent flyToIntent, Intent intent) {
    	startActivityWithFlyTo(activity, shapeIDList, flyToIntent, intent, false);
    }
    /**
     * Follow-user navigation is turned off first, so the camera can be moved. The first id in the
     * list that exists in the shape database provides the fly-to information; ids after it are not
     * checked. With no existing id, fti stays null and no SHAPE_ID is added.
     */
    public static void startActivityWithFlyTo(RMActivity activity, ArrayList<BigInteger> shapeIDList, Intent flyToIntent, Intent intent, boolean doNotChangeZoom) {
        ScarpedApp scarpedApp = ScarpedApp.getInstance();
        ShapeDatabaseAPI shapeDatabase = scarpedApp.getScarpedApp().getShapeDatabaseAPI();

        NavigationAPI navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();
        boolean userNavigationModeIsEnabled = navigationAPI.getCurrentNavigationMode() == NavigationAPI.NavigationMode.FollowUserNavigation;
        // disable follow user mode (if active)
        if (userNavigationModeIsEnabled) {
            scarpedApp.toggleUserNavigationMode(activity, false);
        }

        // determine flyTo info / position of shape id (simplest case -> first shape id that is found)
        FlyToInformation fti = null;
        BigInteger foundShapeId = null;
        for(BigInteger shapeId : shapeIDList) {
	        if (shapeDatabase.shapeExists(shapeId)) {
	            fti = shapeDatabase.getFlyToInformation(shapeId, ScarpedApp.getInstance().getScarpedApp().getNavigationAPI().getCamera(), doNotChangeZoom);
	            foundShapeId = shapeId;
	            break;
	        }
        }
        
        // A caller-supplied flyToIntent is kept; otherwise the target screen is chosen from fti by
        // generateFlyToIntent.
        if(flyToIntent == null)
        	flyToIntent = generateFlyToIntent(fti);

        // if a valid shape id is given: Extend flyToIntent with pin (shape)
        if (fti != null) {
        	flyToIntent.putExtra("SHAPE_ID", foundShapeId);
        }
        
        // The whole list goes in as SHAPE_IDS, including ids that do not exist, while SHAPE_ID
        // holds only the one that was found.
        flyToIntent.putExtra("SHAPE_IDS", shapeIDList);
        
	    startActivityWithFlyTo(activity, fti, flyToIntent, intent);
    }

	/**
	 * Chooses 3D by default. OSM is chosen only when there is fly-to information, OSM is enabled,
	 * and the target lies inside no dynamic region. A null fti therefore always gives the 3D
	 * screen.
	 */
	private static Intent generateFlyToIntent(FlyToInformation fti) {
		// default: start 3D
        String linkType = IntentAction3DView;
        
        DynamicRegionsAPI dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        // if we are outside of any dynamic region, try to start in OSM mode
        if(fti != null && Config.ENABLED_OSM && dynamicRegionsAPI.getContainingRegions(fti.getTargetPosition()).isEmpty()) {
            linkType = IntentActionOSM;
        }
        
        return generateIntent(linkType, "", "");
    }
	
	/**
	 * Fly-to information is handed to the app only when it is valid. In that case the GL view's
	 * ordered execution is switched off and RESET_CAMERA_POS is removed from the intent.
	 */
	public static void startActivityWithFlyTo(RMActivity activity, FlyToInformation fti, Intent flyToIntent, Intent intent) {
        if(flyToIntent == null)
        	flyToIntent = generateFlyToIntent(fti);
        
        NavigationAPI navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();
        boolean userNavigationModeIsEnabled = navigationAPI.getCurrentNavigationMode() == NavigationAPI.NavigationMode.FollowUserNavigation;
        // disable follow user mode (if active)
        if (userNavigationModeIsEnabled) {
            scarpedApp.toggleUserNavigationMode(activity, false);
        }

        if (fti != null && fti.isValid()) {
            GLView glView = ScarpedApp.getInstance().getGLView();
            if(glView != null)
                glView.setOrderExecution(false);

            ScarpedApp.getInstance().setFlyToInfo(fti);
            flyToIntent.removeExtra("RESET_CAMERA_POS");
        }

        // Extras from intent are merged after the fly-to extras, so a key present in both keeps
        // intent's value.
        if(intent != null)
        	flyToIntent.putExtras(intent);

        // When no shape is targeted, including after the merge above, the map is told to follow
        // the user position instead.
        if(!flyToIntent.hasExtra("SHAPE_ID"))
            flyToIntent.putExtra("FOLLOW_USER_POS_NAVIGATION", true);

        if(RMActivity.isAppVisible())
            activity.startActivity(flyToIntent);
    }
	
	public static void startMapViewWithFlyTo(RMActivity activity, ArrayList<BigInteger> shapesToDisplay, Intent intent) {
		startMapViewWithFlyTo(activity, shapesToDisplay, intent, false);
	}
    public static void startMapViewWithFlyTo(RMActivity activity, ArrayList<BigInteger> shapesToDisplay, Intent intent, boolean doNotChangeZoom) {
        startActivityWithFlyTo(activity, shapesToDisplay, null, intent, doNotChangeZoom);
    }
    

    /**
     * Expired test regions get the demo alert and launch nothing. Shapes the user may not view
     * open the implicit purchase screen. Otherwise the url becomes the HTML view's title and the
     * text becomes its link data, with a button and zoom disabled.
     */
    public static void showShapeDetails(RMActivity activity, String url, String text, BigInteger shapeRenderableID) {
        if(ScarpedApp.currentRegionIsExpiredTestRegion()) {
            ScarpedApp.showFeatureNotInDemoAlert(activity, false);
            return;
        }

        Intent intent;
        // show shape description simply as a HTML page
        if(!ScarpedApp.mayShowShapeDetails(shapeRenderableID)) {
            intent = generateIntent(IntentActionPurchasesImplicit, "", null);
        } else {
            intent = generateIntent(IntentActionHTMLView, url, text);
            intent.putExtra("SHAPE_ID", shapeRenderableID);
            intent.putExtra("HAS_BUTTON", true);
            intent.putExtra("ENABLE_ZOOM", false);
        }

        if(RMActivity.isAppVisible())
            activity.startActivity(intent);
    }
    
    /**
     * webTitle is passed as the title and url as the link data; internalBrowser only selects which
     * of the two HTML link types is used.
     */
    public static void showWebView(Activity activity, String webTitle, String url, boolean internalBrowser) {
        Intent intent = null;
        if (internalBrowser)
            intent = generateIntent(IntentActionHTMLViewInternal, webTitle, url);
        else
            intent = generateIntent(IntentActionHTMLView, webTitle, url);

        if(RMActivity.isAppVisible())
            activity.startActivity(intent);
    }
    public static void showWebView(Activity activity, String webTitle, String url) {
        showWebView(activity, webTitle, url, false);
    }
    /**
     * text becomes the title and url the link data, with the webcam id under SHAPE_ID.
     */
    public static void showWebcam(Activity activity, BigInteger webcamID, String text, String url) {
        Intent intent = generateIntent(IntentActionWebcam, text, url);
        intent.putExtra("SHAPE_ID", webcamID);

        if(RMActivity.isAppVisible())
            activity.startActivity(intent);
    }
    public static void showSearchResults(Activity activity, String text, String category) {
        Intent intent = generateIntent(IntentActionResultList, text, "");
        intent.putExtra("SHAPE_CATEGORY", category);
        Log.i(TAG,"Starting ResultList with Category: " + category);

        if(RMActivity.isAppVisible())
            activity.startActivity(intent);
    }
    /**
     * The current activity is finished; the splash screen receives the old intent as BACK_INTENT,
     * wrapped in a PendingIntent of this app, so that it only starts what this app asked for. Only
     * the component and extras of the old intent are carried over; its action, data and flags are
     * not.
     */
    public static void showSplashscreen(Activity activity, Intent oldIntent) {
        Intent splashIntent = new Intent(activity.getApplicationContext(), RMSplashScreen.class);
        Intent backIntent = new Intent();
        backIntent.setComponent(oldIntent.getComponent());
        backIntent.putExtras(oldIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, calls for the same component share one
        // PendingIntent, and the newest call's extras replace the older ones.
        splashIntent.putExtra("BACK_INTENT", PendingIntent.getActivity(activity, 0, backIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        activity.startActivity(splashIntent);
        // The current activity is finished only after the splash screen has been started.
        activity.finish();
    }
    public static void showTrackDetails(Activity activity, int trackId) {
        showTrackDetails(activity, trackId, -1);
    }
    /**
     * An adapterPos of -1 means no adapter position; TRACK_ADAPTER_POSITION is then not written.
     */
    public static void showTrackDetails(Activity activity, int trackId, int adapterPos) {
        TrackManagerAPI trackManager = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        Intent intent = generateIntent(IntentActionTrackDetails, "", "");
        if(adapterPos != -1)
            intent.putExtra("TRACK_ADAPTER_POSITION", adapterPos);
        intent.putExtra("TRACK_ID", trackId);

        if(RMActivity.isAppVisible())
            activity.startActivity(intent);
    }
    public static void showOSMView(Activity activity, boolean showRegionSelectionOverlay, String osmPresetCategory) {
        showOSMView(activity, showRegionSelectionOverlay, osmPresetCategory, false);
    }
    /**
     * The region-selection bounds flag and the category are written only when the overlay is
     * requested; otherwise the bundle stays empty. The title is the application label.
     */
    public static void showOSMView(Activity activity, boolean showRegionSelectionOverlay, String osmPresetCategory, boolean showRegionSelectionBounds) {
        Bundle bundle = new Bundle();
        if(showRegionSelectionOverlay) {
            bundle.putBoolean("SHOW_REGION_SELECTION_OVERLAY", true);
            bundle.putBoolean("SHOW_REGION_SELECTION_BOUNDS", showRegionSelectionBounds);
            bundle.putString("CURRENT_CATEGORY", osmPresetCategory);
        }
        startActivity(activity, QuickLinkFactory.IntentActionOSM, ScarpedApp.getApplicationLabel(), bundle);
    }
    public static void showRootView(Activity activity) { showRootView(activity, false); }
    /**
     * The alert flag is only written when true, so the root menu sees it as absent otherwise.
     */
    public static void showRootView(Activity activity, boolean showDownloadCoverageNowAlert) {
        Bundle bundle = new Bundle();
        if(showDownloadCoverageNowAlert) {
            bundle.putBoolean("SHOW_DOWNLOAD_COVERAGE_NOW_ALERT", true);
        }
        startActivity(activity, QuickLinkFactory.IntentActionRootMenu, ScarpedApp.getApplicationLabel(), bundle);
    }

    /**
     * Only builds the path, named "JPEG_" plus a timestamp to the second plus "_.jpg", in the
     * picture storage directory; no file is created here. Two captures within the same second get
     * the same name.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = ScarpedApp.getPictureStorageDirectory();
        File image = new File(storageDir, imageFileName + ".jpg");

        return image;
    }

    /**
     * Without storage permission the request is made under REQUEST_PICK_IMAGE and the method
     * returns. The gallery picker result also comes back under that code.
     */
    public static void dispatchPickPictureIntent(Activity activity) {
        if(!scarpedApp.checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PreferenceKeys.REQUEST_PICK_IMAGE))
            return;

        Intent openPhotoGalleryIntent = new Intent(Intent.ACTION_PICK);
        openPhotoGalleryIntent.setType("image/*");

        if(RMActivity.isAppVisible())
            activity.startActivityForResult(openPhotoGalleryIntent, PreferenceKeys.REQUEST_PICK_IMAGE);
    }

    public static void dispatchTakePhotoIntent(Activity activity) {
        dispatchTakePhotoIntent(activity, PreferenceKeys.REQUEST_TAKE_PHOTO);
    }
    /**
     * Only starts when storage permission is granted and some camera app can handle the capture.
     * The absolute path is saved in preferences before launching, because handleActivityResult
     * reads it from there rather than from the result intent. The camera receives a content URI
     * from FileProvider under the authority in R.string.provider_authority.
     */
    public static void dispatchTakePhotoIntent(Activity activity, int requestCode) {
        if(!scarpedApp.checkAndRequestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode))
            return;

        final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePhotoIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG,"Error when creating file  " + photoFile );
                return;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(activity,
                        activity.getString(R.string.provider_authority),
                        photoFile);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                prefs.edit().putString(PreferenceKeys.RequestTakePhotoFilepath, photoFile.getAbsolutePath()).apply();
                if (RMActivity.isAppVisible()) {
                    activity.startActivityForResult(takePhotoIntent, requestCode);
                }
            }

        }

    }

    /**
     * Handles only REQUEST_TAKE_TRACK_PHOTO and returns true for it whatever the result code;
     * every other request code is logged and returns false. The path comes from the preference
     * written by dispatchTakePhotoIntent.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.d(TAG,"handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data): " + Integer.toString(requestCode) + " " + Integer.toString(resultCode));
        if(requestCode == PreferenceKeys.REQUEST_TAKE_TRACK_PHOTO) {
            if(resultCode == Activity.RESULT_OK) {
                final String filepath = PreferenceKeys.getStringPreference(PreferenceKeys.RequestTakePhotoFilepath);
                final File pic = new File(filepath);

                // The file may still be empty, so wait until the camera app has written the image
                final Date startTime = new Date();
                // Polls every 50 ms on the calling thread until the file has content. The elapsed
                // time is truncated to whole seconds, so 10999 ms gives 10 and the wait continues,
                // while 11000 ms gives 11 and it aborts with a toast. The wait therefore lasts up
                // to about 11 seconds. A missing file has length 0 and also ends in the timeout.
                while(pic.length() == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG,"Picture at " + filepath + " has no length, yet");

                    long nowMS = (new Date()).getTime();
                    long msSinceStartTime = nowMS - startTime.getTime();
                    long msSinceStartTimeSeconds = msSinceStartTime/1000;
                    if( msSinceStartTimeSeconds > 10) {
                        // More than 10 seconds...
                        CommonUtils.showStyledToast(activity,"Waited more than " + Long.toString(msSinceStartTimeSeconds) + " seconds for the image " + filepath + " to be written. Aborting...", Toast.LENGTH_LONG);
                        return true;
                    }
                }

                // This runnable is executed right here with run(), not posted, so the gallery
                // update happens synchronously before the method returns.
                new Runnable() {
                    @Override
                    public void run() {
                        // Add the taken picture to the gallery
                        Utils.addPicToGallery(pic);
						
						// The track update is queued on the GL thread when a GL view exists,
						// otherwise it runs inline.
						GLView glView = ScarpedApp.getInstance().getGLView();
						Runnable r = new Runnable() {
							@Override
							public void run() {
								Location location = ScarpedApp.getInstance().getLastKnownLocation();
								GeodCoordHFloat geodCoordHF = new GeodCoordHFloat();
								// Without a last known location the image gets a
								// default-constructed coordinate.
								if (location != null)
									geodCoordHF = new GeodCoordHFloat(new GeodCoordFloat((float) location.getLatitude(), (float) location.getLongitude()), (float) location.getAltitude());
								// Images are attached only while a tracking track is active; with
								// community enabled addImage is used, otherwise
								// addImageSimpleCopy. The track is then stored and listeners are
								// notified.
								if(RMTrackingService.getCurrentTrackingTrackId() != TrackManagerAPI.getInvalidTrackId()) {
									if(!Config.ENABLED_COMMUNITY)
										// add image to track
										ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI().addImageSimpleCopy(RMTrackingService.getCurrentTrackingTrackId(), filepath, geodCoordHF);
									else
										ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI().addImage(RMTrackingService.getCurrentTrackingTrackId(), filepath, geodCoordHF);
									
									// store track
									ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI().store(RMTrackingService.getCurrentTrackingTrackId());
	
									// notify that the track data changed
									XLContentUtils.triggerOnTrackDataUpdated(RMTrackingService.getCurrentTrackingTrackId());
								}
							}
						};

						if(glView != null)
							glView.queueEvent(r);
						else
							r.run();

                    }
                }.run();
                return true;
            }
            else {
                Log.e(TAG,"Request " + Integer.toString(requestCode) + " returned with resultCode " + Integer.toString(resultCode) + " !");
                return true;
            }
        }
        else {
            Log.e(TAG,"Unknown request " + Integer.toString(requestCode) + " passed by...");
        }
        return false;
    }

    /**
     * Maps a menu item id to an action. The branches for map modes, OSM, web pages, options,
     * region switch, home, search dialog, layers dialog, coordinates, coverages, search, the
     * custom map and track photo return true. The layers popup, ACTION_VIEW, toggle_drawer and
     * unknown ids return false even when they act.
     */
    static public boolean handleMenuItemClick(Activity activity, MenuItem item) {

        String language = Locale.getDefault().getLanguage();

        int itemId = item.getItemId();

        boolean handled = false;
        boolean isRMActivity = activity instanceof RMActivity;

        if(isRMActivity) {
            RMActivity rmactivity = (RMActivity) activity;

            rmactivity.selectActionItem(itemId);
        }

        // The new screen is launched with the current intent's extras, plus DontShowTips set to
        // true, as its starting bundle.
        Bundle extras = activity.getIntent().getExtras();
        if(extras == null) {
            extras = new Bundle();
        }

        extras.putBoolean(PreferenceKeys.DontShowTips.key, true);

        if(itemId == R.id.map3d || itemId == R.id.map2d) {
            if(itemId == R.id.map3d) {
                // Set Extra parameter that the 3D map should be displayed
                extras.putString("LINK_TYPE", QuickLinkFactory.IntentAction3DView);
                startActivity(activity, QuickLinkFactory.IntentAction3DView, "", extras);
                handled = true;
            } else {
                // Set Extra parameter that the 2D map should be displayed
                extras.putString("LINK_TYPE", QuickLinkFactory.IntentAction2DView);
                startActivity(activity, QuickLinkFactory.IntentAction2DView, "", extras);
                handled = true;
            }
        } else if (itemId == R.id.osm) {
            // open OSM viewport at the current user position - if we are coming from the map view
            if(activity instanceof RMMapView) {
                NavigationAPI navigationAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();

                GeodCoordDouble coord = navigationAPI.getVirtualUserPosition();
                double lat = coord.getLat();
                double lon = coord.getLon();

                double virtualUserPositionHeight = navigationAPI.getVirtualUserPositionHeight();
                LatLng cameraPos = new LatLng(lat, lon);

                // Zoom is the base-2 logarithm of 4e7 divided by the height; for example, a height
                // of 10000 gives log2(4000), about 11.97.
                extras.putFloat("FLYTO_POSITION_ZOOM", (float)(Math.log(4e7 / virtualUserPositionHeight) / Math.log(2.0)));
                extras.putParcelable("FLYTO_POSITION", cameraPos);
                extras.putString("LINK_TYPE", QuickLinkFactory.IntentActionOSM);
                startActivity(activity, QuickLinkFactory.IntentActionOSM, CommonUtils.translateString("ActivityOSM"), extras);
                handled = true;
            } else {
                // Outside a map view OSM opens without any fly-to position.
                startActivity(activity, QuickLinkFactory.IntentActionOSM, CommonUtils.translateString("ActivityOSM"));
                handled = true;
            }
        } else if (itemId == R.id.info_pages) {
            // Open the localized info pages
            showWebView(activity, "", "file://" + ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/3d.html", language));
            handled = true;
        } else if (itemId == R.id.skiamade_custom_map) {
            // Returns directly, skipping the shared return at the end.
            QuickLinkFactory.openSkiAmadeCustomMap(activity);
            handled = true;
            return handled;
        } else if (itemId == R.id.manual) {
            showWebView(activity, CommonUtils.translateString("manual"), "file://" + ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/manual.html", language));
            handled = true;
        } else if (itemId == R.id.impressum) {
            // Use the localized impressum file without disclaimer
            showWebView(activity, CommonUtils.translateString("impressum"), "file://" + ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/impressum_nodisclaimer.html", language));
            handled = true;
        } else if (itemId == R.id.options) {
            startActivity(activity, QuickLinkFactory.IntentActionOptions, CommonUtils.translateString("options"));
            handled = true;
        } else if (itemId == R.id.safety_notes) {
            showWebView(activity, CommonUtils.translateString("safety_notes"),"file://" + ScarpedApp.getInstance().getScarpedApp().getInternationalizationAPI().findBestFittingFileLocalization(ScarpedApp.getInstance().getPersistentsPath() + "html/safety_notes.html", language));
            handled = true;
        } else if (itemId == R.id.switchRegion) {
            startActivity(activity, QuickLinkFactory.IntentActionMapDownload, CommonUtils.translateString("switchRegion"));
            handled = true;
        } else if(itemId == android.R.id.home) {
            showRootView(activity);
            handled = true;
        } else if (itemId == R.id.layers) {
            // The popup anchors on the layers button when present, else on the action bar
            // placeholder. Its listener is the activity itself, so the activity must implement
            // PopupMenu.OnMenuItemClickListener or the cast throws.
            View layersButton = activity.findViewById(R.id.layers);
            if (layersButton == null) {
                layersButton = activity.findViewById(R.id.actionBarPlaceHolder);
            }
            PopupMenu popupMenu = new PopupMenu(activity, layersButton);
            popupMenu.getMenu().add(0, R.id.map3d, 0, CommonUtils.translateString("three_d"));
            popupMenu.getMenu().add(0, R.id.map2d, 0, CommonUtils.translateString("two_d"));
            // OSM is offered only when enabled in Config and its activity is declared in the
            // manifest.
            if(Config.ENABLED_OSM && correspondingActivityExists(QuickLinkFactory.IntentActionOSM)) {
                popupMenu.getMenu().add(0, R.id.osm, 0, CommonUtils.translateString("OSM"));
            }
            popupMenu.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)activity);
            popupMenu.show();
        } else if (itemId == R.id.map_location_search) {
        	GLView view = null;
        	try {
				// Looks up a public no-argument getGLView on the activity's class; if it is
				// missing or fails, view stays null.
				Method getGLView = activity.getClass().getMethod("getGLView", new Class[] { });
				view = (GLView)getGLView.invoke(activity);
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}

			if (view == null) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				// Without a GL view the builder is shown with no title, message or buttons.
				alertDialog.show();
			} else {
	        	RMSearchDialog searchDialog = new RMSearchDialog();
	        	searchDialog.setGLView(view);
	        	searchDialog.show(activity.getFragmentManager(), "RMSearchDialog");
        	}
        	handled = true;
        } else if (itemId == R.id.map_pois) {
        	GLView view = null;
        	try {
				Method getGLView = activity.getClass().getMethod("getGLView", new Class[] { });
				view = (GLView)getGLView.invoke(activity);
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
        	
        	// The layers dialog is used when there is a GL view or the activity is a topo map. A
        	// topo map gets line strings only when its shape layers are visible, and never point
        	// shapes; other activities get both.
        	if (view != null || activity instanceof RMTopoMap) {
	        	RMLayersDialog rmLayersDialog = new RMLayersDialog();
	        	rmLayersDialog.setGLView(view);
	        	rmLayersDialog.setWithLineStrings(!(activity instanceof RMTopoMap) || ((RMTopoMap)activity).getShapeLayersVisibility());
	        	rmLayersDialog.setWithPointShapes(!(activity instanceof RMTopoMap));
	        	rmLayersDialog.show(activity);
        	} else {
        		final ShapeLayerAPI shapeLayerAPI = scarpedApp.getScarpedApp().getShapeLayerAPI();
    			final GLView finalView = view;
    			StringArray layerNames = shapeLayerAPI.listShapeLayers();

    			// Only layers with at least one shape are listed. Each starts checked when its
    			// rendering is already enabled.
    			final ArrayList<String> nonEmptyLayers = new ArrayList<>((int)layerNames.size());
    			for (int i = 0; i < layerNames.size(); ++i) {
    				String layerName = layerNames.get(i);
    				if (shapeLayerAPI.getShapeCount(layerName) > 0) {
    					nonEmptyLayers.add(layerName);
    				}
    			}
    			CharSequence[] charLayerNames = new CharSequence[nonEmptyLayers.size()];
    			final boolean[] checked_items = new boolean[charLayerNames.length];
    			for (int i = 0; i < checked_items.length; ++i) {
    				final String layerName = nonEmptyLayers.get(i);
    				charLayerNames[i] = layerName;
    				checked_items[i] = shapeLayerAPI.isRenderingEnabled(layerName);
    			}
    			
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Optionen");
				builder.setMultiChoiceItems(
		    	        charLayerNames,
		    	        checked_items,
		    	        new DialogInterface.OnMultiChoiceClickListener() {
		    	          @Override
		    	          public void onClick(DialogInterface dialog, final int which, final boolean isChecked) {
		    	            // Layer changes run on the GL thread when there is one; the render
		    	            // request is issued right after queueing.
		    	            Runnable r = new Runnable() {
		    	              @Override
		    	              public void run() {
		    	                String layerName = nonEmptyLayers.get(which);
		    	                if (isChecked) {
		    	                  shapeLayerAPI.enableShapeRendering(layerName);
		    	                  Log.i("MapOptions", "Enabled layer '"+layerName+"'");
		    	                } else {
		    	                  
		    	                  // Unchecking first disables every listed layer, then re-enables
		    	                  // each entry still marked in checked_items. Example: layers A,
		    	                  // B, C with A and C checked; unchecking C disables all three,
		    	                  // marks C false, and enables A again.
		    	                  for (long i = 0; i < nonEmptyLayers.size(); ++i) {
		    	                    String otherLayerName = nonEmptyLayers.get((int)i);
		    	                    shapeLayerAPI.disableShapeRendering(otherLayerName);
		    	                  }
		    	                  
		    	                  checked_items[which] =false;
		    	                  
		    	                  for (int i = 0; i < nonEmptyLayers.size(); ++i) {
		    	                    if (checked_items[i]) {
		    	                      String otherLayerName = nonEmptyLayers.get(i);
		    	                      shapeLayerAPI.enableShapeRendering(otherLayerName);
		    	                    }
		                          }

		    	                  Log.i("MapOptions", "Disabled layer '"+layerName+"'");
		    	                }
		    	              }
		    	            };
		    	            // With a GL view the change is queued on its thread and a render is
		    	            // requested; without one it runs on the calling thread.
		    	            if (finalView != null) {
		    	              finalView.queueEvent(r);
		    	              finalView.requestRender();
		    	            } else {
		    	              r.run();
		    	            }
		    	          }
		    	        });

		    		builder.show();
        	}
        	handled = true;
        } else if (itemId == R.id.coordinates_input) {
        	// Casts to RMActivity, so this id must only be used from an RMActivity.
        	CoordinatesInput.getsInstance().show((RMActivity)activity);
        	handled = true;
        } else if (itemId == R.id.coverages) {
            startActivity(activity, QuickLinkFactory.IntentActionCoverages, CommonUtils.translateString("coverages_downloads"));
            handled = true;
        } else if (itemId == R.id.search) {
            startActivity(activity, QuickLinkFactory.IntentActionSearch, CommonUtils.translateString("search"));
            handled = true;
        } else if (itemId == R.id.ACTION_VIEW) {
            // Link data comes from the weak-reference list, or from the DummyMenuItem; it is ""
            // when nothing was recorded.
            String uri = getLinkData(item);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } else if (itemId == R.id.take_track_photo) {
            dispatchTakePhotoIntent(activity, PreferenceKeys.REQUEST_TAKE_TRACK_PHOTO);
            handled = true;
        } else if (itemId == R.id.toggle_drawer) {
            if(isRMActivity) {
                RMActivity rmActivity = (RMActivity)activity;

                rmActivity.toggleDrawer();
            }
        }

        return handled;
    }

    /**
     * Added only when the share flag in Config is on. The item uses the caller's click listener
     * rather than handleMenuItemClick.
     */
    static public void addShareMenuItem(Menu menu, MenuItem.OnMenuItemClickListener menuItemClickListener) {
        ScarpedApp scarpedApp = ScarpedApp.getInstance();
        if(Config.ENABLED_FACEBOOK) {
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.shareButton, 0, CommonUtils.translateString("share"));
            shareMenuItem.setOnMenuItemClickListener(menuItemClickListener);
            MenuItemCompat.setShowAsAction(shareMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareMenuItem.setIcon(scarpedApp.getResources().getDrawable(R.drawable.quicklink_facebook));
        }
    }

    /**
     * A DummyMenuItem carries its own data. Any other item is looked up by equals in the weak
     * list, pruning cleared entries along the way; the scan stops at the first match, and "" is
     * returned when there is none.
     */
    static public String getLinkData(MenuItem item) {
        if (item instanceof DummyMenuItem) {
            return ((DummyMenuItem)item).getLinkData();
        } else {
            synchronized (sMenuItemToLinkData) {
                for (int i = 0; i < sMenuItemToLinkData.size(); ++i) {
                    Pair<WeakReference<MenuItem>, String> test = sMenuItemToLinkData.get(i);
                    if (item.equals(test.first.get())) {
                        return test.second;
                    }
                    if (test.first.get() == null) {
                        sMenuItemToLinkData.remove(i);
                        --i;
                    }
                }
            }
            return "";
        }
    }




    /**
     * If starting the view intent throws, for example because no app handles the URI, a chooser is
     * started instead; an exception from that second start is not caught.
     */
    static public void openUrlExternally(Activity activity, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG,"Exception thrown while opening url in external app...");
            // chooser will show a dialog letting the user select an external app
            Intent chooser = Intent.createChooser(intent, CommonUtils.translateString("ChooseApp"));
            activity.startActivity(chooser);
        }
    }

    /**
     * Drawer entries built from the menu structure, reused across fillDrawer calls until
     * updateDrawer sets sUpdateDrawer. Both fields are only touched while holding sUpdateMutex.
     */
    static private ArrayList<SimpleImageTextAdapter.Item> sDrawerItemCandidates;
    static private boolean sUpdateDrawer = true;
    static private final Object sUpdateMutex = new Object();

    public static void updateDrawer() {
        synchronized (sUpdateMutex) {
            sUpdateDrawer = true;
            RMActivity.resetViewRequestTS = new Date(); // causes views to be reloaded
        }
    }

    /**
     * Rebuilds the cached candidates when there are none or they are stale. It then copies the
     * candidates that pass the Config filters into a per-call list and binds that list to the
     * drawer's ListView. Rows tap through to startActivity. Returns the DrawerLayout, filled even
     * when the drawer is locked.
     */
    public static DrawerLayout fillDrawer(final Activity activity, View actionbarFrameLayout) {
        final DrawerLayout drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawer_layout);
        ListView listView = (ListView)activity.findViewById(R.id.drawer_list);
        Resources res = ScarpedApp.getInstance().getResources();

        final ArrayList<SimpleImageTextAdapter.Item> drawerItems = new ArrayList<>();
        synchronized (sUpdateMutex) {
            if(sDrawerItemCandidates == null || sUpdateDrawer) {
                MenuStructureAPI menuStructureAPI = ScarpedApp.getInstance().getScarpedApp().getMenuStructureAPI();

                sDrawerItemCandidates = new ArrayList<>();

                // A "drawer" quick link menu gives Action entries with translated label, link data
                // and bar colour. Without one, a fixed list of plain link-type strings with
                // bundled icons is used.
                if (menuStructureAPI.hasQuickLinkMenu("drawer")) {
                    MenuListing menuListing = menuStructureAPI.getQuickLinkMenu("drawer");

                    for(int i = 0; i < menuListing.getMenuEntryCount(); i++) {
                        MenuEntry menuEntry = menuListing.getMenuEntry(i);
                        String iconFileString = Utils.imageFileStringToUri(menuEntry.getIconBaseName());

                        QuickLinkFactory.Action action = new QuickLinkFactory.Action(menuEntry.getLinkType(),
                                CommonUtils.translateString(menuEntry.getLabel()),
                                menuEntry.getLinkData());
                        sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item(iconFileString, action.label, action, CommonUtils.getColor(menuEntry.getLabelBarColor())));
                    }
                } else {

                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_home, CommonUtils.translateString("Home"), QuickLinkFactory.IntentActionRootMenu));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_map3d, CommonUtils.translateString("Launcher3DMapTitle"), QuickLinkFactory.IntentAction3DView));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_map2d, CommonUtils.translateString("Launcher2DMapTitle"), QuickLinkFactory.IntentAction2DView));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_maposm, CommonUtils.translateString("LauncherOSMTitle"), QuickLinkFactory.IntentActionOSM));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_tracking, CommonUtils.translateString("ActivityTracking"), QuickLinkFactory.IntentActionTracking));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_trackmanager, CommonUtils.translateString("LauncherTrackManagerTitle"), QuickLinkFactory.IntentActionTrackManager));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_community, CommonUtils.translateString("Community"), QuickLinkFactory.IntentActionCommunity));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_search, CommonUtils.translateString("search"), QuickLinkFactory.IntentActionSearch));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_coverages, CommonUtils.translateString("Coverages"), QuickLinkFactory.IntentActionCoverages));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_settings, CommonUtils.translateString("common_prefs"), QuickLinkFactory.IntentActionOptions));
                    // The manual row opens the tips pages when there is at least one; otherwise it
                    // opens the manual.
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_manual, CommonUtils.translateString("manual"), ScarpedApp.getNumberOfPages("tips") != 0 ? IntentActionTips : IntentActionManual));
                    sDrawerItemCandidates.add(new SimpleImageTextAdapter.Item("drawable://" + R.drawable.icon_impressum, CommonUtils.translateString("impressum"), QuickLinkFactory.IntentActionImpressum));

                }
                sUpdateDrawer = false;
            }

            for (SimpleImageTextAdapter.Item item : sDrawerItemCandidates) {
                // Plain string entries are dropped for OSM, tracking, track manager or community
                // when that feature is off. Action entries are dropped only when they equal OSM
                // with the metgis or tiles-grid addition and that feature is off; compareTo
                // ignores labels, so any label matches.
                if( !(!Config.ENABLED_OSM && item.object instanceof String && ((String)item.object).equals(QuickLinkFactory.IntentActionOSM)) &&
                        !(!Config.ENABLED_TRACKING && item.object instanceof String && ((String)item.object).equals(QuickLinkFactory.IntentActionTracking)) &&
                        !(!Config.ENABLED_TRACKMANAGER && item.object instanceof String && ((String)item.object).equals(QuickLinkFactory.IntentActionTrackManager)) &&
                        !(!Config.ENABLED_COMMUNITY && item.object instanceof String && ((String)item.object).equals(QuickLinkFactory.IntentActionCommunity)) &&
                        !(!Config.ENABLED_METGIS_LAYER && item.object instanceof QuickLinkFactory.Action && ((QuickLinkFactory.Action)item.object).compareTo(new QuickLinkFactory.Action(IntentActionOSM, "", IntentAdditionMetgis)) == 0) &&
                        !(!Config.ENABLED_TILES_GRID && item.object instanceof QuickLinkFactory.Action && ((QuickLinkFactory.Action)item.object).compareTo(new QuickLinkFactory.Action(IntentActionOSM, "", IntentAdditionTilesGrid)) == 0)
                        ) {
                    drawerItems.add(item);
                }
            }
        }
        DrawerAdapter drawerAdapter = new DrawerAdapter(activity, drawerItems);

        listView.setAdapter(drawerAdapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // start the corresponding activity
                Object obj = drawerItems.get(position).object;
                if (obj instanceof String) {
                    // String rows start with an empty title; Action rows pass their label and link
                    // data and no extra options.
                    QuickLinkFactory.startActivity(activity, (String) obj, "");
                } else if (obj instanceof QuickLinkFactory.Action) {
                    QuickLinkFactory.Action action = (QuickLinkFactory.Action) obj;
                    QuickLinkFactory.startActivity(activity, action.intentAction, action.label, action.linkData, null);
                }
            }
        });
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        // With the drawer disabled it stays closed and cannot be swiped open, though its list is
        // still filled.
        if(!Config.DRAWER_ENABLED)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // set drag edge width
        try {
            // Reaches into DrawerLayout's left ViewDragHelper to widen the edge that starts a
            // swipe to 50 dp in pixels, then restores both fields' accessibility flags. Any
            // failure is swallowed and the default edge width stays.
            Field mDragger = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            boolean mDraggerState = mDragger.isAccessible();
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(drawerLayout);
            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            boolean mEdgeSizeState = mEdgeSize.isAccessible();
            mEdgeSize.setAccessible(true);
            mEdgeSize.setInt(draggerObj, (int) CommonUtils.convertDpToPixel(50));
            mDragger.setAccessible(mDraggerState);
            mEdgeSize.setAccessible(mEdgeSizeState);
        } catch (Exception e) {
        }

        return drawerLayout;
    }

    private static class DummyMenuItem implements MenuItem {
        private int itemId = 0;
        private String linkData;

        public int getItemId() { return itemId; }

        DummyMenuItem(int itemId, String linkData) {
            this.itemId = itemId;
            this.linkData = linkData;
        }

        String getLinkData() {
            // A null link data string reads back as "".
            return linkData == null ? "" : linkData;
        }

        @Override public boolean collapseActionView() { return false; }

        @Override public boolean expandActionView() { return false; }

        @Override public ActionProvider getActionProvider() { return null; }

        @Override public View getActionView() { return null; }

        @Override public char getAlphabeticShortcut() { return 0; }

        @Override public int getGroupId() { return 0; }

        @Override public Drawable getIcon() { return null; }

        @Override public Intent getIntent() { return null; }

        @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }

        @Override public char getNumericShortcut() { return 0; }

        @Override public int getOrder() { return 0; }

        @Override public SubMenu getSubMenu() { return null; }

        @Override public CharSequence getTitle() { return null; }

        @Override public CharSequence getTitleCondensed() { return null; }

        @Override public boolean hasSubMenu() { return false; }

        @Override public boolean isActionViewExpanded() { return false; }

        @Override public boolean isCheckable() { return false; }

        @Override public boolean isChecked() { return false; }

        @Override public boolean isEnabled() { return false; }

        @Override public boolean isVisible() { return false; }

        @Override public MenuItem setActionProvider(ActionProvider actionProvider) { return null; }

        @Override public MenuItem setActionView(int resId) { return null; }

        @Override public MenuItem setActionView(View view) { return null; }

        @Override public MenuItem setAlphabeticShortcut(char alphaChar) { return null; }

        @Override public MenuItem setCheckable(boolean checkable) { return null; }

        @Override public MenuItem setChecked(boolean checked) { return null; }

        @Override public MenuItem setEnabled(boolean enabled) { return null; }

        @Override public MenuItem setIcon(int iconRes) { return null; }

        @Override public MenuItem setIcon(Drawable icon) { return null; }

        @Override public MenuItem setIntent(Intent intent) { return null; }

        @Override public MenuItem setNumericShortcut(char numericChar) { return null; }

        @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return null; }

        @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) { return null; }

        @Override public MenuItem setShortcut(char numericChar, char alphaChar) { return null; }

        @Override public void setShowAsAction(int actionEnum) { }

        @Override public MenuItem setShowAsActionFlags(int actionEnum) { return null; }

        @Override public MenuItem setTitle(int title) { return null; }

        @Override public MenuItem setTitle(CharSequence title) { return null; }

        @Override public MenuItem setTitleCondensed(CharSequence title) { return null; }

        @Override public MenuItem setVisible(boolean visible) { return null; }
    }

    /**
     * Does nothing unless the current region is valid. The CUSTOM_MAP_ID key in the region's INI
     * section is appended as a zoom query when non-empty. A "de" language code gets the German
     * page and title, and any other code the English ones. The launch does not check app
     * visibility.
     */
    public static void openSkiAmadeCustomMap(Activity activity) {
        long regionID = Utils.getCurrentRegionId();	
		if(Utils.isValidRegion(regionID)) {
			DynamicRegionsAPI dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
		    String customMapID = dynamicRegionsAPI.getINIFile(regionID).getString(dynamicRegionsAPI.getRegionSection(regionID) + "/CUSTOM_MAP_ID");
		    
		    String language = Utils.getLanguageCode();
		    String url = "https://www.skiregion.example/de/winter/skiregionen/pistenpanorama";
		    String title = "Pistenpanorama";
		    if(!language.equals("de")) {
		    	url = "https://www.skiregion.example/en/winter/skiresorts/slopespanorama"; 
		    	title = "Slopes Panorama";
		    }

		    if(customMapID.length() > 0)
		    	url += "?zoom=" + customMapID;
		    
			activity.startActivity(generateIntent(IntentActionHTMLViewInternal, title, url, null));
		}
    }

    /**
     * Drawer action holding link type, translated label and link data. Ordering and equality use
     * link type, then link data; the label never takes part, and both compared fields must be
     * non-null.
     */
    static class Action implements Comparable<Action> {
        final String intentAction;
        final String label;
        final String linkData;

        Action(String intentAction, String label, String linkData) {

            this.intentAction = intentAction;
            this.label = label;
            this.linkData = linkData;
        }

        @Override
        public int compareTo(Action other) {
            int cmp = intentAction.compareTo(other.intentAction);
            if(cmp != 0) {
                return cmp;
            }

            return linkData.compareTo(other.linkData);
        }
    }

    /**
     * Minimal future that switches the renderer's 2D mode when run on the GL thread. done is
     * volatile so a thread spinning on isDone sees the write. cancel has no effect, and both get
     * methods return null at once without waiting, so callers must poll isDone.
     */
    static class ChangeMapModeFuture implements RunnableFuture {
        private final boolean twoDmode;
        private volatile boolean done = false;

        ChangeMapModeFuture(boolean twoDmode) {
            this.twoDmode = twoDmode;
        }

        @Override
        public void run() {
            ScarpedRendererAPI scarpedRendererAPI = ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI();
            scarpedRendererAPI.enable2DMapRendering(twoDmode);
            // done is set only after the mode change returns; if enable2DMapRendering throws,
            // isDone stays false.
            done = true;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public Object get()
                throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public Object get(long timeout, @NonNull TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }
    }
}
