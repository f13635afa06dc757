/*
 * Opens the map through the sos quick link and checks the intent's 3D and SOS extras. It then
 * checks that the renderer leaves 2D mode, the SOS group is shown and the position text contains
 * the coordinates set beforehand. Next it fires the map2d quick link from the open map. The
 * resulting intent must ask for no 3D view, and opening it must switch the renderer back to 2D.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMMapView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class Map3DTest {

    @Before
    public void fresh() throws Exception {
        // Each test begins with the record of finishing activities cleared.
        AppRun.forgetFinishingActivities();
    }

    /** "sos" opens the 3D map in SOS mode: 3D rendering, the SOS group with the user's position. */
    @Test
    public void sosOpensTheThreeDMapShowingTheUserPosition() throws Exception {
        AppRun.start();
        // Set before the map opens, so the SOS panel has a position to display.
        ScarpedApp.setUserPosition(46.556, 11.758, 1500);

        Intent intent = QuickLinkFactory.generateIntent("sos", "", "");
        assertEquals(RMMapView.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("MAP_VIEW_IN_3D", false));
        assertTrue(intent.getBooleanExtra("SOS_MODE", false));

        RMMapView map = AppRun.open(intent);
        AppRun.until("3D rendering", 5000, () -> !ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI().is2DMapRenderingEnabled());
        assertEquals(View.VISIBLE, map.findViewById(R.id.grpSOS).getVisibility());
        String position = ((TextView) map.findViewById(R.id.tvSOSPosition)).getText().toString();
        // Only the prefixes 46.55 and 11.75 are checked, so the text may show more digits; the
        // text itself is the failure message.
        assertTrue(position, position.contains("46.55") && position.contains("11.75"));

        // "map2d" from the map switches the renderer to 2D
        QuickLinkFactory.startActivity(map, "map2d");
        Intent next = AppRun.nextStarted(3000);
        // The default is true, so a missing extra fails just as an explicit true would.
        assertFalse(next.getBooleanExtra("MAP_VIEW_IN_3D", true));
        AppRun.open(next);
        AppRun.until("2D rendering", 5000, () -> ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI().is2DMapRenderingEnabled());
    }
}
