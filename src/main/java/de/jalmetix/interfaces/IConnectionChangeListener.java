/*
 * Three no-argument callbacks: Wi-Fi connected, mobile connected, and disconnected.
 */
package de.jalmetix.interfaces;

public interface IConnectionChangeListener {

    public void onWiFiConnected();

    public void onMobileConnected();

    public void onDisconnected();
}
