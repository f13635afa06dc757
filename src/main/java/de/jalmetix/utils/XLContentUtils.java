/*
 * Static helper between callers and the server request objects. It forwards login, logout,
 * registration, password reset, sharing and track deletion to XLCsr, and one shared
 * ServerRequestUpdates instance routes the asynchronous answers back into static state and
 * ScarpedApp. Track synchronization runs in an AsyncTask guarded by a lock and a flag, and a
 * lazily created SyncTracksProgressUpdates passes its progress to weakly held listeners. Once
 * restartMultiLiveTracking stores MLTsr, user lookups prefer that object, and GroupChangeUpdates
 * rebuilds the cached sGroups map and manages invitation notifications. The cached login state,
 * groups and open invites are static state shared by many callers, and the lazy callback objects
 * must exist before requests use them.
 */
package de.jalmetix.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import de.jalmetix.interfaces.IGroupsChangeCallback;
import de.jalmetix.interfaces.IShareProgressCallback;
import de.jalmetix.main.ShareActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.BaseServerRequests;
import de.jalmetix.scarpedAPI.ChallengeStats;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.Group;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupArray;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.GroupsChangeCallback;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.OpenInvite;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ResponseBase;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.SharesArray;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.StringTimestampPairArray;
import de.jalmetix.scarpedAPI.SyncTracksProgressCallback;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.scarpedAPI.User;
import de.jalmetix.scarpedAPI.UsersArray;
import de.jalmetix.scarpedAPI.UsersRetrievedCallback;
import de.jalmetix.scarpedAPI.XLContentRequestCallback;
import de.jalmetix.scarpedAPI.XLContentServerRequests;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.tracker.MultiLiveTrackingService;
import de.jalmetix.tracker.RMTrackLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("UnusedDeclaration")
public class  XLContentUtils extends SyncTracksProgressCallback
{
  private static final String TAG = XLContentUtils.class.getCanonicalName();
  private static ScarpedApp scarpedApp = ScarpedApp.getInstance();
  private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);
  /**
   * Static initializers run in textual order, so XLCsr exists before the static block below
   * configures its track manager; every account request and every sync goes through this object.
   */
  private static XLContentServerRequests XLCsr = scarpedApp.getScarpedApp().getServerCommunicationAPI().createXLContentServerRequests();
  /**
   * Null until restartMultiLiveTracking stores the multi-live-tracking request object; once it is
   * set, the user and username lookups use it instead of XLCsr.
   */
  private static XLContentServerRequests MLTsr;
  private static TrackManagerAPI trackManagerAPI = scarpedApp.getScarpedApp().getTrackManagerAPI();
  private static SyncTracksAsyncTask mSyncTracksAsyncTask;
  /**
   * Written only while holding mSyncTrackLock: set true just before a sync task starts and cleared
   * on the main thread by SyncTracksProgressUpdates.onSyncFinished; while it is true, new sync
   * requests are dropped.
   */
  private static Boolean mSyncTrackInProgress = false;
  private static final Object mSyncTrackLock = new Object();
  /**
   * Listeners are held through weak references, so registering does not keep a listener alive;
   * cleared references stay in the list and are skipped at dispatch. The list is its own lock and
   * is shared by reference with SyncTracksProgressUpdates.
   */
  private static final ArrayList<WeakReference<ISyncTracksProgressCallback>> mSyncTrackProgressListeners = new ArrayList<>();
  /**
   * Created lazily by initializeSyncTracksProgressUpdatesInstance; null until the first sync,
   * deletion or data-update trigger.
   */
  private static SyncTracksProgressUpdates sSyncTracksProgressUpdates;
  private static float FB_MAX_IMAGE_WIDTH                     = 1920;
  private static float FB_MAX_IMAGE_HEIGHT                    = 1920;
  /**
   * Created once by onMultiLiveTrackingStarted; isGroupsChecked reports false while it is null.
   */
  private static GroupChangeUpdates sGroupChangeUpdates       = null;
  private static UsersRetrievedUpdates sUsersRetrievedUpdates = null;
  /**
   * The single account-request callback, created by initializeRequestCallbacks; its
   * accountProcessRunning flag lets only one account operation run at a time.
   */
  private static ServerRequestUpdates sServerRequestUpdates   = null;

  /**
   * Groups keyed by gid, so iteration and getGroups yield them in ascending gid order; every
   * access locks the map itself.
   */
  private static TreeMap<Long, MLTGroup> sGroups              = new TreeMap<>();
  /**
   * Key is (original NID, sharer UID) and value is (sharer name, track name), filled from the last
   * successful retrieveShares answer.
   */
  private static HashMap<Pair<BigInteger,Long>, Pair<String,String>> sOpenInvites = new HashMap<>();

  /**
   * Serves both as a lock and as the mutable timestamp of the last throttled login check; because
   * it starts at the epoch, the first throttled check always fires. The field is final, so the
   * lock object never changes.
   */
  private static final java.util.Date lastLoggedInCheck       = new java.util.Date(0);
  /**
   * Last state recorded by onLoggedIn, onLoggedOut or loggedInAsync; loggedIn consults it so that
   * it keeps reporting true while a re-verification runs.
   */
  private static LoggedInState lastLoggedInState              = LoggedInState.NotYetVerified;

  private static Class                 externalCommunityUtilsClass = null;
  /**
   * Result of the optional getServerRequestsObject call; stays null when the class or the method
   * is absent, and then callPrimaryServerRequests always reports failure.
   */
  private static Object                primaryServerRequestsObject = null;

  static {
    // The static block runs once, when the class is first used, and hands the track manager to
    // XLCsr before any request is made.
    XLCsr.setTrackManager(ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI());
    // this class might not exist in every build
    try {
      // A ClassNotFoundException leaves the hook null instead of failing class initialization.
      externalCommunityUtilsClass = Class.forName("de.jalmetix.external.CommunityUtils");
    } catch (ClassNotFoundException e) {
      externalCommunityUtilsClass = null;
    }
    if(externalCommunityUtilsClass != null) {
      try {
        Method getServerRequestsObjectMethod = externalCommunityUtilsClass.getMethod("getServerRequestsObject");
        // A null receiver works for a static method only; the caught reflection failures are
        // printed and leave primaryServerRequestsObject null.
        primaryServerRequestsObject = getServerRequestsObjectMethod.invoke(null);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Looks up a public method by name on primaryServerRequestsObject and takes the parameter types
   * from the even positions of parameterRepeat: (String.class, "a", Long.class, 5L) yields the
   * types [String, Long]. It returns (true, result) when lookup and call succeed. Otherwise,
   * including when no external object exists, it returns (false, null), and the listed reflection
   * and cast exceptions are swallowed.
   */
  private static <T> Pair<Boolean, T> callPrimaryServerRequests(String method, Object... parameterRepeat) {
    // parameters come in pairs: the type's class followed by the value
    if(parameterRepeat.length % 2 != 0) { throw new RuntimeException("The parameter list has odd length. Please always provide the type's class first, and then the type's second, and then the same for the next parameter, etc..."); }
    if(primaryServerRequestsObject != null) {
      try {
        List<Class> parameterTypes = new ArrayList<>(parameterRepeat.length/2);
        // Index i*2 picks the class of each pair: with four entries, i runs over 0 and 1 and reads
        // positions 0 and 2.
        for(int i=0; i<parameterRepeat.length / 2; i++) {
          parameterTypes.add((Class)parameterRepeat[i*2]);
        }
        Method ServerRequestsMethod = primaryServerRequestsObject.getClass().getMethod(method, parameterTypes.toArray(new Class[parameterTypes.size()]));
        T result = (T) ServerRequestsMethod.invoke(primaryServerRequestsObject);
        return new Pair<>(true, result);
      } catch (NoSuchMethodException e) {
      } catch (InvocationTargetException e) {
      } catch (IllegalAccessException e) {
      } catch (ClassCastException e) {
      }
    }
      return new Pair<>(false, null);
  }

  /**
   * Login method
   * @param  username Name of the user
   * @param  password User password
   */
  public static void login(String username, String password)
  {
    // Credentials are stored before the connectivity check, so they are kept even when the login
    // is refused offline; onLoggedInResult later reuses them for one automatic login.
    if (Config.STORE_CREDENTIALS)
    {
      PreferenceKeys.put(PreferenceKeys.LoginUsername, username);
      PreferenceKeys.put(PreferenceKeys.LoginPassword, password);
    }

    // isConnectionEstablished(false) gates each user-started account action here; offline, a
    // translated message is shown together with a throttled login recheck, and no request is sent.
    if (!scarpedApp.isConnectionEstablished(false))
    {
      presentMessageOnMainThread(CommonUtils.translateString("cant_perform_action_while_offline"), true);
      return;
    }
    // sServerRequestUpdates starts null, so it must be created before the first request; if
    // another account operation is still running, the call below is dropped without notice.
    initializeRequestCallbacks();
    sServerRequestUpdates.login(username, password);
  }

  public static void loginViaFacebook(String facebookToken)
  {
    if (!scarpedApp.isConnectionEstablished(false))
    {
      presentMessageOnMainThread(CommonUtils.translateString("cant_perform_action_while_offline"), true);
      return;
    }
    initializeRequestCallbacks();
    sServerRequestUpdates.loginViaFacebook( facebookToken );
  }
  /**
   * method to perform an async logout
   */
  public static void logout()
  {
    logout(false);
  }

  /**
   * method to perform an async logout
   * @param force currently ignored
   */
  public static void logout(boolean force)
  {
    // The answer arrives in ServerRequestUpdates.onLogoutResult, which clears the stored UID and
    // credentials only on success.
    initializeRequestCallbacks();
    sServerRequestUpdates.logout();
  }

  /**
   * checks the current login state
   * @return true if logged in, or still verifying after a previous successful login
   */
  public static boolean loggedIn()
  {
    // Reads the state synchronously from XLCsr and applies its side effects: LoggedIn and
    // NotLoggedIn run the matching handlers, CurrentlyVerifying changes nothing, and any other
    // state triggers the throttled recheck.
    LoggedInState state = XLCsr.loggedIn();

    if (LoggedInState.LoggedIn.equals(state))
    {
      onLoggedIn();
    }
    else if (LoggedInState.NotLoggedIn.equals(state))
    {
      onLoggedOut();
    }
    else if (LoggedInState.CurrentlyVerifying.equals(state))
    {
      // While verification runs, an earlier LoggedIn result keeps the answer true; without one,
      // false is returned below.
      if (LoggedInState.LoggedIn.equals(lastLoggedInState))
      {
        return true;
      }
    }
    else
    {
      onLoggedInStateUnknown();
    }

    return (LoggedInState.LoggedIn.equals(state));
  }

  /**
   * so you'd like to know if the state of the server has ever been checked?
   * @return true if the state of the server has been checked once, possibly by another object
   */
  public static boolean loggedInStateChecked()
  {
    // NotYetVerified and CurrentlyVerifying count as unchecked; LoggedIn, NotLoggedIn and any
    // other state count as checked.
    return !LoggedInState.NotYetVerified.equals(lastLoggedInState) && !LoggedInState.CurrentlyVerifying.equals(lastLoggedInState);
  }

  /**
   * method to perform nothing else than an async login check
   */
  public static void loggedInAsync()
  {
    // When offline nothing happens, and lastLoggedInState keeps its value.
    if (scarpedApp.isConnectionEstablished(false))
    {
      initializeRequestCallbacks();
      // The synchronous state is recorded before the asynchronous check starts, so
      // loggedInStateChecked sees it at once; the final answer arrives in onLoggedInResult.
      lastLoggedInState = XLCsr.loggedIn();
      sServerRequestUpdates.loggedIn();
    }
  }

  /**
   * called every time the login operation was successful
   */
  protected static void onLoggedIn()
  {
    // Runs on every confirmed login, and loggedIn() can run it repeatedly, so each step here has
    // to tolerate repetition.
    PreferenceKeys.put(PreferenceKeys.LastLoggedInUID, getLoggedInUID());
    PreferenceKeys.put(PreferenceKeys.SuccessfulLoginPerformed, true);

    ScarpedApp.getInstance().updatePRegions(XLCsr.getPromoRegions());

    // When a multi-live-tracking request object exists but tracking is not active, tracking is
    // stopped and restarted.
    if (MLTsr != null && !ScarpedApp.isMultiLiveTrackingActive())
    {
      ScarpedApp.stopMultiLiveTracking();
      ScarpedApp.restartMultiLiveTracking();
    }

    // lastLoggedInState still holds the previous state at this point, so the premium flag is
    // pushed only on a transition into LoggedIn; that is why the state is updated last.
    if (lastLoggedInState != LoggedInState.LoggedIn)
    {
      updatePremiumState();
    }

    lastLoggedInState = LoggedInState.LoggedIn;
  }

  public static void updatePremiumState()
  {
    // The premium flag is sent only when the purchase inventory is loaded and has SKUs; with a
    // null or empty inventory nothing is sent.
    if (scarpedApp.getInventory() != null && !scarpedApp.getInventory().getSkuMap().isEmpty())
    {
      XLCsr.setPremium(scarpedApp.fullFeaturesActivated());
    }
  }

  /**
   * True only after onMultiLiveTrackingStarted has created the group listener and that listener
   * has received onGroupsChecked.
   */
  public static boolean isGroupsChecked() {
    return sGroupChangeUpdates != null && sGroupChangeUpdates.isGroupsChecked();
  }

  /**
   * called every time the logout operation was successful
   */
  protected static void onLoggedOut()
  {
    // Drops the UID fallback used by getLastLoggedInUID, then clears the promo regions and, under
    // its lock, the cached groups.
    PreferenceKeys.remove(PreferenceKeys.LastLoggedInUID);
    ScarpedApp.getInstance().updatePRegions(new StringTimestampPairArray());
    synchronized (sGroups) {
      sGroups.clear();
    }
    lastLoggedInState = LoggedInState.NotLoggedIn;
  }

  /**
   * called when the login state could not be determined; rechecks it at most every 10 minutes
   */
  protected static void onLoggedInStateUnknown()
  {
    Date checkDate = new Date();

    synchronized(lastLoggedInCheck)
    {
      // 600000 ms is ten minutes. With the epoch start value, the first unknown state always
      // triggers loggedInAsync. presentMessageOnMainThread shares the same timestamp, so a check
      // from either caller restarts the window for both.
      if (lastLoggedInCheck.getTime() + 600000L < checkDate.getTime())
      {
        lastLoggedInCheck.setTime(checkDate.getTime());
        loggedInAsync();
      }
    }
  }

  public static void dumpCookies()
  {
    // Cookies are written only when the config flag is set, but a login check is started in either
    // case.
    if (Config.DUMP_COOKIES)
    {
      ScarpedApp.dumpCookies(getHost(), getCookiePath());
    }
    loggedInAsync();
  }

  public static void readCookies()
  {
    // Loading stored cookies can change the session, so the login state is checked again
    // afterwards.
    ScarpedApp.readCookies(getHost(), getCookiePath());
    loggedInAsync();
  }

  public static void resetPasswordWithUsername(String username)
  {
    if (!scarpedApp.isConnectionEstablished(false))
    {
      presentMessageOnMainThread(CommonUtils.translateString("cant_perform_action_while_offline"), true);
      return;
    }
    initializeRequestCallbacks();
    sServerRequestUpdates.resetPasswordWithUsername(username);
  }

  public static void resetPasswordWithUsernameOrMailAddress(String username)
  {
    if (!scarpedApp.isConnectionEstablished(false))
    {
      presentMessageOnMainThread(CommonUtils.translateString("cant_perform_action_while_offline"), true);
      return;
    }
    initializeRequestCallbacks();
    sServerRequestUpdates.resetPasswordWithUsernameOrMailAddress(username);
  }

  public static String getLoggedInUsername()
  {
      return XLCsr.getLoggedInUsername();
  }

  public static String getLoggedInFirstName()
  {
      return XLCsr.getLoggedInFirstName();
  }

  public static String getLoggedInLastName()
  {
      return XLCsr.getLoggedInLastName();
  }

  public static ChallengeStats getChallengeStats()
  {
      return XLCsr.getChallengeStats();
  }

  public static void register(String username, String password, String firstName, String lastName, String emailAddress)
  {
    if (!scarpedApp.isConnectionEstablished(false))
    {
      presentMessageOnMainThread(CommonUtils.translateString("cant_perform_action_while_offline"), true);
      return;
    }
    initializeRequestCallbacks();
    sServerRequestUpdates.register(username, password, firstName, lastName, emailAddress);
  }

  public static boolean syncTracksRunning()
  {
    synchronized (mSyncTrackLock)
    {
      // Read under the same lock that syncTracksAsync and onSyncFinished hold when they write the
      // flag.
      return mSyncTrackInProgress;
    }
  }

  private static void initializeSyncTracksProgressUpdatesInstance() {
    synchronized (mSyncTrackProgressListeners) {
      // The listener list's lock keeps two threads from both creating the instance; the instance
      // keeps a reference to that same list, so listeners registered later are still reached.
      if(sSyncTracksProgressUpdates == null) {
        sSyncTracksProgressUpdates = new SyncTracksProgressUpdates(mSyncTrackProgressListeners);
      }
    }
  }

  /**
   * Wraps one id in an IntArray so that the task syncs only that track.
   */
  public static void syncTrackAsync(ISyncTracksProgressCallback callback, int trackId) {
    IntArray trackIds = new IntArray();
    trackIds.add(trackId);
    syncTracksAsync(callback, trackIds);
  }

  public static void syncTracksAsync(ISyncTracksProgressCallback callback) {
    // A null id list makes the task run a full sync.
    syncTracksAsync(callback, null);
  }

  public static void syncTracksAsync(ISyncTracksProgressCallback callback, IntArray trackIds) {
    // The callback is registered before any check, so it stays registered even when the method
    // returns early, and while a sync is already running it receives that sync's onSyncFinished.
    registerSyncTrackProgressListener(callback);
    if(!scarpedApp.isConnectionEstablished(false))
    {
      // When offline, only this caller hears the failure; other registered listeners are not told.
      if(callback != null) {
        callback.onSyncFinished(false);
      }
      return;
    }

    synchronized (mSyncTrackLock)
    {
      if(mSyncTrackInProgress) {
        // A previous execution of this method had not ended yet, do not start a new one.
        return;
      }
      // create a new task, to execute it in the background
      mSyncTracksAsyncTask = new SyncTracksAsyncTask(trackIds);
      mSyncTrackInProgress = true; // actually set to false in callback when finished.
      mSyncTracksAsyncTask.execute();  // -> doInBackground
    }
  }

  public static void registerSyncTrackProgressListener(ISyncTracksProgressCallback callback) {
    synchronized (mSyncTrackProgressListeners)
    {
      // findInWeakRefArray returns -1 when the callback is absent, so the same callback is never
      // added twice.
      if (CommonUtils.findInWeakRefArray(callback, mSyncTrackProgressListeners) == -1)
      {
        mSyncTrackProgressListeners.add(new WeakReference<>(callback));
      }
    }
  }

  public static void unregisterSyncTrackProgressListener(ISyncTracksProgressCallback callback) {
    synchronized (mSyncTrackProgressListeners)
    {
      int id = CommonUtils.findInWeakRefArray(callback, mSyncTrackProgressListeners);
      if (id >= 0)
      {
        // Lookup and removal by index happen under one lock, so the index stays valid in between.
        mSyncTrackProgressListeners.remove(id);
      }
    }
  }

  /**
   * Listener contract for track sync progress. SyncTracksProgressUpdates delivers onSyncFinished
   * on the main thread and the per-track methods on whichever thread reports them.
   */
  public interface ISyncTracksProgressCallback
  {
    public void onSyncFinished(boolean success);
    public void onTrackDownloaded(int trackId);
    public void onTrackUploaded(int trackId);
    public void onTrackRemoved(int trackId);
    public void onTrackDataUpdated(int trackId);
  };

  public interface OnFinishedSyncTracks
  {
    public void onFinished(boolean success);
  };

  public static MenuItem addLoggedInMenuItem(Menu menu)
  {
    // The entry is added only when the community feature is enabled and the app does not run under
    // one specific package name; otherwise null is returned, which updateLoggedinIcon ignores.
    if (Config.ENABLED_COMMUNITY && !ScarpedApp.getInstance().getPackageName().equals("de.jalmetix.everest"))
    {
      Intent communityIntent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionXLContentLogin, CommonUtils.translateString("Community"), "");
      MenuItem menuItem = menu.add(CommonUtils.translateString("Community"));
      menuItem.setIntent(communityIntent);
      MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
      updateLoggedinIcon(menuItem);
      return menuItem;
    }
    return null;
  }

  public static void updateLoggedinIcon(MenuItem communityMenuItem)
  {
    if (communityMenuItem == null)
    {
      return;
    }
    // loggedIn() is not a plain getter: while the icon is chosen, it may run onLoggedIn,
    // onLoggedOut or a throttled recheck.
    if (loggedIn())
    {
      communityMenuItem.setIcon(scarpedApp.getResources().getDrawable(R.drawable.community_loggedin));
    }
    else
    {
      communityMenuItem.setIcon(scarpedApp.getResources().getDrawable(R.drawable.community_loggedout));
    }
  }

  public static boolean publishToFacebook(final ShareActivity.OpenGraphObjectType objectType, final Activity activity, String messageText, final ArrayList<String> filepaths, final String headlineText, final String descriptionText, String latlong, final IShareProgressCallback callback)
  {
    // With no file paths there is nothing to publish: the callback hears a failure and false is
    // returned.
    if (filepaths.size() < 1)
    {
      if (callback != null)
      {
        callback.onShareFailure();
      }
      return false;
    }
    final Handler uiHandler = new Handler();

    if (objectType.equals(ShareActivity.OpenGraphObjectType.TRACK))
    {
    }
    else if (objectType.equals(ShareActivity.OpenGraphObjectType.TOUR))
    {
    }

    return false;
  }

  public static String getHost()
  {
    String host = XLCsr.getHost();

    if (!host.startsWith("http://") && !host.startsWith("https://") && !host.startsWith("file://"))
    {
      host = "http://" + host;
    }

    while (host.endsWith("/"))
    {
      host = host.substring(0, host.length() - 1);
    }

    return host;
  }

  public static String getCookiePath()
  {
    return XLCsr.getCookiePath();
  }

  public static boolean isTrackAssociatedWithServer(int trackId)
  {
    // An unknown track id answers false without asking the server request object.
    if(trackManagerAPI.trackExists(trackId))
    {
      return XLCsr.isTrackAssociatedWithServer(trackManagerAPI, trackId);
    }
    else
    {
      return false;
    }
  }

  public static ArrayList<Integer> getUnsyncedLocalTracks()
  {
    // While a sync runs, the list is reported as empty, so the automatic upload never starts a
    // second sync during it.
    if (syncTracksRunning())
    {
      return new ArrayList<>();
    }

    IntArray allTracks = trackManagerAPI.getTrackIds(true);
    ArrayList<Integer> unsyncedTracks = new ArrayList<>();

    for(int i = 0 ; i < allTracks.size() ; i++)
    {
      int trackId = allTracks.get(i);
      // A track counts as unsynced when it is not associated with the server and its origin group
      // differs from the special origin group constant of TrackManagerAPI; tracks of that origin
      // are never listed.
      if(!isTrackAssociatedWithServer(trackId) && !trackManagerAPI.getOriginGroup(trackId).equals(TrackManagerAPI.getOriginGroupKomoot()))
      {
        unsyncedTracks.add(trackId);
      }
    }

    return unsyncedTracks;
  }

  /**
   * Current retry delay in milliseconds, where 0 means no automatic upload chain is running;
   * compareAndSet on it lets only one chain start, and the callback doubles it on each retry.
   */
  private static final AtomicLong nextUploadUnsyncedTracksRetryDelayOnFailure = new AtomicLong(0);

  public static void performAutomaticUnsyncedLocalTracksUpload()
  {
    // 60000 ms, one minute, is the first retry delay.
    performAutomaticUnsyncedLocalTracksUpload(60000L);
  }

  private static void performAutomaticUnsyncedLocalTracksUpload(long retryDelayOnFailure)
  {
    // Nothing is uploaded while logged out.
    if (!XLContentUtils.loggedIn())
    {
      return;
    }
    ArrayList<Integer> unsyncedTracks = XLContentUtils.getUnsyncedLocalTracks();

    if (!unsyncedTracks.isEmpty())
    {
      // With the counter at 0, compareAndSet stores 60000 and the sync starts, and further
      // one-minute calls fail while a chain runs. Retries pass through the second test: after a
      // failure the callback waits 60000 ms, sets 120000 and calls with 120000, then waits 120000,
      // sets 240000, and so on.
      if (nextUploadUnsyncedTracksRetryDelayOnFailure.compareAndSet(0, retryDelayOnFailure) || retryDelayOnFailure > 60000L /* retries with a longer delay always pass */)
      {
        XLContentUtils.syncTracksAsync(uploadUnsyncedTracksCallback, CommonUtils.toArray(unsyncedTracks));
      }
    }
  }

  private static final ISyncTracksProgressCallback uploadUnsyncedTracksCallback = new ISyncTracksProgressCallback()
  {
    @Override
    public void onSyncFinished(boolean success)
    {
      // A successful sync ends the chain, resetting the delay to 0, when no unsynced tracks are
      // left or the user is no longer logged in.
      if (success)
      {
        ArrayList<Integer> unsyncedTracks = XLContentUtils.getUnsyncedLocalTracks();

        if (unsyncedTracks.isEmpty() || !XLContentUtils.loggedIn())
        {
          nextUploadUnsyncedTracksRetryDelayOnFailure.set(0);
          return;
        }
      }

      // retry with a doubled delay if the sync failed, or if tracks are still unsynced while logged in
      final long currentValue = nextUploadUnsyncedTracksRetryDelayOnFailure.get();

      // currentValue is captured before doubling, so the wait uses the old delay and the follow-up
      // call uses the doubled one.
      CommonUtils.runOnMainThread(
          new Runnable()
          {
            public void run()
            {
              XLContentUtils.nextUploadUnsyncedTracksRetryDelayOnFailure.getAndSet(currentValue * 2);
              XLContentUtils.performAutomaticUnsyncedLocalTracksUpload(XLContentUtils.nextUploadUnsyncedTracksRetryDelayOnFailure.get());
            }
          }, currentValue); // currentValue is the delay, in milliseconds
    }

    @Override
    public void onTrackUploaded(int trackId)
    {
      // After each upload, the hash code of the current unsynced-track list is stored under a
      // preference key.
      PreferenceKeys.put(PreferenceKeys.AskForUploadOfUnsyncedTracksLastHashCode, getUnsyncedLocalTracks().hashCode());
    }

    @Override
    public void onTrackDownloaded(int trackId)
    {

    }
    @Override
    public void onTrackDataUpdated(int trackId)
    {

    }

    @Override
    public void onTrackRemoved(int trackId)
    {

    }
  };

  public static long getLoggedInUID()
  {
    return XLCsr.getLoggedInUID();
  }

  public static long getOwnUID()
  {
    // The track manager's multi-live-tracking UID, which getLastLoggedInUID does not use; that
    // method reads the server login UID.
    return trackManagerAPI.getMultiLiveTrackingUID();
  }

  public static long getLastLoggedInUID()
  {
    long uid = getLoggedInUID();

    // An invalid current UID starts a background login check and falls back to the UID stored by
    // the last onLoggedIn; onLoggedOut removes that stored value.
    if (uid == scarpedAPI.getInvalidUID())
    {
      loggedInAsync();
      return PreferenceKeys.get(PreferenceKeys.LastLoggedInUID);
    }
    return uid;
  }

  public static XLContentServerRequests getServerRequestsObjectForMLT()
  {
    return MLTsr;
  }

  public static void requestUsernames()
  {
    XLContentServerRequests scr = XLCsr;
    
    // The multi-live-tracking request object is used whenever it is set, as in all the user
    // lookups below; a refresh is requested only while the cached username list is empty.
    if (MLTsr != null)
    {
      scr = MLTsr;
    }
    
    if (scr.getUsernames().isEmpty())
    {
      scr.requestUserNames();
    }
  }

  public static String getUsername(long uid)
  {
    XLContentServerRequests scr = XLCsr;

    if (MLTsr != null)
    {
      scr = MLTsr;
    }

    String name = scr.getUsername(uid);
    
    // An empty name means the user is not cached yet, so a refresh is requested, but the empty
    // string is still returned.
    if (name.isEmpty())
    {
      scr.requestUserNames();
    }

    return name;
  }

  public static String getUserInitials(long uid) {
    // Takes the first character of each non-empty name part, so a user with only a first name gets
    // one letter; an unknown user gives an empty string.
    String initials = "";
    User user = getUser(uid);
    if(user != null) {
      String firstName = user.getFirstName();
      String lastName = user.getLastName();
      if(!firstName.isEmpty()) {
        initials += firstName.charAt(0);
      }
      if(!lastName.isEmpty()) {
        initials += lastName.charAt(0);
      }
    }
    return initials;
  }

  public static String getUserFullname(long uid) {
    // The space is always inserted, so a missing last name leaves a trailing space; an unknown
    // user gives an empty string.
    String fullname = "";
    User user = getUser(uid);
    if (user != null) {
      String firstName = user.getFirstName();
      String lastName = user.getLastName();
      fullname += firstName;
      fullname += " ";
      fullname += lastName;
    }
    return fullname;
  }

  public static User getUser(long uid)
  {
    XLContentServerRequests scr = XLCsr;

    if (MLTsr != null)
    {
      scr = MLTsr;
    }

    User user = scr.getUser(uid);

    return user;
  }

  public static ArrayList<String> getUsernames()
  {
    XLContentServerRequests scr = XLCsr;
    
    if (MLTsr != null)
    {
      scr = MLTsr;
    }
    
    // A refresh is requested first, then the currently cached names are copied; names that arrive
    // later are not in this result.
    scr.requestUserNames();
    
    StringArray names = scr.getUsernames();
    ArrayList<String> arlNames = new ArrayList<>((int)names.size());
    
    for(int i = 0 ; i < names.size() ; ++i)
    {
      arlNames.add(names.get(i));
    }
    
    return arlNames;
  }
  public static ArrayList<String> getMLTUsersList()
  {
    XLContentServerRequests scr = XLCsr;

    if (MLTsr != null)
    {
      scr = MLTsr;
    }

    scr.requestUserNames();

    UsersArray users = scr.listUsers();
    ArrayList<String> arlUserList = new ArrayList<>((int)users.size());
    for(int i = 0 ; i < users.size() ; ++i)
    {
      User tempUser = users.get(i);
      // Each entry reads first name, last name and then the getBereitschaft value in parentheses.
      arlUserList.add(tempUser.getFirstName() + " " + tempUser.getLastName() + " (" + tempUser.getBereitschaft() + ")");
    }
    return arlUserList;
  }

  public static long getUID(String username)
  {
    XLContentServerRequests scr = XLCsr;

    if (MLTsr != null)
    {
      scr = MLTsr;
    }

    // After the refresh request, the UID is looked up among the cached users;
    // getUIDFromUsernameOrMail compares the result with scarpedAPI.getInvalidUID().
    scr.requestUserNames();

    return scr.getUID(username);
  }

  public static UIDActionResponse getUIDForMail(String mailAddress)
  {
    UIDActionResponse uidActionResponse = XLCsr.getUIDForMail(mailAddress);
    // checkResponseLegacy shows the status message for any nonzero status code, while
    // checkResponse reacts only to 400 and above.
    checkResponseLegacy(uidActionResponse);
    return uidActionResponse;
  }

  private static void updateGroups()
  {
    synchronized (sGroups)
    {
      boolean active = false;
      // The whole map is cleared and rebuilt inside the lock, so readers never see a half-filled
      // map.
      sGroups.clear();

      GroupArray groups = trackManagerAPI.multiLiveTrackingGetGroups();

      // The own UID comes from MLTsr here, while activeGroupExists uses the track manager's
      // multi-live-tracking UID.
      long ownUID = MLTsr.getLoggedInUID();

      for (int i = 0; i < groups.size(); ++i)
      {
        Group group = groups.get(i);
        MLTGroup mltGroup = new MLTGroup(group);
        sGroups.put(group.getGid(), mltGroup);

        // Foreground mode is switched on when at least one group is both accepted and active for
        // the own UID.
        if (!active && mltGroup.hasAccepted(ownUID) && mltGroup.isActive(ownUID))
        {
          active = true;
        }
      }
      MultiLiveTrackingService.activateForegroundMode(active);
    }
    // Location requests are refreshed after the map and foreground mode are up to date, outside
    // the lock.
    ScarpedApp.getInstance().updateMLTLocationRequests();
  }

  /**
   * Checks only the cached map, so the answer reflects the last updateGroups run.
   */
  public static boolean activeGroupExists()
  {
    synchronized (sGroups)
    {
      long ownUID = getOwnUID();
      for (MLTGroup group : sGroups.values())
      {
        if (group.hasAccepted(ownUID) && group.isActive(ownUID))
        {
          return true;
        }
      }
      return false;
    }
  }

  public static HashMap<Pair<BigInteger,Long>, Pair<String,String>> getOpenInvites()
  {
    synchronized (sOpenInvites)
    {
      // A copy taken under the lock lets callers iterate while share answers clear and refill the
      // map.
      return new HashMap<>(sOpenInvites);
    }
  }
  public static ArrayList<MLTGroup> getGroups()
  {
    ArrayList<MLTGroup> groupsArraylist = new ArrayList<>();

    synchronized (sGroups)
    {
      // The copy is in ascending gid order because sGroups is a TreeMap.
      groupsArraylist.addAll(sGroups.values());
    }
    return groupsArraylist;
  }

  public static MLTGroup getGroup(long gid)
  {
    synchronized (sGroups)
    {
      // Scans the values for a matching gid and returns null when none matches.
      for (MLTGroup group : sGroups.values())
      {
        if (group.getGid() == gid)
        {
          return group;
        }
      }
      return null;
    }
  }

  public static void groupKick(long groupId, long kickUid)
  {
    // Group operations go straight to the track manager and do not touch sGroups; the cache
    // changes only through updateGroups.
    trackManagerAPI.multiLiveTrackingGroupKick(groupId, kickUid);
  }

  public static void groupAcceptInvitation(long groupId)
  {
    trackManagerAPI.multiLiveTrackingGroupAcceptInvitation(groupId);
  }

  public static void groupLeave(long groupId)
  {
    trackManagerAPI.multiLiveTrackingGroupLeave(groupId);
  }

  public static void groupCreateStrings(String groupName, ArrayList<String> invitees)
  {
    // Does nothing unless a multi-live-tracking request object exists; each name is turned into a
    // UID by getUID, which requests a user refresh for every name.
    if (MLTsr != null)
    {
      initializeRequestCallbacks();

      ArrayList<Long> inviteesUIDs = new ArrayList<Long>();

      for (String invitee : invitees)
      {
        inviteesUIDs.add(getUID(invitee));
      }

      groupCreate(groupName, inviteesUIDs);
    }
  }

  public static void groupCreate(String groupName, ArrayList<Long> invitees)
  {
    trackManagerAPI.multiLiveTrackingGroupCreate(groupName, Utils.castArray(invitees));
  }

  public static void groupInviteStrings(long groupId, ArrayList<String> invitees)
  {
    if (MLTsr != null)
    {
      initializeRequestCallbacks();

      ArrayList<Long> inviteesUIDs = new ArrayList<Long>();

      for (String invitee : invitees)
      {
        inviteesUIDs.add(getUID(invitee));
      }

      groupInvite(groupId, inviteesUIDs);
    }
  }

  public static void groupInvite(long groupId, ArrayList<Long> invitees)
  {
    trackManagerAPI.multiLiveTrackingGroupInvite(groupId, Utils.castArray(invitees));
  }

  public static void groupRename(long groupId, String newName)
  {
    trackManagerAPI.multiLiveTrackingGroupRename(groupId, newName);
  }

  public static void groupSetActive(long groupId, boolean isActive)
  {
    trackManagerAPI.multiLiveTrackingGroupSetActive(groupId, isActive);
  }

  private static void checkResponseLegacy(final ResponseBase rb)
  {
    if (rb.getStatusCode() != 0)
    {
      presentMessageOnMainThread(rb.getStatusMessage(), true);
    }
  }

  private static boolean checkResponse(final ResponseBase rb)
  {
    // Only status codes of 400 and above count as failures; the message is shown with a throttled
    // login check, and false tells the caller to skip its success handling.
    if (rb.getStatusCode() >= 400)
    {
      presentMessageOnMainThread(rb.getStatusMessage(), true);
      return false;
    }
    return true;
  }

  public static void presentMessageOnMainThread(final String text)
  {
    presentMessageOnMainThread(text, false);
  }

  public static void presentMessageOnMainThread(final String text, boolean checkLogin)
  {
    // With checkLogin, a message also starts a login check at most once per ten-minute window,
    // sharing the timestamp with onLoggedInStateUnknown; the flag is also passed on to
    // CommonUtils.presentMessage.
    if (checkLogin)
    {
      Date checkDate = new Date();
      synchronized(lastLoggedInCheck)
      {
        if (lastLoggedInCheck.getTime() + 600000L < checkDate.getTime())
        {
          lastLoggedInCheck.setTime(checkDate.getTime());
          loggedInAsync();
        }
      }
    }

    CommonUtils.presentMessage(text, checkLogin);
  }

  public static void triggerOnTrackDataUpdated(int trackId) {
    // Dispatch is synchronous on the calling thread: onTrackDataUpdated reloads the track with
    // Utils.refreshTrack, then tells each listener.
    initializeSyncTracksProgressUpdatesInstance();
    sSyncTracksProgressUpdates.onTrackDataUpdated(trackId);
  }

  private static void initializeRequestCallbacks() {
    // Creates the single ServerRequestUpdates bound to XLCsr on first use; every entry point calls
    // this before touching sServerRequestUpdates.
    if (sServerRequestUpdates == null)
      sServerRequestUpdates = new ServerRequestUpdates(XLCsr);
  }

  public static void shareTrack(int trackId, UIntArray userIds) {
    initializeRequestCallbacks();
    BigInteger nid = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI().getNID(trackId);
    // An invalid NID means the track has no server counterpart, so a message is shown instead of
    // sending a share request.
    if(nid.equals(scarpedAPI.getInvalidNID()))
    {
      CommonUtils.presentMessage(CommonUtils.translateString("TrackSyncBeforeSharing"), false);
    }
    else
    {
      XLCsr.shareTrackAsync(sServerRequestUpdates, nid, userIds);
    }
  }

  public static void deleteTrack(int trackId) {
    initializeRequestCallbacks();
    // Both lazy objects are created first because deleteTrackAsync receives them as arguments.
    initializeSyncTracksProgressUpdatesInstance();
    XLCsr.deleteTrackAsync(sServerRequestUpdates, trackManagerAPI, trackId, sSyncTracksProgressUpdates);
  }

  public static void retrieveShares() {
    initializeRequestCallbacks();
    // A successful answer replaces sOpenInvites in onRetrieveSharesResponse.
    XLCsr.retrieveSharesAsync(sServerRequestUpdates);
  }

  public static void updateShareState(BigInteger nid, boolean state)
  {
    initializeRequestCallbacks();
    // A successful answer removes the matching invite in onUpdateShareResponse.
    XLCsr.updateShareStateAsync(sServerRequestUpdates, nid, state);
  }


  /**
   * The text is first tried as a username. Failing that, text containing '@' is tried as a mail
   * address and accepted only if a username is cached for the resulting UID. Every failure shows a
   * toast and returns the invalid UID with the input, so callers test the first element against
   * scarpedAPI.getInvalidUID().
   */
  public static Pair<Long, String> getUIDFromUsernameOrMail(String usernameOrMailAddress)
  {
    ScarpedApp app = ScarpedApp.getInstance();
    app.getResources();
    long uid = XLContentUtils.getUID(usernameOrMailAddress);
    if(uid != scarpedAPI.getInvalidUID())
    {
      return new Pair<>(uid, usernameOrMailAddress);
    }

    // Otherwise test mail address
    boolean isMailAddress = usernameOrMailAddress.contains("@");
    if(isMailAddress)
    {
      UIDActionResponse uidAR = XLContentUtils.getUIDForMail(usernameOrMailAddress);
      uid = uidAR.getUid();
      if(uid != scarpedAPI.getInvalidUID())
      {
        // make sure username exists
        String userName = XLContentUtils.getUsername(uid);
        // An empty name also makes getUsername request a user refresh, but this call still fails.
        if(!userName.isEmpty())
        {
          return new Pair<>(uid, usernameOrMailAddress);
        }
        else
        {
          // username couldn't be acquired, bail out!
          CommonUtils.showStyledToast(app, String.format(CommonUtils.translateString("FriendTrackerUserNotFound"), usernameOrMailAddress), Toast.LENGTH_SHORT);
          return new Pair<>(scarpedAPI.getInvalidUID(), usernameOrMailAddress);
        }
      } else {
        CommonUtils.showStyledToast(app, String.format(CommonUtils.translateString("FriendTrackerUserNotFound"), usernameOrMailAddress), Toast.LENGTH_SHORT);
        // uid already equals the invalid UID here, so this return matches the other failure
        // returns.
        return new Pair<> (uid, usernameOrMailAddress);
      }
    }
    else
    {
      // If it's no mail address, we can only *bail out*!
      CommonUtils.showStyledToast(app, String.format(CommonUtils.translateString("FriendTrackerUserNotFound"), usernameOrMailAddress), Toast.LENGTH_SHORT);
      return new Pair<>(scarpedAPI.getInvalidUID(), usernameOrMailAddress);
    }
  }

  public static void endMLTSession(long gid)
  {
    trackManagerAPI.multiLiveTrackingGroupFinish(gid);
  }

  public static boolean restartMultiLiveTracking(TrackManagerAPI trackManagerAPI)
  {
    // Stored first, so the user lookups switch to this object even when the method returns early
    // below.
    MLTsr = trackManagerAPI.getMultiLiveTrackingServerRequestsObject();

    // Community mode uses the server login UID; otherwise the UID saved under "MLT_UID" is used,
    // or 0 when none is saved.
    long uid = (trackManagerAPI.isMultiLiveTrackingCommunityMode() ?
        XLContentUtils.getLastLoggedInUID() : prefs.getLong("MLT_UID", 0L));

    Log.d(TAG, "lastLoggedInUID: " + Long.toString(uid));
    // No restart happens when there is no valid UID or tracking already runs with this UID; only
    // location requests are refreshed, and the result is true when the UID is valid.
    if (uid == scarpedAPI.getInvalidUID() || uid == trackManagerAPI.getMultiLiveTrackingUID())
    {
      ScarpedApp.getInstance().updateMLTLocationRequests();
      return uid != scarpedAPI.getInvalidUID();
    }

    // The old session is stopped and the listeners started before tracking starts with the new
    // UID; a non-null start result counts as success and runs onLoggedIn.
    trackManagerAPI.stopMultiLiveTracking();
    ScarpedApp.getInstance().startMultiLiveTrackingListeners();
    Log.d(TAG, "starting MLT...");
    if (trackManagerAPI.startMultiLiveTracking(uid) != null)
    {
      CommonUtils.showStyledToast(ScarpedApp.getInstance(), CommonUtils.translateString("FriendTrackerActive"), Toast.LENGTH_LONG);
      onLoggedIn();
      return true;
    }
    else
    {
      CommonUtils.showStyledToast(ScarpedApp.getInstance(), CommonUtils.translateString("FriendTrackerActivationFailed"), Toast.LENGTH_LONG);
      return false;
    }
  }

  public static void onMultiLiveTrackingStarted()
  {
    // Register callbacks
    if (MLTsr != null)
    {
      // The group listener is created and registered only once, so repeated starts do not add
      // duplicates, while the group cache is rebuilt on every start.
      if (sGroupChangeUpdates == null)
      {
        sGroupChangeUpdates = new GroupChangeUpdates();
        ScarpedApp.getInstance().registerGroupsChangeListener(sGroupChangeUpdates);
      }
      updateGroups();

      if (sUsersRetrievedUpdates == null)
      {
        sUsersRetrievedUpdates = new UsersRetrievedUpdates();
      }
      // Registered again on every start because onMultiLiveTrackingStopped clears it by
      // registering null.
      MLTsr.registerUsersRetrievedCallback(sUsersRetrievedUpdates);
    }
  }

  public static void onMultiLiveTrackingStopped()
  {
    // de-register callbacks
    if (MLTsr != null)
    {
      MLTsr.registerUsersRetrievedCallback(null);
    }
  }

  /**
   * Receives the asynchronous answers of the request object. Account operations are serialized by
   * accountProcessRunning: a request starts only while the flag is false, the flag is set before
   * sending, and each account result callback clears it first. A second request made in the
   * meantime is dropped silently, and the other answers never touch the flag.
   */
  public static class ServerRequestUpdates extends XLContentRequestCallback
  {
    private BaseServerRequests baseServerRequests;
    protected boolean accountProcessRunning = false;
    /**
     * Static, so the automatic login with stored credentials is tried at most once per process,
     * across all instances.
     */
    private static boolean automaticLoginTried = false;
    /**
     * Name from the last register, login or reset request, used in the result messages; a Facebook
     * login leaves it unchanged.
     */
    private String account = "";

    public ServerRequestUpdates(BaseServerRequests baseServerRequests)
    {
      this.baseServerRequests = baseServerRequests;
      // A null request object throws at once, so the other methods can use the field without
      // checks.
      if (this.baseServerRequests == null)
        throw new RuntimeException("Can't create this class without a BaseServerRequests object!!!");
    }

    public boolean accountProcessRunning() { return accountProcessRunning; }

    public void loggedIn()
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        baseServerRequests.loggedInAsync(this);
      }
    }
    public void register(String account, String password, String firstName, String lastName, String email)
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        this.account = account;
        baseServerRequests.registerUserAsync(this, account, password, firstName, lastName, email);
      }
    }
    public void login(String account, String password)
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        this.account = account;
        baseServerRequests.loginAsync(this, account, password);
      }
    }
    public void loginViaFacebook(String token)
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        baseServerRequests.loginViaFacebookAsync(this, token);
      }
    }

    public void logout()
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        baseServerRequests.logoutAsync(this);
      }
    }
    public void resetPasswordWithUsername(String account)
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        this.account = account;
        baseServerRequests.resetPasswordWithUsernameAsync(this, account);
      }
    }
    public void resetPasswordWithUsernameOrMailAddress(String account)
    {
      if (!accountProcessRunning)
      {
        accountProcessRunning = true;
        this.account = account;
        baseServerRequests.resetPasswordWithUsernameOrMailAddressAsync(this, account);
      }
    }

    @Override
    public void onRegistrationResult(RegistrationResult result)
    {
      // Cleared first so that the next account request is accepted.
      accountProcessRunning = false;

      // Each failure kind is recorded with TrackEvent and shown with a login recheck; any other
      // value counts as success and shows the stored account name.
      if (result == RegistrationResult.REGISTRATION_FAILURE)
      {
        scarpedApp.TrackEvent("Registration", "RegistrationFailed", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("RegistrationFailed"), true);
      }
      else if (result == RegistrationResult.EMAIL_ALREADY_IN_USE)
      {
        scarpedApp.TrackEvent("Registration", "RegistrationEmailAlreadyInUse", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("RegistrationUserOrMailNotAvailable"), true);
      }
      else if (result == RegistrationResult.USERNAME_ALREADY_IN_USE)
      {
        scarpedApp.TrackEvent("Registration", "RegistrationUsernameAlreadyInUse", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("RegistrationUserOrMailNotAvailable"), true);
      }
      else
      {
        scarpedApp.TrackEvent("Registration", "RegistrationSuccessful", null);
        XLContentUtils.presentMessageOnMainThread(String.format(CommonUtils.translateString("RegistrationSuccessful"), account));
      }

      ScarpedApp.getInstance().onRegistrationResult(result);
    }
    @Override
    public void onLoginResult(LoginResult result)
    {
      accountProcessRunning = false;

      // Success runs onLoggedIn; results not listed here are only forwarded to ScarpedApp.
      if (LoginResult.LOGIN_OKAY == result)
      {
        scarpedApp.TrackEvent("Login", "LoginOkay", null);
        onLoggedIn();
      }
      else if (result == LoginResult.LOGIN_FAILURE)
      {
        scarpedApp.TrackEvent("Login", "LoginFailure", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("LogInFailed"), true);
      }
      else if (result == LoginResult.WRONG_USERNAME_PASSWORD_COMBINATION)
      {
        scarpedApp.TrackEvent("Login", "LoginWrongUsernamePasswordCombination", null);
        // A wrong combination deletes the stored credentials, so the automatic login in
        // onLoggedInResult cannot try them again.
        PreferenceKeys.remove(PreferenceKeys.LoginUsername);
        PreferenceKeys.remove(PreferenceKeys.LoginPassword);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("LogInFailedWrongUsernamePW"), true);
      }
      else if (result == LoginResult.NOT_ACTIVATED_OR_BLOCKED)
      {
        scarpedApp.TrackEvent("Login", "LoginNotActivatedOrBlocked", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("LogInFailedBlockedOrNotActivated"), true);
      }

      ScarpedApp.getInstance().onLoginResult(result);
    }
    @Override
    public void onLogoutResult(ActionResult result)
    {
      accountProcessRunning = false;

      // Only a successful logout clears the stored UID and credentials; a failure treats the state
      // as unknown and schedules a throttled recheck.
      if (result.equals(ActionResult.ACTION_OKAY))
      {
        scarpedApp.TrackEvent("Logout", "LogoutOkay", null);
        PreferenceKeys.remove(PreferenceKeys.LastLoggedInUID);
        PreferenceKeys.remove(PreferenceKeys.LoginUsername);
        PreferenceKeys.remove(PreferenceKeys.LoginPassword);
        onLoggedOut();
      }
      else
      {
        scarpedApp.TrackEvent("Logout", "LogoutFailure", null);
        onLoggedInStateUnknown();
      }

      ScarpedApp.getInstance().onLogoutResult(result);
    }

    @Override
    public void onResetResult(ResetResult result)
    {
      accountProcessRunning = false;

      if (result == ResetResult.RESET_FAILURE)
      {
        scarpedApp.TrackEvent("PasswordReset", "ResetFailure", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("PasswordResetNoUsername"), true);
      }
      else if (result == ResetResult.USERNAME_OR_EMAIL_DONT_EXIST)
      {
        scarpedApp.TrackEvent("PasswordReset", "UsernameOrEmailDontExist", null);
        // The stored account name fills the message's format string.
        XLContentUtils.presentMessageOnMainThread(String.format(CommonUtils.translateString("UserDoesNotExist"), account), true);
      }
      else if (result == ResetResult.RESET_OKAY)
      {
        scarpedApp.TrackEvent("PasswordReset", "ResetOkay", null);
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("PasswordResetSuccess"));
      }

      ScarpedApp.getInstance().onResetResult(result);
    }

    @Override
    public void onLoggedInResult(LoggedInState result)
    {
      // The flag must be cleared before the automatic login below, or that login call would be
      // dropped.
      accountProcessRunning = false;

      if (result == LoggedInState.LoggedIn)
      {
        onLoggedIn();
      }
      else if (result == LoggedInState.NotLoggedIn)
      {
        onLoggedOut();

        // Runs only when credentials are stored, no automatic login was tried in this process, and
        // a stored username exists. It calls the instance login, which skips the connectivity
        // check and does not store the credentials again.
        if (Config.STORE_CREDENTIALS && !automaticLoginTried && !PreferenceKeys.get(PreferenceKeys.LoginUsername).isEmpty())
        {
          automaticLoginTried = true;
          login(PreferenceKeys.get(PreferenceKeys.LoginUsername), PreferenceKeys.get(PreferenceKeys.LoginPassword));
        }
      }
      else
      {
        // Any other state, such as CurrentlyVerifying, triggers the throttled recheck.
        onLoggedInStateUnknown();
      }
      ScarpedApp.getInstance().onLoggedInResult(result);
    }

    @Override
    public void onUIDActionResponse(UIDActionResponse uidActionResponse)
    {
      // Forwarded without a status check.
      ScarpedApp.getInstance().onUIDActionResponse(uidActionResponse);
    }

    @Override
    public void onGroupActionResponse(GroupActionResponse groupActionResponse)
    {
      // Answers with status 400 or above are shown to the user and are not forwarded to
      // ScarpedApp.
      if (checkResponse(groupActionResponse))
      {
        ScarpedApp.getInstance().onGroupActionResponse(groupActionResponse);
      }
    }

    @Override
    public void onGroupsActionResponse(GroupsActionResponse groupsActionResponse)
    {
      if (checkResponse(groupsActionResponse))
      {
        ScarpedApp.getInstance().onGroupsActionResponse(groupsActionResponse);
      }
    }

    @Override
    public void onSendPositionResponse(ActionResponse actionResponse)
    {
      ScarpedApp.getInstance().onSendPositionResponse(actionResponse);
    }

    @Override
    public void onUpdatePositionsResponse(long result)
    {
      ScarpedApp.getInstance().onUpdatePositionsResponse(result);
    }

    @Override
    public void onTrackRemovalResponse(ActionResult actionResult) {
      // Any result other than ACTION_OKAY shows a failure message; the result is forwarded in
      // every case.
      if(!actionResult.equals(ActionResult.ACTION_OKAY))
      {
        XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("trackingDeletionFailed"), true);
      }

      ScarpedApp.getInstance().onTrackRemovalResponse(actionResult);
    }

    @Override
    public void onShareTrackResponse(ShareActionResponse response)
    {
      if (checkResponse(response))
      {
        if (response.getActionResult() == ActionResult.ACTION_OKAY)
        {
          // The notified user ids become a comma-separated name list, so two users give "first,
          // second"; an empty result shows the TrackSharedAlready message instead.
          UIntArray notifiedUsers = response.getNotified_users();
          String temp = "";
          for (int i = 0; i < notifiedUsers.size(); ++i)
          {
            String username = XLContentUtils.getUsername(notifiedUsers.get(i));
            if (i > 0)
            {
              temp += ", ";
            }
            temp += username;
          }
          if (temp.isEmpty())
          {
            XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("TrackSharedAlready"));
          }
          else
          {
            XLContentUtils.presentMessageOnMainThread(String.format(CommonUtils.translateString("TrackSharedSuccessfully"), temp));
          }
        }
        else
        {
          XLContentUtils.presentMessageOnMainThread(response.getStatusMessage(), true);
        }
      }
      // otherwise the error is displayed by the checkResponse method

      ScarpedApp.getInstance().onShareTrackResponse(response);
    }

    @Override
    public void onRetrieveSharesResponse(GetSharesResponse response)
    {
      // Only a successful answer replaces the cache, which is cleared and refilled under its lock
      // so getOpenInvites copies never see a partial map; ScarpedApp hears every answer.
      if (checkResponse(response) && response.getActionResult() == ActionResult.ACTION_OKAY)
      {
        SharesArray invites = response.getOpen_invites();
        synchronized (sOpenInvites)
        {
          sOpenInvites.clear();
          for (int i = 0; i < invites.size(); ++i)
          {
            OpenInvite inv = invites.get(i);
            sOpenInvites.put(new Pair<>(inv.getOriginal_nid(), inv.getSharer_uid()), new Pair<>(inv.getSharer_name(), inv.getTrack_name()));
          }
        }
      }
      ScarpedApp.getInstance().onRetrieveSharesResponse(response);
    }

    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse response)
    {

      if (checkResponse(response) && response.getActionResult() == ActionResult.ACTION_OKAY)
      {
        synchronized (sOpenInvites)
        {
          for (Map.Entry entry : sOpenInvites.entrySet())
          {
            // Only the first entry with a matching NID is removed. The break is required because
            // removing from a HashMap while iterating its entry set would make the next iteration
            // step throw ConcurrentModificationException.
            if (((Pair<BigInteger, Long>)entry.getKey()).first.equals(response.getNid()))
            {
              sOpenInvites.remove(entry.getKey());
              break;
            }
          }
        }
      }
      ScarpedApp.getInstance().onUpdateShareResponse(response);
    }
  }

  /**
   * Passes sync events on to the shared weak listener list. onSyncFinished is posted to a handler
   * on the main looper, while the per-track events are dispatched on the calling thread.
   */
  private static class SyncTracksProgressUpdates extends SyncTracksProgressCallback
  {
    private Handler uiHandler = new Handler(ScarpedApp.getInstance().getMainLooper());
    private final ArrayList<WeakReference<ISyncTracksProgressCallback>> mListeners;
    public SyncTracksProgressUpdates(final ArrayList<WeakReference<ISyncTracksProgressCallback>> listeners)
    {
      mListeners = listeners;
    }
    @Override
    public void onSyncFinished(final boolean success)
    {
      // The event value is 1 for success and 0 for failure.
      XLContentUtils.scarpedApp.TrackEvent("TrackManager", "SyncTracksDone", (Long)(success ? 1L : 0L));
      uiHandler.post(new Runnable() {
        public void run() {
          // The flag is cleared on the main thread just before the listeners run, so
          // syncTracksRunning stays true until this runnable executes, and a listener may start a
          // new sync right away.
          synchronized (mSyncTrackLock) {
            mSyncTrackInProgress = false;
          }
          synchronized (mListeners) {
            for (WeakReference<ISyncTracksProgressCallback> listener : mListeners) {
              ISyncTracksProgressCallback strongListener = listener.get();
              if (strongListener != null) {
                strongListener.onSyncFinished(success);
              }
            }
          }
        }
      });
    }

    @Override
    public void onTrackDownloaded(final int trackId) {
      scarpedApp.TrackEvent("TrackManager", "SyncTracksTrackDownloaded", null);

      synchronized (mListeners)
      {
        for (WeakReference<ISyncTracksProgressCallback> listener : mListeners)
        {
          ISyncTracksProgressCallback strongListener = listener.get();
          if (strongListener != null)
          {
            strongListener.onTrackDownloaded(trackId);
          }
        }
      }
    }
    @Override
    public void onTrackUploaded(final int trackId) {
      scarpedApp.TrackEvent("TrackManager", "SyncTracksTrackUploaded", null);

      RMTrackLog trackLog = Utils.getTrack(trackId);
      // An unknown track skips both the server flag and the listener notification.
      if(trackLog == null) {
        return;
      }
      // The in-memory track is marked as associated with the server before the listeners are told.
      trackLog.setAssociatedWithServer(true);

      synchronized (mListeners) {
        for (WeakReference<ISyncTracksProgressCallback> listener : mListeners) {
          ISyncTracksProgressCallback strongListener = listener.get();
          if (strongListener != null) {
            strongListener.onTrackUploaded(trackId);
          }
        }
      }
    }

    @Override
    public void onTrackRemoved(final int trackId) {
      scarpedApp.TrackEvent("TrackManager", "SyncTracksTrackRemoved", null);

      // The track is removed from the app's track list before the listeners are told.
      Utils.removeTrackFromTrackList(trackId);

      synchronized (mListeners) {
        for (WeakReference<ISyncTracksProgressCallback> listener : mListeners) {
          ISyncTracksProgressCallback strongListener = listener.get();
          if (strongListener != null) {
            strongListener.onTrackRemoved(trackId);
          }
        }
      }
    }

    @Override
    public void onTrackDataUpdated(final int trackId) {
      Utils.refreshTrack(trackId);

      synchronized (mListeners) {
        for (WeakReference<ISyncTracksProgressCallback> listener : mListeners) {
          ISyncTracksProgressCallback strongListener = listener.get();
          if (strongListener != null) {
            strongListener.onTrackDataUpdated(trackId);
          }
        }
      }
    }
  }

  /**
   * Runs XLCsr.syncTracks off the main thread. The task overrides no onPostExecute, so its Boolean
   * result is not used here; the in-progress flag is cleared only by
   * SyncTracksProgressUpdates.onSyncFinished.
   */
  private static class SyncTracksAsyncTask extends AsyncTask<Void, Void, Boolean> {
    IntArray mTrackIds;

    public SyncTracksAsyncTask(final IntArray trackIds) {
      mTrackIds = trackIds;
    }
    public SyncTracksAsyncTask(final int trackId) {
      mTrackIds = new IntArray();
      mTrackIds.add(trackId);
    }
    public SyncTracksAsyncTask() {
      super();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      Boolean success;
      // Makes sure the progress object exists before it is handed to XLCsr.
      initializeSyncTracksProgressUpdatesInstance();

      // A null or empty id list means a full sync; otherwise only the given tracks are synced.
      if(mTrackIds == null || mTrackIds.size() == 0) {
        success = XLCsr.syncTracks(trackManagerAPI, sSyncTracksProgressUpdates);
      }
      else {
        success = XLCsr.syncTracks(trackManagerAPI, sSyncTracksProgressUpdates, mTrackIds);
      }
      return success;
    }
  }

  /**
   * Rebuilds sGroups on group events and manages invitation notifications; each notification uses
   * the group id cast to int as its id, so a later change can cancel it.
   */
  private static class GroupChangeUpdates extends GroupsChangeCallback implements IGroupsChangeCallback {
    private Handler uiHandler = new Handler(ScarpedApp.getInstance().getMainLooper());
    private boolean groupsChecked = false;

    @Override
    public void onGroupAdded(long gid) {
      updateGroups();
    }

    @Override
    public void onGroupChanged(long gid) {
      updateGroups();

      // remove invitation notification unless the invitation is still pending
      MLTGroup group = getGroup(gid);
      // An invitation is pending when the own UID is a member that has not accepted; in every
      // other case, including an unknown gid, this group's notification is cancelled.
      if (group != null && group.getMembers().contains(getOwnUID()) && !group.hasAccepted(getOwnUID()))
      {
        // invitation still pending, keep the notification
      }
      else
      {
        NotificationManager notificationManager = (NotificationManager) ScarpedApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) gid);
      }
    }

    @Override
    public void onGroupLost(long gid) {
      updateGroups();
    }

    @Override
    public void onGroupInvited(long gid) {
      ScarpedApp.getInstance().getResources();
      MLTGroup group = null;

      // The group is read from the cache as it stands; if updateGroups has not seen it yet, the
      // owner falls back to a placeholder and the timestamp text to empty.
      synchronized (sGroups)
      {
        group = sGroups.get(gid);
      }

      String owner = "";

      if (group != null)
      {
        owner = getUsername(group.getOwner());
      }

      if (owner.isEmpty())
      {
        owner = "<unknown username>";
      }

      String title = CommonUtils.translateString("FriendTrackerSendingInvitationPending");
      // The format arguments are the timestamp of the own last state change and the owner's name.
      String text = String.format(CommonUtils.translateString("FriendTrackerInvitationTitle"), group != null ? group.getLastStateChangeTimestamp(getOwnUID()).toString() : "", owner);
      NotificationCompat.Builder notification = new NotificationCompat.Builder(ScarpedApp.getInstance());
      notification.setSmallIcon(R.drawable.icon_arrow_right);
      notification.setContentTitle(title);
      notification.setContentText(text);
      notification.setAutoCancel(true);
      Intent intent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionMLTGroup, "", "");
      intent.putExtra("MULTI_LIVE_TRACKING_GID", gid);
      // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras,
      // including this gid.
      notification.setContentIntent(PendingIntent.getActivity(ScarpedApp.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
      NotificationManager notificationManager = (NotificationManager) ScarpedApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
      // Notifying again with the same int id replaces an earlier notification for this group.
      notificationManager.notify((int) gid, notification.build());
    }

    @Override
    public void onGroupsChecked() {
      // Set once and never reset; isGroupsChecked reads it.
      groupsChecked = true;
    }

    public boolean isGroupsChecked() {
      return groupsChecked;
    }
  }

  /**
   * Forwards the users-retrieved notice to ScarpedApp on the main thread, whichever thread reports
   * it.
   */
  private static class UsersRetrievedUpdates extends UsersRetrievedCallback {
    private Handler uiHandler = new Handler(ScarpedApp.getInstance().getMainLooper());

    @Override
    public void onUsersRetrieved() {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          ScarpedApp.getInstance().onUsersRetrieved();
        }
      });
    }
  }

  public static boolean accountActionInProgress()
  {
    // False until the first account request has created sServerRequestUpdates.
    return sServerRequestUpdates != null && sServerRequestUpdates.accountProcessRunning;
  }

  public static boolean isCurrentlyLeavingGroup(long gid)
  {
    // Delegates to the callback object; false before any account request has created it.
    return sServerRequestUpdates != null && sServerRequestUpdates.isCurrentlyLeavingGroup(gid);
  }

  public static boolean isCurrentlyEndingSession(long gid)
  {
    // Reports false for every gid.
    return false;
  }
}
