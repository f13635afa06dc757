/*
 * Runs the startup screen: it hides the system bars, shows a progress bar, and on each resume
 * checks free disk space before calling onStartup. onStartup applies the Play services policy from
 * Config, then either asks whether to check for updates (when initialization was interrupted) or,
 * only once per instance, starts a worker thread and a background image loader. The worker waits
 * for ScarpedApp to finish initializing, then reads events from SplashScreenAPI until
 * SplashFinished, pushing progress to the UI thread with runOnUiThread. After that, onPostResume
 * polls finishSplash, which leaves the screen through the back intent or the root view.
 * mSplashScreen, mDestroyed and the dialogs are shared between the worker and the UI thread.
 */
package de.jalmetix.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.SplashScreenAPI;
import de.jalmetix.scarpedAPI.SplashScreenAPI.EventType;
import de.jalmetix.utils.AlertDialog.AlertDialog;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.ExceptionHandler;
import de.jalmetix.utils.ImageViewExtended;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * App Entry Point/Splash Screen. Checks if the Play services on the current device is available, displays the splash screen
 * and waits for the API initialization to finish.
 */
public class RMSplashScreen extends Activity implements ScarpedApp.OnStartupCallback {

    public final String TAG = "RMSplashScreen";

    /**
     * Stays null until the worker thread assigns it after initialization completes, and the UI
     * thread reads it afterwards. finishSplash treats null as "not loaded yet".
     */
    private SplashScreenAPI mSplashScreen;

    /**
     * Starts closed, so block() on the worker thread waits. After a SplashError it parks the
     * worker while the error dialog decides the app's fate.
     */
    private ConditionVariable mCondition;

    private ProgressBar mProgressBar;

    /**
     * Set in onDestroy and reset in onStartup just before the worker starts. When it is true,
     * finishSplash still calls finish() but skips launching the next screen.
     */
    private boolean mDestroyed = false;

    /**
     * Built lazily and reused across onStartup calls. It is started only on the createdOnce
     * branch, because a Thread cannot be started twice.
     */
    private Thread mSplashThread;
    private boolean createdOnce = false;
    private ImageViewExtended background;
    private ImageViewExtended overlay;
    /**
     * Static, so it lasts as long as the process, not the activity instance. It becomes true the
     * first time the worker thread starts.
     */
    private static boolean hasBeenShown = false;
    /**
     * Non-null while the update question is pending, which stops a later onResume from stacking a
     * second dialog. finalizeInitialization clears it first, so the dismiss listener can tell that
     * a button already handled the answer.
     */
    private AlertDialog mSyncOnMobileQDialog;
    private AlertDialog mErrorDialog;
    private SharedPreferences prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can style inflated views. This must happen here,
        // before setContentView inflates anything.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        ScarpedApp.getInstance().getAnalyticsTracker().setScreenName(getClass().getSimpleName());

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Configure the screen and window settings
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // If the system has no auto-rotate setting, the flag stays false and the screen uses
        // NOSENSOR.
        boolean autoRotate = false;
        try {
            autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            // Just ignore the exception
        }

