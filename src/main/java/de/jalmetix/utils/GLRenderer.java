/*
 * GLSurfaceView renderer that drives the native map engine each frame and passes results to the
 * map UI. onSurfaceCreated starts the engine and starts a 500 ms background poll that requests a
 * frame whenever the engine asks for a redraw. It also restores follow-user navigation from
 * preferences; shutdownGL stops the poll before it shuts the engine down. Each onDrawFrame logs
 * the frame rate, runs a pending fly-to order, updates the camera and the track renderables, and
 * renders. It requests another frame while the engine reports more work and posts the outcome to
 * the UI thread. The first frame after each surface creation also applies the map-control and
 * compass preferences.
 */
package de.jalmetix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.jalmetix.interfaces.IRMMapView;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ScarpedRendererAPI;
import de.jalmetix.scarpedAPI.TrackManagerAPI;

import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    public static final String TAG = "GLRenderer";
    //framerate measurement
    private static double lastFPS;
    /**
     * Static, so these frame counters are shared by every renderer instance; lastFPS counts frames
     * since lastFPSTime rather than holding a rate.
     */
    private static long lastFPSTime;
    private static long lastFrameTime;
    public ProgressDialog progressDialog = null;
    /**
     * Start time in ms for the elapsed-seconds counter in executeOrders; 0 turns the counter off,
     * and initiateFollowUser resets it to 0.
     */
    public long timestamp = 0;
    private final int mWaitInterval = 10000;
    private int mTimeElapsed = 0;
    ScarpedRendererAPI mRenderAPI;
    /**
     * False from surface creation until the first frame has queued the one-time UI setup.
     */
    private boolean mIsRendering;
    private TrackManagerAPI mTrackAPI;
    private NavigationAPI mNavAPI;
    private GLView mView;
    private IRMMapView mapActivity;
    private ScarpedApp mScarpedApp;
    private SharedPreferences mPrefs;
    private Context mContext;
    public int mOrientation;
    private boolean mIs3dView;
    /**
     * Set to true in the constructor; while false, executeOrders skips both the fly-to order and
     * the timer.
     */
    private Boolean mOrderExecution;
    private final Object mOrderExecutionLock = new Object();
    private RMFlyToListener mFlyToListener;
    /**
     * Read and written under the monitor of mCheckRedrawRunnable, which shutdownGL also holds
     * while cancelling.
     */
    private boolean mCheckRedrawCancelled = false;
    /**
     * Reschedules itself every 500 ms on a background thread and requests a frame when the engine
     * wants a redraw, because onDrawFrame stops requesting frames once render() returns false.
     */
    private final Runnable mCheckRedrawRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRenderAPI.redrawRequested()) {
                Log.v("checkRedraw", "redraw is again requested!");
                mView.requestRender();
            }
            else {
                Log.v("checkRedraw", "redraw is not needed. sleeping again.");
            }
            // Checked under the same monitor that shutdownGL holds while it sets the flag, so the
            // poll does not post again once it sees the cancel.
            synchronized (mCheckRedrawRunnable) {
                if (!mCheckRedrawCancelled) {
                    CommonUtils.runOnBackgroundThread(500, mCheckRedrawRunnable);
                }
            }
        }
    };

    /**
     * Gets the renderer, track and navigation APIs from the app singleton and hands this renderer
     * to the fly-to listener.
     */
    public GLRenderer(Context context, GLView view, boolean is3dView, IRMMapView mapView) {
        mOrderExecution = true;
        Log.d(TAG, new Date().toString() + ": Created " + this.hashCode());
        mScarpedApp = ScarpedApp.getInstance();
        mapActivity = mapView;
        mContext = context;
        mView = view;
        mIs3dView = is3dView;

        mRenderAPI = ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI();
        mTrackAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        mNavAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mFlyToListener = new RMFlyToListener(context, this);
        Log.i(TAG, "Renderer created.");
    }

    public ScarpedRendererAPI getRenderAPI() {
        return mRenderAPI;
    }

    public TrackManagerAPI getTrackAPI() {
        return mTrackAPI;
    }

    public GLView getGLView() {
        return mView;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Log.v(TAG, "onDrawFramestarted");
        /** Framerate measurement **/
        long time = new Date().getTime();
        // Counts this frame in the current measuring window.
        lastFPS++;
        // Once at least 1000 ms have passed, logs frames divided by elapsed seconds and opens a
        // new window; for example, 45 frames over 1500 ms logs 30 FPS.
        if (time >= lastFPSTime + 1000) {
            Log.v(TAG, "FPS: " + Double.toString(lastFPS / ((time - lastFPSTime) / 1000.0)));
            lastFPSTime = time;
            lastFPS = 0;
        }
        Log.v(TAG, "frameTime: " + Double.toString(time - lastFrameTime) + "ms");
        lastFrameTime = time;


        /** Native order executers go here **/
        executeOrders();
        // dispatch the long click messages of the view's buttons
        mView.dispatchButtons();

        /** Navigation **/
        mNavAPI.updateCamera();

        /** Tracks **/
        mTrackAPI.updateTrackRenderables();

        /** Render **/
        if (mRenderAPI.render()) {
            // Requests another frame only while render() reports work left; otherwise drawing
            // stays idle until the poll or another caller requests a frame.
            mView.requestRender();
        }
        else {
            Log.v(TAG, "everything seems to be settled. not redrawing!");
        }
        // Read on the GL thread and captured as final, so the UI runnable reports this frame's
        // value.
        final boolean streamingNeeded = mRenderAPI.getNeedsStreaming();
        mView.post(new Runnable() {
            @Override
            public void run() {
                mapActivity.drawFrameFinished(streamingNeeded);
            }
        });
        Log.v(TAG, "onDrawFrame finished rendering");
        // A second notification, sent through the main-thread helper rather than through
        // mView.post.
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mView.mapActivity.onFrameDrawn();
            }
        });

        // Runs once per surface: the block is queued on the UI thread and the flag is then set
        // below.
        if (!mIsRendering) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    //enable all GUI elements
                    //set MapControls, disable MapDownload Button
                    mapActivity.setLoadMode(View.GONE);
                    // MAP_CONTROLS defaults to off and SHOW_COMPASS defaults to on.
                    if (mPrefs.getBoolean("MAP_CONTROLS", false)) {
                        mapActivity.showControls(View.VISIBLE);
                    }
                    else {
                        mapActivity.showControls(View.INVISIBLE);
                    }
                    if (mPrefs.getBoolean("SHOW_COMPASS", true)) {
                        //enabling or disabling Compass over ScarpedRendererAPI
                        if (!mRenderAPI.isCompassEnabled()) {
                            mRenderAPI.enableCompass(true);
                        }
                    }
                    else {
                        mRenderAPI.enableCompass(false);
                    }
                }
            });
            // Set right after posting, so the next frames skip the setup block until
            // onSurfaceCreated clears the flag.
            mIsRendering = true;
        }
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport and the engine's resolution are updated together so drawing matches the new
        // surface size.
        GLES20.glViewport(0, 0, width, height);
        ScarpedApp.getInstance().getScarpedApp().getDisplayInformationAPI().setResolution(width, height);
        mapActivity.setDisplayRect(new Rect(0, 0, width, height));
        mView.hidePOIInfo(); // resets the info window if a poi info is shown

        /** Set BalloonView to exactly half the screen size **/
        BalloonOverlayView.Companion.setSMaxBalloonWidth(width / 2);
        Log.i(TAG, "INITAL SETTING - Max Balloon Size: " + width / 2);

        Log.i(TAG, "Surface Changed, new Res is " + width + " Width and " + height + " Height.");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Cleared so that the first frame on the new surface applies the UI setup again.
        mIsRendering = false;

        // The engine is started before any other engine call in this method.
        ScarpedApp.getInstance().getScarpedApp().startupGL();

        getGLView().confirmShapeHighlighting();

        // Cleared so the poll can run again after an earlier shutdownGL.
        mCheckRedrawCancelled = false;
        CommonUtils.runOnBackgroundThread(500, mCheckRedrawRunnable);

        // check if we were in navigation mode
        if (mPrefs.getBoolean("FOLLOW_USER_POS_NAVIGATION", false)) {
            // When the engine's 2D flag equals mIs3dView, the engine mode disagrees with this
            // view, so it is flipped; a 3D view with 2D enabled gets enable2DMapRendering(false).
            if (mIs3dView == mRenderAPI.is2DMapRenderingEnabled()) {
                mRenderAPI.enable2DMapRendering(!mIs3dView);
            }
            // set the gui accordingly
            mView.post(new Runnable() {
                public void run() {
                    mNavAPI.switchNavigationMode(NavigationAPI.NavigationMode.FollowUserNavigation);
                    mapActivity.setNavigationButton(true);
                    mapActivity.shouldMapViewGetLocationUpdates(true);
                }
            });
        }
        else {
            if (mIs3dView == mRenderAPI.is2DMapRenderingEnabled()) {
                mRenderAPI.enable2DMapRendering(!mIs3dView);
            }
        }
        Log.i(TAG, "startupGL() executed, NavigationMode: " + mNavAPI.getCurrentNavigationMode().toString());
    }

    /**
     * Cancels the poll first, then shuts the engine down; glFinish blocks until all GL commands
     * issued so far have completed.
     */
    public void shutdownGL() {
        synchronized (mCheckRedrawRunnable) {
            mCheckRedrawCancelled = true;
            CommonUtils.bgHandler().removeCallbacks(mCheckRedrawRunnable);
        }

        mNavAPI.resetStatusCallback();
        ScarpedApp.getInstance().getScarpedApp().shutdownGL();
        GLES20.glFinish();
        Log.i(TAG, "shutdownGL() executed.");
    }

    public void toggleMapRendering() {
        // mIs3dView still holds the old mode here, so false means switching to 3D.
        if (!mIs3dView) { // toggle to 3D-View
            mRenderAPI.enable2DMapRendering(false);
            mView.requestRender();
            Log.i(TAG, "Switched to 3D MapRendering");
        }
        else { // toggle to 2D-View
            mRenderAPI.enable2DMapRendering(true);
            mView.requestRender();
            Log.i(TAG, "Switched to 2D MapRendering");
        }
        // Flipped only after the engine call, so the flag tracks the mode just set.
        mIs3dView = !mIs3dView; // switch the flag
    }


    /**
     * True only while a progress dialog exists and is showing.
     */
    public boolean isFollowUserWaitingOnPos() {
        if (progressDialog != null) {
            return progressDialog.isShowing();
        }
        else {
            return false;
        }
    }

    public boolean isRendering() {
        return mIsRendering;
    }

    /**
     * Needs a last known location inside the valid area. On success it saves SHOW_POS, shows a
     * toast, resets the timer, enables follow mode, seeds the user position and returns true;
     * otherwise it shows a toast saying why and returns false.
     */
    public boolean initiateFollowUser() {
        /** Don't start sharing your position if signal is not available. */
        Location lastPos = ScarpedApp.getInstance().getLastKnownLocation();
        /** Proceed only if the position lies within the area. */
        if (lastPos != null && mNavAPI.isValidUserPosition(lastPos.getLatitude(), lastPos.getLongitude())) {
            //enable the flags
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("SHOW_POS", true).commit();
            // inform the user about positions reception
            CommonUtils.showStyledToast(mContext, CommonUtils.translateString("pos_found"), Toast.LENGTH_SHORT);
            // reset the timer
            timestamp = 0;
            // Runs after timestamp is cleared, so the elapsed-seconds counter stays off.
            followUser(); // enable follow-user-mode
            // get and set the last position as initial user position field
            ScarpedApp.setUserPosition(lastPos.getLatitude(), lastPos.getLongitude(), lastPos.getAltitude());
            Log.i(TAG, "Follow user mode active (GPS available...)");
            return true;
        }
        else {
            // do some user informing
            if (lastPos == null) {
                // no gps signal available
                CommonUtils.showStyledToast(ScarpedApp.getInstance().getApplicationContext(),
                        CommonUtils.translateString("map_pos_notyetfound"), Toast.LENGTH_LONG);
            }
            else {
                // user is out of bounding box
                CommonUtils.showStyledToast(ScarpedApp.getInstance().getApplicationContext(),
                        CommonUtils.translateString("map_pos_outofarea"), Toast.LENGTH_LONG);
            }
            return false;
        }
    }

    public void followUser() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("FOLLOW_USER_POS_NAVIGATION", true).commit(); // save that we're in that mode so that mode will be restored after a restart
        mNavAPI.switchNavigationMode(NavigationAPI.NavigationMode.FollowUserNavigation);// Enable follow-user-mode
        mapActivity.setNavigationButton(true);
        Log.i(TAG, "Activated FollowUserMode: " + (mNavAPI.getCurrentNavigationMode()).toString());
    }

    /**
     * Guarded by a dedicated lock because callers may run on threads other than the GL thread.
     */
    public void setOrderExecution(boolean execution) {
        synchronized (mOrderExecutionLock) {
            mOrderExecution = execution;
        }
    }

    private void executeOrders() {
        synchronized (mOrderExecutionLock) {
            // Only the flag read is locked; the order itself runs outside the lock.
            if (!mOrderExecution) {
                return;
            }
        }

        // The order runs at most once: it is cleared after either the flight or the jump.
        FlyToInformation flyToInfo = ScarpedApp.getInstance().getFlyToInfo();
        if (flyToInfo != null) {
            GeodCoordDouble trans = mNavAPI.getVirtualUserPosition();
            Location currentLocation = new Location("location");
            currentLocation.setLatitude(trans.getLat());
            currentLocation.setLongitude(trans.getLon());
            Location POILocation = new Location("location");
            POILocation.setLatitude(flyToInfo.getTargetPosition().getLat());
            POILocation.setLongitude(flyToInfo.getTargetPosition().getLon());
            // Location.distanceTo measures in meters, so targets within 50 km get an animated
            // flight with continuous redraw off, and farther targets are jumped to with the
            // current heading and pitch kept.
            if (currentLocation.distanceTo(POILocation) < 50000) {
                mView.setContinuousRedraw(false);
                mFlyToListener.setFlightMode(RMFlyToListener.FlightMode.FLYTOPOI);
                mNavAPI.flyTo(flyToInfo.getTargetPosition(), flyToInfo.getTargetHeight(), flyToInfo.getDistance(), mFlyToListener);
                Log.i(TAG, "FlyTo executed.");
            }
            else { // just jump there
                mNavAPI.setCameraTarget(flyToInfo.getTargetPosition(), flyToInfo.getTargetHeight(), flyToInfo.getDistance(), mNavAPI.getHeading(), mNavAPI.getPitch());
                Log.i(TAG, "JumpTo executed.");
            }
            // when order is executed, set order to null
            ScarpedApp.getInstance().setFlyToInfo(null);
        }
        // else, no order was set, just go on

        /** Tracks the seconds passed since the timestamp was set. **/
        if (timestamp != 0) {
            // Integer division yields whole seconds before Math.round, so 2999 ms counts as 2.
            if (mTimeElapsed != Math.round(((System.currentTimeMillis() - timestamp) / 1000))) {
                mTimeElapsed = Math.round(((System.currentTimeMillis() - timestamp) / 1000));
            }
            Log.d(TAG, (mTimeElapsed) + " seconds passed...");
        }

    }

    @Override
    protected void finalize() throws Throwable {
        // Logs when the garbage collector finalizes this instance, matching the creation log in
        // the constructor by hash code.
        Log.d(TAG, new Date().toString() + ": Finalized " + this.hashCode());
        super.finalize();
    }
}
