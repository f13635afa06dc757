package de.jalmetix.jobs;

import static de.jalmetix.jobs.LiveTrackingSupport.*;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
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

/** In its own class: the live-tracking jobs keep one case per JVM (a second case would see the first one's static engine). */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingGroupInputTest {

    /** On the new group screen, a name pasted with a Windows line end ("\r\n") loses the line break and the screen stays up;
     * a user added twice is listed once, and a user added after him is still shown. */
    @Test
    public void newGroupScreenTakesAPastedNameAndAUserAddedTwice() throws Exception {
        startLoggedIn();
        MultiLiveTracking list = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLT, "", ""));
        startTracking();
        MultiLiveTrackingGroup screen = AppRun.open(pressCreateGroup(list));
        EditText name = (EditText) screen.findViewById(R.id.et_groupname);
        name.setText("Gipfelteam\r\n");
        assertEquals("Gipfelteam", name.getText().toString());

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
