// Stand-in for the engine's User: one account of the community user directory (the store's accounts.json).
package de.jalmetix.scarpedAPI;

public class User {
    private final long uid;
    private final String firstName;
    private final String lastName;
    private final String bereitschaft;

    User(long uid, String firstName, String lastName, String bereitschaft) {
        this.uid = uid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.bereitschaft = bereitschaft;
    }

    long getUid() {
        return uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getBereitschaft() {
        return bereitschaft;
    }
}
