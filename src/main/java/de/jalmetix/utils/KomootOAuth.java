package de.jalmetix.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.utils.AlertDialog.Builder;

/**
 * The Komoot account of the app: the user and the access token the Komoot requests act for, kept
 * in the preferences. Komoot's own sign-in page can't be reached, so the user enters the account
 * name and its access token.
 */
public final class KomootOAuth {

	private static final String KomootAccessToken = "KOMOOT_ACCESS_TOKEN";

	private KomootOAuth() {
	}

	/** The stored user, "" when nobody is logged in. */
	static String getUser() {
		return PreferenceKeys.getStringPreference(PreferenceKeys.KomootUserID, PreferenceKeys.KomootUserIDDefaultValue);
	}

	static String getAccessToken() {
		return PreferenceKeys.getStringPreference(KomootAccessToken, "");
	}

	static boolean isLoggedIn() {
		return !getUser().isEmpty() && !getAccessToken().isEmpty();
	}

	/** Asks for the account and its token; done runs after both are stored. */
	static void login(final Activity activity, final IOperationDone done) {
		final EditText user = new EditText(activity);
		user.setSingleLine(true);
		user.setHint(CommonUtils.translateString("KomootUser"));
		user.setText(getUser());
		final EditText token = new EditText(activity);
		token.setSingleLine(true);
		token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		token.setHint(CommonUtils.translateString("KomootAccessToken"));

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(user);
		layout.addView(token);

		new Builder(activity)
				.setTitle(CommonUtils.translateString("KomootLogin"))
				.setView(layout)
				.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String u = user.getText().toString().trim();
						String t = token.getText().toString().trim();
						if (u.isEmpty() || t.isEmpty()) {
							return;
						}
						PreferenceKeys.putStringPreference(PreferenceKeys.KomootUserID, u);
						PreferenceKeys.putStringPreference(KomootAccessToken, t);
						done.operationDone();
					}
				})
				.setNegativeButton(CommonUtils.translateString("abort"), null)
				.show();
	}

	/** Forgets the stored account and token. */
	public static void logoutKomootUser(Activity activity) {
		PreferenceKeys.putStringPreference(PreferenceKeys.KomootUserID, PreferenceKeys.KomootUserIDDefaultValue);
		PreferenceKeys.putStringPreference(KomootAccessToken, "");
	}
}
