/*
 * Wraps android.util.Log with one method per level, each filtered by logType. GENERAL_LOG messages
 * are always written. DEBUG_LOG messages are written only when isDebugLogEnabled is true. Any
 * other type string is silently dropped.
 */
package com.dradalor.airbi.util;

import android.util.Log;

public class Logger {

	// tags
	public static String GENERAL_LOG = "GENERAL_LOG"; // use this log with
														// caution. This is a
														// general log that will
														// be visible in
														// production also (like
														// "all right")
	public static String DEBUG_LOG = "DEBUG_LOG";

	/**
	 * Private, and no code in this class changes it, so DEBUG_LOG messages are never written.
	 */
	private static boolean isDebugLogEnabled = false;

	/**
	 * logType is compared with equals on the argument itself, so a null logType throws
	 * NullPointerException instead of being dropped.
	 */
	public static void d(String TAG, String msg, String logType) {
		if (logType.equals(GENERAL_LOG)) {
			Log.d(TAG, msg);
		} else if (logType.equals(DEBUG_LOG) && isDebugLogEnabled) {
			Log.d(TAG, msg);
		}
	}

	public static void v(String TAG, String msg, String logType) {
		if (logType.equals(GENERAL_LOG)) {
			Log.v(TAG, msg);
		} else if (logType.equals(DEBUG_LOG) && isDebugLogEnabled) {
			Log.v(TAG, msg);
		}
	}

	public static void i(String TAG, String msg, String logType) {
		if (logType.equals(GENERAL_LOG)) {
			Log.i(TAG, msg);
		} else if (logType.equals(DEBUG_LOG) && isDebugLogEnabled) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String TAG, String msg, String logType) {
		if (logType.equals(GENERAL_LOG)) {
			Log.w(TAG, msg);
		} else if (logType.equals(DEBUG_LOG) && isDebugLogEnabled) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String TAG, String msg, String logType) {
		if (logType.equals(GENERAL_LOG)) {
			Log.e(TAG, msg);
		} else if (logType.equals(DEBUG_LOG) && isDebugLogEnabled) {
			Log.e(TAG, msg);
		}
	}
}
