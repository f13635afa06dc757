// Stand-in for the engine's GroupArray (SWIG std::vector<Group> wrapper).
package de.jalmetix.scarpedAPI;

public class GroupArray extends SwigVector<Group> {
    public GroupArray() {
    }
}
