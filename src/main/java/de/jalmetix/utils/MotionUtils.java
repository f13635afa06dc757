package de.jalmetix.utils;

import android.view.MotionEvent;

/**
 * Finger positions of a touch event as vectors.
 */
public final class MotionUtils {

	private MotionUtils() {
	}

	/**
	 * Position of the first finger.
	 */
	public static Utils.Vector2Df getPos(MotionEvent event) {
		return new Utils.Vector2Df(event.getX(0), event.getY(0));
	}

	/**
	 * Vector from the first to the second finger; (0, 0) with one finger.
	 */
	public static Utils.Vector2Df getVector(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return new Utils.Vector2Df(0, 0);
		}
		return new Utils.Vector2Df(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}
}
