/*
 * Receives the outcome of backend requests, with one method for each request kind. The kinds are
 * login state, login, logout, registration, reset, share retrieval and update, track removal,
 * position sending and updating, track sharing, group actions and UID actions. Each outcome
 * arrives as a scarpedAPI result or response object.
 */
package de.jalmetix.interfaces;

import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;

/*
 *  This interface defines the callbacks that deliver the results of backend requests.
 */
public interface IRequestCallbackListener {
    public void onLoggedInResult(LoggedInState state);

    public void onLoginResult(LoginResult result);

    /**
     * Logout shares the generic ActionResult type with track removal.
     */
    public void onLogoutResult(ActionResult result);

    public void onRetrieveSharesResponse(GetSharesResponse result);

    public void onRegistrationResult(RegistrationResult result);

    public void onResetResult(ResetResult res);

    public void onUpdateShareResponse(UpdateShareActionResponse res);

    public void onTrackRemovalResponse(ActionResult result);

    public void onSendPositionResponse(ActionResponse result);

    /**
     * Unlike the other callbacks, this one delivers a bare long rather than a response object.
     */
    public void onUpdatePositionsResponse(long result);

    public void onShareTrackResponse(ShareActionResponse res);

    public void onGroupsActionResponse(GroupsActionResponse result);

    public void onGroupActionResponse(GroupActionResponse result);

    public void onUIDActionResponse(UIDActionResponse result);
}
