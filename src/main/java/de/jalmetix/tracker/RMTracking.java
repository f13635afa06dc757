package de.jalmetix.tracker;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

import java.util.Timer;

/**
 * Recording screen bound to RMTrackingService. It gets statistics through TrackingListener and GPS
 * availability through GpsStateListener.
 */
public class RMTracking extends RMActivity implements TrackingListener, ServiceConnection, GpsStateListener {

    private ITrackingService service;
    private boolean connected = false;
    private boolean bound = false;
    private ProgressDialog dialog;
    private Timer clock;
    private View btnAbort;
    private View btnResume;
    private View btnPause;

    View btnStart;
    View btnStop;

    private TextView tv_currDistance;
    private TextView tv_currSpeed;
    private TextView tv_currTrackedTime;
    private TextView tv_currStoppedTime;
    private TextView tv_currAltitude;
    private TextView tv_currAscent;
    private TextView tv_currDescent;
    private TextView tv_maxSpeed;
    private TextView tv_avgSpeed;
    private TextView tv_heightDiff;
    private TextView tv_lookingForGPS;

    @Override
    public void initialize(Bundle savedInstanceState) {

        super.initialize(savedInstanceState);

        Bundle adjustedExtras = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            adjustedExtras = extras;
        } else {
            adjustedExtras = new Bundle();
        }

        // TRACK_ID is always overwritten with the track currently being recorded, whatever the
        // caller passed in.
        adjustedExtras.putInt("TRACK_ID",
                RMTrackingService.getCurrentTrackingTrackId());

        // forward to the details of the track currently being recorded
        QuickLinkFactory.startActivity(this,
                QuickLinkFactory.IntentActionTrackDetails, "",
                adjustedExtras);

