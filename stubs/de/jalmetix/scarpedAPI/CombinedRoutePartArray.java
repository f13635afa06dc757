// Stand-in for the engine's CombinedRoutePartArray (SWIG vector of CombinedRoutePart): parts of a computed route.
package de.jalmetix.scarpedAPI;

public class CombinedRoutePartArray extends SwigVector<CombinedRoutePart> {
    public CombinedRoutePartArray() {
    }

    /** n is a capacity hint: the app fills the copy with n add() calls. */
    public CombinedRoutePartArray(long n) {
        items.ensureCapacity((int) n);
    }
}
