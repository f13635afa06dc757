/*
 * Drives live tracking end to end under Robolectric. The shared support seeds the server store
 * with accounts and a login for uid 5, then this test adds a friends list and a positions file for
 * uid 7. It switches tracking on and runs the service the app asks for. It then filters the track
 * manager's tracks by the live-tracking session origin, checks the one track's name and sample
 * count, and rewrites the positions file with one more fix. After waiting for that track to grow,
 * it stops tracking.
 */
package de.jalmetix.jobs;

import static de.jalmetix.jobs.LiveTrackingSupport.*;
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
import de.jalmetix.utils.MLTGroup;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingServiceTest {

    /** The service starts tracking as the logged-in user; a friend's positions in the store become a growing track. */
    @Test
    public void serviceStartsTrackingAndFollowsAFriendsPositions() throws Exception {
        startLoggedIn();
        // The entry keyed by the logged-in uid 5 lists uid 7 as a friend with no invites, which is
        // what makes uid 7 a followed user.
        writeStore("mlt/friends.json", "{\"5\": {\"friends\": [7], \"invites\": []}}");
        // One fix for uid 7, so the first track is expected to hold exactly one sample.
        writeStore("mlt/positions.json", "{\"7\": {\"name\": \"anna\", \"abbreviation\": \"AN\", \"skill\": \"expert\", \"positions\": ["
                + "{\"time\": 1765960000000, \"lat\": 47.1, \"lon\": 11.1, \"height\": 1200}]}}");
        // Tracking must be off beforehand; otherwise the later active and stopped checks would
        // prove nothing.
        assertFalse(ScarpedApp.isMultiLiveTrackingActive());

        startTracking();
        TrackManagerAPI tracks = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        // The tracking uid comes from the session written by startLoggedIn, so it must equal 5.
        assertEquals(5, tracks.getMultiLiveTrackingUID());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("MULTI_LIVE_TRACKING_ENABLED", false));

        // one start of live tracking is one session: one track per followed user
        AppRun.until("anna's track", 5000, () -> sessionTracks(tracks).size() > 0);
        // Waiting for more than zero and then asserting exactly one also catches a second track
        // for the same followed user.
        assertEquals(1, sessionTracks(tracks).size());
        int anna = sessionTracks(tracks).get(0);
        assertEquals("anna", tracks.getName(anna));
        assertEquals(1, tracks.calculateSampleCount(anna));

        // The first fix stays unchanged and a second one comes 60000 ms later (1765960060000 −
        // 1765960000000), so only one new sample can appear.
        writeStore("mlt/positions.json", "{\"7\": {\"name\": \"anna\", \"abbreviation\": \"AN\", \"skill\": \"expert\", \"positions\": ["
                + "{\"time\": 1765960000000, \"lat\": 47.1, \"lon\": 11.1, \"height\": 1200},"
                + "{\"time\": 1765960060000, \"lat\": 47.101, \"lon\": 11.1, \"height\": 1210}]}}");
        // Polls the same track id, so the new fix must be appended to the existing track rather
        // than opening another one.
        AppRun.until("anna's second position", 5000, () -> tracks.calculateSampleCount(anna) == 2);

        ScarpedApp.stopMultiLiveTracking();
        assertFalse(ScarpedApp.isMultiLiveTrackingActive());
    }

    /**
     * Walks every track id and keeps those whose origin equals the live-tracking session origin,
     * so tracks of any other origin are ignored. The list is empty when none match.
     */
    private static java.util.List<Integer> sessionTracks(TrackManagerAPI tracks) {
        java.util.List<Integer> found = new java.util.ArrayList<>();
        IntArray ids = tracks.getTrackIds();
        for (int i = 0; i < ids.size(); i++) {
            if (TrackManagerAPI.getOriginMLTSession().equals(tracks.getOrigin(ids.get(i)))) {
                found.add(ids.get(i));
            }
        }
        return found;
    }
}
