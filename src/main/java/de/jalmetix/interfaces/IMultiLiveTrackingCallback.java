/*
 * Listener for multi live tracking events. It covers session login and logout, errors, and
 * tracking start and stop. It also covers per-user changes keyed by a long id, friend list
 * changes, invitations, and deletion by a friend.
 */
package de.jalmetix.interfaces;

/*
 * Callbacks for changes in multi live tracking
 */

public interface IMultiLiveTrackingCallback {

    public void onMultiLiveTrackingLogin();

    public void onMultiLiveTrackingLogout();

    public void onMultiLiveTrackingError(String errorMsg);

    public void onMultiLiveTrackingStarted();

    public void onMultiLiveTrackingStopped();

    public void onMultiLiveTrackingUserAdded(long id);

    public void onMultiLiveTrackingUserLost(long id);

    public void onMultiLiveTrackingUserChanged(long id);

    public void onMultiLiveTrackingFriendListChanged();

    /**
     * An invitation arrives with an id and the name of the tracking it concerns.
     */
    public void onMultiLiveTrackingInvitationReceived(long id, String trackingName);

    public void onMultiLiveTrackingDeletedByFriend(String friendName);
}
