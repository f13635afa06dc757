/*
 * Acts as the process-wide singleton that owns the map engine and the state all screens share.
 * onCreate sets up preferences, the default uncaught-exception handler, the network receiver and
 * the foreground counter, then startEngine copies default content into an empty persistents
 * folder, builds the engine and runs its startup on a worker thread before a main-thread hook
 * runs. onAPIPostInitialization later restores the region, the track-image setting and multi live
 * tracking. Many engine callbacks are bridged into CopyOnWriteArrayList registries and posted to a
 * main-looper handler before listeners run, while several static helpers reach the instance
 * through sInstance and skip engine work while the engine reference is still null.
 */
package de.jalmetix.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.robobunny.SeekBarPreference;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Inventory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import de.jalmetix.interfaces.IApplicationStateCallback;
import de.jalmetix.interfaces.IBerchtesgadenServerRequestsCallback;
import de.jalmetix.interfaces.IConnectionChangeListener;
import de.jalmetix.interfaces.IGroupsChangeCallback;
import de.jalmetix.interfaces.IKomootServerRequestsCallback;
import de.jalmetix.interfaces.IMapEventsCallback;
import de.jalmetix.interfaces.IMultiLiveTrackingCallback;
import de.jalmetix.interfaces.IMultiLiveTrackingState;
import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.interfaces.IShapeLayerStateCallback;
import de.jalmetix.interfaces.ITapListener;
import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.interfaces.IUsersRetrievedCallback;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.BerchtesgadenServerRequestsCallback;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.GroupsChangeCallback;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.MultiLiveTrackingCallback;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.StringTimestampPairArray;
import de.jalmetix.scarpedAPI.TrackChangeCallback;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.scarpedAPI.Vector4f;
import de.jalmetix.tracker.GpsStateListener;
import de.jalmetix.tracker.ITrackingService;
import de.jalmetix.tracker.MultiLiveTrackingService;
import de.jalmetix.tracker.RMTrackingService;
import de.jalmetix.utils.AlertDialog.Builder;

/**
 * The app's Application object and singleton. It creates the engine (ScarpedApplication) on the
 * persistents folder, runs its start-up off the main thread, and keeps the app-wide state the
 * screens share: the location feed, network state, purchases, selections, fly-to orders, track
 * rendering sets, analytics, and the registries of the app's listeners.
 */
public class ScarpedApp extends Application {

	private static final String TAG = "ScarpedApp";

	/** Java system property naming the persistents folder (a test points it at a temporary folder). */
	public static final String PERSISTENTS_PROPERTY = "scarped.persistents";
	/** Assets folder whose files are copied 1:1 into an empty persistents folder at first start. */
	private static final String CONTENT_ASSETS_FOLDER = "content";
	/** Start-up needs this much free space in the persistents folder. */
	private static final long MIN_FREE_DISK_SPACE_BYTES = 50L * 1024 * 1024;
	/** How long a region trial lasts. */
	private static final long REGION_TRIAL_MILLIS = 1000L * 60 * 60 * 24 * 7;
	/** Without a new fix for this long (at least), the GPS signal counts as lost. */
	private static final long GPS_SIGNAL_TIMEOUT_MILLIS = 30000L;
	/**
	 * Channel id that getNotification creates on demand on API 26 and later; every foreground
	 * service notification built there uses it.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "scarped";

	/** Where the coordinate input starts when no user position is known. */
	public static final double[] DUMMY_POINT = new double[] {0.0, 0.0};

	/** Intent / runnable the login screens hand on to the page that follows a successful login. */
	public static Intent OnLoginSuccessIntent = null;
	/**
	 * Public static fields: a value stays until something assigns a new one, since nothing in this
	 * class resets either field.
	 */
	public static Runnable OnLoginSuccessRunnable = null;

	/**
	 * Set in both the constructor and onCreate; every static helper below dereferences it, so they
	 * rely on the Application having been constructed.
	 */
	private static ScarpedApp sInstance;

	/**
	 * Volatile because the startup thread writes it and other threads read it through
	 * isAPIStartupDone; it turns true only after the engine's startup() returns.
	 */
	private static volatile boolean sAPIStartupDone = false;
	/**
	 * Set at the end of onAPIPostInitialization; once true, later calls to that method return at
	 * once.
	 */
	private static volatile boolean sAPIPostInitializationDone = false;

	// ---- selection, routing and track rendering state shared by the map screens
	private static final List<BigInteger> sRoutingShapeIDs = new ArrayList<BigInteger>();
	/**
	 * The single transient selection; getSelectedShapeIDs appends it after the permanent ones
	 * unless it is already among them.
	 */
	private static BigInteger sSelectedShapeID = null;
	/**
	 * Guarded by synchronizing on the list itself, as sRoutingShapeIDs and sTracksToRender are
	 * guarded by their own objects.
	 */
	private static final List<BigInteger> sPermanentlySelectedShapeIDs = new ArrayList<BigInteger>();
	/**
	 * Tracks shown one by one: the LinkedHashSet keeps insertion order for getTracksToRender and
	 * ignores duplicate ids, and group switches leave these tracks rendered when a group is turned
	 * off.
	 */
	private static final Set<Integer> sTracksToRender = new LinkedHashSet<Integer>();
	private static final Set<Long> sActivityStates = new HashSet<Long>();

	// ---- listener registries
	private static final List<IConnectionChangeListener> sConnectionChangeListeners = new CopyOnWriteArrayList<IConnectionChangeListener>();
	/**
	 * Copy-on-write lists let a listener unregister while a notification loop walks the list,
	 * because each loop iterates a snapshot taken when it began.
	 */
	private static final List<DownloadUpdateListener> sCoverageDownloadListeners = new CopyOnWriteArrayList<DownloadUpdateListener>();
	private static final List<ITapListener> sGLViewTapListeners = new CopyOnWriteArrayList<ITapListener>();
	private static final List<PurchaseCompletedListener> sPurchaseCompletedListeners = new CopyOnWriteArrayList<PurchaseCompletedListener>();
	private static final List<IApplicationStateCallback> sApplicationStateListeners = new CopyOnWriteArrayList<IApplicationStateCallback>();

	/**
	 * Instance registries work the same way; each register method skips a listener already
	 * present, so one listener hears each event once.
	 */
	private final List<LocationListener> mLocationListeners = new CopyOnWriteArrayList<LocationListener>();
	private final List<UserPositionsUpdateListener> mUserPositionsUpdateListeners = new CopyOnWriteArrayList<UserPositionsUpdateListener>();
	private final List<GpsStateListener> mGpsStateListeners = new CopyOnWriteArrayList<GpsStateListener>();
	private final List<ITapListener> mTapListeners = new CopyOnWriteArrayList<ITapListener>();
	private final List<ITrackChangeCallback> mTrackChangeListeners = new CopyOnWriteArrayList<ITrackChangeCallback>();
	private final List<IRequestCallbackListener> mRequestCallbackListeners = new CopyOnWriteArrayList<IRequestCallbackListener>();
	private final List<IGroupsChangeCallback> mGroupsChangeListeners = new CopyOnWriteArrayList<IGroupsChangeCallback>();
	private final List<IUsersRetrievedCallback> mUsersRetrievedListeners = new CopyOnWriteArrayList<IUsersRetrievedCallback>();
	private final List<IKomootServerRequestsCallback> mKomootListeners = new CopyOnWriteArrayList<IKomootServerRequestsCallback>();
	private final List<IMultiLiveTrackingCallback> mMultiLiveTrackingListeners = new CopyOnWriteArrayList<IMultiLiveTrackingCallback>();
	private final List<IMultiLiveTrackingState> mMultiLiveTrackingStartedListeners = new CopyOnWriteArrayList<IMultiLiveTrackingState>();
	private final List<IShapeLayerStateCallback> mShapeLayerStateListeners = new CopyOnWriteArrayList<IShapeLayerStateCallback>();
	private final List<IBerchtesgadenServerRequestsCallback> mBerchtesgadenListeners = new CopyOnWriteArrayList<IBerchtesgadenServerRequestsCallback>();

	// ---- engine and start-up
	private volatile ScarpedApplication mScarpedApplication;
	/**
	 * Turns true once the engine object exists and its callbacks are registered, before the
	 * engine's startup() runs.
	 */
	private volatile boolean mInitCompleted = false;
	/**
	 * Read through initInterrupted and cleared by finalizeInitialization.
	 */
	private volatile boolean mInitInterrupted = false;
	/**
	 * Always ends in '/', because the paths below are built by appending folder names such as
	 * images/, audio/ and html/ directly to it.
	 */
	private String mPersistentsPath;
	/**
	 * Created lazily and cached by getSplashSyncPersistentsProgressGroup.
	 */
	private View mSplashSyncPersistentsProgressGroup;

	// ---- purchases
	private OpenIabHelper mIabHelper;
	/**
	 * Null until the main-thread step of queryInventoryAsync stores one; getRegionPriceString
	 * returns an empty price meanwhile.
	 */
	private Inventory mInventory;
	/**
	 * Read under its own lock by isSKUPurchased and hasSubscription.
	 */
	private final Set<String> mPurchasedSKUs = new HashSet<String>();

	// ---- location
	private LocationManager mLocationManager;
	/**
	 * Receives the fixes from the LocationManager and hands accepted ones to onLocationSample; its
	 * minimum interval is kept in step with the interval that is requested.
	 */
	private RMLocationListener mRMLocationListener;
	/**
	 * Set by updateMLTLocationRequests; once true, initializeLocationManager returns at once.
	 */
	private boolean mLocationUpdatesRequested = false;
	/**
	 * The last fix passed on, after any mock offset; while it is null getLastKnownLocation falls
	 * back to the system's last GPS fix.
	 */
	private Location mLastKnownLocation;
	/**
	 * Volatile: written on the main thread by fixes and by the watchdog, read through
	 * isGpsAvailable from any thread.
	 */
	private volatile boolean mGpsAvailable = false;
	/**
	 * Latitude and longitude offset added to every fix while mocking is on; computed from the
	 * first fix after a region is active and kept until setMockVector replaces it.
	 */
	private double[] mMockVector = null;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Watchdog that onLocationSample posts again after each GPS fix; if it ever runs, no GPS fix
	 * arrived within the timeout.
	 */
	private final Runnable mGpsSignalLostCheck = new Runnable() {
		@Override
		public void run() {
			// Only the change from available to lost notifies, so a second run without a new fix
			// in between stays silent.
			if (mGpsAvailable) {
				mGpsAvailable = false;
				for (GpsStateListener listener : mGpsStateListeners) {
					listener.onGpsSignalLost();
				}
			}
		}
	};

	// ---- map state
	private FilterExpression mFilterExpression;
	/**
	 * The pending fly-to; setFlyToInfo also copies non-null values into mLastFlyToInfo, so
	 * clearing this one keeps the last order available.
	 */
	private FlyToInformation mFlyToInfo;
	private FlyToInformation mLastFlyToInfo;
	private BigInteger mLastShapeObject;
	/**
	 * Maps the caller's integer icon id to the renderer's renderable id; guarded by synchronizing
	 * on the map.
	 */
	private final java.util.Map<Integer, BigInteger> mShapeIcons = new java.util.HashMap<Integer, BigInteger>();

	// ---- analytics and foreground state
	private Tracker mAnalyticsTracker;
	/**
	 * Number of started, not yet stopped activities; ForegroundTracker changes it from the
	 * lifecycle callbacks on the main thread.
	 */
	private int mStartedActivities = 0;
	/**
	 * Main-looper handler that moves engine callbacks, the GPS watchdog and the post-startup work
	 * onto the main thread.
	 */
	private Handler mHandler;

	// ---- engine callbacks (forward to the app's listeners)
	private TrackChangeCallback mTrackChangeCallback;
	/**
	 * Created once by startMultiLiveTrackingListeners; non-null means the bridge is already
	 * registered with the engine.
	 */
	private MultiLiveTrackingCallback mMultiLiveTrackingCallback;
	/**
	 * Created by the first registerBerchtesgadenServerRequestsListener call and kept afterwards,
	 * even when every listener has left.
	 */
	private BerchtesgadenServerRequestsCallback mBerchtesgadenCallback;

	/**
	 * Assigns sInstance already at construction, so getInstance returns this object to code that
	 * runs before onCreate.
	 */
	public ScarpedApp() {
		super();
		sInstance = this;
	}

	public static ScarpedApp getInstance() {
		return sInstance;
	}

	public static Context getContext() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		mHandler = new Handler(Looper.getMainLooper());

		// The handler installed before is passed into ExceptionHandler together with this context.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));

		// PreferenceKeys must be initialized before the get and put calls that follow.
		PreferenceKeys.initialize(this);
		// Zero means no first start was recorded yet, so the time is written once per install; the
		// rating prompt measures its first wait from it.
		if (PreferenceKeys.get(PreferenceKeys.FirstAppStartTime) == 0) {
			PreferenceKeys.put(PreferenceKeys.FirstAppStartTime, System.currentTimeMillis());
		}
		// Incremented on every process start; loadSplashImageForSession uses this counter as its
		// session id.
		PreferenceKeys.put(PreferenceKeys.AppStartsCounter, PreferenceKeys.get(PreferenceKeys.AppStartsCounter) + 1);

		mPersistentsPath = determinePersistentsPath();
		mIabHelper = new OpenIabHelper();
		// The interval setting is in seconds and the listener takes milliseconds: a setting of 5
		// becomes 5000 ms.
		mRMLocationListener = new RMLocationListener(PreferenceKeys.get(PreferenceKeys.MinSampleInterval) * 1000L);

