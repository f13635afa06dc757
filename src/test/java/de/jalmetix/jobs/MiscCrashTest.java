/*
 * Robolectric test of the crash path. It writes a log file and passes an exception to the default
 * uncaught exception handler that the app installs. It then follows the started ExceptionActivity
 * through its labelled buttons. Feedback must start a send intent carrying the root cause, the
 * stack trace, and the log attached through the content provider. Restart must start DSRootView
 * and finish the crash screen.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.ExceptionActivity;
import de.jalmetix.utils.ExceptionHandler;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class MiscCrashTest {

    @Before
    public void setUp() throws Exception {
        AppRun.forgetFinishingActivities();
    }


    /** An uncaught exception opens the crash screen with its root cause; feedback mails it with the log, restart opens home. */
    @Test
    public void crashScreenShowsTheCauseAndMailsItWithTheLog() throws Exception {
        Activity home = AppRun.start();
        // The log file is written first so the feedback mail has a file to attach; its path is
        // checked at the end.
        File log = new File(ScarpedApp.getInstance().getPersistentsPath(), "log.txt");
        try (FileWriter w = new FileWriter(log)) {
            w.write("engine log line\n");
        }

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);
        // The exception is a RuntimeException wrapping a NullPointerException, so the screen must
        // show the innermost cause, not the wrapper.
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("wrapper", new NullPointerException("NPE in the test")));

        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(ExceptionActivity.class.getName(), next.getComponent().getClassName());
        ExceptionActivity crash = AppRun.open(next);
        // The root cause is shown in Throwable.toString form: class name, a colon, then the
        // message.
        assertEquals("java.lang.NullPointerException: NPE in the test", ((TextView) crash.findViewById(R.id.out_main)).getText().toString());
        // restart and feedback show as labelled buttons, as exit does
        AppRun.layout();
        for (int id : new int[] {R.id.restart, R.id.feedback}) {
            TextView button = crash.findViewById(id);
            // A button taller than one line of text has room for its label; an empty label fails
            // the first half.
            assertTrue(button.getText().length() > 0 && button.getHeight() > button.getLineHeight());
        }

        crash.findViewById(R.id.feedback).performClick();
        AppRun.settle();
        Intent mail = AppRun.nextStarted(2000);
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient must be the support address.
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("java.lang.NullPointerException: NPE in the test\n"));
        // The stack trace of the exception created in this test names MiscCrashTest.
        assertTrue(text, text.contains("MiscCrashTest"));
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertEquals("content", stream.getScheme());
        assertEquals(crash.getString(R.string.provider_authority), stream.getAuthority());
        // The attachment is a content URI under the app's provider authority whose path ends in
        // the log file's name.
        assertTrue(stream.toString(), stream.getPath().endsWith("/log.txt"));

        crash.findViewById(R.id.restart).performClick();
        AppRun.settle();
        Intent restart = AppRun.nextStarted(2000);
        assertNotNull(restart);
        assertEquals(DSRootView.class.getName(), restart.getComponent().getClassName());
        assertTrue(crash.isFinishing());
    }
}
