/*
 * Runs as a foreground Android service that watches Wi-Fi and mobile connectivity broadcasts,
 * picks the strongest scanned access point whose SSID is on the whitelist held by ABDBManager, and
 * starts a login runnable on a new thread to authenticate to it. The broadcast receivers and the
 * login and logout listeners write the shared fields wifiState, mobileState, internalStatus and
 * availableWifiNetworkList, then call the synchronized processState. processState acts on those
 * fields and rebroadcasts the combined state under NEW_STATE. While steering toward a whitelisted
 * network it disables the device's saved Wi-Fi configurations, and it re-enables them when no
 * whitelisted network is found, after a logout, or when stopping without a session. Two timers
 * drive periodic scans and, while no user account exists, repeated attempts to create one from a
 * pending unique code.
 */
package com.dradalor.airbi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dradalor.airbi.descriptors.CandidateNetworkDescriptor;
import com.dradalor.airbi.descriptors.NotificationDescriptor;
import com.dradalor.airbi.descriptors.SSIDDescriptor;
import com.dradalor.airbi.descriptors.UserAccount;
import com.dradalor.airbi.login.DradalorLoginRunnable;
import com.dradalor.airbi.login.DradalorLogoutRunnable;
import com.dradalor.airbi.login.LoginListener;
import com.dradalor.airbi.login.LogoutListener;
import com.dradalor.airbi.rest.util.DradalorConnectitivyChecker;
import com.dradalor.airbi.storage.ABDBManager;
import com.dradalor.airbi.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ABConnectivityService extends Service {
	
	/**
	 * Key of the string extra carried by CONN_SERVICE_COMMAND_ACTION intents; its value is
	 * compared with UPDATE_STATUS_REQUEST_EXTRA.
	 */
	public static final String COMMAND_VALUE_EXTRA = "command";

	/**
	 * Values of internalStatus, the service's own phase. This is kept apart from wifiState, which
	 * tracks the radio and the authentication state.
	 */
	public static String CONNECTIVITY_STATUS_INIT = "conn_status_init";
	public static String CONNECTIVITY_NO_WIFI = "conn_status_nowifi";
	public static String CONNECTIVITY_STATUS_NETWORK_SELECTION = "conn_status_net_selection";
	public static String CONNECTIVITY_STATUS_WIFI_LOGIN = "conn_status_wifi_login";
	public static String CONNECTIVITY_STATUS_WIFI = "conn_status_wifi";
	public static String CONNECTIVITY_STATUS_WIFI_LOGOUT = "conn_status_wifi_logout";
	
	/**
	 * The first is the action other components send to the command receiver. The second is the
	 * action this service broadcasts when it reports it has stopped.
	 */
	public static String CONN_SERVICE_COMMAND_ACTION = "main_service_command_action";
	public static String SERVICE_STOPPED = "main_service_stopped_action";
	
	/**
	 * UPDATE_STATUS_REQUEST_EXTRA is used as a command value, not as an extra key. The two status
	 * keys below it name entries in the NEW_STATE bundle.
	 */
	public static String UPDATE_STATUS_REQUEST_EXTRA = "update_status";
	public static String CURRENT_WIFI_STATUS_EXTRA = "wifi_status";
	public static String CURRENT_MOBILE_STATUS_EXTRA = "mobile_status";
	
	/**
	 * Bundle keys for the NEW_STATE broadcast. PRIVATE_NETWORK holds a boolean and is put only
	 * while wifiState is WIFI_ENABLED_CONNECTED.
	 */
	public static String CURRENT_SSID_EXTRA = "ssid";
	public static String CURRENT_MOBILE_PROVIDER_EXTRA = "mobile_provider";
	public static String PRIVATE_NETWORK = "private_network";
	
	// Possible Status
	public static final String WIFI_UNKNOWN =  "wifi_unknown";
	/**
	 * Values published unchanged in the NEW_STATE bundle: the WIFI_ values go in wifiState and the
	 * MOBILE_ values in mobileState.
	 */
	public static final String WIFI_ENABLED_DISCONNECTED =  "wifi_enabled_disconnected";
	public static final String WIFI_ENABLED_CONNECTED =  "wifi_enabled_connected";
	public static final String WIFI_ENABLED_AUTHENTICATING =  "wifi_enabled_authenticating";
	public static final String WIFI_ENABLED_AUTHENTICATED =  "wifi_enabled_authenticated";
	public static final String WIFI_DISABLED =  "wifi_disabled";
	public static final String MOBILE_UNKNOWN =  "mobile_unknown";
	public static final String MOBILE_DISCONNECTED =  "mobile_enabled_disconnected";
	public static final String MOBILE_CONNECTED =  "mobile_enabled_connected";
	
	private MainServiceCommandBroadcastReceiver mServiceCommandReceiver;
	/**
	 * Action of the status broadcast. It is sent at the end of each processState pass that gets
	 * past the isRunning check, and on an explicit update command.
	 */
	public static final String NEW_STATE = "com.dradalor.airbi.NEW_STATE";
	/**
	 * Starts at INIT. Because wifiState starts as WIFI_UNKNOWN, the first processState pass takes
	 * the disconnect branch of processInitStatus.
	 */
	private String internalStatus = CONNECTIVITY_STATUS_INIT;
	private ConnectivityManager cm = null;
	private WifiManager wm = null;
	/**
	 * Null until the first SCAN_RESULTS_AVAILABLE_ACTION arrives. processNoWiFiConnectivityStatus
	 * does nothing while it is null and sorts it in place once set.
	 */
	private List<ScanResult> availableWifiNetworkList = null;
	private WiFiNetworkChangesReceiver wifiNetworkEventsReceiver = null;
	private Context mContext = null;
	/**
	 * Written by the receivers on the main thread and by the login and logout listener callbacks,
	 * and read by the account timer task.
	 */
	public String wifiState = WIFI_UNKNOWN;
	public String mobileState = MOBILE_UNKNOWN;
	/**
	 * Set only after a login that passes the connectivity check. startWiFiLogout needs it
	 * non-null, and broadcasts publish its SSID.
	 */
	private CandidateNetworkDescriptor connectedNetwork = null; 
	/**
	 * Id given to startForeground for the ongoing status bar notification.
	 */
	private int AB_SERVICE_ONGOING_NOTIFICATION = 1111;
	/**
	 * Non-null exactly while a periodic scan task is scheduled; isPeriodicWiFiNetworkScanActive
	 * reports this.
	 */
	private TimerTask mTimerTaskWiFiNetworkScan;
	/**
	 * Cleared in onDestroy, so any later processState pass only broadcasts SERVICE_STOPPED and
	 * returns.
	 */
	private boolean isRunning = false;
	/**
	 * Minimum gap of 60 000 ms between two scan requests, and also the period of the scan timer.
	 */
	private static final long WIFI_SCAN_THRESHOLD = 60000;
	/**
	 * Starts at zero, so the scan requested from onCreate passes the threshold check at once.
	 */
	private long lastWifiScanTimestamp = 0;
	/**
	 * Both timers are cancelled in onDestroy. A cancelled java.util.Timer cannot schedule new
	 * tasks.
	 */
	private Timer timer = new Timer();
	/**
	 * True when the last evaluation of scan results found at least one whitelisted SSID. It
	 * decides which of the two Wi-Fi branches in processState runs.
	 */
	private boolean isDradalorWiFiPresent = false;
	/**
	 * Pairs disableConfiguredNetworks with reEnableConfiguredNetworks: a second disable is
	 * skipped, and a re-enable does nothing unless a disable happened first.
	 */
	private boolean isNetworkDisabled = false;
	private TimerTask mTimerTaskPeriodicAccountCreation;
	private Timer timerAccountCreation = new Timer();
	/**
	 * True when the SSID just connected to is not on the whitelist; it is published as
	 * PRIVATE_NETWORK.
	 */
	private boolean isPrivateNetworkConnected = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable, so callers start it and talk to it only
		// through broadcasts.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.d("ab-engine","ABConnectivityService onCreate()",Logger.GENERAL_LOG);
    	// The service itself serves as the context handed to ABEngine, ABDBManager and the login
    	// and logout runnables.
    	mContext = this;
    	isRunning = true;
    	cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	wm = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
    	
    	// Registro ricevitori
    	registerConnectivityReceivers();
    	// Receivers are registered before the first scan request, so the
    	// SCAN_RESULTS_AVAILABLE_ACTION that answers it reaches WiFiNetworkChangesReceiver.
    	registerWiFiEventsFilter();
    	registerCommandReceiver();
    	
    	// Notifico sulla status bar il servizio in esecuzione
    	NotificationDescriptor nd = ABEngine.getInstance(mContext).getNotificationDescriptor();

    	// Without a descriptor the service keeps running, but it is not moved to the foreground.
    	if (nd!=null) {
    		setServiceAsForeground(nd.getTitle(), nd.getText(),nd.getIntent(), nd.getImageResourceId());
    	}
    	else {
    		Logger.e("ab-engine","ABConnectivityService NotificationDescriptor = null !",Logger.GENERAL_LOG);
    	}

    	// Avvio al ricerca delle reti Wi-Fi
    	startWiFiNetworkScan();
    	
    	// Avvio eventuale polling effettuazione accounting remoto/locale
    	UserAccount account = ABEngine.getInstance(mContext).getUserAccount();
    	// Account polling is scheduled only when no account exists yet; otherwise
    	// timerAccountCreation stays empty.
    	if (account == null) {
    		Logger.e("ab-engine","ABConnectivityService Account not available, start creation check",Logger.GENERAL_LOG);
    		startPeriodicAccountCreationCheck();
    	}
    	else {
    		Logger.e("ab-engine","ABConnectivityService Account Already Existing",Logger.GENERAL_LOG);
    	}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// No extras of the start intent are read; commands arrive through
		// MainServiceCommandBroadcastReceiver instead.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// With an authenticated session, SERVICE_STOPPED is not sent directly. The logout listener
		// re-enables networks and calls processState, which sees isRunning false and sends it.
		Logger.d("ab-engine","ABConnectivityService onDestroy()",Logger.GENERAL_LOG);
		Logger.d("ab-engine","ABConnectivityService wifiState: " + wifiState,Logger.GENERAL_LOG);
		
		// Notifico lo stop del servizio
		isRunning = false;
		// Cancelling both timers stops the scan and account tasks, including one already scheduled
		// by a later processState call.
		timer.cancel();
		timerAccountCreation.cancel();
		
		// Controllo se e' attiva una sessione Wi-Fi
		if (wifiState.equals(ABConnectivityService.WIFI_ENABLED_AUTHENTICATED)) {
			// Avvio la procedura di logout
			startWiFiLogout();
		}
		else {
			// Rimuovo la disabilitazione dalle reti Wi-Fi configurate, se effettuata
			reEnableConfiguredNetworks();
			
			// Notifico la terminazione del servizio
			Intent intentServiceStopped = new Intent();
			// With no active session, saved networks are restored first and then stop is announced
			// right away.
			intentServiceStopped.setAction(SERVICE_STOPPED);
        	sendBroadcast(intentServiceStopped);
		}
		
		// Unregister Receivers
		unRegisterConnectivityReceiver();
		// The receivers are removed after the logout thread has started; its listener calls the
		// service's methods directly and does not need them.
		unRegisterWiFiEventsReceiver();
		unRegisterCommandReceiver();
		
		// Rimuovo la notification dalla status bar
		this.stopForeground(true);
		super.onDestroy();
	}

	private void setServiceAsForeground(String title, String description, Intent resultIntent,  int iconDrawable) {
	    
		try {
			Logger.d("ab-engine","ABConnectivityService showStatusBarNotification()",Logger.GENERAL_LOG);
			// Tapping the notification starts resultIntent as an activity, using request code 0
			// and no flags.
			PendingIntent stackBuilderIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
			// setOngoing keeps the notification from being swiped away while the service runs. Any
			// exception while building or posting it is caught, and the service stays in the
			// background.
			Notification n = new NotificationCompat.Builder(this)
			        .setContentTitle(title)
			        .setContentText(description)
			        .setSmallIcon(iconDrawable )
			        .setContentIntent(stackBuilderIntent)
			        .setOngoing(true)
			        .setAutoCancel(true)
			        .build();
			
			// Setto il servizio in foreground
			startForeground(AB_SERVICE_ONGOING_NOTIFICATION, n);
			// Resets the phase to INIT once the service is in the foreground.
			internalStatus = CONNECTIVITY_STATUS_INIT;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void startWiFiNetworkScan() {
		try {
			
			// Skips the request when 60 000 ms or less have passed since the last one. For
			// example, a call at t = 90 000 after a scan at t = 40 000 gives 50 000, so no scan is
			// sent.
			if ((wm != null) && (System.currentTimeMillis() - lastWifiScanTimestamp) > WIFI_SCAN_THRESHOLD) {
				Logger.d("ab-engine","ABConnectivityService startWiFiNetworkScan()",Logger.GENERAL_LOG);
				// The timestamp records when the request is issued, not when results arrive.
				lastWifiScanTimestamp = System.currentTimeMillis();
				wm.pingSupplicant();
				// startScan returns at once; results come back later as
				// SCAN_RESULTS_AVAILABLE_ACTION and are read in WiFiNetworkChangesReceiver.
				wm.startScan();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startPeriodicWiFiNetworkScan() {
		try {
			// Keeps at most one scan task scheduled, so repeated calls from processState do
			// nothing while a task is active.
			if (mTimerTaskWiFiNetworkScan == null) {
				Logger.d("ab-engine","startPeriodicWiFiNetworkScan()",Logger.DEBUG_LOG);
				mTimerTaskWiFiNetworkScan = new TimerTask() {

					@Override
					public void run() {
						// Runs on the timer's own thread, so the scan request is issued off the
						// main thread.
						startWiFiNetworkScan();
					}
				};
				
				// Fixed-delay schedule: the first run comes after 30 000 ms and the following ones
				// every 60 000 ms.
				timer.schedule(mTimerTaskWiFiNetworkScan, 30000, WIFI_SCAN_THRESHOLD);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void stopPeriodicWiFiNetworkScan() {
		try {
			Logger.d("ab-engine","stopPeriodicWiFiNetworkScan()",Logger.DEBUG_LOG);
			if (mTimerTaskWiFiNetworkScan != null) {
				// Only the task is cancelled, so the timer stays usable and
				// startPeriodicWiFiNetworkScan can schedule a new task later.
				mTimerTaskWiFiNetworkScan.cancel();
				mTimerTaskWiFiNetworkScan = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startPeriodicAccountCreationCheck() {
		try {
			// Same single-task guard as the scan timer.
			if (mTimerTaskPeriodicAccountCreation == null) {
				Logger.d("ab-engine","startPeriodicAccountCreationCheck()",Logger.DEBUG_LOG);
				mTimerTaskPeriodicAccountCreation = new TimerTask() {

					@Override
					public void run() {
						// Checked on every tick: once an account exists, the task cancels itself
						// and clears its field.
						UserAccount account = ABEngine.getInstance(mContext).getUserAccount();
						if (account == null) {
							checkForAccountCreation();
						}
						else {
							stopPeriodicAccountCreationCheck();
						}
					}
				};
			
				// First check after 2 000 ms, then every 30 000 ms, on the account timer's own
				// thread.
				timerAccountCreation.schedule(mTimerTaskPeriodicAccountCreation, 2000, 30000);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void stopPeriodicAccountCreationCheck() {
		try {
			Logger.d("ab-engine","stopPeriodicAccountCreationCheck()",Logger.DEBUG_LOG);
			if (mTimerTaskPeriodicAccountCreation != null) {
				mTimerTaskPeriodicAccountCreation.cancel();
				mTimerTaskPeriodicAccountCreation = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkForAccountCreation() {
		try {
			// Account creation waits while a Wi-Fi login is in progress; the next tick tries
			// again.
			if (wifiState != WIFI_ENABLED_AUTHENTICATING) {
				UserAccount account = ABEngine.getInstance(mContext).getUserAccount();
				if (account == null) {
					Logger.w("ab-engine","ABConnectivityService ---> Account NOT AVAILABLE !",Logger.GENERAL_LOG);
				
					// Controllo disponibilità Unique Code pendente di accounting
					if (ABEngine.getInstance(mContext).getPendingUniqueCode() != null) {
						// Without a pending unique code nothing is attempted, and polling
						// continues every 30 000 ms.
						Logger.d("ab-engine","ABConnectivityService ---> Creating account for Pending Unique Code: " + ABEngine.getInstance(mContext).getPendingUniqueCode(),Logger.GENERAL_LOG);
						String unique_code = ABEngine.getInstance(mContext).getPendingUniqueCode();
						HashMap<String, String> additionalInfo = ABEngine.getInstance(mContext).getPendingAdditionalInfo();
						
						// Eseguo il processo di accounting quindi salvo le credenziali
						account = ABEngine.getInstance(mContext).checkAndCreateNewUserAccountSync(unique_code, additionalInfo);
						// On success, the pending code and extra info are cleared so they are not
						// used again, and the credentials are saved. On a null result they stay
						// pending and the next tick retries.
						if (account!= null) {
							ABEngine.getInstance(mContext).setUserAccount(account);
							ABEngine.getInstance(mContext).setPendingUniqueCode(null);
							ABEngine.getInstance(mContext).setPendingAdditionalInfo(null);
							ABEngine.getInstance(mContext).saveUserCredential(account.getUsername(), account.getPassword(),account.getUnique_code());
							Logger.d("ab-engine","ABConnectivityService ---> Account Correctly Created and Saved !",Logger.GENERAL_LOG);
						}
					}
					else {
						Logger.e("ab-engine","ABConnectivityService ---> Pending Unique Code NOT AVAILABLE !",Logger.GENERAL_LOG);
					}
				}
			}
			else {
				Logger.w("ab-engine","ABConnectivityService ---> WIFI_ENABLED_AUTHENTICATING: Waiting",Logger.GENERAL_LOG);
			}
			
		}
		catch (Exception e) {
			// Exceptions are logged and swallowed, so the timer task keeps running on later ticks.
			Logger.w("ab-engine","ABConnectivityService -> checkForAccountCreation: " + e.getLocalizedMessage(),Logger.GENERAL_LOG);
		}
	}
	
	/**
	 * Returns true exactly while a scan task is scheduled.
	 */
	private boolean isPeriodicWiFiNetworkScanActive() {
		if (mTimerTaskWiFiNetworkScan != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns true once ABEngine holds a user account.
	 */
	private boolean isAccountCreated() {
		if (ABEngine.getInstance(this).getUserAccount() != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Entered from the receivers on the main thread and from the login and logout listeners. Being
	 * synchronized and reentrant, the nested call made by processInitStatus runs inside the same
	 * lock.
	 */
	private synchronized void processState() {
		try {
			Logger.i("ab-engine","ABConnectivityService processState()",Logger.DEBUG_LOG);
			Logger.i("ab-engine","ABConnectivityService isAccountCreated: " + isAccountCreated(),Logger.DEBUG_LOG);
			Logger.i("ab-engine","ABConnectivityService isRunning: " + isRunning,Logger.DEBUG_LOG);
			Logger.i("ab-engine","ABConnectivityService Internal Status: " + internalStatus,Logger.DEBUG_LOG);
			Logger.i("ab-engine","ABConnectivityService WiFi State: " + wifiState,Logger.DEBUG_LOG);
			Logger.i("ab-engine","ABConnectivityService isPrivateNetworkConnected: " + isPrivateNetworkConnected,Logger.DEBUG_LOG);
			Logger.i("ab-engine","ABConnectivityService Mobile State: " + mobileState,Logger.DEBUG_LOG);

			
			// Se il servizio e' stato fermato notifico la terminazione
			if (!isRunning) {
				// After onDestroy, any callback that still arrives ends here: it announces the
				// stop and changes no state.
				Intent intent = new Intent();
				intent.setAction(SERVICE_STOPPED);
				sendBroadcast(intent);
				return;
			}
			
			// Gestisco l'inizializzazione della macchina a stati del servizio
			if (internalStatus.equals(CONNECTIVITY_STATUS_INIT)) {
				// The steps below run in order within one pass, so a phase set by one step is seen
				// by the next. For example, INIT with Wi-Fi disabled becomes NO_WIFI inside
				// processInitStatus.
				processInitStatus();
			}
			
			// Gestisco il caso in cui non ci sia connettività Wi-Fi
			if (internalStatus.equals(CONNECTIVITY_NO_WIFI)) {
				// In NO_WIFI the scan results are evaluated, and a login may be started.
				processNoWiFiConnectivityStatus();
			}
			
			// Gestisco il caso specifico di verifica effettiva di rete Wi-Fi disponibile
			if (wifiState.equals(WIFI_ENABLED_CONNECTED) && (!isDradalorWiFiPresent)) {
				// Connected while no whitelisted SSID was seen last time: the scan results are
				// evaluated again, which restores saved networks if there is still none.
				processNoWiFiConnectivityStatus();
			}
		
			// Gestisco l'associazione alla rete selezionate
			if ((wifiState != null)&&(wifiState.equals(WIFI_ENABLED_DISCONNECTED)) && (isDradalorWiFiPresent)) {
				// A whitelisted network was seen but the link is down. The pass returns to INIT,
				// blocks saved networks, drops the link and rescans every 60 000 ms until
				// authenticated.
				internalStatus = ABConnectivityService.CONNECTIVITY_STATUS_INIT;
				disableConfiguredNetworks();
				wm.disconnect();
				startPeriodicWiFiNetworkScan();
			}
			
			// Once authenticated, periodic scanning stops; a later disconnect starts it again
			// through the branch above.
			if ((wifiState != null)&&(wifiState.equals(WIFI_ENABLED_AUTHENTICATED)) && (isPeriodicWiFiNetworkScanActive())) {
				stopPeriodicWiFiNetworkScan();
			}
			
			// Every completed pass publishes the state, even when nothing changed.
			broadcastConnectivityStateIntent();
			
		}
		catch (Exception e) {
			// An exception ends the pass without the NEW_STATE broadcast.
			Logger.d("ab-engine","processState() -> Exception: "+e.getLocalizedMessage(),Logger.GENERAL_LOG);
		}
	}

	/**
	 * Needs scan results. It does nothing before the first scan completes or while Wi-Fi is
	 * disabled. isDradalorWiFiPresent is cleared first and set again only when a candidate is
	 * found.
	 */
	private void processNoWiFiConnectivityStatus() {
		// Returns without changes while Wi-Fi is disabled, so the saved networks are neither
		// blocked nor restored.
		if ((availableWifiNetworkList != null) && (!wifiState.equals(WIFI_DISABLED))) {
			
			isDradalorWiFiPresent = false;
			
			// Sorts the shared scan list in place, strongest signal first. For example, levels
			// -70, -50, -80 become -50, -70, -80.
			Collections.sort(availableWifiNetworkList, new Comparator<ScanResult>() {
			    
				public int compare(ScanResult one, ScanResult other) {
			        if (one.level > other.level )
			            return -1;
			        if (one.level < other.level )
			            return 1;
			        else 
			            return 0;      
			    }

				});
			
			// Analizzo gli SSID delle reti wireless rilevante confrontandole con quelle presenti in whitelist
			ArrayList<CandidateNetworkDescriptor> candidateNetworkList = evaluateCandidateNetworkList(availableWifiNetworkList);
			
			// evaluateCandidateNetworkList returns an empty list rather than null when nothing
			// matches.
			if ((candidateNetworkList != null)&& (candidateNetworkList.size() >0)) {
				Logger.d("ab-engine","processNoWiFiConnectivityStatus() ---> Candidate Networks Found !",Logger.DEBUG_LOG);
				internalStatus = ABConnectivityService.CONNECTIVITY_STATUS_NETWORK_SELECTION;
				// The phase is set to NETWORK_SELECTION before the login starts, so
				// checkAssociatingAssociatedNetwork can still disable networks until
				// onProcedureStarted sets WIFI_LOGIN.
				isDradalorWiFiPresent = true;
				// avvio il processo di scelta della rete
				startWiFiLogin(localNetworkSelection(candidateNetworkList));
			}
			else {
				// Nessuna rete Dradalor: riabilito le reti configurate
				Logger.d("ab-engine","processNoWiFiConnectivityStatus() ---> no Dradalor WiFi Present!",Logger.DEBUG_LOG);
				// reEnableConfiguredNetworks acts only if the networks were disabled earlier;
				// otherwise only the phase changes.
				internalStatus = ABConnectivityService.CONNECTIVITY_NO_WIFI;
				reEnableConfiguredNetworks();
			}
		}
	}

	private void processInitStatus() {
		try {
			// While Wi-Fi is connected, authenticating or unknown, saved networks are blocked and
			// the link is dropped. The phase stays INIT until a later broadcast reports the
			// disconnect.
			if (!wifiState.equals(ABConnectivityService.WIFI_DISABLED) && !wifiState.equals(ABConnectivityService.WIFI_ENABLED_DISCONNECTED)) {
				disableConfiguredNetworks();
				if (wm != null) {
					wm.disconnect();
				}
			}
			else {
				// Solo se aggancio uno stato significativo di connessione effetto il cambiamento di internalStatus
				internalStatus = ABConnectivityService.CONNECTIVITY_NO_WIFI;
				// The nested pass handles NO_WIFI and broadcasts. When it returns, the outer pass
				// goes on with its own remaining steps using the updated phase.
				processState();
			}
		}
		catch (Exception e) {
			Logger.e("ab-engine","ABConnectivityService -> processInitStatus() Exception",Logger.GENERAL_LOG);
		}
	}
	
	/**
	 * Runs on the main thread. It turns Wi-Fi broadcasts into wifiState, isPrivateNetworkConnected
	 * and availableWifiNetworkList, then calls processState for state, connection, scan and some
	 * supplicant events.
	 */
	public class WiFiNetworkChangesReceiver extends BroadcastReceiver {
        
		@Override
        public void onReceive(Context context, Intent intent) {
             
				// One intent can match only one action, so at most one of the blocks below runs.
				if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					// Only enabled and disabled map to distinct states. Transitional values such
					// as WIFI_STATE_ENABLING fall to the default and become WIFI_UNKNOWN.
					switch(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
						case WifiManager.WIFI_STATE_DISABLED:
							Logger.d("ab-engine","WiFiNetworkChangesReceiver stat: WIFI_STATE_DISABLED",Logger.DEBUG_LOG);
							// Aggiorno lo stato con wifi disabilitato
							wifiState = ABConnectivityService.WIFI_DISABLED;
							break;
						case WifiManager.WIFI_STATE_ENABLED: // state connected false --> Va in questo stato se attivo wi-fi ma disconnesso
							Logger.d("ab-engine","WiFiNetworkChangesReceiver stat: WIFI_STATE_ENABLED",Logger.DEBUG_LOG);
							// An enabled radio counts as disconnected until
							// NETWORK_STATE_CHANGED_ACTION reports a connection.
							wifiState = ABConnectivityService.WIFI_ENABLED_DISCONNECTED;
							break;
						case WifiManager.WIFI_STATE_UNKNOWN: 
							Logger.d("ab-engine","WiFiNetworkChangesReceiver stat: WIFI_STATE_UNKNOWN",Logger.DEBUG_LOG);
							wifiState = ABConnectivityService.WIFI_UNKNOWN;
							break;
						default:
							Logger.d("ab-engine","WiFiNetworkChangesReceiver stat: WIFI_STATE_UNKNOWN",Logger.DEBUG_LOG);
							wifiState = ABConnectivityService.WIFI_UNKNOWN;
							break;
					}
					
					processState();
				}

				// capture wifi connected 
				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

					// Only the CONNECTED detailed state is handled below; other states are only
					// logged.
					NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					Logger.d("ab-engine","WiFiNetworkChangesReceiver (NETWORK_STATE_CHANGED_ACTION): network state: " + networkInfo.getDetailedState().name(),Logger.DEBUG_LOG);
					
					// Check if we're connected to an access point
					if (networkInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
						// Catturo il nome della rete wireless a cui mi sono connesso
						WifiInfo wi = wm.getConnectionInfo();
						// processState runs on CONNECTED even when no SSID can be read; in that
						// case isPrivateNetworkConnected keeps its old value.
						if (wi != null && wi.getSSID() != null) {
							
							// Verifico se la connessione è relativa a un network privato (diverso dalle reti Dradalor)
							if (!ABDBManager.getInstance(mContext).isDradalorWiFiNetwork((wi.getSSID().replace("\"", "")))) {
								// The SSID arrives wrapped in quotes, which are removed before the
								// whitelist lookup; for example "\"Cafe\"" becomes "Cafe". Only a
								// non-whitelisted network moves wifiState here.
								wifiState = ABConnectivityService.WIFI_ENABLED_CONNECTED;
								isPrivateNetworkConnected = true;
								Logger.d("ab-engine","WiFiNetworkChangesReceiver (NETWORK_STATE_CHANGED_ACTION) network ssid ("+isPrivateNetworkConnected+"): "+wi.getSSID(),Logger.DEBUG_LOG);
							}
							else {
								// For a whitelisted network wifiState is left alone, because the
								// login listener sets the authentication state.
								isPrivateNetworkConnected = false;
								Logger.d("ab-engine","WiFiNetworkChangesReceiver (NETWORK_STATE_CHANGED_ACTION) network ssid ("+isPrivateNetworkConnected+"): "+wi.getSSID(),Logger.DEBUG_LOG);
							}
							
						}
						
						processState();						
					}
				}
			
			
				
				// capture supplicant changes
				if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					// Association with any network triggers the check in
					// checkAssociatingAssociatedNetwork; DISCONNECTED, DORMANT and INACTIVE mean
					// there is no link and run a new pass.
					SupplicantState supstat = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					Logger.d("ab-engine","WiFiNetworkChangesReceiver (SUPPLICANT_STATE_CHANGED_ACTION): supplicant state: " + supstat.name(),Logger.DEBUG_LOG);
					if (supstat.equals(SupplicantState.ASSOCIATING) || supstat.equals(SupplicantState.ASSOCIATED)) {
						checkAssociatingAssociatedNetwork();
					}
					
					if (supstat.equals(SupplicantState.DISCONNECTED) || supstat.equals(SupplicantState.DORMANT) || supstat.equals(SupplicantState.INACTIVE) ) {
						processState();
					}
				}
				
				// Gestione eventi di associazione wireless al AP
				if (intent.getAction().equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {
					
					// Only logged; no state changes on this action.
					Logger.d("ab-engine","WiFiNetworkChangesReceiver (NETWORK_IDS_CHANGED_ACTION): action " + intent.getAction(),Logger.DEBUG_LOG);
					
				}
				
				// Gestione eventi di completamento SCAN Wi-Fi
				if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
					
					Logger.d("ab-engine","WiFiNetworkChangesReceiver (SCAN_RESULTS_AVAILABLE_ACTION): action " + intent.getAction(),Logger.DEBUG_LOG);
					// The stored list replaces the previous results and is later sorted in place
					// by processNoWiFiConnectivityStatus.
					availableWifiNetworkList = wm.getScanResults();
					
					
					
					// Each new set of scan results runs a pass, which in NO_WIFI may start a
					// login.
					processState();
				}
        }
	}
	
	/**
	 * The null check keeps the command receiver from being registered twice.
	 */
	private void registerCommandReceiver() {
		if (mServiceCommandReceiver == null) {
			mServiceCommandReceiver = new MainServiceCommandBroadcastReceiver();
			Logger.d("ab-engine","Registering Connectivity BroadcastReceiver ...",Logger.DEBUG_LOG);
			this.registerReceiver(mServiceCommandReceiver, new IntentFilter(CONN_SERVICE_COMMAND_ACTION));
		}
	}
	
	/**
	 * Handles only the update command: it rebroadcasts the current state without running
	 * processState.
	 */
	public class MainServiceCommandBroadcastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Logger.d("ab-engine","MainServiceCommandBroadcastReceiver ---> Received Intent Action: " + intent.getAction(),Logger.DEBUG_LOG);
    		
    		if (intent.getAction().equals(CONN_SERVICE_COMMAND_ACTION)) {
    			// Senders are expected to include COMMAND_VALUE_EXTRA, since the extras bundle is
    			// read without a null check.
    			String command = intent.getExtras().getString(COMMAND_VALUE_EXTRA);
    			if (command != null) {
    				if (command.equals(UPDATE_STATUS_REQUEST_EXTRA)) {
    					broadcastConnectivityStateIntent();
    				}
    			}
    		}	
    	}
	}
	
	  /**
	   * The field is cleared, so a later registerCommandReceiver call registers the receiver
	   * again.
	   */
	  private void unRegisterCommandReceiver() {
		if (mServiceCommandReceiver != null) {
			this.unregisterReceiver(mServiceCommandReceiver);
			mServiceCommandReceiver =null;
		}
	  }
	  
	  /**
	   * CONNECTIVITY_ACTION events are handled by mConnReceiver.
	   */
	  private void registerConnectivityReceivers() {
		  Logger.d("ab-engine","Registering Connectivity BroadcastReceiver ...",Logger.DEBUG_LOG);
		  this.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	  }
	  
	  /**
	   * mConnReceiver is set when it is declared, so this check always passes and the receiver is
	   * unregistered.
	   */
	  private void unRegisterConnectivityReceiver(){
	      if (mConnReceiver != null) {
	    	  Logger.d("ab-engine","UnRegistering Connectivity BroadcastReceiver ...",Logger.DEBUG_LOG);
	          this.unregisterReceiver(mConnReceiver);
	      }
	  }
	  
	  /**
	   * Unregisters the Wi-Fi events receiver when it was registered; the field itself is not
	   * cleared.
	   */
	  private void unRegisterWiFiEventsReceiver() {
		  if (wifiNetworkEventsReceiver!=null) {
			 Logger.d("ab-engine","UnRegistering WiFi Events BroadcastReceiver ...",Logger.DEBUG_LOG);
			 this.unregisterReceiver(wifiNetworkEventsReceiver); 
		  }
	  }
	  
	  /**
	   * The mobile state is read from ConnectivityManager on every connectivity change, not from
	   * the intent's extras.
	   */
	  private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
	    	  @Override
	    	  public void onReceive(Context context, Intent intent) {
	    		  Logger.i("ab-engine","BroadcastReceiver ---> Received Intent Action: " + intent.getAction(),Logger.DEBUG_LOG);
	    		  NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    		  if (netInfo != null) {
					// A connected mobile network sets the phase to NO_WIFI, so the pass below
					// evaluates scan results again.
					if ((netInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (netInfo.getState().equals(NetworkInfo.State.CONNECTED))) {						
	    				internalStatus = CONNECTIVITY_NO_WIFI;
	    				mobileState = MOBILE_CONNECTED;
	    			}
	    		  	if ((netInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (netInfo.getState().equals(NetworkInfo.State.DISCONNECTED))) {
	    		  		mobileState = MOBILE_DISCONNECTED;
	    		  	}
	    		  }
	    		  else {
	    			  // A device with no mobile network info reports MOBILE_UNKNOWN.
	    			  mobileState = MOBILE_UNKNOWN;
	    		  }
	    		  
	    		  // Runs for every connectivity change, whether it concerns Wi-Fi or mobile.
	    		  processState();
	    	  }
	  };

	  
	  private void startWiFiLogin(final CandidateNetworkDescriptor candidateNetwork) {
			Logger.d("ab-engine","ABConnectivityService startWiFiLogin --> candidateNetwork: " + candidateNetwork.getType(),Logger.DEBUG_LOG);
			// The candidate's type was set to its own SSID in evaluateCandidateNetworkList, so
			// this repeats the whitelist lookup on that SSID.
			if (ABDBManager.getInstance(mContext).isDradalorWiFiNetwork(candidateNetwork.getType())) {
			
				// Only one login runs at a time: wifiState becomes AUTHENTICATING before the
				// thread starts, so calls made during a login are skipped.
				if (wifiState != ABConnectivityService.WIFI_ENABLED_AUTHENTICATING) {
					Logger.d("ab-engine","ABConnectivityService startWiFiLogin --> START WIFI LOGIN wifiState = " + wifiState,Logger.DEBUG_LOG);
					wifiState = ABConnectivityService.WIFI_ENABLED_AUTHENTICATING;
					// The login runs on a new thread with the SSID, the context and 3. The
					// listener callbacks update the shared fields and call processState.
					new Thread (new DradalorLoginRunnable (candidateNetwork.getSsid(), mContext, 3, new LoginListener() {

						@Override
						public void onProcedureStarted() {
							Logger.d("ab-engine","ABConnectivityService ---> LoginListener:onProcedureStarted()",Logger.GENERAL_LOG);
							// The WIFI_LOGIN phase keeps checkAssociatingAssociatedNetwork from
							// disabling networks while the login associates.
							internalStatus = ABConnectivityService.CONNECTIVITY_STATUS_WIFI_LOGIN;
							wifiState = ABConnectivityService.WIFI_ENABLED_AUTHENTICATING;
							connectedNetwork = null;
							processState();
						}

						@Override
						public void onLoginSuccess(short http_status, int last_status) {
							Logger.d("ab-engine","ABConnectivityService ---> LoginListener:onLoginSuccess()",Logger.GENERAL_LOG);
							
							// Verifico la connessione Wi-Fi
							DradalorConnectitivyChecker checker = new DradalorConnectitivyChecker(mContext);
							// A reported success counts only when DradalorConnectitivyChecker
							// confirms connectivity. Otherwise the phase returns to NO_WIFI and
							// wifiState to disconnected, just as after a failure.
							if (checker.isConnectivityAvailable()) {
								internalStatus = ABConnectivityService.CONNECTIVITY_STATUS_WIFI;
								wifiState = ABConnectivityService.WIFI_ENABLED_AUTHENTICATED;
								connectedNetwork = candidateNetwork;
							}
							else {
								Logger.e("ab-engine","ABConnectivityService ---> LoginListener:onLoginSuccess() NO CONNECTIVITY DETECTED -> LOGIN ERROR",Logger.GENERAL_LOG);
								internalStatus = ABConnectivityService.CONNECTIVITY_NO_WIFI;
								wifiState = ABConnectivityService.WIFI_ENABLED_DISCONNECTED;
								connectedNetwork = null;
							}
							
							processState();
						}
	
						@Override
						public void onLoginError(int errorCode, String errorMessage) {
							Logger.e("ab-engine","ABConnectivityService ---> LoginListener:onLoginError()",Logger.GENERAL_LOG);
							// The phase returns to NO_WIFI and the session target is cleared.
							internalStatus = ABConnectivityService.CONNECTIVITY_NO_WIFI;
							connectedNetwork = null;
							
							processState();
						}
						
					}  ) ).start();
				}
				else {
					Logger.d("ab-engine","ABConnectivityService startWiFiLogin --> AVOID WIFI LOGIN ALREADY STARTED wifiState = " + wifiState,Logger.DEBUG_LOG);
				}
			}
		}

	  
	  /**
	   * Does nothing unless a whitelisted network was recorded by a successful login.
	   */
	  private void startWiFiLogout() {
			Logger.d("ab-engine","ABConnectivityService ---> startWiFiLogout()",Logger.GENERAL_LOG);
			if ((connectedNetwork != null) && ABDBManager.getInstance(mContext).isDradalorWiFiNetwork(connectedNetwork.getType())) {
				
				// The logout runs on a new thread with the recorded network, the context and 3.
				new Thread (new DradalorLogoutRunnable (connectedNetwork, mContext, 3, new LogoutListener() {

					@Override
					public void onProcedureStarted() {
						Logger.d("ab-engine","ABConnectivityService ---> LogoutListener:onProcedureStarted()",Logger.GENERAL_LOG);
					}

					@Override
					public void onLogoutSuccess() {
						Logger.d("ab-engine","ABConnectivityService ---> LogoutListener:onLogoutSuccess()",Logger.GENERAL_LOG);
						// Success and error leave the same state: session cleared, Wi-Fi marked
						// disconnected, saved networks restored and a new pass run.
						connectedNetwork = null;
						wifiState = ABConnectivityService.WIFI_ENABLED_DISCONNECTED;
						// Riaabilito le reti configurate
						reEnableConfiguredNetworks();
						processState();
					}

					@Override
					public void onLogoutError() {
						Logger.d("ab-engine","ABConnectivityService ---> LogoutListener:onLogoutError()",Logger.GENERAL_LOG);
						connectedNetwork = null;
						wifiState = ABConnectivityService.WIFI_ENABLED_DISCONNECTED;
						// Riaabilito le reti configurate
						reEnableConfiguredNetworks();
						processState();
					}
					
				} ) ).start();
			}
		}
	  
	  /**
	   * Keeps the scan results whose SSID is non-empty and whitelisted, in scan order, pairing
	   * each with its signal level. It returns an empty list, never null, when none match.
	   */
	  private ArrayList<CandidateNetworkDescriptor> evaluateCandidateNetworkList(List<ScanResult> networkList) {
		  
		  	ArrayList<CandidateNetworkDescriptor> candidateNetworks = new ArrayList<CandidateNetworkDescriptor>();
		  
			for (ScanResult scanResult : networkList) {
				SSIDDescriptor currentSSIDDescriptor = new SSIDDescriptor(scanResult.SSID);
				currentSSIDDescriptor.setBssid(scanResult.BSSID);
				
				if ((currentSSIDDescriptor.getSsid() != null) && (currentSSIDDescriptor.getSsid().length() > 0) ) {
					// Definisco il tipo di rete in base all'effettiva presenza o meno dell'ssid tra le whitlist
					if (ABDBManager.getInstance(mContext).isDradalorWiFiNetwork(currentSSIDDescriptor.getSsid())) {
						//Aggiungo il SSID trovato
						currentSSIDDescriptor.setType(currentSSIDDescriptor.getSsid());
						// The type is set to the SSID itself; the later whitelist checks in
						// startWiFiLogin and startWiFiLogout look up this type.
						candidateNetworks.add(new CandidateNetworkDescriptor(currentSSIDDescriptor, scanResult.level));
					}
				}
			}
			return candidateNetworks;
		}
	  

	/**
	 * Returns the candidate with the highest RSSI. For example, -60 and -45 give the -45 one. It
	 * returns null for a null or empty list, or when an exception is caught.
	 */
	private CandidateNetworkDescriptor localNetworkSelection(ArrayList<CandidateNetworkDescriptor> candidateNetworkList) {
		try {
			Logger.d("ab-engine","ABConnectivityService ---> Local Network Selection",Logger.DEBUG_LOG);
			if ((candidateNetworkList!=null)&&(candidateNetworkList.size() >0)) {
				// Sorts the caller's list in place. Collections.sort is stable, so among equal
				// RSSI values the earlier scan entry wins.
				Collections.sort(candidateNetworkList, new Comparator<CandidateNetworkDescriptor>() {
				    
					public int compare(CandidateNetworkDescriptor one, CandidateNetworkDescriptor other) {
				        if (one.getRssi() > other.getRssi() )
				            return -1;
				        if (one.getRssi() < other.getRssi() )
				            return 1;
				        else 
				            return 0;      
				    }

					});
				
				// Definisco la rete elencata con rssi piu elevato
				CandidateNetworkDescriptor selected =  candidateNetworkList.get(0);
				Logger.d("ab-engine","ABConnectivityService ---> Candidate Network: " + selected.getSsid() + "("+ selected.getRssi()+")",Logger.DEBUG_LOG);
				return selected;
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			Logger.e("ab-engine","ABConnectivityService ---> Error Detecting Candidate Network Locally: " + e.getLocalizedMessage(),Logger.GENERAL_LOG);
			return null;
		}
	}
	  
	  
	  /**
	   * The null check keeps the Wi-Fi receiver from being registered more than once.
	   */
	  private void registerWiFiEventsFilter() {  
		  if (wifiNetworkEventsReceiver == null) {
			  IntentFilter intentFilter = new IntentFilter();
		  		  
			  intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			  intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			  intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			  intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
 			  intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
		 
			  intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		  
			  wifiNetworkEventsReceiver = new WiFiNetworkChangesReceiver();
			  this.registerReceiver(wifiNetworkEventsReceiver, intentFilter);
		  }
	  }
	  
	  
	  /**
	   * Disables every saved Wi-Fi configuration so the system does not join one while the service
	   * steers toward a whitelisted network. saveConfiguration persists each change.
	   */
	  private void disableConfiguredNetworks() {
		  if (!isNetworkDisabled) {
			  Logger.d("ab-engine","ABConnectivityService: Disabling already configured networks ...",Logger.GENERAL_LOG);
			  try {
				  if (wm!=null)  {
					  List<WifiConfiguration> configNList = wm.getConfiguredNetworks();
					  if (configNList !=null) {
						  for (WifiConfiguration config: configNList) {
							  if (wm != null) {
								  wm.disableNetwork(config.networkId);
								  wm.saveConfiguration();
							  }
						  }
						  
					  }
				  		
					  // The flag is set whenever wm is present, even when the saved list is null,
					  // so a later re-enable still runs its radio toggle.
					  isNetworkDisabled = true;
					  wm.pingSupplicant();
				  }
			  }
			  catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
	  }
	  
	  /**
	   * Enables each saved network, then turns Wi-Fi off and on and reconnects. The toggle
	   * produces WIFI_STATE_CHANGED_ACTION broadcasts, disabled and then enabled, which run new
	   * passes through the receiver.
	   */
	  private void reEnableConfiguredNetworks() {
		  if (isNetworkDisabled) {
			  Logger.d("ab-engine","ABConnectivityService: Re-Enabling already configured networks ...",Logger.GENERAL_LOG);
			  try {
				  if (wm!=null)  {
					  List<WifiConfiguration> configNList = wm.getConfiguredNetworks();
					  if (configNList !=null) {
						  for (WifiConfiguration config: configNList) {
							  if (wm != null) {
								  // The false argument enables this network without disabling the
								  // others.
								  wm.enableNetwork(config.networkId, false);
								  
								  Logger.d("ab-engine","ABConnectivityService: reEnableConfiguredNetworks " + config.SSID,Logger.DEBUG_LOG);
								  
							  }
						  }
						  
					  }
					
					  // The flag is cleared before the radio toggle, so passes caused by the
					  // toggle can disable the networks again.
					  isNetworkDisabled = false;
					  
					  wm.setWifiEnabled(false);
					  wm.setWifiEnabled(true);
					  wm.reconnect();
					  
					  
					  wm.pingSupplicant();
				  }
			  }
			  catch (Exception e) {
				  e.printStackTrace();
			  }
		  }
		  
	  }

	/**
	 * Called on supplicant ASSOCIATING or ASSOCIATED. A non-whitelisted SSID sets the WIFI phase
	 * and leaves saved networks enabled. A whitelisted SSID outside the login and WIFI phases
	 * blocks saved networks.
	 */
	protected void checkAssociatingAssociatedNetwork() {

		if (wm!=null) {
			WifiInfo wi = wm.getConnectionInfo();
			// Empty SSIDs are ignored, including a quoted empty name: "\"\"" becomes empty once
			// the quotes are removed.
			if ((wi!=null)&&(wi.getSSID()!=null)&&(wi.getSSID().length() >0)&&(wi.getSSID().replace("\"", "").length()>0)) {
				Logger.d("ab-engine","ABConnectivityService ---> checkAssociatingAssociatedNetwork():Associating/Associated Network: " + wi.getSSID(),Logger.DEBUG_LOG);
				if (!ABDBManager.getInstance(mContext).isDradalorWiFiNetwork(wi.getSSID().replace("\"", ""))) {
					// Configo lo stato come connesso alla private network
					internalStatus = ABConnectivityService.CONNECTIVITY_STATUS_WIFI;
				} 
				
				// The phase set just above already exempts a non-whitelisted network from this
				// block.
				if ((!internalStatus.equals(ABConnectivityService.CONNECTIVITY_STATUS_WIFI_LOGIN)) && (!internalStatus.equals(ABConnectivityService.CONNECTIVITY_STATUS_WIFI))) {
					Logger.d("ab-engine","ABConnectivityService ---> checkAssociatingAssociatedNetwork():Disabling Networks ...",Logger.DEBUG_LOG);
					disableConfiguredNetworks();
				}
			}
		}
		
		
	}
	
	/**
	 * Builds the NEW_STATE bundle. Wi-Fi and mobile status are always included. The SSID is added
	 * only when authenticated or connected with a recorded network, and PRIVATE_NETWORK only when
	 * connected.
	 */
	private void broadcastConnectivityStateIntent() {
		Intent intent = new Intent(NEW_STATE);
		Bundle bundle = new Bundle();

		
		// prendo lo status wifi
		bundle.putString(CURRENT_WIFI_STATUS_EXTRA, wifiState);

		
		// connectedNetwork is set only by a successful login, so the SSID is published once
		// authentication is confirmed.
		if ((wifiState.equals(ABConnectivityService.WIFI_ENABLED_AUTHENTICATED)) && (connectedNetwork != null)) {
			bundle.putString(CURRENT_SSID_EXTRA, connectedNetwork.getSsid());
		}
		
		if (wifiState.equals(ABConnectivityService.WIFI_ENABLED_CONNECTED)) {
			// Dichiariamo se la connessione attiva e di tipo extrapi/privata
			bundle.putBoolean(PRIVATE_NETWORK, isPrivateNetworkConnected);
			// Popoliamo l'extra SSID
			if (connectedNetwork != null) {
				bundle.putString(CURRENT_SSID_EXTRA, connectedNetwork.getSsid());
			}
		}
	
		// prendo la rete mobile
		bundle.putString(CURRENT_MOBILE_STATUS_EXTRA, mobileState);
		
		
		// The bundle is copied into the intent as extras; receivers registered for NEW_STATE read
		// the keys defined at the top of the class.
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}
}
