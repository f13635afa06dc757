/*
 * Robolectric test of PostSplashScreen, which after start-up opens DSRootView straight away when
 * offline, or the login page in RMWebView when online. setNetwork fakes connectivity through the
 * ConnectivityManager shadow, broadcasts CONNECTIVITY_ACTION and idles the main looper, so the
 * app's network state is set before a gate is built. reconnect restores a connected network after
 * each test. Started activities are drained before each gate so that the next started intent
 * belongs to it.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

/** The DS post-splash login gate. */
@RunWith(RobolectricTestRunner.class)
public class NavigationPostSplashTest {

    /**
     * When connected, the active network is a CONNECTED WiFi NetworkInfo; otherwise it is null,
     * which the test expects ScarpedApp to report as DISCONNECTED.
     */
    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) ScarpedApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        ScarpedApp.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the connectivity broadcast before this method returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @After
    public void reconnect() {
        // The app instance is null when no test step created it, and setNetwork would fail then.
        if (ScarpedApp.getInstance() != null) {
            setNetwork(true);
        }
    }

    /** Offline the gate goes straight to the home screen; online it opens the login page first. */
    @Test
    public void postSplashGoesHomeOfflineAndToTheLoginOnline() throws Exception {
        AppRun.forgetFinishingActivities();
        AppRun.start();
        ScarpedApp app = ScarpedApp.getInstance();
        // Drains the intents started by start-up so the gate's intent is the next one read.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        setNetwork(false);
        assertEquals(RMNetworkReceiver.STATE.DISCONNECTED, ScarpedApp.getCurrentNetworkState());
        ActivityController<PostSplashScreen> gate = Robolectric.buildActivity(PostSplashScreen.class, new Intent(app, PostSplashScreen.class)).setup();
        AppRun.settle();
        // Offline, the gate finishes itself instead of staying open.
        assertTrue(gate.get().isFinishing());
        // The gate is taken through pause, stop and destroy before its started intent is read.
        gate.pause().stop().destroy();
        Intent home = AppRun.nextStarted(3000);
        assertNotNull(home);
        assertEquals(DSRootView.class.getName(), home.getComponent().getClassName());

        setNetwork(true);
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        ActivityController<PostSplashScreen> online = Robolectric.buildActivity(PostSplashScreen.class, new Intent(app, PostSplashScreen.class)).setup();
        AppRun.settle();
        // Online, the gate stays open while the login page is shown on top of it.
        assertFalse(online.get().isFinishing());
        Intent login = AppRun.nextStarted(3000);
        assertNotNull(login);
        assertEquals(RMWebView.class.getName(), login.getComponent().getClassName());
        // The login page is opened with the app's login address in its "URL" extra.
        assertEquals(app.getScarpedApp().getLoginUrl(), login.getStringExtra("URL"));
    }
}
