// Stand-in for the engine's RoutingPointArray (SWIG vector of GeodCoordDouble): via points of a route.
package de.jalmetix.scarpedAPI;

public class RoutingPointArray extends SwigVector<GeodCoordDouble> {
    public RoutingPointArray() {
    }
}
