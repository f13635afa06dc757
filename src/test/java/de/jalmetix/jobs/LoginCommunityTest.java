package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.jalmetix.main.XLContentLogin;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.DefaultQuickLinkFactory;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginCommunityTest {

    private static File store() {
        return ScarpedApp.getInstance().getScarpedApp().getServerStoreDir();
    }

    /** uid of this device's login in the server store, or -1 when nobody is logged in. */
    private static long sessionUid() throws Exception {
        File f = new File(store(), "session.json");
        return f.isFile() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getLong("uid") : -1;
    }

    /** The community login screen refuses a wrong password with its message and logs in with the right one. */
    @Test
    public void communityLoginRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        AppRun.start();
        File accounts = new File(store(), "accounts.json");
        accounts.getParentFile().mkdirs();
        Files.write(accounts.toPath(), ("[{\"uid\": 5, \"username\": \"carla\", \"password\": \"Secret#2024\","
                + " \"mail\": \"carla@example.org\", \"token\": \"t5\", \"sessions\": []}]").getBytes(StandardCharsets.UTF_8));

        XLContentLogin login = AppRun.open(DefaultQuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionCommunity, "", "", new Bundle()));
        TextView result = (TextView) login.findViewById(R.id.TextLoginResult);

        ((EditText) login.findViewById(R.id.username)).setText("carla");
        ((EditText) login.findViewById(R.id.password)).setText("secret#2024");
        login.findViewById(R.id.ButtonLogIn).performClick();
        // the first refusal also sets off the app's one-time automatic login with the stored credentials, which the
        // refusal has just cleared; its LOGIN_FAILURE ("LogInFailed") may overwrite the text, so the test asks twice
        AppRun.until("the first refusal", 5000, () -> result.getText().length() > 0);
        Thread.sleep(1000);
        AppRun.until("the automatic login to end", 5000, () -> !XLContentUtils.accountActionInProgress());
        result.setText("");
        login.findViewById(R.id.ButtonLogIn).performClick();
        String refused = CommonUtils.translateString("LogInFailedWrongUsernamePW");
        AppRun.until("the wrong-password message", 5000, () -> refused.contentEquals(result.getText()));
        assertEquals(-1, sessionUid());
        assertFalse(XLContentUtils.loggedIn());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("Secret#2024");
        login.findViewById(R.id.ButtonLogIn).performClick();
        AppRun.until("the login screen to close", 5000, login::isFinishing);
        assertEquals(5, sessionUid());
        assertTrue(XLContentUtils.loggedIn());
        assertEquals("carla", XLContentUtils.getLoggedInUsername());
    }
}
