// Stand-in for the engine's GroupActionResponse: the community server's answer to a group action.
package de.jalmetix.scarpedAPI;

public class GroupActionResponse extends ResponseBase {
    public GroupActionResponse() {
    }

    GroupActionResponse(int statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }
}
