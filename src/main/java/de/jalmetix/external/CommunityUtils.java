/*
 * Static entry points for logging in (by user and password or a Facebook token), checking login
 * state, logging out and getting the server request object. Each call forwards unchanged to
 * DSUtils.
 */
package de.jalmetix.external;

import de.jalmetix.scarpedAPI.DSServerRequests;

/**
 * Groups some external community accessible functions.
 * Calls {@link de.jalmetix.ds.utils.DSUtils}
 */
public class CommunityUtils {
    public static void login(String user, String pass) {
        de.jalmetix.ds.utils.DSUtils.login(user, pass);
    }

    public static void loginViaFacebook(String authToken) {
        de.jalmetix.ds.utils.DSUtils.loginViaFacebook(authToken);
    }

    public static boolean loggedIn() {
        return de.jalmetix.ds.utils.DSUtils.loggedIn();
    }


    public static void logout() {
        de.jalmetix.ds.utils.DSUtils.logout();
    }


    public static DSServerRequests getServerRequestsObject() {
        return de.jalmetix.ds.utils.DSUtils.getServerRequestsObject();
    }
}
