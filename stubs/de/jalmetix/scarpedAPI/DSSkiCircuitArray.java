// Stand-in for the engine's DSSkiCircuitArray (std::vector<DSSkiCircuit>).
package de.jalmetix.scarpedAPI;

public class DSSkiCircuitArray extends SwigVector<DSSkiCircuit> {
    public DSSkiCircuitArray() {
    }
}
