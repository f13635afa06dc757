package de.jalmetix.interfaces;

/*
 *  Live tracking was switched on or off (ScarpedApp.registerMultiLiveTrackingStartedListener).
 */
public interface IMultiLiveTrackingState {

    public void onMultiLiveTrackingStarted();

    public void onMultiLiveTrackingStopped();
}
