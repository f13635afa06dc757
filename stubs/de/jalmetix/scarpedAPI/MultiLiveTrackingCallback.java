// Stand-in for the engine's multi-live-tracking signal (SWIG director class): TrackManagerAPI calls it when live
// tracking starts or stops and when tracked users, friends or invitations change. Registered with
// TrackManagerAPI.registerMultiLiveTrackingCallback.
package de.jalmetix.scarpedAPI;

public abstract class MultiLiveTrackingCallback {
    public MultiLiveTrackingCallback() {
    }

    public void onMultiLiveTrackingStarted() {
    }

    public void onMultiLiveTrackingStopped() {
    }

    public void onMultiLiveTrackingError(String message) {
    }

    public void onMultiLiveTrackingUserAdded(long uid) {
    }

    public void onMultiLiveTrackingUserLost(long uid) {
    }

    public void onMultiLiveTrackingUserChanged(long uid) {
    }

    public void onMultiLiveTrackingFriendListChanged() {
    }

    public void onMultiLiveTrackingInvitationReceived(long uid, String name) {
    }

    public void onMultiLiveTrackingDeletedByFriend(String name) {
    }
}
