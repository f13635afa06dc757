/*
 * Shows a login dialog whose body is either a web login page in a WebView or a native form run by
 * a Login helper, chosen by whether the inflated layout contains a webview. While the fragment is
 * resumed it is registered with the app as a request callback listener. A successful login result
 * or logged-in state runs the configured runnable on the main thread, starts the configured
 * intent, then dismisses. Setters must be called before the dialog is created, since
 * onCreateDialog reads the app-start flag, and the dismiss callback fires at most once.
 */
package de.jalmetix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import de.jalmetix.interfaces.IOnDismissCallback;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMWebView;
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
import de.jalmetix.utils.AlertDialog.Builder;

public class LoginDialogFragment extends DialogFragment implements IRequestCallbackListener {
    @SuppressWarnings("unused")
	private static final String TAG = LoginDialogFragment.class.getCanonicalName();

	private AlertDialog mDialog;
	private Runnable mOnSuccessRunnable;
	private Intent mOnSuccessIntent;
	/**
	 * Read only in onCreateDialog to pick the close button's text key, so it must be set before
	 * the dialog is shown.
	 */
	private boolean mAppStart;
	/**
	 * Cleared right after it is called in dismiss and in onDismiss, so only the first of the two
	 * paths reports to it.
	 */
	private IOnDismissCallback mOnDismissCallback;
	/**
	 * Stays null when the layout has no webview; in that case the native form is used and the Back
	 * key is not intercepted.
	 */
	private WebView mWebView;
	private Login mLogin;

	@SuppressWarnings("unused")
	public void setOnSuccessIntent(Intent intent){
		mOnSuccessIntent = intent;
	}
	
	public void setOnSuccessRunnable(Runnable runnable){
		mOnSuccessRunnable = runnable;
	}

	public void setAppStartFlag(boolean appStart){
		mAppStart = appStart;
	}
	
	public void setOnDismissCallback(IOnDismissCallback callback) {
		mOnDismissCallback = callback;
	}

	@SuppressLint("SetJavaScriptEnabled")
    @NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity currActivity = getActivity();
		
		Builder b = new Builder(currActivity);
		View view = 
				RMLayoutInflater.from(new ContextThemeWrapper(currActivity, R.style.MyAlertDialogTheme)).
				inflate(R.layout.login_dialog, null);
		
