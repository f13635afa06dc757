// Stand-in for the engine's group header of an ordered shape list (element of OrderGroupArray).
package de.jalmetix.scarpedAPI;

public class OrderGroup {
    private final String groupName;

    OrderGroup(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
