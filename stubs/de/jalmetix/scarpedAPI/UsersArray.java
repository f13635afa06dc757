// Stand-in for the engine's UsersArray (std::vector<User>).
package de.jalmetix.scarpedAPI;

public class UsersArray extends SwigVector<User> {
    public UsersArray() {
    }
}
