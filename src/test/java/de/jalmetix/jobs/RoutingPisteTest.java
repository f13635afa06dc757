package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMMapView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.CombinedRoutePart;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMRoutingResultAdapter;

@RunWith(RobolectricTestRunner.class)
public class RoutingPisteTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** Picks the routing point whose shape has the id, after typing the filter text into the field. */
    private static void pick(RMMapView map, int field, int list, String filter, long shapeId) throws Exception {
        EditText text = map.findViewById(field);
        text.requestFocus();
        text.setText(filter);
        AppRun.settle();
        ListView points = map.findViewById(list);
        for (int i = 0; i < points.getAdapter().getCount(); i++) {
            Object item = points.getAdapter().getItem(i);
            if (item.toString().equals(String.valueOf(shapeId)) || BigInteger.valueOf(shapeId).equals(item)) {
                points.performItemClick(null, i, points.getAdapter().getItemId(i));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no routing point " + shapeId + " for \"" + filter + "\"");
    }

    /** Job 23: pick start and end in the routing overlay, press start: the easy route (lift up, easy slope down) is listed. */
    @Test
    public void easyRouteFromCiampinoiToSochersTakesTheLiftAndTheEasySlope() throws Exception {
        AppRun.activateRegion(AppRun.start(), "val_gardena_winter");
        Intent intent = QuickLinkFactory.generateIntent("routing", "", "");
        RMMapView map = AppRun.open(intent);
        View overlay = map.findViewById(R.id.routingOverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // start: valley station of the Ciampinoi lift (101); end: valley station of the Sochers lift (105)
        pick(map, R.id.SpinnerStart, R.id.listChoosePointStart, "Ciampinoi", 101);
        pick(map, R.id.SpinnerEnd, R.id.listChoosePointEnd, "Sochers", 105);
        map.findViewById(R.id.radio_Leicht).performClick();
        map.findViewById(R.id.routingStarten).performClick();
        AppRun.settle();

        ListView result = map.findViewById(R.id.listResult);
        RMRoutingResultAdapter adapter = (RMRoutingResultAdapter) result.getAdapter();
        List<BigInteger> shapes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            CombinedRoutePart part = (CombinedRoutePart) adapter.getItem(i);
            for (int j = 0; j < part.getShapes().size(); j++) {
                shapes.add(part.getShapes().get(j));
            }
        }
        assertTrue(shapes.toString(), shapes.contains(BigInteger.valueOf(101)) && shapes.contains(BigInteger.valueOf(207)));
        // Saslong (201) is hard: not on an easy route
        assertTrue(shapes.toString(), !shapes.contains(BigInteger.valueOf(201)));
    }
}
