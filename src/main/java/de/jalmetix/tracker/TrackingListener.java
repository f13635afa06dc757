/*
 * Callback contract for a screen that shows a recording: one call delivers all live figures at
 * once, the others show or hide a pending dialog or switch screens.
 */
package de.jalmetix.tracker;

/*
 *  Receives the live values of the recording from RMTrackingService.
 */
public interface TrackingListener {

    public void updateUiValues(float elapsedSeconds, float currentSpeedKmH, float elapsedMovementSeconds, float distance, float currentSpeed,
            float currentAvgSpeed, float maxSpeed, float currentAltitude, float ascent, float descent, boolean paused);

    public void showPendingDialog();

    public void hidePendingDialog(boolean error);

    public void goToDetailActivity(int trackId);

    public void gotoListActivity();
}
