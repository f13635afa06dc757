/*
 * Drives a login panel. It binds views from a given root, wires their buttons to actions, and
 * starts account requests through XLContentUtils: password login, logout, password reset, and
 * Facebook login. For Facebook, LoginManager returns a token, a Graph "me" request checks that an
 * email is present, and only then is the token passed to XLContentUtils.loginViaFacebook. Results
 * come back through the IRequestCallbackListener methods while the object is registered with
 * ScarpedApp, between onResume and onPause. Each handled result refreshes the views through
 * updateUI, sets the result text and is passed on to mCallback. The host must forward
 * onActivityResult so the Facebook outcome reaches callbackManager.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the listener ScarpedApp calls with account results and as a relay that passes those
 * results on to the caller's own listener.
 */
public class Login implements IRequestCallbackListener {
    private static final String TAG = Login.class.getCanonicalName();
    /**
     * One string serves three roles: the read permission requested from Facebook, the Graph field
     * asked for, and the JSON key read from the reply.
     */
    private final static String emailPermission = "email";

    private final RMActivity mActivity;
    private final IRequestCallbackListener mCallback;

    /**
     * Cached singleton used for event tracking and for the input method service; onResume and
     * onPause fetch the instance again themselves.
     */
    private ScarpedApp scarpedApp = ScarpedApp.getInstance();

    /**
     * Receives activity results through onActivityResult and dispatches them to the
     * FacebookCallback registered in the constructor.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Set once a Facebook token has been submitted and cleared by a password login; onLoginResult
     * reads it to choose between the single Facebook failure message and the detailed password
     * messages.
     */
    private boolean facebookLogin = false;

