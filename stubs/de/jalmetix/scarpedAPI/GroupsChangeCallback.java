// Stand-in for the engine's GroupsChangeCallback (SWIG director class): TrackManagerAPI calls it on each change of
// the multi-live-tracking groups the own user belongs to. Registered with TrackManagerAPI.registerGroupsChangeCallback.
package de.jalmetix.scarpedAPI;

public abstract class GroupsChangeCallback {
    public GroupsChangeCallback() {
    }

    public void onGroupAdded(long gid) {
    }

    public void onGroupChanged(long gid) {
    }

    public void onGroupLost(long gid) {
    }

    public void onGroupInvited(long gid) {
    }

    public void onGroupsChecked() {
    }
}
