// Stand-in for the engine's SWIG vector GeodCoordHArray (std::vector<GeodCoordHFloat>).
package de.jalmetix.scarpedAPI;

public class GeodCoordHArray extends SwigVector<GeodCoordHFloat> {
    public GeodCoordHArray() {
    }
}
