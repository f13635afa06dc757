/*
 * Shows and controls a WiFi connection run by an ABEngine instance through DSUtils. The button
 * starts or stops it, and the checkbox stores the ALWAYS_CONNECT_TO_DSS_WIFI preference. While
 * resumed, the screen is registered as a connection-state listener and redraws its icon and text
 * on each change; onPause unregisters it. updateUI sets the button label from whether the engine
 * is running.
 */
package de.jalmetix.ds.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradalor.airbi.ABEngine;

import de.jalmetix.ds.utils.CaligooConnectionStateListener;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.dssbase.R;
import de.jalmetix.utils.ScarpedApp;

public class DSWiFi extends DSActivity implements CaligooConnectionStateListener {
	
	private TextView mTVConnectionState;
	private ImageView mIVConnectionState;
	private Button mBConnect;
	private CheckBox mCBAlwaysUse;
	private SharedPreferences prefs;
	private ABEngine mABEngine;
	
	@Override
	public void initialize(Bundle savedInstanceState) {
	    super.initialize(savedInstanceState);
		setContentView(R.layout.ds_wifi);
		mIVConnectionState = (ImageView)findViewById(R.id.ImageConnectionState);
		mTVConnectionState = (TextView)findViewById(R.id.TextViewConnectionState);
		mBConnect = (Button)findViewById(R.id.ButtonConnect);
		mCBAlwaysUse = (CheckBox)findViewById(R.id.CheckBoxAlwaysUse);
		// prefs is assigned in onResume, so this listener relies on onResume having run; when
		// updateUI changes the box's state, this writes the same value back.
		mCBAlwaysUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean("ALWAYS_CONNECT_TO_DSS_WIFI", isChecked).commit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mABEngine = ABEngine.getInstance(ScarpedApp.getInstance());
		// Both fields must be set before updateShownStatus and updateUI, which read them.
		prefs = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getInstance());
		DSUtils.registerCaligooConnectionStateListener(this);
		// Shows the last known state right away instead of waiting for the next change.
		updateShownStatus(DSUtils.getsLastCaligooConnectionState());
		updateUI();
	}
	
	@Override
	public void updateUI() {
		super.updateUI();
		// While running, the icon and text are left to updateShownStatus; otherwise they reset to
		// the neutral icon and empty text.
		if (mABEngine.isEngineRunning()) {
			mBConnect.setText(R.string.DisconnectFromDSSWifi);			
		} else {
			mBConnect.setText(R.string.ConnectToDSSWifi);
			mIVConnectionState.setImageResource(R.drawable.ic_device_network_wifi);
			mTVConnectionState.setText("");
		}
		// Defaults to checked when the preference was never stored.
		mCBAlwaysUse.setChecked(prefs.getBoolean("ALWAYS_CONNECT_TO_DSS_WIFI", true));
	}
	
	protected void updateShownStatus(DSUtils.CaligooConnectionState connectionState) {
		updateShownStatus(
			connectionState.wifiStatus, 
			connectionState.mobileStatus, 
			connectionState.currentSSID,
			connectionState.isPrivateNetworkConnected,
			connectionState.accountCreationError);
	}

	/**
	 * The checks run in order, and later matches overwrite earlier text. An accountCreationError
	 * survives only when wifiStatus is null, "wifi_enabled_authenticating" or another unmatched
	 * value; the disabled, disconnected and connected states replace it.
	 */
	protected void updateShownStatus(String wifiStatus, String mobileStatus, String currentSSID, 
			boolean isPrivateNetworkConnected, String accountCreationError) {
		if (accountCreationError != null) {
			mTVConnectionState.setText(accountCreationError);
		}
		if (wifiStatus != null && wifiStatus.equals("wifi_disabled")) {
			mIVConnectionState.setImageResource(R.drawable.ic_gray_wifi);
			mTVConnectionState.setText(R.string.WifiDisabled);
		}
		if (wifiStatus != null && wifiStatus.equals("wifi_enabled_disconnected")) {
			mIVConnectionState.setImageResource(R.drawable.ic_red_wifi);
			mTVConnectionState.setText("");
		}
		if (wifiStatus != null && wifiStatus.equals("wifi_enabled_authenticating")) {
			mIVConnectionState.setImageResource(R.drawable.ic_orange_wifi);
		}
		if (wifiStatus != null && 
				(wifiStatus.equals("wifi_enabled_authenticated") || wifiStatus.equals("wifi_enabled_connected"))) {
			// On a private network the neutral icon and a fixed message are shown instead of the
			// SSID.
			if (!isPrivateNetworkConnected) {
				mIVConnectionState.setImageResource(R.drawable.ic_green_wifi);
				mTVConnectionState.setText(currentSSID);
			} else {
				mIVConnectionState.setImageResource(R.drawable.ic_device_network_wifi);
				mTVConnectionState.setText(R.string.ConnectedToPrivateWifi);
				
			}
		}
		if (mobileStatus != null && mobileStatus.equals("mobile_unknown")) {
		}
		if (mobileStatus != null && mobileStatus.equals("mobile_enabled_disconnected")) {
		}
		if (mobileStatus != null && mobileStatus.equals("mobile_enabled_connected")) {
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DSUtils.unregisterCaligooConnectionStateListener(this);
	}

	@Override
	public void onCaligooConnectionStateChanged(DSUtils.CaligooConnectionState connectionState) {
		updateShownStatus(connectionState);
	}

	/**
	 * Chooses stop or start from the engine's current state, then refreshes the button label.
	 */
	public void toogleWiFiUsage(View view) {
		if (mABEngine.isEngineRunning()) {
			DSUtils.stopWiFi();
		} else {
			DSUtils.startWiFi();
		}
		updateUI();
	}

}
