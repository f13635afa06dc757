/*
 * Keeps one shared, static store of the region data served through DSServerRequests and tells
 * weakly held listeners on the main thread when any part of it changes. The store holds lift,
 * slope, weather and webcam arrays per region ID, ski circuits per circuit region ID, and a news
 * list. initialize() builds the server object, reads the inclusive region ID ranges, fills empty
 * slots and queues the first full fetch, so most entry points call it before anything else. Later
 * server callbacks re-read one region at a time through updateDataArray and updateSkiCircuit. The
 * same singleton starts and stops server updates as the app and the network change state, runs
 * logins, drives the Wi-Fi engine and its Caligoo connection state, maps lifts and slopes to map
 * shapes, moves the region camera, and sets up push and Marketing Cloud messaging. Nearly all
 * state sits in static fields that every caller shares.
 */
package de.jalmetix.ds.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.dradalor.airbi.ABConnectivityService;
import com.dradalor.airbi.ABEngine;
import com.dradalor.airbi.AccountManagementListener;
import com.dradalor.airbi.descriptors.UserAccount;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.salesforce.marketingcloud.InitializationStatus;
import com.salesforce.marketingcloud.MarketingCloudConfig;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.RegionMessageManager;
import com.salesforce.marketingcloud.messages.geofence.GeofenceMessageResponse;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions;
import com.salesforce.marketingcloud.notifications.NotificationManager;
import com.salesforce.marketingcloud.notifications.NotificationMessage;

import de.jalmetix.dssbase.R;
import de.jalmetix.external.QuickLinkFactory;
import de.jalmetix.interfaces.IApplicationStateCallback;
import de.jalmetix.interfaces.IConnectionChangeListener;
import de.jalmetix.main.RMActivity;
import de.jalmetix.scarpedAPI.BaseServerRequests;
import de.jalmetix.scarpedAPI.DSJsonUpdatesCallback;
import de.jalmetix.scarpedAPI.DSLift;
import de.jalmetix.scarpedAPI.DSNewsArray;
import de.jalmetix.scarpedAPI.DSNewsItem;
import de.jalmetix.scarpedAPI.DSOpenState;
import de.jalmetix.scarpedAPI.DSPushNotification;
import de.jalmetix.scarpedAPI.DSPushNotificationCallback;
import de.jalmetix.scarpedAPI.DSRegionLiftsDataArray;
import de.jalmetix.scarpedAPI.DSRegionWeatherDataArray;
import de.jalmetix.scarpedAPI.DSRegionWebcamDataArray;
import de.jalmetix.scarpedAPI.DSServerRequests;
import de.jalmetix.scarpedAPI.DSSkiCircuit;
import de.jalmetix.scarpedAPI.DSSkiCircuitArray;
import de.jalmetix.scarpedAPI.DSSlope;
import de.jalmetix.scarpedAPI.DSWebcamsArray;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.BackgroundBitmapDrawable;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.RMNetworkReceiver;
import de.jalmetix.utils.RegistrationIntentService;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.XLContentUtils;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Only one instance is ever built, through getInstance(). That instance is the object registered
 * for account, application-state and connection callbacks; every other member of the class is
 * static.
 */
public class DSUtils implements AccountManagementListener, IApplicationStateCallback, IConnectionChangeListener {
    private static final String TAG = DSUtils.class.getName();
    private static GeodCoordDouble mCurrentUserPos;
    private static TrackManagerAPI trackManagerAPI;
    private static DynamicRegionsAPI dynamicRegionsAPI;
    private static ShapeDatabaseAPI shapeDatabaseAPI;
    private static ShapeLayerAPI shapeLayerAPI;
    private static NavigationAPI navigationAPI;

    public enum DSCategory {
        /**
         * Fixed integer codes for the three data kinds, returned by getCode(): 0 for lifts, 1 for
         * weather and 2 for webcams.
         */
        Lifts(0), Weather(1), Webcams(2);
        private int code;

        private DSCategory(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * initialize() registers this callback with the server object only when Google Play services
     * are not available, so server-delivered pushes are used in place of GCM.
     */
    static PushNotificationUpdates sPushNotificationUpdates = new PushNotificationUpdates();

    private static class PushNotificationUpdates extends DSPushNotificationCallback {
        public PushNotificationUpdates() {
            super();
        }

        @Override
        public void onPushNotificationReceived(DSPushNotification notification) {
            // Message and link are picked by the default locale's language code, such as "de" or
            // "en", so the notification follows the device language at the moment it arrives.
            String language = Locale.getDefault().getLanguage();
            Notification n = getNotification(notification.getMessage(language), notification.getLink(language));
            android.app.NotificationManager nm = (android.app.NotificationManager) ScarpedApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            int id;
            int index;
            // The last used ID is kept in preferences so that IDs cycle through a block of
            // notificationId_pushNotificationCount slots starting at
            // notificationId_pushNotification. Once the block is full, a new push reuses the
            // oldest ID and replaces that notification. With base B and a count of 5, a stored B+4
            // gives (4 + 1) % 5 = 0, so the next ID is B again.
            index = prefs.getInt("LAST_PUSHNOTIFICATION_ID", PreferenceKeys.PushNotificationLastIdDefaultValue);
            index = (index - PreferenceKeys.notificationId_pushNotification + 1) % PreferenceKeys.notificationId_pushNotificationCount;
            id = PreferenceKeys.notificationId_pushNotification + index;
            nm.notify(id, n);
            // The ID is saved only after notify(), so the next push continues from the slot that
            // was actually used.
            prefs.edit().putInt("LAST_PUSHNOTIFICATION_ID", id).apply();
        }
    }

    /**
     * Adds one extra login path and login tracking on top of the shared server-request callbacks
     * it extends.
     */
    private static class DSServerRequestUpdates extends XLContentUtils.ServerRequestUpdates {
        private String mMail;

        public DSServerRequestUpdates(BaseServerRequests reqApi) {
            super(reqApi);
        }

        public void loginAsMyDolomitiUser(String mail) {
            // The inherited accountProcessRunning flag turns a second call into a no-op while any
            // account request is in flight. The flag is set before the asynchronous call, and the
            // mail is kept only for the tracking event in onLoginResult.
            if (accountProcessRunning)
                return;
            accountProcessRunning = true;
            mMail = mail;
            DSCsr.loginAsMyDolomitiUserAsync(this, mail);
        }

        @Override
        public void onLoginResult(LoginResult result) {
            // The tracking event carries the name of the login result and the mail's hashCode
            // widened to long, not the address itself. When no mail was stored it sends 0. The
            // inherited handler then does the shared result handling.
            scarpedApp.TrackEvent("Login",
                    result.name(),
                    Long.valueOf(mMail != null ? mMail.hashCode() : 0)); // value parameter
            super.onLoginResult(result);
        }
    }

    private static class DSJsonUpdates extends DSJsonUpdatesCallback {
        /**
         * Bound to the application's main looper, so anything posted here runs on the UI thread
         * whichever thread the server callback arrived on.
         */
        private Handler uiHandler = new Handler(ScarpedApp.getInstance().getMainLooper());

        /**
         * Weak references let a registered screen be garbage collected without unregistering.
         * References that have been cleared are purged the next time callUpdateListeners runs.
         */
        private final ArrayList<WeakReference<IDSJsonUpdatesCallback>> mListeners = new ArrayList<>();

        public void registerDSJsonUpdatesListener(IDSJsonUpdatesCallback callback) {
            // findInWeakRefArray returns -1 when the callback is not yet held, so registering the
            // same callback twice keeps a single entry.
            if (CommonUtils.findInWeakRefArray(callback, mListeners) == -1)
                mListeners.add(new WeakReference<IDSJsonUpdatesCallback>(callback));
        }

        public void unregisterDSJsonUpdatesListener(IDSJsonUpdatesCallback callback) {
            // Unregistering a callback that was never registered finds index -1 and changes
            // nothing.
            int index = CommonUtils.findInWeakRefArray(callback, mListeners);
            if (index >= 0)
                mListeners.remove(index);
        }

        @Override
        public void onNewsUpdates() {
            updateNewsArray();
        }

        @Override
        public void onLiftUpdates(int regionId) {
            // Lift and slope refreshes get their listener call from inside updateDataArray, which
            // notifies once the new data has been stored.
            updateDataArray(DSServerRequests.getLiftBaseFilter(), regionId);
        }

        @Override
        public void onSlopeUpdates(int regionId) {
            updateDataArray(DSServerRequests.getSlopeBaseFilter(), regionId);
        }

        @Override
        public void onWebcamUpdates(int regionId) {
            updateDataArray(DSServerRequests.getWebcamsFilter(), regionId);
            callUpdateListeners(DSServerRequests.getWebcamsFilter(), regionId);
        }

        @Override
        public void onWeatherUpdates(int regionId) {
            updateDataArray(DSServerRequests.getWeatherFilter(), regionId);
            callUpdateListeners(DSServerRequests.getWeatherFilter(), regionId);
        }

        @Override
        public void onSkiCircuitsUpdates(int regionId) {
            // updateSkiCircuit only stores data and sends no notification. The listener call is
            // therefore posted to the same main-thread queue behind the storing task, so listeners
            // see the new circuit array when they are told.
            updateSkiCircuit(regionId);
            final int circuitRegionId = regionId;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callUpdateListeners(DSServerRequests.getSkiCircuitsFilter(), circuitRegionId);
                }
            });
        }

