package de.jalmetix.jobs;

import static de.jalmetix.jobs.LiveTrackingSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.MultiLiveTracking;
import de.jalmetix.main.MultiLiveTrackingGroup;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;

/** In its own class: the live-tracking jobs keep one case per JVM. */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingGroupMembersTest {

    /** A user added twice is listed once, and a user added after him is still shown. */
    @Test
    public void aUserAddedTwiceIsListedOnce() throws Exception {
        startLoggedIn();
        MultiLiveTracking list = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLT, "", ""));
        startTracking();
        View createButton = list.findViewById(R.id.buttonCreateGroup);
        AppRun.until("create to be enabled", 5000, createButton::isEnabled);
        createButton.performClick();
        MultiLiveTrackingGroup screen = AppRun.open(AppRun.nextStarted(3000));
        TextView names = (TextView) screen.findViewById(R.id.actv_usernames);
        for (String user : new String[] {"anna", "anna", "bob"}) {
            names.setText(user);
            screen.actionAdd(null);
        }
        ListAdapter members = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        assertEquals(3, members.getCount());
        assertEquals(5L, members.getItem(0));
        assertEquals(7L, members.getItem(1));
        assertEquals(9L, members.getItem(2));
    }
}
