// Stand-in for the engine's native BaseServerRequests object behind the present proxy (scarpedAPIJNI dispatches the
// BaseServerRequests_* calls here): the community accounts, kept in the server store (see ServerStore):
// accounts.json (the accounts), session.json (this device's login), password-resets.json (reset requests).
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.util.UUID;
import java.util.regex.Pattern;

public class ServerRequestsImpl {
    static final String ACCOUNTS = "accounts.json";
    static final String SESSION = "session.json";
    static final String PASSWORD_RESETS = "password-resets.json";
    static final long WEEK_MILLIS = 7L * 24 * 3600 * 1000;
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final ServerCommunicationAPI serverCommunicationAPI;
    private final ConfigurationAPI configurationAPI;

    public ServerRequestsImpl(ServerCommunicationAPI serverCommunicationAPI, ConfigurationAPI configurationAPI) {
        this.serverCommunicationAPI = serverCommunicationAPI;
        this.configurationAPI = configurationAPI;
    }

    ServerStore store() {
        return serverCommunicationAPI.store();
    }

    // ---- accounts

    /** The account whose field equals value (names and mail addresses ignore case), or null. */
    JSONObject findAccount(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        JSONArray accounts = store().readArray(ACCOUNTS);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = ServerStore.object(accounts, i);
            String v = account.optString(field, "");
            if (field.equals("username") || field.equals("mail") ? v.equalsIgnoreCase(value) : v.equals(value)) {
                return account;
            }
        }
        return null;
    }

    JSONObject accountByUid(long uid) {
        JSONArray accounts = store().readArray(ACCOUNTS);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = ServerStore.object(accounts, i);
            if (account.optLong("uid", scarpedAPI.getInvalidUID()) == uid) {
                return account;
            }
        }
        return null;
    }

    private void saveAccount(JSONObject changed) {
        synchronized (store()) {
            JSONArray accounts = store().readArray(ACCOUNTS);
            for (int i = 0; i < accounts.length(); i++) {
                if (ServerStore.object(accounts, i).optLong("uid") == changed.optLong("uid")) {
                    try {
                        accounts.put(i, changed);
                    } catch (org.json.JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            store().write(ACCOUNTS, accounts);
        }
    }

    /** The logged-in account of this device, or null. */
    JSONObject sessionAccount() {
        JSONObject session = store().readObject(SESSION);
        if (!session.has("uid")) {
            return null;
        }
        JSONObject account = accountByUid(session.optLong("uid"));
        if (account == null || !hasSession(account, session.optString("sessionName"), session.optString("sessionId"))
                || !usable(account)) {
            return null;
        }
        return account;
    }

    private static boolean usable(JSONObject account) {
        return account.optBoolean("activated", true) && !account.optBoolean("blocked", false);
    }

    private static boolean hasSession(JSONObject account, String name, String id) {
        JSONArray sessions = account.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject s = ServerStore.object(sessions, i);
            if (s.optString("name").equals(name) && s.optString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private LoginResult startSession(JSONObject account) {
        if (account == null) {
            return LoginResult.WRONG_USERNAME_PASSWORD_COMBINATION;
        }
        if (!usable(account)) {
            return LoginResult.NOT_ACTIVATED_OR_BLOCKED;
        }
        synchronized (store()) {
            JSONObject current = sessionAccount();
            if (current != null && current.optLong("uid") == account.optLong("uid")) {
                return LoginResult.ALREADY_LOGGED_IN;
            }
            if (current != null) {
                endSession(current);
            }
            String name = "SESS" + account.optLong("uid");
            String id = UUID.randomUUID().toString();
            JSONArray sessions = account.optJSONArray("sessions");
            if (sessions == null) {
                sessions = new JSONArray();
            }
            JSONObject s = new JSONObject();
            ServerStore.put(s, "name", name);
            ServerStore.put(s, "id", id);
            sessions.put(s);
            ServerStore.put(account, "sessions", sessions);
            saveAccount(account);
            JSONObject session = new JSONObject();
            ServerStore.put(session, "uid", account.optLong("uid"));
            ServerStore.put(session, "sessionName", name);
            ServerStore.put(session, "sessionId", id);
            store().write(SESSION, session);
        }
        return LoginResult.LOGIN_OKAY;
    }

    private void endSession(JSONObject account) {
        JSONObject session = store().readObject(SESSION);
        JSONArray sessions = account.optJSONArray("sessions");
        JSONArray kept = new JSONArray();
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject s = ServerStore.object(sessions, i);
            if (!s.optString("id").equals(session.optString("sessionId"))) {
                kept.put(s);
            }
        }
        ServerStore.put(account, "sessions", kept);
        saveAccount(account);
        store().delete(SESSION);
    }

    private String loggedInField(String field) {
        JSONObject account = sessionAccount();
        return account == null ? "" : account.optString(field, "");
    }

    // ---- BaseServerRequests members

    /** No server: the host is the store folder's file URL, so pages the store holds there load. */
    public String getHost() {
        return store().dir.toPath().toUri().toString();
    }

    public String getHostName() {
        return store().dir.getName();
    }

    public String getCookiePath() {
        return new File(store().dir, "cookies").getAbsolutePath();
    }

    public LoginResult login(String username, String password) {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return LoginResult.LOGIN_FAILURE;
        }
        JSONObject account = findAccount("username", username);
        if (account == null || !account.optString("password").equals(password)) {
            return LoginResult.WRONG_USERNAME_PASSWORD_COMBINATION;
        }
        return startSession(account);
    }

    public LoginResult loginViaToken(String token) {
        return startSession(findAccount("token", token));
    }

    public LoginResult loginViaFacebook(String myDolomitiToken) {
        return startSession(findAccount("facebookToken", myDolomitiToken));
    }

    public LoginResult loginViaSession(String myDolomitiSessionName, String myDolomitiSessionId) {
        JSONArray accounts = store().readArray(ACCOUNTS);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = ServerStore.object(accounts, i);
            if (hasSession(account, myDolomitiSessionName, myDolomitiSessionId)) {
                if (!usable(account)) {
                    return LoginResult.NOT_ACTIVATED_OR_BLOCKED;
                }
                JSONObject session = new JSONObject();
                ServerStore.put(session, "uid", account.optLong("uid"));
                ServerStore.put(session, "sessionName", myDolomitiSessionName);
                ServerStore.put(session, "sessionId", myDolomitiSessionId);
                store().write(SESSION, session);
                return LoginResult.LOGIN_OKAY;
            }
        }
        return LoginResult.WRONG_USERNAME_PASSWORD_COMBINATION;
    }

    public LoginResult loginAsMyDolomitiUser(String username) {
        return startSession(findAccount("mail", username));
    }

    public ActionResult logout(boolean removeLocalContentFiles) {
        if (removeLocalContentFiles) {
            new File(getCookiePath()).delete();
        }
        return logout();
    }

    public ActionResult logout() {
        synchronized (store()) {
            JSONObject account = sessionAccount();
            if (account == null) {
                return ActionResult.ACTION_FAILURE;
            }
            endSession(account);
            return ActionResult.ACTION_OKAY;
        }
    }

    public LoggedInState loggedIn(boolean async) {
        return loggedIn();
    }

    public LoggedInState loggedIn() {
        return sessionAccount() != null ? LoggedInState.LoggedIn : LoggedInState.NotLoggedIn;
    }

    private ResetResult reset(JSONObject account, String given) {
        if (given == null || given.trim().isEmpty()) {
            return ResetResult.RESET_FAILURE;
        }
        if (account == null) {
            return ResetResult.USERNAME_OR_EMAIL_DONT_EXIST;
        }
        synchronized (store()) {
            JSONArray resets = store().readArray(PASSWORD_RESETS);
            JSONObject r = new JSONObject();
            ServerStore.put(r, "uid", account.optLong("uid"));
            ServerStore.put(r, "mail", account.optString("mail"));
            ServerStore.put(r, "time", System.currentTimeMillis());
            resets.put(r);
            store().write(PASSWORD_RESETS, resets);
        }
        return ResetResult.RESET_OKAY;
    }

    public ResetResult resetPasswordWithUsername(String username) {
        return reset(findAccount("username", username), username);
    }

    public ResetResult resetPasswordWithMailAddress(String mailAddress) {
        return reset(findAccount("mail", mailAddress), mailAddress);
    }

    public ResetResult resetPasswordWithUsernameOrMailAddress(String usernameOrMailAddress) {
        JSONObject account = findAccount("username", usernameOrMailAddress);
        return reset(account != null ? account : findAccount("mail", usernameOrMailAddress), usernameOrMailAddress);
    }

    public RegistrationResult registerUser(String userName, String password, String mailAddress, String firstName, String lastName) {
        if (userName == null || userName.trim().isEmpty() || password == null || password.isEmpty()
                || mailAddress == null || !MAIL.matcher(mailAddress.trim()).matches()) {
            return RegistrationResult.REGISTRATION_FAILURE;
        }
        synchronized (store()) {
            if (findAccount("username", userName.trim()) != null) {
                return RegistrationResult.USERNAME_ALREADY_IN_USE;
            }
            if (findAccount("mail", mailAddress.trim()) != null) {
                return RegistrationResult.EMAIL_ALREADY_IN_USE;
            }
            JSONArray accounts = store().readArray(ACCOUNTS);
            long uid = 0;
            for (int i = 0; i < accounts.length(); i++) {
                uid = Math.max(uid, ServerStore.object(accounts, i).optLong("uid"));
            }
            uid++;
            if (uid == scarpedAPI.getInvalidUID()) {
                uid++;
            }
            JSONObject account = new JSONObject();
            ServerStore.put(account, "uid", uid);
            ServerStore.put(account, "username", userName.trim());
            ServerStore.put(account, "password", password);
            ServerStore.put(account, "mail", mailAddress.trim());
            ServerStore.put(account, "firstName", firstName == null ? "" : firstName);
            ServerStore.put(account, "lastName", lastName == null ? "" : lastName);
            ServerStore.put(account, "token", UUID.randomUUID().toString());
            ServerStore.put(account, "registered", System.currentTimeMillis());
            accounts.put(account);
            store().write(ACCOUNTS, accounts);
        }
        return RegistrationResult.REGISTRATION_OKAY;
    }

    public RegistrationResult registerUser(String userName, String password, String mailAddress, String firstName) {
        return registerUser(userName, password, mailAddress, firstName, "");
    }

    public RegistrationResult registerUser(String userName, String password, String mailAddress) {
        return registerUser(userName, password, mailAddress, "", "");
    }

    public void loginAsync(final XLContentRequestCallback callback, final String username, final String password) {
        store().async(() -> callback.onLoginResult(login(username, password)));
    }

    public void loginViaTokenAsync(final XLContentRequestCallback callback, final String token) {
        store().async(() -> callback.onLoginResult(loginViaToken(token)));
    }

    public void loginViaFacebookAsync(final XLContentRequestCallback callback, final String myDolomitiToken) {
        store().async(() -> callback.onLoginResult(loginViaFacebook(myDolomitiToken)));
    }

    public void loginViaSessionAsync(final XLContentRequestCallback callback, final String myDolomitiSessionName, final String myDolomitiSessionId) {
        store().async(() -> callback.onLoginResult(loginViaSession(myDolomitiSessionName, myDolomitiSessionId)));
    }

    public void loginAsMyDolomitiUserAsync(final XLContentRequestCallback callback, final String username) {
        store().async(() -> callback.onLoginResult(loginAsMyDolomitiUser(username)));
    }

    public void logoutAsync(final XLContentRequestCallback callback) {
        store().async(() -> callback.onLogoutResult(logout()));
    }

    public void loggedInAsync(final XLContentRequestCallback callback) {
        store().async(() -> callback.onLoggedInResult(loggedIn()));
    }

    public void resetPasswordWithUsernameAsync(final XLContentRequestCallback callback, final String username) {
        store().async(() -> callback.onResetResult(resetPasswordWithUsername(username)));
    }

    public void resetPasswordWithMailAddressAsync(final XLContentRequestCallback callback, final String mailAddress) {
        store().async(() -> callback.onResetResult(resetPasswordWithMailAddress(mailAddress)));
    }

    public void resetPasswordWithUsernameOrMailAddressAsync(final XLContentRequestCallback callback, final String usernameOrMailAddress) {
        store().async(() -> callback.onResetResult(resetPasswordWithUsernameOrMailAddress(usernameOrMailAddress)));
    }

    public void registerUserAsync(final XLContentRequestCallback callback, final String userName, final String password, final String mailAddress, final String firstName, final String lastName) {
        store().async(() -> callback.onRegistrationResult(registerUser(userName, password, mailAddress, firstName, lastName)));
    }

    public void registerUserAsync(final XLContentRequestCallback callback, final String userName, final String password, final String mailAddress, final String firstName) {
        store().async(() -> callback.onRegistrationResult(registerUser(userName, password, mailAddress, firstName)));
    }

    public void registerUserAsync(final XLContentRequestCallback callback, final String userName, final String password, final String mailAddress) {
        store().async(() -> callback.onRegistrationResult(registerUser(userName, password, mailAddress)));
    }

    public String getUserToken() {
        return loggedInField("token");
    }

    public LoggedInState getLoggedInState() {
        return loggedIn();
    }

    public String getLoggedInUsername() {
        return loggedInField("username");
    }

    public String getLoggedInFirstName() {
        return loggedInField("firstName");
    }

    public String getLoggedInLastName() {
        return loggedInField("lastName");
    }

    public String getLoggedInAddress() {
        return loggedInField("mail");
    }

    /** The callback class has no answer for the picture; the URL is read by getLoggedInProfilePictureURL(). */
    public void getLoggedInProfilePictureURLAsync(XLContentRequestCallback callback) {
    }

    public String getLoggedInProfilePictureURL() {
        return loggedInField("profilePictureURL");
    }

    public long getLoggedInUID() {
        JSONObject account = sessionAccount();
        return account == null ? scarpedAPI.getInvalidUID() : account.optLong("uid");
    }

    /** Descent and distance of the logged-in user's tracks on the server recorded during the last seven days. */
    public ChallengeStats getChallengeStats() {
        long uid = getLoggedInUID();
        double descent = 0;
        double distance = 0;
        long since = System.currentTimeMillis() - WEEK_MILLIS;
        JSONArray tracks = store().readArray(XLContentServerRequests.TRACKS_INDEX);
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = ServerStore.object(tracks, i);
            if (t.optLong("owner") == uid && uid != scarpedAPI.getInvalidUID() && t.optLong("created") >= since) {
                descent += t.optDouble("descent", 0);
                distance += t.optDouble("distance", 0);
            }
        }
        return new ChallengeStats(BigInteger.valueOf(Math.round(descent)), BigInteger.valueOf(Math.round(distance)));
    }

    public boolean getPremium() {
        JSONObject account = sessionAccount();
        return account != null && account.optBoolean("premium", false);
    }

    public void setPremium(boolean premium) {
        synchronized (store()) {
            JSONObject account = sessionAccount();
            if (account != null) {
                ServerStore.put(account, "premium", premium);
                saveAccount(account);
            }
        }
    }

    /** The promotion regions of the logged-in account ("promoRegions": [{"region": name, "until": date}]). */
    public StringTimestampPairArray getPromoRegions() {
        StringTimestampPairArray result = new StringTimestampPairArray();
        JSONObject account = sessionAccount();
        JSONArray promos = account == null ? null : account.optJSONArray("promoRegions");
        for (int i = 0; promos != null && i < promos.length(); i++) {
            JSONObject p = ServerStore.object(promos, i);
            result.add(new StringTimestampPair(p.optString("region"), ServerStore.date(p, "until")));
        }
        return result;
    }
}
