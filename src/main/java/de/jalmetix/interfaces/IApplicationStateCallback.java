/*
 * Declares two no-argument callbacks for entering the foreground and the background.
 */
package de.jalmetix.interfaces;

public interface IApplicationStateCallback {

    public void onApplicationEnteredForeground();

    public void onApplicationEnteredBackground();
}
