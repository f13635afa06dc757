package de.jalmetix.utils;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exceptions open ExceptionActivity with the reason, the last engine message and the
 * stack trace; the process then ends.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static String sLastMessage = "";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	public ExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
		mContext = context;
		mDefaultHandler = defaultHandler;
	}

	/**
	 * The last message the start-up reported, shown with a crash.
	 */
	public static void setLastMessage(String message) {
		sLastMessage = message;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));

		Throwable cause = throwable;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}

		Intent intent = new Intent(mContext, ExceptionActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(ExceptionActivity.MAIN_TAG, cause.toString());
		intent.putExtra(ExceptionActivity.MES_TAG, sLastMessage);
		intent.putExtra(ExceptionActivity.STACK_TAG, stackTrace.toString());
		try {
			mContext.startActivity(intent);
		} catch (RuntimeException e) {
			// Nothing can be shown; the default handler still ends the process.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, throwable);
			}
			return;
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
