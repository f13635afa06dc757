/*
 * Five no-argument callbacks covering the request, activation, deactivation and two failure cases
 * of following the user position.
 */
package de.jalmetix.interfaces;

public interface ICallbackFollowUserPos {

    public void onRequestingUserPos();

    public void onFollowUserPosActivated();

    public void onFollowUserPosDeactivated();

    public void onFollowUserPosFailedNoGPS();

    public void onFollowUserPosFailedUserPosInvalid();
}