        // The portrait lock from ScarpedApp overrides the user's rotation setting.
        if (ScarpedApp.shouldNotSupportLandscapeOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(autoRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // requestFeature has to come before setContentView, or Android throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hide system UI depending on the available API level

        int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

        // The flags are OR-ed onto the current visibility by API level. On KitKat or newer all
        // three are set; on ICS only hide-navigation is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);

        setContentView(R.layout.splashscreen);
        // The German title appears only when its view exists in the layout. The English one is
        // then hidden through a null-checked helper.
        if (Utils.getLanguageCode().equals("de")) {
            ImageView de = (ImageView) findViewById(R.id.ivSplashTitleGerman);
            ImageView en = (ImageView) findViewById(R.id.ivSplashTitleEnglish);
            if (de != null) {
                Utils.setVisibilityWithNullCheck(en, View.GONE);
                de.setVisibility(View.VISIBLE);
            }

        }
        // Set up splash images
        background = (ImageViewExtended) findViewById(R.id.background);
        overlay = (ImageViewExtended) findViewById(R.id.overlay);

        background.setOffset(0.5f, 1f);
        overlay.setOffset(0.5f, 1f);

        mCondition = new ConditionVariable();

        mProgressBar = (ProgressBar) findViewById(R.id.splashBar);
        // The worker later writes getProgress()*100 into this bar, so it assumes the default
        // maximum of 100.
        mProgressBar.setProgress(0);

    }

    public static boolean hasBeenShown() {
        return hasBeenShown;
    }

    /**
     * Returns true if the external storage is mounted
     */
    protected boolean isAppFolderReadable() {
        // Only MEDIA_MOUNTED counts as readable, so a read-only mount returns false. The
        // SplashError path uses this to swap in a storage error message.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // This is the entry point when the app is started.
    @Override
    public void onStartup() {

        // The Play services policy has three cases. not_required skips the check. required shows
        // Google's error dialog and blocks startup. Any other setting only shows a toast and
        // carries on.
        boolean startupBlocked = false;

        // check for Google Play services
        if (Config.PLAY_SERVICES_USAGE != Config.PlayServicesUsage.not_required) {
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            int available = gaa.isGooglePlayServicesAvailable(this);
            if (available != ConnectionResult.SUCCESS) {
                if (Config.PLAY_SERVICES_USAGE == Config.PlayServicesUsage.required) {
                    gaa.showErrorDialogFragment(this, available, 0);
                    startupBlocked = true;
                } else {
                    CommonUtils.showStyledToast(this, R.string.play_services_not_available_message, Toast.LENGTH_LONG);
                }

            }
        }

        if (!startupBlocked) {

            // Creating the thread is separate from starting it, so repeated onStartup calls from
            // onResume or dialogs keep the same instance.
            if (mSplashThread == null) {

                mSplashThread = new Thread() {
                    @Override
                    public void run() {

                        // Any RuntimeException thrown anywhere on this thread ends in the handler
                        // below, which kills the process.
                        try {
                            // Wait until the app is fully initialized before doing anything
                            while (!ScarpedApp.getInstance().initCompleted()) {
                                try {
                                    // Polls every 50 ms. An interrupt is only printed and the wait
                                    // goes on.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A view can have only one parent, so the shared progress group is
                            // detached first. It is then inserted right after splashBar; for
                            // children [title, splashBar, text] it goes to index 2. If splashBar
                            // isn't a child, it is appended at the end.
                            RMSplashScreen.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View v = ScarpedApp.getInstance().getSplashSyncPersistentsProgressGroup();
                                    if (v != null) {
                                        if (v.getParent() != null) {
                                            if (v.getParent() instanceof ViewGroup) {
                                                ((ViewGroup) v.getParent()).removeView(v);
                                            }
                                        }
                                        LinearLayout ll = (LinearLayout) findViewById(R.id.splashLL);
                                        boolean added = false;
                                        for (int i = 0; i < ll.getChildCount(); i++) {
                                            if (ll.getChildAt(i).getId() == R.id.splashBar) {
                                                ll.addView(v, i + 1);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (!added) {
                                            ll.addView(v);
                                        }

                                    }
                                }
                            });
                            // Fetched on the worker thread only after initCompleted() is true.
                            // Every later progress post reads this field.
                            mSplashScreen = ScarpedApp.getInstance().getScarpedApp().getSplashScreenAPI();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Turns a 0–1 fraction into a whole percent; for example 0.456
                                    // becomes floor(45.6) = 45.
                                    mProgressBar.setProgress(((int) Math.floor(mSplashScreen.getProgress() * 100f)));
                                }
                            });

                            // Process splash events until the initialization has finished
                            EventType curEvent;


                            do {

                                // Blocks until the API reports the next event. The loop runs until
                                // SplashFinished, so each event type is handled in order on this
                                // thread.
                                curEvent = mSplashScreen.waitForSplashEvent();

                                if (curEvent == EventType.SplashMessage) {
                                    Log.v(TAG, "SplashScreen message: " + mSplashScreen.getLastMessage());
                                }
                                if (curEvent == EventType.SplashProgress) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            mProgressBar.setProgress(((int) Math.floor(mSplashScreen.getProgress() * 100f)));
                                        }
                                    });
                                    Log.v(TAG, "Initialization progress: " + (mSplashScreen.getProgress() * 100f) + "%");
                                }

                                // The GL callback runs on this worker thread, not on the UI
                                // thread.
                                if (curEvent == EventType.SplashGLThreadCallback) {
                                    mSplashScreen.executeOpenGLThreadCallback();
                                }

                                if (curEvent == EventType.SplashImage) {
                                    Log.v(TAG, "SplashScreen Image Update funktioniert noch nicht!");
                                }

                                if (curEvent == EventType.SplashWarn) {
                                    Log.w(TAG, "Warning! " + mSplashScreen.getLastMessage());
                                }

                                // An error logs the message and stores it in ExceptionHandler. It
                                // then posts a modal dialog and blocks this thread on mCondition,
                                // so no further events are read.
                                if (curEvent == EventType.SplashError) {

                                    Log.e(TAG, "Error! " + mSplashScreen.getLastMessage());
                                    ExceptionHandler.setLastMessage(mSplashScreen.getLastMessage());

                                    final String message;

                                    // When external storage isn't mounted, the user sees the
                                    // storage message instead of the API's own text.
                                    if (!isAppFolderReadable()) {
                                        message = getResources().getString(R.string.error_sdcard_inaccessible);
                                    } else {
                                        message = mSplashScreen.getLastMessage();
                                    }

                                    // Show an error dialog; confirming it exits the app
                                    RMSplashScreen.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Skips the dialog if the activity is already
                                            // finishing, since its window may be going away.
                                            if (!RMSplashScreen.this.isFinishing()) {

                                                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Closing the dialog ends the whole process, not
                                                        // just this activity.
                                                        System.exit(0);
                                                    }
                                                };

                                                Builder errorBuilder = new Builder(RMSplashScreen.this);
                                                // Not cancelable, so the close button is the only
                                                // way out.
                                                errorBuilder.setCancelable(false).setTitle(R.string.system_error)
                                                    .setMessage(message)
                                                    .setPositiveButton(getString(R.string.close_dialog), click);

                                                mErrorDialog = errorBuilder.show();


                                            }
                                        }
                                    });

                                    // Block the splash thread

                                    mCondition.block();

                                }

                            } while (curEvent != EventType.SplashFinished);


                            if (curEvent.equals(EventType.SplashFinished)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressBar.setProgress(mProgressBar.getMax());
                                    }
                                });

                                // Post-initialization runs on the worker thread before the UI
                                // starts polling finishSplash.
                                ScarpedApp.getInstance().onAPIPostInitialization();

                                RMSplashScreen.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Starts the finishSplash poll now that progress has
                                        // reached its end. An earlier system call to onPostResume
                                        // found no finished loading and did not repost.
                                        onPostResume();
                                    }
                                });
                            }
                        } catch (RuntimeException e) {
                            // The exception and its full stack are logged at verbose level before
                            // the process is killed.
                            Log.v(TAG, "Caught Exception: " + e.getMessage());
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw, true);
                            e.printStackTrace(pw);
                            pw.flush();
                            sw.flush();
                            Log.v(TAG, "Exception Stack: " + sw.toString());
                            // Initialization failed, terminate the app
                            Process.killProcess(Process.myPid());

                        }

                    } // RMSplashScreen.run()
                };
            }

            // initInterrupted() routes startup into the update question instead of the splash
            // thread. Answering calls finalizeInitialization, which runs onStartup again.
            boolean sync = ScarpedApp.getInstance().initInterrupted();
            if (sync && mSyncOnMobileQDialog == null) {


                // Yes passes true to finalizeInitialization; No and cancelling pass false.
                Builder builder = new Builder(RMSplashScreen.this);
                builder.setMessage(R.string.QCheckForUpdates)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finalizeInitialization(false);
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finalizeInitialization(true);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finalizeInitialization(false);
                        }
                    });
                mSyncOnMobileQDialog = builder.create();
                // The dismiss listener is attached only from API 17 up. It acts only when no
                // button has already cleared the field.
                if (ScarpedApp.AndroidAPILevel() >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mSyncOnMobileQDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mSyncOnMobileQDialog != null) {
                                finalizeInitialization(false);
                            }
                        }
                    });
                }
                mSyncOnMobileQDialog.show();

            } else if (!createdOnce) {
                // This branch runs once per instance, so later resumes don't start the thread
                // again.
                hasBeenShown = true;

                // Clears the flag so finishSplash will navigate.
                mDestroyed = false;

                mSplashThread.start();

                // Background thread to load our session graphics.
                CommonUtils.runOnBackgroundThread(0, new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the app is fully initialized
                        while (!ScarpedApp.getInstance().initCompleted()) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        // Make sure the asset loader API has been created before loading the splash images
                        ScarpedApp.getInstance().getScarpedApp().getAssetLoaderAPI();

                        // Loading the images touches views, so it runs on the main thread, and
                        // only after the asset loader API has been fetched.
                        CommonUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                ScarpedApp.loadSplashImageForSession(background, overlay);
                            }
                        });


                    }
                });

                Log.d(TAG, "Density: " + getResources().getDisplayMetrics().density);

                // From here on, onStartup does nothing more than the Play services and dialog
                // checks.
                createdOnce = true;
            }
        }
    }

    /**
     * Clears the dialog field first so the dismiss listener won't finalize a second time. It then
     * passes the user's choice to ScarpedApp and reruns onStartup, which takes the thread branch
     * once initialization is no longer interrupted.
     */
    private void finalizeInitialization(boolean syncData) {
        mSyncOnMobileQDialog = null;
        ScarpedApp.getInstance().finalizeInitialization(syncData);
        onStartup();
    }

    /**
     * Leaves the splash screen once loading has completed.
     * Returns false if the app is not visible yet and the check should be repeated later.
     *
     * @return
     */
    private boolean finishSplash() {


        // It returns true when loading isn't done (null API or progress below 1.0), so
        // onPostResume doesn't repost. Only the visibility check below returns false.
        if (mSplashScreen != null && mSplashScreen.getProgress() >= 1.0) {

            // Restores the window's fullscreen flag and system UI before the next screen appears.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }

            if (!mDestroyed) {

                // Returns false while RMActivity isn't visible or is finishing, which makes
                // onPostResume retry after 500 ms.
                if (!RMActivity.isAppVisible() || RMActivity.isActivityFinishing()) {
                    return false;
                }

                // The back intent is a PendingIntent, so it starts its screen with the identity of
                // the app that made it (QuickLinkFactory.showSplashscreen), never with this one's.
                PendingIntent backIntent = getIntent().getParcelableExtra("BACK_INTENT");

                if (backIntent != null) {
                    try {
                        backIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no BACK_INTENT extra, the app opens its root view.
                    QuickLinkFactory.showRootView(this);
                }
            }

            // Runs even when mDestroyed is true, so the splash always closes once progress reaches
            // 1.0.
            finish();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the disk space check fails, startup is skipped for this resume.
        boolean ok = ScarpedApp.testFreeDiskSpace(this, this);

        if (ok) {
            onStartup();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Check if the SDK has finished (Poll)
        if (!finishSplash()) {

            // The Handler is created on the UI thread, so the retry runs there after 500 ms. It
            // repeats until finishSplash returns true.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    onPostResume();
                }
            }, 500);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 8:
                // For request code 8, an empty result or a denial kills the process. A grant
                // reruns onStartup. Other codes are ignored.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Process.killProcess(Process.myPid());
                } else {
                    onStartup();
                }
        }
    }

}
