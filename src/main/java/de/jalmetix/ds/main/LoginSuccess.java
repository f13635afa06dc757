/*
 * Handles the custom link "rmdss:login_success?mail=…" when the activity resumes. It takes the
 * mail address from the link, records an analytics event, registers itself as a request callback
 * listener and starts the login through DSUtils.loginAsMyDolomitiUser. When the result arrives in
 * onLoginResult, a successful or already-logged-in result runs the pending one-shot runnable and
 * intent held statically on ScarpedApp. The activity finishes in every case. Registration happens
 * in onResume and is undone in onStop; all other callbacks are ignored.
 */
package de.jalmetix.ds.main;

import android.util.Log;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.main.RMActivity;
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
import de.jalmetix.utils.ScarpedApp;

public class LoginSuccess extends RMActivity implements IRequestCallbackListener
{
	private final static String TAG = LoginSuccess.class.getName();

	@Override
	protected void onResume()
	{
		super.onResume();

		String data = getIntent().getDataString();

		Log.d(TAG, "Custom protocol called...");

		if (data == null)
			Log.d(TAG, "With 'null' data.");
		else
			Log.d(TAG, "With '" + data + "' data.");

		if (data != null && data.startsWith("rmdss:login_success?mail="))
		{
			String address = data.substring(25);

			// Only the address's hash code is sent as the event value, not the address text.
			scarpedApp.TrackEvent("Login", "LoginSuccess", (long)address.hashCode());

			// Registration must come before the login call so the asynchronous result reaches
			// onLoginResult.
			scarpedApp.registerRequestCallbackListener(this);

			DSUtils.loginAsMyDolomitiUser(address);
		}
	}

	protected void onSuccess()
	{
		// Both pending actions are one-shot: each is cleared right after use, so a later
		// successful login does not repeat it. The runnable is posted to the main thread, while
		// the intent starts from this activity.
		if (ScarpedApp.OnLoginSuccessRunnable != null)
		{
			CommonUtils.runOnMainThread(ScarpedApp.OnLoginSuccessRunnable);
			ScarpedApp.OnLoginSuccessRunnable = null;
		}

		if (ScarpedApp.OnLoginSuccessIntent != null)
		{
			startActivity(ScarpedApp.OnLoginSuccessIntent);
			ScarpedApp.OnLoginSuccessIntent = null;
		}
	}

	@Override
	public void onLoginResult(LoginResult result)
	{
		// Any other result skips the pending actions, but the activity still finishes below.
		if (result.equals(LoginResult.LOGIN_OKAY) || result.equals(LoginResult.ALREADY_LOGGED_IN))
		{
			onSuccess();
		}

		finish();
	}

	@Override
	public void onRegistrationResult(RegistrationResult result)
	{
		// Not used...
	}

	@Override
	public void onResetResult(ResetResult result)
	{
		// Not used...
	}

	@Override
	public void onLoggedInResult(LoggedInState result)
	{
		// Not used...
	}

	@Override
	public void onLogoutResult(ActionResult result)
	{
		// Not used...
	}

	@Override
	public void onSendPositionResponse(ActionResponse response)
	{
		// Not used...
	}

	@Override
	public void onRetrieveSharesResponse(GetSharesResponse response)
	{
		// Not used...
	}

	@Override
	public void onShareTrackResponse(ShareActionResponse response)
	{
		// Not used...
	}

	@Override
	public void onUpdateShareResponse(UpdateShareActionResponse response)
	{
		// Not used...
	}

	@Override
	public void onGroupsActionResponse(GroupsActionResponse response)
	{
		// Not used...
	}

	@Override
	public void onGroupActionResponse(GroupActionResponse response)
	{
		// Not used...
	}

	@Override
	public void onUpdatePositionsResponse(long status)
	{
		// Not used...
	}

	@Override
	public void onTrackRemovalResponse(ActionResult response)
	{
		// Not used...
	}

	@Override
	public void onUIDActionResponse(UIDActionResponse response)
	{
		// Not used...
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Unregistering in onStop stops results from arriving after the activity is hidden. The
		// next onResume registers again only if the link data matches.
		scarpedApp.unregisterRequestCallbackListener(this);
	}
}
