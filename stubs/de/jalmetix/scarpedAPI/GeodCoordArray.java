// Stand-in for the engine's SWIG vector GeodCoordArray (std::vector<GeodCoordFloat>).
package de.jalmetix.scarpedAPI;

public class GeodCoordArray extends SwigVector<GeodCoordFloat> {
    public GeodCoordArray() {
    }
}
