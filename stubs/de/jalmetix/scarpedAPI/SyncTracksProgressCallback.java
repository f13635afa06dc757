// Stand-in for the engine's SyncTracksProgressCallback: the app subclasses it; track sync and removal report through it.
package de.jalmetix.scarpedAPI;

public class SyncTracksProgressCallback {
    public SyncTracksProgressCallback() {
    }

    public void onSyncFinished(boolean success) {
    }

    public void onTrackDownloaded(int trackId) {
    }

    public void onTrackUploaded(int trackId) {
    }

    public void onTrackRemoved(int trackId) {
    }

    public void onTrackDataUpdated(int trackId) {
    }
}
