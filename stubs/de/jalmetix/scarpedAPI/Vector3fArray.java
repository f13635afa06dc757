// Stand-in for the engine's SWIG vector Vector3fArray (std::vector<Vector3f>).
package de.jalmetix.scarpedAPI;

public class Vector3fArray extends SwigVector<Vector3f> {
    public Vector3fArray() {
    }
}