        // Finishes right after forwarding, so this screen does not stay on the back stack.
        finish();
    }




    /* this is triggered when the activity is resumed and comes into the foreground again */
    @Override
    protected void onResume() {
        super.onResume();

        /* Start the service if not already running */
        bound = bindService(new Intent(this, RMTrackingService.class), this, Context.BIND_AUTO_CREATE);
        // The GPS info window appears only when GPS is off and this is not the showcase build.
        if (!ScarpedApp.isGpsActivated() && !Config.SHOWCASE_VERSION) {
            ScarpedApp.showGPSInfowindow(this);
        }

        // Registered here and unregistered in onPause, so GPS callbacks arrive only while the
        // screen is in the foreground.
        ScarpedApp.getInstance().registerGpsStateListener(this);

        // Sets the initial display from the current GPS state instead of waiting for the first
        // callback.
        if (ScarpedApp.getInstance().isGpsAvailable()) {
        	onGpsSignalFound();
        } else {
        	onGpsSignalLost();
        }

    }

    /* update's the button's availability state depending on the service's state */
    private void updateButtonStates() {

        // Reads the service's static state, so this works even before the binding has connected.
        boolean serviceRunning = RMTrackingService.isRecording();
        boolean trackPaused = RMTrackingService.isPaused();

        btnStart.setEnabled(!serviceRunning);
        btnStop.setEnabled(serviceRunning);
        btnPause.setEnabled(serviceRunning && (!trackPaused));
        btnResume.setEnabled(serviceRunning && trackPaused);
        btnAbort.setEnabled(serviceRunning);

        // Start and Stop take turns: exactly one of them is visible. Pause stays visible whenever
        // Resume is disabled, including when nothing is recording.
        btnStart.setVisibility(btnStart.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        btnStop.setVisibility(btnStart.isEnabled() ? View.INVISIBLE : View.VISIBLE);
        btnResume.setVisibility(btnResume.isEnabled() ? View.VISIBLE : View.INVISIBLE);
        btnPause.setVisibility(btnResume.isEnabled() ? View.INVISIBLE : View.VISIBLE);

    }

    /*
     * unregister from the service's callbacks when the activity is hidden
     */
    @Override
    protected void onPause() {
        // Updates are unregistered only if onServiceConnected ran, since service stays null until
        // then.
        if (connected) {
            service.unregisterForUpdates(this);
            connected = false;

            /* If our service is no longer running, we need to kill it off instead of just
             * unbinding. */
            if (!RMTrackingService.isRunning()) {
                // The service was started with startForegroundService, so unbinding alone does not
                // end it.
                stopService(new Intent(this, RMTrackingService.class));
            }

        }
        if (bound) {
            unbindService(this);
            bound = false;
        }
        ScarpedApp.getInstance().unregisterGpsStateListener(this);
        super.onPause();
    }

    /**
     * start recording
     */
    public void actionStart(View v) {
        if (!ScarpedApp.isGpsActivated()) {
            if (!Config.SHOWCASE_VERSION) {
                ScarpedApp.showGPSInfowindow(this);
            }
        } else {
            // Starting the service, not just binding to it, keeps recording alive after this
            // screen unbinds in onPause.
            ContextCompat.startForegroundService(this, new Intent(this, RMTrackingService.class));

            // If the binding has not connected yet, nothing is toggled and only the buttons are
            // refreshed.
            if (connected) {
                // Start and Stop both call this same method, so its effect depends on the
                // service's current state.
                service.startStopTracking();
            }
            updateButtonStates();

        }
    }

    /**
     * stop recording
     */
    public void actionStop(View v) {
        if (connected) {
            service.startStopTracking();
        }
        updateButtonStates();


    }

    /**
     * pause recording
     */
    public void actionPause(View v) {

        if (connected) {
            service.pauseResumeTracking();
        }

        updateButtonStates();

    }

    /**
     * resume recording
     */
    public void actionResume(View v) {
        // Resume checks GPS the same way start does, while pause does not.
        if (!ScarpedApp.isGpsActivated()) {
            if (!Config.SHOWCASE_VERSION) {
                ScarpedApp.showGPSInfowindow(this);
            }

        } else {
            if (connected) {
                service.pauseResumeTracking();
            }

            updateButtonStates();
        }

    }



    /**
     * ask for confirmation, then abort recording
     */
    public void actionAbort(View v) {
        Builder alertDialogBuilder = new Builder(this);

        alertDialogBuilder.setMessage(CommonUtils.translateString("trackingAbortTrackQ"))
                .setCancelable(true)
                .setPositiveButton(CommonUtils.translateString("okLabel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                abortTracking();
                            }
                        })
                .setNegativeButton(CommonUtils.translateString("abort"), null);

        alertDialogBuilder.show();

    }

    /** Perform the abort actions */
    private void abortTracking() {

        if (connected) {
            service.abortTracking();
            updateButtonStates();
        }

    }



    /**
     * callback implementation for the service binding
     * @param name
     * @param binder
     */
    public void onServiceConnected(ComponentName name, IBinder binder) {

        // The binder is cast to the local binder type, so the service must run in this process.
        service = ((RMTrackingService.LocalBinder) binder).getTrackingService();

        // register for updates
        service.registerForUpdates(this);
        // The flag is set only after registering, because onPause uses it to guard the
        // unregister.
        connected = true;
        updateButtonStates();


    }

    /**
     * callback implementation for the service binding
     * @param name
     */
    public void onServiceDisconnected(ComponentName name) {
        connected = false;

    }

    /**
     * callback implementation
     *
     * @param elapsedTimeStopped   elapsed time stopped (in s)
     * @param elapsedTime          not used here
     * @param elapsedTimeTracked   elapsed time tracked (in s)
     * @param distance             in m
     * @param currentSpeed         in m/s
     * @param avgSpeed             in m/s
     * @param maxSpeed             in m/s
     * @param currentAltitude      in m
     * @param ascent               in m
     * @param descent              in m
     * @param isTrackPaused        is the track currently paused
     */
    public void updateUiValues(float elapsedTimeStopped, float elapsedTime,
            float elapsedTimeTracked, float distance, float currentSpeed,
            float avgSpeed, float maxSpeed, float currentAltitude, float ascent,
            float descent, boolean isTrackPaused) {

        // Adding 0.5 before truncating rounds non-negative seconds to the nearest second, so 59.6
        // s shows as 60.
        tv_currStoppedTime.setText(Utils.formatSecondsToHHMMSS((long) (elapsedTimeStopped + 0.5f)));
        tv_currTrackedTime.setText(Utils.formatSecondsToHHMMSS((long) (elapsedTimeTracked
                + 0.5f)));

        // Below 1000 m the distance is shown in metres, otherwise in kilometres: 1500 m is passed
        // as 1.5 to the km format.
        if (distance < 1000) {
            tv_currDistance.setText(String.format(
                    CommonUtils.translateString("trackingFormatDistanceInM"), distance));
        } else {
            tv_currDistance.setText(String.format(
                    CommonUtils.translateString("trackingFormatDistanceInKm"), distance / 1000));
        }

        // m/s times 3.6 gives km/h.
        tv_currSpeed.setText(String.format(
                CommonUtils.translateString("trackingFormatSpeed"), currentSpeed
                        * 3.6f));
        tv_maxSpeed.setText(String.format(
                CommonUtils.translateString("trackingFormatSpeed"), maxSpeed * 3.6f));
        tv_avgSpeed.setText(String.format(
                CommonUtils.translateString("trackingFormatSpeed"), avgSpeed * 3.6f));

        tv_currAltitude.setText(String.format(CommonUtils
                .translateString("trackingFormatAltitude"), currentAltitude));
        tv_currAscent.setText(String.format(
                CommonUtils.translateString("trackingFormatAscent"), ascent));
        tv_currDescent.setText(String.format(
                CommonUtils.translateString("trackingFormatDescent"), descent));
        // Shows the larger of total ascent and descent: 120 m up and 80 m down shows 120.
        tv_heightDiff.setText(String.format(
                CommonUtils.translateString("trackingFormatAltitude"),
                Math.max(ascent, descent)));
    }

    /**
     * a blocking call occured, show and hide pending dialog accordingly
     */
    public void showPendingDialog() {

        dialog.show();

    }

    /**
     * a blocking call occured, show and hide pending dialog accordingly
     *
     * @param willCancel whether we want to cancel instead
     */
    public void hidePendingDialog(boolean willCancel) {

        // Cancelling also fires the dialog's cancel listener, while dismiss does not. The toast
        // appears only when cancelling.
        if (willCancel) {

            CommonUtils.showStyledToast(this,
                    CommonUtils.translateString("noTrackingAvailable"),
                    Toast.LENGTH_LONG);

            dialog.cancel();

        } else {

            dialog.dismiss();

        }
    }


    public void goToDetailActivity(int trackIndex) {
        // launches TrackDetails and removes this from stack (this is the
        // tracker)
        QuickLinkFactory.showTrackDetails(this, trackIndex);
        finish();
    }

    public void gotoListActivity() {
        finish();
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.map3d:

                // When no track is recording, this case falls through to the default handling.
                int runningOnTrackId = RMTrackingService.getCurrentTrackingTrackId();
                if (runningOnTrackId != TrackManagerAPI.getInvalidTrackId()) {
                    ScarpedApp.addTrackToRender(runningOnTrackId);
                    QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMapView, "");
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onGpsSignalLost() {

        // Tracked time and distance are greyed out while no GPS fix is available.
        this.tv_currTrackedTime.setTextColor(0xFFAAAAAA);
        this.tv_currDistance.setTextColor(0xFFAAAAAA);
        this.tv_lookingForGPS.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGpsSignalFound() {
        this.tv_currTrackedTime.setTextColor(getResources().getColor(R.color.standard_text));
        this.tv_currDistance.setTextColor(getResources().getColor(R.color.standard_text));
        this.tv_lookingForGPS.setVisibility(View.INVISIBLE);
    }

}
