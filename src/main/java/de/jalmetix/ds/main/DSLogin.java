/*
 * Drives the username and password login screen. Either the login button or a connectivity
 * callback reaches actionLogin, which passes the typed credentials to DSUtils.login; the result
 * comes back through onLoginResult, which opens the root view and closes this screen on success.
 * Two shared preference flags steer the flow: ACTIVELY_LOGGED_OUT, set when the activity resumes
 * with a LOGOUT extra, blocks automatic login, and LAST_LOGIN_FACEBOOK makes the automatic attempt
 * skip the login call. The connectivity callbacks read prefs, so prefs is set in initialize.
 */
package de.jalmetix.ds.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.interfaces.IConnectionChangeListener;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

public class DSLogin extends DSActivity implements IRequestCallbackListener, IConnectionChangeListener {
    private static String TAG = "de.jalmetix.ds.main.DSLogin";

    private static String emailPermission = "email";

    private EditText mET_Username;
    private EditText mET_Password;
    private Button mB_Login;
    private View mB_LogInViaFacebook;

    private SharedPreferences prefs;

    private boolean facebookLogin = false;
    /**
     * Limits automatic login to one attempt per activity instance; automaticLoginTry clears it
     * after the first attempt made while a connection is established.
     */
    private boolean firstTry = true;

    @Override
    public void onLoggedInResult(LoggedInState loggedInState) {

    }

    /**
     * The button state is refreshed before the success check, so a failed login re-enables the
     * button once no account process is running.
     */
    @Override
    public void onLoginResult(LoginResult loginResult) {
        updateUI();

        if (loginResult == LoginResult.LOGIN_OKAY) {
            DSUtils.startWiFiAuto();
            QuickLinkFactory.showRootView(this);
            finish();
        }
    }

    /**
     * Also called directly from onResume after a requested logout, so that path closes the screen
     * at once.
     */
    @Override
    public void onLogoutResult(ActionResult result) {
        finish();
    }

    @Override
    public void onSendPositionResponse(ActionResponse actionResponse) {

    }

    @Override
    public void onUIDActionResponse(UIDActionResponse uidActionResponse) {

    }

    @Override
    public void onGroupActionResponse(GroupActionResponse groupActionResponse) {
        
    }

    @Override
    public void onGroupsActionResponse(GroupsActionResponse groupsActionResponse) {

    }

    @Override
    public void onRetrieveSharesResponse(GetSharesResponse getSharesResponse) {

    }

    @Override
    public void onShareTrackResponse(ShareActionResponse shareActionResponse) {

    }

    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse actionResponse) {

    }

    @Override
    public void onTrackRemovalResponse(ActionResult actionResult) {

    }

    @Override
    public void onRegistrationResult(RegistrationResult registrationResult) {

    }

    @Override
    public void onResetResult(ResetResult resetResult) {

    }

    @Override
    public void onUpdatePositionsResponse(long l) {
        
    }

    /**
     * Automatic login is attempted only while the user has not actively logged out; the flag is
     * written in onResume.
     */
    @Override
    public void onMobileConnected() {
        if (!prefs.getBoolean("ACTIVELY_LOGGED_OUT", false))
            this.automaticLoginTry();
    }

    @Override
    public void onWiFiConnected() {
        if (!prefs.getBoolean("ACTIVELY_LOGGED_OUT", false))
            this.automaticLoginTry();
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * prefs is read before the content view is set, and the views below are looked up only after
     * setContentView.
     */
    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.ds_login);
        lockActivity();
        // The login screen hides the shared toolbar when the layout provides one.
        if(mTopBar!=null) mTopBar.setVisibility(View.GONE);

        mET_Username = (EditText) findViewById(R.id.et_username);
        mET_Password = (EditText) findViewById(R.id.et_password);
        mB_Login = (Button) findViewById(R.id.btn_login);
        mB_LogInViaFacebook = findViewById(R.id.btn_loginViaFacebook);

        // The login button has no height until it has been measured, so the listener waits for a
        // layout pass that reports a positive height.
        mB_Login.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() { //Wait for view layout and complete its measurements

                    private boolean done = false;

                    @Override
                    public void onGlobalLayout() {
                        if (!done) {
                            final int heigth = mB_Login.getHeight();
                            if (heigth > 0) {
                                // Setting done first stops later layout passes from resizing the
                                // Facebook button again.
                                done = true;
                                // give the facebook button the same height as the login button
                                new Handler().post(new Runnable() {
                                    public void run() {
                                        LinearLayout.LayoutParams fparams = (LinearLayout.LayoutParams) mB_LogInViaFacebook.getLayoutParams();
                                        fparams.height = heigth;
                                        mB_LogInViaFacebook.setLayoutParams(fparams);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        lockActivity();
        // A LOGOUT extra logs out, records an active logout so connectivity callbacks stop logging
        // back in, and then finishes through onLogoutResult.
        boolean logoutRequested = getIntent().getBooleanExtra("LOGOUT", false);
        if (logoutRequested) {
            DSUtils.logout();
            prefs.edit().putBoolean("ACTIVELY_LOGGED_OUT", true).apply();
            onLogoutResult(ActionResult.ACTION_OKAY);
        }

    }

    /**
     * The request callback registration is dropped while the screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Disables the login button while an account process runs, which stops a second login from
        // starting during the first.
        mB_Login.setEnabled(!DSUtils.accountProcessRunning());
    }

    /**
     * Returns true only when this call used up the single attempt. For example, if a WiFi callback
     * arrives with a connection established, it calls actionLogin and clears firstTry, and a later
     * mobile callback then returns false. If the last login used Facebook, the attempt is still
     * used up but no login call is made.
     */
    private boolean automaticLoginTry() {
        if (firstTry && ScarpedApp.getInstance().isConnectionEstablished(false)) {
            if (!prefs.getBoolean("LAST_LOGIN_FACEBOOK", false))
                this.actionLogin(null);

            firstTry = false;

            return true;
        }
        return false;
    }

    /**
     * view may be null when automaticLoginTry calls this. Either field being empty skips the login
     * and only starts automatic WiFi.
     */
    public void actionLogin(View view) {
        prefs.edit().putBoolean("LAST_LOGIN_FACEBOOK", false).apply();

        if (mET_Username.getText().toString().isEmpty() || mET_Password.getText().toString().isEmpty()) {
            Log.e(TAG, "No username or password provided...");
            DSUtils.startWiFiAuto();
        } else {
            DSUtils.login(mET_Username.getText().toString(), mET_Password.getText().toString());

            // The username is stored for later use and any stored password entry is removed.
            prefs.edit()
                    .putString("ELEMENTS_UN", mET_Username.getText().toString())
                    .remove("ELEMENTS_PW")
                    .apply();

            facebookLogin = false;
            updateUI();
            // Hides the soft keyboard after a login has been started so the screen is not covered
            // while the result is awaited.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mB_Login.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Opens the forgot-password page from DSUtils in an external browser.
     */
    public void actionForgotPassword(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DSUtils.getForgotPasswordURL()));
        startActivity(browserIntent);
    }

    /**
     * Opens the registration page from DSUtils in an external browser.
     */
    public void actionRegister(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DSUtils.getRegisterURL()));
        startActivity(browserIntent);
    }
}
