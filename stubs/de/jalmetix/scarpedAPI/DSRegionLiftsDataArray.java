// Stand-in for the engine's DSRegionLiftsDataArray (std::vector<DSRegionLiftData>).
package de.jalmetix.scarpedAPI;

public class DSRegionLiftsDataArray extends SwigVector<DSRegionLiftData> {
    public DSRegionLiftsDataArray() {
    }
}
