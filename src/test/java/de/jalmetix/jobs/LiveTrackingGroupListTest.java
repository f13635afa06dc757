/*
 * Robolectric test of the live-tracking group list working against the JSON store that
 * LiveTrackingSupport's writeStore and groups helpers write and read. It logs in, opens the list
 * through the MLT quick link and starts tracking. It then writes a group file and follows the
 * change through the list, the invitation dialog and back into the store. The screen reacts to
 * these changes after a delay, so each change is awaited with AppRun.until under a timeout rather
 * than asserted at once.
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
import android.widget.Switch;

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

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingGroupListTest {

    /** The group list follows the store; create is enabled only while tracking runs without groups; a tap opens the invited group, whose "Accept" is written to the store. */
    @Test
    public void groupListFollowsTheStoreAndATapOpensTheInvitation() throws Exception {
        startLoggedIn();
        MultiLiveTracking list = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLT, "", ""));
        // Once logged in, groupLoggedIn is shown and groupNotLoggedIn is hidden. Create stays
        // disabled because tracking is not yet running.
        assertEquals(View.VISIBLE, list.findViewById(R.id.groupLoggedIn).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.groupNotLoggedIn).getVisibility());
        View create = list.findViewById(R.id.buttonCreateGroup);
        assertFalse(create.isEnabled());

        startTracking();
        // The button becomes enabled some time after startTracking, so the test polls for up to 5
        // seconds.
        AppRun.until("create to be enabled", 5000, create::isEnabled);
        Switch active = (Switch) list.findViewById(R.id.switchMLTActive);
        assertTrue(active.isChecked());

        // The stored group has gid 3 and two members; the member at index 1, uid 5, has not
        // accepted. Once this group is listed, create must be disabled again.
        writeStore("mlt/groups.json", "{\"nextGid\": 4, \"groups\": [{\"gid\": 3, \"name\": \"Team\", \"owner\": 9, \"members\": ["
                + "{\"uid\": 9, \"accepted\": true, \"active\": true, \"changed\": 1765960000000},"
                + "{\"uid\": 5, \"accepted\": false, \"active\": true, \"changed\": 1765960000000}]}]}");
        ListView groupList = (ListView) list.findViewById(android.R.id.list);
        AppRun.until("the invited group in the list", 5000, () -> groupList.getAdapter().getCount() == 1);
        assertEquals("Team", ((MLTGroup) groupList.getAdapter().getItem(0)).getName());
        assertFalse(create.isEnabled());

        // A tap at position 0 with a null view goes through the list's item click handling. It
        // must start MultiLiveTrackingGroup with gid 3 as a long extra, and the default of -1
        // makes a missing extra fail the check.
        groupList.performItemClick(null, 0, 0);
        Intent group = AppRun.nextStarted(3000);
        assertNotNull(group);
        assertEquals(MultiLiveTrackingGroup.class.getName(), group.getComponent().getClassName());
        assertEquals(3, group.getLongExtra("MULTI_LIVE_TRACKING_GID", -1));

        AppRun.open(group);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        // The Accept control is found by its translated label. The matched text view may sit
        // inside a non-clickable wrapper, so the loop climbs parents until it reaches a clickable
        // view or leaves the view tree.
        View accept = AppRun.findText(ask.getWindow().getDecorView(), CommonUtils.translateString("Accept"));
        assertNotNull(accept);
        while (!accept.isClickable() && accept.getParent() instanceof View) {
            accept = (View) accept.getParent();
        }
        accept.performClick();
        // The acceptance is read back from the store file: members[1].accepted must turn true
        // within 5 seconds.
        AppRun.until("the acceptance in the store", 5000,
                () -> groups().getJSONObject(0).getJSONArray("members").getJSONObject(1).getBoolean("accepted"));

        // the switch turns tracking off
        active.performClick();
        // Switching off is checked right after the click, without waiting: both the app-wide flag
        // and the switch must read false.
        assertFalse(ScarpedApp.isMultiLiveTrackingActive());
        assertFalse(active.isChecked());
    }
}
