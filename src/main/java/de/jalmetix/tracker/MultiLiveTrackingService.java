/*
 * Keeps multi-live tracking running as a started service. Each start command waits on a background
 * thread until the application, its splash-screen API and its TrackManagerAPI are available, then
 * restarts tracking on the main thread. The instance is kept in a static field so that the static
 * activateForegroundMode and stop can reach it. start launches the service as a foreground
 * service.
 */
package de.jalmetix.tracker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.XLContentUtils;

public class MultiLiveTrackingService extends Service {

    private static MultiLiveTrackingService sInstance;
    private static final String TAG = MultiLiveTrackingService.class.getCanonicalName();
    private SharedPreferences mPrefs;
    private Thread thread;

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        ScarpedApp scarpedApp = null;
        // This wait for the application instance spins on the calling thread without sleeping.
        while (scarpedApp == null) {
            scarpedApp = ScarpedApp.getInstance();
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ScarpedApplication app = null;
                // The remaining waits run on the new thread, so the main thread is not held while
                // the APIs come up.
                while (null == app) {
                    app = ScarpedApp.getInstance().getScarpedApp();
                }
                // Wait until the splash screen API is available
                while (!app.isSplashScreenAPIAvailable()) {
                    // While initialization reports an interruption, finalizeInitialization(false)
                    // and onAPIPostInitialization are posted to the main thread on each 50 ms
                    // poll.
                    if (ScarpedApp.getInstance().initInterrupted()) {
                        CommonUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ScarpedApp.getInstance().finalizeInitialization(false);
                                ScarpedApp.getInstance().onAPIPostInitialization();
                            }
                        });
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                TrackManagerAPI tmp = app.getTrackManagerAPI();
                // Polls without a pause until the track manager exists.
                while(null == tmp) {
                    tmp = app.getTrackManagerAPI();
                }
                final TrackManagerAPI trackManagerAPI = tmp;
                // The restart is posted to the main thread, where the service's lifecycle
                // callbacks also run.
                CommonUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        restartMultiLiveTracking(trackManagerAPI);
                    }
                });
            }
        });
        thread.start();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and this wait-and-restart sequence again.
        return START_STICKY;
    }

    /**
     * mPrefs is set in onStartCommand before this call is posted. Only the SKIAMADE branch enters
     * foreground mode. Otherwise, the tracking-enabled preference is saved only when
     * XLContentUtils reports a successful restart.
     */
    public void restartMultiLiveTracking(TrackManagerAPI trackManagerAPI) {
        Log.d(TAG, "restartMultiLiveTracking");
        if(Config.SKIAMADE) {
            activateForegroundMode(true);
            SkiAmadeUtils.startMLT(trackManagerAPI);
        } else if(XLContentUtils.restartMultiLiveTracking(trackManagerAPI)) {
            ScarpedApp.getInstance().updateMLTLocationRequests();
            mPrefs.edit().putBoolean("MULTI_LIVE_TRACKING_ENABLED", true).apply();
        }
        thread = null;
        return;
    }

    /**
     * Does nothing while no instance exists. Passing false also removes the foreground
     * notification.
     */
    public static void activateForegroundMode(boolean start) {
        if(sInstance != null) {
            if(start) {
                Notification notification = ScarpedApp.getNotification(PreferenceKeys.notificationId_multilivetracking, 0);
                // The same id, notificationId_multilivetracking, is used to build and to post the
                // notification.
                sInstance.startForeground(PreferenceKeys.notificationId_multilivetracking, notification);
            } else {
                sInstance.stopForeground(true);
            }
        }
    }

    public static void start() {
        ScarpedApp context = ScarpedApp.getInstance();
        // On newer Android versions, a service started this way must call startForeground soon
        // after it starts, and activateForegroundMode(true) is what does that.
        ContextCompat.startForegroundService(context, new Intent(context, MultiLiveTrackingService.class));
    }

    public static void stop() {
        if(sInstance != null) {
            sInstance.stopSelf();
            // Clearing the reference makes later activateForegroundMode and stop calls do nothing.
            sInstance = null;
        }
    }
}
