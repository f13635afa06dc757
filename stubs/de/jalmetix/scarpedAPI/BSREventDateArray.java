// Stand-in for the engine's BSREventDateArray (std::vector<BerchtesgadenServerRequests::Event::Date>).
package de.jalmetix.scarpedAPI;

public class BSREventDateArray extends SwigVector<BerchtesgadenServerRequests.Event.Date> {
    public BSREventDateArray() {
    }

    public BSREventDateArray(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }
}
