/*
 * Runs one logout on whichever thread calls run, blocking it. It announces the start, builds the
 * form from the saved account and the network's SSID, then posts until a 2xx answer or the
 * attempts run out. The listener hears exactly one success or error after the start notice.
 */
package com.dradalor.airbi.login;

import android.content.Context;

import com.dradalor.airbi.ABEngine;
import com.dradalor.airbi.descriptors.CandidateNetworkDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.rest.util.PortalRequest;
import com.dradalor.airbi.util.Logger;

import java.util.LinkedHashMap;

/**
 * Ends the portal session on the given network (POST portal/logout with username and ssid),
 * retried up to the given count. Without a portal address the listener gets the error at once.
 */
public class DradalorLogoutRunnable implements Runnable {

	private CandidateNetworkDescriptor network;
	private Context context;
	private int retries;
	private LogoutListener listener;

	public DradalorLogoutRunnable(CandidateNetworkDescriptor network, Context context, int retries, LogoutListener listener) {
		this.network = network;
		this.context = context;
		this.retries = retries;
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.onProcedureStarted();

		String portalUrl = PortalRequest.getPortalUrl(context);
		if (portalUrl == null) {
			listener.onLogoutError();
			return;
		}
		UserAccount account = ABEngine.getInstance(context).getUserAccount();

		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		// With no saved account the username is null, and PortalRequest.post leaves null values
		// out, so the form then carries only ssid.
		fields.put("username", account != null ? account.getUsername() : null);
		fields.put("ssid", network.getSsid());

		// At least one attempt is made even when retries is zero or negative; for example, retries
		// 3 gives attempts 0, 1 and 2.
		for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
			try {
				PortalRequest response = PortalRequest.post(portalUrl, "/logout", fields);
				if (response.httpStatus >= 200 && response.httpStatus < 300) {
					listener.onLogoutSuccess();
					return;
				}
				// Non-2xx answers and exceptions are only logged, so the loop goes straight to the
				// next attempt with no pause.
				Logger.w("ab-engine", "DradalorLogoutRunnable attempt " + (attempt + 1) + " failed: HTTP " + response.httpStatus, Logger.GENERAL_LOG);
			} catch (Exception e) {
				Logger.w("ab-engine", "DradalorLogoutRunnable attempt " + (attempt + 1) + " failed: " + e.getLocalizedMessage(), Logger.GENERAL_LOG);
			}
		}
		// Reached only after every attempt failed; unlike the login runnable, no error code or
		// message is passed on.
		listener.onLogoutError();
	}
}