        /**
         * Every region slot still empty gets an empty array, so the getters return an empty array
         * rather than null until the first download finishes. Slope slots are not pre-filled here.
         * The ranges are inclusive: with min 1 and max 3, slots 1, 2 and 3 are filled.
         */
        public void fetchUpdates() {
            int dataRegion;

            for (dataRegion = mMinRegionID; dataRegion <= mMaxRegionID; dataRegion++) {
                if (mLiftsDataArrays.get(dataRegion) == null)
                    mLiftsDataArrays.put(dataRegion, new DSRegionLiftsDataArray());
                if (mWeatherDataArrays.get(dataRegion) == null)
                    mWeatherDataArrays.put(dataRegion, new DSRegionWeatherDataArray());
                if (mWebcamsDataArrays.get(dataRegion) == null)
                    mWebcamsDataArrays.put(dataRegion, new DSRegionWebcamDataArray());
            }

            for (dataRegion = mMinCircuitRegionID; dataRegion <= mMaxCircuitRegionID; dataRegion++)
                if (mSkiCircuitsArrays.get(dataRegion) == null)
                    mSkiCircuitsArrays.put(dataRegion, new DSSkiCircuitArray());

            // The background thread is started on first use only. isAlive() keeps a running
            // HandlerThread from being started twice, which Java rejects with
            // IllegalThreadStateException.
            if (!handlerThread.isAlive())
                handlerThread.start();
            new Handler(handlerThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The background task only walks the region ranges. Each update method posts
                    // its own work to the main looper, so the data reads themselves run on the
                    // main thread in this order: weather, lifts, slopes, webcams, circuits, news.
                    updateDataArrays(DSServerRequests.getWeatherFilter());
                    updateDataArrays(DSServerRequests.getLiftBaseFilter());
                    updateDataArrays(DSServerRequests.getSlopeBaseFilter());
                    updateDataArrays(DSServerRequests.getWebcamsFilter());
                    updateSkiCircuits();
                    updateNewsArray();
                }
            });
        }

        public void callUpdateListeners(final String filter, final int regionID) {
            // The task is posted at the front of the main queue, so listeners hear about a change
            // ahead of other pending UI work. A filter that matches none of the branches reaches
            // no listener, but still lets cleared references be purged.
            uiHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // Cleared references are collected here and removed after the loop, because
                    // removing from mListeners while iterating over it would throw
                    // ConcurrentModificationException.
                    ArrayList<WeakReference<IDSJsonUpdatesCallback>> toBeRemoved = new ArrayList<>();
                    for (WeakReference<IDSJsonUpdatesCallback> listenerRef : mListeners) {
                        IDSJsonUpdatesCallback listener = listenerRef.get();
                        if (listener != null) {
                            // News has no region; updateNewsArray passes 0 as the region ID, and
                            // it is not forwarded.
                            if (filter.equals(DSServerRequests.getNewsFilter()))
                                listener.OnNewsUpdates();
                            else if (filter.equals(DSServerRequests.getLiftBaseFilter()))
                                listener.OnLiftsUpdates(regionID);
                            else if (filter.equals(DSServerRequests.getSlopeBaseFilter()))
                                listener.OnSlopesUpdates(regionID);
                            else if (filter.equals(DSServerRequests.getWeatherFilter()))
                                listener.OnWeatherUpdates(regionID);
                            else if (filter.equals(DSServerRequests.getWebcamsFilter()))
                                listener.OnWebcamsUpdates(regionID);
                            else if (filter.equals(DSServerRequests.getSkiCircuitsFilter()))
                                listener.OnSkiCircuitsUpdates(regionID);
                        } else {
                            toBeRemoved.add(listenerRef);
                        }
                    }
                    mListeners.removeAll(toBeRemoved);
                }
            });
        }
    }

    /**
     * Snapshot of either the Wi-Fi engine's last reported status or the last account error. Both
     * the listener and getsLastCaligooConnectionState receive copies, never the stored object.
     */
    public static class CaligooConnectionState {
        public String wifiStatus;
        public String mobileStatus;
        public String currentSSID;
        public boolean isPrivateNetworkConnected;
        public String accountCreationError;

        public CaligooConnectionState() {
            // Just set default values
        }

        /**
         * Field-by-field copy. The strings are shared, which is harmless because Java strings are
         * immutable.
         */
        public CaligooConnectionState(CaligooConnectionState obj) {
            this.accountCreationError = obj.accountCreationError;
            this.wifiStatus = obj.wifiStatus;
            this.mobileStatus = obj.mobileStatus;
            this.currentSSID = obj.currentSSID;
            this.isPrivateNetworkConnected = obj.isPrivateNetworkConnected;
        }
    }

    /**
     * Replaced as a whole on every update rather than edited in place, so a copy handed out
     * earlier never changes afterwards.
     */
    private static CaligooConnectionState sLastCaligooConnectionState = new CaligooConnectionState();
    /**
     * Only one listener slot exists; registering another listener replaces the previous one.
     */
    private static CaligooConnectionStateListener sCaligooConnectionStateListener = null;

    protected static void callCaligooConnectionStateListener() {
        // The listener gets a fresh copy, so it cannot change the stored state. With no listener
        // registered, the update is still kept for getsLastCaligooConnectionState.
        if (sCaligooConnectionStateListener != null) {
            sCaligooConnectionStateListener.onCaligooConnectionStateChanged(new CaligooConnectionState(sLastCaligooConnectionState));
        }
    }

    protected static void updateCaligooConnectionState(String accountCreationError) {
        // An account error replaces the whole state. The Wi-Fi, mobile and SSID fields then read
        // null and the private-network flag reads false until the next status broadcast.
        sLastCaligooConnectionState = new CaligooConnectionState();
        sLastCaligooConnectionState.accountCreationError = accountCreationError;
    }

    protected static void updateCaligooConnectionState(String wifiStatus, String mobileStatus,
                                                       String currentSSID, boolean isPrivateNetworkConnected) {
        // A status broadcast likewise starts from a blank state, which clears any earlier account
        // error.
        sLastCaligooConnectionState = new CaligooConnectionState();
        sLastCaligooConnectionState.wifiStatus = wifiStatus;
        sLastCaligooConnectionState.mobileStatus = mobileStatus;
        sLastCaligooConnectionState.currentSSID = currentSSID;
        sLastCaligooConnectionState.isPrivateNetworkConnected = isPrivateNetworkConnected;
        Log.e(TAG, String.format("%s, %s, %s, %b", wifiStatus, mobileStatus, currentSSID, isPrivateNetworkConnected));

    }

    /**
     * Captured once, when the class is loaded, and used by most static methods.
     */
    private static ScarpedApp scarpedApp = ScarpedApp.getInstance();
    private static SharedPreferences prefs;
    private static ABEngine sABEngine;
    private static DSUtils instance;

    /**
     * Kept so that finalize() can unregister the same receiver object.
     */
    private GeneralReceiver bcrec = null;
    /**
     * Persisted under CALIGOO_UNIQUE_CODE and passed to the Wi-Fi engine each time startWiFi
     * starts it.
     */
    private String uniqueCode;

    /**
     * Guards the one-time setup block in initialize().
     */
    private static boolean mInitialized = false;
    private static DSServerRequests DSCsr;
    private static DSServerRequestUpdates sServerRequestUpdates;

    /**
     * Icon resource ID caches, filled lazily in slot order by getWeatherIconResId and
     * getLiftTypeIconResId.
     */
    private static ArrayList<Integer> mWeatherIconResIds = new ArrayList<>();
    private static ArrayList<Integer> mLargeWeatherIconResIds = new ArrayList<>();
    private static ArrayList<Integer> mLiftIconResIds = new ArrayList<>();
    private static DSNewsArray mNewsArray = new DSNewsArray();
    /**
     * Serialises data reads and array stores in the update methods, so two refreshes cannot
     * interleave their writes.
     */
    private static Object mUpdatingMutex = new Object();
    /**
     * Per-region stores keyed by region ID. Values are typed as Object and cast in the getters to
     * the array type of their kind.
     */
    private static SparseArray<Object> mWeatherDataArrays = new SparseArray<>();
    private static SparseArray<Object> mLiftsDataArrays = new SparseArray<>();
    private static SparseArray<Object> mSlopesDataArrays = new SparseArray<>();
    private static SparseArray<Object> mWebcamsDataArrays = new SparseArray<>();
    private static SparseArray<Object> mSkiCircuitsArrays = new SparseArray<>();
    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer, Long> mRegionIdToIndexMap = new HashMap<>();
    /**
     * Lift and slope database IDs mapped to shape IDs. Each map is rebuilt whenever the active map
     * region changes.
     */
    private static HashMap<Integer, BigInteger> mLiftDatabaseId2ShapeId = new HashMap<>();
    private static HashMap<Integer, BigInteger> mSlopeDatabaseId2ShapeId = new HashMap<>();
    /**
     * Region index each shape map was built for. Starting at the invalid index forces a build on
     * first use.
     */
    private static long mCurrentRegionLifts = DynamicRegionsAPI.getInvalidRegionIndex();
    private static long mCurrentRegionSlopes = DynamicRegionsAPI.getInvalidRegionIndex();
    /**
     * Inclusive ID ranges, read from the server object in initialize().
     */
    private static int mMinRegionID;
    private static int mMaxRegionID;
    /**
     * Current selections, restored from preferences by updateCurrentRegionID. A circuit region of
     * -1 is how setCurrentRegionID marks that no circuit region is chosen.
     */
    private static int mCurrentRegionID;
    private static int mMinCircuitRegionID;
    private static int mMaxCircuitRegionID;
    private static int mCurrentCircuitRegionID;
    private static DSJsonUpdates mDSUpdates = new DSJsonUpdates();
    /**
     * Used only by fetchUpdates, which starts it on first use.
     */
    private static HandlerThread handlerThread = new HandlerThread("DSUtilsBackgroundThread");
    /**
     * Set in initialize(); region background images are read from this folder.
     */
    private static String imagesDir;

    public static final String ShapeClassSlope = "slope";
    public static final String ShapeClassLift = "lift";

    /**
     * Caches images both in memory and on disk, for news images and region backgrounds.
     */
    private static final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    /**
     * Region index mapped to the hashCode of the view most recently asked to show that region's
     * background.
     */
    private static HashMap<Long, Integer> regionToViewMap = new HashMap<>();


    @Override
    public void onAccountUpdated(UserAccount userAccount) {

    }

    @Override
    public void onApplicationEnteredForeground() {
        // Updates resume on return to the foreground unless the network receiver reports a
        // disconnect.
        if (!(RMNetworkReceiver.getInstance().getCurrentState().equals(RMNetworkReceiver.STATE.DISCONNECTED))) {
            DSCsr.startUpdates();
        }

    }

    @Override
    public void onApplicationEnteredBackground() {
        DSCsr.stopUpdates();
    }

    @Override
    public void onMobileConnected() {
        // A regained connection restarts updates only while the app is in the foreground, so a
        // backgrounded app stays stopped until onApplicationEnteredForeground.
        if (ScarpedApp.isApplicationInForeground())
            DSCsr.startUpdates();
    }

    @Override
    public void onWiFiConnected() {
        if (ScarpedApp.isApplicationInForeground())
            DSCsr.startUpdates();
    }

    @Override
    public void onDisconnected() {
        DSCsr.stopUpdates();
    }

    /**
     * Searches every region, webcam set and webcam in order and returns a view intent for the
     * first match, addressed by region ID, set index and webcam index. Regions without data are
     * skipped, and null comes back when nothing matches.
     */
    public static Intent getWebcamIntent(String url) {
        int region, cset, c;
        DSRegionWebcamDataArray regionData;
        DSWebcamsArray cdata;

        for (region = mMinRegionID; region <= mMaxRegionID; region++) {
            regionData = getRegionWebcamData(region);
            if (regionData == null)
                continue;
            for (cset = 0; cset < regionData.size(); cset++) {
                cdata = regionData.get(cset).getWebcams();
                for (c = 0; c < cdata.size(); c++) {
                    // Only the stored URL is trimmed, so the argument must already be free of
                    // surrounding spaces to match.
                    if (cdata.get(c).getUrl().trim().equals(url))
                        return QuickLinkFactory.generateWebcamViewIntent(region, cset, c);
                }
            }
        }
        return null;
    }

    /**
     * This class receives broadcast notifications about wifi connection status
     */
    private class GeneralReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle;
            // Reacts only to the Wi-Fi engine's state broadcast. A broadcast without extras is
            // ignored, and a missing private-network extra reads as false through
            // Bundle.getBoolean.
            if (intent.getAction().equals("com.dradalor.airbi.NEW_STATE")) {
                bundle = intent.getExtras();
                if (bundle != null) {
                    DSUtils.updateCaligooConnectionState(
                            bundle.getString(ABConnectivityService.CURRENT_WIFI_STATUS_EXTRA),
                            bundle.getString(ABConnectivityService.CURRENT_MOBILE_STATUS_EXTRA),
                            bundle.getString(ABConnectivityService.CURRENT_SSID_EXTRA),
                            bundle.getBoolean(ABConnectivityService.PRIVATE_NETWORK));
                    DSUtils.callCaligooConnectionStateListener();
                }
            }

        }

    }

    private static void initializeRequestCallbacks() {
        // Needs DSCsr to exist, so it runs after the server object has been created; it creates
        // the callback object only once.
        if (sServerRequestUpdates == null)
            sServerRequestUpdates = new DSServerRequestUpdates(DSCsr);
    }

    /**
     * Builds 17 letters from a to z with java.util.Random. It is used only when the platform
     * returns no ANDROID_ID.
     */
    public String generateRandomString() {
        Log.d(TAG, "generateRandomString()");
        char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 17; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    public String retrieveUniqueCode() {
        Log.d(TAG, "retrieveUniqueCode()");
        // The result is stored in preferences by the constructor, so the chosen code stays stable
        // across restarts.
        String uniqueCode = Settings.Secure.getString(ScarpedApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uniqueCode == null)
            return generateRandomString();
        else
            return uniqueCode;
    }

    public static DSUtils getInstance() {
        // Lazy singleton. The first call runs the constructor, which registers the receiver and
        // loads preferences.
        if (instance == null) {
            instance = new DSUtils();
        }
        return instance;
    }

    private DSUtils() {
        // The static instance is set before any registration, so the listeners registered below
        // already point at it.
        DSUtils.instance = this;

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.dradalor.airbi.NEW_STATE");
        // Registered on the application context with the receiver kept in bcrec.
        ScarpedApp.getInstance().registerReceiver((bcrec = new GeneralReceiver()), filter);

        // The static prefs field is set only here. Code that reads prefs therefore needs the
        // singleton to exist, which initialize() guarantees through getInstance().
        prefs = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getInstance());
        uniqueCode = prefs.getString("CALIGOO_UNIQUE_CODE", null);
        if (uniqueCode == null) {
            uniqueCode = retrieveUniqueCode();
            // commit() writes synchronously, so the code is on disk before the constructor
            // returns.
            prefs.edit().putString("CALIGOO_UNIQUE_CODE", uniqueCode).commit();
        }
        ScarpedApp.registerConnectionChangeListener(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (bcrec != null)
            ScarpedApp.getInstance().unregisterReceiver(bcrec);
    }

    public static void login(String username, String password) {
        // The actively-logged-out flag is cleared before the connectivity check, so even an
        // attempt made offline clears it. sServerRequestUpdates is created by initialize(), which
        // must have run before this.
        prefs.edit().putBoolean("ACTIVELY_LOGGED_OUT", false).apply();

        if (!scarpedApp.isConnectionEstablished(false)) {
            XLContentUtils.presentMessageOnMainThread(scarpedApp.getString(R.string.cant_perform_action_while_offline), true);
            return;
        }

        sServerRequestUpdates.login(username, password);
    }

    public static void loginViaFacebook(String authCode) {
        // Same order as login: clear the logged-out flag, refuse with a message when offline, then
        // delegate.
        prefs.edit().putBoolean("ACTIVELY_LOGGED_OUT", false).apply();

        if (!scarpedApp.isConnectionEstablished(false)) {
            XLContentUtils.presentMessageOnMainThread(scarpedApp.getString(R.string.cant_perform_action_while_offline), true);
            return;
        }

        sServerRequestUpdates.loginViaFacebook(authCode);
    }

    public static void loginAsMyDolomitiUser(String mail) {
        // Same order as login, ending in the inner class's guarded login, which ignores the call
        // while another account request runs.
        prefs.edit().putBoolean("ACTIVELY_LOGGED_OUT", false).apply();

        if (!scarpedApp.isConnectionEstablished(false)) {
            XLContentUtils.presentMessageOnMainThread(scarpedApp.getString(R.string.cant_perform_action_while_offline), true);
            return;
        }
        sServerRequestUpdates.loginAsMyDolomitiUser(mail);
    }

    public static boolean loggedIn() {
        // Runs initialize() first so DSCsr exists. Only the LoggedIn state counts; every other
        // LoggedInState returns false.
        initialize();

        return DSCsr.loggedIn().equals(LoggedInState.LoggedIn);
    }

    public static void logout() {
        // Server-side logout first, then the shared content logout.
        sServerRequestUpdates.logout();
        XLContentUtils.logout(true);
    }

    public static boolean accountProcessRunning() {
        // Reads false before initialize() has created the callback object, rather than failing.
        return sServerRequestUpdates != null && sServerRequestUpdates.accountProcessRunning();
    }

    /**
     * Synchronized, so concurrent first calls run the setup block only once.
     */
    public static synchronized void initialize() {
        if (!mInitialized) {
            // The flag is set at the start of the block, so nested calls made during setup, such
            // as getInstance, or later calls from setGcmRegistrationToken on another thread, skip
            // the block.
            mInitialized = true;

            // The server object is created for the device language at this moment; a later locale
            // change does not recreate it.
            DSCsr = scarpedApp.getScarpedApp().getServerCommunicationAPI().createDSServerRequests(Locale.getDefault().getLanguage());

            imagesDir = scarpedApp.getScarpedApp().getPersistentsPath() + "/images/";

            // Builds the singleton here, which loads prefs; the preference checks just below
            // depend on it.
            getInstance();
            // Without Google Play services, pushes arrive through the server object's callback.
            // With them, GCM is used: the registration service runs when no token has yet been
            // sent to the server, and otherwise the existing token is fetched again.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(scarpedApp) != ConnectionResult.SUCCESS) {
                Log.e(TAG, "Registering PushNotificationCallback: " + (sPushNotificationUpdates == null ? "null" : sPushNotificationUpdates.toString()));
                DSCsr.registerPushNotificationCallback(sPushNotificationUpdates);
            } else {
                if (!prefs.getBoolean("GCM_SENT_TOKEN_TO_SERVER", false)) {
                    // Start IntentService to register this application with GCM.

                    Intent intent = new Intent(ScarpedApp.getInstance(), RegistrationIntentService.class);
                    scarpedApp.startService(intent);
                } else {
                    // The token is fetched on a background thread because InstanceID.getToken
                    // performs network I/O and must not run on the main thread.
                    CommonUtils.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            InstanceID instanceID = InstanceID.getInstance(ScarpedApp.getInstance());
                            String token = null;
                            try {
                                token = instanceID.getToken(ScarpedApp.getInstance().getString(R.string.gcmSenderID),
                                        "GCM", null);
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                e.printStackTrace();
                            }
                            // Both a thrown exception and a null result leave the token null, and
                            // either case falls back to the registration service.
                            if (token == null) {
                                Intent intent = new Intent(ScarpedApp.getInstance(), RegistrationIntentService.class);
                                scarpedApp.startService(intent);
                            } else
                                setGcmRegistrationToken(token);
                        }
                    });
                }
            }

            initializeRequestCallbacks();
            trackManagerAPI = scarpedApp.getScarpedApp().getTrackManagerAPI();
            dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
            shapeDatabaseAPI = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
            shapeLayerAPI = scarpedApp.getScarpedApp().getShapeLayerAPI();
            navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();

            // The update callback is attached before the ranges are read, so server updates
            // arriving from now on reach mDSUpdates.
            DSCsr.addJsonUpdatesCallback(mDSUpdates);

            // The ranges must be known before fetchUpdates and updateCurrentRegionID, since both
            // loop over or check against them.
            mMinRegionID = DSCsr.getMinRegionID();
            mMaxRegionID = DSCsr.getMaxRegionID();
            mMinCircuitRegionID = DSCsr.getMinCircuitRegionID();
            mMaxCircuitRegionID = DSCsr.getMaxCircuitRegionID();

            // A fetch is queued only when all four pre-filled stores are empty, meaning this is
            // the first setup in the process.
            if (mWeatherDataArrays.size() == 0 && mLiftsDataArrays.size() == 0
                    && mWebcamsDataArrays.size() == 0 && mSkiCircuitsArrays.size() == 0)
                mDSUpdates.fetchUpdates();

            // The singleton is registered for app-state and network callbacks only after DSCsr
            // exists, because those callbacks call into it.
            ScarpedApp.registerApplicationStateListener(instance);
            RMNetworkReceiver.getInstance().registerConnectionChangeListener(instance);
            updateCurrentRegionID();
        }

        // initialize the wifi engine if necessary...
        if (sABEngine == null) {
            try {
                // This runs on every initialize() call until an engine is obtained. sABEngine is
                // assigned before init(), so a RuntimeException from init() is printed and the
                // engine kept, while one from getInstance leaves it null for a retry.
                sABEngine = ABEngine.getInstance(ScarpedApp.getInstance());
                sABEngine.init();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
    }

    public static CaligooConnectionState getsLastCaligooConnectionState() {
        return new CaligooConnectionState(sLastCaligooConnectionState); // don't bypass the protect status by returning the internal variable
    }

    public static void registerCaligooConnectionStateListener(
            CaligooConnectionStateListener listener) {
        // initialize() guarantees that instance is non-null. The field is static, so only one
        // listener is held at a time; a different listener replaces the old one with an error log.
        initialize();
        if (instance.sCaligooConnectionStateListener != null && instance.sCaligooConnectionStateListener != listener) {
            Log.e(TAG, "Registering a second CaligooConnectionStateListener. Registration of the previous one will be lost!");
        }
        instance.sCaligooConnectionStateListener = listener;
    }

    public static void unregisterCaligooConnectionStateListener(
            CaligooConnectionStateListener listener) {
        initialize();
        // The slot is cleared only for the listener currently held; any other listener leaves it
        // unchanged and is logged.
        if (instance.sCaligooConnectionStateListener != listener) {
            Log.e(TAG, "Trying to unregistering a non-registred listener!");
        } else {
            instance.sCaligooConnectionStateListener = null;
        }
    }

    public static int getRegionCount() {
        // The range is inclusive: with min 1 and max 12 there are 12 regions.
        return mMaxRegionID - mMinRegionID + 1;
    }

    public static int getSkiCircuitCount() {
        return mMaxCircuitRegionID - mMinCircuitRegionID + 1;
    }

    public static void registerDSJsonUpdatesListener(IDSJsonUpdatesCallback callback) {
        mDSUpdates.registerDSJsonUpdatesListener(callback);
    }

    public static void unregisterDSJsonUpdatesListener(IDSJsonUpdatesCallback callback) {
        mDSUpdates.unregisterDSJsonUpdatesListener(callback);
    }

    @Override
    public void onAccountCreated(UserAccount userAccount) {
        // A null account is ignored. Wi-Fi is started only if the engine accepts the credentials,
        // which include the account's unique code.
        if (userAccount != null) {
            Log.d(TAG, "onAccountCreated success");
            if (sABEngine.saveUserCredential(userAccount.getUsername(), userAccount.getPassword(), userAccount.getUnique_code())) {
                startWiFi();
            }
        }

    }

    @Override
    public void onAccountRetrieved(UserAccount userAccount) {
        // Same handling as onAccountCreated for an account fetched from the server.
        if (userAccount != null) {
            Log.d(TAG, "onAccountRetrieved success");
            if (sABEngine.saveUserCredential(userAccount.getUsername(), userAccount.getPassword(), userAccount.getUnique_code())) {
                startWiFi();
            }
        }
    }

    @Override
    public void onAccountError(int errorCode, String message) {
        // For example, code 403 with message "denied" becomes "[403] denied". It is stored as the
        // only content of the state and sent to the listener.
        String errorMessage = "[" + errorCode + "] " + message;
        Log.e(TAG, errorMessage);
        updateCaligooConnectionState(errorMessage);
        callCaligooConnectionStateListener();
    }

    public static void startWiFiAuto() {
        // The preference defaults to true, so Wi-Fi starts automatically unless the user switched
        // it off.
        if (prefs.getBoolean("ALWAYS_CONNECT_TO_DSS_WIFI", true)) {
            startWiFi();
        }
    }

    public static void startWiFi() {
        // initialize() ensures the engine and the singleton's unique code exist. The service is
        // started only when the engine is not already running.
        initialize();
        if (!sABEngine.isEngineRunning()) {
            sABEngine.startABWiFiService(instance.uniqueCode, null, null);
        }
    }

    public static void stopWiFi() {
        // Expects sABEngine to have been set by an earlier initialize() call.
        if (sABEngine.isEngineRunning()) {
            sABEngine.stopABConnectivityService();
        }
    }

    private static void updateNewsArray() {
        // The new array replaces the old one on the main thread, and listeners are told only after
        // the swap.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (mNewsArray) {
                    mNewsArray = DSCsr.getNews();
                }
                mDSUpdates.callUpdateListeners(DSServerRequests.getNewsFilter(), 0);
            }
        });
    }

    public static long getNewsCount() {
        // Reads the size of whichever array is current.
        synchronized (mNewsArray) {
            return mNewsArray.size();
        }
    }

    public static DSNewsItem getNews(int index) {
        synchronized (mNewsArray) {
            // Returns null for an index at or beyond the current size.
            if (index < mNewsArray.size())
                return mNewsArray.get(index);

            return null;
        }
    }

    public static void setNewsImage(DSNewsItem newsItem, ImageView image) {
        // The image is loaded by URL through the shared loader, with memory and disk caching.
        CommonUtils.getImageLoader().displayImage(newsItem.getImageURL(), image, displayImageOptions);
    }

    @SuppressWarnings("deprecation")
    public static void setSkiCircuitIcon(View circuitColorView, TextView text, String color, String abbr) {
        // The view's layout width is converted to dp. A width under 1 dp, for example one that is
        // not yet a fixed size, or an empty abbreviation leaves the view unchanged.
        final float viewWidthDp = CommonUtils.convertPixelsToDp(circuitColorView.getLayoutParams().width);

        if (viewWidthDp < 1 || abbr.length() == 0)
            return;

        Resources res = scarpedApp.getResources();
        // draw the background
        Bitmap background = Utils.getRoundedRectBitmap((int) viewWidthDp, (int) (viewWidthDp * 0.2), res.getColor(res.getIdentifier("ds_circuit_" + color, "color", scarpedApp.getPackageName())));
        circuitColorView.setBackgroundDrawable(new BitmapDrawable(background));
        // Only the first letter is shown, in upper case: the abbreviation "sel" shows "S".
        text.setText(abbr.toUpperCase().substring(0, 1));

    }

    public static String getSkiCircuitLayerName(int region, int circuitIndex) {
        // The circuits for the region must already be loaded. The layer key is the circuit's
        // colour key with a "ds_" prefix.
        DSSkiCircuit skiCircuit = getSkiCircuits(region).get(circuitIndex);
        return shapeLayerAPI.mapKeyToShapeLayer("ds_" + skiCircuit.getColorKey());
    }

    private static long updateLiftShapeIdMappings() {
        int dbId;
        ShapeObject shapeObject;
        ShapeIDArray shapeIDArray;
        initialize();
        // Rebuilds the map only when the active map region differs from the one it was built for,
        // so repeated lookups in one region reuse it.
        long activeRegion = dynamicRegionsAPI.getActiveRegion();
        if (activeRegion != mCurrentRegionLifts) {
            mCurrentRegionLifts = activeRegion;
            mLiftDatabaseId2ShapeId.clear();
            shapeIDArray = shapeDatabaseAPI.filterShapes(shapeDatabaseAPI.filterByClassNameEquals("lift"));
            for (int i = 0; i < shapeIDArray.size(); i++) {
                shapeObject = shapeDatabaseAPI.getShapeObject(shapeIDArray.get(i));
                try {
                    // A shape whose FU_DB_ID is missing or not an integer is logged and skipped. A
                    // later shape with the same database ID overwrites the earlier one.
                    dbId = Integer.valueOf(shapeObject.getAttributeValue("FU_DB_ID"));
                    mLiftDatabaseId2ShapeId.put(dbId, shapeIDArray.get(i));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return mCurrentRegionLifts;
    }

    private static long updateSlopeShapeIdMappings() {
        int dbId;
        ShapeObject shapeObject;
        ShapeIDArray shapeIDArray;
        initialize();
        long activeRegion = dynamicRegionsAPI.getActiveRegion();
        // Same rebuild rule as the lift map, for shapes of class slope.
        if (activeRegion != mCurrentRegionSlopes) {
            mCurrentRegionSlopes = activeRegion;
            mSlopeDatabaseId2ShapeId.clear();
            shapeIDArray = shapeDatabaseAPI.filterShapes(shapeDatabaseAPI.filterByClassNameEquals("slope"));
            for (int i = 0; i < shapeIDArray.size(); i++) {
                shapeObject = shapeDatabaseAPI.getShapeObject(shapeIDArray.get(i));
                try {
                    dbId = Integer.valueOf(shapeObject.getAttributeValue("FU_DB_ID"));
                    mSlopeDatabaseId2ShapeId.put(dbId, shapeIDArray.get(i));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        return mCurrentRegionSlopes;
    }

    public static boolean setCurrentRegionID(int regionID) {
        // An ID outside the inclusive range is rejected with false and nothing changes.
        if (!isValidRegionID(regionID))
            return false;

        mCurrentRegionID = regionID;
        // Choosing a plain region clears any circuit region, so updateRegionCamera targets this
        // region.
        mCurrentCircuitRegionID = -1;

        PreferenceKeys.putIntPreference("DS_REGION_ID", mCurrentRegionID);
        updateRegionCamera();
        return true;
    }

    public static void setCurrentCircuitRegionID(int regionID) {
        // No range check is made here; the value is stored and persisted as given.
        mCurrentCircuitRegionID = regionID;
        PreferenceKeys.putIntPreference("DS_CIRCUITREGION_ID", mCurrentCircuitRegionID);
        updateRegionCamera();
    }

    private static void updateRegionCamera() {
        // Skip while the splash screen is still loading.
        final ScarpedApp scarpedApp = ScarpedApp.getInstance();
        // Nothing moves until the splash screen reports full progress (1.0).
        if (scarpedApp.getScarpedApp().getSplashScreenAPI().getProgress() < 1.f) {
            return;
        }
        final DynamicRegionsAPI dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
        // A chosen circuit region takes priority over the plain region. Camera moves are handed to
        // runOnGLView to run there.
        if (mCurrentCircuitRegionID != -1) {
            ScarpedApp.runOnGLView(new Runnable() {
                @Override
                public void run() {
                    dynamicRegionsAPI.setRegionCamera(DSUtils.getRegionIndex(mCurrentCircuitRegionID));
                }
            });
        } else if (mCurrentRegionID >= mMinRegionID && mCurrentRegionID <= mMaxRegionID) {
            ScarpedApp.runOnGLView(new Runnable() {
                @Override
                public void run() {
                    dynamicRegionsAPI.setRegionCamera(DSUtils.getRegionIndex(mCurrentRegionID));
                }
            });
        }
    }

    public static boolean isCircuitRegionSelected() {
        // True only when the current circuit region ID lies inside the circuit range.
        return mMinCircuitRegionID <= mCurrentCircuitRegionID && mCurrentCircuitRegionID <= mMaxCircuitRegionID;
    }

    public static String getCurrentRegionTitle() {
        int regionID = getCurrentRegionID();
        long regionIndex = DynamicRegionsAPI.getInvalidRegionIndex();
        // This fixed title is kept when the ID is out of range or maps to the invalid region
        // index.
        String currentRegion = "Mountain Resort Area";
        if (DSUtils.isRegionIDValid(regionID)) {
            regionIndex = DSUtils.getRegionIndex(regionID);
            if (regionIndex != DynamicRegionsAPI.getInvalidRegionIndex()) {
                currentRegion = dynamicRegionsAPI.getRegionTitle(regionIndex);
            }
        }
        return currentRegion;
    }

    public static int getCurrentRegionID() {
        return mCurrentRegionID;
    }

    public static boolean isRegionIDValid(int regionID) {
        return mMinRegionID <= regionID && regionID <= mMaxRegionID;
    }

    public static int getCurrentCircuitRegionID() {
        return mCurrentCircuitRegionID;
    }

    public static void updateCurrentRegionID() {
        // Restores both selections saved by the setters, falling back to the defaults in
        // DSPreferenceKeys, and moves the camera.
        mCurrentRegionID = PreferenceKeys.getIntPreference("DS_REGION_ID", DSPreferenceKeys.RegionIDDefault);
        mCurrentCircuitRegionID = PreferenceKeys.getIntPreference("DS_CIRCUITREGION_ID", DSPreferenceKeys.CircuitRegionIDDefault);
        updateRegionCamera();
    }

    public static BigInteger getShapeId(DSLift lift) {
        // The lift's pid is cast to int to match the map keys. The result is null when no shape
        // carries that database ID.
        updateLiftShapeIdMappings();
        return mLiftDatabaseId2ShapeId.get((int) lift.getPid());
    }

    public static BigInteger getShapeId(DSSlope slope) {
        // Same lookup as for lifts, using the slope map.
        updateSlopeShapeIdMappings();
        return mSlopeDatabaseId2ShapeId.get((int) slope.getPid());
    }

    // Maps region IDs to region indices. Must only be called with
    // valid region IDs.
    public static long getRegionIndex(int regionID) {
        // The map is built once from each region index's sort index, which serves as the region
        // ID; if index 0 had sort index 5, ID 5 would map to 0.
        initialize();
        if (mRegionIdToIndexMap.size() == 0) {
            for (long idx = 0; idx < dynamicRegionsAPI.getRegionCount(); idx++)
                mRegionIdToIndexMap.put(dynamicRegionsAPI.getSortIndex(idx), idx);

        }
        return mRegionIdToIndexMap.get(regionID);
    }

    public static void setBackgroundBitmapDrawable(final View bgview, final long regionIndex) {
        // Nothing is loaded when this view is already recorded for this region, so rebinding the
        // same view does not reload the image.
        if (!Integer.valueOf(bgview.hashCode()).equals(regionToViewMap.get(regionIndex))) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) scarpedApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            regionToViewMap.put(regionIndex, bgview.hashCode());
            // Loads region_selection_background_<name>.jpg from imagesDir at a quarter of the
            // screen width by 15 percent of that. On a 1080-pixel-wide screen that is 270 by 40
            // pixels, the height cast down from 40.5.
            CommonUtils.getImageLoader().loadImage("file://" + imagesDir + "region_selection_background_" + dynamicRegionsAPI.getName(regionIndex) + ".jpg",
                    new ImageSize((int) (metrics.widthPixels * .25), (int) (metrics.widthPixels * .25 * .15)), displayImageOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The bitmap is applied only if this region is still recorded for this
                            // same view when loading completes.
                            if (bgview.hashCode() == regionToViewMap.get(regionIndex).intValue())
                                bgview.setBackgroundDrawable(new BackgroundBitmapDrawable(ScarpedApp.getInstance().getResources(), bitmap));
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
        }
    }

    public static boolean isValidRegionID(int region) {
        // Same inclusive range check as isRegionIDValid.
        return mMinRegionID <= region && region <= mMaxRegionID;
    }

    public static boolean isValidCircuitRegionID(int region) {
        // Inclusive check against the circuit region range.
        return mMinCircuitRegionID <= region && region <= mMaxCircuitRegionID;
    }

    public static void updateDataArray(final String filter, final int regionID) {
        // Runs on the main thread. Filters without a store here, such as news or ski circuits,
        // return without reading anything.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                SparseArray<Object> mArrays;
                if (filter.equals(DSServerRequests.getLiftBaseFilter()))
                    mArrays = mLiftsDataArrays;
                else if (filter.equals(DSServerRequests.getSlopeBaseFilter()))
                    mArrays = mSlopesDataArrays;
                else if (filter.equals(DSServerRequests.getWeatherFilter()))
                    mArrays = mWeatherDataArrays;
                else if (filter.equals(DSServerRequests.getWebcamsFilter()))
                    mArrays = mWebcamsDataArrays;
                else
                    return;

                // The read from the server object and the store happen under the update mutex, and
                // listeners are notified only after the new data is stored.
                synchronized (mUpdatingMutex) {
                    Object obj = null;
                    if (filter.equals(DSServerRequests.getLiftBaseFilter()))
                        obj = DSCsr.getLiftData(regionID);
                    else if (filter.equals(DSServerRequests.getSlopeBaseFilter())) {
                    } else if (filter.equals(DSServerRequests.getWeatherFilter()))
                        obj = DSCsr.getWeatherData(regionID);
                    else if (filter.equals(DSServerRequests.getWebcamsFilter()))
                        obj = DSCsr.getWebcamData(regionID);

                    synchronized (mArrays) {
                        mArrays.put(regionID, obj);
                    }
                    mDSUpdates.callUpdateListeners(filter, regionID);
                }
            }
        });
    }

    public static void updateDataArrays(final String filter) {
        // Queues one main-thread update per region ID across the inclusive range, in ascending
        // order.
        synchronized (mUpdatingMutex) {
            for (int regionID = mMinRegionID; regionID <= mMaxRegionID; regionID++)
                updateDataArray(filter, regionID);
        }
    }

    public static DSRegionWeatherDataArray getRegionWeatherData(int regionID) {
        // Returns null for a region ID whose slot has not been filled; the value is cast to the
        // weather array type.
        initialize();
        synchronized (mWeatherDataArrays) {
            return (DSRegionWeatherDataArray) mWeatherDataArrays.get(regionID);
        }
    }

    public static DSRegionLiftsDataArray getRegionLiftData(int regionID) {
        // Returns null for a region ID whose slot has not been filled; the value is cast to the
        // lift array type.
        initialize();
        synchronized (mLiftsDataArrays) {
            return (DSRegionLiftsDataArray) mLiftsDataArrays.get(regionID);
        }
    }

    public static DSRegionWebcamDataArray getRegionWebcamData(int regionID) {
        // Returns null for a region ID whose slot has not been filled; the value is cast to the
        // webcam array type.
        initialize();
        synchronized (mWebcamsDataArrays) {
            return (DSRegionWebcamDataArray) mWebcamsDataArrays.get(regionID);
        }
    }

    public static int getWebcamCount(int region) {
        int count = 0, i;
        initialize();
        DSRegionWebcamDataArray wbData = getRegionWebcamData(region);

        // Sums the webcams of every set in the region; a region with two sets of 3 and 4 webcams
        // gives 7.
        for (i = 0; i < wbData.size(); i++)
            count += wbData.get(i).getWebcams().size();
        return count;
    }

    public static void updateSkiCircuit(final int regionID) {
        // Stores the region's circuits on the main thread under the update mutex. Listener
        // notification is left to the caller.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (mUpdatingMutex) {
                    DSSkiCircuitArray newSkiCircuitArray = DSCsr.getRegionSkiCircuits(regionID);
                    synchronized (mSkiCircuitsArrays) {
                        mSkiCircuitsArrays.put(regionID, newSkiCircuitArray);
                    }
                }
            }
        });
    }

    public static void updateSkiCircuits() {
        synchronized (mUpdatingMutex) {
            // Queues one update per circuit region ID across the inclusive range.
            for (int regionID = mMinCircuitRegionID; regionID <= mMaxCircuitRegionID; regionID++)
                updateSkiCircuit(regionID);
        }
    }

    public static DSSkiCircuitArray getSkiCircuits(int regionID) {
        // Returns null for a circuit region ID whose slot has not been filled.
        initialize();
        synchronized (mSkiCircuitsArrays) {
            return (DSSkiCircuitArray) mSkiCircuitsArrays.get(regionID);
        }
    }

    public static boolean isSkiCircuitRegion(int regionID) {
        // Inclusive circuit range check, the same as isValidCircuitRegionID.
        return mMinCircuitRegionID <= regionID && regionID <= mMaxCircuitRegionID;
    }

    public static int getWeatherIconResId(int index) {
        // Defaults to the large icon set.
        return getWeatherIconResId(index, true);
    }

    public static int getWeatherIconResId(int index, boolean big) {
        ArrayList<Integer> array = big ? mLargeWeatherIconResIds : mWeatherIconResIds;
        // The list is filled in slot order up to the requested index, and each resolved id is
        // cached. A missing drawable is stored as the unknown-weather icon for slot 0, and as
        // transparent otherwise.
        while (array.size() <= index) {
            Resources res = scarpedApp.getResources();
            // For example, index 2 on an empty large list looks up icon_weather_large_0,
            // icon_weather_large_1 and icon_weather_large_2 in turn and returns the third.
            int id = res.getIdentifier("icon_weather_" + (big ? "large_" : "") + array.size(), "drawable", scarpedApp.getPackageName());
            if (id == 0)
                id = (array.size() == 0) ? R.drawable.icon_weather_unknown : android.R.color.transparent;
            array.add(id);
        }
        return array.get(index);
    }

    public static int getLiftTypeIconResId(long index) {
        // Filled in slot order like the weather icons. Every missing drawable, slot 0 included, is
        // stored as transparent.
        while (mLiftIconResIds.size() <= index) {
            Resources res = scarpedApp.getResources();
            int id = res.getIdentifier("icon_lift_" + mLiftIconResIds.size(), "drawable", scarpedApp.getPackageName());
            mLiftIconResIds.add(id != 0 ? id : android.R.color.transparent);
        }
        return mLiftIconResIds.get((int) index);
    }

    // Server interface shortcuts

    public static String getSkipassPurchaseURL() {
        // The calls below hand straight through to the server object, so initialize() must have
        // run first.
        return DSCsr.getSkipassPurchaseURL();
    }

    public static String getForgotPasswordURL() {
        return DSCsr.getForgotPasswordUrl();
    }

    public static String getRegisterURL() {
        return DSCsr.getRegisterUrl();
    }

    public static String getDirectLoginURL() {
        return DSCsr.getDirectLoginUrl();
    }

    public static String getDirectLoginPostFields() {
        // Uses the profile endpoint as the default target of the direct login.
        return DSCsr.getDirectLoginPostFields(DSServerRequests.getEndPointProfile());
    }

    public static String getDirectLoginPostFields(String direct) {
        return DSCsr.getDirectLoginPostFields(direct);
    }

    public static DSLift getLift(int liftId) {
        return DSCsr.getLift(liftId);
    }

    public static DSSlope getSlope(int slopeId) {
        return DSCsr.getSlope(slopeId);
    }

    public static String getSkiresortName(int regionId) {
        return DSCsr.getSkiresortName(regionId);
    }


    // ======= Push Notifications
    public static Notification getNotification(String msg, String link) {
        // The notification opens the pushed link with ACTION_VIEW; the PendingIntent uses request
        // code 0 and no flags.
        ScarpedApp mainAppContext = ScarpedApp.getInstance();
        PendingIntent pendingIntent = PendingIntent.getActivity(mainAppContext, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(mainAppContext);
        // The title is the app label. BigTextStyle shows the whole message when the notification
        // is expanded, and auto-cancel removes it once tapped.
        builder
                .setContentTitle(ScarpedApp.getApplicationLabel())
                .setSmallIcon(R.drawable.icon_notification_push)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true).setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        return builder.build();
    }

    /**
     * Marketing Cloud
     *
     * @param regToken, the google registration token
     */
    public static void setGcmRegistrationToken(final String regToken) {
        // initialize() ensures DSCsr exists, since the initialization listener below reads the
        // logged-in user from it.
        DSUtils.initialize();
        // Configures the Marketing Cloud SDK with the GCM sender ID, the push icon, a
        // launch-intent provider, the default notification channel, and geofencing turned on.
        MarketingCloudSdk.init(ScarpedApp.getInstance(), MarketingCloudConfig.builder()
                .setApplicationId("YOUR_MC_APPLICATION_ID")
                .setAccessToken("YOUR_MC_ACCESS_TOKEN")
                .setSenderId(ScarpedApp.getInstance().getString(R.string.gcmSenderID))
                .setMarketingCloudServerUrl("https://YOUR_TENANT_SUBDOMAIN.device.marketingcloudapis.com/")
                .setMid("YOUR_MC_MID")
                .setNotificationCustomizationOptions(NotificationCustomizationOptions.create(R.drawable.icon_notification_push, new NotificationManager.NotificationLaunchIntentProvider() {
                    @Override
                    public PendingIntent getNotificationPendingIntent(@NonNull Context context, @NonNull NotificationMessage message) {
                        // The first geofence_entry or geofence_exit key found decides the action.
                        // Its value, with double quotes removed, is added or removed as a
                        // registration tag. Null is returned as the pending intent.
                        String customData = "";
                        boolean delFlag = false;
                        boolean addFlag = false;
                        Map<String, String> custom = message.customKeys();
                        for (String key : custom.keySet()) {
                            if (key.equals("geofence_entry")) {
                                addFlag = true;
                                customData = custom.get(key);
                                break;
                            }
                            if (key.equals("geofence_exit")) {
                                delFlag = true;
                                customData = custom.get(key);
                                break;
                            }
                        }
                        // A value written as "\"zone1\"" becomes zone1; if the value is empty
                        // after this step, no tag is changed.
                        customData = customData.replace("\"", "");
                        if (customData.length() > 0) {
                            if (addFlag) {
                                MarketingCloudSdk.getInstance().getRegistrationManager().edit().addTag(customData).commit();
                            } else if (delFlag) {
                                MarketingCloudSdk.getInstance().getRegistrationManager().edit().removeTag(customData).commit();
                            }
                        }
                        return null;
                    }
                }, new NotificationManager.NotificationChannelIdProvider() {
                    @Override
                    @NonNull
                    public String getNotificationChannelId(@NonNull Context context, @NonNull NotificationMessage message) {
                        // Every message goes to the SDK's default channel.
                        return NotificationManager.createDefaultNotificationChannel(context);
                    }
                }))
                .setGeofencingEnabled(true)
                .build(ScarpedApp.getInstance()), new MarketingCloudSdk.InitializationListener() {
            @Override
            public void complete(InitializationStatus status) {
                // Only a usable status proceeds. When functionality is degraded and the Play
                // services error is user-resolvable, the standard error notification is shown.
                if (status.isUsable()) {
                    if (status.status() == InitializationStatus.Status.COMPLETED_WITH_DEGRADED_FUNCTIONALITY) {
                        if (GoogleApiAvailability.getInstance().isUserResolvableError(status.playServicesStatus())) {
                            GoogleApiAvailability.getInstance().showErrorNotification(ScarpedApp.getInstance(), status.playServicesStatus());
                        } else if (status.messagingPermissionError()) {
                        } else if (status.sslProviderEnablementError()) {
                        }
                    }
                    // The contact key is set to the logged-in user ID as a decimal string; an ID
                    // of 0 skips this step.
                    long logID = DSCsr.getLoggedInUserID();
                    if (logID != 0)
                        MarketingCloudSdk.getInstance().getRegistrationManager().edit().setContactKey(Long.toString(logID)).commit();
                }
            }
        });
        MarketingCloudSdk.requestSdk(new MarketingCloudSdk.WhenReadyListener() {
            @Override
            public void ready(final MarketingCloudSdk sdk) {
                // Runs when the SDK is ready: push is enabled first, then geofence messaging
                // according to the location permission.
                sdk.getPushMessageManager().enablePush();
                // The activity is captured now; the runnable checks the permission against it when
                // the grant callback arrives later.
                final RMActivity activity = RMActivity.getForegroundActivity();
                RMActivity.marketinCloudSDKOnLocationPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                            sdk.getRegionMessageManager().enableGeofenceMessaging();
                    }
                };
                // A true result enables geofencing at once. Otherwise the runnable above is left
                // to enable it later. The request code is LOCATION_PERMISSION_REQUIRED_BY_MARKETING_CLOUD_SDK.
                if (scarpedApp.checkAndRequestPermission(RMActivity.getForegroundActivity(), Manifest.permission.ACCESS_FINE_LOCATION, PreferenceKeys.LOCATION_PERMISSION_REQUIRED_BY_MARKETING_CLOUD_SDK))
                    sdk.getRegionMessageManager().enableGeofenceMessaging();
                // Geofence responses are received but not acted on.
                sdk.getRegionMessageManager().registerGeofenceMessageResponseListener(new RegionMessageManager.GeofenceMessageResponseListener() {
                    @Override
                    public void onGeofenceMessageResponse(@NonNull GeofenceMessageResponse geofenceMessageResponse) {
                    }
                });
                // Silent pushes use the same tag rule as the launch-intent provider: the first
                // geofence_entry key adds a tag, and the first geofence_exit key removes one.
                sdk.getPushMessageManager().registerSilentPushListener(new PushMessageManager.SilentPushListener() {
                    @Override
                    public void silentPushReceived(@NonNull Map<String, String> custom) {
                        String customData = "";
                        boolean delFlag = false;
                        boolean addFlag = false;
                        for (String key : custom.keySet()) {
                            if (key.equals("geofence_entry")) {
                                addFlag = true;
                                customData = custom.get(key);
                                break;
                            }
                            if (key.equals("geofence_exit")) {
                                delFlag = true;
                                customData = custom.get(key);
                                break;
                            }
                        }
                        // Quotes are stripped here as well, and an empty value changes no tag.
                        customData = customData.replace("\"", "");
                        if (customData.length() > 0) {
                            if (addFlag) {
                                MarketingCloudSdk.getInstance().getRegistrationManager().edit().addTag(customData).commit();
                            } else if (delFlag) {
                                MarketingCloudSdk.getInstance().getRegistrationManager().edit().removeTag(customData).commit();
                            }
                        }
                    }
                });
            }
        });
    }

    public static void setLiftIcon(ImageView iconView, ImageView statusView, DSLift lift) {
        BigInteger sid;
        // With a status image view, the icon is generated locally from the location shape.
        if (statusView != null) {
            // The status image is cleared first, so no old status remains while the icon is
            // rebuilt.
            statusView.setImageResource(0);
            sid = getShapeId(lift);
            if (sid != null) {
                ShapeObject liftShape = DSUtils.shapeDatabaseAPI.getShapeObject(sid);
                String icon = liftShape.getAttributeValue("ICON");
                // The last four characters of ICON are dropped, so "chair.png" becomes "chair".
                // With open status 1 the names passed are "chair_status_1" and "chair". A shorter
                // value clears the icon.
                if (icon.length() >= 4) {
                    Short value = DSUtils.shapeDatabaseAPI.getOpenStatus(sid);
                    String iconName = icon.substring(0, icon.length() - 4);
                    Utils.loadImage(iconView, (iconName + "_status_" + value.toString()), iconName, ".png");
                } else
                    iconView.setImageResource(0);
            } else {
                // Fallback for lifts without a location shape: use the state
                // provided by the server.
                if (lift.getTypeCode() == 0) {
                    // Only lifts with type code 0 show open or closed here; every other type gets
                    // the unknown icon.
                    iconView.setImageResource(
                            lift.getState().equals(DSOpenState.opened) ? R.drawable.icon_lift_open : R.drawable.icon_lift_closed
                    );
                } else
                    iconView.setImageResource(R.drawable.icon_lift_unknown);
            }
        } else {
            // Without a status image view, only the state provided by the server is used.
            iconView.setImageResource(
                    lift.getState().equals(DSOpenState.opened) ? R.drawable.icon_lift_open : R.drawable.icon_lift_closed
            );
        }
    }

    public static void setSlopeIcon(ImageView iconView, ImageView statusView, DSSlope slope) {
        BigInteger sid;
        // When the slope has no shape, both views are left as they are.
        sid = getShapeId(slope);
        if (sid != null) {
            ShapeObject slopeShape = shapeDatabaseAPI.getShapeObject(sid);
            String icon = slopeShape.getAttributeValue("ICON");
            if (icon.length() >= 4) {
                Short value = shapeDatabaseAPI.getOpenStatus(sid);
                // ICON "red.png" gives "red", passed with "icon_slope". Open status 2 gives
                // "icon_status_2", passed with "icon_status_0".
                String iconName = icon.substring(0, icon.length() - 4);
                Utils.loadImage(iconView, iconName, "icon_slope", ".png");
                Utils.loadImage(statusView, "icon_status_" + value.toString(), "icon_status_0", ".png");
            } else {
                iconView.setImageResource(0);
                statusView.setImageResource(0);
            }
        }

    }

    static public DSServerRequests getServerRequestsObject() {
        // Returns null until initialize() has created the server object.
        return DSCsr;
    }
}
