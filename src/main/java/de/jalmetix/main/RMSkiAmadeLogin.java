/*
 * Login screen that can switch to a registration form inside the same activity. The loginViews
 * flag records which of the two containers is visible. showLoginViews and showRegisterViews keep
 * that flag and the visibility of both containers in step, and onBackPressed and actionRegister
 * branch on it. A user who is already logged in is sent on to the profile screen and this activity
 * finishes. The action methods read the text fields, treat missing views as empty or skip the
 * call, and hand the values to the login helper.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.Utils;

public class RMSkiAmadeLogin extends RMActivity {

	/**
	 * True while the login form is visible and false while the registration form is; it starts as
	 * true in the constructor.
	 */
	private boolean loginViews;
	private LinearLayout llLoginViews;
	private EditText etLoginEmail;
	private EditText etLoginPassword;
	private Switch switchStayLogged;
	private LinearLayout llRegisterViews;
	private EditText etRegisterFirstName;
	private EditText etRegisterLastName;
	private EditText etRegisterEmail;
	private EditText etRegisterBirthday;
	private EditText etRegisterPassword;
	private EditText etRegisterRepeatPassword;
	private ImageView ivProfileButton;

	public RMSkiAmadeLogin() {
		this.loginViews = true;
	}

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);
		setContentView(R.layout.rm_ski_amade_login);

		ivProfileButton = (ImageView) findViewById(R.id.ivProfileButton);
		Utils.setVisibilityWithNullCheck(ivProfileButton, View.GONE);

		this.llLoginViews = (LinearLayout) findViewById(R.id.llLoginViews);
		this.llRegisterViews = (LinearLayout) findViewById(R.id.llRegisterViews);

		this.etLoginEmail = (EditText) findViewById(R.id.etLoginEmail);
		this.etLoginPassword = (EditText) findViewById(R.id.etLoginPassword);
		this.switchStayLogged = (Switch) findViewById(R.id.switchStayLogged);

		this.etRegisterFirstName = (EditText) findViewById(R.id.etRegisterFirstName);
		this.etRegisterLastName = (EditText) findViewById(R.id.etRegisterLastName);
		this.etRegisterEmail = (EditText) findViewById(R.id.etRegisterEmail);
		this.etRegisterBirthday = (EditText) findViewById(R.id.etRegisterBirthday);
		this.etRegisterPassword = (EditText) findViewById(R.id.etRegisterPassword);
		this.etRegisterRepeatPassword = (EditText) findViewById(R.id.etRegisterRepeatPassword);


		// When already logged in, opens the profile screen and finishes; showLoginViews still runs
		// on the finishing activity.
		if (SkiAmadeUtils.loggedIn()) {
			QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionSkiAmadeMyProfile, CommonUtils.translateString("ActivityMySkiAmade"));
			finish();
		}

		showLoginViews();
	}

	public void showLoginViews() {
		this.loginViews = true;
		Utils.setVisibilityWithNullCheck(this.llLoginViews, View.VISIBLE);
		Utils.setVisibilityWithNullCheck(this.llRegisterViews, View.GONE);
	}

	public void showRegisterViews() {
		this.loginViews = false;
		Utils.setVisibilityWithNullCheck(this.llLoginViews, View.GONE);
		Utils.setVisibilityWithNullCheck(this.llRegisterViews, View.VISIBLE);
	}

	public void actionLogin(View view) {
		// A missing switch counts as not staying logged in, and the login call is skipped unless
		// both text fields exist.
		boolean stayLogged = switchStayLogged != null ? switchStayLogged.isChecked() : false;
		if (etLoginEmail != null && etLoginPassword != null) {
			SkiAmadeUtils.login(this, etLoginEmail.getText().toString(), etLoginPassword.getText().toString(), stayLogged);
		}

	}

	/**
	 * The same button has two roles: from the login form it only switches to the registration
	 * form, and from the registration form it submits.
	 */
	public void actionRegister(View view) {
		if (this.loginViews) {
			showRegisterViews();
		} else {

			// Any field missing from the layout is sent as an empty string.
			String firstname = "";
			String lastname = "";
			String email = "";
			String birthday = "";
			String password = "";
			String passwordRepeat = "";

			if (etRegisterFirstName != null) {
				firstname = etRegisterFirstName.getText().toString();
			}
			if (etRegisterLastName != null) {
				lastname = etRegisterLastName.getText().toString();
			}
			if (etRegisterEmail != null) {
				email = etRegisterEmail.getText().toString();
			}
			if (etRegisterBirthday != null) {
				birthday = etRegisterBirthday.getText().toString();
			}
			if (etRegisterPassword != null) {
				password = etRegisterPassword.getText().toString();
			}
			if (etRegisterRepeatPassword != null) {
				passwordRepeat = etRegisterRepeatPassword.getText().toString();
			}
			// The argument order is email, password, repeated password, then first and last name.
			SkiAmadeUtils.register(this, email, password, passwordRepeat, firstname, lastname);
		}
	}

	public void actionResetPassword(View view) {
		if (etLoginEmail != null) {
			// The login e-mail field doubles as the input for the reset, which takes either a user
			// name or a mail address.
			SkiAmadeUtils.resetPasswordWithUsernameOrMailAddress(etLoginEmail.getText().toString());
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the registration form returns to the login form instead of leaving the
		// activity.
		if (!this.loginViews) {
			showLoginViews();
		} else {
			super.onBackPressed();
		}
	}
}
