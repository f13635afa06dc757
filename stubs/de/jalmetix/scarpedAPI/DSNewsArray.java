// Stand-in for the engine's DSNewsArray (std::vector<DSNewsItem>).
package de.jalmetix.scarpedAPI;

public class DSNewsArray extends SwigVector<DSNewsItem> {
    public DSNewsArray() {
    }
}