		// Connectivity: the receiver keeps the state; ScarpedApp's own listeners hear about changes.
		IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The RECEIVER_NOT_EXPORTED flag exists from API 33 on; older versions use the
		// two-argument registration.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(RMNetworkReceiver.getInstance(), connectivity, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(RMNetworkReceiver.getInstance(), connectivity);
		}
		// Each connection event first updates what the engine may use and only then tells the
		// app's own listeners, so they find the engine already switched.
		RMNetworkReceiver.getInstance().registerConnectionChangeListener(new IConnectionChangeListener() {
			@Override
			public void onWiFiConnected() {
				updateConnectionsAllowed();
				for (IConnectionChangeListener listener : sConnectionChangeListeners) {
					listener.onWiFiConnected();
				}
			}

			@Override
			public void onMobileConnected() {
				updateConnectionsAllowed();
				for (IConnectionChangeListener listener : sConnectionChangeListeners) {
					listener.onMobileConnected();
				}
			}

			@Override
			public void onDisconnected() {
				updateConnectionsAllowed();
				for (IConnectionChangeListener listener : sConnectionChangeListeners) {
					listener.onDisconnected();
				}
			}
		});

		// Counts started activities to report foreground and background changes to
		// sApplicationStateListeners.
		registerActivityLifecycleCallbacks(new ForegroundTracker());

		// Returns at once; the engine is built on a worker thread, so getScarpedApp can return
		// null shortly after onCreate.
		startEngine();
	}

	// =====================================================================================
	// Start-up
	// =====================================================================================

	public interface OnStartupCallback {
		void onStartup();
	}

	public static int AndroidAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * A non-empty scarped.persistents system property wins; otherwise the folder is persistent
	 * inside the app's internal files folder, and a '/' is appended when missing.
	 */
	private String determinePersistentsPath() {
		String path = System.getProperty(PERSISTENTS_PROPERTY);
		if (path == null || path.isEmpty()) {
			path = new File(getFilesDir(), "persistent").getAbsolutePath();
		}
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path;
	}

	/**
	 * Copies the default content on first start, creates the engine and runs its start-up on a
	 * background thread; afterwards the external start-up hook runs on the main thread.
	 */
	private void startEngine() {
		// A named worker thread keeps the asset copy and the engine's startup off the main thread.
		Thread startup = new Thread(new Runnable() {
			@Override
			public void run() {
				File persistents = new File(mPersistentsPath);
				String[] present = persistents.list();
				// list() returns null for a folder that does not exist, so a missing and an empty
				// folder both count as first start.
				if (present == null || present.length == 0) {
					persistents.mkdirs();
					try {
						// A failed copy is only logged; the engine is still created on whatever
						// was copied.
						copyAssets(getAssets(), CONTENT_ASSETS_FOLDER, persistents);
					} catch (IOException e) {
						Log.e(TAG, "Copying the default content failed", e);
					}
				}

				// Order matters: the engine exists first, then the coverage download dialog and
				// the track callbacks are wired, and only then is mInitCompleted set and startup()
				// called.
				mScarpedApplication = new ScarpedApplication(mPersistentsPath);
				DialogTopoCoverageDownload.setup(ScarpedApp.this, mScarpedApplication);
				registerEngineCallbacks();
				mInitCompleted = true;

				// Blocks this worker thread until the engine's startup returns; sAPIStartupDone is
				// set right after it.
				mScarpedApplication.startup();
				sAPIStartupDone = true;

				// updateConnectionsAllowed did nothing while the engine was null, so the current
				// network state is pushed once here on the main thread, followed by the optional
				// start-up hook.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateConnectionsAllowed();
						runExternalStartupHook();
					}
				});
			}
		}, "ScarpedStartup");
		startup.start();
	}

	/**
	 * Recursive: a path whose list() is empty is treated as a file and copied byte for byte;
	 * otherwise the folder is created and each child is copied to the same relative place under
	 * target.
	 */
	private static void copyAssets(AssetManager assets, String assetPath, File target) throws IOException {
		String[] children = assets.list(assetPath);
		if (children == null || children.length == 0) {
			InputStream in = assets.open(assetPath);
			try {
				// Makes sure the target's folder exists before FileOutputStream opens the file.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					// Copies in 8 KiB chunks; read returns -1 at the end of the asset, which ends
					// the loop.
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return;
		}
		target.mkdirs();
		for (String child : children) {
			copyAssets(assets, assetPath + "/" + child, new File(target, child));
		}
	}

	/** de.jalmetix.external.Startup.onStartup(Application), when the build ships it. */
	private void runExternalStartupHook() {
		// Looked up by name through reflection, so a build without de.jalmetix.external.Startup
		// skips the hook silently.
		Class<?> startupClass;
		try {
			startupClass = Class.forName("de.jalmetix.external.Startup");
		} catch (ClassNotFoundException e) {
			return;
		}
		try {
			// The hook must be a public static onStartup(Application); invoking with a null
			// receiver calls it statically, and any failure, including one thrown inside the hook,
			// is logged and swallowed.
			Method onStartup = startupClass.getMethod("onStartup", Application.class);
			onStartup.invoke(null, this);
		} catch (Exception e) {
			Log.e(TAG, "External start-up hook failed", e);
		}
	}

	/** True once the engine object exists (its start-up may still run). */
	public boolean initCompleted() {
		return mInitCompleted;
	}

	/** True while the start-up waits for the user's answer whether to sync over mobile data. */
	public boolean initInterrupted() {
		return mInitInterrupted;
	}

	public void finalizeInitialization(boolean syncData) {
		// Clears the interrupted flag, stores the user's answer as the mobile-data setting and
		// pushes it to the engine at once.
		mInitInterrupted = false;
		PreferenceKeys.put(PreferenceKeys.NetworkUsageOnMobile, syncData);
		updateConnectionsAllowed();
	}

	static boolean isAPIStartupDone() {
		return sAPIStartupDone;
	}

	public static boolean isAPIPostInitializationDone() {
		return sAPIPostInitializationDone;
	}

	/**
	 * After the engine finished its start-up: the last active region is activated again, the
	 * track rendering choices are restored, and multi live tracking resumes if it was on.
	 */
	public synchronized void onAPIPostInitialization() {
		// Guarded by synchronized and this flag, so the restore runs once per process.
		if (sAPIPostInitializationDone) {
			return;
		}
		DynamicRegionsAPI regions = mScarpedApplication.getDynamicRegionsAPI();
		// Restores only when no region is active yet; an empty stored name maps to the invalid
		// index, and the saved region must still be activateable, that is owned in some way or
		// still in trial.
		if (regions.getActiveRegion() == DynamicRegionsAPI.getInvalidRegionIndex()) {
			String lastRegion = PreferenceKeys.get(PreferenceKeys.LastActiveRegion);
			long region = lastRegion == null || lastRegion.isEmpty() ? DynamicRegionsAPI.getInvalidRegionIndex() : regions.getRegionIndex(lastRegion);
			if (region != DynamicRegionsAPI.getInvalidRegionIndex() && isRegionActivateable(region)) {
				regions.activateRegion(region);
			}
		}
		// Applies the stored track-image setting to the engine's track manager.
		mScarpedApplication.getTrackManagerAPI().setRenderingTrackImages(PreferenceKeys.get(PreferenceKeys.RenderTrackImages));
		sAPIPostInitializationDone = true;

		// Multi live tracking restarts on the main thread, and only when the user left it enabled.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (PreferenceKeys.getBooleanPreference(PreferenceKeys.MultiLiveTrackingEnabled, PreferenceKeys.MultiLiveTrackingEnabledDefaultValue)) {
					restartMultiLiveTracking();
				}
			}
		});
	}

	/**
	 * Start-up needs free space for the content: without it a dialog tells the user and the
	 * callback is not called.
	 */
	public static boolean testFreeDiskSpace(final Activity activity, final OnStartupCallback callback) {
		// Static and read through sInstance, so it needs onCreate to have set the persistents
		// path.
		File folder = new File(sInstance.mPersistentsPath);
		// Walks up to the nearest existing ancestor, because getUsableSpace returns 0 for a path
		// that does not exist, as on first start before the folder is made.
		while (!folder.exists() && folder.getParentFile() != null) {
			folder = folder.getParentFile();
		}
		long free = folder.getUsableSpace();
		// The limit is 50 * 1024 * 1024 = 52,428,800 bytes.
		if (free >= MIN_FREE_DISK_SPACE_BYTES) {
			return true;
		}
		Builder builder = new Builder(activity);
		// The message shows the free space in whole MB by integer division: 30,000,000 bytes shows
		// as 28 MB.
		builder.setCancelable(false)
				.setTitle(R.string.system_error)
				.setMessage(String.format(Locale.US, "%s (%d MB)", CommonUtils.translateString("notEnoughDiskSpace"), free / (1024 * 1024)))
				.setPositiveButton(activity.getString(R.string.close_dialog), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button checks again: with enough space now the startup callback
						// runs, otherwise the activity finishes.
						if (testFreeDiskSpace(activity, callback)) {
							callback.onStartup();
						} else {
							activity.finish();
						}
					}
				});
		builder.show();
		return false;
	}

	/**
	 * The view that shows the progress of a persistents sync during the splash screen.
	 */
	public View getSplashSyncPersistentsProgressGroup() {
		// Built once with the application context and hidden (GONE); later calls return the same
		// view object.
		if (mSplashSyncPersistentsProgressGroup == null) {
			LinearLayout group = new LinearLayout(this);
			group.setOrientation(LinearLayout.VERTICAL);
			TextView text = new TextView(this);
			text.setText(CommonUtils.translateString("syncPersistents"));
			group.addView(text);
			ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
			group.addView(bar);
			group.setVisibility(View.GONE);
			mSplashSyncPersistentsProgressGroup = group;
		}
		return mSplashSyncPersistentsProgressGroup;
	}

	/**
	 * Splash images of the session: "splash_background*.png" / "splash_overlay*.png" in the
	 * persistents images folder; each session shows the next pair.
	 */
	public static void loadSplashImageForSession(ImageView background, ImageView overlay) {
		ScarpedApp app = sInstance;
		File imagesDir = new File(app.getPersistentsPath() + "images/");
		List<String> backgrounds = listImages(imagesDir, "splash_background");
		List<String> overlays = listImages(imagesDir, "splash_overlay");

		// The app start counter serves as the session id, so the index advances once per process
		// start and repeated calls in one session show the same pair.
		String session = Long.toString(PreferenceKeys.get(PreferenceKeys.AppStartsCounter));
		int index = PreferenceKeys.get(PreferenceKeys.LastSplashImageIndex);
		if (!session.equals(PreferenceKeys.get(PreferenceKeys.LastSplashImageSessionId))) {
			index++;
			PreferenceKeys.put(PreferenceKeys.LastSplashImageSessionId, session);
			PreferenceKeys.put(PreferenceKeys.LastSplashImageIndex, index);
		}
		// A null view or an empty image list leaves that view unchanged.
		if (background != null && !backgrounds.isEmpty()) {
			// The index wraps separately for each list: with index 7 and three backgrounds, 7 % 3
			// = 1 picks the second file in sorted order.
			background.setImageBitmap(BitmapFactory.decodeFile(backgrounds.get(index % backgrounds.size())));
		}
		if (overlay != null && !overlays.isEmpty()) {
			overlay.setImageBitmap(BitmapFactory.decodeFile(overlays.get(index % overlays.size())));
		}
	}

	/**
	 * Names are sorted so a given index picks the same file each time; a missing folder gives an
	 * empty list.
	 */
	private static List<String> listImages(File dir, String prefix) {
		List<String> result = new ArrayList<String>();
		String[] names = dir.list();
		if (names != null) {
			java.util.Arrays.sort(names);
			for (String name : names) {
				if (name.startsWith(prefix)) {
					result.add(new File(dir, name).getAbsolutePath());
				}
			}
		}
		return result;
	}

	// =====================================================================================
	// Engine access and paths
	// =====================================================================================

	public ScarpedApplication getScarpedApp() {
		return mScarpedApplication;
	}

	public String getPersistentsPath() {
		return mPersistentsPath;
	}

	/**
	 * Creates cache/temp on each call and returns it with a trailing '/'.
	 */
	public String getTempPath() {
		File temp = new File(getCacheDir(), "temp");
		temp.mkdirs();
		return temp.getAbsolutePath() + "/";
	}

	public static File getPictureStorageDirectory() {
		// getExternalFilesDir returns null when shared storage is unavailable; the Pictures folder
		// inside internal storage is used then.
		File dir = sInstance.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null) {
			dir = new File(sInstance.getFilesDir(), Environment.DIRECTORY_PICTURES);
		}
		dir.mkdirs();
		return dir;
	}

	public static ArrayList<String> getExternalFilesDirectories(String type) {
		ArrayList<String> result = new ArrayList<String>();
		// getExternalFilesDirs can hold null entries for volumes that are not available; those are
		// skipped.
		for (File dir : ContextCompat.getExternalFilesDirs(sInstance, type)) {
			if (dir != null) {
				result.add(dir.getAbsolutePath());
			}
		}
		return result;
	}

	/**
	 * Resolves the coverage download folder from the settings: the chosen folder, or with "auto"
	 * the external folder with the most free space.
	 */
	public static void setCoverageDownloadLocations() {
		// Nothing changes when no external folder exists.
		ArrayList<String> locations = getExternalFilesDirectories("coverage");
		if (locations.isEmpty()) {
			return;
		}
		if (PreferenceKeys.getBooleanPreference(PreferenceKeys.CoveragesDownloadLocationAuto, PreferenceKeys.CoveragesDownloadLocationAutoDefaultValue)) {
			// Picks the folder with the most usable space; the strict comparison keeps the earlier
			// folder on a tie. With 2 GB free on the first folder and 10 GB on the second, the
			// second is stored.
			String best = locations.get(0);
			long bestFree = -1;
			for (String location : locations) {
				long free = new File(location).getUsableSpace();
				if (free > bestFree) {
					bestFree = free;
					best = location;
				}
			}
			PreferenceKeys.putStringPreference(PreferenceKeys.CoveragesDownloadLocation, best);
		} else if (!locations.contains(PreferenceKeys.getStringPreference(PreferenceKeys.CoveragesDownloadLocation, PreferenceKeys.CoveragesDownloadLocationDefaultValue))) {
			PreferenceKeys.putStringPreference(PreferenceKeys.CoveragesDownloadLocation, locations.get(0));
		}
	}

	public static String getApplicationLabel() {
		return sInstance.getApplicationInfo().loadLabel(sInstance.getPackageManager()).toString();
	}

	/**
	 * Null only when the package manager does not know this app's own package; the callers then
	 * report 0 or an empty name.
	 */
	private static PackageInfo packageInfo() {
		try {
			return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode() {
		PackageInfo info = packageInfo();
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName() {
		PackageInfo info = packageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static boolean isAlphaVersion() {
		// Case-insensitive: a version name containing alpha in any letter case counts.
		return getVersionName().toLowerCase(Locale.US).contains("alpha");
	}

	/** Phones (smallest width under 600 dp) stay in portrait. */
	public static boolean shouldNotSupportLandscapeOrientation() {
		// smallestScreenWidthDp does not change with rotation, so the answer is the same in both
		// orientations.
		return sInstance.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	public static String translateString(String key, String defaultValue) {
		// Goes through mScarpedApplication, so call it only once the engine exists.
		return sInstance.mScarpedApplication.getInternationalizationAPI().translateString(key, defaultValue);
	}

	public static String translateCategory(String category) {
		return CommonUtils.translateString(category);
	}

	public static void showSoftInput(EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first because the input method works on the focused view;
		// SHOW_IMPLICIT asks for the keyboard without forcing it.
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Audio files of the content (persistents "audio" folder). */
	public static int getAudioPlayerCount() {
		// Counts every entry in the folder, subfolders included; a missing folder gives 0.
		String[] files = new File(sInstance.getPersistentsPath() + "audio/").list();
		return files == null ? 0 : files.length;
	}

	/**
	 * The notification of a foreground service (PreferenceKeys.notificationId_*); a tap opens
	 * the app.
	 */
	public static Notification getNotification(int notificationId, int number) {
		ScarpedApp app = sInstance;
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on; the channel is created on the first call and
		// found on later ones.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, getApplicationLabel(), NotificationManager.IMPORTANCE_LOW));
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			launch = new Intent();
		}
		// The notification id doubles as request code, so each notification id gets its own
		// PendingIntent; FLAG_IMMUTABLE keeps the launch intent from being changed by the
		// receiver.
		PendingIntent pendingIntent = PendingIntent.getActivity(app, notificationId, launch, PendingIntent.FLAG_IMMUTABLE);
		// Multi live tracking gets its own text; every other id uses the tracking text.
		String text = notificationId == PreferenceKeys.notificationId_multilivetracking
				? CommonUtils.translateString("FriendTrackerActive")
				: CommonUtils.translateString("trackingActive");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app, NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getApplicationLabel())
				.setContentText(text)
				.setSmallIcon(R.drawable.icon_notification_push)
				.setContentIntent(pendingIntent)
				.setOngoing(true);
		// A badge number is set only when positive.
		if (number > 0) {
			builder.setNumber(number);
		}
		return builder.build();
	}

	// =====================================================================================
	// Foreground state
	// =====================================================================================

	private class ForegroundTracker implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// When screens switch, the next activity starts before the previous one stops, so the
			// count stays above zero; only the step from 0 to 1 reports foreground.
			mStartedActivities++;
			if (mStartedActivities == 1) {
				for (IApplicationStateCallback listener : sApplicationStateListeners) {
					listener.onApplicationEnteredForeground();
				}
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// Only the step from 1 to 0 reports background, when the last started activity stops.
			mStartedActivities--;
			if (mStartedActivities == 0) {
				for (IApplicationStateCallback listener : sApplicationStateListeners) {
					listener.onApplicationEnteredBackground();
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	public boolean isInForeground() {
		return mStartedActivities > 0;
	}

	public static boolean isApplicationInForeground() {
		return sInstance.isInForeground();
	}

	public static void registerApplicationStateListener(IApplicationStateCallback listener) {
		// Duplicates are ignored, so a listener registered twice hears each change once.
		if (!sApplicationStateListeners.contains(listener)) {
			sApplicationStateListeners.add(listener);
			// DSUtils registers from the start-up hook, after the first screen has already brought the app to the foreground
			if (sInstance != null && sInstance.isInForeground()) {
				listener.onApplicationEnteredForeground();
			}
		}
	}

	// =====================================================================================
	// Network
	// =====================================================================================

	public static RMNetworkReceiver.STATE getCurrentNetworkState() {
		return RMNetworkReceiver.getInstance().getCurrentState();
	}

	/**
	 * True with a network; otherwise false, and with showMessage the user is told.
	 */
	public boolean isConnectionEstablished(boolean showMessage) {
		// Any state except DISCONNECTED counts, including mobile data that connectionsAllowed may
		// forbid.
		boolean connected = getCurrentNetworkState() != RMNetworkReceiver.STATE.DISCONNECTED;
		if (!connected && showMessage) {
			CommonUtils.presentMessage(CommonUtils.translateString("noInternetConnection"), false);
		}
		return connected;
	}

	/** The network may be used: on WiFi, or on mobile data when the setting allows it. */
	public static boolean connectionsAllowed() {
		RMNetworkReceiver.STATE state = getCurrentNetworkState();
		// With state MOBILE and NetworkUsageOnMobile off this is false although a network exists;
		// DISCONNECTED always gives false.
		return state == RMNetworkReceiver.STATE.WIFI
				|| (state == RMNetworkReceiver.STATE.MOBILE && PreferenceKeys.get(PreferenceKeys.NetworkUsageOnMobile));
	}

	private void updateConnectionsAllowed() {
		if (mScarpedApplication == null) {
			return;
		}
		RMNetworkReceiver.STATE state = getCurrentNetworkState();
		// Connections and streaming use separate mobile settings: plain connections need
		// NetworkUsageOnMobile, streaming needs StreamingOnMobile, and WiFi allows both.
		mScarpedApplication.getDisplayInformationAPI().connectionsAllowed(connectionsAllowed());
		mScarpedApplication.getDisplayInformationAPI().streamingAllowed(state == RMNetworkReceiver.STATE.WIFI
				|| (state == RMNetworkReceiver.STATE.MOBILE && PreferenceKeys.get(PreferenceKeys.StreamingOnMobile)));
	}

	public static void registerConnectionChangeListener(IConnectionChangeListener listener) {
		if (!sConnectionChangeListeners.contains(listener)) {
			sConnectionChangeListeners.add(listener);
		}
	}

	public static void unregisterConnectionChangeListener(IConnectionChangeListener listener) {
		sConnectionChangeListeners.remove(listener);
	}

	/** Writes the web views' cookies of the host into the engine's cookie file. */
	public static void dumpCookies(String host, String cookiePath) {
		// CookieManager returns the host's cookies as one string such as a=1; b=2, or null when
		// there are none.
		String cookies = CookieManager.getInstance().getCookie(cookieUrl(host));
		try {
			// FileWriter replaces the file, so a null cookie string leaves an empty file.
			FileWriter writer = new FileWriter(cookiePath);
			try {
				if (cookies != null) {
					// Each cookie goes on its own trimmed line: a=1; b=2 becomes the lines a=1 and
					// b=2.
					for (String cookie : cookies.split(";")) {
						if (!cookie.trim().isEmpty()) {
							writer.write(cookie.trim());
							writer.write("\n");
						}
					}
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "dumpCookies", e);
		}
	}

	/** Hands the cookies of the engine's cookie file to the web views. */
	public static void readCookies(String host, String cookiePath) {
		File file = new File(cookiePath);
		// Without the file the web views' cookies stay as they are.
		if (!file.exists()) {
			return;
		}
		CookieManager manager = CookieManager.getInstance();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.trim().isEmpty()) {
						// Each non-blank line is set as one cookie for the host's URL, matching
						// the one-per-line format dumpCookies writes.
						manager.setCookie(cookieUrl(host), line.trim());
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "readCookies", e);
		}
	}

	private static String cookieUrl(String host) {
		return host.contains("://") ? host : "https://" + host;
	}

	// =====================================================================================
	// Analytics (hits are never sent: dry run)
	// =====================================================================================

	public synchronized Tracker getAnalyticsTracker() {
		// Built once under the method's lock; later calls return the same tracker.
		if (mAnalyticsTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setDryRun(true);
			// Opted out unless both usage statistics and GA tracking are allowed; this is decided
			// only when the tracker is first built, so a later change of these settings takes
			// effect in the next process.
			analytics.setAppOptOut(!(PreferenceKeys.get(PreferenceKeys.TrackUsageStatistics)
					&& PreferenceKeys.getBooleanPreference(PreferenceKeys.AllowGATracking, PreferenceKeys.AllowGATrackingDefaultValue)));
			mAnalyticsTracker = analytics.newTracker(getPackageName());
		}
		return mAnalyticsTracker;
	}

	public void TrackEvent(String category, String action, Long value) {
		// The value is attached only when given; null sends the event without one.
		HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
		if (value != null) {
			event.setValue(value);
		}
		getAnalyticsTracker().send(event.build());
	}

	public void TrackAction(String linkType) {
		TrackEvent("Action", linkType, null);
	}

	public void TrackSubAction(String linkData) {
		// Null link data is sent as an empty action.
		TrackEvent("SubAction", linkData == null ? "" : linkData, null);
	}

	// =====================================================================================
	// Permissions, wake lock
	// =====================================================================================

	/**
	 * True if the permission is granted; otherwise it is requested with the request code and false
	 * is returned.
	 */
	public boolean checkAndRequestPermission(Activity activity, String permission, int requestCode) {
		// Checked against the app context; the answer to a request arrives later in the activity's
		// onRequestPermissionsResult with the same request code.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// Without an activity nothing is requested and the call only reports false.
		if (activity != null) {
			ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
		}
		return false;
	}

	/** Translation key of the text explaining why the app needs the permission. */
	public String getPermissionRequestMessage(String permission) {
		// Returns a translation key, not the text; both location permissions share one key and
		// both storage permissions another.
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
			return "permissionRequestLocation";
		}
		if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
			return "permissionRequestStorage";
		}
		if (Manifest.permission.CAMERA.equals(permission)) {
			return "permissionRequestCamera";
		}
		return "permissionRequestGeneric";
	}

	public void acquireWakeLock() {
		// One partial wake lock is created lazily and reused; it keeps the CPU running while the
		// screen may be off.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "scarped:gps");
		}
		// isHeld makes repeated acquires harmless; acquire without a timeout holds until
		// releaseWakeLock.
		if (!mWakeLock.isHeld()) {
			mWakeLock.acquire();
		}
	}

	public void releaseWakeLock() {
		// Does nothing when no lock exists yet or it is not held.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	// =====================================================================================
	// Location
	// =====================================================================================

	public RMLocationListener getRMLocationListener() {
		return mRMLocationListener;
	}

	/** Starts GPS updates once the location permission is granted. */
	public void initializeLocationManager(Activity activity) {
		// Returns early without setting the flag when updates were not yet possible, without fine
		// location permission or without a GPS provider, so it can be called again later, for
		// example after the permission is granted.
		if (mLocationUpdatesRequested) {
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager == null || mLocationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
			return;
		}
		updateMLTLocationRequests();
	}

	/**
	 * (Re)requests GPS updates with the interval of the settings (the shorter MLT update interval
	 * while multi live tracking runs).
	 */
	public void updateMLTLocationRequests() {
		// Without a LocationManager, which only initializeLocationManager sets, nothing is
		// requested.
		if (mLocationManager == null
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		long interval = PreferenceKeys.get(PreferenceKeys.MinSampleInterval) * 1000L;
		// While multi live tracking is active the shorter interval wins: a 10 s sample interval
		// and a 5 s MLT interval request 5000 ms.
		if (isMultiLiveTrackingActive()) {
			interval = Math.min(interval, PreferenceKeys.getLongPreference(PreferenceKeys.MultiLiveTrackingUpdateInterval,
					PreferenceKeys.MultiLiveTrackingUpdateIntervalDefaultValue) * 1000L);
		}
		// Minimum distance in meters between updates, as requestLocationUpdates takes it.
		float distance = PreferenceKeys.getIntPreference(PreferenceKeys.MinSampleDistance, PreferenceKeys.MinSampleDistanceDefaultValue);
		// The listener's own filter gets the same interval; the GPS watchdog reads it back through
		// getMinimumSampleIntervalMilliseconds.
		mRMLocationListener.setMinimumSampleIntervalMilliseconds(interval);
		// Removing first keeps the listener registered only once when this runs repeatedly; fixes
		// are delivered on the main looper.
		mLocationManager.removeUpdates(mRMLocationListener);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, mRMLocationListener, Looper.getMainLooper());
		mLocationUpdatesRequested = true;
	}

	/** A fix accepted by RMLocationListener. */
	void onLocationSample(Location location) {
		// With mocking on, each fix is moved by the same offset; the offset is taken from the
		// first fix once a region is active, and while none is active the raw fix passes and the
		// next fix tries again.
		if (useLocationMocking()) {
			if (mMockVector == null) {
				mMockVector = mockVectorTo(location);
			}
			if (mMockVector != null) {
				// A copy is changed, so the Location the listener received stays as it was.
				// Example: first fix 10.0/20.0 and camera 12.0/23.0 give the offset 2.0/3.0, and a
				// later fix 10.1/20.1 becomes 12.1/23.1.
				location = new Location(location);
				location.setLatitude(location.getLatitude() + mMockVector[0]);
				location.setLongitude(location.getLongitude() + mMockVector[1]);
			}
		}
		mLastKnownLocation = location;
		// The engine gets the fix before the app's location listeners do.
		setUserPosition(location.getLatitude(), location.getLongitude(), location.getAltitude());

		// Only GPS fixes feed the watchdog; the timeout is the larger of 30 s and three sample
		// intervals, so 2 s gives 30,000 ms and 15 s gives 45,000 ms.
		if (RMLocationListener.isGpsProvider(location.getProvider())) {
			// Removing the pending check first keeps a single watchdog in the queue.
			mHandler.removeCallbacks(mGpsSignalLostCheck);
			mHandler.postDelayed(mGpsSignalLostCheck, Math.max(GPS_SIGNAL_TIMEOUT_MILLIS, 3 * mRMLocationListener.getMinimumSampleIntervalMilliseconds()));
			// Found is reported only on the change from lost to available.
			if (!mGpsAvailable) {
				mGpsAvailable = true;
				for (GpsStateListener listener : mGpsStateListeners) {
					listener.onGpsSignalFound();
				}
			}
		}
		for (LocationListener listener : mLocationListeners) {
			listener.onLocationChanged(location);
		}
	}

	void onLocationStatusChanged(String provider, int status, Bundle extras) {
		for (LocationListener listener : mLocationListeners) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

	void onLocationProviderEnabled(String provider, boolean enabled) {
		// Turning the GPS provider off reports the signal lost at once instead of waiting for the
		// timeout; the check stays silent when the signal was already lost.
		if (!enabled && LocationManager.GPS_PROVIDER.equals(provider)) {
			mHandler.removeCallbacks(mGpsSignalLostCheck);
			mGpsSignalLostCheck.run();
		}
		for (LocationListener listener : mLocationListeners) {
			if (enabled) {
				listener.onProviderEnabled(provider);
			} else {
				listener.onProviderDisabled(provider);
			}
		}
	}

	/** Offset that moves the first real fix to the active region's camera position. */
	private double[] mockVectorTo(Location location) {
		if (mScarpedApplication == null) {
			return null;
		}
		DynamicRegionsAPI regions = mScarpedApplication.getDynamicRegionsAPI();
		long region = regions.getActiveRegion();
		if (region == DynamicRegionsAPI.getInvalidRegionIndex()) {
			return null;
		}
		// The offset is the region's camera position minus the fix, in degrees.
		double lat = regions.getCameraCoordinates(region).getGeodCoord().getLat();
		double lon = regions.getCameraCoordinates(region).getGeodCoord().getLon();
		return new double[] {lat - location.getLatitude(), lon - location.getLongitude()};
	}

	public void setMockVector(double[] vector) {
		mMockVector = vector;
	}

	public static boolean useLocationMocking() {
		return PreferenceKeys.getBooleanPreference(PreferenceKeys.UseLocationMocking, PreferenceKeys.UseLocationMockingDefaultValue);
	}

	public static boolean generateRandomWalk() {
		return PreferenceKeys.getBooleanPreference(PreferenceKeys.GenerateRandomWalk, PreferenceKeys.GenerateRandomWalkDefaultValue);
	}

	/** Feeds a position to the engine as the user position. */
	public static void setUserPosition(double lat, double lon, double height) {
		// Positions that arrive before the engine exists do not reach it.
		ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine != null) {
			engine.getNavigationAPI().setUserPosition(lat, lon, height);
		}
	}

	/** The engine's user position, null without a valid one. */
	public Location getUserPosition() {
		if (mScarpedApplication == null) {
			return null;
		}
		GeodCoordDouble position = mScarpedApplication.getNavigationAPI().getUserPosition();
		// An invalid engine position gives null; otherwise the result carries the provider name
		// engine and the engine's height as altitude.
		if (!position.isValid()) {
			return null;
		}
		Location location = new Location("engine");
		location.setLatitude(position.getLat());
		location.setLongitude(position.getLon());
		location.setAltitude(mScarpedApplication.getNavigationAPI().getUserPositionHeight());
		return location;
	}

	public Location getLastKnownLocation() {
		// Before the first accepted fix, the system's last known GPS location is returned when
		// permission is granted; it can still be null.
		if (mLastKnownLocation == null && mLocationManager != null
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		return mLastKnownLocation;
	}

	public boolean hasUserPosition() {
		// True as soon as any location is known, even an old system fix.
		return getLastKnownLocation() != null;
	}

	public boolean isGpsAvailable() {
		return mGpsAvailable;
	}

	public static boolean isGpsActivated() {
		LocationManager lm = (LocationManager) sInstance.getSystemService(Context.LOCATION_SERVICE);
		// Tells whether the GPS provider is switched on in the system settings, not whether a fix
		// exists; isGpsAvailable tells the latter.
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void showGPSInfowindow(final Activity activity) {
		Builder builder = new Builder(activity);
		builder.setTitle(CommonUtils.translateString("gpsDisabledTitle"))
				.setMessage(CommonUtils.translateString("gpsDisabledText"))
				.setPositiveButton(CommonUtils.translateString("Settings"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(CommonUtils.translateString("abort"), null);
		builder.show();
	}

	/**
	 * Interval presets of the GPS sample interval setting; the expert mode keeps the user's value.
	 */
	public static void selectGPSTimeIntervalPreset(SeekBarPreference intervalPref, String preset) {
		int seconds;
		// Energy saving samples every 10 s, MTB every 1 s and trekking every 2 s; any other preset
		// enables the slider and leaves the stored interval as it is.
		if (PreferenceKeys.GPSPresetEnergySaving.equals(preset)) {
			seconds = 10;
		} else if (PreferenceKeys.GPSPresetMTB.equals(preset)) {
			seconds = 1;
		} else if (PreferenceKeys.GPSPresetTrekking.equals(preset)) {
			seconds = 2;
		} else {
			if (intervalPref != null) {
				intervalPref.setEnabled(true);
			}
			return;
		}
		// With a slider the value is set on it and the slider is locked; without one the
		// preference is written directly.
		if (intervalPref != null) {
			intervalPref.setEnabled(false);
			intervalPref.setValue(seconds);
		} else {
			PreferenceKeys.put(PreferenceKeys.MinSampleInterval, seconds);
		}
		// Both the listener's filter and the active GPS request switch to the new interval at
		// once, for example 10,000 ms for energy saving.
		sInstance.mRMLocationListener.setMinimumSampleIntervalMilliseconds(seconds * 1000L);
		sInstance.updateMLTLocationRequests();
	}

	public void registerLocationListener(LocationListener listener) {
		if (!mLocationListeners.contains(listener)) {
			mLocationListeners.add(listener);
		}
	}

	public void unregisterLocationListener(LocationListener listener) {
		mLocationListeners.remove(listener);
	}

	public void registerGpsStateListener(GpsStateListener listener) {
		if (!mGpsStateListeners.contains(listener)) {
			mGpsStateListeners.add(listener);
		}
	}

	public void unregisterGpsStateListener(GpsStateListener listener) {
		mGpsStateListeners.remove(listener);
	}

	public void registerUserPositionsUpdateListener(UserPositionsUpdateListener listener) {
		if (!mUserPositionsUpdateListeners.contains(listener)) {
			mUserPositionsUpdateListeners.add(listener);
		}
	}

	public void unregisterUserPositionsUpdateListener(UserPositionsUpdateListener listener) {
		mUserPositionsUpdateListeners.remove(listener);
	}

	// =====================================================================================
	// Preferences
	// =====================================================================================

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only these two kinds of key matter here; every other key is ignored.
		if (PreferenceKeys.MinSampleInterval.key.equals(key) || PreferenceKeys.MinSampleDistance.equals(key)) {
			// GPS updates are requested again with the new interval / distance.
			updateMLTLocationRequests();
		} else if (PreferenceKeys.RenderTrackImages.key.equals(key)) {
			setTrackImagesRendering(sharedPreferences.getBoolean(key, PreferenceKeys.RenderTrackImages.defaultValue));
		}
	}

	// =====================================================================================
	// Regions, features and purchases
	// =====================================================================================

	public enum FeatureActivationLevel {
		NONE, SEMI, FULL
	}

	private DynamicRegionsAPI regions() {
		// Dereferences mScarpedApplication, so callers must wait for the engine.
		return mScarpedApplication.getDynamicRegionsAPI();
	}

	public static boolean isAnyRegionActive() {
		ScarpedApplication engine = sInstance.mScarpedApplication;
		// False while the engine is still being created.
		return engine != null && engine.getDynamicRegionsAPI().getActiveRegion() != DynamicRegionsAPI.getInvalidRegionIndex();
	}

	public boolean isAnyRegionAvailable() {
		DynamicRegionsAPI regions = regions();
		// Scans the regions in order and stops at the first one that is owned in any way or in
		// trial.
		for (long i = 0; i < regions.getRegionCount(); i++) {
			if (isRegionActivateable(i)) {
				return true;
			}
		}
		return false;
	}

	/** "winter" or "summer" style of the active region (the last one when none is active). */
	public static String getCurrentRegionSeasonIdentifier() {
		if (isAnyRegionActive()) {
			DynamicRegionsAPI regions = sInstance.regions();
			return regions.getRegionStyle(regions.getActiveRegion());
		}
		// Falls back to the style saved by the last successful activation.
		return PreferenceKeys.get(PreferenceKeys.LastActiveSeason);
	}

	private String regionSKU(long regionIndex) {
		// The store SKU of a region is its name in lower case, so a region named Alps sells as
		// alps.
		return regions().getRegionName(regionIndex).toLowerCase(Locale.US);
	}

	public boolean isRegionPurchaseable(long regionIndex) {
		return regions().isPurchasable(regionIndex);
	}

	public boolean isRegionPurchased(long regionIndex) {
		// A region that cannot be bought counts as owned, so such regions are always activateable.
		if (!isRegionPurchaseable(regionIndex)) {
			return true;
		}
		// Pro, a bought region SKU or a promotion still running each unlocks the region.
		return isPro() || isSKUPurchased(regionSKU(regionIndex)) || isPromoRegion(regions().getRegionName(regionIndex));
	}

	public boolean isRegionActivateable(long regionIndex) {
		return isRegionPurchased(regionIndex) || isTrialRegion(regionIndex);
	}

	/** The one trial of the install has started (on some region). */
	public boolean hasRegionTrialStarted() {
		// A stored region name means the one trial of the install was taken; nothing in this class
		// clears it.
		return !PreferenceKeys.getStringPreference(PreferenceKeys.RegionTrial, PreferenceKeys.RegionTrialDefaultValue).isEmpty();
	}

	private long regionTrialStartMillis() {
		// Parses the stored start as a UTC timestamp in the compact yyyyMMdd'T'HHmmss'Z' form that
		// isRegionInTrialPeriod writes.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(PreferenceKeys.getStringPreference(PreferenceKeys.RegionTrialTime, PreferenceKeys.RegionTrialTimeDefaultValue)).getTime();
		} catch (ParseException e) {
			// An unparsable start gives 0, so the elapsed time is huge and the trial counts as
			// over.
			return 0;
		}
	}

	/** The region is the trial region and its trial has not run out. */
	public boolean isTrialRegion(long regionIndex) {
		String trialRegion = PreferenceKeys.getStringPreference(PreferenceKeys.RegionTrial, PreferenceKeys.RegionTrialDefaultValue);
		// The trial lasts 7 * 24 hours = 604,800,000 ms; a trial started three days ago has used
		// 259,200,000 ms and is still running.
		return !trialRegion.isEmpty()
				&& trialRegion.equals(regions().getRegionName(regionIndex))
				&& System.currentTimeMillis() - regionTrialStartMillis() < REGION_TRIAL_MILLIS;
	}

	/**
	 * With startTrial, the trial of the install starts on this region if none has started yet.
	 */
	public boolean isRegionInTrialPeriod(long regionIndex, boolean startTrial) {
		// Only the first call with startTrial records a region and the start time; later calls do
		// not restart it, so they return false for any other region.
		if (startTrial && !hasRegionTrialStarted()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			PreferenceKeys.putStringPreference(PreferenceKeys.RegionTrialTime, format.format(new Date()));
			PreferenceKeys.putStringPreference(PreferenceKeys.RegionTrial, regions().getRegionName(regionIndex));
		}
		return isTrialRegion(regionIndex);
	}

	/** The active region was tested and its trial has run out. */
	public static boolean currentRegionIsExpiredTestRegion() {
		if (!isAnyRegionActive()) {
			return false;
		}
		ScarpedApp app = sInstance;
		long active = app.regions().getActiveRegion();
		String trialRegion = PreferenceKeys.getStringPreference(PreferenceKeys.RegionTrial, PreferenceKeys.RegionTrialDefaultValue);
		// True only for the region that had the trial, when it is neither owned nor inside the
		// trial window anymore.
		return trialRegion.equals(app.regions().getRegionName(active))
				&& !app.isRegionPurchased(active) && !app.isTrialRegion(active);
	}

	public boolean isSKUPurchased(String sku) {
		synchronized (mPurchasedSKUs) {
			return mPurchasedSKUs.contains(sku);
		}
	}

	public boolean isPro() {
		// Pro counts only in builds that sell a pro version.
		return Config.HAS_PRO_VERSION_PURCHASE && isSKUPurchased(RMPurchaseableAdapter.SKU_PRO);
	}

	private boolean hasSubscription() {
		synchronized (mPurchasedSKUs) {
			for (String sku : mPurchasedSKUs) {
				// Any SKU starting with subscription_, the form getSubscriptionSKU builds, counts.
				if (sku.startsWith("subscription_")) {
					return true;
				}
			}
		}
		return false;
	}

	/** All features: nothing is sold in this build, or pro / a subscription was bought. */
	public boolean fullFeaturesActivated() {
		// Builds without in-app purchases unlock everything.
		return !Config.ENABLED_INAPP_PURCHASES || isPro() || hasSubscription();
	}

	/** The features of the active region: it was bought or is being tested. */
	public boolean semiFeaturesActivated() {
		if (fullFeaturesActivated()) {
			return true;
		}
		if (!isAnyRegionActive()) {
			return false;
		}
		// Otherwise the active region decides: owned, which covers unsellable and promotion
		// regions, or in trial.
		long active = regions().getActiveRegion();
		return isRegionPurchased(active) || isTrialRegion(active);
	}

	public static boolean mayShowShapeDetails(BigInteger shapeRenderableID) {
		return sInstance.semiFeaturesActivated();
	}

	public static String getSubscriptionSKU(String suffix) {
		String packageName = sInstance.getPackageName();
		// Appends the last segment of the package name: suffix year in package com.example.maps
		// gives subscription_year_maps.
		return "subscription_" + suffix + "_" + packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	public OpenIabHelper getIabHelper() {
		return mIabHelper;
	}

	public Inventory getInventory() {
		return mInventory;
	}

	/**
	 * Asks the store for its products. No store can be reached, so the inventory stays empty and
	 * nothing counts as bought; the purchase listeners hear that no purchase was made.
	 */
	public void queryInventoryAsync() {
		CommonUtils.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				// The inventory is built off the main thread but stored and announced on it, so
				// main-thread readers see either null or the finished object.
				final Inventory inventory = new Inventory();
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mInventory = inventory;
						for (PurchaseCompletedListener listener : sPurchaseCompletedListeners) {
							listener.onCompleted(false);
						}
					}
				});
			}
		});
	}

	/**
	 * Buying goes through the billing stand-in: no store answers, so the purchase does not
	 * happen and the listeners hear it failed.
	 */
	public void purchaseItem(Activity activity, String sku) {
		// The attempt is tracked first; the user sees a toast only when an activity is given.
		TrackEvent("Purchase", sku, null);
		if (activity != null) {
			CommonUtils.showStyledToast(activity, CommonUtils.translateString("purchaseNotAvailable"), Toast.LENGTH_LONG);
		}
		// Every purchase listener hears false on every call.
		for (PurchaseCompletedListener listener : sPurchaseCompletedListeners) {
			listener.onCompleted(false);
		}
	}

	public void buyRegion(Activity activity, long regionIndex) {
		purchaseItem(activity, regionSKU(regionIndex));
	}

	/** Price of the region in the store's inventory; "" when the store has none. */
	public String getRegionPriceString(long regionIndex) {
		// Before the first inventory query, and for regions that cannot be bought, the price is
		// empty.
		if (mInventory == null || !isRegionPurchaseable(regionIndex)) {
			return "";
		}
		org.onepf.oms.appstore.googleUtils.SkuDetails details = mInventory.getSkuDetails(regionSKU(regionIndex));
		return details == null ? "" : details.getPrice();
	}

	/** Promotion regions the community server grants, each with its end date. */
	public void updatePRegions(StringTimestampPairArray pRegions) {
		Set<String> entries = new HashSet<String>();
		for (int i = 0; i < pRegions.size(); i++) {
			// Each entry is encoded as name|end time in epoch milliseconds; the set drops
			// duplicates, and the save time goes under PRegionsTS.
			entries.add(pRegions.get(i).getFirst() + "|" + pRegions.get(i).getSecond().getTime());
		}
		// apply writes to disk asynchronously, while the in-memory preferences hold the new set at
		// once.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putStringSet(PreferenceKeys.PRegions, entries)
				.putLong(PreferenceKeys.PRegionsTS, System.currentTimeMillis())
				.apply();
	}

	private boolean isPromoRegion(String regionName) {
		Set<String> entries = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(PreferenceKeys.PRegions, PreferenceKeys.PRegionsDefaultValue);
		long now = System.currentTimeMillis();
		for (String entry : entries) {
			// lastIndexOf splits at the final '|', so a name containing '|' still matches; sep > 0
			// rejects an entry with an empty name.
			int sep = entry.lastIndexOf('|');
			// An entry counts only while its end time lies in the future: an end 1000 ms after now
			// unlocks, an end equal to now does not.
			if (sep > 0 && entry.substring(0, sep).equals(regionName) && Long.parseLong(entry.substring(sep + 1)) > now) {
				return true;
			}
		}
		return false;
	}

	public static void registerPurchaseCompletedListener(PurchaseCompletedListener listener) {
		if (!sPurchaseCompletedListeners.contains(listener)) {
			sPurchaseCompletedListeners.add(listener);
		}
	}

	public static void unregisterPurchaseCompletedListener(PurchaseCompletedListener listener) {
		sPurchaseCompletedListeners.remove(listener);
	}

	public static void showFeatureNotInDemoAlert(final Activity activity, final boolean finishActivity) {
		Builder builder = new Builder(activity);
		builder.setTitle(CommonUtils.translateString("testRegion"))
				.setMessage(CommonUtils.translateString("featureNotInDemo"))
				.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the purchases screen; with finishActivity both buttons also
						// close the calling activity.
						QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionPurchasesImplicit);
						if (finishActivity) {
							activity.finish();
						}
					}
				})
				.setNegativeButton(CommonUtils.translateString("abort"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishActivity) {
							activity.finish();
						}
					}
				});
		builder.show();
	}

	/**
	 * Activates a region off the main thread (a progress dialog shows meanwhile), remembers it as
	 * the last active region and, if asked, opens the map.
	 */
	public static class ActivateRegionTask extends AsyncTask<Void, Void, Boolean> {
		private final long mRegion;
		private final Activity mActivity;
		private ProgressDialog mProgressDialog;
		private final TaskCompletionDelegate mCallback;
		private final boolean mNavigateToMap;

		/**
		 * Without navigateToMap the map screen is not opened after activation.
		 */
		public ActivateRegionTask(long region, Activity activity, ProgressDialog progressDialog, TaskCompletionDelegate callback) {
			this(region, activity, progressDialog, callback, false);
		}

		public ActivateRegionTask(long region, Activity activity, ProgressDialog progressDialog, TaskCompletionDelegate callback, boolean navigateToMap) {
			mRegion = region;
			mActivity = activity;
			mProgressDialog = progressDialog;
			mCallback = callback;
			mNavigateToMap = navigateToMap;
		}

		@Override
		protected void onPreExecute() {
			// A dialog is created only when the caller passed none and the activity is still
			// alive; a passed dialog is dismissed afterwards too.
			if (mProgressDialog == null && mActivity != null && !mActivity.isFinishing()) {
				mProgressDialog = new ProgressDialog(mActivity);
				mProgressDialog.setMessage(CommonUtils.translateString("activatingRegion"));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			ScarpedApp app = ScarpedApp.getInstance();
			// Refuses regions that are neither owned nor in trial, without touching the engine.
			if (!app.isRegionActivateable(mRegion)) {
				return false;
			}
			DynamicRegionsAPI regions = app.regions();
			regions.activateRegion(mRegion);
			// Name and style are stored right after the activation call, before its result is
			// checked.
			PreferenceKeys.put(PreferenceKeys.LastActiveRegion, regions.getName(mRegion));
			PreferenceKeys.put(PreferenceKeys.LastActiveSeason, regions.getRegionStyle(mRegion));
			// Success means the engine now reports this region as the active one.
			return regions.getActiveRegion() == mRegion;
		}

		@Override
		protected void onPostExecute(Boolean activated) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// On success resetViewRequestTS is set to now and the map opens if asked; the callback
			// runs in both cases.
			if (activated) {
				ScarpedApp.getInstance().TrackEvent("RegionActivated", ScarpedApp.getInstance().regions().getName(mRegion), null);
				RMActivity.resetViewRequestTS = new Date();
				if (mNavigateToMap && mActivity != null) {
					QuickLinkFactory.startActivity(mActivity, QuickLinkFactory.IntentActionMapView);
				}
			}
			if (mCallback != null) {
				mCallback.onTaskCompleted(this);
			}
		}
	}

	// =====================================================================================
	// Coverages
	// =====================================================================================

	/** The offline coverage of the region, -1 if it has none. */
	public int getOfflineCoverageIndex(long regionIndex) {
		OfflineCoverageAPI coverages = mScarpedApplication.getOfflineCoverageAPI();
		UIntArray indices = coverages.getCoverageIndicesForAssociatedRegion(regions().getName(regionIndex));
		// Only the first coverage of the region is used; the unsigned index is cast to int.
		return indices.isEmpty() ? -1 : (int) indices.get(0);
	}

	/**
	 * Download of one offline coverage: execute(activity) starts it in the background, the
	 * coverage download listeners hear start, progress and end.
	 */
	public static DownloadCoverage getDownloadCoverageObject(String coverageId) {
		return new DownloadCoverage(coverageId);
	}

	/**
	 * Download of one offline coverage from the server store (coverages/<id> there): the package
	 * is copied to the coverage's .part file and renamed when complete; the coverage download
	 * listeners hear start, progress and end.
	 */
	public static class DownloadCoverage {
		private final String mCoverageId;

		DownloadCoverage(String coverageId) {
			mCoverageId = coverageId;
		}

		/**
		 * Resolves the coverage id to an index first; an unknown id returns without any listener
		 * call.
		 */
		public void execute(Activity activity) {
			final ScarpedApplication engine = sInstance.mScarpedApplication;
			final OfflineCoverageAPI coverages = engine.getOfflineCoverageAPI();
			final long index = coverageIndex(engine, mCoverageId);
			if (index < 0) {
				return;
			}
			// onStarted runs on the caller's thread before the copy begins.
			for (DownloadUpdateListener listener : sCoverageDownloadListeners) {
				listener.onStarted(index);
			}
			CommonUtils.runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					// The source is the file named by the coverage id in the coverages folder of
					// the engine's server store; data goes to the download file first.
					File source = new File(new File(engine.getServerStoreDir(), "coverages"), mCoverageId);
					File part = coverages.getCoverageDownloadFile(index);
					try {
						part.getParentFile().mkdirs();
						InputStream in = new FileInputStream(source);
						try {
							OutputStream out = new FileOutputStream(part);
							try {
								// 64 KiB chunks; each chunk posts one onUpdate to the main thread,
								// so a package of 10,485,760 bytes posts 160 updates.
								byte[] buffer = new byte[65536];
								int read;
								while ((read = in.read(buffer)) > 0) {
									out.write(buffer, 0, read);
									CommonUtils.runOnMainThread(new Runnable() {
										@Override
										public void run() {
											for (DownloadUpdateListener listener : sCoverageDownloadListeners) {
												listener.onUpdate();
											}
										}
									});
								}
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
						// The package reaches the coverage's own file only by a rename after a
						// complete copy; a failed rename deletes the partial file.
						if (!part.renameTo(coverages.getCoverageFile(index))) {
							part.delete();
						}
					} catch (IOException e) {
						Log.e(TAG, "Coverage download " + mCoverageId + " failed", e);
						// Any read or write error also deletes the partial file.
						part.delete();
					}
					// onStopped is posted after success and after failure alike, with no result
					// flag.
					CommonUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							for (DownloadUpdateListener listener : sCoverageDownloadListeners) {
								listener.onStopped(index);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Searches every region's coverage list and returns the first index whose id matches, or -1
	 * when none does.
	 */
	private static long coverageIndex(ScarpedApplication engine, String coverageId) {
		DynamicRegionsAPI regions = engine.getDynamicRegionsAPI();
		OfflineCoverageAPI coverages = engine.getOfflineCoverageAPI();
		for (long region = 0; region < regions.getRegionCount(); region++) {
			UIntArray indices = coverages.getCoverageIndicesForAssociatedRegion(regions.getName(region));
			for (int i = 0; i < indices.size(); i++) {
				if (coverages.getCoverageID(indices.get(i)).equals(coverageId)) {
					return indices.get(i);
				}
			}
		}
		return -1;
	}

	public static void registerCoverageDownloadUpdateListener(DownloadUpdateListener listener) {
		if (!sCoverageDownloadListeners.contains(listener)) {
			sCoverageDownloadListeners.add(listener);
		}
	}

	public static void unregisterCoverageDownloadUpdateListener(DownloadUpdateListener listener) {
		sCoverageDownloadListeners.remove(listener);
	}

	public static void showDownloadCoverageNowAlert(final Activity activity, long regionIndex) {
		ScarpedApp app = sInstance;
		long coverage = app.getOfflineCoverageIndex(regionIndex);
		// No alert when the region has no coverage or its coverage is already available.
		if (coverage == -1 || app.mScarpedApplication.getOfflineCoverageAPI().isCoverageAvailable(coverage)) {
			return;
		}
		Builder builder = new Builder(activity);
		builder.setTitle(app.regions().getRegionTitle(regionIndex))
				.setMessage(CommonUtils.translateString("downloadCoverageNow"))
				.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionCoverages, CommonUtils.translateString("coverages_downloads"));
					}
				})
				.setNegativeButton(CommonUtils.translateString("abort"), null);
		builder.show();
	}

	// =====================================================================================
	// Filters, shapes, selections, fly-to
	// =====================================================================================

	public FilterExpression getFilterExpression() {
		return mFilterExpression;
	}

	public void setFilterExpression(FilterExpression filterExpression) {
		mFilterExpression = filterExpression;
	}

	public static ArrayList<BigInteger> getRoutingShapeIDs() {
		synchronized (sRoutingShapeIDs) {
			// Returns a copy, so callers iterate without the lock.
			return new ArrayList<BigInteger>(sRoutingShapeIDs);
		}
	}

	public static void setRoutingShapeIDs(List<BigInteger> shapeIDs) {
		synchronized (sRoutingShapeIDs) {
			sRoutingShapeIDs.clear();
			// A null list clears the routing shapes.
			if (shapeIDs != null) {
				sRoutingShapeIDs.addAll(shapeIDs);
			}
		}
	}

	public static BigInteger getSelectedShapeID() {
		return sSelectedShapeID;
	}

	public static void setSelectedShapeID(BigInteger shapeID) {
		sSelectedShapeID = shapeID;
		// Re-highlights at once; a null id drops the transient selection from the list highlighted
		// next.
		confirmSelectedShapesHighlighting();
	}

	public static void setPermantentlySelectedShapeIDs(List<BigInteger> shapeIDs) {
		synchronized (sPermanentlySelectedShapeIDs) {
			sPermanentlySelectedShapeIDs.clear();
			sPermanentlySelectedShapeIDs.addAll(shapeIDs);
		}
		confirmSelectedShapesHighlighting();
	}

	/** The selected shape and the permanently selected ones. */
	public static List<BigInteger> getSelectedShapeIDs() {
		List<BigInteger> result = new ArrayList<BigInteger>();
		synchronized (sPermanentlySelectedShapeIDs) {
			result.addAll(sPermanentlySelectedShapeIDs);
		}
		// The transient selection is appended last and only when it is not already permanent.
		if (sSelectedShapeID != null && !result.contains(sSelectedShapeID)) {
			result.add(sSelectedShapeID);
		}
		return result;
	}

	/** Highlights the selected shapes again (after the renderer's highlighting was reset). */
	public static void confirmSelectedShapesHighlighting() {
		final ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine == null) {
			return;
		}
		// The id list is taken now on the calling thread; the GL thread works on that snapshot.
		final List<BigInteger> selected = getSelectedShapeIDs();
		runOnGLView(new Runnable() {
			@Override
			public void run() {
				ShapeDatabaseAPI shapes = engine.getShapeDatabaseAPI();
				for (BigInteger shapeID : selected) {
					// Ids whose shape no longer exists are skipped; this only adds highlights and
					// never removes one.
					if (shapes.shapeExists(shapeID)) {
						engine.getScarpedRendererAPI().highlightShapeRenderable(shapes.getShapeRenderableIDFromShapeID(shapeID));
					}
				}
			}
		});
	}

	public void setLastShapeObject(BigInteger shapeID) {
		mLastShapeObject = shapeID;
	}

	/** The pending fly-to order (taken by the renderer); the last one stays for the fly-to listener. */
	public FlyToInformation getFlyToInfo() {
		return mFlyToInfo;
	}

	public void setFlyToInfo(FlyToInformation flyToInfo) {
		mFlyToInfo = flyToInfo;
		// Null clears the pending order but keeps the last non-null one.
		if (flyToInfo != null) {
			mLastFlyToInfo = flyToInfo;
		}
	}

	public FlyToInformation getLastFlyToInfo() {
		return mLastFlyToInfo;
	}

	public static void flyToShape(Activity activity, BigInteger shapeID, Intent extras) {
		flyToShape(activity, shapeID, extras, false);
	}

	public static void flyToShape(Activity activity, BigInteger shapeID, Intent extras, boolean doNotChangeZoom) {
		QuickLinkFactory.startMapViewWithFlyTo((RMActivity) activity, shapeID, extras, doNotChangeZoom);
	}

	public void flyToTrack(Activity activity, int trackID, Intent extras) {
		flyToTrack(activity, trackID, extras, true);
	}

	/** Flies to the track; with renderTrack it is also added to the rendered tracks. */
	public void flyToTrack(Activity activity, int trackID, Intent extras, boolean renderTrack) {
		TrackManagerAPI tracks = mScarpedApplication.getTrackManagerAPI();
		if (renderTrack) {
			addTrackToRender(trackID);
		}
		// The caller's intent is copied, so the added track id does not leak into it.
		Intent intent = extras == null ? new Intent() : new Intent(extras);
		intent.putExtra(PreferenceKeys.FlyToTrackId, trackID);
		QuickLinkFactory.startActivityWithFlyTo((RMActivity) activity, tracks.getFlyToInfo(trackID), null, intent);
	}

	public static void flyToPosition(GeodCoordFloat position, float height) {
		// A fly-to with distance 0 to the given point and height; the render request gives the
		// renderer a frame to take it up when a map screen is in front.
		FlyToInformation info = new FlyToInformation();
		info.setTargetPosition(position);
		info.setTargetHeight(height);
		info.setDistance(0.0f);
		sInstance.setFlyToInfo(info);
		GLView glView = sInstance.getGLView();
		if (glView != null) {
			glView.requestRender();
		}
	}

	public void toggleUserNavigationMode(Activity activity, boolean enable) {
		final de.jalmetix.scarpedAPI.NavigationAPI navigation = mScarpedApplication.getNavigationAPI();
		final de.jalmetix.scarpedAPI.NavigationAPI.NavigationMode mode;
		if (enable) {
			// Following the user needs a known location; without one a toast explains and the mode
			// stays as it was.
			if (getLastKnownLocation() == null) {
				CommonUtils.showStyledToast(activity, CommonUtils.translateString("noGPSPosition"), Toast.LENGTH_SHORT);
				return;
			}
			mode = de.jalmetix.scarpedAPI.NavigationAPI.NavigationMode.FollowUserNavigation;
		} else {
			mode = de.jalmetix.scarpedAPI.NavigationAPI.NavigationMode.FreeNavigation;
		}
		// The mode switch runs on the GL thread when a map screen is in front.
		runOnGLView(new Runnable() {
			@Override
			public void run() {
				navigation.switchNavigationMode(mode);
			}
		});
	}

	/** The GL view of the map screen in front, null if none. */
	public GLView getGLView() {
		// Only a foreground RMMapView supplies a GL view; any other screen gives null.
		RMActivity activity = RMActivity.getForegroundActivity();
		if (activity instanceof RMMapView) {
			return ((RMMapView) activity).getGLView();
		}
		return null;
	}

	/** Runs on the GL thread of the map screen, or at once when no map screen is in front. */
	public static void runOnGLView(Runnable runnable) {
		GLView glView = sInstance.getGLView();
		if (glView != null) {
			// Queued on the GL thread with a render request; with no map screen in front the
			// runnable runs at once on the calling thread.
			glView.queueEvent(runnable);
			glView.requestRender();
		} else {
			runnable.run();
		}
	}

	/** Removes the icon the app created under this id (createShapeIcon). */
	public void removeShape(int shapeID) {
		final BigInteger renderableID;
		synchronized (mShapeIcons) {
			// The map entry is removed under its lock; an unknown id returns without a GL call.
			renderableID = mShapeIcons.remove(shapeID);
		}
		if (renderableID == null) {
			return;
		}
		runOnGLView(new Runnable() {
			@Override
			public void run() {
				mScarpedApplication.getScarpedRendererAPI().deleteShapeRenderable(renderableID);
			}
		});
	}

	/**
	 * Puts an icon on the 3D map under the app's id (an earlier icon with that id is replaced).
	 */
	public void createShapeIcon(int shapeID, String parentName, float lon, float lat, String image, String name,
								String description, String type, String folder, float size, float minVisibleHeight,
								float maxPixelWorld, float maxVisibleHeight, int priority, Vector4f color) {
		// Any icon stored under the same id is removed first, so each id maps to at most one
		// renderable.
		removeShape(shapeID);
		// Created on the calling thread, while the deletion goes through runOnGLView.
		BigInteger renderableID = mScarpedApplication.getScarpedRendererAPI().createShapeIcon(lon, lat, image, name, description, type, folder,
				size, minVisibleHeight, maxPixelWorld, maxVisibleHeight, priority, color, false, true);
		synchronized (mShapeIcons) {
			mShapeIcons.put(shapeID, renderableID);
		}
	}

	// =====================================================================================
	// Taps
	// =====================================================================================

	/** A tap in screen pixels. */
	public void notifyAboutTap(int x, int y, boolean isLong) {
		// Instance listeners hear a tap before the static GL view listeners; this overload carries
		// screen pixels.
		for (ITapListener listener : mTapListeners) {
			if (isLong) listener.onLongTap(x, y); else listener.onTap(x, y);
		}
		for (ITapListener listener : sGLViewTapListeners) {
			if (isLong) listener.onLongTap(x, y); else listener.onTap(x, y);
		}
	}

	/** A tap on the terrain (longitude, latitude). */
	public void notifyAboutTap(float x, float y, boolean isLong) {
		// Same order for terrain taps; the float overload reaches the float listener methods.
		for (ITapListener listener : mTapListeners) {
			if (isLong) listener.onLongTap(x, y); else listener.onTap(x, y);
		}
		for (ITapListener listener : sGLViewTapListeners) {
			if (isLong) listener.onLongTap(x, y); else listener.onTap(x, y);
		}
	}

	public void registerTapListener(ITapListener listener) {
		if (!mTapListeners.contains(listener)) {
			mTapListeners.add(listener);
		}
	}

	public void unregisterTapListener(ITapListener listener) {
		mTapListeners.remove(listener);
	}

	public static void registerGLViewTapListener(ITapListener listener) {
		if (!sGLViewTapListeners.contains(listener)) {
			sGLViewTapListeners.add(listener);
		}
	}

	public static void unregisterGLViewTapListener(ITapListener listener) {
		sGLViewTapListeners.remove(listener);
	}

	/** A click on a map balloon: its action, the shape's page, or the intent it carries. */
	public void onClickBalloonOverlay(BalloonOverlayView balloon) {
		RMActivity activity = RMActivity.getForegroundActivity();
		// A balloon action takes priority over everything else.
		if (balloon.getAction() != null) {
			balloon.getAction().run();
			return;
		}
		ShapeObject shape = balloon.getShape();
		if (shape != null) {
			// For a shape the foreground screen may supply an intent; without one an html_info
			// attribute opens the details page, and failing that a non-empty audio URI is played.
			Intent intent = activity instanceof IMapEventsCallback ? ((IMapEventsCallback) activity).getIntentForShape(shape.getID()) : null;
			if (intent == null && shape.hasAttribute("html_info") && !shape.getAttributeValue("html_info").isEmpty() && activity != null) {
				QuickLinkFactory.showShapeDetails(activity, shape.getName(), shape.getAttributeValue("html_info"),
						mScarpedApplication.getShapeDatabaseAPI().getShapeRenderableIDFromShapeID(shape.getID()));
				return;
			}
			if (intent == null && !Uri.EMPTY.equals(balloon.getAudioUri())) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(balloon.getAudioUri(), "audio/*");
			}
			// A missing handler for the intent is logged instead of thrown.
			if (intent != null && activity != null) {
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w(TAG, "No activity for " + intent);
				}
			}
			return;
		}
		Intent intent = balloon.getIntent();
		// A non-shape balloon starts its intent only if it names a component or an action; with no
		// intent at all a temporary track behind it is hidden instead.
		if (intent != null && activity != null && (intent.getComponent() != null || intent.getAction() != null)) {
			activity.startActivity(intent);
		} else if (intent == null && balloon.getTrackId() != TrackManagerAPI.getInvalidTrackId()
				&& mScarpedApplication.getTrackManagerAPI().isTemporaryTrack(balloon.getTrackId())) {
			setTrackVisible(balloon.getTrackId(), false);
		}
	}

	// =====================================================================================
	// Track rendering
	// =====================================================================================

	public static boolean getOwnTracksRendering() {
		return PreferenceKeys.getBooleanPreference(PreferenceKeys.RenderOwnTracks, PreferenceKeys.RenderOwnTracksDefaultValue);
	}

	public static boolean getGPXTracksRendering() {
		return PreferenceKeys.getBooleanPreference(PreferenceKeys.RenderGPXTracks, PreferenceKeys.RenderGPXTracksDefaultValue);
	}

	public static boolean getMLTTracksRendering() {
		return PreferenceKeys.getBooleanPreference(PreferenceKeys.RenderMLTTracks, PreferenceKeys.RenderMLTTracksDefaultValue);
	}

	public static boolean getTrackImagesRendering() {
		return PreferenceKeys.get(PreferenceKeys.RenderTrackImages);
	}

	/** Own tracks on or off; returns the own tracks now rendered. */
	public static List<Integer> setOwnTracksRendering(boolean render) {
		PreferenceKeys.putBooleanPreference(PreferenceKeys.RenderOwnTracks, render);
		// The preference is stored even while the engine is missing, when the returned list is
		// empty.
		return setGroupRendering(TrackManagerAPI.getOriginGroupOwn(), render);
	}

	/** Imported (GPX) tracks on or off; returns the imported tracks now rendered. */
	public static List<Integer> setGPXTracksRendering(boolean render) {
		PreferenceKeys.putBooleanPreference(PreferenceKeys.RenderGPXTracks, render);
		return setGroupRendering(TrackManagerAPI.getOriginGroupImported(), render);
	}

	/** Tracks of the multi live tracking users on or off; returns those now rendered. */
	public static List<Integer> setMLTTracksRendering(boolean render) {
		PreferenceKeys.putBooleanPreference(PreferenceKeys.RenderMLTTracks, render);
		List<Integer> rendered = new ArrayList<Integer>();
		ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine == null) {
			return rendered;
		}
		TrackManagerAPI tracks = engine.getTrackManagerAPI();
		de.jalmetix.scarpedAPI.MLTIDArray ids = tracks.getMultiLiveTrackingTrackIds();
		for (int i = 0; i < ids.size(); i++) {
			int trackId = ids.get(i).getTrackId();
			// Switching on renders every MLT track and returns them; switching off keeps tracks
			// shown one by one and returns an empty list.
			if (render) {
				tracks.enableTrackRendering(trackId);
				rendered.add(trackId);
			} else if (!isTrackVisible(trackId)) {
				tracks.disableTrackRendering(trackId);
			}
		}
		return rendered;
	}

	private static List<Integer> setGroupRendering(String originGroup, boolean render) {
		List<Integer> rendered = new ArrayList<Integer>();
		ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine == null) {
			return rendered;
		}
		TrackManagerAPI tracks = engine.getTrackManagerAPI();
		de.jalmetix.scarpedAPI.IntArray ids = tracks.getTrackIds();
		for (int i = 0; i < ids.size(); i++) {
			int trackId = ids.get(i);
			// Only tracks whose origin group matches are touched.
			if (!originGroup.equals(tracks.getOriginGroup(trackId))) {
				continue;
			}
			if (render) {
				tracks.enableTrackRendering(trackId);
				rendered.add(trackId);
			} else if (!isTrackVisible(trackId)) {
				tracks.disableTrackRendering(trackId);
			}
		}
		return rendered;
	}

	public static void setTrackImagesRendering(boolean render) {
		// Stored first, then applied to the engine when it exists.
		PreferenceKeys.put(PreferenceKeys.RenderTrackImages, render);
		ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine != null) {
			engine.getTrackManagerAPI().setRenderingTrackImages(render);
		}
	}

	/** The tracks shown one by one (besides the groups switched on). */
	public static Collection<Integer> getTracksToRender() {
		synchronized (sTracksToRender) {
			// A copy in insertion order.
			return new ArrayList<Integer>(sTracksToRender);
		}
	}

	public static void addTrackToRender(int trackId) {
		setTrackVisible(trackId, true);
	}

	public static void clearTracksToRender() {
		List<Integer> cleared;
		synchronized (sTracksToRender) {
			// The set is copied and cleared under the lock; the engine calls happen after the lock
			// is released, and ids of tracks that no longer exist are skipped.
			cleared = new ArrayList<Integer>(sTracksToRender);
			sTracksToRender.clear();
		}
		ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine != null) {
			for (int trackId : cleared) {
				if (engine.getTrackManagerAPI().trackExists(trackId)) {
					engine.getTrackManagerAPI().disableTrackRendering(trackId);
				}
			}
		}
	}

	public static boolean isTrackVisible(int trackId) {
		synchronized (sTracksToRender) {
			return sTracksToRender.contains(trackId);
		}
	}

	public static void setTrackVisible(int trackId, boolean visible) {
		synchronized (sTracksToRender) {
			// The set changes even when the engine or the track is missing, so the choice is
			// remembered; the engine hears only about existing tracks.
			if (visible) {
				sTracksToRender.add(trackId);
			} else {
				sTracksToRender.remove(trackId);
			}
		}
		ScarpedApplication engine = sInstance.mScarpedApplication;
		if (engine != null && engine.getTrackManagerAPI().trackExists(trackId)) {
			if (visible) {
				engine.getTrackManagerAPI().enableTrackRendering(trackId);
			} else {
				engine.getTrackManagerAPI().disableTrackRendering(trackId);
			}
		}
	}

	/**
	 * Asks whether to delete the track, then deletes it: through the community server when the
	 * track is stored there (it goes there and here), otherwise here only. The track being recorded
	 * is aborted through the tracking service instead.
	 */
	public void deleteTrack(final int trackId, Context context, final ITrackingService service, final IOperationDone onDeleted) {
		final TrackManagerAPI tracks = mScarpedApplication.getTrackManagerAPI();
		Builder builder = new Builder(context);
		builder.setMessage(String.format(CommonUtils.translateString("deleteTrackQuestion"), tracks.getName(trackId)))
				.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The track is hidden first in every case.
						setTrackVisible(trackId, false);
						// The track being recorded goes through the service's abort, a
						// server-associated track through XLContentUtils when the community is
						// enabled, and any other track is deleted locally; onDeleted runs after
						// any of the three.
						if (service != null && trackId == RMTrackingService.getCurrentTrackingTrackId()) {
							service.abortTracking();
						} else if (Config.ENABLED_COMMUNITY && XLContentUtils.isTrackAssociatedWithServer(trackId)) {
							XLContentUtils.deleteTrack(trackId);
						} else {
							tracks.deleteTrack(trackId);
						}
						if (onDeleted != null) {
							onDeleted.operationDone();
						}
					}
				})
				.setNegativeButton(CommonUtils.translateString("abort"), null);
		builder.show();
	}

	public void registerTrackChangeListener(ITrackChangeCallback listener) {
		if (!mTrackChangeListeners.contains(listener)) {
			mTrackChangeListeners.add(listener);
		}
	}

	public void unregisterTrackChangeListener(ITrackChangeCallback listener) {
		mTrackChangeListeners.remove(listener);
	}

	public static void storeTopoShapelayersEnabledState() {
		ScarpedApplication engine = sInstance.mScarpedApplication;
		// Stores nothing unless the build persists layer states and the engine exists.
		if (engine == null || !Config.PERSIST_LAYER_ACTIVATION_STATES) {
			return;
		}
		de.jalmetix.scarpedAPI.ShapeLayerAPI layers = engine.getShapeLayerAPI();
		for (long layerID : CommonUtils.toArrayList(layers.listShapeLayerIDs())) {
			// One boolean per layer under LayerEnabled plus the layer name, so two layers with the
			// same name share one entry.
			PreferenceKeys.putBooleanPreference(PreferenceKeys.LayerEnabled + layers.getShapeLayerName(layerID), layers.isRenderingEnabled(layerID));
		}
	}

	public void registerShapeLayerStateListener(IShapeLayerStateCallback listener) {
		if (!mShapeLayerStateListeners.contains(listener)) {
			mShapeLayerStateListeners.add(listener);
		}
	}

	public void unregisterShapeLayerStateListener(IShapeLayerStateCallback listener) {
		mShapeLayerStateListeners.remove(listener);
	}

	public void onShapeLayersChanged() {
		for (IShapeLayerStateCallback listener : mShapeLayerStateListeners) {
			listener.onShapeLayersChanged();
		}
	}

	// =====================================================================================
	// Multi live tracking
	// =====================================================================================

	public static boolean isMultiLiveTrackingActive() {
		// Active means the engine's MLT user id differs from the invalid id; false while the
		// engine is missing.
		return sInstance.mScarpedApplication != null
				&& sInstance.mScarpedApplication.getTrackManagerAPI().getMultiLiveTrackingUID() != de.jalmetix.scarpedAPI.scarpedAPI.getInvalidUID();
	}

	/** (Re)starts multi live tracking through its service. */
	public static void restartMultiLiveTracking() {
		MultiLiveTrackingService.start();
	}

	public static void stopMultiLiveTracking() {
		ScarpedApp app = sInstance;
		// The setting goes off first, so onAPIPostInitialization will not restart tracking in the
		// next process.
		PreferenceKeys.putBooleanPreference(PreferenceKeys.MultiLiveTrackingEnabled, false);
		if (app.mScarpedApplication != null) {
			app.mScarpedApplication.getTrackManagerAPI().stopMultiLiveTracking();
		}
		MultiLiveTrackingService.activateForegroundMode(false);
		app.stopService(new Intent(app, MultiLiveTrackingService.class));
		// GPS is re-requested last; the shorter MLT interval applies only while
		// isMultiLiveTrackingActive is true.
		app.updateMLTLocationRequests();
	}

	/** Hooks the app's listeners to the engine's MLT events before tracking starts. */
	public void startMultiLiveTrackingListeners() {
		// The bridge is created and registered once; later calls return at once.
		if (mMultiLiveTrackingCallback != null) {
			return;
		}
		mMultiLiveTrackingCallback = new MultiLiveTrackingCallback() {
			@Override
			public void onMultiLiveTrackingStarted() {
				// Each engine event is posted to the main thread; start and stop tell
				// XLContentUtils before both listener lists.
				post(new Runnable() {
					@Override
					public void run() {
						XLContentUtils.onMultiLiveTrackingStarted();
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingStarted();
						for (IMultiLiveTrackingState l : mMultiLiveTrackingStartedListeners) l.onMultiLiveTrackingStarted();
					}
				});
			}

			@Override
			public void onMultiLiveTrackingStopped() {
				post(new Runnable() {
					@Override
					public void run() {
						XLContentUtils.onMultiLiveTrackingStopped();
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingStopped();
						for (IMultiLiveTrackingState l : mMultiLiveTrackingStartedListeners) l.onMultiLiveTrackingStopped();
					}
				});
			}

			@Override
			public void onMultiLiveTrackingError(final String errorMsg) {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingError(errorMsg);
					}
				});
			}

			@Override
			public void onMultiLiveTrackingUserAdded(final long uid) {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingUserAdded(uid);
						// User added, lost or changed also notify the user position listeners.
						notifyUserPositionsUpdate();
					}
				});
			}

			@Override
			public void onMultiLiveTrackingUserLost(final long uid) {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingUserLost(uid);
						notifyUserPositionsUpdate();
					}
				});
			}

			@Override
			public void onMultiLiveTrackingUserChanged(final long uid) {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingUserChanged(uid);
						notifyUserPositionsUpdate();
					}
				});
			}

			@Override
			public void onMultiLiveTrackingFriendListChanged() {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingFriendListChanged();
					}
				});
			}

			@Override
			public void onMultiLiveTrackingInvitationReceived(final long uid, final String name) {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingInvitationReceived(uid, name);
					}
				});
			}

			@Override
			public void onMultiLiveTrackingDeletedByFriend(final String name) {
				post(new Runnable() {
					@Override
					public void run() {
						for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingDeletedByFriend(name);
					}
				});
			}
		};
		// Needs the engine; the null check above keeps this to one registration.
		mScarpedApplication.getTrackManagerAPI().registerMultiLiveTrackingCallback(mMultiLiveTrackingCallback);
	}

	private void notifyUserPositionsUpdate() {
		for (UserPositionsUpdateListener listener : mUserPositionsUpdateListeners) {
			listener.onUserPositionsUpdate();
		}
	}

	public void showMLTSession(Activity activity, long sessionId) {
		TrackManagerAPI tracks = mScarpedApplication.getTrackManagerAPI();
		de.jalmetix.scarpedAPI.IntArray trackIds = tracks.getMultiLiveTrackingSession(sessionId);
		// An empty session does nothing.
		if (trackIds.isEmpty()) {
			return;
		}
		for (int i = 0; i < trackIds.size(); i++) {
			addTrackToRender(trackIds.get(i));
		}
		// Every session track is rendered first, then the first one is flown to without adding it
		// again.
		flyToTrack(activity, trackIds.get(0), null, false);
	}

	public void registerMultiLiveTrackingListener(IMultiLiveTrackingCallback listener) {
		if (!mMultiLiveTrackingListeners.contains(listener)) {
			mMultiLiveTrackingListeners.add(listener);
		}
	}

	public void unregisterMultiLiveTrackingListener(IMultiLiveTrackingCallback listener) {
		mMultiLiveTrackingListeners.remove(listener);
	}

	public void registerMultiLiveTrackingStartedListener(IMultiLiveTrackingState listener) {
		if (!mMultiLiveTrackingStartedListeners.contains(listener)) {
			mMultiLiveTrackingStartedListeners.add(listener);
		}
	}

	public void unregisterMultiLiveTrackingStartedListener(IMultiLiveTrackingState listener) {
		mMultiLiveTrackingStartedListeners.remove(listener);
	}

	/**
	 * Hands the listener to the engine's group events: XLContentUtils' group updates directly, the screens through
	 * mGroupsChangeForwarder on the main thread (kept last, so XLContentUtils has read the groups first).
	 */
	public void registerGroupsChangeListener(IGroupsChangeCallback listener) {
		if (mGroupsChangeListeners.contains(listener)) {
			return;
		}
		mGroupsChangeListeners.add(listener);
		// While the engine is missing the listener is only listed; the engine side is wired on a
		// later registration.
		if (mScarpedApplication != null) {
			TrackManagerAPI tm = mScarpedApplication.getTrackManagerAPI();
			if (listener instanceof GroupsChangeCallback) {
				tm.registerGroupsChangeCallback((GroupsChangeCallback) listener);
			}
			tm.unregisterGroupsChangeCallback(mGroupsChangeForwarder);
			tm.registerGroupsChangeCallback(mGroupsChangeForwarder);
		}
	}

	private final GroupsChangeCallback mGroupsChangeForwarder = new GroupsChangeCallback() {
		// Event codes: 0 added, 1 changed, 2 invited, 3 lost, 4 checked with gid 0.
		@Override public void onGroupAdded(long gid) { forwardGroupsChange(0, gid); }
		@Override public void onGroupChanged(long gid) { forwardGroupsChange(1, gid); }
		@Override public void onGroupInvited(long gid) { forwardGroupsChange(2, gid); }
		@Override public void onGroupLost(long gid) { forwardGroupsChange(3, gid); }
		@Override public void onGroupsChecked() { forwardGroupsChange(4, 0); }
	};

	private void forwardGroupsChange(final int event, final long gid) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (IGroupsChangeCallback l : mGroupsChangeListeners) {
					// Engine-side listeners already got the event directly, so they are skipped to
					// avoid a second call.
					if (l instanceof GroupsChangeCallback) {
						continue;
					}
					// Example: onGroupLost(7) arrives as code 3 and calls onGroupLost(7) on each
					// screen listener.
					switch (event) {
						case 0: l.onGroupAdded(gid); break;
						case 1: l.onGroupChanged(gid); break;
						case 2: l.onGroupInvited(gid); break;
						case 3: l.onGroupLost(gid); break;
						default: l.onGroupsChecked();
					}
				}
			}
		});
	}

	public void unregisterGroupsChangeListener(IGroupsChangeCallback listener) {
		mGroupsChangeListeners.remove(listener);
		// Only a GroupsChangeCallback is removed from the engine; the forwarder stays registered.
		if (listener instanceof GroupsChangeCallback && mScarpedApplication != null) {
			mScarpedApplication.getTrackManagerAPI().unregisterGroupsChangeCallback((GroupsChangeCallback) listener);
		}
	}

	public void registerUsersRetrievedListener(IUsersRetrievedCallback listener) {
		if (!mUsersRetrievedListeners.contains(listener)) {
			mUsersRetrievedListeners.add(listener);
		}
	}

	public void unregisterUsersRetrievedListener(IUsersRetrievedCallback listener) {
		mUsersRetrievedListeners.remove(listener);
	}

	public void onUsersRetrieved() {
		for (IUsersRetrievedCallback listener : mUsersRetrievedListeners) {
			listener.onUsersRetrieved();
		}
	}

	// =====================================================================================
	// Engine callbacks: tracks, Berchtesgaden, Komoot
	// =====================================================================================

	private void registerEngineCallbacks() {
		// Called on the startup thread before startup(); each event is posted to the main thread
		// before the track listeners run.
		mTrackChangeCallback = new TrackChangeCallback() {
			@Override
			public void onTrackAdded(final int id) {
				post(new Runnable() {
					@Override
					public void run() {
						for (ITrackChangeCallback l : mTrackChangeListeners) l.onTrackAdded(id);
					}
				});
			}

			@Override
			public void onTracksChanged() {
				post(new Runnable() {
					@Override
					public void run() {
						for (ITrackChangeCallback l : mTrackChangeListeners) l.onTracksChanged();
					}
				});
			}

			@Override
			public void onTrackRemoved(final int id) {
				post(new Runnable() {
					@Override
					public void run() {
						// A removed track also leaves the set of tracks shown one by one.
						synchronized (sTracksToRender) {
							sTracksToRender.remove(id);
						}
						for (ITrackChangeCallback l : mTrackChangeListeners) l.onTrackRemoved(id);
					}
				});
			}

			@Override
			public void onTrackSampleAdded(final int id, final float lat, final float lon, final float height, final long timeMillis) {
				post(new Runnable() {
					@Override
					public void run() {
						// Only latitude and longitude reach the listeners; height and time are not
						// passed on.
						TrackSample sample = new TrackSample(lat, lon);
						for (ITrackChangeCallback l : mTrackChangeListeners) l.onTrackSampleAdded(id, sample);
					}
				});
			}

			@Override
			public void onTrackMetaDataChanged(final int id) {
				post(new Runnable() {
					@Override
					public void run() {
						for (ITrackChangeCallback l : mTrackChangeListeners) l.onTrackMetaDataChanged(id);
					}
				});
			}

			@Override
			public void onTracksImageRenderingChanged() {
				post(new Runnable() {
					@Override
					public void run() {
						for (ITrackChangeCallback l : mTrackChangeListeners) l.onTracksImageRenderingChanged();
					}
				});
			}
		};
		mScarpedApplication.getTrackManagerAPI().registerTrackChangeCallback(mTrackChangeCallback);
	}

	public void registerBerchtesgadenServerRequestsListener(IBerchtesgadenServerRequestsCallback listener) {
		if (!mBerchtesgadenListeners.contains(listener)) {
			mBerchtesgadenListeners.add(listener);
		}
		// The engine bridge is created on the first registration only.
		if (mBerchtesgadenCallback == null) {
			mBerchtesgadenCallback = new BerchtesgadenServerRequestsCallback() {
				@Override
				public void onPathConditionsUpdated() {
					post(new Runnable() {
						@Override
						public void run() {
							for (IBerchtesgadenServerRequestsCallback l : mBerchtesgadenListeners) l.onPathConditionsUpdated();
						}
					});
				}

				@Override
				public void onEventsUpdated() {
					post(new Runnable() {
						@Override
						public void run() {
							for (IBerchtesgadenServerRequestsCallback l : mBerchtesgadenListeners) l.onEventsUpdated();
						}
					});
				}
			};
			// Registered with the engine's Berchtesgaden request handler; unregistering listeners
			// never removes it.
			mScarpedApplication.getServerCommunicationAPI().getBerchtesgadenServerRequests()
					.registerBerchtesgadenServerRequestsCallback(mBerchtesgadenCallback);
		}
	}

	public void unregisterBerchtesgadenServerRequestsListener(IBerchtesgadenServerRequestsCallback listener) {
		mBerchtesgadenListeners.remove(listener);
	}

	public void registerKomootServerRequestsListener(IKomootServerRequestsCallback listener) {
		if (!mKomootListeners.contains(listener)) {
			mKomootListeners.add(listener);
		}
	}

	public void unregisterKomootServerRequestsListener(IKomootServerRequestsCallback listener) {
		mKomootListeners.remove(listener);
	}

	/** For KomootUtils, which tells these listeners the results of its requests. */
	List<IKomootServerRequestsCallback> getKomootServerRequestsListeners() {
		// Returns the live list, not a copy; being copy-on-write, it can be iterated while
		// listeners come and go.
		return mKomootListeners;
	}

	public void onWeatherUpdatedForRegion(long regionIndex) {
		RMActivity activity = RMActivity.getForegroundActivity();
		if (activity != null) {
			// Only the foreground RMActivity is refreshed; nothing happens without one.
			activity.updateUI();
		}
	}

	private void post(Runnable runnable) {
		// Runs on the main looper, in posting order.
		mHandler.post(runnable);
	}

	// =====================================================================================
	// Community server results (forwarded to the registered IRequestCallbackListeners; the account results on the
	// main thread, since the screens update their views from them)
	// =====================================================================================

	public void registerRequestCallbackListener(IRequestCallbackListener listener) {
		if (!mRequestCallbackListeners.contains(listener)) {
			mRequestCallbackListeners.add(listener);
		}
	}

	public void unregisterRequestCallbackListener(IRequestCallbackListener listener) {
		mRequestCallbackListeners.remove(listener);
	}

	public void onLoggedInResult(final LoggedInState state) {
		// Account results are posted to the main thread before the listeners run.
		post(() -> { for (IRequestCallbackListener l : mRequestCallbackListeners) l.onLoggedInResult(state); });
	}

	public void onLoginResult(final LoginResult result) {
		post(() -> {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onLoginResult(result);
		// A successful or redundant login also tells the MLT listeners, after the request
		// listeners.
		if (result == LoginResult.LOGIN_OKAY || result == LoginResult.ALREADY_LOGGED_IN) {
			for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingLogin();
		}
		});
	}

	public void onLogoutResult(final ActionResult result) {
		post(() -> {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onLogoutResult(result);
		// Only a successful logout tells the MLT listeners.
		if (result == ActionResult.ACTION_OKAY) {
			for (IMultiLiveTrackingCallback l : mMultiLiveTrackingListeners) l.onMultiLiveTrackingLogout();
		}
		});
	}

	public void onRetrieveSharesResponse(GetSharesResponse response) {
		// Runs the listeners on the caller's thread, like the share, group, position and track
		// results below.
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onRetrieveSharesResponse(response);
	}

	public void onRegistrationResult(final RegistrationResult result) {
		post(() -> { for (IRequestCallbackListener l : mRequestCallbackListeners) l.onRegistrationResult(result); });
	}

	public void onResetResult(final ResetResult result) {
		post(() -> { for (IRequestCallbackListener l : mRequestCallbackListeners) l.onResetResult(result); });
	}

	public void onUpdateShareResponse(UpdateShareActionResponse response) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onUpdateShareResponse(response);
	}

	public void onTrackRemovalResponse(ActionResult result) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onTrackRemovalResponse(result);
	}

	public void onSendPositionResponse(ActionResponse response) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onSendPositionResponse(response);
	}

	public void onUpdatePositionsResponse(long result) {
		// Position results also notify the user position listeners.
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onUpdatePositionsResponse(result);
		notifyUserPositionsUpdate();
	}

	public void onShareTrackResponse(ShareActionResponse response) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onShareTrackResponse(response);
	}

	public void onGroupsActionResponse(GroupsActionResponse response) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onGroupsActionResponse(response);
	}

	public void onGroupActionResponse(GroupActionResponse response) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onGroupActionResponse(response);
	}

	public void onUIDActionResponse(UIDActionResponse response) {
		for (IRequestCallbackListener l : mRequestCallbackListeners) l.onUIDActionResponse(response);
	}

	// =====================================================================================
	// HTML pages, tips and prompts
	// =====================================================================================

	/** Page files of a basename: html/<basename>_1.html, _2.html, … in the persistents folder. */
	private static String pagePath(String basename, int page) {
		// Page numbers start at 1: page 1 of basename tips is html/tips_1.html.
		return sInstance.getPersistentsPath() + "html/" + basename + "_" + page + ".html";
	}

	public static int getNumberOfPages(String basename) {
		int count = 0;
		// Counts consecutive pages from 1 and stops at the first gap: with _1, _2 and _4 present
		// the count is 2.
		while (new File(pagePath(basename, count + 1)).exists()) {
			count++;
		}
		return count;
	}

	/** URL of the page (position counts from 0) in the user's language where it exists. */
	public static String getHTMLPage(String basename, int position) {
		String path = sInstance.mScarpedApplication.getInternationalizationAPI()
				.findBestFittingFileLocalization(pagePath(basename, position + 1), Utils.getLanguageCode());
		return "file://" + path;
	}

	/**
	 * Shows the pages of the basename in a dialog; false if there are none.
	 */
	public static boolean showHTMLsDialog(FragmentActivity activity, String basename, boolean dismissable, boolean simple, String dontShowAgainPreferenceKey) {
		// Returns false without a dialog when there is no page 1 or the activity is finishing; the
		// fragment tag is the basename.
		if (getNumberOfPages(basename) < 1 || activity.isFinishing()) {
			return false;
		}
		RMHTMLsDialog dialog = new RMHTMLsDialog(basename, dismissable, simple, dontShowAgainPreferenceKey);
		dialog.show(activity.getSupportFragmentManager(), basename);
		return true;
	}

	public static void showTips(RMActivity activity) {
		// The don't-show-again key is passed only when the build shows that checkbox.
		showHTMLsDialog(activity, PreferenceKeys.HTMLBasenameTips, true, true,
				Config.SHOW_DONT_SHOW_AGAIN_CHECKBOX_FOR_TIPS ? PreferenceKeys.DontShowTips.key : null);
	}

	/**
	 * Kept per process, so it resets when the app restarts.
	 */
	private static boolean sTipsShownThisSession = false;

	public static boolean showTipsIfNotAlreadyShown(FragmentActivity activity) {
		if (!Config.ENABLED_SHOW_TIPS || sTipsShownThisSession || PreferenceKeys.get(PreferenceKeys.DontShowTips)) {
			return false;
		}
		if (showHTMLsDialog(activity, PreferenceKeys.HTMLBasenameTips, true, true,
				Config.SHOW_DONT_SHOW_AGAIN_CHECKBOX_FOR_TIPS ? PreferenceKeys.DontShowTips.key : null)) {
			// Marked only after a dialog was actually shown.
			sTipsShownThisSession = true;
			return true;
		}
		return false;
	}

	public static boolean showPrivacyPolicyIfNotAlreadyShown(FragmentActivity activity) {
		if (!PreferenceKeys.getBooleanPreference(PreferenceKeys.ShowPrivacyPolicyOnStartup, PreferenceKeys.ShowPrivacyPolicyOnStartupDefaultValue)) {
			return false;
		}
		if (showHTMLsDialog(activity, PreferenceKeys.HTMLBasenamePrivacyPolicy, false, true, null)) {
			// The show flag is cleared only after the dialog was shown, so missing pages keep the
			// prompt pending.
			PreferenceKeys.putBooleanPreference(PreferenceKeys.ShowPrivacyPolicyOnStartup, false);
			return true;
		}
		return false;
	}

	public static boolean showDisclaimerIfNotAlreadyShown(FragmentActivity activity) {
		if (!PreferenceKeys.getBooleanPreference(PreferenceKeys.ShowDisclaimer, PreferenceKeys.ShowDisclaimerDefaultValue)) {
			return false;
		}
		if (showHTMLsDialog(activity, PreferenceKeys.HTMLBasenameDisclaimer, false, true, null)) {
			// Same rule as for the privacy policy.
			PreferenceKeys.putBooleanPreference(PreferenceKeys.ShowDisclaimer, false);
			return true;
		}
		return false;
	}

	private static boolean sTestIsOverShownThisSession = false;

	/** Tells once a session that the trial of the active region has run out. */
	public static boolean testShowTestIsOverDialogIfNotAlreadyShown(final Activity activity) {
		if (sTestIsOverShownThisSession || !currentRegionIsExpiredTestRegion()) {
			return false;
		}
		// Marked before the alert shows, so it appears at most once per process.
		sTestIsOverShownThisSession = true;
		showFeatureNotInDemoAlert(activity, false);
		return true;
	}

	/** Every month without a login the user is asked to log in. */
	public static boolean testPromptForLogin(final Activity activity) {
		if (!Config.ENABLED_COMMUNITY || XLContentUtils.loggedIn() || PreferenceKeys.get(PreferenceKeys.SuccessfulLoginPerformed)) {
			return false;
		}
		long now = System.currentTimeMillis();
		long start = PreferenceKeys.get(PreferenceKeys.AskForLoginUsageStart);
		// The first call only records the start and shows nothing.
		if (start == 0) {
			PreferenceKeys.put(PreferenceKeys.AskForLoginUsageStart, now);
			return false;
		}
		// After each prompt the start is reset, so the next prompt comes one full
		// AskForLoginIntervalMillis later.
		if (now - start < PreferenceKeys.AskForLoginIntervalMillis) {
			return false;
		}
		PreferenceKeys.put(PreferenceKeys.AskForLoginUsageStart, now);
		showPrompt(activity, CommonUtils.translateString("promptForLogin"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionLoginActivity);
			}
		});
		return true;
	}

	/** Once, users without pro are reminded that it can be bought. */
	public static boolean testPromptForPremium(final Activity activity) {
		if (!Config.REMIND_OF_PRO_VERSION_PURCHASE || sInstance.isPro() || PreferenceKeys.get(PreferenceKeys.AskForPremiumDone)) {
			return false;
		}
		// Marked done before showing, so a dismissed reminder still counts as the one reminder.
		PreferenceKeys.put(PreferenceKeys.AskForPremiumDone, true);
		showPrompt(activity, CommonUtils.translateString("promptForPremium"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionPurchases);
			}
		});
		return true;
	}

	/** Three days after the first start, then weekly, the user is asked to rate the app. */
	public static boolean testPromptForUserRating(final Activity activity) {
		if (!Config.ASK_FOR_RATING || !PreferenceKeys.get(PreferenceKeys.AskForRating)) {
			return false;
		}
		long now = System.currentTimeMillis();
		// Both waits must be over: AskForRatingFirstMillis since the first start and
		// AskForRatingIntervalMillis since the last prompt.
		if (now - PreferenceKeys.get(PreferenceKeys.FirstAppStartTime) < PreferenceKeys.AskForRatingFirstMillis
				|| now - PreferenceKeys.get(PreferenceKeys.AskForRatingLastTime) < PreferenceKeys.AskForRatingIntervalMillis) {
			return false;
		}
		// Time and counter are written before the dialog shows; later only waits for the next
		// interval, while OK and never stop the prompts.
		PreferenceKeys.put(PreferenceKeys.AskForRatingLastTime, now);
		PreferenceKeys.put(PreferenceKeys.AskForRatingCounter, PreferenceKeys.get(PreferenceKeys.AskForRatingCounter) + 1);
		Builder builder = new Builder(activity);
		builder.setMessage(CommonUtils.translateString("promptForRating"))
				.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceKeys.put(PreferenceKeys.AskForRating, false);
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "No store app");
						}
					}
				})
				.setNeutralButton(CommonUtils.translateString("later"), null)
				.setNegativeButton(CommonUtils.translateString("never"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceKeys.put(PreferenceKeys.AskForRating, false);
					}
				});
		builder.show();
		return true;
	}

	/**
	 * Local tracks not on the community server yet: uploaded automatically if the setting says
	 * so, otherwise the user is asked (again only when the set of tracks changed).
	 */
	public static void testPromptForTrackUpload() {
		// Nothing happens while the community is off, the user is logged out or a sync already
		// runs.
		if (!Config.ENABLED_COMMUNITY || !XLContentUtils.loggedIn() || XLContentUtils.syncTracksRunning()) {
			return;
		}
		ArrayList<Integer> unsynced = XLContentUtils.getUnsyncedLocalTracks();
		if (unsynced.isEmpty()) {
			return;
		}
		// With automatic upload on, the tracks go up without asking.
		if (PreferenceKeys.get(PreferenceKeys.AutomaticUploadOfUnsyncedTracks)) {
			XLContentUtils.performAutomaticUnsyncedLocalTracksUpload();
			return;
		}
		// The prompt repeats only when the list of track ids changed: ArrayList.hashCode depends
		// on each id and its order, so the same ids in the same order give the same hash and no
		// new prompt.
		if (!PreferenceKeys.get(PreferenceKeys.AskForUploadOfUnsyncedTracks)
				|| unsynced.hashCode() == PreferenceKeys.get(PreferenceKeys.AskForUploadOfUnsyncedTracksLastHashCode)) {
			return;
		}
		RMActivity activity = RMActivity.getForegroundActivity();
		if (activity == null) {
			return;
		}
		// The hash is stored before showing, so a dismissed prompt also counts.
		PreferenceKeys.put(PreferenceKeys.AskForUploadOfUnsyncedTracksLastHashCode, unsynced.hashCode());
		showPrompt(activity, String.format(Locale.getDefault(), CommonUtils.translateString("promptForTrackUpload"), unsynced.size()),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						XLContentUtils.performAutomaticUnsyncedLocalTracksUpload();
					}
				});
	}

	/** A question with OK (runs the action) and abort. */
	private static void showPrompt(Activity activity, String message, DialogInterface.OnClickListener onOk) {
		new Builder(activity).setMessage(message)
				.setPositiveButton(CommonUtils.translateString("okLabel"), onOk)
				.setNegativeButton(CommonUtils.translateString("abort"), null)
				.show();
	}

	/** Path conditions are a snapshot while offline: the user is told. */
	public static void testShowPathConditionOfflineWarning() {
		// Only a fully disconnected state warns.
		if (getCurrentNetworkState() == RMNetworkReceiver.STATE.DISCONNECTED) {
			CommonUtils.presentMessage(CommonUtils.translateString("pathConditionsOffline"), false);
		}
	}

	public static void openPDF(Activity activity, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/pdf");
		// Grants the viewer read access to a content URI; without a PDF viewer a toast explains.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			CommonUtils.showStyledToast(activity, CommonUtils.translateString("noPdfViewer"), Toast.LENGTH_LONG);
		}
	}

	public static void showImageDialog(Activity activity, File file) {
		ImageView image = new ImageView(activity);
		image.setAdjustViewBounds(true);
		// Decoded at full size on the calling thread; decodeFile returns null for an unreadable
		// file, leaving the image empty.
		image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		Builder builder = new Builder(activity);
		builder.setView(image).setPositiveButton(CommonUtils.translateString("okLabel"), null);
		builder.show();
	}
}
