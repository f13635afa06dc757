package de.jalmetix.jobs;

import static de.jalmetix.jobs.LiveTrackingSupport.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.MultiLiveTracking;
import de.jalmetix.main.MultiLiveTrackingGroup;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;

/** In a class of its own: a second live-tracking test in LiveTrackingGroupTest's JVM would see the first test's static engine. */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackingGroupNameTest {

    /** A group name pasted with a Windows line end ("\r\n") keeps its text; the line break is dropped and the screen stays up. */
    @Test
    public void pastedGroupNameLosesItsLineEnd() throws Exception {
        startLoggedIn();
        MultiLiveTracking list = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLT, "", ""));
        startTracking();
        View createButton = list.findViewById(R.id.buttonCreateGroup);
        AppRun.until("create to be enabled", 5000, createButton::isEnabled);
        createButton.performClick();
        MultiLiveTrackingGroup screen = AppRun.open(AppRun.nextStarted(3000));
        EditText name = (EditText) screen.findViewById(R.id.et_groupname);
        name.setText("Gipfelteam\r\n");
        assertEquals("Gipfelteam", name.getText().toString());
    }
}
