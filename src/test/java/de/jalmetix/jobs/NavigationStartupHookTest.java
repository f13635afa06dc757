/*
 * Checks Startup.onStartup against the ALWAYS_CONNECT_TO_DSS_WIFI setting. With the setting off,
 * the hook starts neither the engine nor the ABConnectivityService. With it on, two hook calls
 * start the service only once and hand the engine the unique code stored in preferences.
 * wifiServiceStarts drains Robolectric's started-service queue, so each call counts only the
 * starts since the previous call.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dradalor.airbi.ABConnectivityService;
import com.dradalor.airbi.ABEngine;

import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.PostSplashScreen;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.external.Startup;
import de.jalmetix.main.RMWebView;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.RMNetworkReceiver;
import de.jalmetix.utils.ScarpedApp;

/** The application start-up hook. DSUtils and the WiFi engine are process-wide singletons, so this class keeps to one test. */
@RunWith(RobolectricTestRunner.class)
public class NavigationStartupHookTest {

    @Before
    public void freshDSState() throws Exception {
        AppRun.freshDSState();
    }

    /**
     * Drains the whole queue and counts only the starts of ABConnectivityService.
     */
    private static int wifiServiceStarts() {
        int count = 0;
        Intent started;
        while ((started = shadowOf(ScarpedApp.getInstance()).getNextStartedService()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(ABConnectivityService.class.getName())) {
                count++;
            }
        }
        return count;
    }

    /** The hook starts the WiFi engine once with the stored unique code, and not at all with the setting off. */
    @Test
    public void startupHookStartsWiFiOnlyWhenTheSettingIsOn() throws Exception {
        ScarpedApp app = ScarpedApp.getInstance();
        AppRun.start();
        ABEngine engine = ABEngine.getInstance(app);
        // AppRun.start already runs the hook, so the test waits for the engine and then stops it
        // below to get a clean baseline.
        AppRun.until("the start-up hook", 5000, engine::isEngineRunning);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes the setting synchronously, before the hook reads it.
        prefs.edit().putBoolean("ALWAYS_CONNECT_TO_DSS_WIFI", false).commit();
        DSUtils.stopWiFi();
        // Discards the service starts left over from the app start.
        wifiServiceStarts();
        Startup.onStartup(app);
        assertFalse(engine.isEngineRunning());
        assertEquals(0, wifiServiceStarts());

        prefs.edit().putBoolean("ALWAYS_CONNECT_TO_DSS_WIFI", true).commit();
        Startup.onStartup(app);
        // A second call while the engine is already running adds no further service start.
        Startup.onStartup(app);
        assertTrue(engine.isEngineRunning());
        assertEquals(1, wifiServiceStarts());
        // The hook stores the unique code in preferences, and the engine must hold the same value
        // as pending.
        String code = prefs.getString("CALIGOO_UNIQUE_CODE", null);
        assertNotNull(code);
        assertEquals(code, engine.getPendingUniqueCode());
    }

}
