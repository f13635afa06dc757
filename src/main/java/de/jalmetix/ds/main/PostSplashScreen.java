/*
 * Shows a full-screen splash background with the top bar hidden and keeps the login dialog on top
 * of it. After each resume it closes at once if the network is disconnected; otherwise it shows
 * the login dialog unless one is still attached. A positive dismissal of that dialog, or an
 * "onSuccess" extra on the launching intent, sets the Marketing Cloud contact key to the logged-in
 * user ID and closes. Every way of closing goes through the overridden finish, which opens the
 * root menu.
 */
package de.jalmetix.ds.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.salesforce.marketingcloud.MarketingCloudSdk;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.utils.ImageViewExtended;
import de.jalmetix.utils.LoginDialogFragment;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMNetworkReceiver;
import de.jalmetix.utils.ScarpedApp;

public class PostSplashScreen extends DSActivity
{
    public static final String TAG = PostSplashScreen.class.getName();

    private ImageViewExtended background;
    private ImageViewExtended overlay;

    @Override
	public void initialize(Bundle savedInstanceState)
	{
		super.initialize(savedInstanceState);
		
		setContentView(R.layout.postsplashscreen);

        background = (ImageViewExtended)findViewById(R.id.background);
        overlay = (ImageViewExtended)findViewById(R.id.overlay);

        background.setOffset(0.5f, 1.0f);
        overlay.setOffset(0.5f, 1.0f);

        ScarpedApp.loadSplashImageForSession(background, overlay);
		
		setTipsAllowed(false);

		if (mTopBar != null)
			mTopBar.setVisibility(View.GONE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		lockActivity();

		Intent intent = getIntent();

		// The intent extra lets a caller skip the dialog and go straight to the success path.
		if (intent.getBooleanExtra("onSuccess", false))
			onSuccess();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		if (ScarpedApp.getCurrentNetworkState().equals(RMNetworkReceiver.STATE.DISCONNECTED))
		{
			finish();
		}
		else
		{
			LoginDialogFragment fragment = null;

            if (mLoginDialogFragment != null)
				fragment = mLoginDialogFragment.get();

			// A new dialog is shown only when no usable one exists. This avoids stacking dialogs
			// when the activity resumes repeatedly.
			if (fragment == null || fragment.isDetached())
				showLoginDialog(true);
		}
	}

	@Override
	public void onDismiss(Object object, boolean result)
	{
		super.onDismiss(object, result);

        // Only a positive dismissal of this screen's own login dialog counts as success. Other
        // dismissals are handled only by the superclass.
        if (mLoginDialogFragment != null && mLoginDialogFragment.get() == object && result)
        {
            PostSplashScreen.this.onSuccess();
        }
	}

	private void onSuccess()
	{
		try
		{
			long id = DSUtils.getServerRequestsObject().getLoggedInUserID();
			// An ID of 0 is treated as "no logged-in user", so no contact key is set.
			if (id != 0)
			{
				MarketingCloudSdk.getInstance().getRegistrationManager().edit().setContactKey(Long.toString(id)).commit();
			}
		}
		catch (Exception e)
		{
			// String.valueOf avoids passing a null message to Log.e. The screen still finishes
			// after a failure.
			Log.e(TAG, String.valueOf(e.getMessage()));
		}

		finish();
	}

	@Override
	public void finish()
	{
		super.finish();

		// The root menu is started after super.finish(), so the network-disconnected exit also
		// lands there.
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionRootMenu);
	}
}
