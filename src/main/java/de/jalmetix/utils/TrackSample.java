package de.jalmetix.utils;

/*
 *  One position sample of a track, as passed to ITrackChangeCallback.onTrackSampleAdded.
 */
public class TrackSample {

    public float lat;
    public float lon;

    public TrackSample(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }
}
