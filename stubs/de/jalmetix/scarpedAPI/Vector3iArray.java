// Stand-in for the engine's SWIG vector Vector3iArray (std::vector<Vector3i>: map tiles).
package de.jalmetix.scarpedAPI;

public class Vector3iArray extends SwigVector<Vector3i> {
    public Vector3iArray() {
    }
}
