// Stand-in for the engine's ShareActionResponse: the result of sharing a track and the users that were notified.
package de.jalmetix.scarpedAPI;

public class ShareActionResponse extends ResponseBase {
    private final ActionResult actionResult;
    private final UIntArray notifiedUsers;

    ShareActionResponse(int statusCode, String statusMessage, ActionResult actionResult, UIntArray notifiedUsers) {
        super(statusCode, statusMessage);
        this.actionResult = actionResult;
        this.notifiedUsers = notifiedUsers;
    }

    public ActionResult getActionResult() {
        return actionResult;
    }

    public UIntArray getNotified_users() {
        return notifiedUsers;
    }
}
