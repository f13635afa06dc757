/*
 * Profile screen for the logged-in user, with links to profile editing, tickets, the imprint, the
 * track manager and logout. initialize binds the views and fills them once through loadUserData.
 * onResume checks the login state each time the screen comes back and, when the user is logged
 * out, opens the login screen and finishes. The picture dialog closes on a tap on its close icon
 * or on its outer area.
 */
package de.jalmetix.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.Utils;

public class RMSkiAmadeMyProfile extends RMActivity {

	private ImageView ivPhoto;
	private TextView tvName;
	private TextView tvEmail;
	private TextView tvBirthday;
	private TextView tvAddress;
	private ImageView ivProfileButton;
	private TextView tvLogoutButton;

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		ivProfileButton = (ImageView) findViewById(R.id.ivProfileButton);
		Utils.setVisibilityWithNullCheck(ivProfileButton, View.GONE);
		setContentView(R.layout.rm_ski_amade_my_profile);

		this.ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		this.tvName = (TextView) findViewById(R.id.tvName);
		this.tvEmail = (TextView) findViewById(R.id.tvEmail);
		this.tvBirthday = (TextView) findViewById(R.id.tvBirthday);
		this.tvAddress = (TextView) findViewById(R.id.tvAddress);
		this.tvLogoutButton = (TextView) findViewById(R.id.tvLogoutButton);


		loadUserData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so a logout made on another screen also closes
		// this one.
		if (!SkiAmadeUtils.loggedIn()) {
			this.actionOpenLogin(null);
			finish();
		}
	}

	public void actionEditProfileData(View view) {
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionSkiAmadeMyProfileEditData, CommonUtils.translateString("ActivityMySkiAmade"));
	}

	/**
	 * Shows the dialog for editing the profile picture.
	 *
	 * @param view
	 */
	public void actionEditProfilePicture(View view) {
		final AppCompatDialog dialog = new AppCompatDialog(this, R.style.TransparentDialog);
		dialog.setContentView(R.layout.dialog_edit_my_profile_picture);
		// Translates the text views and loads the images under the outer area before the dialog is
		// shown.
		CommonUtils.translateTextViewsAndLoadImages(dialog.findViewById(R.id.llOutsideArea));
		setDialogWindowMatchParent(this, dialog);
		showDialog(dialog);

		// One listener serves both the close icon and the outer area, so a tap outside the content
		// also dismisses the dialog.
		View.OnClickListener closeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RMActivity.dismissDialog(dialog);
			}
		};

		AppCompatImageView close = (AppCompatImageView) dialog.findViewById(R.id.appCompactImageViewClose);
		LinearLayout llOutsideArea = (LinearLayout) dialog.findViewById(R.id.llOutsideArea);

		Utils.setOnClickListenerWithNullCheck(close, closeClickListener);
		Utils.setOnClickListenerWithNullCheck(llOutsideArea, closeClickListener);


	}

	void loadUserData() {
		if (!SkiAmadeUtils.loggedIn()) {
			finish();
		}

		// Name and photo are filled by the helper, and e-mail and address come from the logged-in
		// account. Birthday is always set to an empty string.
		SkiAmadeUtils.loadUserNameAndPhoto(this.tvName, this.ivPhoto);
		Utils.setTextWithNullCheck(this.tvEmail, SkiAmadeUtils.getLoggedInUsername());
		Utils.setTextWithNullCheck(this.tvAddress, SkiAmadeUtils.getLoggedInAddress());
		Utils.setTextWithNullCheck(this.tvBirthday, "");

	}

	public void actionTickets(View view) {
		String ticketShopURL = "https://tickets.alpine-shop.example";
		// Any language other than German gets the English path appended to the shop address.
		if (!Utils.getLanguageCode().equals("de")) {
			ticketShopURL += "/en";
		}

		Intent intent;
		// Opens the shop in the internal HTML view, titled by the translation key.
		intent = QuickLinkFactory.generateIntent("htmlview_internal", "LauncherTicketShopTitle", ticketShopURL, null);

		startActivity(intent);
	}

	public void actionImpressum(View view) {
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionImpressum, CommonUtils.translateString("LauncherImpressumTitle"));
	}


	public void actionTrackManager(View view) {
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTrackManager, CommonUtils.translateString("LauncherTrackManagerTitle"));
	}

	public void actionSeason(View view) {
		// Delegates to actionComingSoon with no view.
		actionComingSoon(null);
	}

	public void actionLogout(View view) {
		// Logs out without leaving the screen; the logged-out state is caught by the check in
		// onResume.
		SkiAmadeUtils.logout();
	}
}
