// Stand-in for the engine's GroupsActionResponse: the community server's answer to a request on the group list.
package de.jalmetix.scarpedAPI;

public class GroupsActionResponse extends ResponseBase {
    public GroupsActionResponse() {
    }

    GroupsActionResponse(int statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }
}
