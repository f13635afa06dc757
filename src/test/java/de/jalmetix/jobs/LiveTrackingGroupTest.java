/*
 * Robolectric test of the live-tracking group screen's create and rename flow, reached through the
 * group list and checked against the JSON store read by the groups helper. After logging in,
 * opening the list and starting tracking, it presses create and adds one user. It confirms first
 * with an empty name and then with a typed one, then reopens the stored group from the list and
 * renames it. Changes to the store and the screen are awaited with AppRun.until.
 */
package de.jalmetix.jobs;

import static de.jalmetix.jobs.LiveTrackingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.MultiLiveTracking;
import de.jalmetix.main.MultiLiveTrackingGroup;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackingGroupTest {

    /** "create group" opens the group screen in edit mode; an empty name creates nothing, a typed name with an invited
     * user creates the group; the owner opens it from the list, renames it, and the screen shows the store's new name. */
    @Test
    public void groupScreenCreatesAndRenamesAGroup() throws Exception {
        startLoggedIn();
        MultiLiveTracking list = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLT, "", ""));
        startTracking();
        Intent create = pressCreateGroup(list);
        assertEquals(MultiLiveTrackingGroup.class.getName(), create.getComponent().getClassName());

        MultiLiveTrackingGroup screen = AppRun.open(create);
        EditText name = (EditText) screen.findViewById(R.id.et_groupname);
        TextView done = (TextView) screen.findViewById(R.id.b_edit);
        // In create mode the name field is visible, and b_edit carries the translated "done"
        // label.
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(CommonUtils.translateString("FriendTrackerGroupCreateDone"), done.getText().toString());
        ((TextView) screen.findViewById(R.id.actv_usernames)).setText("anna");
        screen.actionAdd(null);
        // Adding one user gives two rows in the member list, matching the two members later found
        // in the store.
        assertEquals(2, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        // Confirming with an empty name writes nothing: after settle the store still holds no
        // groups.
        done.performClick();
        AppRun.settle();
        assertEquals(0, groups().length());

        name.setText("Gipfelteam");
        done.performClick();
        AppRun.until("the group in the store", 5000, () -> groups().length() == 1);
        JSONObject g = groups().getJSONObject(0);
        assertEquals("Gipfelteam", g.getString("name"));
        // The stored group is owned by uid 5. Its second member is the added user, uid 7, who has
        // not yet accepted.
        assertEquals(5, g.getLong("owner"));
        JSONArray members = g.getJSONArray("members");
        assertEquals(2, members.length());
        assertEquals(7, members.getJSONObject(1).getLong("uid"));
        assertFalse(members.getJSONObject(1).getBoolean("accepted"));

        // the new group is not yet known: the screen returns to the list, where it appears
        Intent back = AppRun.nextStarted(3000);
        // After creating the group, the screen starts MultiLiveTracking and finishes itself, and
        // the list then picks the group up from the store.
        assertEquals(MultiLiveTracking.class.getName(), back.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        ListView groupList = (ListView) list.findViewById(android.R.id.list);
        AppRun.until("the group in the list", 5000, () -> groupList.getAdapter().getCount() == 1);
        groupList.performItemClick(null, 0, 0);
        Intent open = AppRun.nextStarted(3000);
        // The intent opened from the list carries the same gid that the store assigned.
        assertEquals(g.getLong("gid"), open.getLongExtra("MULTI_LIVE_TRACKING_GID", -1));

        MultiLiveTrackingGroup edit = AppRun.open(open);
        // For an existing group, the name is shown in tv_groupname. b_edit toggles modes: the
        // first click enters edit mode and the second saves the typed name.
        TextView shown = (TextView) edit.findViewById(R.id.tv_groupname);
        assertEquals("Gipfelteam", shown.getText().toString());
        edit.findViewById(R.id.b_edit).performClick();
        ((EditText) edit.findViewById(R.id.et_groupname)).setText("Talteam");
        edit.findViewById(R.id.b_edit).performClick();
        // The rename changes the existing entry instead of adding one, which the count of one
        // confirms after the new name appears.
        AppRun.until("the new name in the store", 5000, () -> groups().getJSONObject(0).getString("name").equals("Talteam"));
        assertEquals(1, groups().length());
        AppRun.until("the new name on screen", 5000, () -> shown.getText().toString().equals("Talteam"));
        assertEquals(View.VISIBLE, shown.getVisibility());
    }
}
