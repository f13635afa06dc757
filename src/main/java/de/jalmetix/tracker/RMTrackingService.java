/*
 * Ties one recording's lifecycle together: startStopTracking begins a track in TrackManagerAPI and
 * saves its id and paused flag in preferences, onLocationChanged adds each accepted fix as a
 * sample, and stop or abort clears that state and stops the service. Whether a recording runs is
 * read from TrackManagerAPI, not from a field, so the static queries answer without a bound
 * instance. Listeners get ten live values after each sample, on pause or resume, and from a
 * one-second main-looper tick that runs only while recording with someone listening.
 */
package de.jalmetix.tracker;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.TrackStatistics;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.ScarpedApp;

/**
 * Records a track: the location fixes the app's location listener delivers (through
 * ScarpedApp.registerLocationListener) go into the engine's TrackManagerAPI while a recording runs
 * and is not paused. Runs in the foreground while it records. Screens bind to it
 * (LocalBinder.getTrackingService()) and get the live values through TrackingListener on every
 * fix and, while any is registered, once a second; the GPS state reaches them through
 * ScarpedApp's GpsStateListeners.
 */
public class RMTrackingService extends Service implements ITrackingService, LocationListener {

    /**
     * Period of the live tick; each accepted fix also sends an update straight away.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 1000;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * destroying an older instance cannot wipe out a newer one.
     */
    private static RMTrackingService sInstance;
    /**
     * Static so that isPaused works without a binding; volatile so that a write is seen by readers
     * on other threads.
     */
    private static volatile boolean sPaused = false;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Copy-on-write, so a listener may unregister during a callback loop without disturbing the
     * iteration.
     */
    private final List<TrackingListener> mListeners = new CopyOnWriteArrayList<TrackingListener>();
    private Handler mHandler;
    /** The first fix of a recording is dropped unless Config.ACCEPT_EVERY_SINGLE_SAMPLE. */
    private boolean mSkipNextSample = false;
    /**
     * Latest accepted fix, used for live speed and altitude; reset at start and end so that a new
     * track never shows a fix from the old one.
     */
    private Location mLastLocation;

    private final Runnable mUpdateTick = new Runnable() {
        @Override
        public void run() {
            sendUpdate();
            // The tick reschedules itself only while a recording runs and someone is listening;
            // otherwise the chain ends until registerForUpdates or a new start posts it again.
            if (isRecording() && !mListeners.isEmpty()) {
                mHandler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
            }
        }
    };

    public class LocalBinder extends Binder {
        public ITrackingService getTrackingService() {
            return RMTrackingService.this;
        }
    }

    // =====================================================================================
    // State (static, readable before a binding is up)
    // =====================================================================================

    private static TrackManagerAPI trackManagerAPI() {
        ScarpedApp app = ScarpedApp.getInstance();
        // Any link in this chain may be missing, in which case the static queries report the
        // invalid track id instead of failing.
        ScarpedApplication engine = app == null ? null : app.getScarpedApp();
        return engine == null ? null : engine.getTrackManagerAPI();
    }

    /** The track being recorded, or the invalid track id. */
    public static int getCurrentTrackingTrackId() {
        TrackManagerAPI tracks = trackManagerAPI();
        return tracks == null ? TrackManagerAPI.getInvalidTrackId() : tracks.getCurrentlyRecordingTrack();
    }

    /** A recording runs (paused or not). */
    public static boolean isRecording() {
        return getCurrentTrackingTrackId() != TrackManagerAPI.getInvalidTrackId();
    }

    public static boolean isPaused() {
        return sPaused && isRecording();
    }

    /** The service exists and records; otherwise a client may stop it after unbinding. */
    public static boolean isRunning() {
        return sInstance != null && isRecording();
    }

    /** Shows the recording track on the map. */
    public static void enableRenderingOfCurrentlyRecordingTrack() {
        int trackId = getCurrentTrackingTrackId();
        if (trackId != TrackManagerAPI.getInvalidTrackId()) {
            trackManagerAPI().enableTrackRendering(trackId);
        }
    }

    // =====================================================================================
    // Service
    // =====================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Runs on the main looper, so the tick delivers its updates to listeners on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // The location listener stays registered for the whole life of the service;
        // onLocationChanged itself drops fixes while idle or paused.
        ScarpedApp.getInstance().registerLocationListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the service has to go to the foreground.
        startForeground(PreferenceKeys.notificationId_tracking,
                ScarpedApp.getNotification(PreferenceKeys.notificationId_tracking, 0));
        // With START_NOT_STICKY the system does not recreate the service by itself after its
        // process has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        ScarpedApp.getInstance().unregisterLocationListener(this);
        mHandler.removeCallbacks(mUpdateTick);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    // =====================================================================================
    // ITrackingService
    // =====================================================================================

    @Override
    public void startStopTracking() {
        TrackManagerAPI tracks = trackManagerAPI();
        if (tracks == null) {
            return;
        }
        if (isRecording()) {
            // The id is read before stopping, so that listeners can be sent to that track's
            // details.
            int trackId = tracks.getCurrentlyRecordingTrack();
            tracks.stopRecording();
            endRecording();
            for (TrackingListener listener : mListeners) {
                listener.goToDetailActivity(trackId);
            }
        } else {
            int trackId = tracks.startRecording();
            // Both the in-memory and the saved paused flags start cleared for every new track.
            sPaused = false;
            PreferenceKeys.put(PreferenceKeys.currTrackId, trackId);
            PreferenceKeys.putBooleanPreference(PreferenceKeys.currTrackingPaused, false);
            // Unless every sample is accepted, the first fix after the start is discarded.
            mSkipNextSample = !Config.ACCEPT_EVERY_SINGLE_SAMPLE;
            mLastLocation = null;
            tracks.enableTrackRendering(trackId);
            // Removing any queued tick first ensures that only a single tick chain runs.
            mHandler.removeCallbacks(mUpdateTick);
            mHandler.post(mUpdateTick);
        }
    }

