/*
 * Robolectric tests of the app's start and its default menus. The first test runs the splash
 * screen up to the DS home screen, checks its tile grid and opens the webcams screen from a tile.
 * The second test clicks every drawer entry of menus.json and checks the screen each opens, with
 * the extra that screen needs. It then checks the login screen, the 3D map's action bar and the
 * topo map's menu. There is no @Before here, so only the first test calls
 * forgetFinishingActivities itself.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSLogin;
import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMSplashScreen;
import de.jalmetix.main.RMTopoMap;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher runs the engine's start-up and opens the DS home screen with the content's menu. */
    @Test
    public void splashOpensHomeWithTheContentMenuAndAButtonOpensItsScreen() throws Exception {
        AppRun.forgetFinishingActivities();
        // setup() drives the splash activity through create, start and resume; the 60000 ms wait
        // gives the start-up time to launch the home screen.
        RMSplashScreen splash = Robolectric.buildActivity(RMSplashScreen.class).setup().get();
        Activity home = AppRun.open(AppRun.nextStarted(60000));
        assertTrue(home instanceof DSRootView);
        // the splash bar shows the start-up's progress, full when it is over
        ProgressBar bar = splash.findViewById(R.id.splashBar);
        // Progress equal to the bar's maximum means the start-up finished.
        assertEquals(bar.getMax(), bar.getProgress());

        // every entry of menus.json is a tile of the grid that fills the screen, the buttons with their label
        AppRun.layout();
        // A layout pass is run first, so the tiles have real sizes.
        ViewGroup grid = home.findViewById(R.id.menuGrid);
        // Ten tiles are expected, while only eight labels are checked by text below.
        assertEquals(10, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            assertTrue("tile " + i + " " + tile.getWidth() + "x" + tile.getHeight(), tile.getWidth() > 0 && tile.getHeight() > 0);
        }
        // Integer division: the grid must be taller than half the decor view's height.
        assertTrue(grid.getHeight() > home.getWindow().getDecorView().getHeight() / 2);
        // the labels of menus.json as en.json translates them
        for (String label : new String[] {"Map", "Route planner", "Ski pass", "Weather", "Webcams", "My tracks", "Search", "Settings"}) {
            // A label counts only if it is found, shown and has a visible rectangle on screen.
            View shown = AppRun.findText(grid, label);
            assertNotNull(label, shown);
            assertTrue(label, shown.isShown() && shown.getGlobalVisibleRect(new Rect()));
        }

        AppRun.tap(home, "Webcams");
        Intent next;
        do {
            next = AppRun.nextStarted(5000);
        } while (next != null && next.getComponent().getClassName().equals(DSRootView.class.getName()));
        assertNotNull(next);
        assertEquals(DSWebcamsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The default content's drawer opens every screen of this build; the 3D and topo maps offer their own items. */
    @Test
    public void defaultMenusLeadToEveryScreen() throws Exception {
        Activity home = AppRun.start();
        // Drawer entries are read from quickLinkMenus.drawer of the menus.json in the persistents
        // path, the same file the drawer is built from.
        JSONObject menus = new JSONObject(AppRun.read(new File(ScarpedApp.getInstance().getPersistentsPath(), "menus.json"))).getJSONObject("quickLinkMenus");
        JSONArray entries = menus.getJSONArray("drawer");
        ListView drawer = home.findViewById(R.id.drawer_list);
        // One drawer row per JSON entry, so position i matches entry i.
        assertEquals(entries.length(), drawer.getAdapter().getCount());
        Map<String, Intent> opened = new HashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            // The click passes a null view and uses i as both position and id.
            drawer.performItemClick(null, i, i);
            // The key is "linkType linkData"; optString gives "" for a missing linkData, so an
            // entry such as "map" is stored as "map " with a trailing space, and a later entry
            // with the same key replaces the earlier one.
            opened.put(entries.getJSONObject(i).getString("linkType") + " " + entries.getJSONObject(i).optString("linkData"), AppRun.nextStarted(3000));
        }
        // link type and data, the screen it opens, an extra that screen needs (search screen or result list: the category)
        String[][] screens = {
                {"multi_live_tracking ", "MultiLiveTracking", null}, {"select_tours_type ", "RMMyTourBook", null},
                {"category_search lifts", "RMSearch|RMResultListHost", "SHAPE_CATEGORY"}, {"category_search slopes", "RMSearch|RMResultListHost", "SHAPE_CATEGORY"},
                {"category_search huts", "RMSearch|RMResultListHost", "SHAPE_CATEGORY"}, {"category_search poi", "RMSearch|RMResultListHost", "SHAPE_CATEGORY"},
                {"osm metgis", "RMTopoMap", "TOPOMAP_METGIS_MODE"}, {"osm tiles_grid", "RMTopoMap", "TOPOMAP_TILES_GRID_MODE"},
                {"osm routing", "RMTopoMap", "TOPOMAP_ROUTING_OVERLAY"}, {"osm_region_selection ", "RMTopoMap", "SHOW_REGION_SELECTION_OVERLAY"},
                {"coverages ", "RMCoverages", null}, {"downloads html", "Downloads", null}, {"purchases ", "RMPurchase", null},
                {"ds_wifi ", "DSWiFi", null}, {"webcam_list webcam", "RMWebcam", null}, {"community ", "DSLogin", null}, {"logout ", "DSLogin", "LOGOUT"},
                {"sos ", "RMMapView", "SOS_MODE"}, {"panorama ", "RMMapView", "PHONE_TO_CAMERA_MODE"}};
        // The second column is a regular expression, so "RMSearch|RMResultListHost" accepts either
        // screen.
        for (String[] screen : screens) {
            Intent intent = opened.get(screen[0]);
            assertNotNull("drawer entry " + screen[0], intent);
            // replaceAll strips everything up to the last dot, for example ".main.RMSearch"
            // becomes "RMSearch".
            String shown = intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
            assertTrue(screen[0] + " opened " + shown, shown.matches(screen[1]));
            if ("SHAPE_CATEGORY".equals(screen[2])) {
                // For category links the category is the link data: "category_search lifts" must
                // carry SHAPE_CATEGORY "lifts".
                assertEquals(screen[0].split(" ")[1], intent.getStringExtra("SHAPE_CATEGORY"));
            } else if (screen[2] != null) {
                // Every other named extra must be a boolean set to true.
                assertTrue(screen[0] + " " + screen[2], intent.getBooleanExtra(screen[2], false));
            }
        }

        // the community entry's login screen stays open for a login, and keeps no password
        DSLogin login = AppRun.open(opened.get("community "));
        ((EditText) login.findViewById(R.id.et_username)).setText("carla");
        ((EditText) login.findViewById(R.id.et_password)).setText("Secret#2024");
        login.findViewById(R.id.btn_login).performClick();
        AppRun.settle();
        // After the login click the screen must not be finishing, and the default shared
        // preferences must hold no ELEMENTS_PW key.
        assertFalse(login.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("ELEMENTS_PW"));

        // the 3D map's bar: every item of its menu, a tap does its job
        RMMapView map = AppRun.open(opened.get("map "));
        // The bar's views are tagged with the menu item ids, so each name is turned into its
        // resource id by getIdentifier and then looked up by tag.
        ViewGroup bar = map.findViewById(R.id.grpActionItems);
        for (String id : new String[] {"map_pois", "coordinates_input", "map_location_search", "map2d", "map3d", "take_track_photo", "share_screenshot"}) {
            assertNotNull(id, bar.findViewWithTag(map.getResources().getIdentifier(id, "id", map.getPackageName())));
        }
        bar.findViewWithTag(R.id.map_location_search).performClick();
        // The search group is checked right after the click, with no settle in between.
        assertEquals(View.VISIBLE, map.findViewById(R.id.grpSearch).getVisibility());
        bar.findViewWithTag(R.id.coordinates_input).performClick();
        AppRun.settle();
        assertNotNull(map.findViewById(R.id.btnFlyToCoordinate));
        bar.findViewWithTag(R.id.map2d).performClick();
        // The 2D item switches the renderer, and the test waits up to 5000 ms until it reports 2D
        // rendering.
        AppRun.until("2D rendering", 5000, () -> ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI().is2DMapRenderingEnabled());
        bar.findViewWithTag(R.id.share_screenshot).performClick();
        AppRun.layout();
        // The share screen is checked by its class name string, as the first activity started that
        // is not the 3D map.
        assertEquals("de.jalmetix.main.ShareActivity", AppRun.nextOtherThan(RMMapView.class).getComponent().getClassName());

        // the topo map's menu offers the area selection for an offline download
        RMTopoMap topo = AppRun.open(opened.get("osm "));
        // The PopupMenu only supplies an empty Menu, which addMenuItems fills with the "osm"
        // items.
        Menu menu = new PopupMenu(topo, topo.getWindow().getDecorView()).getMenu();
        QuickLinkFactory.addMenuItems(topo, "osm", menu);
        assertNotNull(menu.findItem(R.id.custom_selection_download));
    }
}
