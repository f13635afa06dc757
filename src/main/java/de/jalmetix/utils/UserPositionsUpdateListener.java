/*
 * A single no-argument callback: listeners learn that an update happened, not what changed.
 */
package de.jalmetix.utils;

public interface UserPositionsUpdateListener {

    public void onUserPositionsUpdate();
}
