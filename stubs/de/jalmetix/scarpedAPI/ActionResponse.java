// Stand-in for the engine's ActionResponse: a plain community-server answer.
package de.jalmetix.scarpedAPI;

public class ActionResponse extends ResponseBase {
    public ActionResponse() {
    }

    ActionResponse(int statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }
}
