package de.jalmetix.ds.utils;

public interface IDSJsonUpdatesCallback
{
    public void OnNewsUpdates();
    public void OnLiftsUpdates(int liftsUpdated);
    public void OnSlopesUpdates(int slopesUpdated);
	public void OnSkiCircuitsUpdates(int skiCircuitsUpdated);
	public void OnWeatherUpdates(int weatherUpdated);
	public void OnWebcamsUpdates(int webcamsUpdated);
}
