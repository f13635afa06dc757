/*
 * Robolectric test of the live-tracking screen used when content has community mode switched off.
 * It starts the app, sets multiLiveTrackingCommunity to false in regions.json under the persistent
 * path, and opens the MLT quick link. Through default shared preferences and recorded service
 * starts, it checks that only a numeric uid is saved and starts MultiLiveTrackingService.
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
public class LiveTrackingNoCommunityTest {

    /** Content without community mode opens the no-community screen, which stores a numeric uid and starts live tracking; other input changes nothing. */
    @Test
    public void noCommunityScreenStoresTheUidAndStartsTracking() throws Exception {
        AppRun.start();
        // content without the community mode: "multi_live_tracking" opens the no-community screen
        File regions = new File(ScarpedApp.getInstance().getPersistentsPath(), "regions.json");
        // The file is read as JSON, given the flag and written back in place. The quick link must
        // then open MultiLiveTrackingNoCommunity, or assigning the opened activity to that type
        // fails.
        AppRun.write(regions, new JSONObject(AppRun.read(regions)).put("multiLiveTrackingCommunity", false).toString());
        MultiLiveTrackingNoCommunity screen = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLT, "", ""));
        EditText uid = (EditText) screen.findViewById(R.id.uid);

        // With non-numeric text, MLT_UID stays at its default of 0 and no service start is
        // recorded.
        uid.setText("seven");
        AppRun.tap(screen, "Start");
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(screen).getLong("MLT_UID", 0));
        assertNull(nextStartedService(MultiLiveTrackingService.class));

        // "7" is stored as the long 7 and the tracking service is started.
        uid.setText("7");
        AppRun.tap(screen, "Start");
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(screen).getLong("MLT_UID", 0));
        assertNotNull(nextStartedService(MultiLiveTrackingService.class));

        // A fresh screen opened directly reads the stored uid back into its field as the text "7".
        MultiLiveTrackingNoCommunity again = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), MultiLiveTrackingNoCommunity.class));
        assertEquals("7", ((EditText) again.findViewById(R.id.uid)).getText().toString());
    }
}
