/*
 * Declares the activity hooks an intermediate layer implements for an AppCompatActivity, which it
 * receives through setSuperActivity. The hooks cover the lifecycle, results, menus, search, window
 * focus, content views, the action bar and general actions. Every method returns a boolean, and
 * its meaning is left to each implementation.
 */
package de.jalmetix.interfaces;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Define the behavior which the intermediate BaseActivity layer
 * should implement. Basically this will be an implementation of various
 * Activity methods.
 */
public interface IBaseActivity {
    // Adds the superActivity reference to the Intermediate
    public void setSuperActivity(AppCompatActivity superActivity);

    /**
     * Takes the same request code, result code and result Intent that Activity.onActivityResult
     * receives.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public boolean onCreate(Bundle savedInstanceState);

    public boolean onOptionsItemSelected(MenuItem menuItem);

    public boolean onCreateOptionsMenu(Menu menu);

    public boolean onStart();

    public boolean onResume();

    public boolean onNewIntent(Intent intent);

    public boolean onPause();

    public boolean onStop();

    public boolean onDestroy();

    public boolean onSearchRequested();

    public boolean onWindowFocusChanged(boolean hasFocus);

    /**
     * Three overloads matching those of Activity: a layout resource ID, a view with layout
     * parameters, or a bare view.
     */
    public boolean setContentView(int layoutResID);

    public boolean setContentView(View view, ViewGroup.LayoutParams params);

    public boolean setContentView(View view);

    public boolean adjustActionBar();

    public boolean actionGeneral(View v);

    public boolean actionDrawerIndicator(View v);

    boolean setTitleBarVisibility(int visibility);

    boolean updateUI();

    /**
     * Takes the same saved-state Bundle as onCreate.
     */
    boolean initialize(Bundle savedInstanceState);
}
