// Stand-in for the engine's SWIG vector ShapeIDArray (std::vector<uint64_t> of shape ids).
package de.jalmetix.scarpedAPI;

public class ShapeIDArray extends SwigVector<java.math.BigInteger> {
    public ShapeIDArray() {
    }
}
