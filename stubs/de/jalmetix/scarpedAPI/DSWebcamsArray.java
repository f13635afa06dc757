// Stand-in for the engine's DSWebcamsArray (std::vector<DSWebcam>).
package de.jalmetix.scarpedAPI;

public class DSWebcamsArray extends SwigVector<DSWebcam> {
    public DSWebcamsArray() {
    }
}
