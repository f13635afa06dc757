package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import de.jalmetix.main.RMTopoMap;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMTopoManager;

@RunWith(RobolectricTestRunner.class)
public class MapTopoTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** Job 11: the topo map flies to FLYTO_POSITION at the zoom given; a long press tells the distance from the last location. */
    @Test
    public void topoMapFliesToThePositionAndLongPressTellsTheDistance() throws Exception {
        AppRun.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(12.9);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Intent intent = QuickLinkFactory.generateIntent("osm", "", "");
        intent.putExtra("FLYTO_POSITION", new LatLng(47.5, 12.9));
        intent.putExtra("FLYTO_POSITION_ZOOM", 12f);
        RMTopoMap map = AppRun.open(intent);

        RMTopoManager topo = RMTopoManager.Companion.getInstance();
        AppRun.until("camera at the fly-to position", 5000, () -> Math.abs(topo.getCameraPosition().getLatitude() - 47.5) < 1e-4
                && Math.abs(topo.getCameraPosition().getLongitude() - 12.9) < 1e-4);
        assertEquals(12.0, topo.getCameraZoomLevel(), 0.01);

        // long press 0.1 deg north: about 11.1 km
        map.onLongClickLocation(new PointF(12.9f, 47.6f));
        AppRun.settle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast != null && toast.matches(".*11[.,]1\\d km.*"));
    }
}
