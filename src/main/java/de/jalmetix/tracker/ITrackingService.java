package de.jalmetix.tracker;

/*
 *  What a bound client may ask of the tracking service.
 */
public interface ITrackingService {

    public void startStopTracking();

    public void pauseResumeTracking();

    public void abortTracking();

    public void registerForUpdates(TrackingListener listener);

    public void unregisterForUpdates(TrackingListener listener);
}
