// Stand-in for the engine's UIDActionResponse: a user id found by the community server (the local store).
package de.jalmetix.scarpedAPI;

public class UIDActionResponse extends ResponseBase {
    private final long uid;

    UIDActionResponse(int statusCode, String statusMessage, long uid) {
        super(statusCode, statusMessage);
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }
}
