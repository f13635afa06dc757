package de.jalmetix.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Sorts the touch events of the map view into gestures. One finger: TAP (down and up without
 * moving, before the long-press time), LONGTAP (held still for the long-press time; the listener's
 * doLongTap runs then) and DRAG. Two fingers: ACTION_ZOOM (distance of the fingers changes),
 * ACTION_ROTATION (their direction turns) and ACTION_DRAG (both move alike), whichever has moved
 * most since the last gesture change. Between gestures it reports NONE.
 */
public class GesturesDetector {

	public enum Gestures {
		NONE,
		TAP,
		LONGTAP,
		DRAG,
		ACTION_DRAG,
		ACTION_ZOOM,
		ACTION_ROTATION
	}

	/** Movement in dp below which a finger counts as still. */
	private static final float TOUCH_SLOP_DP = 8;
	/** How much more a two-finger gesture must have moved than the current one to replace it. */
	private static final float SWITCH_FACTOR = 2;

	private final float mTouchSlop;
	private final RMTouchListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Gestures mCurrentGesture = Gestures.NONE;
	private Gestures mLastReportedGesture = Gestures.NONE;

	private Utils.Vector2Df mPosOnLastGestureChange = new Utils.Vector2Df(0, 0);
	private Utils.Vector2Df mFingerVectorOnLastGestureChange = new Utils.Vector2Df(0, 0);

	private Utils.Vector2Df mDownPos = new Utils.Vector2Df(0, 0);
	private boolean mMovedSinceDown = false;
	private boolean mSecondFingerSinceDown = false;

	private final Runnable mLongTapRunnable = new Runnable() {
		@Override
		public void run() {
			mCurrentGesture = Gestures.LONGTAP;
			mLastReportedGesture = Gestures.LONGTAP;
			mListener.doLongTap();
		}
	};

	public GesturesDetector(float density, RMTouchListener listener) {
		mTouchSlop = TOUCH_SLOP_DP * density;
		mListener = listener;
	}

	public static boolean isTwoFingerGesture(Gestures gesture) {
		return gesture == Gestures.ACTION_DRAG || gesture == Gestures.ACTION_ZOOM || gesture == Gestures.ACTION_ROTATION;
	}

	public Gestures getLastReportedGesture() {
		return mLastReportedGesture;
	}

	/**
	 * Position of the first finger when the gesture last changed.
	 */
	public Utils.Vector2Df getPosOnLastGestureChange() {
		return mPosOnLastGestureChange;
	}

	/**
	 * Vector from the first to the second finger when the gesture last changed; (0, 0) with one
	 * finger.
	 */
	public Utils.Vector2Df getFingerVectorOnLastGestureChange() {
		return mFingerVectorOnLastGestureChange;
	}

