package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.jalmetix.main.MultiLiveTracking;
import de.jalmetix.main.MultiLiveTrackingGroup;
import de.jalmetix.main.MultiLiveTrackingNoCommunity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.tracker.MultiLiveTrackingService;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.MLTGroup;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;


/** Live-tracking test set-up shared by the live-tracking job tests: accounts and session in the server store, tracking started as the app starts it. */
final class LiveTrackingSupport {

    static File store() {
        return ScarpedApp.getInstance().getScarpedApp().getServerStoreDir();
    }

    static void writeStore(String name, String json) throws Exception {
        File f = new File(store(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app with uid 5 ("carla") logged in on this device; 7 ("anna") and 9 ("bob") are other accounts. */
    static void startLoggedIn() throws Exception {
        AppRun.start();
        writeStore("accounts.json", "[{\"uid\": 5, \"username\": \"carla\", \"password\": \"pw\", \"mail\": \"carla@example.org\","
                + " \"token\": \"t5\", \"sessions\": [{\"name\": \"S5\", \"id\": \"i5\"}]},"
                + " {\"uid\": 7, \"username\": \"anna\", \"password\": \"pw\", \"mail\": \"anna@example.org\", \"token\": \"t7\", \"sessions\": []},"
                + " {\"uid\": 9, \"username\": \"bob\", \"password\": \"pw\", \"mail\": \"bob@example.org\", \"token\": \"t9\", \"sessions\": []}]");
        writeStore("session.json", "{\"uid\": 5, \"sessionName\": \"S5\", \"sessionId\": \"i5\"}");
    }

    /** The next service start the app asked for with this class (other services started on the way are passed over). */
    static Intent nextStartedService(Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (next != null && !cls.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Presses the list's "create group" once it is enabled; returns the screen start it asked for. */
    static Intent pressCreateGroup(MultiLiveTracking list) throws Exception {
        View createButton = list.findViewById(R.id.buttonCreateGroup);
        AppRun.until("create to be enabled", 5000, createButton::isEnabled);
        createButton.performClick();
        return AppRun.nextStarted(3000);
    }

    /** Switches live tracking on as the app does, and runs the service it asks the system to start. */
    static void startTracking() throws Exception {
        boolean[] started = {false};
        ScarpedApp.restartMultiLiveTracking();
        assertNotNull("no service started", nextStartedService(MultiLiveTrackingService.class));
        // the system runs every start request the app makes
        try {
            AppRun.until("live tracking to run", 8000, () -> {
                if (nextStartedService(MultiLiveTrackingService.class) != null || !started[0]) {
                    started[0] = true;
                    Robolectric.buildService(MultiLiveTrackingService.class).create().startCommand(0, 1);
                }
                return ScarpedApp.isMultiLiveTrackingActive();
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": logged-in uid " + XLContentUtils.getLastLoggedInUID() + ", tracking uid "
                    + ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI().getMultiLiveTrackingUID() + ", enabled "
                    + PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("MULTI_LIVE_TRACKING_ENABLED", false)
                    + ", toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    static JSONArray groups() throws Exception {
        File f = new File(store(), "mlt/groups.json");
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("groups")
                : new JSONArray();
    }
}
