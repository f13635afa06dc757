// Stand-in for the engine's POIArray (std::vector<POISearchServerRequests.POI>).
package de.jalmetix.scarpedAPI;

public class POIArray extends SwigVector<POISearchServerRequests.POI> {
    public POIArray() {
    }
}