	public Gestures handleEvent(MotionEvent event) {
		Gestures result;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mHandler.removeCallbacks(mLongTapRunnable);
				mCurrentGesture = Gestures.NONE;
				mLastReportedGesture = Gestures.NONE;
				mMovedSinceDown = false;
				mSecondFingerSinceDown = false;
				mDownPos = MotionUtils.getPos(event);
				setGestureChange(mDownPos, new Utils.Vector2Df(0, 0));
				mHandler.postDelayed(mLongTapRunnable, ViewConfiguration.getLongPressTimeout());
				result = Gestures.NONE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				mHandler.removeCallbacks(mLongTapRunnable);
				mSecondFingerSinceDown = true;
				mCurrentGesture = Gestures.NONE;
				setGestureChange(MotionUtils.getPos(event), MotionUtils.getVector(event));
				result = Gestures.NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				result = (event.getPointerCount() >= 2) ? classifyTwoFingers(event) : classifyOneFinger(event);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (event.getPointerCount() <= 2) {
					// the finger that stays becomes the reference of a following drag
					int remaining = (event.getActionIndex() == 0) ? 1 : 0;
					setGestureChange(new Utils.Vector2Df(event.getX(remaining), event.getY(remaining)), new Utils.Vector2Df(0, 0));
					mCurrentGesture = Gestures.NONE;
				} else {
					setGestureChange(MotionUtils.getPos(event), MotionUtils.getVector(event));
				}
				result = Gestures.NONE;
				break;

			case MotionEvent.ACTION_UP:
				mHandler.removeCallbacks(mLongTapRunnable);
				if (mCurrentGesture == Gestures.NONE && !mMovedSinceDown && !mSecondFingerSinceDown
						&& event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
					result = Gestures.TAP;
				} else {
					result = Gestures.NONE;
				}
				mCurrentGesture = Gestures.NONE;
				break;

			default:
				mHandler.removeCallbacks(mLongTapRunnable);
				mCurrentGesture = Gestures.NONE;
				result = Gestures.NONE;
				break;
		}
		if (result != Gestures.NONE) {
			mLastReportedGesture = result;
		}
		return result;
	}

	private void setGestureChange(Utils.Vector2Df pos, Utils.Vector2Df fingerVector) {
		mPosOnLastGestureChange = pos;
		mFingerVectorOnLastGestureChange = fingerVector;
	}

	private Gestures classifyOneFinger(MotionEvent event) {
		if (mCurrentGesture == Gestures.LONGTAP) {
			return Gestures.NONE;
		}
		if (mCurrentGesture == Gestures.DRAG) {
			return Gestures.DRAG;
		}
		if (isTwoFingerGesture(mCurrentGesture) || mSecondFingerSinceDown
				|| Utils.length(Utils.sub(MotionUtils.getPos(event), mPosOnLastGestureChange)) > mTouchSlop) {
			// a finger left over from a two-finger gesture drags at once
			mHandler.removeCallbacks(mLongTapRunnable);
			mMovedSinceDown = true;
			mCurrentGesture = Gestures.DRAG;
			return Gestures.DRAG;
		}
		return Gestures.NONE;
	}

	/**
	 * The movement of each two-finger gesture since the last change, in px: change of the finger
	 * distance (zoom), arc the fingers turned along (rotation), and shift of their midpoint (drag).
	 */
	private Gestures classifyTwoFingers(MotionEvent event) {
		Utils.Vector2Df pos = MotionUtils.getPos(event);
		Utils.Vector2Df vector = MotionUtils.getVector(event);
		Utils.Vector2Df startVector = mFingerVectorOnLastGestureChange;

		float zoom = Math.abs(Utils.length(vector) - Utils.length(startVector));
		float rotation = (float) Math.toRadians(Utils.angle(vector, startVector)) * Utils.length(vector) / 2;
		Utils.Vector2Df midpoint = Utils.add(pos, new Utils.Vector2Df(vector.x / 2, vector.y / 2));
		Utils.Vector2Df startMidpoint = Utils.add(mPosOnLastGestureChange, new Utils.Vector2Df(startVector.x / 2, startVector.y / 2));
		float drag = Utils.length(Utils.sub(midpoint, startMidpoint));

		Gestures strongest = Gestures.ACTION_ZOOM;
		float strongestAmount = zoom;
		if (rotation > strongestAmount) {
			strongest = Gestures.ACTION_ROTATION;
			strongestAmount = rotation;
		}
		if (drag > strongestAmount) {
			strongest = Gestures.ACTION_DRAG;
			strongestAmount = drag;
		}

		if (!isTwoFingerGesture(mCurrentGesture)) {
			if (strongestAmount > mTouchSlop) {
				mCurrentGesture = strongest;
				setGestureChange(pos, vector);
			}
			return mCurrentGesture == Gestures.NONE ? Gestures.NONE : mCurrentGesture;
		}

		float currentAmount = (mCurrentGesture == Gestures.ACTION_ZOOM) ? zoom
				: (mCurrentGesture == Gestures.ACTION_ROTATION) ? rotation : drag;
		if (strongest != mCurrentGesture && strongestAmount > mTouchSlop && strongestAmount > SWITCH_FACTOR * currentAmount) {
			mCurrentGesture = strongest;
			setGestureChange(pos, vector);
		}
		return mCurrentGesture;
	}
}
