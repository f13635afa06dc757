/*
 * Turns connectivity broadcasts into one of three states and calls the matching method of each
 * registered listener, but only when the state differs from the one last seen. The state and the
 * listener list are static, so every instance shares them, whether it came from getInstance or was
 * created by the system. getCurrentState reads the state itself when no broadcast has set it yet.
 */
package de.jalmetix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import de.jalmetix.interfaces.IConnectionChangeListener;

/**
 * Connectivity broadcasts: keeps the current network state and tells the registered listeners
 * when it changes. The receiver the system creates from the manifest and the one ScarpedApp
 * registers share this state.
 */
public class RMNetworkReceiver extends BroadcastReceiver {

	public enum STATE {
		DISCONNECTED, WIFI, MOBILE
	}

	/**
	 * Instance handed out by getInstance; any other instance still works on the same static state.
	 */
	private static RMNetworkReceiver sInstance;
	/**
	 * null until a broadcast or getCurrentState reads the state, so the first broadcast always
	 * notifies.
	 */
	private static STATE sCurrentState = null;
	private static final List<IConnectionChangeListener> sListeners = new ArrayList<IConnectionChangeListener>();

	public static synchronized RMNetworkReceiver getInstance() {
		if (sInstance == null) {
			sInstance = new RMNetworkReceiver();
		}
		return sInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		STATE newState = readState(context);
		// Repeated broadcasts with an unchanged state notify no one.
		if (newState == sCurrentState) {
			return;
		}
		sCurrentState = newState;

		// The list is copied under the lock, so listeners can register or unregister from inside
		// their callbacks without changing the list being walked.
		List<IConnectionChangeListener> listeners;
		synchronized (sListeners) {
			listeners = new ArrayList<IConnectionChangeListener>(sListeners);
		}
		for (IConnectionChangeListener listener : listeners) {
			switch (newState) {
				case WIFI:
					listener.onWiFiConnected();
					break;
				case MOBILE:
					listener.onMobileConnected();
					break;
				// DISCONNECTED is the only remaining value.
				default:
					listener.onDisconnected();
					break;
			}
		}
	}

	public STATE getCurrentState() {
		if (sCurrentState == null) {
			sCurrentState = readState(ScarpedApp.getInstance());
		}
		return sCurrentState;
	}

	public void registerConnectionChangeListener(IConnectionChangeListener listener) {
		synchronized (sListeners) {
			// A listener registered twice is kept once, so it hears each change once.
			if (!sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public void unregisterConnectionChangeListener(IConnectionChangeListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	/**
	 * No ConnectivityManager, no active network, or a network that is not connected all count as
	 * DISCONNECTED. Every connected type other than mobile counts as WIFI.
	 */
	private static STATE readState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return STATE.DISCONNECTED;
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			return STATE.MOBILE;
		}
		return STATE.WIFI;
	}
}
