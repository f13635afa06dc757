// Stand-in for the engine's track change signal (SWIG director class): TrackManagerAPI calls it when tracks are
// added, removed, changed or get a new sample. Registered with TrackManagerAPI.registerTrackChangeCallback.
package de.jalmetix.scarpedAPI;

public abstract class TrackChangeCallback {
    public TrackChangeCallback() {
    }

    public void onTrackAdded(int trackId) {
    }

    public void onTracksChanged() {
    }

    public void onTrackRemoved(int trackId) {
    }

    public void onTrackSampleAdded(int trackId, float lat, float lon, float height, long timeMillis) {
    }

    public void onTrackMetaDataChanged(int trackId) {
    }

    public void onTracksImageRenderingChanged() {
    }
}
