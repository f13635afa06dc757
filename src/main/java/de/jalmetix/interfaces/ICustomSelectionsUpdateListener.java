package de.jalmetix.interfaces;

/*
 *  Listener type kept by RMTopoDownloadsManager for changes of the custom selections.
 */
public interface ICustomSelectionsUpdateListener {
    void onCreateOfflineRegion(String regionName);

    void onDeleteOfflineRegions(String regionName);

    void onOfflineRegionProgressUpdates(String regionName, double percentage);

    void onOfflineRegionProgressCompleted(String regionName, double percentage);
}
