/*
 * Notifications that newly loaded data is available: news globally, and lifts, slopes, ski
 * circuits, weather and webcams for a given region ID.
 */
package de.jalmetix.ds.utils;

public interface IDSJsonUpdatesCallback
{
    public void OnNewsUpdates();
    public void OnLiftsUpdates(int regionID);
    public void OnSlopesUpdates(int regionID);
	public void OnSkiCircuitsUpdates(int regionID);
	public void OnWeatherUpdates(int regionID);
	public void OnWebcamsUpdates(int regionID);
}