    /**
     * The Facebook callback is registered on the shared LoginManager before any view is looked up.
     * When vi is null no views are bound and every view field stays null; the guarded code below
     * then skips those views.
     */
    public Login(final RMActivity activity, View vi, Bundle savedInstanceState, final IRequestCallbackListener callback) {

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                // Success here only means Facebook issued a token; the account login itself has
                // not started yet.
                scarpedApp.TrackEvent("Login", "LoginViaFacebookSuccess", null);

                // Kept in a final local so the asynchronous Graph callback below can pass it to
                // loginViaFacebook.
                final String token = loginResult.getAccessToken().getToken();

                // Asks the Graph API for the current user's profile; onCompleted runs once
                // executeAsync has a reply.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // A single flag collects both a Graph error and a JSON read
                                // failure, so the two cases share the CouldNotGetFacebookEMail
                                // message below.
                                boolean error = (response.getError() != null);

                                String email = null;
                                if(!error) {
                                    try {
                                        // If the reply has no email field, getString throws, error
                                        // becomes true and no login is attempted.
                                        email = object.getString(emailPermission);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        error = true;
                                    }

                                    // An email that is present but null or empty gets its own
                                    // message; only a non-empty email lets the token go on. The
                                    // email itself is never sent, only the token.
                                    if(!error && ((email == null) || (email.isEmpty()))) {
                                        if(mTextLoginResult!=null) {
                                            mTextLoginResult.setText(CommonUtils.translateString("UnconfirmedFacebookEMail"));
                                        }
                                        showErrorToast(CommonUtils.translateString("UnconfirmedFacebookEMail"));
                                    } else if(!error) {
                                        // The flag is set right after the request starts, so the
                                        // later onLoginResult treats the result as a Facebook one.
                                        XLContentUtils.loginViaFacebook(token);
                                        facebookLogin = true;
                                    }
                                }

                                if(error) {
                                    if (mTextLoginResult != null) {
                                        mTextLoginResult.setText(CommonUtils.translateString("CouldNotGetFacebookEMail"));
                                    }

                                    showErrorToast(CommonUtils.translateString("CouldNotGetFacebookEMail"));
                                }
                            }
                        });
                // Limits the Graph reply to the email field; without it, the field read above may
                // be absent.
                Bundle parameters = new Bundle();
                parameters.putString("fields", emailPermission);
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

                // A cancelled Facebook dialog is only tracked; the result text and buttons stay as
                // they were.
                scarpedApp.TrackEvent("Login", "LoginViaFacebookCanceled", null);

            }

            @Override
            public void onError(FacebookException exception) {

                // The exception text is both tracked and shown as-is in the result view, without
                // translation.
                scarpedApp.TrackEvent("Login", "LoginViaFacebookError=" + exception.toString(), null);

                if(mTextLoginResult != null) {
                    mTextLoginResult.setText(exception.toString());
                }

            }
        });

        // Assigned after the Facebook registration. The anonymous callbacks read mTextLoginResult
        // and other fields only when they run, not when they are created.
        mActivity = activity;
        mCallback = callback;

        // One variable reused for each button's listener; every button gets its own instance
        // before the next assignment.
        View.OnClickListener clickListener = null;

        if(vi != null) {
            mGroupLoggedInAs = vi.findViewById(R.id.GroupLoggedInAs);
            mGroupUsername = vi.findViewById(R.id.GroupUsername);
            mGroupPassword = vi.findViewById(R.id.GroupPassword);
            mGroupShowPassword = vi.findViewById(R.id.show_password_group);
            mButtonLogIn = vi.findViewById(R.id.ButtonLogIn);
            mButtonLogOut = vi.findViewById(R.id.ButtonLogOut);
            mButtonRegister = vi.findViewById(R.id.ButtonRegister);
            mButtonForgotPassword = vi.findViewById(R.id.ButtonForgotPassword);
            mButtonLogInViaFacebook = vi.findViewById(R.id.ButtonLoginViaFacebook);
            mIconLoginViaFacebook = vi.findViewById(R.id.IconLoginViaFacebook);
            mText3DRMLogin = (TextView)vi.findViewById(R.id.RM3DLoginText);
            mTextFacebookLogin = (TextView)vi.findViewById(R.id.FacebookLoginText);
            mTextRegistrationHint = (TextView)vi.findViewById(R.id.tv_registration_hint);
        }

        // Once the login button has been laid out, give the Facebook button the same height
        if((mButtonLogIn != null) && (mButtonLogInViaFacebook != null)) {
            // Layout listeners fire on every layout pass. The done flag limits the work to the
            // first pass that reports a non-zero height, so passes before measuring (height 0) are
            // ignored.
            mButtonLogIn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean done = false;

                @Override
                public void onGlobalLayout() {
                    if(!done) {
                        final int height = mButtonLogIn.getHeight();
                        if(height > 0) {
                            done = true;
                            // Posting defers the layout-param change until the current layout
                            // callback has returned, instead of changing layout inside it.
                            CommonUtils.uiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // The cast requires the Facebook button to sit in a
                                    // LinearLayout; any other parent would throw
                                    // ClassCastException here.
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mButtonLogInViaFacebook.getLayoutParams();
                                    params.height = height;
                                    mButtonLogInViaFacebook.setLayoutParams(params);
                                }
                            });
                        }
                    }
                }
            });
        }

        if(mButtonLogIn != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionLogin(view);
                }
            };
            mButtonLogIn.setOnClickListener(clickListener);

        }

        if(mButtonLogInViaFacebook != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionLoginViaFacebook(view);
                }
            };

            mButtonLogInViaFacebook.setOnClickListener(clickListener);
        }

        // A second view that also starts Facebook login; it is not kept in a field, so updateUI
        // never shows, hides or disables it.
        View rf = (vi != null) ? vi.findViewById(R.id.ButtonLoginViaFacebookReal) : null;
        if(rf != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionLoginViaFacebook(view);
                }
            };

            rf.setOnClickListener(clickListener);
        }

        if(mButtonForgotPassword != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionForgotPassword(view);
                }
            };
            mButtonForgotPassword.setOnClickListener(clickListener);
        }

        if(mButtonLogOut != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionLogout(view);
                }
            };
            mButtonLogOut.setOnClickListener(clickListener);
        }

        if(mButtonRegister != null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionRegister(view);
                }
            };
            mButtonRegister.setOnClickListener(clickListener);
        }

        CheckBox.OnCheckedChangeListener checkedChangeListener = null;

        if(vi != null) {
            mShowPassword = (CheckBox)vi.findViewById(R.id.show_password);
        }

        if(mShowPassword != null) {
            // Every check or uncheck, by the user or in code, passes through
            // onShowPasswordClicked, which reads the box state itself.
            checkedChangeListener = new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    onShowPasswordClicked(compoundButton);
                }
            };
            mShowPassword.setOnCheckedChangeListener(checkedChangeListener);
        }

        if(vi != null) {
            mLoggedInUsername = (TextView)vi.findViewById(R.id.loggedInUsername);
            mUsername = (EditText)vi.findViewById(R.id.username);
            mPassword = (EditText)vi.findViewById(R.id.password);
        }

        if(mUsername != null) {
            // With stored credentials the saved login username is filled in; otherwise the last
            // logged-in user is, so the user can usually retype only the password.
            if(Config.STORE_CREDENTIALS) {
                mUsername.setText(PreferenceKeys.get(PreferenceKeys.LoginUsername));
            } else {
                String lastUser = PreferenceKeys.get(PreferenceKeys.LastLoggedInUser);
                mUsername.setText(lastUser);
            }
        }

        if(mPassword != null) {
            // The password is pre-filled only when credentials are stored; otherwise the field
            // keeps whatever the layout holds.
            if(Config.STORE_CREDENTIALS) {
                mPassword.setText(PreferenceKeys.get(PreferenceKeys.LoginPassword));
            }
        }


        if(vi != null) {
            mTextLoginResult = (TextView)vi.findViewById(R.id.TextLoginResult);
        }
    }

    @Override
    public void onLoginResult(de.jalmetix.scarpedAPI.LoginResult loginResult) {
        // Refreshed first, so the views already show the logged-in or logged-out layout when the
        // message and toast appear.
        updateUI();

        if(facebookLogin) {
            if(loginResult != de.jalmetix.scarpedAPI.LoginResult.LOGIN_OKAY) {
                onFacebookLoginFailed();
            }
        } else {
            if (mTextLoginResult != null) {
                if(loginResult == de.jalmetix.scarpedAPI.LoginResult.LOGIN_FAILURE) {
                    mTextLoginResult.setText(CommonUtils.translateString("LogInFailed"));
                } else if(loginResult == de.jalmetix.scarpedAPI.LoginResult.WRONG_USERNAME_PASSWORD_COMBINATION) {
                    mTextLoginResult.setText(CommonUtils.translateString("LogInFailedWrongUsernamePW"));
                } else if(loginResult == de.jalmetix.scarpedAPI.LoginResult.NOT_ACTIVATED_OR_BLOCKED) {
                    mTextLoginResult.setText(CommonUtils.translateString("LogInFailedBlockedOrNotActivated"));
                } else {
                    mTextLoginResult.setText("");
                }
            }
        }

        if(loginResult == de.jalmetix.scarpedAPI.LoginResult.LOGIN_OKAY) {
            // showToast checks the login state again instead of using the result, so the toast
            // shows whatever state XLContentUtils reports at this moment.
            showToast();
        }
        if (mCallback != null) {
            mCallback.onLoginResult(loginResult);
        }
    }

    @Override
    public void onLogoutResult(ActionResult actionResult) {
        updateUI();
        if (mCallback != null) {
            mCallback.onLogoutResult(actionResult);
        }
    }

    @Override
    public void onResetResult(ResetResult resetResult) {
        updateUI();
        if(mTextLoginResult != null) {
            if(resetResult == ResetResult.RESET_FAILURE) {
                mTextLoginResult.setText(CommonUtils.translateString("PasswordResetFailure"));
            } else if(resetResult == ResetResult.USERNAME_OR_EMAIL_DONT_EXIST) {
                mTextLoginResult.setText(String.format(CommonUtils.translateString("UserDoesNotExist"), mUsername.getText().toString()));
            } else if(resetResult == ResetResult.RESET_OKAY) {
                mTextLoginResult.setText(CommonUtils.translateString("PasswordResetSuccess"));
            } else {
                mTextLoginResult.setText("");
            }
        }
        if (mCallback != null) {
            mCallback.onResetResult(resetResult);
        }
    }

    @Override
    public void onLoggedInResult(LoggedInState loggedInState) {
        updateUI();
        if (mCallback != null) {
            mCallback.onLoggedInResult(loggedInState);
        }
    }

    @Override
    public void onGroupActionResponse(GroupActionResponse response) {

    }

    @Override
    public void onGroupsActionResponse(GroupsActionResponse response) {

    }

    @Override
    public void onUpdatePositionsResponse(long result) {

    }

    @Override
    public void onShareTrackResponse(ShareActionResponse response) {

    }

    @Override
    public void onRetrieveSharesResponse(GetSharesResponse response) {

    }

    @Override
    public void onSendPositionResponse(ActionResponse response) {

    }

    @Override
    public void onTrackRemovalResponse(ActionResult result) {

    }

    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse response) {

    }

    @Override
    public void onRegistrationResult(RegistrationResult result) {

    }

    @Override
    public void onUIDActionResponse(UIDActionResponse response) {

    }

    /**
     * Registers for results and refreshes at once, so a login state that changed while paused
     * shows on return. Must be paired with onPause so results stop arriving once the panel is
     * hidden.
     */
    public void onResume() {
        ScarpedApp.getInstance().registerRequestCallbackListener(this);
        updateUI();
    }

    /**
     * After this, results for requests still running are no longer delivered here, and the views
     * are not updated for them until the next onResume.
     */
    public void onPause() {
        ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
    }

    /**
     * Switches every bound view between the logged-in layout (name and logout button) and the
     * login form. It then enables or disables all action buttons based on whether an account
     * request is still running. Each view is checked for null because the constructor binds only
     * the views the root contains.
     */
    public void updateUI() {
        // The state comes from XLContentUtils rather than from any result kept here, so calling
        // this at any time gives a consistent picture.
        if(XLContentUtils.loggedIn()) {
            if(mGroupLoggedInAs != null) {
                mGroupLoggedInAs.setVisibility(View.VISIBLE);
            }
            if(mLoggedInUsername != null) {
                mLoggedInUsername.setText(XLContentUtils.getLoggedInUsername());
            }
            if(mGroupUsername != null) {
                mGroupUsername.setVisibility(View.GONE);
            }
            if(mGroupPassword != null) {
                mGroupPassword.setVisibility(View.GONE);
            }
            if(mGroupShowPassword != null) {
                mGroupShowPassword.setVisibility(View.GONE);
            }
            if(mButtonLogIn != null) {
                mButtonLogIn.setVisibility(View.GONE);
            }
            if(mButtonLogOut != null) {
                mButtonLogOut.setVisibility(View.VISIBLE);
            }
            if(mButtonLogInViaFacebook != null) {
                mButtonLogInViaFacebook.setVisibility(View.GONE);
            }
            if(mButtonRegister != null) {

                mButtonRegister.setVisibility(View.GONE);
            }
            if(mButtonForgotPassword != null) {

                mButtonForgotPassword.setVisibility(View.GONE);
            }
            if(mText3DRMLogin != null) {
                mText3DRMLogin.setVisibility(View.GONE);
            }
            if(mTextFacebookLogin != null) {
                mTextFacebookLogin.setVisibility(View.GONE);
            }
            if(mTextRegistrationHint != null) {
                mTextRegistrationHint.setVisibility(View.GONE);
            }
            if(mText3DRMLogin != null) {
                mText3DRMLogin.setText(CommonUtils.translateString("LogOut"));
            }

            if(mTextLoginResult != null) {
                mTextLoginResult.setText("");
            }

            // Runs on every refresh while logged in, including the ones from onResume and from
            // each action, not only when the state changes.
            if(mCallback != null) {
                mCallback.onLoggedInResult(LoggedInState.LoggedIn);
            }
        } else {
            if(mGroupLoggedInAs != null) {
                mGroupLoggedInAs.setVisibility(View.GONE);
            }
            if(mLoggedInUsername != null) {
                mLoggedInUsername.setText(CommonUtils.translateString("NotLoggedIn"));
            }
            if(mGroupUsername != null) {
                mGroupUsername.setVisibility(View.VISIBLE);
            }
            if(mGroupPassword != null) {
                mGroupPassword.setVisibility(View.VISIBLE);
            }
            if(mGroupShowPassword != null) {
                mGroupShowPassword.setVisibility(View.VISIBLE);
            }
            if(mButtonLogIn != null) {
                mButtonLogIn.setVisibility(View.VISIBLE);
            }
            if(mButtonLogOut != null) {
                mButtonLogOut.setVisibility(View.GONE);
            }
            if(mButtonLogInViaFacebook != null) {
                // The Facebook button returns with the login form only when Facebook is enabled in
                // Config; otherwise it stays hidden in both states.
                final int visibility = Config.ENABLED_FACEBOOK ? View.VISIBLE : View.GONE;
                mButtonLogInViaFacebook.setVisibility(visibility);
            }
            if(mButtonRegister != null) {
                mButtonRegister.setVisibility(View.VISIBLE);
            }
            if(mButtonForgotPassword != null) {
                mButtonForgotPassword.setVisibility(View.VISIBLE);
            }
            if(mText3DRMLogin != null) {
                mText3DRMLogin.setVisibility(View.VISIBLE);
            }
            // This text stays hidden in both branches.
            if(mTextFacebookLogin != null) {
                mTextFacebookLogin.setVisibility(View.GONE);
            }
            if(mTextRegistrationHint != null) {
                mTextRegistrationHint.setVisibility(View.VISIBLE);
            }
            if(mText3DRMLogin != null) {
                mText3DRMLogin.setText(CommonUtils.translateString("LoginVia3DRM"));
            }
        }

        // Worked case: actionLogin calls updateUI right after starting the request. If
        // accountActionInProgress already reports true, all five buttons turn disabled until a
        // result handler refreshes again.
        boolean enabled = !(XLContentUtils.accountActionInProgress());

        if(mButtonLogIn != null) {
            mButtonLogIn.setEnabled(enabled);
        }

        if(mButtonLogOut != null) {
            mButtonLogOut.setEnabled(enabled);
        }

        if(mButtonLogInViaFacebook != null) {
            mButtonLogInViaFacebook.setEnabled(enabled);
        }

        if(mButtonRegister != null) {
            mButtonRegister.setEnabled(enabled);
        }

        if(mButtonForgotPassword != null) {
            mButtonForgotPassword.setEnabled(enabled);
        }

    }


    /**
     * Reads both fields, starts the request and clears the Facebook flag, so the coming result
     * uses the password messages. It refreshes to disable the buttons, then hides the keyboard
     * using the login button's window token.
     */
    public void actionLogin(View view) {
        scarpedApp.TrackEvent("Login", "LoginClicked", null);

        XLContentUtils.login(mUsername.getText().toString(), mPassword.getText().toString());
        facebookLogin = false;
        updateUI();
        InputMethodManager imm = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mButtonLogIn.getApplicationWindowToken(), 0);
    }

    /**
     * Sends the username field's text as-is. The call accepts a username or an email address, so
     * either may be typed into the same field.
     */
    public void actionForgotPassword(View view) {

        scarpedApp.TrackEvent("Login", "ForgotPasswordClicked", null);

        XLContentUtils.resetPasswordWithUsernameOrMailAddress(mUsername.getText().toString());
    }


    /**
     * Builds a centred toast from one of two custom layouts, picked by the current login state
     * rather than by any result argument.
     */
    private void showToast() {
        boolean loggedIn = XLContentUtils.loggedIn();
        RMLayoutInflater inflater = RMLayoutInflater.from(mActivity);
        View view = loggedIn?inflater.inflate(R.layout.toast_logged_in, null):inflater.inflate(R.layout.toast_logged_out, null);

        Toast toast = new Toast(mActivity);
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setView(view);
        toast.show();
    }

    /**
     * Errors go through the shared message presenter rather than a plain Toast; the true flag is
     * passed through unchanged.
     */
    private void showErrorToast(String error) {
        CommonUtils.presentMessage(error, true);
    }

    /**
     * Starts the logout and refreshes once now to disable the buttons; onLogoutResult refreshes
     * again when the result arrives.
     */
    public void actionLogout(View view) {

        scarpedApp.TrackEvent("Login", "LogoutClicked", null);

        XLContentUtils.logout();
        updateUI();
    }

    /**
     * Opens registration in a separate screen via QuickLinkFactory with a translated title.
     * Nothing here waits for its result; onRegistrationResult is left empty.
     */
    public void actionRegister(View view) {

        scarpedApp.TrackEvent("Login", "RegisterClicked", null);

        QuickLinkFactory.startActivity(mActivity, QuickLinkFactory.IntentActionXLContentRegistration, CommonUtils.translateString("Register"), "", null);
    }

    /**
     * Tracks the new state as 1 or 0, then swaps only the text variation. TYPE_CLASS_TEXT stays
     * set in both cases, so the field's text is kept and only its masking changes.
     */
    public void onShowPasswordClicked(View view) {
        scarpedApp.TrackEvent("Login", "ShowPasswordClicked", mShowPassword.isChecked() ? 1l : 0l);

        if (mShowPassword.isChecked()) {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Opens the Facebook dialog asking for the email permission. The outcome returns to the host's
     * onActivityResult, which must call this object's onActivityResult so that callbackManager can
     * invoke the callback from the constructor.
     */
    public void actionLoginViaFacebook(View view) {
        scarpedApp.TrackEvent("Login", "LoginViaFacebookClicked", null);

        LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList(emailPermission));
    }

    /**
     * Used only for Facebook logins; it replaces the detailed password messages with one generic
     * text.
     */
    private void onFacebookLoginFailed() {
        if(mTextLoginResult != null) {
            mTextLoginResult.setText(CommonUtils.translateString("FacebookLoginFailed"));
        }
    }

    /**
     * The Facebook login result reaches the constructor's callback only if the host activity calls
     * this method from its own onActivityResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * View references bound in the constructor only when vi is non-null and holds the matching id;
     * each may stay null, and the code using them checks for null first.
     */
    private View mGroupLoggedInAs;
    private View mGroupUsername;
    private View mGroupPassword;
    private View mGroupShowPassword;
    private View mButtonLogIn;
    private View mButtonLogOut;
    private View mButtonRegister;
    private View mButtonForgotPassword;
    private View mButtonLogInViaFacebook;
    private View mIconLoginViaFacebook;
    private TextView mText3DRMLogin;
    private TextView mTextFacebookLogin;
    private TextView mTextRegistrationHint;
    private CheckBox mShowPassword;
    private TextView mLoggedInUsername;
    private EditText mUsername;
    private EditText mPassword;
    private TextView mTextLoginResult;
}
