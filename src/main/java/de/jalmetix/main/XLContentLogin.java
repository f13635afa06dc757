/*
 * Login screen that hands the work to a Login helper: it creates the helper with this activity's
 * content view and forwards resume, pause and activity results to it. Request callbacks refresh
 * the logged-in icon, and a successful login closes the screen. With a true LOGOUT extra it
 * instead asks for confirmation to log out and closes on every outcome. Otherwise the root layout
 * is shown only while logged in, and a login dialog opens when the user is not logged in.
 */
package de.jalmetix.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Toast;

import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.package_placeholder.R;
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
import de.jalmetix.utils.AlertDialog.AlertDialog;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Login;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

public class XLContentLogin extends RMActivity implements IRequestCallbackListener {
    private static final String TAG = XLContentLogin.class.getName();
    private View mRootView;
    private Login mLogin;
    private ScarpedApp scarpedApp = ScarpedApp.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already in place when the base onCreate runs.
        forceNotOverLockScreen = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setContentView(R.layout.xlcontent_login);
        // This activity is both the host and the callback listener, so the helper's results arrive
        // in the on...Result methods below.
        mLogin = new Login(XLContentLogin.this, findViewById(android.R.id.content), savedInstanceState, this);
        mRootView = findViewById(R.id.rm_root_layout);
    }

    @Override
    public void onLoginResult(LoginResult result) {
        updateUI();
        // Only LOGIN_OKAY closes the screen; any other result keeps it open after the UI refresh.
        if (result == LoginResult.LOGIN_OKAY) {
            finish();
        }
    }

    @Override
    public void onLoggedInResult(LoggedInState state) {
        updateUI();
    }

    @Override
    public void onGroupActionResponse(GroupActionResponse actionResponse) {
    }

    @Override
    public void onGroupsActionResponse(GroupsActionResponse actionResponse) {
    }

    @Override
    public void onUpdatePositionsResponse(long timestamp) {
    }

    @Override
    public void onRetrieveSharesResponse(GetSharesResponse getSharesResponse) {
    }

    @Override
    public void onShareTrackResponse(ShareActionResponse actionResponse) {
    }

    @Override
    public void onTrackRemovalResponse(ActionResult result) {
    }

    @Override
    public void onSendPositionResponse(ActionResponse actionResponse) {
    }

    @Override
    public void onUIDActionResponse(UIDActionResponse actionResponse) {
    }

    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse actionResponse) {
    }

    @Override
    public void onResetResult(ResetResult result) {
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is resumed before the UI is refreshed. initializeLoginUI runs last, so it
        // sees the current logged-in state.
        mLogin.onResume();
        updateUI();
        initializeLoginUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLogin.onPause();
    }

    @Override
    protected void adjustActionBar() {
        super.adjustActionBar();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setSubtitle(CommonUtils.translateString("Community"));
        }
    }

    @Override
    public void updateUI() {
        // The icon is updated before the base refresh runs.
        XLContentUtils.updateLoggedinIcon(MenuItemLoggedIn);
        super.updateUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Login helper sees every activity result first, and then the base class handles it
        // too.
        mLogin.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRegistrationResult(RegistrationResult result) {
    }

    @Override
    public void onLogoutResult(ActionResult result) {
        updateUI();
        // Running initializeLoginUI after a logout hides the root layout and opens the login
        // dialog again, unless this is the LOGOUT screen.
        initializeLoginUI();
    }

    @Override
    public void onDismiss(Object dialog, boolean userChoice) {
        super.onDismiss(dialog, userChoice);
        // Any dismissed dialog reported to this method closes the activity, whatever the user
        // chose.
        finish();
    }

    /**
     * The LOGOUT extra picks logout mode. There, every way out of the confirmation (yes, no,
     * cancel, and dismissal on API 17 and above) finishes the activity, and a user who is not
     * logged in gets a toast and the activity closes at once.
     */
    protected void initializeLoginUI() {
        if (getIntent().getBooleanExtra("LOGOUT", false)) {
            if (XLContentUtils.loggedIn()) {
                Builder builder = new Builder(XLContentLogin.this);
                builder.setMessage(CommonUtils.translateString("LogoutQ"));
                builder.setPositiveButton(CommonUtils.translateString("Yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        XLContentUtils.logout();
                        CommonUtils.showStyledToast(XLContentLogin.this, CommonUtils.translateString("SuccessfullyLoggedOut"), Toast.LENGTH_LONG);
                        finish();
                    }
                });
                builder.setNegativeButton(CommonUtils.translateString("No"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                AlertDialog alertDialog = builder.create();
                // The dismiss listener is attached only on API level 17 and above; below that, the
                // button and cancel listeners still finish the activity.
                if (Build.VERSION.SDK_INT >= 17) {
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
                alertDialog.show();
            } else {
                CommonUtils.showStyledToast(XLContentLogin.this, CommonUtils.translateString("NotLoggedIn"), Toast.LENGTH_LONG);
                finish();
            }
        } else {
            if (mRootView != null) {
                // INVISIBLE rather than GONE hides the content but keeps its space in the layout.
                mRootView.setVisibility((XLContentUtils.loggedIn())? View.VISIBLE : View.INVISIBLE);
            }
            if (!XLContentUtils.loggedIn()) {
                // The login dialog gets a Runnable that finishes this activity.
                performShowLoginDialog(false, null, new Runnable() { public void run() { finish(); } });
            }
        }
    }
}
