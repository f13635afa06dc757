package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1 and 4: the launcher runs the engine's start-up and opens the DS home screen with the content's menu. */
    @Test
    public void splashOpensHomeWithTheContentMenuAndAButtonOpensItsScreen() throws Exception {
        Activity home = AppRun.start();
        assertTrue(home instanceof DSRootView);
        // "MenuWebcams" is a DS_BUTTON of menus.json; en.json translates it
        assertNotNull(AppRun.findText(home.getWindow().getDecorView(), "Webcams"));

        AppRun.tap(home, "Webcams");
        Intent next;
        do {
            next = AppRun.nextStarted(5000);
        } while (next != null && next.getComponent().getClassName().equals(DSRootView.class.getName()));
        assertNotNull(next);
        assertEquals(DSWebcamsActivity.class.getName(), next.getComponent().getClassName());
    }
}
