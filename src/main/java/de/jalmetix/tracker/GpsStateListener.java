/*
 * Receives a callback when the GPS signal is found or lost.
 */
package de.jalmetix.tracker;

public interface GpsStateListener {

    public void onGpsSignalFound();

    public void onGpsSignalLost();
}
