/*
 * Robolectric test of the region overview on the topo map. It looks up a region index by name in
 * DynamicRegionsAPI and opens RMTopoMap with the region selection overlay and bounds. It then taps
 * a point and waits for the 3D RMMapView to be started. Finally it checks that the tapped region
 * became active and that ScarpedApp holds fly-to information aimed at the tap.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMTopoMap;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class MapRegionOverviewTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** The region overview on the topo map; a tap inside a region activates it and flies there on the 3D map. */
    @Test
    public void tapInsideARegionActivatesItAndFliesThereInThreeD() throws Exception {
        AppRun.start();
        DynamicRegionsAPI regions = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        long superski = -1;
        // Scans all region indices and keeps the last index whose name matches; -1 remains if none
        // does.
        for (long i = 0; i < regions.getRegionCount(); i++) {
            if (regions.getName(i).equals("dolomiti_superski_winter")) {
                superski = i;
            }
        }
        // The region must exist and must not already be active; otherwise the active-region check
        // at the end would pass without the tap doing anything.
        assertTrue(superski >= 0 && regions.getActiveRegion() != superski);

        // as EntryActivity.actionOverview opens it
        Intent intent = QuickLinkFactory.generateIntent("osm_region_selection", "", "trekking");
        intent.putExtra("SHOW_REGION_SELECTION_BOUNDS", true);
        assertTrue(intent.getBooleanExtra("SHOW_REGION_SELECTION_OVERLAY", false));
        RMTopoMap map = AppRun.open(intent);

        // inside Dolomiti Superski's bounds, outside Val Gardena's
        map.onClickLocation(new PointF(12.2f, 46.3f));
        Intent next = null;
        long end = System.currentTimeMillis() + 10000;
        // Other started activities are skipped until one targets RMMapView. The null check comes
        // first, so an empty poll is never dereferenced. The 10 s limit is measured by wall clock,
        // apart from each 500 ms poll.
        while (next == null || !next.getComponent().getClassName().equals(RMMapView.class.getName())) {
            next = AppRun.nextStarted(500);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the 3D map was not started");
            }
        }
        assertEquals(superski, regions.getActiveRegion());
        assertTrue(next.getBooleanExtra("MAP_VIEW_IN_3D", false));
        FlyToInformation fti = ScarpedApp.getInstance().getFlyToInfo();
        assertNotNull(fti);
        // The fly-to keeps a distance of 4000 and aims exactly at the tapped point.
        assertEquals(4000f, fti.getDistance(), 0.1f);
        assertEquals(46.3f, fti.getTargetPosition().getLat(), 1e-4f);
        assertEquals(12.2f, fti.getTargetPosition().getLon(), 1e-4f);
    }
}
