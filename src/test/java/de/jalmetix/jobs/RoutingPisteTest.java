package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.utils.RoutingResultAdapater;
import de.jalmetix.main.RMMapView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.CombinedRoutePart;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class RoutingPisteTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** Opens the point chooser from the field and taps the routing shape with the id in its list. */
    private static void pick(RMMapView map, int field, long shapeId) throws Exception {
        map.findViewById(field).performClick();
        AppRun.settle();
        ExpandableListView points = map.findViewById(R.id.listChoosePoint);
        ExpandableListAdapter adapter = points.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c); // null: the group camera row
                if (child != null && ((RMBaseObject) child).getID().equals(BigInteger.valueOf(shapeId))) {
                    points.expandGroup(g);
                    int position = points.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    points.performItemClick(null, position, adapter.getChildId(g, c));
                    AppRun.settle();
                    return;
                }
            }
        }
        throw new AssertionError("no routing point " + shapeId);
    }

    /** Pick start and end in the routing overlay, press start: the easy route (lift up, easy slope down) is listed. */
    @Test
    public void easyRouteFromCiampinoiToSochersTakesTheLiftAndTheEasySlope() throws Exception {
        AppRun.activateRegion(AppRun.start(), "val_gardena_winter");
        Intent intent = QuickLinkFactory.generateIntent("routing", "", "");
        RMMapView map = AppRun.open(intent);
        View overlay = map.findViewById(R.id.routingOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // start: valley station of the Ciampinoi lift (101); end: valley station of the Sochers lift (105)
        pick(map, R.id.SpinnerStart, 101);
        pick(map, R.id.SpinnerEnd, 105);
        map.findViewById(R.id.radio_Leicht).performClick();
        map.findViewById(R.id.routingStarten).performClick();
        AppRun.settle();

        ListView result = map.findViewById(R.id.listResult);
        RoutingResultAdapater adapter = (RoutingResultAdapater) result.getAdapter();
        List<BigInteger> shapes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CombinedRoutePart part = adapter.getItem(i);
            for (int j = 0; j < part.getShapes().size(); j++) {
                shapes.add(part.getShapes().get(j));
            }
        }
        assertTrue(shapes.toString(), shapes.contains(BigInteger.valueOf(101)) && shapes.contains(BigInteger.valueOf(207)));
        // Saslong (201) is hard: not on an easy route
        assertTrue(shapes.toString(), !shapes.contains(BigInteger.valueOf(201)));
    }

    /** With the route started, the map shows the route part the user is on. */
    @Test
    public void startedRouteShowsThePartTheUserIsOn() throws Exception {
        AppRun.activateRegion(AppRun.start(), "val_gardena_winter");
        RMMapView picker = AppRun.open(QuickLinkFactory.generateIntent("routing", "", ""));
        pick(picker, R.id.SpinnerStart, 101);
        pick(picker, R.id.SpinnerEnd, 105);
        picker.findViewById(R.id.radio_Leicht).performClick();
        picker.findViewById(R.id.routingStarten).performClick();
        AppRun.settle();

        ScarpedApp.setUserPosition(46.556, 11.758, 1500);
        RMMapView map = AppRun.open(QuickLinkFactory.generateIntent("map", "", ""));
        try {
            AppRun.layout();
            assertEquals(View.VISIBLE, map.findViewById(R.id.routingOverlay).getVisibility());
            assertEquals(View.VISIBLE, map.findViewById(R.id.progressGroupFrom).getVisibility());
        } finally {
            map.findViewById(R.id.routingStarten).performClick(); // stop routing: the route is kept in a static field
            AppRun.settle();
        }
    }
}
