// Stand-in for the engine's BSREventArray (std::vector<BerchtesgadenServerRequests::Event>).
package de.jalmetix.scarpedAPI;

public class BSREventArray extends SwigVector<BerchtesgadenServerRequests.Event> {
    public BSREventArray() {
    }

    public BSREventArray(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }
}
