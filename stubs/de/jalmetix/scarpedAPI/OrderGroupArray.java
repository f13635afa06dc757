// Stand-in for the engine's OrderGroupArray (SWIG vector of OrderGroup): group headers of an ordered shape list.
package de.jalmetix.scarpedAPI;

public class OrderGroupArray extends SwigVector<OrderGroup> {
    public OrderGroupArray() {
    }
}
