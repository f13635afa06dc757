// Stand-in for the engine's MLTIDArray (SWIG std::vector<TrackManagerAPI::MLTTrackId> wrapper).
package de.jalmetix.scarpedAPI;

public class MLTIDArray extends SwigVector<TrackManagerAPI.MLTTrackId> {
    public MLTIDArray() {
    }
}
