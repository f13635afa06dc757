// Stand-in for the engine's UsersRetrievedCallback: told when the user directory has been read from the community server.
package de.jalmetix.scarpedAPI;

public class UsersRetrievedCallback {
    public UsersRetrievedCallback() {
    }

    public void onUsersRetrieved() {
    }
}
