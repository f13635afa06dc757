// Stand-in for the engine's SharesArray (std::vector<OpenInvite>).
package de.jalmetix.scarpedAPI;

public class SharesArray extends SwigVector<OpenInvite> {
    public SharesArray() {
    }
}
