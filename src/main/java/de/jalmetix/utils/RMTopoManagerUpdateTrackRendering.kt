package de.jalmetix.utils

internal class RMTopoManagerUpdateTrackRendering(
              private val manager: RMTopoManager,
              private val render: Boolean,
              private val trackId: Int,
              private val upload: Boolean) : Runnable {

    override fun run() {

        // validate that the to be updated track is actually present
        if (RMTopoManager.trackManagerAPI.trackExists(trackId)) {

            if (render) {

                // this track is supposed to be rendered so load and do it
                RMMapboxManager.runOnMapBoxMap({
                    // if track entity is not yet created yet, create it now
                    if (!manager.trackOverlayExists(trackId)) {

                        // Newly created overlays are recorded by id so the next update takes the
                        // showTrack branch instead.
                        manager.createTrackOverlay(trackId)
                        // existingTrackLayers is locked because other code may read or change it
                        // at the same time.
                        synchronized(manager.existingTrackLayers) {
                            manager.existingTrackLayers.add(trackId)
                        }
                    }
                    // otherwise just make it visible again
                    else {

                        manager.showTrack(trackId)
                    }
                })
            }
            else {

                // just set it invisible but allow drawing again later with a request of updateTrackRendering
                manager.hideTrack(trackId)
            }
        }
        else {

            // track does not exist anymore or was deleted
            manager.hideTrack(trackId)
        }

        // after creating or updating layer also create cached image for the tile layer
        manager.updateTrackImagesRendering(trackId, render, upload)
    }
}
