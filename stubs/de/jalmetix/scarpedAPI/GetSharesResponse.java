// Stand-in for the engine's GetSharesResponse: the open share invitations of the logged-in user.
package de.jalmetix.scarpedAPI;

public class GetSharesResponse extends ResponseBase {
    private final ActionResult actionResult;
    private final SharesArray openInvites;

    GetSharesResponse(int statusCode, String statusMessage, ActionResult actionResult, SharesArray openInvites) {
        super(statusCode, statusMessage);
        this.actionResult = actionResult;
        this.openInvites = openInvites;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    public SharesArray getOpen_invites() {
        return openInvites;
    }
}
