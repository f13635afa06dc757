package com.dradalor.airbi.login;

import android.content.Context;

import com.dradalor.airbi.ABEngine;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.rest.util.PortalRequest;
import com.dradalor.airbi.util.Logger;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Logs the saved account into the hotspot portal for the given SSID (POST portal/login with
 * username, password, unique_code and ssid). A 2xx answer is a success; its JSON body may carry
 * "status", passed on as last_status. Other answers and I/O errors are retried up to the given
 * count. Without a portal address or an account the listener gets the error at once.
 */
public class DradalorLoginRunnable implements Runnable {

	public static final int ERROR_NO_PORTAL = 1;
	public static final int ERROR_NO_ACCOUNT = 2;
	public static final int ERROR_REFUSED = 3;
	public static final int ERROR_NETWORK = 4;

	private String ssid;
	private Context context;
	private int retries;
	private LoginListener listener;

	public DradalorLoginRunnable(String ssid, Context context, int retries, LoginListener listener) {
		this.ssid = ssid;
		this.context = context;
		this.retries = retries;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onProcedureStarted();

		String portalUrl = PortalRequest.getPortalUrl(context);
		if (portalUrl == null) {
			listener.onLoginError(ERROR_NO_PORTAL, "No hotspot portal address set");
			return;
		}
		UserAccount account = ABEngine.getInstance(context).getUserAccount();
		if (account == null) {
			listener.onLoginError(ERROR_NO_ACCOUNT, "No hotspot account");
			return;
		}

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("username", account.getUsername());
		fields.put("password", account.getPassword());
		fields.put("unique_code", account.getUnique_code());
		fields.put("ssid", ssid);

		int errorCode = ERROR_NETWORK;
		String errorMessage = "";
		for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
			try {
				PortalRequest response = PortalRequest.post(portalUrl, "/login", fields);
				if (response.httpStatus >= 200 && response.httpStatus < 300) {
					int lastStatus = 0;
					if (response.body.trim().startsWith("{")) {
						lastStatus = new JSONObject(response.body).optInt("status", 0);
					}
					listener.onLoginSuccess((short) response.httpStatus, lastStatus);
					return;
				}
				errorCode = ERROR_REFUSED;
				errorMessage = "HTTP " + response.httpStatus + " " + response.body;
			} catch (Exception e) {
				errorCode = ERROR_NETWORK;
				errorMessage = String.valueOf(e.getLocalizedMessage());
			}
			Logger.w("ab-engine", "DradalorLoginRunnable attempt " + (attempt + 1) + " failed: " + errorMessage, Logger.GENERAL_LOG);
		}
		listener.onLoginError(errorCode, errorMessage);
	}
}
