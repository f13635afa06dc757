/*
 * Checks under Robolectric that the "osm" quick link with data "routing" opens the topo map with
 * its routing overlay showing. Two location taps between two clicks of the plan button produce a
 * route. The Mapbox route source then starts at the first tap and ends at the second. The map is
 * reached through AppRun after the region is activated, and the route source is read from the
 * static map handle of RMMapboxManager.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.view.View;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMTopoMap;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMMapboxManager;
import de.jalmetix.utils.RMTopoManager;

@RunWith(RobolectricTestRunner.class)
public class RoutingOnlineTest {

    @Before
    public void fresh() throws Exception {
        // Runs before each test method, as JUnit's @Before does, so every test starts from
        // AppRun's reset record of finishing activities.
        AppRun.forgetFinishingActivities();
    }

    /** On the topo map's routing overlay two taps plan a route; ending the plan paints it from tap to tap. */
    @Test
    public void twoTapsPlanARouteThatIsPaintedBetweenThem() throws Exception {
        AppRun.activateRegion(AppRun.start(), "val_gardena_winter");
        // The extra is asserted on the intent before the map opens, so a failure here points at
        // the quick link rather than the screen.
        Intent intent = QuickLinkFactory.generateIntent("osm", "", "routing");
        assertTrue(intent.getBooleanExtra("TOPOMAP_ROUTING_OVERLAY", false));
        RMTopoMap map = AppRun.open(intent);
        assertEquals(View.VISIBLE, map.findViewById(R.id.topo_map_routing_overlay).getVisibility());

        View plan = map.findViewById(R.id.btnRoutingOverlayPlanRouting);
        // The first click starts planning and the second click, after both taps, ends it; the
        // painted route is only awaited after that second click.
        plan.performClick();
        AppRun.settle();
        // valley and top station of the Ciampinoi lift: the terrain has heights there
        map.onClickLocation(new PointF(11.758f, 46.556f));
        map.onClickLocation(new PointF(11.762f, 46.547f));
        AppRun.settle();
        plan.performClick();

        // A one-cell array lets the lambda store the source it finds, since a lambda may only
        // capture effectively final locals.
        final GeoJsonSource[] route = new GeoJsonSource[1];
        // The lambda assigns and tests in one step, so when the wait ends route[0] holds the
        // non-null source.
        AppRun.until("the painted route", 5000, () -> (route[0] = (GeoJsonSource) RMMapboxManager.Companion.getMapviewMap()
                .getSource(RMTopoManager.SourceNameRoute)) != null);
        List<Feature> segments = route[0].querySourceFeatures(null);
        // Each feature is one LineString segment; the start is the first point of the first
        // segment and the end the last point of the last one.
        assertTrue(segments.size() > 1);
        Point first = ((LineString) segments.get(0).geometry()).coordinates().get(0);
        List<Point> lastLine = ((LineString) segments.get(segments.size() - 1).geometry()).coordinates();
        Point last = lastLine.get(lastLine.size() - 1);
        // A tolerance of 1e-4 degrees is about 11 m of latitude.
        assertEquals(46.556, first.latitude(), 1e-4);
        assertEquals(11.758, first.longitude(), 1e-4);
        assertEquals(46.547, last.latitude(), 1e-4);
        assertEquals(11.762, last.longitude(), 1e-4);
    }
}
