package de.jalmetix.utils;

/*
 *  Progress of a coverage download (ScarpedApp.registerCoverageDownloadUpdateListener).
 */
public interface DownloadUpdateListener {

    public void onStarted(long coverageIndex);

    public void onStopped(long coverageIndex);

    public void onUpdate();
}
