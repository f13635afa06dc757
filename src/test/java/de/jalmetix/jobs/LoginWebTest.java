/*
 * Tests the web login path from the main screen. Asking for login with a follow-up intent opens a
 * web view on the app's login URL, whose client intercepts rmdss links and passes them on as view
 * intents. The test plays the system's part by opening each view intent on LoginSuccess. An
 * unknown mail must close that screen, log nobody in and never start the follow-up screen. A known
 * mail must log in as uid 5 and then start the stored follow-up intent.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.ds.main.LoginSuccess;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMWebView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class LoginWebTest {

    private static File store() {
        return ScarpedApp.getInstance().getScarpedApp().getServerStoreDir();
    }

    /** uid of this device's login in the server store, or -1 when nobody is logged in. */
    private static long sessionUid() throws Exception {
        File f = new File(store(), "session.json");
        // The isFile check yields -1 until a login has written the session file.
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getLong("uid") : -1;
    }

    /** The next started intent that views a link (screens the app reopens on the way are passed over). */
    private static Intent nextView() throws Exception {
        Intent next;
        // Skips any started intent whose action is not view; returns null once nextStarted finds
        // nothing more.
        do {
            next = AppRun.nextStarted(3000);
        } while (next != null && !Intent.ACTION_VIEW.equals(next.getAction()));
        return next;
    }

    /** The DS login opens the web login page; its rmdss: redirect logs in by mail and runs the stored success intent. */
    @Test
    public void webLoginDeepLinkLogsInByMailAndStartsTheStoredIntent() throws Exception {
        RMActivity home = (RMActivity) AppRun.start();
        File accounts = new File(store(), "accounts.json");
        accounts.getParentFile().mkdirs();
        Files.write(accounts.toPath(), ("[{\"uid\": 5, \"username\": \"carla\", \"password\": \"pw\","
                + " \"mail\": \"carla@example.org\", \"token\": \"t5\", \"sessions\": []}]").getBytes(StandardCharsets.UTF_8));

        // The intent given here is the follow-up that is expected to start only after a successful
        // login.
        home.showLoginDialog(false, new Intent(home, DSWebcamsActivity.class));
        Intent page = AppRun.nextStarted(3000);
        assertNotNull(page);
        assertEquals(RMWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(ScarpedApp.getInstance().getScarpedApp().getLoginUrl(), page.getStringExtra("URL"));

        RMWebView web = AppRun.open(page);
        WebView view = (WebView) web.findViewById(R.id.rm_webview);
        // A true result means the client handled the link itself and the web view does not load
        // it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "rmdss:login_success?mail=nobody@example.org"));
        Intent unknown = nextView();
        assertNotNull(unknown);
        assertEquals(Intent.ACTION_VIEW, unknown.getAction());
        // the system hands rmdss: links to LoginSuccess; an unknown address logs nobody in and starts nothing
        Activity refused = AppRun.open(new Intent(unknown).setClass(home, LoginSuccess.class));
        AppRun.until("the refused deep link to close", 5000, refused::isFinishing);
        // Drains every remaining start, and each one must not be the follow-up screen.
        for (Intent started; (started = AppRun.nextStarted(300)) != null; ) {
            assertFalse(DSWebcamsActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        assertFalse(DSUtils.loggedIn());

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "rmdss:login_success?mail=carla@example.org"));
        Intent deepLink = nextView();
        assertNotNull(deepLink);
        // The link reaches the view intent unchanged as its data URI.
        assertEquals(Uri.parse("rmdss:login_success?mail=carla@example.org"), deepLink.getData());
        Activity success = AppRun.open(new Intent(deepLink).setClass(home, LoginSuccess.class));
        AppRun.until("the deep link to close", 5000, success::isFinishing);
        Intent next;
        // Other screens started on the way are skipped until the follow-up appears; null here
        // fails the next assertion.
        do {
            next = AppRun.nextStarted(3000);
        } while (next != null && !DSWebcamsActivity.class.getName().equals(next.getComponent().getClassName()));
        assertNotNull("the stored success intent was not started", next);
        assertEquals(5, sessionUid());
        assertTrue(DSUtils.loggedIn());
    }
}
