/*
 * Checks registration with no server. The quick link targets the registration screen, which
 * finishes during creation and starts a web view on a file URL inside the server store folder. The
 * test then calls the register method directly against the account store. A user name or mail that
 * differs from the existing account only in letter case is refused, and only a distinct name and
 * mail add a second account. Each register call is awaited until no account action is in progress,
 * so the calls never overlap.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMWebView;
import de.jalmetix.main.XLContentRegistration;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginRegistrationTest {

    /**
     * Seeding and all later reads use this one path inside the server store folder.
     */
    private static File accountsFile() {
        return new File(ScarpedApp.getInstance().getScarpedApp().getServerStoreDir(), "accounts.json");
    }

    /**
     * Reads the file anew on each call, so the polling below sees writes made after the test
     * started.
     */
    private static JSONArray accounts() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(accountsFile().toPath()), StandardCharsets.UTF_8));
    }

    /** "xlcontent_register" opens the web registration page and closes; a taken name or mail is refused. */
    @Test
    public void registrationOpensTheWebPageAndATakenNameIsRefused() throws Exception {
        AppRun.start();
        accountsFile().getParentFile().mkdirs();
        Files.write(accountsFile().toPath(), ("[{\"uid\": 5, \"username\": \"carla\", \"password\": \"pw\","
                + " \"mail\": \"carla@example.org\", \"token\": \"t5\", \"sessions\": []}]").getBytes(StandardCharsets.UTF_8));

        Intent registration = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionXLContentRegistration, "Register", "");
        assertEquals(XLContentRegistration.class.getName(), registration.getComponent().getClassName());
        // it finishes in onCreate, after which Android runs no onStart/onResume (AppRun.open would force them)
        Activity form = Robolectric.buildActivity(XLContentRegistration.class, registration).create().get();
        // Lets pending work run before the finish state and the started web intent are checked.
        AppRun.settle();
        assertTrue(form.isFinishing());
        Intent web = AppRun.nextStarted(3000);
        assertNotNull(web);
        assertEquals(RMWebView.class.getName(), web.getComponent().getClassName());
        // no server: the page is the store folder's file
        assertEquals("file://" + accountsFile().getParent() + "/anmelden-app?language=en", web.getStringExtra("URL"));
        AppRun.open(web);

        // the form's order: user name, password, mail, first name, last name
        XLContentUtils.register("CARLA", "pw2", "dora@example.org", "Dora", "Tal");
        AppRun.until("the refusal of the taken name", 5000, () -> !XLContentUtils.accountActionInProgress());
        XLContentUtils.register("dora", "pw2", "Carla@Example.org", "Dora", "Tal");
        AppRun.until("the refusal of the taken mail", 5000, () -> !XLContentUtils.accountActionInProgress());
        // After both refusals the store must still hold only the seeded account.
        assertEquals(1, accounts().length());
        XLContentUtils.register("dora", "pw2", "dora@example.org", "Dora", "Tal");
        AppRun.until("the new account", 5000, () -> accounts().length() == 2);
        // The new account is appended at index 1 and keeps the first and last names passed in the
        // form's order.
        JSONObject dora = accounts().getJSONObject(1);
        assertEquals("dora", dora.getString("username"));
        assertEquals("dora@example.org", dora.getString("mail"));
        assertEquals("Dora", dora.getString("firstName"));
        assertEquals("Tal", dora.getString("lastName"));
    }
}
