/*
 * A base activity that keeps a switch and a "tracking disabled" view in step with the multi live
 * tracking state. It also tells subclasses about each refresh through onUpdateMLTActiveState. It
 * is registered for tracking start and stop events only between onResume and onPause, and each
 * event refreshes the views. The switch handler starts or stops tracking through ScarpedApp and
 * then refreshes.
 */
package de.jalmetix.main;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;

import de.jalmetix.interfaces.IMultiLiveTrackingState;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.XLContentUtils;

public class MLTActivity extends RMActivity implements IMultiLiveTrackingState {

    private MenuItem mMLTActiveSwitchMenuItem;
    private View mVMLTDisabled;
    private Switch mSMLTActive;

    protected void updateToMLTActiveState() {
        // Tracking counts as active only when it is running and the user's own UID is valid. For
        // example, if tracking is running but the UID is invalid, the value is false.
        boolean bIsMLTActive = ScarpedApp.isMultiLiveTrackingActive() && XLContentUtils.getOwnUID() != scarpedAPI.getInvalidUID();
        // The views are looked up lazily and then cached, because this can run from
        // onCreateOptionsMenu or onResume before any lookup has happened.
        if (null == mSMLTActive) {
            mSMLTActive = (Switch) findViewById(R.id.switchMLTActive);
        }
        if (null != mSMLTActive) {
            mSMLTActive.setChecked(bIsMLTActive);
            // Without a valid UID the switch is shown unchecked and cannot be toggled.
            mSMLTActive.setEnabled(XLContentUtils.getOwnUID() != scarpedAPI.getInvalidUID());
        }
        if (null == mVMLTDisabled) {
            mVMLTDisabled = findViewById(R.id.v_mlt_disabled);
        }
        if (null != mVMLTDisabled) {
            // The disabled view is shown only when tracking is off, the UID is valid and
            // MLT_INSAG_MODE is false. With a valid UID, tracking stopped and the mode off, it is
            // VISIBLE; any other combination hides it.
            mVMLTDisabled.setVisibility(bIsMLTActive || (XLContentUtils.getOwnUID() == scarpedAPI.getInvalidUID()) || (Config.MLT_INSAG_MODE) ? View.GONE : View.VISIBLE);
        }
        // Subclasses are notified after the views are updated, so they see the same computed
        // state.
        onUpdateMLTActiveState(bIsMLTActive);
    }

    /**
     * The default does nothing; subclasses override it to update their own controls.
     */
    protected void onUpdateMLTActiveState(boolean bIsMLTActive) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        updateToMLTActiveState();

        return true;
    }

    public void actionToggleMLTActive(View v) {
        // This needs mSMLTActive to have been found by updateToMLTActiveState. It acts only when
        // the switch and the real tracking state differ, so a matching state does not trigger a
        // restart.
        if (mSMLTActive.isChecked() != ScarpedApp.isMultiLiveTrackingActive()) {
            if (!mSMLTActive.isChecked()) {
                ScarpedApp.stopMultiLiveTracking();
            }
            else {
                ScarpedApp.restartMultiLiveTracking();
            }
            updateToMLTActiveState();
        }
    }

    @Override
    protected void onResume() {
        // The title extra is put on the intent before super.onResume() and adjustActionBar() run.
        getIntent().putExtra("ACTIVITY_TITLE", CommonUtils.translateString("LauncherMLTTitle"));

        super.onResume();

        adjustActionBar();

        // Registered here and unregistered in onPause, so started and stopped events reach this
        // activity only while it is resumed.
        ScarpedApp.getInstance().registerMultiLiveTrackingStartedListener(this);
        updateToMLTActiveState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ScarpedApp.getInstance().unregisterMultiLiveTrackingStartedListener(this);
    }

    @Override
    public void onMultiLiveTrackingStarted() {
        updateToMLTActiveState();
    }

    @Override
    public void onMultiLiveTrackingStopped() {
        updateToMLTActiveState();
    }
}
