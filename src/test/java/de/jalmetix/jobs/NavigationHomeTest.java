/*
 * Robolectric tests of the DS home screen against a menu the class writes itself. Before the
 * class, ownMenu copies the bundled content into a temporary folder, replaces menus.json with an
 * eight-entry grid and writes two news items. It then sets the scarped.persistents property to
 * that folder, and defaultContent clears the property afterwards. Each test resets DS state,
 * starts the app, and waits with AppRun.until for asynchronously loaded data before it asserts.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSRegionSelectionHost;
import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMPreferenceFragmentActivity;
import de.jalmetix.main.RMSearchActivity;
import de.jalmetix.main.RMWebView;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.ScarpedApp;

/** The DS home screen shows each entry of the content's menus.json (written here) and the feeds on its top view. */
@RunWith(RobolectricTestRunner.class)
public class NavigationHomeTest {

    /**
     * Runs once before any test. The property is set only at the end, after the folder is
     * complete, and before any test calls AppRun.start.
     */
    @BeforeClass
    public static void ownMenu() throws Exception {
        File persistents = Files.createTempDirectory("home-test").toFile();
        AppRun.copy(new File("src/main/assets/content"), persistents);
        // The grid has two columns and rows 0 to 4. The top view spans both columns of row 0 and
        // the news pager spans row 1. Six buttons fill rows 2 to 4 in pairs, which gives the eight
        // entries the first test counts.
        AppRun.write(new File(persistents, "menus.json"), "{\"iconSizeDiP\": 32, \"textSizePt\": 9, \"mainMenu\": ["
                + "{\"type\": \"DS_VIEW\", \"linkType\": \"top\", \"minCol\": 0, \"maxCol\": 1, \"minRow\": 0, \"maxRow\": 0},"
                + "{\"type\": \"DS_PAGER\", \"linkType\": \"news\", \"minCol\": 0, \"maxCol\": 1, \"minRow\": 1, \"maxRow\": 1},"
                + "{\"type\": \"DS_BUTTON\", \"linkType\": \"map\", \"minCol\": 0, \"maxCol\": 0, \"minRow\": 2, \"maxRow\": 2},"
                + "{\"type\": \"DS_BUTTON\", \"linkType\": \"routing\", \"minCol\": 1, \"maxCol\": 1, \"minRow\": 2, \"maxRow\": 2},"
                + "{\"type\": \"DS_BUTTON\", \"linkType\": \"ds_skipass\", \"minCol\": 0, \"maxCol\": 0, \"minRow\": 3, \"maxRow\": 3},"
                + "{\"type\": \"DS_BUTTON\", \"linkType\": \"ds_webcams\", \"label\": \"MenuWebcams\", \"image\": \"menu_image_webcams\","
                + " \"minCol\": 1, \"maxCol\": 1, \"minRow\": 3, \"maxRow\": 3},"
                + "{\"type\": \"RM_Button\", \"linkType\": \"search\", \"label\": \"search\", \"icon\": \"icon_search\", \"image\": \"menu_image_weather.jpg\","
                + " \"minCol\": 0, \"maxCol\": 0, \"minRow\": 4, \"maxRow\": 4},"
                + "{\"type\": \"RM_Button\", \"linkType\": \"options\", \"label\": \"common_prefs\", \"icon\": \"icon_settings\", \"gravity\": \"center\","
                + " \"minCol\": 1, \"maxCol\": 1, \"minRow\": 4, \"maxRow\": 4}],"
                + " \"quickLinkMenus\": {\"drawer\": [{\"linkType\": \"mainmenu\", \"label\": \"Home\", \"icon\": \"icon_home\"}]}}");
        // Two news items with empty image URLs; the first title is the text the first test waits
        // for in the pager.
        AppRun.write(new File(persistents, "server/ds/news.json"), "[{\"title\": \"Fresh snow on Seceda\", \"text\": \"40 cm\", \"imageURL\": \"\"},"
                + "{\"title\": \"Night skiing\", \"text\": \"Fridays\", \"imageURL\": \"\"}]");
        System.setProperty("scarped.persistents", persistents.getAbsolutePath());
    }

    @AfterClass
    public static void defaultContent() {
        // Clears the property so test classes that run later use the default content again.
        System.clearProperty("scarped.persistents");
    }

    @Before
    public void freshDSState() throws Exception {
        AppRun.freshDSState();
    }

