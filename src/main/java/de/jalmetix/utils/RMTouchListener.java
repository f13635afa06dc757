/*
 * Turns touch events on the map view into gesture calls on NavigationAPI. GesturesDetector
 * classifies each event. Drags, two-finger drags, rotations and pinch zooms are submitted from a
 * baseline point and finger vector taken at the last gesture change, plus the offsets gathered
 * since. Each call therefore runs from the previous event's geometry to the current one. Taps go
 * through a Timer: a single tap waits 300 ms and becomes a double tap if another tap comes first.
 * Every event ends with a render request and returns true.
 */
package de.jalmetix.utils;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.jalmetix.interfaces.ITapListener;
import de.jalmetix.main.CoordinatesInput;
import de.jalmetix.scarpedAPI.NavigationAPI;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class RMTouchListener implements View.OnTouchListener {

    public static final String TAG = "RMTouchListener";

    private final long doubleTapDelay = 300;
    GLView mGLView;
    NavigationAPI mNavigationAPI;
    ConditionVariable mCondition;
    /**
     * Copy of the latest event, read by doTap(), doLongTap() and the runnables they post after
     * onTouch has returned.
     */
    MotionEvent mEvent;
    private HashSet<ITapListener> tapListeners = new HashSet<ITapListener>();

    private int mode;


    private GesturesDetector detector;

    Point finger1;

    double[] oldVector;
    float oldDist;

    /**
     * Baseline position and finger vector captured at the last gesture change; mPosDiff and
     * mVectorDiff hold the offsets from them up to the previous event.
     */
    Utils.Vector2Df mGestureStartPoint;
    Utils.Vector2Df mGestureStartVector;

    Utils.Vector2Df mPosDiff;
    Utils.Vector2Df mVectorDiff;


    float prev0X, prev0Y, prev1X, prev1Y;

    double rotationCenter[];

    double lastDiagonal[];

    long lastEventTime;

    long mStartPress;

    int startPointX, startPointY;
    int differenceX = 0, differenceY = 0;

    SharedPreferences mPrefs;
    GesturesDetector.Gestures mCurrGesture;

    public static final float minAngle = (float) 0.01;
    /**
     * Static pixel thresholds set by every constructor from display density; with density 2,
     * minDist is 200 px and minDeltaDist 4 px.
     */
    public static float minDist;

    public static float minDeltaDist;

    long mLastTap = 0;
    long mBalloonTriggerIntervall = 100;

    private Timer timer = new Timer();
    /**
     * Last scheduled tap task, run on the timer's own thread; a successful cancel() means it has
     * not run yet.
     */
    private TimerTask mIssuedTask;


    RMTouchListener(GLView glView, NavigationAPI navigationAPI) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(glView.getContext());

        minDist = 100 * glView.getContext().getResources().getDisplayMetrics().density;

        minDeltaDist = 2 * glView.getContext().getResources().getDisplayMetrics().density;

        this.detector = new GesturesDetector(glView.getContext().getResources().getDisplayMetrics().density, this);

        mGLView = glView;
        mNavigationAPI = navigationAPI;

        mCondition = new ConditionVariable();

        mode = 0;
    }


    @Override
    public boolean onTouch(View v, final MotionEvent event) {

        // reset navigation mode on touch
        if (mPrefs.getBoolean("FOLLOW_USER_POS_NAVIGATION", false))
            mGLView.resetNavigationMode(true);

        final GesturesDetector.Gestures currGesture = detector.handleEvent(event);

        // Any event hides the POI info unless the detector's last reported gesture was a long tap.
        if (detector.getLastReportedGesture() != GesturesDetector.Gestures.LONGTAP)
            mGLView.hidePOIInfo();

        // Rebased on the first finger down and whenever the count moves between one and two
        // fingers. getPointerCount still counts the leaving pointer on POINTER_UP and the new one
        // on POINTER_DOWN.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() <= 2) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() <= 2)) {

            mGestureStartPoint = detector.getPosOnLastGestureChange();
            mGestureStartVector = detector.getFingerVectorOnLastGestureChange();

            mPosDiff = new Utils.Vector2Df(0, 0);
            mVectorDiff = new Utils.Vector2Df(0, 0);


        }

        Log.d(TAG, "======================================\n>>Event: " + event.getActionMasked() + " || Modus: " + mode + " || EventTime: " + event.getEventTime() + " || DownTime: " + event.getDownTime() + " recognized Gesture: " + currGesture);


        if (mCurrGesture != null) {

            if (GesturesDetector.isTwoFingerGesture(mCurrGesture) && GesturesDetector.isTwoFingerGesture(currGesture) && mCurrGesture != currGesture) {

                mGestureStartPoint = detector.getPosOnLastGestureChange();
                mGestureStartVector = detector.getFingerVectorOnLastGestureChange();

                mPosDiff = new Utils.Vector2Df(0, 0);
                mVectorDiff = new Utils.Vector2Df(0, 0);
            }
        }

        mCurrGesture = currGesture;

        // The framework reuses the passed event after onTouch returns. A copy is kept because
        // timer tasks and queued runnables read it later; the tap tasks hold their own event, since
        // mEvent then holds the latest event, not necessarily the tap.
        mEvent = MotionEvent.obtain(event);

        Utils.Vector2Df v0 = null;
        Utils.Vector2Df pos = null;

        // Deliberate fall-through: two-finger gestures take the finger vector and the position,
        // DRAG only the position, and other gestures leave both null.
        switch (currGesture) {
            case ACTION_DRAG:
            case ACTION_ROTATION:
            case ACTION_ZOOM:
                v0 = MotionUtils.getVector(event);
            case DRAG:
                pos = MotionUtils.getPos(event);
                break;
        }

        switch (currGesture) {
            case DRAG:


                // Start plus offset equals the previous position: with start (100,100), offset
                // (10,5) and pos (120,110), the drag runs from (110,105) to (120,110).
                mNavigationAPI.submitDragGesture((int) (mGestureStartPoint.x + mPosDiff.x), (int) (mGestureStartPoint.y + mPosDiff.y), (int) (pos.x), (int) (pos.y));
                break;
            case ACTION_DRAG:

                mNavigationAPI.submitTwoFingerDragGesture((int) (mGestureStartPoint.x + mPosDiff.x), (int) (mGestureStartPoint.y + mPosDiff.y), (int) pos.x, (int) pos.y);
                break;
            case ACTION_ROTATION:

                // v1 is the previous finger vector and ort its 90° rotation; the sign of ort·v0
                // gives the turn direction, e.g. v1 (1,0), ort (0,1), v0 (0.9,0.1) gives +1.
                Utils.Vector2Df v1 = Utils.add(mGestureStartVector, mVectorDiff);
                Utils.Vector2Df ort = new Utils.Vector2Df(-v1.y, v1.x);

                int sign = 1;

                if (Utils.dotProd(ort, v0) < 0)
                    sign = -1;

                double angle = Utils.angle(v1, v0);
                angle *= Math.PI / 180.0f;

                // Pivot is the current position, radius half the finger distance, and the signed
                // angle is doubled.
                mNavigationAPI.submitTwoFingerRotateGesture((int) pos.x, (int) pos.y, (float) Utils.length(v0) * 0.5f, (float) (sign * angle) * 2);
                break;

            case ACTION_ZOOM:

                // Ratio of current to previous finger distance; 200 px after 160 px gives 1.25.
                float zoom = Utils.length(v0) / Utils.length(Utils.add(mGestureStartVector, mVectorDiff));


                // Passes the previous finger pair, rebuilt from start plus offsets, then the
                // current pair pos and pos + v0, then the ratio.
                mNavigationAPI.submitPinchZoomGesture((int) (mGestureStartPoint.x + mPosDiff.x), (int) (mGestureStartPoint.y + mPosDiff.y), (int) (mGestureStartPoint.x + mPosDiff.x + mGestureStartVector.x + mVectorDiff.x), (int) (mGestureStartPoint.y + mPosDiff.y + mGestureStartVector.y + mVectorDiff.y), (int) pos.x, (int) pos.y, (int) (pos.x + v0.x), (int) (pos.y + v0.y), zoom);

                break;

            case TAP:

                final MotionEvent tapEvent = mEvent;
                // check whether single tap was issued previously
                if (mIssuedTask != null && mIssuedTask.cancel()) {

                    // A pending single tap has not run yet, so it is replaced by a double tap at
                    // this tap's position, scheduled at once. A tap after the task already ran,
                    // including right after a double tap, starts a new single tap.
                    mIssuedTask = new TimerTask() {
                        @Override
                        public void run() {

                            mNavigationAPI.submitDoubleTapGesture((int) tapEvent.getX(), (int) tapEvent.getY());
                        }
                    };

                    // add tap task directly if double tap was issued
                    timer.schedule(mIssuedTask, 0);
                } else {

                    mIssuedTask = new TimerTask() {
                        @Override
                        public void run() {

                            mNavigationAPI.submitSingleTapGesture((int) tapEvent.getX(), (int) tapEvent.getY());
                            doTap(tapEvent);
                        }
                    };

                    timer.schedule(mIssuedTask, doubleTapDelay);

                }

                break;
        }
        // Offsets are updated after submitting, so the next event's start plus offset equals this
        // event's position and vector.
        if (pos != null)
            mPosDiff = Utils.sub(pos, mGestureStartPoint);

        if (v0 != null)
            mVectorDiff = Utils.sub(v0, mGestureStartVector);

        mGLView.requestRender();

        return true;
    }


    public void doTap() {
        doTap(mEvent);
    }

    /**
     * The listener call goes to the main thread, and shape picking is queued onto the GL view's
     * rendering thread.
     */
    private void doTap(final MotionEvent tapEvent) {
        CommonUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callTapListener(false, tapEvent);
            }
        });

        mGLView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mGLView.getShapeIdFromEvent(tapEvent);
            }
        });
    }

    /**
     * Listeners run on the calling thread; the posted balloon reads mEvent only when the runnable
     * runs, so it sees the latest event at that time.
     */
    public void doLongTap() {

        Log.d(TAG, "LongTap method called...");
        callTapListener(true);

        mGLView.post(new Runnable() {
            @Override
            public void run() {
                mGLView.showRouteHereBalloon(mEvent);
            }
        });

    }

    private void callTapListener(boolean isLong) {
        callTapListener(isLong, mEvent);
    }

    /**
     * Notifies twice: first with screen pixels, then, if the point hits terrain, with latitude
     * from y and longitude from x after updating the coordinate input. A null terrain result skips
     * the second notify.
     */
    private void callTapListener(boolean isLong, MotionEvent tapEvent) {
        ScarpedApp app = ScarpedApp.getInstance();
        app.notifyAboutTap((int) tapEvent.getX(), (int) tapEvent.getY(), isLong);

        PointF pos = mGLView.getTerrainCoordinates(tapEvent);
        if (pos != null) {

            CoordinatesInput.getsInstance().updateCoordinate(new LatLng(pos.y, pos.x));
            // notify all interested parties about this tap
            app.notifyAboutTap(pos.y, pos.x, isLong);
        }
    }

    public double clamp(double value, double min, double max) {
        double res = Math.max(Math.min(value, max), min);
        return res;
    }
}
