package com.dradalor.airbi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dradalor.airbi.descriptors.NotificationDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.rest.util.PortalRequest;
import com.dradalor.airbi.storage.ABDBManager;
import com.dradalor.airbi.util.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Entry point of the hotspot library: starts and stops ABConnectivityService, keeps the account
 * (username, password, unique code) and the unique code still waiting for an account in the
 * preferences "AbPreferences", and creates accounts at the hotspot portal. The portal's address
 * is the setting PREF_PORTAL_URL in those preferences; without it no account can be created and
 * no login made.
 */
public class ABEngine {

	public static final String PREFS_NAME = "AbPreferences";
	public static final String PREF_PORTAL_URL = "portal_url";

	public static final int ERROR_NO_PORTAL = 1;
	public static final int ERROR_REFUSED = 3;
	public static final int ERROR_NETWORK = 4;

	private static final String PREF_USERNAME = "account_username";
	private static final String PREF_PASSWORD = "account_password";
	private static final String PREF_UNIQUE_CODE = "account_unique_code";
	private static final String PREF_PENDING_UNIQUE_CODE = "pending_unique_code";
	private static final String PREF_PENDING_ADDITIONAL_INFO = "pending_additional_info";

	private static ABEngine instance = null;

	private Context context;
	private boolean engineRunning = false;
	private AccountManagementListener accountListener = null;

	private ABEngine(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The first caller's context is kept; later contexts are ignored.
	 */
	public static synchronized ABEngine getInstance(Context context) {
		if (instance == null) {
			instance = new ABEngine(context);
		}
		return instance;
	}

	/**
	 * Loads the SSID whitelist.
	 */
	public void init() {
		ABDBManager.getInstance(context).init();
	}

	public boolean isEngineRunning() {
		return engineRunning;
	}

	/**
	 * Starts the connectivity service. Without a saved account the unique code and additional
	 * info are kept as pending; the service then creates the account, reporting to the listener.
	 */
	public void startABWiFiService(String uniqueCode, HashMap<String, String> additionalInfo, AccountManagementListener listener) {
		accountListener = listener;
		if (getUserAccount() == null && uniqueCode != null) {
			setPendingUniqueCode(uniqueCode);
			setPendingAdditionalInfo(additionalInfo);
		}
		context.startService(new Intent(context, ABConnectivityService.class));
		engineRunning = true;
	}

	public void stopABConnectivityService() {
		context.stopService(new Intent(context, ABConnectivityService.class));
		engineRunning = false;
	}

	/**
	 * Titled with the application's label and icon; a tap opens the application.
	 */
	public NotificationDescriptor getNotificationDescriptor() {
		String label = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			intent = new Intent();
		}
		return new NotificationDescriptor(label, "Wi-Fi hotspot", intent, context.getApplicationInfo().icon);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The saved account, or null when none has been saved.
	 */
	public UserAccount getUserAccount() {
		SharedPreferences prefs = prefs();
		String username = prefs.getString(PREF_USERNAME, null);
		if (username == null) {
			return null;
		}
		return new UserAccount(username, prefs.getString(PREF_PASSWORD, null), prefs.getString(PREF_UNIQUE_CODE, null));
	}

	public void setUserAccount(UserAccount account) {
		if (account == null) {
			prefs().edit().remove(PREF_USERNAME).remove(PREF_PASSWORD).remove(PREF_UNIQUE_CODE).commit();
		} else {
			saveUserCredential(account.getUsername(), account.getPassword(), account.getUnique_code());
		}
	}

	/**
	 * Returns whether the credentials were written.
	 */
	public boolean saveUserCredential(String username, String password, String uniqueCode) {
		if (username == null) {
			return false;
		}
		return prefs().edit()
				.putString(PREF_USERNAME, username)
				.putString(PREF_PASSWORD, password)
				.putString(PREF_UNIQUE_CODE, uniqueCode)
				.commit();
	}

	public String getPendingUniqueCode() {
		return prefs().getString(PREF_PENDING_UNIQUE_CODE, null);
	}

	public void setPendingUniqueCode(String uniqueCode) {
		if (uniqueCode == null) {
			prefs().edit().remove(PREF_PENDING_UNIQUE_CODE).commit();
		} else {
			prefs().edit().putString(PREF_PENDING_UNIQUE_CODE, uniqueCode).commit();
		}
	}

	public HashMap<String, String> getPendingAdditionalInfo() {
		String json = prefs().getString(PREF_PENDING_ADDITIONAL_INFO, null);
		if (json == null) {
			return null;
		}
		HashMap<String, String> info = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				info.put(key, object.getString(key));
			}
		} catch (Exception e) {
			Logger.e("ab-engine", "ABEngine pending additional info unreadable: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}
		return info;
	}

	public void setPendingAdditionalInfo(HashMap<String, String> additionalInfo) {
		if (additionalInfo == null) {
			prefs().edit().remove(PREF_PENDING_ADDITIONAL_INFO).commit();
		} else {
			prefs().edit().putString(PREF_PENDING_ADDITIONAL_INFO, new JSONObject(additionalInfo).toString()).commit();
		}
	}

	/**
	 * Creates the account for a unique code at the portal (POST portal/account with unique_code
	 * and the additional info; the answer is JSON with username, password and unique_code).
	 * Blocks; returns null on failure. The listener given to startABWiFiService hears the result.
	 */
	public UserAccount checkAndCreateNewUserAccountSync(String uniqueCode, HashMap<String, String> additionalInfo) {
		String portalUrl = PortalRequest.getPortalUrl(context);
		if (portalUrl == null) {
			reportAccountError(ERROR_NO_PORTAL, "No hotspot portal address set");
			return null;
		}
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("unique_code", uniqueCode);
		if (additionalInfo != null) {
			fields.putAll(additionalInfo);
		}
		try {
			PortalRequest response = PortalRequest.post(portalUrl, "/account", fields);
			if (response.httpStatus < 200 || response.httpStatus >= 300) {
				reportAccountError(ERROR_REFUSED, "HTTP " + response.httpStatus + " " + response.body);
				return null;
			}
			JSONObject object = new JSONObject(response.body);
			UserAccount account = new UserAccount(object.getString("username"), object.getString("password"),
					object.optString("unique_code", uniqueCode));
			if (accountListener != null) {
				accountListener.onAccountCreated(account);
			}
			return account;
		} catch (Exception e) {
			reportAccountError(ERROR_NETWORK, String.valueOf(e.getLocalizedMessage()));
			return null;
		}
	}

	private void reportAccountError(int errorCode, String message) {
		Logger.e("ab-engine", "ABEngine account creation failed: " + message, Logger.GENERAL_LOG);
		if (accountListener != null) {
			accountListener.onAccountError(errorCode, message);
		}
	}
}
