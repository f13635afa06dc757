/*
 * Robolectric tests of ShareActivity. Each test writes small picture files into the persistent
 * path and hands their paths to QuickLinkFactory.startShareActivity in the screenshot and
 * description lists, then opens the started screen. The first test checks that duplicates across
 * both lists appear once, and that sending wraps an ACTION_SEND_MULTIPLE in a chooser with the
 * text and content URIs. The second removes the only picture through the confirmation dialog, then
 * checks the list, the send button and the screen's intent extras.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.jalmetix.main.ShareActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class MiscShareTest {

    @Before
    public void setUp() throws Exception {
        AppRun.forgetFinishingActivities();
    }


    /**
     * Writes the bytes to a file of that name under the persistent path and returns its absolute
     * path, the form the share lists carry.
     */
    private static String picture(String name, byte[] bytes) throws Exception {
        File f = new File(ScarpedApp.getInstance().getPersistentsPath(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f.getAbsolutePath();
    }

    /** The share screen lists the handed-in pictures once each and sends copies of them with the typed text through the chooser. */
    @Test
    public void shareSendsEveryListedPictureWithTheText() throws Exception {
        Activity home = AppRun.start();
        // Different contents, 3 bytes and 2 bytes, let the test tell the sent files apart by what
        // they hold.
        String a = picture("share_a.jpg", new byte[]{1, 2, 3});
        String b = picture("share_b.jpg", new byte[]{4, 5});

        Intent side = new Intent();
        side.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", new ArrayList<>(Arrays.asList(a)));
        // a is in both lists and b only among descriptions, so three paths name two files.
        side.putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY", new ArrayList<>(Arrays.asList(b, a)));
        QuickLinkFactory.startShareActivity(home, side);
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        ShareActivity share = AppRun.open(next);

        ListView list = (ListView) share.findViewById(android.R.id.list);
        // a comes first, from the screenshots, then b; a's second appearance in the descriptions
        // is dropped.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(a, list.getAdapter().getItem(0));
        assertEquals(b, list.getAdapter().getItem(1));
        Button send = (Button) share.findViewById(R.id.shareButton);
        assertTrue(send.isEnabled());

        ((EditText) share.findViewById(R.id.textField)).setText("Great day");
        send.performClick();
        AppRun.settle();

        Intent chooser = AppRun.nextStarted(2000);
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The sent text begins with the typed text and a newline; more may follow.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Great day\n"));
        ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        assertEquals(share.getString(R.string.provider_authority), streams.get(0).getAuthority());
        // Reading the second URI back through the content resolver must give b's two bytes. The
        // 8-byte buffer is larger than any test file, and copyOf trims it to the count read.
        try (InputStream in = share.getContentResolver().openInputStream(streams.get(1))) {
            byte[] got = new byte[8];
            int n = in.read(got);
            assertArrayEquals(new byte[]{4, 5}, Arrays.copyOf(got, n));
        }
    }

    /** A tapped picture is removed after the question, from the list and from both lists the screen rebuilds from; with none left nothing can be sent. */
    @Test
    public void removingThePicturesLeavesNothingToSend() throws Exception {
        Activity home = AppRun.start();
        String a = picture("share_c.jpg", new byte[]{7});
        Intent side = new Intent();
        side.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", new ArrayList<>(Arrays.asList(a)));
        // The same path in both lists yields one row.
        side.putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY", new ArrayList<>(Arrays.asList(a)));
        QuickLinkFactory.startShareActivity(home, side);
        ShareActivity share = AppRun.open(AppRun.nextStarted(5000));
        ListView list = (ListView) share.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // The tap only asks; nothing is removed until OK is pressed.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRun.settle();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // The OK button is found by its translated label in the dialog's view tree.
        View ok = AppRun.findText(question.getWindow().getDecorView(), CommonUtils.translateString("okLabel"));
        assertNotNull(ok);
        ok.performClick();
        AppRun.settle();

        assertEquals(0, ((ListView) share.findViewById(android.R.id.list)).getAdapter().getCount());
        assertFalse(share.findViewById(R.id.shareButton).isEnabled());
        // The path must also leave both extras of the screen's own intent, which the screen
        // rebuilds its list from.
        assertFalse(share.getIntent().getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY").contains(a));
        assertFalse(share.getIntent().getStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY").contains(a));
    }
}
