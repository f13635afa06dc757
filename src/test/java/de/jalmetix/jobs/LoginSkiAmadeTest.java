/*
 * Walks a login screen through registration, a refused login, a successful login and the profile,
 * with the server replaced by JSON files in the store folder. Helpers press buttons found by
 * visible text, fill fields by id and wait for a showing alert dialog that contains a translated
 * message. A wrong password must keep the screen open and write no session file. The right one
 * must close the screen, put the account's uid into the session file and store its token as the
 * login token. Opening the same login action again then forwards straight to the profile screen.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.jalmetix.main.RMSkiAmadeLogin;
import de.jalmetix.main.RMSkiAmadeMyProfile;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SkiAmadeUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginSkiAmadeTest {

    /**
     * Resolves a file in the server store folder; the file may be absent, as the session file is
     * before any login.
     */
    private static File store(String name) {
        return new File(ScarpedApp.getInstance().getScarpedApp().getServerStoreDir(), name);
    }

    /**
     * The accounts file is a JSON array and the session file an object; for an array the first
     * element is returned, so reading accounts.json yields its first account.
     */
    private static JSONObject json(String text) throws Exception {
        return text.startsWith("[") ? new JSONArray(text).getJSONObject(0) : new JSONObject(text);
    }

    private static JSONObject read(String name) throws Exception {
        return json(new String(Files.readAllBytes(store(name).toPath()), StandardCharsets.UTF_8));
    }

    /** The shown message dialog with the text, waited for. */
    private static AlertDialog message(String text) throws Exception {
        // A one-element array because the lambda cannot assign a local variable; it is filled when
        // the dialog is found.
        final AlertDialog[] found = new AlertDialog[1];
        AppRun.until("the message \"" + text + "\"", 5000, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only dialogs still showing count, so an earlier dialog that is already dismissed
                // but has the same text is passed over.
                if (d.isShowing() && d instanceof AlertDialog && AppRun.findText(d.getWindow().getDecorView(), text) != null) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void type(RMSkiAmadeLogin screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Register a SkiAmade account, a wrong password is refused, the right one logs in; then the login action opens the profile. */
    @Test
    public void registerThenWrongAndRightPasswordThenProfile() throws Exception {
        AppRun.start();
        RMSkiAmadeLogin login = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionLoginActivity, "", ""));
        View form = (View) login.findViewById(R.id.llLoginViews).getParent();

        // The first press switches the form to the registration fields; the press after the fields
        // are filled submits them.
        AppRun.findText(form, "Register").performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.llRegisterViews).getVisibility());
        type(login, R.id.etRegisterFirstName, "Carla");
        type(login, R.id.etRegisterLastName, "Berg");
        type(login, R.id.etRegisterEmail, "carla@example.org");
        type(login, R.id.etRegisterPassword, "Secret#2024");
        type(login, R.id.etRegisterRepeatPassword, "Secret#2024");
        AppRun.findText(form, "Register").performClick();
        // The success dialog is confirmed first, because only then is the form expected to return
        // to the login fields checked below.
        message(CommonUtils.translateString("RegistrationSuccessfulMessage")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        JSONObject account = read("accounts.json");
        assertEquals("carla@example.org", account.getString("mail"));
        assertEquals("Berg", account.getString("lastName"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLoginViews).getVisibility());

        type(login, R.id.etLoginEmail, "carla@example.org");
        // This password is one character off the registered one, so the refusal can only come from
        // the password, not the mail.
        type(login, R.id.etLoginPassword, "Secret#2023");
        ((Switch) login.findViewById(R.id.switchStayLogged)).setChecked(true);
        AppRun.findText(form, "Login").performClick();
        message(CommonUtils.translateString("LogInFailedWrongUsernamePW"));
        assertFalse(login.isFinishing());
        assertFalse(SkiAmadeUtils.loggedIn());
        // No session file means the refused attempt wrote no login into the server store.
        assertFalse(store("session.json").exists());

        type(login, R.id.etLoginPassword, "Secret#2024");
        AppRun.findText(form, "Login").performClick();
        AppRun.until("the SkiAmade login to close", 5000, login::isFinishing);
        // The account read before the login supplies both the expected uid and the expected token.
        assertEquals(account.getLong("uid"), read("session.json").getLong("uid"));
        assertEquals(account.getString("token"), PreferenceKeys.get(PreferenceKeys.LoginToken));
        // Drains every start the login caused, so the nextStarted call below can only return what
        // the reopened login action starts.
        while (AppRun.nextStarted(200) != null) {
            // screens the login result may have opened
        }

        // With a login present, the login action finishes at once instead of showing the form.
        assertTrue(AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionLoginActivity, "", "")).isFinishing());
        Intent profile = AppRun.nextStarted(3000);
        assertNotNull("the profile was not opened", profile);
        assertEquals(RMSkiAmadeMyProfile.class.getName(), profile.getComponent().getClassName());
        // The profile shows the registered first and last names joined by a space.
        assertEquals("Carla Berg", ((TextView) AppRun.open(profile).findViewById(R.id.tvName)).getText().toString());
    }
}
