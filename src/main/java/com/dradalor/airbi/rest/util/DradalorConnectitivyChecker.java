/*
 * Answers whether the active network is a connected Wi-Fi link, asking the system
 * ConnectivityManager afresh on each call.
 */
package com.dradalor.airbi.rest.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks, after a portal login, that the device has a connected Wi-Fi network.
 */
public class DradalorConnectitivyChecker {

	private Context context;

	public DradalorConnectitivyChecker(Context context) {
		this.context = context;
	}

	public boolean isConnectivityAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A connected mobile or other non-Wi-Fi network still yields false, as does having no
		// active network at all.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