    @Test
    public void everyEntryIsATileWithItsLabelAndEachButtonOpensItsScreen() throws Exception {
        Activity home = AppRun.start();
        // Polls with a limit of 8000 and calls AppRun.layout before each look, so pager pages
        // exist and have sizes when they are searched.
        AppRun.until("the news in the pager", 8000, () -> {
            AppRun.layout();
            return AppRun.findText(home.getWindow().getDecorView(), "Fresh snow on Seceda") != null;
        });
        ViewGroup grid = home.findViewById(R.id.menuGrid);
        // One child per mainMenu entry: 8.
        assertEquals(8, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // Every tile must have a positive width and height; the message names the tile's index
            // and size.
            assertTrue("tile " + i + " " + tile.getWidth() + "x" + tile.getHeight(), tile.getWidth() > 0 && tile.getHeight() > 0);
        }
        // each button shows its label (translated by en.json) and opens its screen (the ski pass asks for a login first);
        // the top view's lift count opens the region selection
        Class<?>[] screens = {RMMapView.class, RMMapView.class, RMWebView.class, DSWebcamsActivity.class, RMSearchActivity.class,
                RMPreferenceFragmentActivity.class, DSRegionSelectionHost.class};
        // Labels and screens pair by index: Map and Route planner both open RMMapView, and Ski
        // pass opens RMWebView. The seventh label, Lifts, belongs to the top view and opens
        // DSRegionSelectionHost.
        String[] labels = {"Map", "Route planner", "Ski pass", "Webcams", "Search", "Settings", "Lifts"};
        for (int i = 0; i < labels.length; i++) {
            View shown = AppRun.findText(grid, labels[i]);
            assertNotNull(labels[i], shown);
            assertTrue(labels[i], shown.isShown() && shown.getGlobalVisibleRect(new Rect()));
            // Drains the intents already started, each wait limited to 300, so the assertion below
            // sees only this click's intent.
            while (AppRun.nextStarted(300) != null) {
            }
            // The label's own view may not be clickable, so the loop climbs to the nearest
            // clickable ancestor, which is the one that gets the click.
            while (!shown.isClickable()) {
                shown = (View) shown.getParent();
            }
            shown.performClick();
            // nextOtherThan skips intents for DSRootView, so a restart of home does not count as
            // this label's screen.
            assertEquals(labels[i], screens[i].getName(), AppRun.nextOtherThan(DSRootView.class).getComponent().getClassName());
        }
    }

    @Test
    public void topViewShowsTemperatureAndOpenLiftsOfTheFeeds() throws Exception {
        Activity home = AppRun.start();
        assertTrue(home instanceof DSRootView);
        // Region 0 is current, so only feed entries with regionId 0 count toward the top view.
        assertTrue(DSUtils.getCurrentRegionID() == 0);

        File store = ScarpedApp.getInstance().getScarpedApp().getServerStoreDir();
        // The mountain temperature is -7.4, and the top view is expected to show it as "-7".
        AppRun.write(new File(store, "ds/weather.json"), "[{\"regionId\": 0, \"name\": \"Dolomiti\", \"mountainWeatherCode\": 1, \"mountainTemperature\": -7.4,"
                + " \"mountainWindSpeed\": 10, \"mountainSnowDepth\": 120, \"valleyTemperature\": 2, \"valleyWindSpeed\": 5, \"valleySnowDepth\": 40, \"forecast\": []}]");
        // Lifts 1, 2 and 3 are in region 0, and two of them (1 and 3) are opened. Lift 4 is in
        // region 6 and is left out, which gives "2 / 3".
        AppRun.write(new File(store, "ds/lifts.json"), "["
                + "{\"id\": 1, \"regionId\": 0, \"skiresortRID\": 10, \"pid\": 101, \"name\": \"A\", \"number\": \"1\", \"state\": \"opened\"},"
                + "{\"id\": 2, \"regionId\": 0, \"skiresortRID\": 10, \"pid\": 102, \"name\": \"B\", \"number\": \"2\", \"state\": \"closed\"},"
                + "{\"id\": 3, \"regionId\": 0, \"skiresortRID\": 11, \"pid\": 103, \"name\": \"C\", \"number\": \"3\", \"state\": \"opened\"},"
                + "{\"id\": 4, \"regionId\": 6, \"skiresortRID\": 12, \"pid\": 104, \"name\": \"D\", \"number\": \"4\", \"state\": \"opened\"}]");

        TextView temperature = home.findViewById(R.id.TextMountainTemperature);
        TextView lifts = home.findViewById(R.id.TextOpenTotalLifts);
        try {
            AppRun.until("the feeds on the top view", 15000,
                    () -> "-7".contentEquals(temperature.getText()) && "2 / 3".contentEquals(lifts.getText()));
        } catch (AssertionError e) {
            // On timeout the error is rethrown with the texts shown, region 0's weather data, its
            // lift count and the store folder.
            throw new AssertionError(temperature.getText() + " | " + lifts.getText() + " | weather " + DSUtils.getRegionWeatherData(0)
                    + " lifts " + DSUtils.getRegionLiftData(0).size() + " store " + store);
        }
    }
}
