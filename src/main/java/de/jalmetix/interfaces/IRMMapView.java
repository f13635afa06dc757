package de.jalmetix.interfaces;

import android.graphics.Rect;

public interface IRMMapView {

    public void setLoadMode(int loadMode);

    public void showControls(int visibility);

    public boolean areControlsVisible();

    public Rect getCompassOverlayPosition();

    public void onFrameDrawn();

    public void onUserPositionUpdated();

    /**
     * Paired with getDisplayRect below.
     */
    public void setDisplayRect(Rect displayRect);

    /**
     * Indicates that GPS updates should be delivered to this view.
     *
     * @param shouldGPSUpdate true if this view should get location updates
     */
    public void shouldMapViewGetLocationUpdates(boolean shouldGPSUpdate);

    public void setNavigationButton(boolean enabled);

    public Rect getDisplayRect();

    public Rect getControlRect();

    /**
     * The flag tells whether the frame was drawn; onFrameDrawn above takes no arguments.
     */
    public void drawFrameFinished(boolean success);

    public void onShowPOIBalloon();
}
