/*
 * Robolectric tests of the app's navigation: the home grid, the main menu, the drawer and action
 * items, the external helpers and the entry screen. The nested ContentApp builds the content each
 * test reads. Before the application starts, it copies the bundled "content" assets into the
 * persistent folder and then rewrites the menus, the region display names and the webcam feed
 * there. Most tests open a screen with open(), act on its views, and check the next started Intent
 * that AppRun reports. open() records each controller in "opened", so that destroyFinished can
 * tear down the screens that finished once the test is over.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.jalmetix.ds.main.DSRegionSelectionHost;
import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWebcamActivity;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.main.EntryActivity;
import de.jalmetix.main.RMMainMenu;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMRootView;
import de.jalmetix.main.RMSearchActivity;
import de.jalmetix.main.RMWebView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.DefaultQuickLinkFactory;
import de.jalmetix.utils.ExternalUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

/** Jobs 4, 5, 6, 8, 9: home grid, main menu, drawer and action items, external helpers, entry screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NavigationScreensTest.ContentApp.class)
public class NavigationScreensTest {

    @Before
    public void freshDSState() throws Exception {
        // Runs before every test, so each one starts from the same DS state rather than the state
        // the previous test left behind.
        AppRun.freshDSState();
    }

    /** The app with its default content, except the menus, the region display names and a DS webcam feed. */
    public static class ContentApp extends ScarpedApp {
        @Override
        public void onCreate() {
            // All the writes below happen before super.onCreate, so the app's own start-up already
            // sees the replaced files.
            File persistents = new File(getFilesDir(), "persistent");
            try {
                // Copies the whole "content" asset tree first. The files written next replace or
                // add to that copy.
                copy(getAssets(), "content", persistents);
                // The mainMenu entries sit on a grid by minCol/maxCol/minRow/maxRow. For example,
                // "options" spans columns 0 to 1 of row 1. The "test_screen" list mixes kept,
                // dropped and unknown ("no_such_item") link types for the action-item test.
                // drawerMenu() is spliced in before "test_screen", so its fragment must carry its
                // own trailing comma or be empty.
                write(new File(persistents, "menus.json"), "{\"mainMenu\": ["
                        + "{\"type\": \"RM_Button\", \"linkType\": \"lite:search\", \"label\": \"search\", \"minCol\": 0, \"maxCol\": 0, \"minRow\": 0, \"maxRow\": 0},"
                        + "{\"type\": \"RM_Button\", \"linkType\": \"pro:map3d\", \"label\": \"MenuMap\", \"minCol\": 1, \"maxCol\": 1, \"minRow\": 0, \"maxRow\": 0},"
                        + "{\"type\": \"RM_Button\", \"linkType\": \"options\", \"label\": \"common_prefs\", \"minCol\": 0, \"maxCol\": 1, \"minRow\": 1, \"maxRow\": 1},"
                        + "{\"type\": \"RM_Button\", \"linkType\": \"coming_soon\", \"label\": \"ComingSoon\", \"minCol\": 0, \"maxCol\": 0, \"minRow\": 2, \"maxRow\": 2}],"
                        + "\"quickLinkMenus\": {"
                        + drawerMenu()
                        + "\"test_screen\": [{\"linkType\": \"community\", \"label\": \"Community\", \"icon\": \"icon_community\"},"
                        + "{\"linkType\": \"no_such_item\", \"label\": \"search\"},"
                        + "{\"linkType\": \"manual\", \"label\": \"manual\", \"icon\": \"icon_manual\"},"
                        + "{\"linkType\": \"search\", \"label\": \"search\", \"icon\": \"icon_search\"}]}}");
                // Reads regions.json as the asset copy left it, so the catalog's own region names
                // stay as they are.
                File regionsFile = new File(persistents, "regions.json");
                JSONObject catalog = new JSONObject(new String(Files.readAllBytes(regionsFile.toPath()), StandardCharsets.UTF_8));
                JSONArray regions = catalog.getJSONArray("regions");
                for (int i = 0; i < regions.length(); i++) {
                    // Adds "Shown " in front of each region's name as its displayName, so
                    // "val_gardena_winter" shows as "Shown val_gardena_winter". The entry-screen
                    // test expects exactly this text.
                    regions.getJSONObject(i).put("displayName", "Shown " + regions.getJSONObject(i).getString("name"));
                }
                write(regionsFile, catalog.toString());
                write(new File(persistents, "server/ds/webcams.json"), "["
                        + "{\"regionId\": 0, \"webcams\": [{\"id\": \"1\", \"name\": \"Cam A\", \"url\": \"file:///cam/a.jpg\", \"type\": \"image\"}]},"
                        + "{\"regionId\": 6, \"webcams\": [{\"id\": \"2\", \"name\": \"Cam B\", \"url\": \"file:///cam/b.jpg\", \"type\": \"image\"},"
                        + "{\"id\": \"3\", \"name\": \"Cam C\", \"url\": \" file:///cam/c.jpg \", \"type\": \"image\"}]}]");
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so any failure to prepare the content
                // is rethrown and stops the application from starting.
                throw new RuntimeException(e);
            }
            super.onCreate();
        }

        /**
         * Returns the JSON fragment for the "drawer" menu, ending in a comma. Its two entries are
         * the two rows the drawer test counts.
         */
        protected String drawerMenu() {
            return "\"drawer\": [{\"linkType\": \"manual\", \"label\": \"manual\"}, {\"linkType\": \"impressum\", \"label\": \"impressum\"}],";
        }

        /**
         * Walks the asset tree recursively. A path whose list is null or empty counts as a file
         * and is streamed into target; any other path recurses into each child under the same
         * name.
         */
        private static void copy(AssetManager assets, String path, File target) throws IOException {
            String[] children = assets.list(path);
            if (children == null || children.length == 0) {
                // Creates the parent folders first, so FileOutputStream can create the target
                // file.
                target.getParentFile().mkdirs();
                try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop. Each pass
                    // writes only the bytes that were read.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                return;
            }
            for (String child : children) {
                copy(assets, path + "/" + child, new File(target, child));
            }
        }

        /**
         * Creates any missing parent folders and overwrites the file with the UTF-8 bytes of text.
         * The webcam feed, for example, needs "server/ds" to exist.
         */
        private static void write(File file, String text) throws IOException {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The same content without a "drawer" menu: the drawer shows the app's built-in list. */
    public static class BuiltInDrawerApp extends ContentApp {
        @Override
        protected String drawerMenu() {
            // The empty fragment drops the "drawer" key entirely, and the JSON stays valid because
            // no comma is left behind.
            return "";
        }
    }

    /**
     * Controllers started by open() during the current test, checked afterwards by
     * destroyFinished.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Like AppRun.open, keeping the controller so that a screen that finishes is destroyed after the test, as the system does. */
    private Activity open(Intent intent) throws Exception {
        // Resolves the activity class from the Intent's explicit component, so the Intent must
        // name a component. setup() takes the screen through its start-up lifecycle up to resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        // Lets pending work settle before the caller inspects the screen.
        AppRun.settle();
        return controller.get();
    }

    @After
    public void destroyFinished() {
        // Only screens that called finish are destroyed. Screens still running are left alone.
        for (ActivityController<?> controller : opened) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /**
     * Skips started Intents for the skipped class, such as a screen starting itself again. It
     * stops at the first other Intent, at one without a component, or at null when nothing more
     * arrives.
     */
    private static Intent nextStartedOtherThan(Class<?> skipped) throws Exception {
        Intent next;
        do {
            next = AppRun.nextStarted(3000);
        } while (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(skipped.getName()));
        return next;
    }

    /**
     * Each getNextStartedActivity call removes one Intent from the queue, so the empty loop clears
     * it. Later checks then see only Intents started after this point.
     */
    private static void drainStarted() {
        while (shadowOf(ScarpedApp.getInstance()).getNextStartedActivity() != null) {
        }
    }

    /**
     * Measures and lays out at an exact 1080x1920, so list and grid adapters create row views that
     * text searches can find.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Generic home grid: lite: entries shown to the unpaid user, pro: ones left out; a button opens its screen. */
    @Test
    public void homeGridShowsTheLiteEntriesAndAButtonOpensItsScreen() throws Exception {
        AppRun.start();
        // Discards the Intents the app start produced, so the next check sees only what the test
        // itself triggers.
        drainStarted();

        // The root grid maps label keys to display text: "search" shows as "Search",
        // "common_prefs" as "Settings" and "MenuMap" as "Map".
        Activity root = open(DefaultQuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionRootMenu, "", "", null));
        assertTrue(root instanceof RMRootView);
        View grid = root.findViewById(R.id.menuGrid);
        assertNotNull(AppRun.findText(grid, "Search"));
        assertNotNull(AppRun.findText(grid, "Settings"));
        assertNull("pro: entries are hidden while the pro version is not bought", AppRun.findText(grid, "Map"));

        AppRun.tap(root, "Search");
        // Skips any restart of the root screen itself and waits for the screen that Search opens.
        Intent next = nextStartedOtherThan(RMRootView.class);
        assertNotNull(next);
        assertEquals(RMSearchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Search", next.getStringExtra("ACTIVITY_TITLE"));
    }

    /** Typing filters the grid by label key; a tap opens the entry's screen, a coming-soon entry a dialog. */
    @Test
    public void mainMenuFiltersByTypedTextAndOpensEntries() throws Exception {
        AppRun.start();
        drainStarted();

        Activity menu = open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMainMenu, "", ""));
        assertTrue(menu instanceof RMMainMenu);
        RecyclerView grid = menu.findViewById(R.id.recyclerViewMenu);
        EditText search = menu.findViewById(R.id.appCompactEditTextSearch);
        // The main menu counts all four mainMenu entries, including the pro: map that the root
        // grid hides.
        assertEquals(4, grid.getAdapter().getItemCount());

        // Matching ignores case. "MAP" matches only the key "MenuMap", so one entry is left, while
        // "search", "common_prefs" and "ComingSoon" drop out.
        search.setText("MAP");
        AppRun.settle();
        // The filtered rows exist as views only after a layout pass, which findText needs.
        layout(grid);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertNotNull(AppRun.findText(grid, "Map"));
        assertNull(AppRun.findText(grid, "Search"));

        search.setText("");
        AppRun.settle();
        layout(grid);
        assertEquals(4, grid.getAdapter().getItemCount());

        // Clears the queue so that the Intent read after the tap is the one the tap started.
        drainStarted();
        View map = AppRun.findText(grid, "Map");
        // Climbs from the label to the nearest clickable ancestor, the view that handles the tap.
        while (!map.isClickable()) {
            map = (View) map.getParent();
        }
        map.performClick();
        Intent next = AppRun.nextStarted(3000);
        assertNotNull(next);
        assertEquals(RMMapView.class.getName(), next.getComponent().getClassName());
        // The "pro:map3d" link type opens the map with MAP_VIEW_IN_3D set to true.
        assertTrue(next.getBooleanExtra("MAP_VIEW_IN_3D", false));

        View comingSoon = AppRun.findText(grid, "Coming soon");
        while (!comingSoon.isClickable()) {
            comingSoon = (View) comingSoon.getParent();
        }
        comingSoon.performClick();
        AppRun.settle();
        // A coming-soon entry starts no screen within the short wait and shows a dialog instead.
        assertNull(AppRun.nextStarted(300));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNotNull(AppRun.findText(dialog.getWindow().getDecorView(), "Coming soon"));
    }

    /** The drawer lists the content's drawer menu; the action items of a screen; the toolbar home button. */
    @Test
    public void drawerAndActionItemsOpenTheirScreens() throws Exception {
        AppRun.start();
        // Rebuilds the drawer list from menus.json before the screen opens. Its two rows are
        // manual and impressum, in that order.
        QuickLinkFactory.updateDrawer();
        drainStarted();

        Activity menu = open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMainMenu, "", ""));
        ListView drawer = menu.findViewById(R.id.drawer_list);
        assertEquals(2, drawer.getAdapter().getCount());

        // Position 0 is the manual entry.
        drawer.performItemClick(null, 0, 0);
        Intent manual = AppRun.nextStarted(3000);
        assertNotNull(manual);
        assertEquals(RMWebView.class.getName(), manual.getComponent().getClassName());
        String persistents = ScarpedApp.getInstance().getPersistentsPath();
        assertEquals("file://" + persistents + "html/manual.html", manual.getStringExtra("URL"));
        // The manual page the URL points to must exist in the copied content.
        assertTrue(new File(persistents, "html/manual.html").isFile());

        // action items: community, unknown ids and (with the drawer on) the manual stay out of the bar
        Menu bar = new PopupMenu(menu, menu.getWindow().getDecorView()).getMenu();
        assertTrue(QuickLinkFactory.addMenuItems(menu, "test_screen", bar));
        assertEquals(1, bar.size());
        MenuItem item = bar.getItem(0);
        assertEquals(R.id.search, item.getItemId());
        // The bar item reacts through its action view, so the click goes there rather than to the
        // options-item path.
        item.getActionView().performClick();
        Intent search = AppRun.nextStarted(3000);
        assertNotNull(search);
        assertEquals(RMSearchActivity.class.getName(), search.getComponent().getClassName());

        // the toolbar's home button opens the home screen with the app's label as title
        shadowOf(menu).clickMenuItem(android.R.id.home);
        Intent home = AppRun.nextStarted(3000);
        assertNotNull(home);
        assertEquals(DSRootView.class.getName(), home.getComponent().getClassName());
        assertEquals(ScarpedApp.getApplicationLabel(), home.getStringExtra("ACTIVITY_TITLE"));
    }

    /** Built-in list: without a "drawer" menu the drawer shows the app's own entries; a tap opens the entry's screen. */
    @Test
    @Config(application = BuiltInDrawerApp.class)
    public void builtInDrawerShowsItsEntriesAndOpensTheirScreens() throws Exception {
        // Rebuilt before AppRun.start, so the home screen's drawer is created from the built-in
        // list.
        QuickLinkFactory.updateDrawer();
        Activity home = AppRun.start();
        drainStarted();

        ListView drawer = home.findViewById(R.id.drawer_list);
        // Lays out the drawer so its rows exist as views before the text search.
        layout(drawer);
        View search = AppRun.findText(drawer, "Search");
        assertNotNull(search);
        // Climbs to the drawer's direct child, because getPositionForView needs the row view
        // itself.
        while (search.getParent() != drawer) {
            search = (View) search.getParent();
        }
        int position = drawer.getPositionForView(search);
        drawer.performItemClick(search, position, position);
        // Skips restarts of the home screen's own class.
        Intent next = nextStartedOtherThan(home.getClass());
        assertNotNull(next);
        assertEquals(RMSearchActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The flavour helpers reach the DS code: the current region's title and a webcam's screen by its URL. */
    @Test
    public void externalHelpersGiveRegionTitleAndWebcamIntent() throws Exception {
        AppRun.start();

        // The stored id takes effect only after updateCurrentRegionID reads it again. Region 6
        // gives its named title, while id 42 gives the title asserted next. The id is reset to 0
        // afterwards.
        PreferenceKeys.putIntPreference("DS_REGION_ID", 6);
        DSUtils.updateCurrentRegionID();
        assertEquals("Val Gardena / Alpe di Siusi", ExternalUtils.getCurrentRegionTitle());
        PreferenceKeys.putIntPreference("DS_REGION_ID", 42);
        DSUtils.updateCurrentRegionID();
        assertEquals("Mountain Resort Area", ExternalUtils.getCurrentRegionTitle());
        PreferenceKeys.putIntPreference("DS_REGION_ID", 0);
        DSUtils.updateCurrentRegionID();

        // Waits until the feed has loaded. Region 6 has one group in webcams.json, so
        // getWebcamIntent finds Cam C at subregion 0 and webcam index 1.
        AppRun.until("the webcam feed", 8000, () -> DSUtils.getRegionWebcamData(6) != null && DSUtils.getRegionWebcamData(6).size() == 1);
        Intent cam = ExternalUtils.getWebcamIntent("file:///cam/c.jpg");
        assertNotNull(cam);
        assertEquals(DSWebcamActivity.class.getName(), cam.getComponent().getClassName());
        assertEquals(6, cam.getIntExtra("DS_REGION_ID", -1));
        assertEquals(0, cam.getIntExtra("DS_SUBREGION_INDEX", -1));
        assertEquals(1, cam.getIntExtra("DS_WEBCAM_INDEX", -1));
        // A URL that no cam in the feed has gives no Intent.
        assertNull(ExternalUtils.getWebcamIntent("file:///cam/none.jpg"));
    }

    /** The entry screen's buttons open search, the region list and the last active region, whose name it then shows. */
    @Test
    public void entryScreenButtonsOpenSearchRegionListAndLastRegion() throws Exception {
        AppRun.start();
        DynamicRegionsAPI regions = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        // Picks region 0 if region 1 is active and region 1 otherwise, so "Last region" must
        // change the active region for the wait below to finish.
        long target = regions.getActiveRegion() == 1 ? 0 : 1;
        // Stores the target's name as the last active region before the entry screen opens, so the
        // screen reads it.
        PreferenceKeys.put(PreferenceKeys.LastActiveRegion, regions.getName(target));
        drainStarted();

        Activity entry = open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionEntry, "", ""));
        assertTrue(entry instanceof EntryActivity);
        assertEquals("Start", entry.getIntent().getStringExtra("ACTIVITY_TITLE"));

        entry.findViewById(R.id.btnSearch).performClick();
        Intent search = AppRun.nextStarted(3000);
        assertNotNull(search);
        assertEquals(RMSearchActivity.class.getName(), search.getComponent().getClassName());
        // The entry screen's search opens with USE_POI_SEARCHER set to true.
        assertTrue(search.getBooleanExtra("USE_POI_SEARCHER", false));

        entry.findViewById(R.id.btnRegionList).performClick();
        Intent list = AppRun.nextStarted(3000);
        assertNotNull(list);
        assertEquals(DSRegionSelectionHost.class.getName(), list.getComponent().getClassName());

        AppRun.tap(entry, "Last region");
        // The region changes in the background, so the check waits for the active region to become
        // the target.
        AppRun.until("the last active region", 8000, () -> regions.getActiveRegion() == target);

        Activity again = open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionEntry, "", ""));
        // The region title is read on a freshly opened entry screen and must show the display name
        // that ContentApp wrote.
        assertEquals("Shown " + regions.getName(target), ((TextView) again.findViewById(R.id.tvRegionTitle)).getText().toString());
    }
}
