/*
 * Opens the content server's registration page in a web view and closes itself at once. It also
 * contains a form flow in which the password, e-mail and name fields are checked locally and
 * passed to XLContentUtils.register, with the result coming back through the request callback
 * listener. While the activity is in the foreground it is registered with the shared ScarpedApp
 * instance, so onRegistrationResult can reach it, and onPause removes it again. updateUI keeps the
 * register button disabled while any account action runs; it is called after submitting and again
 * when the result arrives.
 */
package de.jalmetix.main;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.XLContentUtils;

public class XLContentRegistration extends RMActivity implements IRequestCallbackListener {

    /**
     * Shared application instance; the lifecycle methods below fetch it again through getInstance
     * instead of using this field.
     */
    private ScarpedApp scarpedApp = ScarpedApp.getInstance();

    private EditText mUsername;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEMailAddress;
    private EditText mPassword;
    private EditText mRepeatPassword;
    private View mRepeatPasswordGroup;
    private CheckBox mShowPassword;
    private Button mBRegister;
    private TextView mTextRegistrationResult;


    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        // The page address is the configured host plus the registration path, with the app's
        // language code as a query parameter; finish() then closes this activity, so leaving the
        // web page does not return to it.
        QuickLinkFactory.showWebView(this, getIntent().getStringExtra("ACTIVITY_TITLE"), XLContentUtils.getHost()
                + "/anmelden-app?language=" + Utils.getLanguageCode(), true);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens here and removal in onPause, so results only reach this screen
        // while it is visible.
        ScarpedApp.getInstance().registerRequestCallbackListener(this);
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
    }


    public void registerAction(View v) {
        // Hides the soft keyboard before any message is shown.
        InputMethodManager imm = (InputMethodManager) XLContentRegistration.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mTextRegistrationResult.getApplicationWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);

        // check pw
        if (!mPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
            mTextRegistrationResult.setText(CommonUtils.translateString("repeatPasswordDoesNotMatch"));
            return;
        }

        // check mail address
        if (!mEMailAddress.getText().toString().matches(Patterns.EMAIL_ADDRESS.pattern())) {
            mTextRegistrationResult.setText(CommonUtils.translateString("PleaseEnterValidMailAddress"));
            return;
        }
        XLContentUtils.register(mUsername.getText().toString(), mPassword.getText().toString(), mEMailAddress
                .getText().toString(), mFirstName.getText().toString(), mLastName.getText().toString());
        // Refreshes the button right after submitting; if XLContentUtils now reports an action in
        // progress, the register button is disabled, which blocks a second submission.
        updateUI();
    }


    /**
     * Switches both password fields together between visible text and masked password input,
     * following the checkbox state.
     */
    public void onShowPasswordClicked(View v) {
        if (mShowPassword.isChecked()) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mRepeatPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * This and the other empty callbacks are required by IRequestCallbackListener but are ignored
     * on this screen.
     */
    @Override
    public void onLoggedInResult(LoggedInState loggedIn) {
    }


    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse response) {
    }


    @Override
    public void onLogoutResult(ActionResult result) {
    }


    @Override
    public void onResetResult(ResetResult result) {
    }


    /**
     * updateUI runs first so the button is re-enabled once the action has finished. E-mail and
     * username conflicts show the same message. Any value not listed here, not only an explicit
     * success, falls through to the success text, which is formatted with the username currently
     * in the field.
     */
    @Override
    public void onRegistrationResult(RegistrationResult result) {
        updateUI();
        if (result == RegistrationResult.REGISTRATION_FAILURE) {
            mTextRegistrationResult.setText(CommonUtils.translateString("RegistrationFailed"));
        } else if (result == RegistrationResult.EMAIL_ALREADY_IN_USE) {
            mTextRegistrationResult.setText(CommonUtils.translateString("RegistrationUserOrMailNotAvailable"));
        } else if (result == RegistrationResult.USERNAME_ALREADY_IN_USE) {
            mTextRegistrationResult.setText(CommonUtils.translateString("RegistrationUserOrMailNotAvailable"));
        } else {
            mTextRegistrationResult.setText(String.format(CommonUtils.translateString("RegistrationSuccessful"), mUsername.getText().toString()));
        }
    }


    @Override
    public void onShareTrackResponse(ShareActionResponse response) {
    }


    @Override
    public void onSendPositionResponse(ActionResponse actionResponse) {
    }


    @Override
    public void onLoginResult(LoginResult result) {
    }


    @Override
    public void onTrackRemovalResponse(ActionResult result) {
    }


    @Override
    public void onUIDActionResponse(UIDActionResponse response) {
    }


    @Override
    public void onGroupsActionResponse(GroupsActionResponse response) {
    }


    @Override
    public void onGroupActionResponse(GroupActionResponse response) {
    }


    @Override
    public void onUpdatePositionsResponse(long count) {

    }


    @Override
    public void onRetrieveSharesResponse(GetSharesResponse response) {
    }


    /**
     * Extends the base refresh: the register button is enabled only while XLContentUtils reports
     * no account action in progress.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        mBRegister.setEnabled(!XLContentUtils.accountActionInProgress());
    }
}