    @Override
    public void pauseResumeTracking() {
        TrackManagerAPI tracks = trackManagerAPI();
        // Pausing or resuming is ignored when no recording runs.
        if (tracks == null || !isRecording()) {
            return;
        }
        if (sPaused) {
            tracks.resumeRecording();
            sPaused = false;
        } else {
            tracks.pauseRecording();
            sPaused = true;
        }
        // Mirrors sPaused into preferences, just as the start and end of a recording do.
        PreferenceKeys.putBooleanPreference(PreferenceKeys.currTrackingPaused, sPaused);
        // Listeners see the new paused flag, and zero speed while paused, at once instead of on
        // the next tick.
        sendUpdate();
    }

    @Override
    public void abortTracking() {
        TrackManagerAPI tracks = trackManagerAPI();
        if (tracks == null || !isRecording()) {
            return;
        }
        tracks.abortRecording();
        endRecording();
        for (TrackingListener listener : mListeners) {
            listener.gotoListActivity();
        }
    }

    @Override
    public void registerForUpdates(TrackingListener listener) {
        // Registering the same listener twice keeps a single entry, so it receives each update
        // only once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        if (isRecording()) {
            // A new listener restarts the tick, which may have ended while nobody was listening.
            mHandler.removeCallbacks(mUpdateTick);
            mHandler.post(mUpdateTick);
        }
    }

    @Override
    public void unregisterForUpdates(TrackingListener listener) {
        mListeners.remove(listener);
        if (mListeners.isEmpty()) {
            // The tick would stop by itself on its next run; removing it here ends it at once.
            mHandler.removeCallbacks(mUpdateTick);
        }
    }

    /**
     * Shared by stop and abort: clears the in-memory and saved recording state, leaves the
     * foreground and removes its notification, then stops the service. A client that is still
     * bound keeps the service alive until it unbinds.
     */
    private void endRecording() {
        sPaused = false;
        mLastLocation = null;
        mHandler.removeCallbacks(mUpdateTick);
        PreferenceKeys.put(PreferenceKeys.currTrackId, TrackManagerAPI.getInvalidTrackId());
        PreferenceKeys.putBooleanPreference(PreferenceKeys.currTrackingPaused, false);
        stopForeground(true);
        stopSelf();
    }

    // =====================================================================================
    // Samples and live values
    // =====================================================================================

    @Override
    public void onLocationChanged(Location location) {
        TrackManagerAPI tracks = trackManagerAPI();
        // Fixes that arrive while idle or paused are dropped, so a paused track receives no
        // samples.
        if (tracks == null || !isRecording() || sPaused) {
            return;
        }
        if (mSkipNextSample) {
            mSkipNextSample = false;
            return;
        }
        mLastLocation = location;
        // NaN is passed as the altitude when the fix carries none.
        tracks.addSample(tracks.getCurrentlyRecordingTrack(), location.getLatitude(), location.getLongitude(),
                location.hasAltitude() ? location.getAltitude() : Double.NaN, location.getTime());
        sendUpdate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * elapsed s (since the start, pauses included), current speed km/h, s in motion, distance m,
     * current speed m/s, average speed m/s, max speed m/s, altitude m, ascent m, descent m.
     */
    private float[] values() {
        TrackManagerAPI tracks = trackManagerAPI();
        int trackId = tracks.getCurrentlyRecordingTrack();
        TrackStatistics stats = tracks.getTrackStatistics(trackId);
        // Wall-clock seconds since the track's creation time, pauses included: a track created 90
        // 500 ms ago gives 90.5. The Math.max below clamps a negative value to 0.
        float elapsed = (System.currentTimeMillis() - tracks.getCreationTime(trackId).getTime()) / 1000.0f;
        float speed = 0;
        if (!sPaused && mLastLocation != null) {
            // Prefers the fix's own speed and falls back to the statistics' speed; stays 0 while
            // paused or before the first accepted fix.
            speed = mLastLocation.hasSpeed() ? mLastLocation.getSpeed() : (float) stats.getSpeed();
        }
        // Uses the last fix's altitude when it has one, otherwise the elevation from the track
        // statistics.
        float altitude = mLastLocation != null && mLastLocation.hasAltitude()
                ? (float) mLastLocation.getAltitude() : (float) stats.getElevation();
        // The index order must match the parameter order of updateUiValues; speed in m/s times 3.6
        // gives km/h, so 5 m/s becomes 18 km/h.
        return new float[] {Math.max(0, elapsed), speed * 3.6f, stats.getDurationInMotion(), (float) stats.getLength(),
                speed, (float) stats.getAverageSpeed(), (float) stats.getMaxSpeed(), altitude,
                (float) stats.getElevationUp(), (float) stats.getElevationDown()};
    }

    private void sendUpdate() {
        // values() needs a recording track, so nothing is computed without a recording or without
        // listeners.
        if (!isRecording() || mListeners.isEmpty()) {
            return;
        }
        float[] v = values();
        boolean paused = isPaused();
        for (TrackingListener listener : mListeners) {
            listener.updateUiValues(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], paused);
        }
    }
}
