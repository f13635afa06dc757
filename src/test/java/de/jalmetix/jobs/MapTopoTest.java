/*
 * Robolectric tests of the topo map's camera and connectivity handling. The first test feeds a
 * fake last GPS location and a FLYTO_POSITION to RMTopoMap, waits on RMTopoManager's camera, then
 * long-presses and reads the distance toast. The second activates a region, asks the map to fly to
 * a shape id, and checks the centre and zoom against the shape's bounds. The third drives the
 * activity lifecycle with an ActivityController and checks that the offline dialog appears only
 * after resume.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import java.math.BigInteger;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.jalmetix.main.RMTopoMap;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMTopoManager;

@RunWith(RobolectricTestRunner.class)
public class MapTopoTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** The topo map flies to FLYTO_POSITION at the zoom given; a long press tells the distance from the last location. */
    @Test
    public void topoMapFliesToThePositionAndLongPressTellsTheDistance() throws Exception {
        AppRun.start();
        // Granting fine location lets the map read the location set below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(12.9);
        // The last known location equals the fly-to point, so the long press below measures from
        // 47.5 N 12.9 E.
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Intent intent = QuickLinkFactory.generateIntent("osm", "", "");
        intent.putExtra("FLYTO_POSITION", new LatLng(47.5, 12.9));
        intent.putExtra("FLYTO_POSITION_ZOOM", 12f);
        RMTopoMap map = AppRun.open(intent);

        RMTopoManager topo = RMTopoManager.Companion.getInstance();
        // The camera is polled rather than read at once, with both coordinates checked to 1e-4
        // degrees within 5000 ms.
        AppRun.until("camera at the fly-to position", 5000, () -> Math.abs(topo.getCameraPosition().getLatitude() - 47.5) < 1e-4
                && Math.abs(topo.getCameraPosition().getLongitude() - 12.9) < 1e-4);
        assertEquals(12.0, topo.getCameraZoomLevel(), 0.01);

        // long press 0.1 deg north: about 11.1 km
        map.onLongClickLocation(new PointF(12.9f, 47.6f));
        AppRun.settle();
        String toast = ShadowToast.getTextOfLatestToast();
        // 0.1 degrees of latitude is about 11.12 km, so the toast must show 11 with two decimals.
        // Either a dot or a comma may separate them. The toast doubles as the failure message.
        assertTrue(toast, toast != null && toast.matches(".*11[.,]1\\d km.*"));
    }

    /** A shape picked in the map's search is framed: the camera centres it and its corner-to-corner span sets the zoom. */
    @Test
    public void topoMapFramesAShapeFromTheSearch() throws Exception {
        AppRun.start();
        de.jalmetix.scarpedAPI.DynamicRegionsAPI regions = de.jalmetix.utils.ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        // The shape id below is looked up in the active region, so the region is activated before
        // the map opens.
        regions.activateRegion(regions.getRegionIndex("val_gardena_winter"));
        RMTopoMap map = AppRun.open(QuickLinkFactory.generateIntent("osm", "", ""));

        // slope "Seceda - Ortisei" spans 46.576..46.6 N and 11.675..11.723 E
        map.flyToShape(BigInteger.valueOf(206));
        RMTopoManager topo = RMTopoManager.Companion.getInstance();
        // The expected centre is the midpoint of the span: (46.576 + 46.6) / 2 = 46.588 and
        // (11.675 + 11.723) / 2 = 11.699, checked to 1e-3.
        AppRun.until("camera on the slope", 5000, () -> Math.abs(topo.getCameraPosition().getLatitude() - 46.588) < 1e-3
                && Math.abs(topo.getCameraPosition().getLongitude() - 11.699) < 1e-3);
        double span = new LatLng(46.576, 11.675).distanceTo(new LatLng(46.6, 11.723));
        // The zoom is expected to be log2(4.0E7 / span). The diagonal of about 4.5 km gives
        // roughly log2(8800), which is about 13.1.
        assertEquals(Math.log(4.0E7 / span) / Math.log(2), topo.getCameraZoomLevel(), 0.01);
    }

    /** A topo map left for another screen tells of a lost connection only when the user is back on it. */
    @Test
    public void topoMapLeftTellsOfALostConnectionOnItsReturn() throws Exception {
        AppRun.start();
        // setup() creates, starts and resumes the activity; pause() and stop() then leave it in
        // the background.
        ActivityController<RMTopoMap> map = Robolectric.buildActivity(RMTopoMap.class, QuickLinkFactory.generateIntent("osm", "", "")).setup();
        AppRun.settle();
        map.pause().stop();
        // Dialogs shown so far are counted, so later checks look only at dialogs added after this
        // point.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus the CONNECTIVITY_ACTION broadcast makes the device look
        // offline to any receiver.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.settle();
        // While the activity is stopped, the lost connection must not add any dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        map.start().resume();
        AppRun.settle();
        String offline = CommonUtils.translateString("offline_message_cache_only");
        boolean told = false;
        // Only the dialogs added since the baseline count are checked. told becomes true when any
        // of them is still showing and contains the translated offline text.
        for (Dialog shown : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            told |= shown.isShowing() && AppRun.findText(shown.getWindow().getDecorView(), offline) != null;
        }
        assertTrue(told);
    }
}
