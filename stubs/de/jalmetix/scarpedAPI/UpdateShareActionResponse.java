// Stand-in for the engine's UpdateShareActionResponse: the result of accepting or declining a shared track.
package de.jalmetix.scarpedAPI;

import java.math.BigInteger;

public class UpdateShareActionResponse extends ResponseBase {
    private final ActionResult actionResult;
    private final BigInteger nid;

    UpdateShareActionResponse(int statusCode, String statusMessage, ActionResult actionResult, BigInteger nid) {
        super(statusCode, statusMessage);
        this.actionResult = actionResult;
        this.nid = nid;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    public BigInteger getNid() {
        return nid;
    }
}
