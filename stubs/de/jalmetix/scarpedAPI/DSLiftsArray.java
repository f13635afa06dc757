// Stand-in for the engine's vector of DSLift (returned by DSRegionLiftData.getLifts()).
package de.jalmetix.scarpedAPI;

public class DSLiftsArray extends SwigVector<DSLift> {
    public DSLiftsArray() {
    }
}
