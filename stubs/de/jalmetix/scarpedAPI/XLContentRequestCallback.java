// Stand-in for the engine's XLContentRequestCallback: the app subclasses it; the server stand-in calls it back
// with the result of each community request (from its worker thread).
package de.jalmetix.scarpedAPI;

import java.util.HashSet;
import java.util.Set;

public class XLContentRequestCallback {
    private final Set<Long> leavingGroups = new HashSet<>();

    public XLContentRequestCallback() {
    }

    protected static long getCPtr(XLContentRequestCallback obj) {
        return scarpedAPIJNI.newHandle(obj);
    }

    public void onLoginResult(LoginResult result) {
    }

    public void onLoggedInResult(LoggedInState result) {
    }

    public void onLogoutResult(ActionResult result) {
    }

    public void onRegistrationResult(RegistrationResult result) {
    }

    public void onResetResult(ResetResult result) {
    }

    public void onUIDActionResponse(UIDActionResponse response) {
    }

    public void onGroupActionResponse(GroupActionResponse response) {
    }

    public void onGroupsActionResponse(GroupsActionResponse response) {
    }

    public void onSendPositionResponse(ActionResponse response) {
    }

    public void onUpdatePositionsResponse(long result) {
    }

    public void onTrackRemovalResponse(ActionResult result) {
    }

    public void onShareTrackResponse(ShareActionResponse response) {
    }

    public void onRetrieveSharesResponse(GetSharesResponse response) {
    }

    public void onUpdateShareResponse(UpdateShareActionResponse response) {
    }

    /** True while a request to leave the group gid, sent with this callback, has not been answered. */
    public boolean isCurrentlyLeavingGroup(long gid) {
        synchronized (leavingGroups) {
            return leavingGroups.contains(gid);
        }
    }

    /** Called by the group requests (TrackManagerAPI's multi-live-tracking part) when a leave request starts and ends. */
    void setLeavingGroup(long gid, boolean leaving) {
        synchronized (leavingGroups) {
            if (leaving) {
                leavingGroups.add(gid);
            } else {
                leavingGroups.remove(gid);
            }
        }
    }
}
