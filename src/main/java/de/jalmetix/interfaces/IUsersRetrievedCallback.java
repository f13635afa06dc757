/*
 * A single no-argument notice sent once users have been retrieved.
 */
package de.jalmetix.interfaces;

public interface IUsersRetrievedCallback {

    public void onUsersRetrieved();
}
