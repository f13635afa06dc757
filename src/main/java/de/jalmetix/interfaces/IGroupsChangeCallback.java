/*
 * Four callbacks that each carry a group id as a long, plus one no-argument notice that the checks
 * are done.
 */
package de.jalmetix.interfaces;

public interface IGroupsChangeCallback {

    public void onGroupAdded(long gid);

    public void onGroupChanged(long gid);

    public void onGroupInvited(long gid);

    public void onGroupLost(long gid);

    public void onGroupsChecked();
}
