/*
 * Robolectric test of the DS WiFi screen and the ABConnectivityService it controls. The test opens
 * DSWiFi through QuickLinkFactory and toggles the connect button while reading started and stopped
 * services from the application shadow. It then builds the service itself with Robolectric and
 * feeds it WiFi broadcasts and fake scan results. State is read both from
 * DSUtils.getsLastCaligooConnectionState with the screen's status icon, and from the service's
 * NEW_STATE broadcasts, found with lastBroadcast.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.dradalor.airbi.ABConnectivityService;

import de.jalmetix.ds.main.DSWiFi;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;

@RunWith(RobolectricTestRunner.class)
public class MiscWiFiTest {

    @Before
    public void setUp() throws Exception {
        AppRun.freshDSState();
    }

    /**
     * The BSSID's last octet is 50 + level % 40, and Java's % keeps the sign. For example, -40
     * gives 50 + 0 = "50" and -60 gives 50 + (-20) = "30", so the two networks below get different
     * BSSIDs.
     */
    private static ScanResult network(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "00:11:22:33:44:" + (50 + level % 40);
        r.level = level;
        return r;
    }

    /**
     * Scans the recorded broadcasts from newest down to index from inclusive, and returns the most
     * recent one with the given action, or null. Callers pass a count taken earlier to ignore
     * older broadcasts.
     */
    private static Intent lastBroadcast(Application app, String action, int from) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= from; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * The connect button stops and starts the connectivity service; with WiFi on, a scan that sees the whitelisted hotspot starts a
     * login there (the portal address is unset, so it stays authenticating), the screen follows the service's states,
     * update_status repeats the state, and "Disconnect" stops the service, which reports it stopped.
     */
    @Test
    public void connectRunsTheServiceWhoseStatesTheScreenShows() throws Exception {
        Activity home = AppRun.start();
        Application app = RuntimeEnvironment.getApplication();
        // The action constant comes from de.jalmetix.external.QuickLinkFactory, while the
        // startActivity called is the utils one.
        QuickLinkFactory.startActivity(home, de.jalmetix.external.QuickLinkFactory.IntentActionDSWiFi, "");
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(DSWiFi.class.getName(), next.getComponent().getClassName());
        DSWiFi screen = AppRun.open(next);

        // "always use" is on by default: the start-up has already started the service
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ABConnectivityService.class.getName(), started.getComponent().getClassName());
        Button connect = (Button) screen.findViewById(R.id.ButtonConnect);
        assertEquals(screen.getString(R.string.DisconnectFromDSSWifi), connect.getText().toString());
        // The first click stops the service that start-up already ran, and the label switches to
        // the connect text; the second click starts it again.
        connect.performClick();
        AppRun.settle();
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(screen.getString(R.string.ConnectToDSSWifi), connect.getText().toString());
        connect.performClick();
        AppRun.settle();
        started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(ABConnectivityService.class.getName(), started.getComponent().getClassName());
        assertEquals(screen.getString(R.string.DisconnectFromDSSWifi), connect.getText().toString());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // the service's first scan finds nothing
        ServiceController<ABConnectivityService> service = Robolectric.buildService(ABConnectivityService.class, started).create();

        // WiFi turned on with no scan results yet must give WIFI_ENABLED_DISCONNECTED and the red
        // icon.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        AppRun.settle();
        assertEquals(ABConnectivityService.WIFI_ENABLED_DISCONNECTED, DSUtils.getsLastCaligooConnectionState().wifiStatus);
        assertEquals(R.drawable.ic_red_wifi, shadowOf(((ImageView) screen.findViewById(R.id.ImageConnectionState)).getDrawable()).getCreatedFromResId());

        // The scan sees HomeNet at -40 and the hotspot at -60. The test expects a login to start,
        // so the weaker whitelisted network is the one chosen.
        shadowOf(wifi).setScanResults(Arrays.asList(network("HomeNet", -40), network("DolomitiSuperski-WiFi", -60)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Polls with a limit of 3000 until the state reaches authenticating; the settle after it
        // lets the screen switch to the orange icon.
        AppRun.until("the login to the hotspot", 3000,
                () -> ABConnectivityService.WIFI_ENABLED_AUTHENTICATING.equals(DSUtils.getsLastCaligooConnectionState().wifiStatus));
        AppRun.settle();
        assertEquals(R.drawable.ic_orange_wifi, shadowOf(((ImageView) screen.findViewById(R.id.ImageConnectionState)).getDrawable()).getCreatedFromResId());

        int before = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent(ABConnectivityService.CONN_SERVICE_COMMAND_ACTION).putExtra(ABConnectivityService.COMMAND_VALUE_EXTRA, ABConnectivityService.UPDATE_STATUS_REQUEST_EXTRA));
        AppRun.settle();
        // The search starts at before + 1, which skips the command broadcast itself at index
        // before and finds the service's answer.
        Intent state = lastBroadcast(app, ABConnectivityService.NEW_STATE, before + 1);
        assertNotNull(state);
        assertEquals(ABConnectivityService.WIFI_ENABLED_AUTHENTICATING, state.getStringExtra(ABConnectivityService.CURRENT_WIFI_STATUS_EXTRA));

        connect.performClick();
        AppRun.settle();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(ABConnectivityService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(screen.getString(R.string.ConnectToDSSWifi), connect.getText().toString());
        // stopService on the application shadow is only recorded. Destroying the controller runs
        // this instance's teardown, after which SERVICE_STOPPED must appear among the broadcasts
        // sent since this count.
        before = shadowOf(app).getBroadcastIntents().size();
        service.destroy();
        AppRun.settle();
        assertNotNull(lastBroadcast(app, ABConnectivityService.SERVICE_STOPPED, before));
    }
}