		// The message text is HTML, and the instanceof check skips layouts where this view is
		// missing or is not a TextView.
		View tvMessage = view.findViewById(R.id.tvMessage);
		if (tvMessage instanceof TextView) {
			((TextView) tvMessage).setText(Html.fromHtml(
					CommonUtils.translateString("Login_dialog_message")));
		}
		// Whether this lookup finds a view decides the mode: web login page with a view-less
		// Login, or native form with the layout handed to Login.
		mWebView = (WebView) view.findViewById(R.id.webview);
		if (mWebView != null) {
			mWebView.setWebViewClient(new RMWebView.RMWebViewClient(currActivity, true));
			mWebView.setWebChromeClient(new RMWebView.RMWebChromeClient(currActivity));
			
	        mWebView.getSettings().setJavaScriptEnabled(true);
	        mWebView.getSettings().setUseWideViewPort(false);
	        mWebView.getSettings().setLoadWithOverviewMode(true);
	        mWebView.getSettings().setBuiltInZoomControls(false);
	        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) mWebView.getSettings().setDisplayZoomControls(false);
	        // Page scripts reach this bridge object under the global name AndroidAPI.
	        mWebView.addJavascriptInterface(new RMWebView.JavaScriptInterface(
	        		currActivity, (View) mWebView.getParent(), getActivity().getIntent()), 
			"AndroidAPI");
	        mWebView.getSettings().setDomStorageEnabled(true);
	        mWebView.getSettings().setAppCachePath(ScarpedApp.getInstance().getExternalFilesDir("webcache").toString());
	        mWebView.getSettings().setAppCacheEnabled(Config.WEBVIEW_CACHE_ENABLED);
	        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	        // Text zoom is a percentage, so a resource scale of 1.15 becomes 115.
	        mWebView.getSettings().setTextZoom(Math.round(PreferenceKeys.getFloatFromResources(R.dimen.text_zoom_scale)*100));
	        if (Build.VERSION.SDK_INT >= 21 ) {
               // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
               CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView,true);
	        }
	        mWebView.getSettings().setUserAgentString(RMWebView.USER_AGENT_FAKE);

	        String loginUrl = ScarpedApp.getInstance().getScarpedApp().getLoginUrl();

	        // Being offline only shows a message; the login URL is still loaded below.
	        if (ScarpedApp.getCurrentNetworkState()==RMNetworkReceiver.STATE.DISCONNECTED) CommonUtils.presentMessage(CommonUtils.translateString("webview_poi_offline_message"),false);

	        
	        mWebView.loadUrl(loginUrl);

	        // Login receives a null view here, because the form is the web page; the dialog view
	        // is set without a scroll wrapper.
	        mLogin = new Login(RMActivity.getForegroundActivity(), null, savedInstanceState, this);
			b.setViewNoScroll(view);
		} else {
			mLogin = new Login(RMActivity.getForegroundActivity(), view, savedInstanceState, this);
			b.setView(view);
		}
		
		View buttonClose = view.findViewById(R.id.ButtonClose);
		if(buttonClose != null){
			if(buttonClose instanceof TextView)
				((TextView)buttonClose).setText(CommonUtils.translateString(mAppStart?"Login_dialog_appstart_close":"Login_dialog_close"));
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionClose(v);
				}
			});
		}

		mDialog = b.create();

		// Back is handled on key release only, since onKey also receives the key-down event;
		// returning true consumes it while the page has history, and false lets the dialog close
		// as usual.
		if (mWebView!=null) mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					return goBack();
				}
				return false;
			}
		});
		mDialog.show();
		return mDialog;
	}
	/**
	 * Records the close click, then dismisses, which reports true to the dismiss callback.
	 */
	private void actionClose(View v){
		ScarpedApp.getInstance().TrackEvent("Login", "LoginCloseClicked", null);
		dismiss();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(mLogin!=null)
			mLogin.onResume();
		// Registration lasts only while resumed; onPause unregisters, so results arriving while
		// paused are not handled here.
		ScarpedApp.getInstance().registerRequestCallbackListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(mLogin!=null)
			mLogin.onPause();
		ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
	}
	
	/**
	 * Order: the runnable is posted to the main thread, the intent is started from the hosting
	 * activity, then the dialog is dismissed. The fragment must still be attached, because
	 * getActivity is used.
	 */
	protected void onSuccess(){
		if(mOnSuccessRunnable!=null)
			CommonUtils.runOnMainThread(mOnSuccessRunnable);
		if(mOnSuccessIntent!=null)
			getActivity().startActivity(mOnSuccessIntent);
		dismiss();
	}
	@Override
	public void onLoginResult(LoginResult result) {
		// Any other LoginResult leaves the dialog open, so the user can retry.
		if(result.equals(LoginResult.LOGIN_OKAY)||
		   result.equals(LoginResult.ALREADY_LOGGED_IN)){
			onSuccess();
		}
	}

	@Override
	public void onLoggedInResult(LoggedInState result) {
		if(result.equals(LoggedInState.LoggedIn))
			onSuccess();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results are forwarded so the Login helper can finish flows it started.
		if(mLogin!=null)
			mLogin.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The remaining listener callbacks do not concern login and are left empty.
	 */
	@Override
	public void onUpdatePositionsResponse(long refStamp) {
	}

	@Override
	public void onSendPositionResponse(ActionResponse response) {
	}

	@Override
	public void onShareTrackResponse(ShareActionResponse response) {
	}

	@Override
	public void onUpdateShareResponse(UpdateShareActionResponse response) {
	}

	@Override
	public void onTrackRemovalResponse(ActionResult response) {
	}

	@Override
	public void onRetrieveSharesResponse(GetSharesResponse response) {
	}

	@Override
	public void onGroupActionResponse(GroupActionResponse group_action_response) {
	}

	@Override
	public void onGroupsActionResponse(GroupsActionResponse group_action_response) {
	}

	@Override
	public void onRegistrationResult(RegistrationResult result) {
	}

	@Override
	public void onUIDActionResponse(UIDActionResponse uid_action_response) {
	}

	@Override
	public void onResetResult(ResetResult result) {
	}

	@Override
	public void onLogoutResult(ActionResult result) {
	}

	/**
	 * An explicit dismiss reports true, then clears the callback so the later onDismiss does not
	 * report again.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		if(mOnDismissCallback!=null){
			mOnDismissCallback.onDismiss(this,true);
			mOnDismissCallback = null;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(mOnDismissCallback!=null){
			mOnDismissCallback.onDismiss(this,false);
			mOnDismissCallback = null;
		}
	}
	
	/**
	 * Returns true only when the WebView had history to step back through.
	 */
	public boolean goBack() {
		if (mWebView!=null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
}
