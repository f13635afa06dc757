// Stand-in for the engine's DSRegionWebcamDataArray (std::vector<DSRegionWebcamData>).
package de.jalmetix.scarpedAPI;

public class DSRegionWebcamDataArray extends SwigVector<DSRegionWebcamData> {
    public DSRegionWebcamDataArray() {
    }
}
