package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.main.RMSplashScreen;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1 and 4: the launcher runs the engine's start-up and opens the DS home screen with the content's menu. */
    @Test
    public void splashOpensHomeWithTheContentMenuAndAButtonOpensItsScreen() throws Exception {
        AppRun.forgetFinishingActivities();
        RMSplashScreen splash = Robolectric.buildActivity(RMSplashScreen.class).setup().get();
        Activity home = AppRun.open(AppRun.nextStarted(60000));
        assertTrue(home instanceof DSRootView);
        // the splash bar shows the start-up's progress, full when it is over
        ProgressBar bar = splash.findViewById(R.id.splashBar);
        assertEquals(bar.getMax(), bar.getProgress());

        // every entry of menus.json is a tile of the grid that fills the screen, the buttons with their label
        AppRun.layout();
        ViewGroup grid = home.findViewById(R.id.menuGrid);
        assertEquals(10, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            assertTrue("tile " + i + " " + tile.getWidth() + "x" + tile.getHeight(), tile.getWidth() > 0 && tile.getHeight() > 0);
        }
        assertTrue(grid.getHeight() > home.getWindow().getDecorView().getHeight() / 2);
        // the labels of menus.json as en.json translates them
        for (String label : new String[] {"Map", "Route planner", "Ski pass", "Weather", "Webcams", "My tracks", "Search", "Settings"}) {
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
}
