/*
 * Robolectric tests of the 3D map's search dialog, shape layers list and UTM coordinates input.
 * The map is opened over the region that SearchJobsTest.startInRegion prepares with its five
 * shapes. Each test triggers its tool with a RoboMenuItem carrying only the item id, then checks
 * the last fly-to information, the layer rendering state or the navigation position.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import de.jalmetix.main.RMMapView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SearchData;

@RunWith(RobolectricTestRunner.class)
public class SearchMapTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    private static RMMapView openMap() throws Exception {
        // The shapes are written and the region activated before the map opens, so the searches
        // and layers see the test shapes.
        SearchJobsTest.startInRegion(SearchJobsTest.REGION, SearchJobsTest.SHAPES);
        return AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentAction3DView, "", ""));
    }

    /** The map's search dialog lists the shapes holding the typed text; a tap flies the map to the shape. */
    @Test
    public void searchDialogOverTheMapFliesToTheTappedShape() throws Exception {
        RMMapView map = openMap();
        // A RoboMenuItem carries just the id, and that id is all the map's handler is given to
        // choose the action.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.map_location_search));
        AppRun.settle();
        // The dialog is a platform android.app.Fragment, found by its tag in the map's fragment
        // manager.
        android.app.Fragment dialog = map.getFragmentManager().findFragmentByTag("RMSearchDialog");
        assertNotNull("no search dialog", dialog);
        ((EditText) dialog.getView().findViewById(R.id.rm_search_field)).setText("trail");
        final ListView list = (ListView) dialog.getView().findViewById(R.id.rm_search_result_list);
        AppRun.until("one hit", 5000, () -> list.getAdapter().getCount() == 1);
        assertEquals("Seceda Trail (Val Gardena)", ((SearchData) list.getAdapter().getItem(0)).getName());

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        AppRun.settle();
        Intent next = SearchJobsTest.nextOf(RMMapView.class);
        assertEquals(BigInteger.valueOf(9004), next.getSerializableExtra("SHAPE_ID"));
        // The expected target is the middle of the trail's two points: (46.60 + 46.61) / 2 =
        // 46.605 and (11.72 + 11.73) / 2 = 11.725; the 0.02 tolerance also admits either end
        // point.
        FlyToInformation fly = ScarpedApp.getInstance().getLastFlyToInfo();
        assertEquals(46.605, fly.getTargetPosition().getLat(), 0.02);
        assertEquals(11.725, fly.getTargetPosition().getLon(), 0.02);
    }

    /** The layers action lists the region's shape layers; a tap switches one layer's rendering off, another tap on again. */
    @Test
    public void layersOverlayTogglesTheRenderingOfALayer() throws Exception {
        RMMapView map = openMap();
        map.onMenuItemClick(new RoboMenuItem(R.id.map_pois));
        AppRun.settle();

        ListView list = null;
        // The layer list is looked for in two frames, and the first frame that holds an R.id.list
        // is taken.
        for (int id : new int[] {R.id.grpShapeLayers, R.id.overlay_frame}) {
            View frame = map.findViewById(id);
            if (frame != null && frame.findViewById(R.id.list) != null) {
                list = (ListView) frame.findViewById(R.id.list);
                break;
            }
        }
        assertNotNull("no layer list", list);
        final ShapeLayerAPI layers = ScarpedApp.getInstance().getScarpedApp().getShapeLayerAPI();
        ListAdapter adapter = list.getAdapter();
        int cabins = -1;
        int tours = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are Long layer ids; their names are the category titles "Cabins" and "Tours"
            // from SHAPES.
            Object id = adapter.getItem(i);
            String name = layers.getShapeLayerName((Long) id);
            if (name.equals("Cabins")) {
                cabins = i;
            } else if (name.equals("Tours")) {
                tours = i;
            }
        }
        assertTrue("Cabins and Tours layers listed", cabins >= 0 && tours >= 0);
        // Cabins must render at the start, so the first tap below is known to switch it off.
        assertTrue(layers.isRenderingEnabled("Cabins"));

        // The same row is tapped twice: the first tap turns Cabins off and leaves Tours on, and
        // the second turns Cabins on again.
        list.performItemClick(list.getChildAt(cabins), cabins, adapter.getItemId(cabins));
        AppRun.until("Cabins off", 3000, () -> !layers.isRenderingEnabled("Cabins"));
        assertTrue(layers.isRenderingEnabled("Tours"));

        list.performItemClick(list.getChildAt(cabins), cabins, adapter.getItemId(cabins));
        AppRun.until("Cabins on", 3000, () -> layers.isRenderingEnabled("Cabins"));
    }

    /** UTM 33T 345000 / 5270000 typed into the coordinates input flies the camera there and places a marker. */
    @Test
    public void coordinatesInputFliesToTheTypedUtmPosition() throws Exception {
        RMMapView map = openMap();
        // Only the zone number 33 is typed; the latitude band letter has no field.
        map.onMenuItemClick(new RoboMenuItem(R.id.coordinates_input));
        AppRun.settle();

        ((EditText) map.findViewById(R.id.etUtmZone)).setText("33");
        ((EditText) map.findViewById(R.id.etUtmX)).setText("345000");
        ((EditText) map.findViewById(R.id.etUtmY)).setText("5270000");
        // The button is taken before the fly, so the check below shows it enabled after a marker
        // is placed.
        View removeMarker = map.findViewById(R.id.btnRemoveMarker);
        map.findViewById(R.id.btnFlyToCoordinate).performClick();
        AppRun.settle();

        FlyToInformation fly = ScarpedApp.getInstance().getLastFlyToInfo();
        assertNotNull(fly);
        // 155 km west of the zone's central meridian (15° E), 5270 km north of the equator
        assertEquals(47.57, fly.getTargetPosition().getLat(), 0.03);
        assertEquals(12.94, fly.getTargetPosition().getLon(), 0.05);
        // The fly target height is expected to be exactly 500 m, to 0.01.
        assertEquals(500, fly.getTargetHeight(), 0.01);
        assertTrue(removeMarker.isEnabled());
        final NavigationAPI navigation = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();
        // The camera is checked through the navigation's virtual user position, with a wider
        // tolerance than the fly target.
        AppRun.until("the camera over the position", 5000, () -> Math.abs(navigation.getVirtualUserPosition().getLat() - 47.57) < 0.05
                && Math.abs(navigation.getVirtualUserPosition().getLon() - 12.94) < 0.06);

        // an input that is no number flies nowhere
        map.onMenuItemClick(new RoboMenuItem(R.id.coordinates_input));
        AppRun.settle();
        ((EditText) map.findViewById(R.id.etUtmX)).setText("east");
        map.findViewById(R.id.btnFlyToCoordinate).performClick();
        AppRun.settle();
        assertSame(fly, ScarpedApp.getInstance().getLastFlyToInfo());
    }
}
