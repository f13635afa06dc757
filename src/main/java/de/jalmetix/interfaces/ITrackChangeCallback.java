/*
 * Notifications about tracks: per-track events keyed by an int trackId, plus events affecting all
 * tracks or their image rendering.
 */
package de.jalmetix.interfaces;

import de.jalmetix.utils.TrackSample;

public interface ITrackChangeCallback {

    public void onTrackAdded(int trackId);

    public void onTracksChanged();

    public void onTrackRemoved(int trackId);

    public void onTrackSampleAdded(int trackId, TrackSample sample);

    public void onTrackMetaDataChanged(int trackId);

    public void onTracksImageRenderingChanged();
}
