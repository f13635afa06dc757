// Stand-in for the engine's XLContentServerRequests: the community server (track sync, shares, user directory) kept in
// the server store (see ServerStore): tracks.json (index of uploaded tracks), tracks/<nid>.json (their data as
// TrackManagerAPI writes it), shares.json (tracks shared with other users), accounts.json (the user directory).
package de.jalmetix.scarpedAPI;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XLContentServerRequests extends BaseServerRequests {
    static final String TRACKS_INDEX = "tracks.json";
    static final String SHARES = "shares.json";

    private final ServerRequestsImpl impl;
    private TrackManagerAPI trackManager;
    private UsersRetrievedCallback usersRetrievedCallback;
    private final List<User> users = new ArrayList<>();
    private final List<String> usernames = new ArrayList<>();
    private String answeredUsers;

    XLContentServerRequests(ServerCommunicationAPI serverCommunicationAPI) {
        this(new ServerRequestsImpl(serverCommunicationAPI, serverCommunicationAPI.app().getConfigurationAPI()));
    }

    private XLContentServerRequests(ServerRequestsImpl impl) {
        super(scarpedAPIJNI.newHandle(impl), true);
        this.impl = impl;
    }

    private ServerStore store() {
        return impl.store();
    }

    public void setTrackManager(TrackManagerAPI trackManager) {
        this.trackManager = trackManager;
    }

    private static boolean valid(BigInteger nid) {
        return nid != null && !nid.equals(scarpedAPI.getInvalidNID());
    }

    private static JSONObject entry(JSONArray index, BigInteger nid) {
        for (int i = 0; i < index.length(); i++) {
            JSONObject e = ServerStore.object(index, i);
            if (e.optString("nid").equals(nid.toString())) {
                return e;
            }
        }
        return null;
    }

    private static String trackFile(BigInteger nid) {
        return "tracks/" + nid + ".json";
    }

    public boolean isTrackAssociatedWithServer(TrackManagerAPI trackManagerAPI, int trackId) {
        BigInteger nid = trackManagerAPI.getNID(trackId);
        return valid(nid) && entry(store().readArray(TRACKS_INDEX), nid) != null;
    }

    public boolean syncTracks(TrackManagerAPI trackManagerAPI, SyncTracksProgressCallback callback) {
        return sync(trackManagerAPI, callback, null);
    }

    public boolean syncTracks(TrackManagerAPI trackManagerAPI, SyncTracksProgressCallback callback, IntArray trackIds) {
        return sync(trackManagerAPI, callback, trackIds);
    }

    /**
     * Uploads the own local tracks (all, or the given ones) that the server doesn't have or has in an older state; a full
     * sync then removes local copies of tracks deleted on the server and downloads the user's server tracks and the
     * accepted shares that are not here.
     */
    private boolean sync(TrackManagerAPI tm, SyncTracksProgressCallback callback, IntArray trackIds) {
        long uid = impl.getLoggedInUID();
        if (uid == scarpedAPI.getInvalidUID()) {
            callback.onSyncFinished(false);
            return false;
        }
        List<Integer> downloaded = new ArrayList<>();
        List<Integer> uploaded = new ArrayList<>();
        List<Integer> updated = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        synchronized (store()) {
            JSONArray index = store().readArray(TRACKS_INDEX);
            IntArray ids = trackIds != null ? trackIds : tm.getTrackIds(true);
            for (int i = 0; i < ids.size(); i++) {
                upload(tm, ids.get(i), uid, index, uploaded, updated);
            }
            if (trackIds == null) {
                Set<String> localNids = new HashSet<>();
                IntArray all = tm.getTrackIds();
                for (int i = 0; i < all.size(); i++) {
                    int id = all.get(i);
                    BigInteger nid = tm.getNID(id);
                    if (!valid(nid)) {
                        continue;
                    }
                    if (entry(index, nid) == null) {
                        tm.deleteTrack(id);
                        removed.add(id);
                    } else {
                        localNids.add(nid.toString());
                    }
                }
                for (int i = 0; i < index.length(); i++) {
                    JSONObject e = ServerStore.object(index, i);
                    if (e.optLong("owner") == uid && !localNids.contains(e.optString("nid"))) {
                        downloaded.add(download(tm, new BigInteger(e.optString("nid")), null));
                        localNids.add(e.optString("nid"));
                    }
                }
                JSONArray shares = store().readArray(SHARES);
                for (int i = 0; i < shares.length(); i++) {
                    JSONObject s = ServerStore.object(shares, i);
                    if (s.optLong("recipient") == uid && "accepted".equals(s.optString("state"))
                            && !localNids.contains(s.optString("nid")) && entry(index, new BigInteger(s.optString("nid"))) != null) {
                        downloaded.add(download(tm, new BigInteger(s.optString("nid")), TrackManagerAPI.getOriginShared()));
                        localNids.add(s.optString("nid"));
                    }
                }
            }
            store().write(TRACKS_INDEX, index);
        }
        for (int id : uploaded) {
            callback.onTrackUploaded(id);
        }
        for (int id : updated) {
            callback.onTrackDataUpdated(id);
        }
        for (int id : removed) {
            callback.onTrackRemoved(id);
        }
        for (int id : downloaded) {
            callback.onTrackDownloaded(id);
        }
        callback.onSyncFinished(true);
        return true;
    }

    private void upload(TrackManagerAPI tm, int id, long uid, JSONArray index, List<Integer> uploaded, List<Integer> updated) {
        if (!tm.trackExists(id) || tm.isTemporaryTrack(id)) {
            return;
        }
        String group = tm.getOriginGroup(id);
        if (group.equals(TrackManagerAPI.getOriginGroupShared()) || group.equals(TrackManagerAPI.getOriginGroupKomoot())
                || group.equals(TrackManagerAPI.getOriginGroupMLT())) {
            return;
        }
        String json = tm.getTrackJson(id);
        BigInteger nid = tm.getNID(id);
        JSONObject e = valid(nid) ? entry(index, nid) : null;
        if (e == null) {
            BigInteger next = BigInteger.ONE;
            for (int i = 0; i < index.length(); i++) {
                BigInteger n = new BigInteger(ServerStore.object(index, i).optString("nid"));
                if (n.compareTo(next) >= 0) {
                    next = n.add(BigInteger.ONE);
                }
            }
            if (next.equals(scarpedAPI.getInvalidNID())) {
                next = next.add(BigInteger.ONE);
            }
            e = new JSONObject();
            ServerStore.put(e, "nid", next.toString());
            ServerStore.put(e, "owner", uid);
            describe(tm, id, e);
            index.put(e);
            tm.setNID(id, next);
            tm.store(id);
            store().write(trackFile(next), tm.getTrackJson(id));
            uploaded.add(id);
        } else if (e.optLong("owner") == uid && !trackContent(json).equals(trackContent(store().readText(trackFile(nid))))) {
            describe(tm, id, e);
            store().write(trackFile(nid), json);
            updated.add(id);
        }
    }

    private static void describe(TrackManagerAPI tm, int id, JSONObject e) {
        TrackStatistics statistics = tm.getTrackStatistics(id);
        ServerStore.put(e, "name", tm.getName(id));
        ServerStore.put(e, "created", tm.getCreationTime(id).getTime());
        ServerStore.put(e, "distance", statistics.getLength());
        ServerStore.put(e, "descent", Math.abs(statistics.getElevationDown()));
        ServerStore.put(e, "uploaded", System.currentTimeMillis());
    }

    private int download(TrackManagerAPI tm, BigInteger nid, String origin) {
        int id = tm.addTrackFromJson(store().readText(trackFile(nid)));
        tm.setNID(id, nid);
        if (origin != null) {
            tm.setOrigin(id, origin);
        }
        tm.store(id);
        return id;
    }

    /** A track's JSON text without the fields that differ between copies of the same track (local id, NID, origin). */
    private static String trackContent(String json) {
        if (json == null) {
            return "";
        }
        try {
            JSONObject o = new JSONObject(json);
            o.remove("id");
            o.remove("nid");
            o.remove("origin");
            return o.toString();
        } catch (org.json.JSONException e) {
            return json;
        }
    }

    public void deleteTrackAsync(final XLContentRequestCallback callback, final TrackManagerAPI trackManagerAPI, final int trackId,
                                 final SyncTracksProgressCallback progressCallback) {
        store().async(() -> {
            ActionResult result = ActionResult.ACTION_OKAY;
            synchronized (store()) {
                BigInteger nid = trackManagerAPI.getNID(trackId);
                JSONArray index = store().readArray(TRACKS_INDEX);
                JSONObject e = valid(nid) ? entry(index, nid) : null;
                if (e != null && e.optLong("owner") == impl.getLoggedInUID()) {
                    JSONArray keptTracks = new JSONArray();
                    for (int i = 0; i < index.length(); i++) {
                        if (ServerStore.object(index, i) != e) {
                            keptTracks.put(ServerStore.object(index, i));
                        }
                    }
                    store().write(TRACKS_INDEX, keptTracks);
                    store().delete(trackFile(nid));
                    JSONArray shares = store().readArray(SHARES);
                    JSONArray keptShares = new JSONArray();
                    for (int i = 0; i < shares.length(); i++) {
                        if (!ServerStore.object(shares, i).optString("nid").equals(nid.toString())) {
                            keptShares.put(ServerStore.object(shares, i));
                        }
                    }
                    store().write(SHARES, keptShares);
                } else if (e != null && e.optLong("owner") != impl.getLoggedInUID() && !TrackManagerAPI.getOriginShared().equals(trackManagerAPI.getOrigin(trackId))) {
                    // an own track on the server can only be deleted while its owner is logged in
                    result = ActionResult.ACTION_FAILURE;
                }
                if (result == ActionResult.ACTION_OKAY) {
                    trackManagerAPI.deleteTrack(trackId);
                }
            }
            callback.onTrackRemovalResponse(result);
            if (result == ActionResult.ACTION_OKAY) {
                progressCallback.onTrackRemoved(trackId);
            }
        });
    }

    public void shareTrackAsync(final XLContentRequestCallback callback, final BigInteger nid, final UIntArray uids) {
        store().async(() -> {
            long uid = impl.getLoggedInUID();
            UIntArray notified = new UIntArray();
            if (uid == scarpedAPI.getInvalidUID()) {
                callback.onShareTrackResponse(new ShareActionResponse(401, "Not logged in", ActionResult.ACTION_FAILURE, notified));
                return;
            }
            synchronized (store()) {
                JSONObject e = entry(store().readArray(TRACKS_INDEX), nid);
                if (e == null || e.optLong("owner") != uid) {
                    callback.onShareTrackResponse(new ShareActionResponse(404, "Track not found", ActionResult.ACTION_FAILURE, notified));
                    return;
                }
                JSONArray shares = store().readArray(SHARES);
                for (int i = 0; i < uids.size(); i++) {
                    long recipient = uids.get(i);
                    if (recipient == uid || impl.accountByUid(recipient) == null || share(shares, nid, recipient) != null) {
                        continue;
                    }
                    JSONObject s = new JSONObject();
                    ServerStore.put(s, "nid", nid.toString());
                    ServerStore.put(s, "sharer", uid);
                    ServerStore.put(s, "recipient", recipient);
                    ServerStore.put(s, "trackName", e.optString("name"));
                    ServerStore.put(s, "state", "open");
                    ServerStore.put(s, "time", System.currentTimeMillis());
                    shares.put(s);
                    notified.add(recipient);
                }
                store().write(SHARES, shares);
            }
            callback.onShareTrackResponse(new ShareActionResponse(200, "", ActionResult.ACTION_OKAY, notified));
        });
    }

    private static JSONObject share(JSONArray shares, BigInteger nid, long recipient) {
        for (int i = 0; i < shares.length(); i++) {
            JSONObject s = ServerStore.object(shares, i);
            if (s.optString("nid").equals(nid.toString()) && s.optLong("recipient") == recipient) {
                return s;
            }
        }
        return null;
    }

    public void retrieveSharesAsync(final XLContentRequestCallback callback) {
        store().async(() -> {
            long uid = impl.getLoggedInUID();
            SharesArray invites = new SharesArray();
            if (uid == scarpedAPI.getInvalidUID()) {
                callback.onRetrieveSharesResponse(new GetSharesResponse(401, "Not logged in", ActionResult.ACTION_FAILURE, invites));
                return;
            }
            JSONArray shares = store().readArray(SHARES);
            for (int i = 0; i < shares.length(); i++) {
                JSONObject s = ServerStore.object(shares, i);
                if (s.optLong("recipient") == uid && "open".equals(s.optString("state"))) {
                    JSONObject sharer = impl.accountByUid(s.optLong("sharer"));
                    invites.add(new OpenInvite(new BigInteger(s.optString("nid")), s.optLong("sharer"),
                            sharer == null ? "" : sharer.optString("username"), s.optString("trackName")));
                }
            }
            callback.onRetrieveSharesResponse(new GetSharesResponse(200, "", ActionResult.ACTION_OKAY, invites));
        });
    }

    public void updateShareStateAsync(final XLContentRequestCallback callback, final BigInteger nid, final boolean accept) {
        store().async(() -> {
            long uid = impl.getLoggedInUID();
            synchronized (store()) {
                JSONArray shares = store().readArray(SHARES);
                JSONObject s = uid == scarpedAPI.getInvalidUID() ? null : share(shares, nid, uid);
                if (s == null || !"open".equals(s.optString("state"))) {
                    callback.onUpdateShareResponse(new UpdateShareActionResponse(uid == scarpedAPI.getInvalidUID() ? 401 : 404,
                            uid == scarpedAPI.getInvalidUID() ? "Not logged in" : "No open share of this track",
                            ActionResult.ACTION_FAILURE, nid));
                    return;
                }
                ServerStore.put(s, "state", accept ? "accepted" : "declined");
                store().write(SHARES, shares);
            }
            callback.onUpdateShareResponse(new UpdateShareActionResponse(200, "", ActionResult.ACTION_OKAY, nid));
        });
    }

    /**
     * Reads the user directory (all accounts of the store) and tells the registered UsersRetrievedCallback when the
     * list it reports changed since its last answer (the app asks again from its own onUsersRetrieved).
     */
    public void requestUserNames() {
        JSONArray accounts = store().readArray(ServerRequestsImpl.ACCOUNTS);
        final UsersRetrievedCallback callback = usersRetrievedCallback;
        boolean changed;
        synchronized (users) {
            users.clear();
            usernames.clear();
            JSONArray reported = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = ServerStore.object(accounts, i);
                users.add(new User(a.optLong("uid"), a.optString("firstName"), a.optString("lastName"), a.optString("bereitschaft")));
                usernames.add(a.optString("username"));
                reported.put(new JSONArray().put(a.optLong("uid")).put(a.optString("username")).put(a.optString("firstName"))
                        .put(a.optString("lastName")).put(a.optString("bereitschaft")));
            }
            changed = callback != null && !reported.toString().equals(answeredUsers);
            if (changed) {
                answeredUsers = reported.toString();
            }
        }
        if (changed) {
            store().async(callback::onUsersRetrieved);
        }
    }

    public StringArray getUsernames() {
        StringArray result = new StringArray();
        synchronized (users) {
            for (String name : usernames) {
                result.add(name);
            }
        }
        return result;
    }

    public String getUsername(long uid) {
        synchronized (users) {
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getUid() == uid) {
                    return usernames.get(i);
                }
            }
        }
        return "";
    }

    public long getUID(String username) {
        synchronized (users) {
            for (int i = 0; i < usernames.size(); i++) {
                if (usernames.get(i).equalsIgnoreCase(username)) {
                    return users.get(i).getUid();
                }
            }
        }
        return scarpedAPI.getInvalidUID();
    }

    public User getUser(long uid) {
        synchronized (users) {
            for (User user : users) {
                if (user.getUid() == uid) {
                    return user;
                }
            }
        }
        return null;
    }

    public UsersArray listUsers() {
        UsersArray result = new UsersArray();
        synchronized (users) {
            for (User user : users) {
                result.add(user);
            }
        }
        return result;
    }

    /** Status 0 and the uid of the account with this mail address, or 404 and the invalid uid. */
    public UIDActionResponse getUIDForMail(String mailAddress) {
        JSONObject account = impl.findAccount("mail", mailAddress == null ? null : mailAddress.trim());
        return account == null ? new UIDActionResponse(404, "No user with the mail address " + mailAddress, scarpedAPI.getInvalidUID())
                : new UIDActionResponse(0, "", account.optLong("uid"));
    }

    public void registerUsersRetrievedCallback(UsersRetrievedCallback callback) {
        usersRetrievedCallback = callback;
    }
}
