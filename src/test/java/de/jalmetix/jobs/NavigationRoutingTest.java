package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWeather;
import de.jalmetix.main.RMMainMenu;
import de.jalmetix.main.RMResultListHost;
import de.jalmetix.main.RMRootView;
import de.jalmetix.main.RMSearchActivity;
import de.jalmetix.main.RMSplashScreen;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.DefaultQuickLinkFactory;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

/** The intent routing API. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRoutingTest {

    /** The flavour's factory goes first, prefixes are stripped, category searches carry their link data, unknown actions give nothing. */
    @Test
    public void generateIntentRoutesActions() throws Exception {
        AppRun.forgetFinishingActivities();
        AppRun.start();
        // the category's classes come from the active region's shapes (Val Gardena: "poi" holds parking and info)
        ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI().activateRegion(1);

        Intent search = QuickLinkFactory.generateIntent("x:category_search", "", "poi:info:byName", null);
        assertNotNull(search);
        assertEquals(RMResultListHost.class.getName(), search.getComponent().getClassName());
        assertEquals("poi", search.getStringExtra("SHAPE_CATEGORY"));
        assertEquals("poi", search.getStringExtra("CURRENT_CATEGORY"));
        assertEquals("info", search.getStringExtra("ACTIVE_CLASS"));
        assertEquals("byName", search.getStringExtra("SHAPE_ORDER"));
        assertEquals("category_search", search.getStringExtra("LINK_TYPE"));
        assertNotNull(ScarpedApp.getInstance().getFilterExpression());

        // the DS factory answers "mainmenu" before the generic one
        assertEquals(DSRootView.class.getName(), QuickLinkFactory.generateIntent("mainmenu", "", "").getComponent().getClassName());
        assertEquals(RMRootView.class.getName(), DefaultQuickLinkFactory.generateIntent("mainmenu", "", "", null).getComponent().getClassName());

        Intent weather = QuickLinkFactory.generateIntent("pro:ds_weather", "Snow", "");
        assertEquals(DSWeather.class.getName(), weather.getComponent().getClassName());
        assertEquals("ds_weather", weather.getStringExtra("LINK_TYPE"));
        assertEquals("Snow", weather.getStringExtra("ACTIVITY_TITLE"));

        Intent plain = QuickLinkFactory.generateIntent("search", "", "");
        assertEquals(RMSearchActivity.class.getName(), plain.getComponent().getClassName());
        // no title given: the translation of linktype_<action>
        assertEquals("Search", plain.getStringExtra("ACTIVITY_TITLE"));

        assertNull(QuickLinkFactory.generateIntent("no_such_screen", "", ""));
    }

    /** startActivity starts the screen while the app is visible, and nothing once it is in the background. */
    @Test
    public void startActivityStartsNothingWhileTheAppIsHidden() throws Exception {
        // the launcher runs start-up; its screen then goes away, so that only the menu below is visible
        AppRun.forgetFinishingActivities();
        ActivityController<RMSplashScreen> splash = Robolectric.buildActivity(RMSplashScreen.class).setup();
        assertNotNull(AppRun.nextStarted(60000));
        splash.pause().stop().destroy();
        ScarpedApp app = ScarpedApp.getInstance();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        ActivityController<RMMainMenu> controller = Robolectric.buildActivity(RMMainMenu.class,
                QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMainMenu, "", "")).setup();
        AppRun.settle();
        RMMainMenu menu = controller.get();
        QuickLinkFactory.startActivity(menu, "x:search");
        Intent started = AppRun.nextStarted(3000);
        assertNotNull(started);
        assertEquals(RMSearchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("LINK_TYPE"));

        controller.pause().stop();
        AppRun.settle();
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        QuickLinkFactory.startActivity(menu, "search");
        assertNull(AppRun.nextStarted(500));
    }
}
