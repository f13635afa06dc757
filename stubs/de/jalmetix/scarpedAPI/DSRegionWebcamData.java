// Stand-in for the engine's DSRegionWebcamData: the webcams of one webcam set of a DS region.
package de.jalmetix.scarpedAPI;

public class DSRegionWebcamData {
    private final DSWebcamsArray webcams;

    DSRegionWebcamData(DSWebcamsArray webcams) {
        this.webcams = webcams;
    }

    public DSWebcamsArray getWebcams() {
        return webcams;
    }
}
