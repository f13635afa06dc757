/*
 * Holds app-wide static state. A counter is raised and lowered in pairs and counts as finishing
 * while above zero. The foreground activity is held only through a weak reference, so the getter
 * returns null once that activity is collected or if none was set.
 */
package de.jalmetix.utils;

import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class VisibilityManager {

	private static int mFinishing = 0;

	private static WeakReference<AppCompatActivity> mForegroundActivity = new WeakReference<AppCompatActivity>(null);


	public static void increaseIsFinishing()
	{
		mFinishing++;
	}

	public static void decreaseIsFinishing()
	{
		mFinishing--;
	}

	public static boolean getIsFinishing()
	{
		return (mFinishing > 0);
	}



	public static void setForegroundActivity(final AppCompatActivity activity)
	{
		mForegroundActivity = new WeakReference<AppCompatActivity>(activity);
	}


	public static void unsetForegroundActivity(final AppCompatActivity activity)
	{
	}

	public static AppCompatActivity getForegroundActivity()
	{
		return mForegroundActivity.get();
	}

}
