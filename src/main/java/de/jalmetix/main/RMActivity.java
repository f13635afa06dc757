/*
 * Abstract base activity for the app's screens. It assembles the toolbar, navigation drawer,
 * action-item strip, track-stats panel and multi-live-tracking key from whatever views the current
 * layout happens to contain, and checks every lookup for null so a layout may leave any piece out.
 * Most lifecycle and UI entry points first offer the call to an optional IBaseActivity loaded by
 * reflection in onCreate, and run the default code only when that object is absent or returns
 * false. View references are cached lazily by initViews and dropped by resetViews, either after
 * each setContentView or when the static reset timestamp is newer than the instance's last reset.
 * While a track is recording, onResume binds to RMTrackingService so that updateUiValues fills the
 * stats panel, and onPause unbinds again.
 */
package de.jalmetix.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.jalmetix.interfaces.IBaseActivity;
import de.jalmetix.interfaces.IMapClickCallback;
import de.jalmetix.interfaces.IMultiLiveTrackingCallback;
import de.jalmetix.interfaces.IOnDismissCallback;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.interfaces.IRoutingOverlay;
import de.jalmetix.interfaces.ITapListener;
import de.jalmetix.interfaces.IUsersRetrievedCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.MLTIDArray;
import de.jalmetix.scarpedAPI.MenuListing;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.tracker.ITrackingService;
import de.jalmetix.tracker.RMTrackDetailsV2;
import de.jalmetix.tracker.RMTrackingService;
import de.jalmetix.tracker.TrackingListener;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.AudioPlayerOverlay;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.ExternalUtils;
import de.jalmetix.utils.KomootUtils;
import de.jalmetix.utils.LoginDialogFragment;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMNetworkReceiver;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TaskCompletionDelegate;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.VisibilityManager;
import de.jalmetix.utils.XLContentUtils;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class RMActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, MenuItem.OnMenuItemClickListener, ServiceConnection, TrackingListener, ActivityCompat.OnRequestPermissionsResultCallback, DrawerLayout.DrawerListener, IMultiLiveTrackingCallback, IUsersRetrievedCallback, IOnDismissCallback, ITapListener, IMapClickCallback, IRequestCallbackListener {
    /**
     * Shared reset request time. initViews compares it with this instance's
     * lastResetViewPerformedTS, so assigning a newer Date here makes every activity drop and
     * re-find its cached views on its next initViews call.
     */
    public static Date resetViewRequestTS = new Date();
    /**
     * Static callback that onRequestPermissionsResult runs when fine location is granted under its
     * dedicated request code. It stays set after running; when it is null nothing extra happens.
     */
    public static Runnable marketinCloudSDKOnLocationPermissionGranted = null;   //to be run, when user clicks permission in dialog the first time
    protected static boolean initFinalized = false;
    /**
     * Track id shared across all activities. initialize sets it to the invalid id once per
     * process, and isCurrentlyTracking compares it with the tracking service's current track.
     */
    protected static int mTrackId;
    /**
     * Guards the one-time reset of mTrackId in initialize, so later activities keep a value
     * assigned in between.
     */
    private static boolean mTrackIdWasSet = false;
    private static final String TAG = "RMActivity";
    /**
     * Toolbar background captured from the first vgToolbar that initViews finds. Because it is
     * static and only filled while null, later activities never overwrite it.
     */
    protected static Drawable sToolbarBackground;
    /**
     * Lets anonymous listeners and runnables refer to the enclosing activity without writing
     * RMActivity.this.
     */
    protected final RMActivity thisActivity = this; // refers to this
    protected ScarpedApp scarpedApp = ScarpedApp.getInstance();
    protected String title;
    protected String subtitle;
    protected String subsubtitle;
    protected ShapeDatabaseAPI shapeDatabaseAPI;
    protected DynamicRegionsAPI dynamicRegionsAPI;
    protected TrackManagerAPI trackManagerAPI;
    protected View vgToolbar;
    protected View mVBorderLeft;
    protected View mVBorderRight;
    protected TextView mTextTitle;
    protected Toolbar toolbar;
    protected View drawer;
    protected DrawerLayout drawerLayout;
    protected View mVButtonSync;
    protected ImageView mIvButtonSync;
    public View drawerIndicator;
    protected Integer drawerIndicatorBottomInitial;
    protected ImageView drawerLogo;
    protected LinearLayout llToolbar;
    protected RelativeLayout overlayContainer;
    protected View mGroupTrackStats;
    protected View mGroupTrackStatsCollapsed;
    protected View mGroupTrackStatsExpanded;
    protected View mGroupTrackStatsExpandedCloseButton;
    protected View mGroupMLTKey;
    protected View mGroupMLTKeyCollapsed;
    protected View mGroupMLTKeyExpanded;
    protected View mGroupInfos;
    protected MenuItem mMenuItemTakePhoto;
    protected MenuItem mMenuItemSort;
    protected MenuItem mMenuItemUserPos;
    protected MenuItem mMenuItemToggleDrawer;
    private View mActionitemToggleDrawer;
    protected ViewGroup mGrpActionItems;
    protected Menu mOptionsMenu;
    /**
     * Weak references, so this registry does not keep closed dialogs alive. onDestroy dismisses
     * every dialog that is still reachable.
     */
    private ArrayList<WeakReference<Dialog>> mDialogs = new ArrayList<WeakReference<Dialog>>();
    /**
     * Same weak registry as mDialogs, for dialog fragments; onDestroy dismisses them allowing
     * state loss because the activity is already going away.
     */
    private ArrayList<WeakReference<DialogFragment>> mDialogFragments = new ArrayList<WeakReference<DialogFragment>>();
    protected MenuItem MenuItemLoggedIn;
    /**
     * False until a layout has been inflated into content_frame. After that, setContentView
     * removes child 0 before inserting the new layout, so only one screen layout ever sits at
     * index 0.
     */
    private boolean mReplacePreviousContentView = false;
    /**
     * Maps a multi-live-tracking user id to that user's row index in mTLMLTKey. The indices must
     * stay equal to the rows' child positions, which is why onMultiLiveTrackingUserLost shifts the
     * later entries down.
     */
    protected HashMap<Long, Integer> mMLTUid2ViewIndex = new HashMap<Long, Integer>();
    /**
     * Orientation and lock-screen switches read in onCreate and onResume. A subclass must set them
     * before those methods run for the change to take effect.
     */
    protected boolean forceAllowRotation = false;
    protected boolean useDefaultOrientation = false;
    protected boolean forceNotOverLockScreen = true;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onPause. While it is true,
     * service can be used.
     */
    private boolean connected = false; // tracking service
    /**
     * True once bindService succeeded in onResume, even before the connection arrives, so onPause
     * knows it still has to unbind.
     */
    private boolean bound = false; // tracking service binding requested
    /**
     * When set, the drawer is locked closed, its indicator and toggle are hidden, and the toolbar
     * navigation click is ignored.
     */
    private boolean locked = false;
    /**
     * Gravity of the drawer child found in initViews; NO_GRAVITY means none was found, and drawer
     * toggling and indicator tracking are then skipped.
     */
    private int drawer_gravity = Gravity.NO_GRAVITY;
    /**
     * True when the drawer slides in from the right-hand side, taking the layout direction into
     * account for START and END gravities.
     */
    private boolean drawer_is_right = false;
    protected AudioPlayerOverlay audioPlayerOverlay;
    private ITrackingService service;
    private View buttonTakePhoto;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private View frame;
    private View contentFrame;
    /**
     * Pixels the drawer currently covers, computed in onDrawerSlide as drawer width times slide
     * offset.
     */
    private int drawerDistance;
    /**
     * Time of this instance's last resetViews, compared against resetViewRequestTS.
     */
    private Date lastResetViewPerformedTS = new Date();
    /**
     * Region whose activation was requested while this activity was not in the foreground.
     * onPostResume activates it and then resets this field to the invalid index.
     */
    private long mScheduledRegionActivationIndex = DynamicRegionsAPI.getInvalidRegionIndex();
    /**
     * Id of the one non-map action item currently toggled on, or 0 when none is.
     */
    private int mSelectedItemId = 0;
    /**
     * Layout resource inflated for each action-item view; subclasses may replace it before
     * fillGrpActionItems runs.
     */
    protected int mActionItemViewRes =R.layout.tabwidget_tab_icon;
    /**
     * Last shape reported through pickedShape, used by the routing start and end menu items.
     */
    private BigInteger lastPickedShape;
    protected IRoutingOverlay mRoutingOverlay;
    /**
     * Optional reflective extension. Each delegating method treats a true return as "fully
     * handled" and then skips the default code.
     */
    private IBaseActivity externalBaseActivity;
    /**
     * Weak handle to the login dialog shown by performShowLoginDialog, so onActivityResult can
     * forward results to it while it is alive.
     */
    protected WeakReference<LoginDialogFragment> mLoginDialogFragment;

    private boolean mAllowTips = true;
    /**
     * Root view passed to setContentView(View), kept so onDestroy can clean it up recursively.
     */
    private ViewGroup m_contentView = null;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity get the Calligraphy library's
        // font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Example: a 300 px wide drawer at slide offset 0.5 gives a drawerDistance of 150.
        drawerDistance = (int) (drawerView.getWidth() * slideOffset);
        if (Config.DRAWER_PUSHES_CONTENT) {
            // The sign is flipped for a right-hand drawer so the content moves left. With the
            // numbers above this gives -150.
            float distance = drawer.getWidth() * slideOffset * (drawer_is_right ? -1 : 1);
            frame.setTranslationX(distance);
        }
        updateToDrawerDistance();
    }

    /**
     * Keeps the drawer indicator attached to the drawer's edge when the drawer does not push the
     * content. For a left drawer the indicator's left edge is placed at layout left plus
     * drawerDistance, keeping its width; a right drawer is mirrored from the layout's right edge.
     * Example: layout left 0, distance 150, width 40 gives left 150 and right 190. Positions are
     * only written when they differ, and the method is also called after each global layout
     * because a layout pass sets view bounds again.
     */
    protected void updateToDrawerDistance() {
        if (!Config.DRAWER_PUSHES_CONTENT && drawerLayout != null && drawerIndicator != null && drawer_gravity != Gravity.NO_GRAVITY) {
            int width = drawerIndicator.getWidth();
            if (!drawer_is_right) {
                if (drawerIndicator.getLeft() != drawerLayout.getLeft() + drawerDistance) {
                    drawerIndicator.setLeft(drawerLayout.getLeft() + drawerDistance);
                    drawerIndicator.setRight(drawerLayout.getLeft() + drawerDistance + width);
                }
            } else {
                if (drawerIndicator.getRight() != drawerLayout.getRight() - drawerDistance) {
                    drawerIndicator.setRight(drawerLayout.getRight() - drawerDistance);
                    drawerIndicator.setLeft(drawerLayout.getRight() - drawerDistance - width);
                }
            }
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (mActionitemToggleDrawer != null) {
            mActionitemToggleDrawer.setSelected(true);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (mActionitemToggleDrawer != null) {
            mActionitemToggleDrawer.setSelected(false);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onMultiLiveTrackingInvitationReceived(final long uid, final String name) {
        // Only the foreground activity that is not finishing shows the prompt, so stacked
        // activities do not each open their own copy. The dialog is built inside a runnable passed
        // to runOnMainThread.
        if (!this.isFinishing() && this == RMActivity.getForegroundActivity()) {
            CommonUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Builder alert = new Builder(thisActivity);

                    alert.setTitle(CommonUtils.translateString("mlt_friend_invitation_received_title"));
                    alert.setMessage(String.format(CommonUtils.translateString("mlt_friend_invitation_received_message"), name));

                    alert.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Accepting confirms the friend request; declining sends a delete for
                            // that user id.
                            trackManagerAPI.sendMLTFriendAccept(uid, name);
                        }
                    });

                    alert.setNegativeButton(CommonUtils.translateString("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            trackManagerAPI.sendMLTFriendDelete(uid);
                        }
                    });

                    // Not cancelable, so the user must choose either accept or decline.
                    alert.setCancelable(false);

                    alert.show();
                }
            });
        }
    }

    @Override
    public void onMultiLiveTrackingDeletedByFriend(String name) {
        if (!this.isFinishing() && this == RMActivity.getForegroundActivity()) {
            // The message appears only in the foreground activity, but the friend-list hook below
            // runs in every instance that receives the event.
            CommonUtils.presentMessage(String.format(CommonUtils.translateString("mlt_deleted_by_friend"), name));
        }
        onMultiLiveTrackingFriendListChanged();
    }

    @Override
    public void onMultiLiveTrackingLogin() {
    }

    @Override
    public void onMultiLiveTrackingLogout() {
    }

    @Override
    public void onMultiLiveTrackingStarted() {
    }

    @Override
    public void onMultiLiveTrackingStopped() {
    }

    @Override
    public void onMultiLiveTrackingError(String message) {
    }

    @Override
    public void onMultiLiveTrackingFriendListChanged() {
    }

    @Override
    public void onMultiLiveTrackingUserAdded(long uid) {
        // Layouts without a key table ignore user events.
        if (mTLMLTKey == null) {
            return;
        }
        // A user id that already has a row is ignored, so each user gets exactly one row.
        if (mMLTUid2ViewIndex.containsKey(uid)) {
            return;
        }
        TableRow row = (TableRow) RMLayoutInflater.from(this).inflate(R.layout.table_row_mlt_key, null);

        TextView tvUserName = (TextView) row.findViewById(R.id.tv_user_name);
        TextView tvUserIndex = (TextView) row.findViewById(R.id.tv_user_index);
        TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        // The colour lookup is told whether this activity is the topo map, so the key matches the
        // colour used on that kind of map.
        int trackColor = CommonUtils.getColor(trackManagerAPI.getMultiLiveTrackingTrackColor(uid, this instanceof RMTopoMap));
        if (tvUserName != null) {
            tvUserName.setTextColor(trackColor);
            tvUserName.setText(XLContentUtils.getUserFullname(uid));
        }
        if (tvUserIndex != null) {
            tvUserIndex.setTextColor(trackColor);
            tvUserIndex.setText(Long.toString(trackManagerAPI.getMultiLiveTrackingUserIndex(uid)));
        }
        // The index is recorded before addView, so it equals the new row's position. For example,
        // with 3 rows already present the new row gets index 3.
        mMLTUid2ViewIndex.put(uid, mTLMLTKey.getChildCount());
        mTLMLTKey.addView(row);
    }

    @Override
    public void onMultiLiveTrackingUserLost(long uid) {
        if (mTLMLTKey == null) {
            return;
        }
        if (!mMLTUid2ViewIndex.containsKey(uid)) {
            return;
        }
        // Removing a row shifts every later row up by one, so their stored indices are
        // decremented. Example: rows 0, 1 and 2, remove 1: the entry that held 2 becomes 1.
        int idx = mMLTUid2ViewIndex.get(uid);
        mTLMLTKey.removeView(mTLMLTKey.getChildAt(idx));
        mMLTUid2ViewIndex.remove(uid);
        for (Map.Entry<Long, Integer> entry : mMLTUid2ViewIndex.entrySet()) {
            if (entry.getValue() > idx) {
                entry.setValue(entry.getValue() - 1);
            }
        }
    }

    @Override
    public void onMultiLiveTrackingUserChanged(long uid) {
    }

    @Override
    public void onUsersRetrieved() {
        // Rewrites the names in existing key rows once user details have been fetched. Rows are
        // looked up through the stored indices, and only TableRow children are touched.
        if (mTLMLTKey == null) {
            return;
        }
        for (Map.Entry<Long, Integer> entry : mMLTUid2ViewIndex.entrySet()) {
            View row = mTLMLTKey.getChildAt(entry.getValue());
            if (row instanceof TableRow) {
                TextView tvUserName = (TextView) row.findViewById(R.id.tv_user_name);
                if (tvUserName != null) {
                    tvUserName.setText(XLContentUtils.getUserFullname(entry.getKey()));
                }
            }
        }
    }

    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse arg0) {
    }

    @Override
    public void onGroupsActionResponse(GroupsActionResponse arg0) {
    }

    @Override
    public void onGroupActionResponse(GroupActionResponse arg0) {
    }

    @Override
    public void onRegistrationResult(RegistrationResult arg0) {
    }

    @Override
    public void onLoginResult(LoginResult arg0) {
    }

    @Override
    public void onResetResult(ResetResult arg0) {
    }

    @Override
    public void onLogoutResult(ActionResult arg0) {
    }

    @Override
    public void onUIDActionResponse(UIDActionResponse arg0) {
    }

    @Override
    public void onShareTrackResponse(ShareActionResponse arg0) {
    }

    @Override
    public void onSendPositionResponse(ActionResponse arg0) {
    }

    @Override
    public void onUpdatePositionsResponse(long arg0) {
    }

    @Override
    public void onRetrieveSharesResponse(GetSharesResponse arg0) {
    }

    @Override
    public void onTrackRemovalResponse(ActionResult arg0) {
    }

    /**
     * Shows, hides and resets the selection of the action-strip views, depending on whether a
     * track is recording; each view's tag is the menu item id set in fillGrpActionItems.
     * Afterwards the drawer toggle is brought in line with the lock state.
     */
    protected void updateActionItemVisibilities() {
        if (mGrpActionItems != null) {

            // Recording means the tracking service reports a valid current track id.
            boolean recording = RMTrackingService.getCurrentTrackingTrackId() != TrackManagerAPI.getInvalidTrackId();

            for (int i = 0; i < mGrpActionItems.getChildCount(); ++i) {
                View v = mGrpActionItems.getChildAt(i);
                switch ((Integer) v.getTag()) {
                    case R.id.share:
                    case R.id.share_screenshot:
                    case R.id.share_screenshot_topo_map:
                        if (!recording || Config.ALWAYS_SHOW_SHARE_BUTTON) {
                            v.setVisibility(View.VISIBLE);
                            // A TAKE_SCREENSHOT_OPTION extra in the intent selects the share item
                            // once. The extra is removed afterwards so the next resume does not
                            // trigger it again.
                            if(getIntent().getBooleanExtra("TAKE_SCREENSHOT_OPTION",false)){ // take screenshot directly when requested by the intent
                                selectActionItem((Integer) v.getTag());
                                getIntent().removeExtra("TAKE_SCREENSHOT_OPTION");
                            }
                            else {
                                v.setSelected(false);
                            }
                        } else {
                            v.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.take_track_photo:
                        // The photo item appears only while recording, and is always shown
                        // deselected.
                        v.setVisibility(recording ? View.VISIBLE : View.GONE);
                        v.setSelected(false);
                        break;
                    case R.id.skiamade_custom_map:
                        v.setSelected(false);
                    default:
                        break;
                }
            }
        }
        updateMenuItemToggleDrawer();
    }

    /**
     * Handles a tap on an action item. The three map-type items act as a radio group: the tapped
     * one is selected, the others are deselected, and enabledItem is called only for views whose
     * state really changes. The drawer toggle is ignored here. Any other item toggles, and the
     * previously selected item is turned off. Example: with A selected, tapping B selects B,
     * deselects A and stores B; tapping B again deselects it and stores 0.
     */
    public void selectActionItem(int id) {
        if (mGrpActionItems != null) {
            if (id == R.id.map3d || id == R.id.map2d || id == R.id.osm) {
                for (int i = 0; i < mGrpActionItems.getChildCount(); ++i) {
                    View v = mGrpActionItems.getChildAt(i);
                    int checkId = (Integer) v.getTag();
                    if (checkId == R.id.map3d || checkId == R.id.map2d || checkId == R.id.osm) {
                        if (checkId == id) {
                            if (!v.isSelected()) {
                                v.setSelected(true);
                                enabledItem(checkId, true);
                            }
                        } else {
                            if (v.isSelected()) {
                                v.setSelected(false);
                                enabledItem(checkId, false);
                            }
                        }
                    }
                }
                return;
            }
            if (id == R.id.toggle_drawer) {
                return;
            }
            boolean select = false;
            for (int i = 0; i < mGrpActionItems.getChildCount(); ++i) {
                View v = mGrpActionItems.getChildAt(i);
                int checkId = (Integer) v.getTag();
                if (checkId == id) {
                    v.setSelected(!v.isSelected());
                    enabledItem(checkId, v.isSelected());
                    select = v.isSelected();
                } else if (checkId == mSelectedItemId) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                        enabledItem(checkId, false);
                    }
                }
            }
            mSelectedItemId = select ? id : 0;
        }
    }

    /**
     * Hook for subclasses to react when an action item is switched on or off; the base class does
     * nothing.
     */
    protected void enabledItem(int id, boolean enable) {

    }

    /**
     * Static queries forwarded to the app object and VisibilityManager, so non-activity code can
     * check visibility state.
     */
    public static boolean isAppVisible() {
        return ScarpedApp.getInstance().isInForeground();
    }

    public static boolean isActivityFinishing() {
        return VisibilityManager.getIsFinishing();
    }

    /**
     * Returns null when the foreground activity is not an RMActivity or no activity is registered.
     */
    public static RMActivity getForegroundActivity() {
        AppCompatActivity a = VisibilityManager.getForegroundActivity();
        if (a instanceof RMActivity) {
            return (RMActivity) a;
        }
        return null;
    }

    /**
     * Drops the cached view references so the next initViews looks them up again in the current
     * hierarchy, then records the reset time that initViews compares with resetViewRequestTS.
     */
    protected void resetViews() {
        toolbar = null;
        drawer = null;
        drawerLayout = null;
        drawerLogo = null;
        drawerIndicator = null;
        contentFrame = null;
        audioPlayerOverlay = null;
        overlayContainer = null;
        mGroupTrackStats = null;
        mGroupTrackStatsCollapsed = null;
        mGroupTrackStatsExpanded = null;
        mGroupMLTKey = null;
        mGroupMLTKeyCollapsed = null;
        mGroupMLTKeyExpanded = null;
        mGroupInfos = null;
        mTVTrackStopWatch = null;
        mTVTrackDuration = null;
        mTVTrackDistance = null;
        mTVTrackSpeedMax = null;
        mTVTrackSpeedAvg = null;
        mTVTrackSpeedCur = null;
        mTVTrackAscent = null;
        mTVTrackDescent = null;
        mTVTrackAltitude = null;
        mVBorderLeft = null;
        mVBorderRight = null;
        tvTitle = null;
        mTLMLTKey = null;
        frame = null;
        mGrpActionItems = null;
        lastResetViewPerformedTS = new Date();
    }

    @SuppressWarnings("deprecation")
    protected void initViews() {
        // A reset request made after this instance's last reset forces all cached views to be
        // looked up afresh.
        if (resetViewRequestTS.compareTo(lastResetViewPerformedTS) > 0) {
            resetViews();
        }
        if (frame == null) {
            frame = findViewById(R.id.frame);
        }
        // Without the border option, the side border views shrink to the standard margin and get
        // weight 0, so a LinearLayout gives them no weighted share of the remaining width.
        if ((!Config.USE_BORDER)) {
            if (mVBorderLeft == null) {
                mVBorderLeft = findViewById(R.id.vBorderLeft);
                if (mVBorderLeft != null) {
                    ViewGroup.LayoutParams layoutParams = mVBorderLeft.getLayoutParams();
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.standard_margin);
                    if (layoutParams instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) layoutParams).weight = 0;
                    }
                    mVBorderLeft.setLayoutParams(layoutParams);
                }
            }
            if (mVBorderRight == null) {
                mVBorderRight = findViewById(R.id.vBorderRight);
                if (mVBorderRight != null) {
                    ViewGroup.LayoutParams layoutParams = mVBorderRight.getLayoutParams();
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.standard_margin);
                    if (layoutParams instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams) layoutParams).weight = 0;
                    }
                    mVBorderRight.setLayoutParams(layoutParams);
                }
            }
        }
        if (vgToolbar == null) {
            vgToolbar = findViewById(R.id.vgToolbar);
            // Only the first background found is kept, because the static field is written only
            // while it is null.
            if (vgToolbar != null && sToolbarBackground == null) {
                sToolbarBackground = vgToolbar.getBackground();
            }
        }
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                CommonUtils.translateTextViewsAndLoadImages(toolbar);
                mTextTitle = (TextView) toolbar.findViewById(R.id.TextRegionTitle);

                /* add padding */
                if (Config.USE_BORDER) {
                    // Recomputed on every layout pass: horizontal padding is 5 % of the toolbar
                    // width on each side, for example 50 px each for a 1000 px toolbar.
                    toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            toolbar.setPadding((int) (toolbar.getWidth() * 0.05), toolbar.getPaddingTop(), (int) (toolbar.getWidth() * 0.05), toolbar.getPaddingBottom());
                        }
                    });
                }

                tvTitle = (TextView) toolbar.findViewById(R.id.title);
                tvSubtitle = (TextView) toolbar.findViewById(R.id.subtitle);
                setSupportActionBar(toolbar);

                final ArrayList<View> vlist = new ArrayList<>();
                toolbar.findViewsWithText(vlist, "", 1);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Navigation taps are ignored while the activity is locked.
                        if (!locked) {
                            QuickLinkFactory.showRootView(thisActivity);
                        }
                    }
                });

                if (tvTitle != null) {
                    // A custom title TextView exists, so the action bar's own title is hidden to
                    // avoid showing it twice.
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    tvTitle.setSingleLine(true);
                }

                llToolbar = (LinearLayout) toolbar.findViewById(R.id.llToolbar);
                if (llToolbar != null) {
                    llToolbar.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    actionGeneral(arg0);
                                }
                            }
                    );
                }
            }
        }

        if (overlayContainer == null) {
            overlayContainer = (RelativeLayout) findViewById(R.id.overlay_frame);
        }

        if (mGroupTrackStats == null) {
            mGroupTrackStats = findViewById(R.id.GroupTrackStats);
            mGroupTrackStatsExpanded = findViewById(R.id.GroupTrackStatsExpanded);
            mGroupTrackStatsCollapsed = findViewById(R.id.GroupTrackStatsCollapsed);

            if (mGroupTrackStats != null) {
                // The panel starts collapsed: the expanded part is hidden first, and the collapsed
                // part is derived from it so the two are always opposite.
                mGroupTrackStatsExpanded.setVisibility(View.GONE);
                mGroupTrackStatsCollapsed.setVisibility(mGroupTrackStatsExpanded.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                mGroupTrackStats.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (Config.HIDE_TRACK_STATS_ON_CLICK) {
                            toggleGroupTrackStatsExpansion();
                        }
                    }
                });

                mGroupTrackStatsExpandedCloseButton = findViewById(R.id.GroupTrackStatsExpandedCloseButton);
                Utils.setOnClickListenerWithNullCheck(mGroupTrackStatsExpandedCloseButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionHideGroupTrackStats(v);
                    }
                });

                mTVTrackStopWatch = (TextView) findViewById(R.id.TextStopWatchValue);
                mTVTrackDuration = (TextView) findViewById(R.id.TextDurationValue);
                mTVTrackDistance = (TextView) findViewById(R.id.TextDistanceValue);
                mTVTrackSpeedMax = (TextView) findViewById(R.id.TextSpeedMaxValue);
                mTVTrackSpeedAvg = (TextView) findViewById(R.id.TextSpeedAvgValue);
                mTVTrackSpeedCur = (TextView) findViewById(R.id.TextSpeedCurValue);
                mTVTrackAscent = (TextView) findViewById(R.id.TextAscentValue);
                mTVTrackDescent = (TextView) findViewById(R.id.TextDescentValue);
                mTVTrackAltitude = (TextView) findViewById(R.id.TextAltitudeValue);

                buttonTakePhoto = findViewById(R.id.buttonTakePhoto);
                linearLayoutPauseButton = (LinearLayout) findViewById(R.id.linearLayoutPauseButton);
                linearLayoutResumeButton = (LinearLayout) findViewById(R.id.linearLayoutResumeButton);
                linearLayoutNumbersButton = (LinearLayout) findViewById(R.id.linearLayoutNumbersButton);
                linearLayoutGraphButton = (LinearLayout) findViewById(R.id.linearLayoutGraphButton);
                linearLayoutStopButton = (LinearLayout) findViewById(R.id.linearLayoutStopButton);

                updateVisibilityOfPauseResumeButtons();

                // Pause and resume share one listener. It only acts while the service is
                // connected, and then swaps which of the two buttons is visible.
                View.OnClickListener onPauseResumeTrackingButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (connected) {
                            service.pauseResumeTracking();
                            updateVisibilityOfPauseResumeButtons();
                        }
                    }
                };

                Utils.setOnClickListenerWithNullCheck(linearLayoutPauseButton, onPauseResumeTrackingButtonClickListener);
                Utils.setOnClickListenerWithNullCheck(linearLayoutResumeButton, onPauseResumeTrackingButtonClickListener);

                final RMActivity activity = this;

                // Stopping asks for confirmation first. The stop itself is performed by the
                // tracking screen, which is started with the STOP_TRACKING extra.
                Utils.setOnClickListenerWithNullCheck(linearLayoutStopButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Builder alert = new Builder(activity);
                        alert.setMessage(CommonUtils.translateString("trackingStopQ"));
                        alert.setNegativeButton(CommonUtils.translateString("No"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                        alert.setPositiveButton(CommonUtils.translateString("Yes"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Bundle b = new Bundle();
                                        b.putBoolean("STOP_TRACKING", true);
                                        QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionTracking, "", b);
                                    }
                                });
                        alert.show();
                    }
                });

                Utils.setOnClickListenerWithNullCheck(linearLayoutNumbersButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionTracking, "");
                    }
                });

                Utils.setOnClickListenerWithNullCheck(linearLayoutGraphButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putBoolean("SHOW_GALLERY_FRAGMENT", true);
                        QuickLinkFactory.startActivity(activity, QuickLinkFactory.IntentActionTracking, "", b);
                    }
                });

                Utils.setOnClickListenerWithNullCheck(buttonTakePhoto, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionTakePhoto(v);
                    }
                });
            }
        }
        // Builds the multi-live-tracking key once per view reset. It registers this activity for
        // tracking and user-data events (onDestroy unregisters them) and then adds a row for each
        // user already tracked.
        if (mGroupMLTKey == null) {
            mGroupMLTKey = findViewById(R.id.GroupMLTKey);
            mGroupMLTKeyExpanded = findViewById(R.id.GroupMLTKeyExpanded);
            mGroupMLTKeyCollapsed = findViewById(R.id.GroupMLTKeyCollapsed);
            mTLMLTKey = (TableLayout) findViewById(R.id.tl_key);
            ScarpedApp.getInstance().registerMultiLiveTrackingListener(this);
            ScarpedApp.getInstance().registerUsersRetrievedListener(this);

            if (mGroupMLTKey != null) {
                mGroupMLTKeyExpanded.setVisibility(View.GONE);
                mGroupMLTKeyCollapsed.setVisibility(mGroupMLTKeyExpanded.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                mGroupMLTKey.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        toggleGroupMLTKeyExpansion();
                    }
                });
            }

            TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
            MLTIDArray mltTrackIds = trackManagerAPI.getMultiLiveTrackingTrackIds();
			// The TreeMap is keyed by user index, so iterating it adds the rows in ascending index
			// order. For example, users with indices 2, 0 and 1 produce rows for 0, 1 and 2.
			TreeMap<Long, Long> userId2Index = new TreeMap<Long, Long>();
            for (int i = 0; i < mltTrackIds.size(); ++i) {
                long uid = mltTrackIds.get(i).getUid();
                userId2Index.put(trackManagerAPI.getMultiLiveTrackingUserIndex(uid), uid);
            }
            for (Map.Entry<Long, Long> uid2Index : userId2Index.entrySet()) {
                onMultiLiveTrackingUserAdded(uid2Index.getValue());
            }
        }

        if (drawerIndicator == null) {
            drawerIndicator = findViewById(R.id.drawerIndicator);
            if (drawerIndicator != null) {
                if (!Config.DRAWER_ENABLED) {
                    drawerIndicator.setVisibility(View.GONE);
                }
            }
        }

        // Moves the drawer indicator so it stays above the stats panel or key panel. The target
        // bottom is the panel's top minus a margin (5 dp, or 10 dp when the panel is hidden and
        // the parent's bottom is used instead), converted from screen to layout coordinates
        // through yDoghandle. The key panel is tried only when the stats panel gives an empty
        // rect. The bottom seen on first layout is kept as a limit: the indicator moves up only
        // when that bottom would overlap the target, and otherwise goes back to it.
        if (drawerIndicator != null && (mGroupTrackStats != null || mGroupMLTKey != null)) {
            final ViewTreeObserver.OnGlobalLayoutListener queueFakeToolbarUpdate = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int h = drawerIndicator.getBottom() - drawerIndicator.getTop();
                    int px = (int) CommonUtils.convertDpToPixel(5);
                    Rect trect = new Rect();
                    drawerIndicator.getGlobalVisibleRect(trect);
                    Rect paddingRect = new Rect();
                    if (mGroupTrackStats != null) {
                        mGroupTrackStats.getGlobalVisibleRect(paddingRect);
                        if (paddingRect.isEmpty() || mGroupTrackStats.getVisibility() != View.VISIBLE) {
                            ((View) drawerIndicator.getParent()).getGlobalVisibleRect(paddingRect);
                            paddingRect.top = paddingRect.bottom;
                            px = (int) CommonUtils.convertDpToPixel(10);
                        }
                    }
                    if (paddingRect.top == paddingRect.bottom) {
                        if (mGroupMLTKey != null) {
                            mGroupMLTKey.getGlobalVisibleRect(paddingRect);
                            if (paddingRect.isEmpty() || mGroupMLTKey.getVisibility() != View.VISIBLE) {
                                ((View) drawerIndicator.getParent()).getGlobalVisibleRect(paddingRect);
                                paddingRect.top = paddingRect.bottom;
                                px = (int) CommonUtils.convertDpToPixel(10);
                            }
                        }
                    }
                    int yDoghandle = trect.top - drawerIndicator.getTop();
                    if (drawerIndicatorBottomInitial == null) {
                        drawerIndicatorBottomInitial = drawerIndicator.getBottom();
                    }
                    // Example: panel top 1200 on screen, margin 15 px, offset 100 gives a target
                    // bottom of 1085. An initial bottom of 1150 is larger, so the indicator gets
                    // bottom 1085 and top 1085 minus its height.
                    if (drawerIndicatorBottomInitial > ((paddingRect.top - px - yDoghandle))) {
                        drawerIndicator.setBottom(paddingRect.top - px - yDoghandle);
                        drawerIndicator.setTop(paddingRect.top - px - h - yDoghandle);
                    } else {
                        drawerIndicator.setBottom(drawerIndicatorBottomInitial);
                        drawerIndicator.setTop(drawerIndicatorBottomInitial - h);
                    }
                }
            };
            // The listener is attached to each panel's tree observer, except when a Config flag is
            // set and this is the root view.
            if (!Config.HACKY_BERCHTESGADEN_STUFF || !(this instanceof RMRootView)) {
                if (mGroupTrackStats != null) {
                    mGroupTrackStats.getViewTreeObserver().addOnGlobalLayoutListener(queueFakeToolbarUpdate);
                }
                if (mGroupMLTKey != null) {
                    mGroupMLTKey.getViewTreeObserver().addOnGlobalLayoutListener(queueFakeToolbarUpdate);
                }
            }
        }
        if (mGroupInfos == null) {
            mGroupInfos = findViewById(R.id.InfosGroup);
            if (mGroupInfos != null) {
                mGroupInfos.setVisibility(View.VISIBLE);
            }
        }

        if (drawerLayout == null) {
            // fillDrawer must return a layout, because its children are scanned immediately. The
            // first child with the drawer id and a horizontal gravity sets drawer_gravity.
            drawerLayout = QuickLinkFactory.fillDrawer(this, drawerIndicator);

            for (int idx = 0; idx < drawerLayout.getChildCount(); ++idx) {
                View child = drawerLayout.getChildAt(idx);
                if (child.getId() == R.id.drawer) {
                    int gravity = ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity;
                    if (gravity == Gravity.START || gravity == Gravity.END
                            || gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
                        drawer_gravity = gravity;
                        // The drawer counts as right-sided for RIGHT, for END in a left-to-right
                        // layout, or for START in a right-to-left layout.
                        if (gravity == Gravity.RIGHT
                                || (Config.LayoutDirectionLTR && gravity == Gravity.END)
                                || (!Config.LayoutDirectionLTR && gravity == Gravity.START)) {
                            drawer_is_right = true;
                        }
                        break;
                    }
                }
            }
            // Registering this activity as drawer listener feeds onDrawerSlide, onDrawerOpened and
            // onDrawerClosed. The layout listener reapplies the indicator offset after each layout
            // pass.
            drawerLayout.addDrawerListener(this);
            drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateToDrawerDistance();
                }
            });
        }
        if (drawer == null) {
            drawer = findViewById(R.id.drawer);
            // The drawer width becomes a percentage of the layout width on every layout, for
            // example 1080 * 80 / 100 = 864 px. This relies on drawerLayout having been set in the
            // block above.
            if (Config.DRAWER_WIDTH_PERCENTAGE >= 0.f && drawer != null) {
                drawerLayout.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                ViewGroup.LayoutParams params = drawer.getLayoutParams();
                                params.width = (int) (drawerLayout.getWidth() * Config.DRAWER_WIDTH_PERCENTAGE / 100);
                                drawer.setLayoutParams(params);
                            }

                        });
            }
        }
        if (drawerLogo == null) {
            drawerLogo = (ImageView) findViewById(R.id.drawer_logo);
            if (drawerLogo != null) {
                if (!getResources().getBoolean(R.bool.show_logo_in_navigation_drawer)) {
                    drawerLogo.setVisibility(View.GONE);
                }
            }
        }
        if (mGrpActionItems == null) {
            mGrpActionItems = (ViewGroup) findViewById(R.id.grpActionItems);
            fillGrpActionItems();
            // When an action-item strip exists it replaces the toolbar, which is hidden.
            if (toolbar != null && mGrpActionItems != null) {
                toolbar.setVisibility(View.GONE);
            }
        }
        if (mTvSearchDisclaimer == null) {
            mTvSearchDisclaimer = findViewById(R.id.tvSearchDisclaimer);
            // The search disclaimer is only shown when the POI searcher is enabled.
            if (mTvSearchDisclaimer != null && !Config.USE_POI_SEARCHER) {
                mTvSearchDisclaimer.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Turns the options menu into strip views, one per menu item. It runs only while the strip is
     * empty and the menu has items, so whichever of initViews and onCreateOptionsMenu comes second
     * fills it. The icon base name comes from the quick-link menu entry whose link type equals the
     * item's resource entry name; when several match, the last one wins. Each view is tagged with
     * the item id and routes its taps through onMenuItemClick.
     */
    protected void fillGrpActionItems() {
        if (mGrpActionItems != null && mGrpActionItems.getChildCount() == 0 && mOptionsMenu != null && mOptionsMenu.size() > 0) {
            String strLinkType = getIntent().getStringExtra("LINK_TYPE");
            MenuListing menuListing = ScarpedApp.getInstance().getScarpedApp().getMenuStructureAPI().getQuickLinkMenu(strLinkType);
            for (int i = 0; i < mOptionsMenu.size(); ++i) {
                MenuItem item = mOptionsMenu.getItem(i);
                String strMenuName = getResources().getResourceEntryName(item.getItemId());
                String iconBaseName = null;
                for (int j = 0; j < menuListing.getMenuEntryCount(); j++) {
                    if (menuListing.getMenuEntry(j).getLinkType().equals(strMenuName)) {
                        iconBaseName = menuListing.getMenuEntry(j).getIconBaseName();
                    }
                }
                View v = Utils.createClassTabView(this, strMenuName, CommonUtils.translateString(strMenuName), mActionItemViewRes, iconBaseName);
                v.setTag(item.getItemId());
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onMenuItemClick(item);
                    }
                });
                mGrpActionItems.addView(v);

                // Kept so drawer open and close events and the lock state can be shown on this
                // view.
                if (item.getItemId() == R.id.toggle_drawer) {
                    mActionitemToggleDrawer = v;
                }
            }
            // New views need their visibility and selection set, which normally happens on resume.
            updateActionItemVisibilities();
        }
    }

    protected void toggleGroupTrackStatsExpansion() {
        if (mGroupTrackStats != null) {
            // The collapsed part is flipped first, and the expanded part is derived from its new
            // state, so exactly one of the two is visible.
            mGroupTrackStatsCollapsed
                    .setVisibility(mGroupTrackStatsCollapsed.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mGroupTrackStatsExpanded
                    .setVisibility(mGroupTrackStatsCollapsed.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (mGroupInfos != null) {
                mGroupInfos.setVisibility(mGroupTrackStatsExpanded.getVisibility() == View.VISIBLE ? View.GONE : View.GONE);
            }
        }
    }

    /**
     * Show and hide both act on the panel and its expanded part; missing views are skipped.
     */
    public void actionShowGroupTrackStats(View v) {
        Utils.setVisibilityWithNullCheck(mGroupTrackStats, View.VISIBLE);
        Utils.setVisibilityWithNullCheck(mGroupTrackStatsExpanded, View.VISIBLE);
    }

    public void actionHideGroupTrackStats(View v) {
        Utils.setVisibilityWithNullCheck(mGroupTrackStats, View.GONE);
        Utils.setVisibilityWithNullCheck(mGroupTrackStatsExpanded, View.GONE);
    }

    public void actionTakePhoto(View view) {
        // The track-photo request code tells onActivityResult and the permission callback which
        // capture this was.
        QuickLinkFactory.dispatchTakePhotoIntent(this, PreferenceKeys.REQUEST_TAKE_TRACK_PHOTO);
    }

    /**
     * Same flip as the track-stats panel. The info group is hidden while the key is expanded and
     * shown again when it is collapsed.
     */
    protected void toggleGroupMLTKeyExpansion() {
        if (mGroupMLTKey != null) {
            mGroupMLTKeyCollapsed
                    .setVisibility(mGroupMLTKeyCollapsed.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            mGroupMLTKeyExpanded
                    .setVisibility(mGroupMLTKeyCollapsed.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (mGroupInfos != null) {
                mGroupInfos.setVisibility(mGroupMLTKeyExpanded.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
    }

    // overwritten to support externals
    @Override
    public void setContentView(int layoutResID) {
        // Without a handling extension, the layout goes into content_frame when the base container
        // is already installed. Layout 0 or the container itself adds nothing there. Otherwise the
        // base container is installed first and the method calls itself so the second pass finds
        // content_frame. Example: the first call with layout foo finds no content_frame, installs
        // base_container_view, and the recursive call inflates foo at index 0.
        if ((externalBaseActivity == null) || (!externalBaseActivity.setContentView(layoutResID))) {
            contentFrame = findViewById(R.id.content_frame);
            overlayContainer = (RelativeLayout) findViewById(R.id.overlay_frame);
            if (contentFrame instanceof ViewGroup) {
                if (layoutResID != 0 && layoutResID != R.layout.base_container_view) {
                    ViewGroup contentFrame2 = ((ViewGroup) contentFrame);
                    View view = RMLayoutInflater.from(this).inflate(layoutResID, contentFrame2, false);
                    if (mReplacePreviousContentView) {
                        // The previously inserted layout is always at index 0, so it is removed
                        // before the new one takes its place.
                        contentFrame2.removeViewAt(0);
                    }
                    contentFrame2.addView(view, 0);
                    mReplacePreviousContentView = true;
                }
            } else {
                boolean bUseDefaultLayoutContainer = layoutResID == R.layout.base_container_view;
                super.setContentView(layoutResID == 0 || !bUseDefaultLayoutContainer ? R.layout.base_container_view : layoutResID);
                if (!bUseDefaultLayoutContainer) {
                    setContentView(layoutResID);
                }
            }
        }
        // Every cached reference may point into the old hierarchy, so all of them are dropped and
        // looked up again.
        resetViews();
        initViews();
    }

    // overwritten to support externals
    @Override
    public void setContentView(View view) {
        if ((externalBaseActivity == null) || (!externalBaseActivity.setContentView(view))) {
            super.setContentView(view);
            // A view that is not a ViewGroup makes the cast throw; the exception is caught and
            // m_contentView keeps its previous value.
            try {
                m_contentView = (ViewGroup)view;
            } catch (Exception ex) {

            }
        }
        resetViews();
        initViews();
        // Texts and images in the new view are translated and loaded after the cached views are
        // set up.
        CommonUtils.translateTextViewsAndLoadImages(view);
    }

    // overwritten to support externals
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if ((externalBaseActivity == null) || (!externalBaseActivity.setContentView(view, params))) {
            super.setContentView(view, params);
            try {
                m_contentView = (ViewGroup)view;
            } catch (Exception ex) {

            }
        }
        resetViews();
        initViews();
        CommonUtils.translateTextViewsAndLoadImages(view);
    }

    @Override
    protected void onDestroy() {
        // Ends the registrations made in initViews and closes any dialogs still alive before the
        // activity goes away.
        ScarpedApp.getInstance().unregisterMultiLiveTrackingListener(this);
        ScarpedApp.getInstance().unregisterUsersRetrievedListener(this);
        for (WeakReference<Dialog> dialog : mDialogs) {
            Dialog d = dialog.get();
            if (d != null) {
                d.dismiss();
            }
        }
        for (WeakReference<DialogFragment> dialog : mDialogFragments) {
            DialogFragment d = dialog.get();
            if (d != null) {
                d.dismissAllowingStateLoss();
            }
        }
        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.onDestroy())) {
            super.onDestroy();

            // Content cleanup and the collection request happen only on the default path, where
            // super.onDestroy has run.
            Utils.cleanUpRecursive(m_contentView);
            m_contentView = null;
            System.gc();
        }
        // Balances the increaseIsFinishing call made in finish().
        VisibilityManager.decreaseIsFinishing();
    }

    public void updateUI() {
        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.updateUI())) {
            // Map views go fullscreen in landscape. setFlags(0, FLAG_FULLSCREEN) clears that flag
            // again in portrait.
            if (this instanceof RMMapView) {
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
            updateMenuItemUserPosNavigation();
        }
        // The sync animation is refreshed even when an extension handled the rest.
        updateSyncTracksAnimation();
    }

    private void updateVisibilityOfPauseResumeButtons() {
        // Exactly one of the pause and resume buttons is shown, depending on the service's paused
        // state.
        boolean isTrackPaused = RMTrackingService.isPaused();

        Utils.setVisibilityWithNullCheck(linearLayoutPauseButton, isTrackPaused ? View.GONE : View.VISIBLE);
        Utils.setVisibilityWithNullCheck(linearLayoutResumeButton, isTrackPaused ? View.VISIBLE : View.GONE);
    }


    // overwritten to support externals
    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls, such as the extras read in
        // onResume, see the new data.
        if ((externalBaseActivity == null) || (!externalBaseActivity.onNewIntent(intent))) {
            // normal code goes here
            setIntent(intent);
        }
    }

    // overwritten to support externals
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Order of handling: the extension first, then the quick-link handler, then the framework
        // default.
        if ((externalBaseActivity != null) && (externalBaseActivity.onOptionsItemSelected(item))) {
            return true;
        }
        // normal code goes here
        if (!QuickLinkFactory.handleMenuItemClick(this, item)) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // overwritten to support externals
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before any window content is
        // created.
        setTheme(R.style.Theme_AppTheme);
        ScarpedApp.getInstance().getAnalyticsTracker().setScreenName(this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
        // check for externals
        try {
            Class<IBaseActivity> iBaseActivity = IBaseActivity.class;
            // Looks up an optional extension class by name. If it is absent the activity keeps its
            // default behaviour. A class that does not implement IBaseActivity is ignored, and
            // instantiation errors are only logged.
            Class<?> externalBaseActivityClass = Class.forName("de.jalmetix.external.BaseActivity");
            if (iBaseActivity.isAssignableFrom(externalBaseActivityClass)) {
                externalBaseActivity = (IBaseActivity) externalBaseActivityClass.newInstance();
                externalBaseActivity.setSuperActivity(this);
            }
        } catch (ClassNotFoundException e) {
            // no external class found
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if ((externalBaseActivity == null) || (!externalBaseActivity.onCreate(savedInstanceState))) {
            // normal code goes here
            int rotation = 0;
            // An ACCELEROMETER_ROTATION value of 1 means the user enabled auto-rotate; a missing
            // setting counts as off.
            try {
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    rotation = 1;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
            // Orientation rules: useDefaultOrientation leaves it untouched. Otherwise it follows
            // the sensor when auto-rotate is on and is fixed when it is off, except that without
            // forceAllowRotation an app that disallows landscape is forced to portrait.
            if (!useDefaultOrientation) {
                if (forceAllowRotation) {
                    setRequestedOrientation(rotation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                } else {
                    if (ScarpedApp.shouldNotSupportLandscapeOrientation()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(rotation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            }

            // The window is shown over the lock screen only when a subclass cleared
            // forceNotOverLockScreen.
            if (!forceNotOverLockScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }

            scarpedApp = ScarpedApp.getInstance();

            // The real initialization runs only after the splash screen was shown, app init
            // completed, the native app object exists and splash progress reached 1.0. Otherwise
            // the splash screen is opened with the current intent.
            if (RMSplashScreen.hasBeenShown()
                    && scarpedApp.initCompleted()
                    && (scarpedApp.getScarpedApp() != null)
                    && !(scarpedApp.getScarpedApp().getSplashScreenAPI().getProgress() < 1.0f)) {
                dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
                shapeDatabaseAPI = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
                trackManagerAPI = scarpedApp.getScarpedApp().getTrackManagerAPI();
                title = "";
                // Title choice: the active region's title when configured and a region is active,
                // otherwise the translated publisher name. For example, with no active region the
                // title is the publisher name.
                if (Config.ACTIVE_REGION_AS_APP_TITLE) {
                    long activeRegion = dynamicRegionsAPI.getActiveRegion();
                    if (activeRegion != DynamicRegionsAPI.getInvalidRegionIndex()) {
                        title = dynamicRegionsAPI.getRegionTitle(activeRegion);
                    }
                }
                if (title.isEmpty()) {
                    title = CommonUtils.translateString("publisher_name");
                }
                initialize(savedInstanceState);
            } else {
                QuickLinkFactory.showSplashscreen(this, getIntent());
            }
        }
    }

    // overwritten to support externals
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if ((externalBaseActivity == null) || (!externalBaseActivity.onWindowFocusChanged(hasFocus))) {
            // normal code goes here
            adjustActionBar();
            super.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Pushes title, subtitle and subsubtitle into the action bar and the custom toolbar views,
     * then picks the navigation icon.
     */
    protected void adjustActionBar() {
        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.adjustActionBar())) {
            // normal code goes here
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setHomeButtonEnabled(true);
                ab.setTitle(title);
                ab.setSubtitle(subtitle);
                if (tvTitle != null) {
                    // The custom title view shows the subtitle, not the title.
                    tvTitle.setText(subtitle);
                }
                if (tvSubtitle != null) {
                    if (subsubtitle != null && !subsubtitle.isEmpty()) {
                        tvSubtitle.setText(subsubtitle);
                        tvSubtitle.setVisibility(View.VISIBLE);
                    } else {
                        tvSubtitle.setVisibility(View.GONE);
                    }
                }
            } else {
                // Without an action bar, the window title combines both parts as "title -
                // subtitle".
                setTitle(title + " - " + subtitle);
            }
            if (toolbar != null) {
                // Icon lookup order for the active region: an image file named after the region in
                // the persistent data folder, scaled to 32 dp; then a drawable named home_icon_
                // plus the region; then a generic home_icon drawable; otherwise no icon. With no
                // active region the icon is left as it is.
                if (Config.SHOW_APP_ICON_IN_ACTIONBAR) {
                    DynamicRegionsAPI regionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
                    long activeRegion = regionsAPI.getActiveRegion();
                    if (activeRegion != DynamicRegionsAPI.getInvalidRegionIndex()) {
                        String regionName = regionsAPI.getName(activeRegion);
                        Bitmap bmp = CommonUtils.getImageLoader()
                                .loadImageSync("file://" + ScarpedApp.getInstance().getPersistentsPath() + "images/home_icon_"
                                        + regionName + ".png");
                        if (bmp != null) {
                            int iconSizePx = Math.round(CommonUtils.convertDpToPixel(32f));
                            toolbar.setNavigationIcon(
                                    new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bmp, iconSizePx, iconSizePx, true)));
                        } else {
                            int nResId = getResources()
                                    .getIdentifier("home_icon_" + regionName, "drawable", getPackageName());
                            if (nResId != 0) {
                                toolbar.setNavigationIcon(nResId);
                            } else {
                                nResId = getResources().getIdentifier("home_icon", "drawable", getPackageName());
                                if (nResId != 0) {
                                    toolbar.setNavigationIcon(nResId);
                                } else {
                                    toolbar.setNavigationIcon(null);
                                }
                            }
                        }
                    }
                } else {
                    toolbar.setNavigationIcon(null);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before anything else so fillGrpActionItems can read it, even when an
        // extension handles the call.
        this.mOptionsMenu = menu;
        boolean result = false;
        if ((externalBaseActivity == null) || (!externalBaseActivity.onCreateOptionsMenu(menu))) {
            super.onCreateOptionsMenu(menu);
            // Dynamic-region screens get no quick-link menu items.
            if (!(this instanceof RMDynamicRegion)) {
                String strLinkType = "";
                if (getIntent() != null && getIntent().getExtras() != null) {
                    // supports external menus
                    strLinkType = getIntent().getStringExtra("LINK_TYPE");
                    if (strLinkType != null) {
                        // The virtual panorama screen reuses the 3D view's menu.
                        if (strLinkType.equals(QuickLinkFactory.IntentActionVirtualPanorama)) {
                            strLinkType = QuickLinkFactory.IntentAction3DView;
                        }
                    }
                }
                // normal code goes here
                result |= QuickLinkFactory.addMenuItems(this, strLinkType, menu);
                for (int i = 0; i < menu.size(); ++i) {
                    MenuItem item = menu.getItem(i);
                    if (item.getIcon() != null) {
                        // Items that have an icon are always placed in the bar instead of the
                        // overflow.
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // always show as action
                    }

                    // References to specific items are kept so they can be updated later without
                    // searching the menu again.
                    if (item.getItemId() == R.id.take_track_photo) {
                        mMenuItemTakePhoto = item;
                    } else if (item.getItemId() == R.id.sort_dropdown) {
                        mMenuItemSort = item;
                    } else if (item.getItemId() == R.id.user_pos_navigation) {
                        mMenuItemUserPos = item;
                    } else if (item.getItemId() == R.id.toggle_drawer) {
                        mMenuItemToggleDrawer = item;
                    }
                }
            }
            updateMenuItemTakePhotoVisibility();
            updateMenuItemUserPosNavigation();
            updateMenuItemToggleDrawer();
            fillGrpActionItems();
        }
        return result;
    }

    /**
     * While locked, the drawer menu item is hidden and the matching strip view is disabled.
     */
    protected void updateMenuItemToggleDrawer() {
        if (mMenuItemToggleDrawer != null) {
            mMenuItemToggleDrawer.setVisible(!locked);
        }
        if (mActionitemToggleDrawer != null) {
            mActionitemToggleDrawer.setEnabled(!locked);
        }
    }

    @Override
    public void updateUiValues(float elapsedSeconds, float currentSpeedKmH, float elapsedMovementSeconds, float distance, float currentSpeed,
                               float currentAvgSpeed, float maxSpeed, float currentAltitude, float ascent, float descent, boolean activePause) {
        {
            // Adding 0.5 before the cast rounds to the nearest second, for example 59.6 s becomes
            // 60.
            long duration = (long) (elapsedSeconds + 0.5f);
            Utils.setTextWithNullCheck(mTVTrackStopWatch, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS(duration));
        }
        {
            long duration = (long) (elapsedMovementSeconds + 0.5f);
            Utils.setTextWithNullCheck(mTVTrackDuration, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS(duration));
        }
        {
            // Distances below 1000 use the metre format; larger ones are divided by 1000 for the
            // kilometre format, for example 2450 becomes 2.45.
            if (distance < 1000) {
                Utils.setTextWithNullCheck(mTVTrackDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInM"), distance));
            } else {
                float fVal = distance / 1000.0f;
                Utils.setTextWithNullCheck(mTVTrackDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), fVal));
            }
        }
        // Speeds are multiplied by 3.6, the factor from metres per second to kilometres per hour,
        // so 5 becomes 18.
        Utils.setTextWithNullCheck(mTVTrackSpeedCur, String.format(CommonUtils.translateString("trackingFormatSpeed"), Float.valueOf(currentSpeed * 3.6f)));
        Utils.setTextWithNullCheck(mTVTrackSpeedMax, String.format(CommonUtils.translateString("trackingFormatSpeed"), Float.valueOf(maxSpeed * 3.6f)));
        Utils.setTextWithNullCheck(mTVTrackSpeedAvg, String.format(CommonUtils.translateString("trackingFormatSpeed"), Float.valueOf(currentAvgSpeed * 3.6f)));
        Utils.setTextWithNullCheck(mTVTrackAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), currentAltitude));
        Utils.setTextWithNullCheck(mTVTrackAscent, String.format(CommonUtils.translateString("trackingFormatAscent"), ascent));
        Utils.setTextWithNullCheck(mTVTrackDescent, String.format(CommonUtils.translateString("trackingFormatDescent"), descent));
    }

    protected void updateMenuItemTakePhotoVisibility() {
        if (mMenuItemTakePhoto != null) {
            // The photo item is visible only while the tracking service is recording.
            mMenuItemTakePhoto.setVisible(RMTrackingService.isRecording());
        }
    }

    /**
     * Returns false when the photo item or the whole menu has not been created yet.
     */
    protected boolean isMenuItemTakePhotoVisible() {
        if (mMenuItemTakePhoto != null) {
            return mMenuItemTakePhoto.isVisible();
        }
        return false;
    }

    protected boolean isAnyMenuItemVisible() {
        if (mOptionsMenu != null) {
            return mOptionsMenu.hasVisibleItems();
        }
        return false;
    }

    // overwritten to support externals
    @Override
    public boolean onSearchRequested() {
        // Search is always reported as handled, either by the extension or by opening the search
        // screen.
        if ((externalBaseActivity != null) && (externalBaseActivity.onSearchRequested())) {
            return true;
        }
        // normal code goes here
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionSearch,
                CommonUtils.translateString("search"));
        return true;
    }

    /**
     * Called from onCreate once the app is ready. setContentView(0) installs the base container
     * with no screen layout, initViews fills the caches, and the shared track id is reset only for
     * the first activity of the process.
     */
    public void initialize(Bundle savedInstanceState) {
        if ((externalBaseActivity == null) || (!externalBaseActivity.initialize(savedInstanceState))) {
            setContentView(0);
        }
        initViews();
        if (!mTrackIdWasSet) {
            RMActivity.mTrackId = TrackManagerAPI.getInvalidTrackId();
            mTrackIdWasSet = true;
        }
    }

    // overwritten to support externals
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Without a handling extension, results that carry extras go to the IabHelper first.
        // Unhandled results then go to a live login dialog and the quick-link handler, and finally
        // to the framework.
        if ((externalBaseActivity == null) || (!externalBaseActivity.onActivityResult(requestCode, resultCode, intent))) {
            Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
            boolean isIABResult = false;
            if (intent != null) {
                if (intent.getExtras() != null) {
                    isIABResult =
                            ScarpedApp.getInstance().getIabHelper() != null && ScarpedApp.getInstance().getIabHelper().handleActivityResult(requestCode, resultCode, intent);
                    if (isIABResult) {
                        Log.d(TAG, "onActivityResult handled by IABUtil.");
                    }
                }
            }

            if (!isIABResult) {
                // forward to the login dialog, if one is shown
                if (mLoginDialogFragment != null) {
                    LoginDialogFragment dialogFragment = mLoginDialogFragment.get();
                    if (dialogFragment != null) {
                        dialogFragment.onActivityResult(requestCode, resultCode, intent);
                    }
                }

                //Any other onActivityResult, not from IABUtil.
                if (!QuickLinkFactory.handleActivityResult(this, requestCode, resultCode, intent)) {
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }
    }


    public void showLoginDialog(boolean appstart) {
        showLoginDialog(appstart, null, null);
    }

    public void showLoginDialog(boolean appstart, Intent onSuccessIntent) {
        showLoginDialog(appstart, onSuccessIntent, null);
    }

    public void showLoginDialog(boolean appstart, final Intent onSuccessIntent, final Runnable onSuccessRunnable) {

        // Logging in needs the network, so when offline only a message is shown.
        if (ScarpedApp.getCurrentNetworkState() == RMNetworkReceiver.STATE.DISCONNECTED) {
            CommonUtils.presentMessage(CommonUtils.translateString("webview_poi_offline_message"), false);
            return;
        }

        // Pro users who have never logged in successfully first see an info dialog, if configured.
        // Its positive button continues to the login.
        if (Config.SHOW_COMMUNITY_LOGIN_INFO
                && !PreferenceKeys.get(PreferenceKeys.SuccessfulLoginPerformed)
                && scarpedApp.isPro()) {
            Builder builder = new Builder(this);
            builder.setMessage(Html.fromHtml(CommonUtils.translateString("CommunityLoginInfoHTML")));
            builder.setPositiveButton(CommonUtils.translateString("ToTheLogIn"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            performShowLoginDialog(appstart, onSuccessIntent, onSuccessRunnable);
                        }
                    });
            builder.show();
        } else {
            performShowLoginDialog(appstart, onSuccessIntent, onSuccessRunnable);
        }
    }

    /**
     * Opens the login screen. With Config.DSS the login page opens in the internal HTML view, and
     * the success intent and runnable are handed over through static fields. Otherwise a
     * LoginDialogFragment is shown and tracked through a weak reference, and at app start it
     * cannot be cancelled.
     */
    protected void performShowLoginDialog(boolean appstart, final Intent onSuccessIntent, final Runnable onSuccessRunnable) {
        if (Config.DSS) {
            ScarpedApp.OnLoginSuccessIntent = onSuccessIntent; //pass it to webview
            ScarpedApp.OnLoginSuccessRunnable = onSuccessRunnable; //pass it to webview
            RMActivity activity = this;
            String htmlViewInternal = QuickLinkFactory.IntentActionHTMLViewInternal;
            String title = "";
            String url = scarpedApp.getScarpedApp().getLoginUrl();
            QuickLinkFactory.startActivity(activity, htmlViewInternal, title, url, null);
        } else {
            LoginDialogFragment df = new LoginDialogFragment();
            mLoginDialogFragment = new WeakReference<LoginDialogFragment>(df);
            df.setOnSuccessIntent(onSuccessIntent);
            df.setAppStartFlag(appstart);
            df.show(getFragmentManager(), "RMActivity");
            // Registers this activity as the dismiss callback, after show has been called.
            df.setOnDismissCallback(this);
            if (appstart) {
                df.setCancelable(false);
            }
        }
    }

    @Override
    protected void onStart() {
        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.onStart())) {
            // normal code goes here
            super.onStart();
        }
    }

    @Override
    protected void onStop() {
        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.onStop())) {
            // normal code goes here
            super.onStop();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        // initViews runs first so every view used below is looked up, including after a reset
        // request made while paused.
        initViews();
        if (mTextTitle != null) {
            mTextTitle.setText(ExternalUtils.getCurrentRegionTitle());
        }
        {
            Resources resources = getResources();
            // The window background is a drawable named after the current region's season
            // identifier, falling back to the default background when no such resource exists.
            int resId = resources.getIdentifier(getPackageName() + ":drawable/app_background_" + ScarpedApp.getCurrentRegionSeasonIdentifier(), null, null);
            if (resId != 0) {
                getWindow().setBackgroundDrawableResource(resId);
            } else {
                getWindow().setBackgroundDrawableResource(R.drawable.app_background);
            }
        }

        // This activity becomes the foreground activity before the prompts and region logic below,
        // which compare against getForegroundActivity.
        VisibilityManager.setForegroundActivity(this);

        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.onResume())) {
            // normal code goes here
            XLContentUtils.updateLoggedinIcon(MenuItemLoggedIn);
            // The subtitle comes from the ACTIVITY_TITLE extra. When it is a translation key with
            // a non-empty translation, the translated text is used.
            if (getIntent() != null && getIntent().getExtras() != null) {
                subtitle = getIntent().getExtras().getString("ACTIVITY_TITLE");
                if (subtitle != null && !subtitle.isEmpty()) {
                    String translation = CommonUtils.translateString(subtitle);
                    if (!translation.isEmpty()) {
                        subtitle = translation;
                    }
                }
                adjustActionBar();
            }
            // unsure about the different time lines, but we do that currently
            super.onPostResume();
            super.onResume();
            // Any drawer that is open is closed half a second after resuming.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawerLayout != null)
                        drawerLayout.closeDrawers();
                }
            }, 500);
            // Same orientation rules as in onCreate, applied again so a changed auto-rotate
            // setting takes effect when returning to the activity.
            int rotation = 0;
            try {
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    rotation = 1;
                }
            } catch (Settings.SettingNotFoundException e) {
            }
            if (!useDefaultOrientation) {
                if (forceAllowRotation) {
                    setRequestedOrientation(rotation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                } else {
                    if (ScarpedApp.shouldNotSupportLandscapeOrientation()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(rotation == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            }

            updateAudioPlayerOverlay();
        }

        if (mGroupTrackStats != null) {
            // While recording, the stats panel is shown unless the intent asks for
            // PHONE_TO_CAMERA_MODE. The service is started in the foreground and then bound, and
            // bound records the request so onPause can undo it.
            boolean isFromPhoneToCamera = getIntent().getBooleanExtra("PHONE_TO_CAMERA_MODE", false);
            if (RMTrackingService.isRecording() && !isFromPhoneToCamera) {
                mGroupTrackStats.setVisibility(View.VISIBLE);

                ContextCompat.startForegroundService(this, new Intent(this, RMTrackingService.class));
                bound = bindService(new Intent(this, RMTrackingService.class), this, Context.BIND_AUTO_CREATE);
            } else {
                mGroupTrackStats.setVisibility(View.GONE);
            }
        }
        if (mGroupMLTKey != null) {
            if (ScarpedApp.isMultiLiveTrackingActive()) {
                mGroupMLTKey.setVisibility(View.VISIBLE);
            } else {
                mGroupMLTKey.setVisibility(View.GONE);
            }
        }
        if (mGroupInfos != null) {
            boolean isFromPhoneToCamera = getIntent().getBooleanExtra("PHONE_TO_CAMERA_MODE", false);
            // Info views give way to tracking: they are hidden while the service is running,
            // except in PHONE_TO_CAMERA_MODE.
            if (RMTrackingService.isRunning() && !isFromPhoneToCamera) {
                mGroupInfos.setVisibility(View.GONE);
            } else {
                mGroupInfos.setVisibility(View.VISIBLE);
            }
        }
        // With no active region the activity locks itself, unless automatic locking is disabled.
        if (!Config.ACTIVITY_NO_AUTOMATIC_LOCK && !ScarpedApp.isAnyRegionActive()) {
            lockActivity();
        } else {
            // Prompt chain: each test returns true when it showed something, so the && operators
            // stop at the first prompt shown and at most one of them appears per resume. Only when
            // none was shown is the request listener registered and the second chain for premium,
            // rating and track upload tried.
            if (
                    !ScarpedApp.testShowTestIsOverDialogIfNotAlreadyShown(this)
                            && !ScarpedApp.showTipsIfNotAlreadyShown(this)
                            && !ScarpedApp.showPrivacyPolicyIfNotAlreadyShown(this)
                            && !showFirstTimeActivityTips()
                            && !ScarpedApp.testPromptForLogin(this)
                    ) {
                scarpedApp.registerRequestCallbackListener(this);

                if (
                        !ScarpedApp.testPromptForPremium(this)
                                && !ScarpedApp.testPromptForUserRating(this)) {
                    ScarpedApp.testPromptForTrackUpload();
                }
            }
            unlockActivity();
        }

        ScarpedApp.getInstance().initializeLocationManager(this);
        // Refreshes the title from the active region, but only when a non-empty title was already
        // set.
        if (Config.ACTIVE_REGION_AS_APP_TITLE && !title.isEmpty()) {
            DynamicRegionsAPI regionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
            long activeRegion = regionsAPI.getActiveRegion();
            if (activeRegion != DynamicRegionsAPI.getInvalidRegionIndex()) {
                title = regionsAPI.getRegionTitle(activeRegion);
            }
            if (title.isEmpty()) {
                title = CommonUtils.translateString("publisher_name");
            }
        }
        updateActionItemVisibilities();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateMenuItemTakePhotoVisibility();
        // Adding track images to the gallery runs on a background thread so it does not block the
        // UI.
        CommonUtils.runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                Utils.addTrackImagesToGallery();
            }
        });
        // A region activation deferred while this activity was in the background runs now, once.
        if (mScheduledRegionActivationIndex != DynamicRegionsAPI.getInvalidRegionIndex()) {
            selectRegion(mScheduledRegionActivationIndex);
            mScheduledRegionActivationIndex = DynamicRegionsAPI.getInvalidRegionIndex();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Counts pending finishes for isActivityFinishing; onDestroy decreases the counter again.
        VisibilityManager.increaseIsFinishing();
    }

    @Override
    protected void onPause() {
        // Clearing the foreground registration first makes later callbacks treat this activity as
        // background.
        VisibilityManager.unsetForegroundActivity(this);
        // overwritten to support externals
        if ((externalBaseActivity == null) || (!externalBaseActivity.onPause())) {
            // normal code goes here
            super.onPause();
        }

        // When connected, updates are unregistered and the service is unbound. The service is also
        // stopped if it no longer runs. When only the bind was requested, unbinding is enough.
        if (connected) {
            service.unregisterForUpdates(this);
            unbindService(this);
            if (!RMTrackingService.isRunning()) {
                stopService(new Intent(this, RMTrackingService.class));
            }
            connected = false;
        } else if (bound) {
            unbindService(this);
        }
        bound = false;

        // Ends the tap and request registrations, so events stop reaching a paused activity.
        ScarpedApp.unregisterGLViewTapListener(this);
        scarpedApp.unregisterRequestCallbackListener(this);
    }

    /**
     * A toolbar tap opens region selection unless the extension handles it.
     */
    public void actionGeneral(View v) {
        if ((externalBaseActivity == null) || (!externalBaseActivity.actionGeneral(v))) {
            actionRegionSelection(v);
        }
    }

    public void actionTrackStats(View v) {
        Bundle b = new Bundle();
        // The flag tells the tracking screen it was opened from the map view.
        b.putBoolean(PreferenceKeys.FromMapView.key, true);

        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTracking, "", b);
    }

    public void actionRegionSelection(View v) {
        RMActivity activity = this;
        String strLinkType = QuickLinkFactory.IntentActionMapDownload;
        String strTitle = "";

        QuickLinkFactory.startActivity(activity, strLinkType, strTitle);
    }

    public void actionMapView(View v) {
        Bundle bundle = new Bundle();

        NavigationAPI tmpNavigationAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();
        DynamicRegionsAPI tmpRegionAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        GeodCoordDouble userPos = tmpNavigationAPI.getVirtualUserPosition();

        UIntArray regionList = tmpRegionAPI.getContainingRegions(new GeodCoordFloat((float) userPos.getLat(), (float) userPos.getLon()));
        // The camera is reset when the user's position lies in no region, or when the first region
        // containing it is not the active one. For example, a user standing in region 7 while
        // region 3 is active causes a reset.
        if (regionList.size() <= 0 || regionList.get(0) != tmpRegionAPI.getActiveRegion()) {
            bundle.putBoolean("RESET_CAMERA_POS", true);
        }

        RMActivity activity = this;
        String strLinkType = QuickLinkFactory.IntentActionMapView;
        String strTitle = "";

        QuickLinkFactory.startActivity(activity, strLinkType, strTitle, bundle);
    }

    /**
     * Tracking control buttons and stats text views, looked up in initViews and cleared by
     * resetViews where applicable; each use checks for null.
     */
    private LinearLayout linearLayoutPauseButton;
    private LinearLayout linearLayoutResumeButton;
    private LinearLayout linearLayoutNumbersButton;
    private LinearLayout linearLayoutGraphButton;
    private LinearLayout linearLayoutStopButton;

    private TextView mTVTrackStopWatch;
    private TextView mTVTrackDuration;
    private TextView mTVTrackDistance;
    private TextView mTVTrackSpeedAvg;
    private TextView mTVTrackSpeedMax;
    private TextView mTVTrackSpeedCur;
    private TextView mTVTrackAscent;
    private TextView mTVTrackDescent;
    private TextView mTVTrackAltitude;
    private TableLayout mTLMLTKey;
    private View mTvSearchDisclaimer;

    /**
     * Only an extension can change the title bar here; without one the call does nothing.
     */
    public void setTitleBarVisibility(int visibility) {
        if (externalBaseActivity != null) {
            externalBaseActivity.setTitleBarVisibility(visibility);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();

        // Either listener interface lets the extension handle the click. An instanceof test on
        // null is false, so the second check is safe without a separate null test.
        if (externalBaseActivity != null && externalBaseActivity instanceof ActionMenuView.OnMenuItemClickListener && ((ActionMenuView.OnMenuItemClickListener) externalBaseActivity).onMenuItemClick(item)
                || externalBaseActivity instanceof PopupMenu.OnMenuItemClickListener && ((PopupMenu.OnMenuItemClickListener) externalBaseActivity).onMenuItemClick(item)) {
            return true;
        }

        if (mRoutingOverlay != null) {
            // Start and end items feed the last picked shape to the routing overlay. They are
            // reported as handled even when no shape was picked.
            if (id == R.id.pickedShapeStart || id == R.id.pickedShapeEnd) {
                if (lastPickedShape != null) {
                    mRoutingOverlay.selectTargetShape(lastPickedShape, id == R.id.pickedShapeEnd);
                }
                return true;
            }
        }

        return QuickLinkFactory.handleMenuItemClick(this, item);
    }

    @Override
    public void pickedShape(BigInteger shapeId, float x, float y) {
        // Only the id is stored; the tap coordinates are not used.
        lastPickedShape = shapeId;
    }

    /**
     * Registers a dialog for dismissal on destroy. AlertDialogs also get 15 dip button text when
     * shown, and this replaces any show listener set on them earlier.
     */
    public void addDialog(WeakReference<Dialog> dialog) {
        final Dialog d = dialog.get();
        if (d != null && d instanceof AlertDialog) {
            final AlertDialog alert = (AlertDialog) d;
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                    }
                    Button negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (negativeButton != null) {
                        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                    }
                    Button neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (neutralButton != null) {
                        neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                    }
                }

            });
        }

        mDialogs.add(dialog);
    }

    public void addDialogFragment(WeakReference<DialogFragment> dialog) {
        mDialogFragments.add(dialog);
    }

    /**
     * Opens or closes the drawer on its own side; with no drawer found it does nothing.
     */
    public void actionDrawerIndicator(View v) {
        if ((externalBaseActivity == null) || (!externalBaseActivity.actionDrawerIndicator(v))) {
            if (drawer_gravity != Gravity.NO_GRAVITY) {
                if (drawerLayout.isDrawerOpen(drawer_gravity)) {
                    drawerLayout.closeDrawer(drawer_gravity);
                } else {
                    drawerLayout.openDrawer(drawer_gravity);
                }
            }
        }
    }

    public void actionOpenMainMenu(View v) {
        // Opening the main menu from the main menu itself is skipped.
        if (this instanceof RMMainMenu) {
            // do nothing
        } else {
            QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionMainMenu, CommonUtils.translateString("root_view_title"));
        }
    }

    public void actionOpenLogin(View v) {
        // The login screen subclass does not start another copy of itself.
        if (this instanceof RMSkiAmadeLogin) {
            // do nothing
        } else {
            QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionLoginActivity,
                    CommonUtils.translateString("ActivityMySkiAmade"));
        }
    }

    public void actionOpenSettings(View v) {
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionOptions, CommonUtils.translateString("common_prefs"));
    }

    /**
     * The overlay is cleared and built again for the current number of audio players; without an
     * overlay container nothing changes.
     */
    public void updateAudioPlayerOverlay() {
        if (overlayContainer != null) {
            if (audioPlayerOverlay != null) {
                audioPlayerOverlay.clear();
            }
            if (ScarpedApp.getAudioPlayerCount() > 0) {
                audioPlayerOverlay = new AudioPlayerOverlay(overlayContainer);
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is the service's local binder, so the service object is used directly in this
        // process.
        this.service = ((RMTrackingService.LocalBinder) service).getTrackingService();
        this.service.registerForUpdates(this);

        connected = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
    }

    // needed in RMActivity because listeners are registered on RMTrackingService
    @Override
    public void goToDetailActivity(int arg0) {

    }

    /**
     * Tap and long-tap callbacks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void onLongTap(float pX, float pY) {

    }

    @Override
    public void onLongTap(int pX, int pY) {

    }

    @Override
    public void onTap(float pX, float pY) {

    }

    @Override
    public void onTap(int pX, int pY) {

    }

    /**
     * permissions and grantResults are parallel arrays. For each granted permission, the action
     * that asked for it is resumed, chosen by request code. Fine location also writes the request
     * code into the intent under PERMISSION_GRANTED so later code can see which request succeeded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //must check requestCode as well to perform action only if required input was clicked in dialog, NOT after pausing app
                    getIntent().putExtra(PreferenceKeys.PERMISSION_GRANTED, requestCode);
                    // The static location runnable runs only for its own request code.
                    if (requestCode == PreferenceKeys.LOCATION_PERMISSION_REQUIRED_BY_MARKETING_CLOUD_SDK && marketinCloudSDKOnLocationPermissionGranted != null) {
                        marketinCloudSDKOnLocationPermissionGranted.run();
                    }
                } else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Storage grants resume the waiting action: take a photo, pick an image, open
                    // GPX import, or add track images to the gallery.
                    if (requestCode == PreferenceKeys.REQUEST_TAKE_TRACK_PHOTO || requestCode == PreferenceKeys.REQUEST_TAKE_PHOTO) {
                        QuickLinkFactory.dispatchTakePhotoIntent(this, requestCode);
                    } else if (requestCode == PreferenceKeys.REQUEST_PICK_IMAGE) {
                        QuickLinkFactory.dispatchPickPictureIntent(this);
                    } else if (requestCode == PreferenceKeys.STORAGE_PERMISSION_REQUIRED_TO_IMPORT_GPX) {
                        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionGPXImport, "GPX-Import", "", null);
                    } else if (requestCode == PreferenceKeys.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
                        if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                                Utils.addTrackImagesToGallery();
                            }
                        }
                    }
                }
            } else {
                // permission denied and no rationale to show: offer the app settings
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    // One request code skips the settings dialog.
                    if(requestCode == PreferenceKeys.PERMISSIONS_REQUESTED_FOR_DJI_SDK) return;
                    final int finalRequestCode = requestCode;
                    RMActivity activity = this;
                    Builder alert = new Builder(activity);
                    alert.setMessage(CommonUtils.translateString(scarpedApp.getPermissionRequestMessage(permissions[i])));
                    String buttonText = CommonUtils.translateString("Settings");
                    final String thisPackage = getPackageName();
                    alert.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", thisPackage, null);
                            intent.setData(uri);
                            // The settings screen is started with the original request code so the
                            // result can be matched.
                            startActivityForResult(intent, finalRequestCode);
                            if (activity != null) {
                                // The track details screen is marked so it can react when the user
                                // comes back after granting location for tracking.
                                if (activity instanceof RMTrackDetailsV2) {
                                    if (finalRequestCode == PreferenceKeys.LOCATION_PERMISSION_REQUIRED_TO_START_TRACKING) {
                                        ((RMTrackDetailsV2) activity).mUserHasJustGrantedLocationPermission = true;
                                    }
                                }
                            }

                        }
                    });

                    alert.setNegativeButton(CommonUtils.translateString("Cancel"), null);
                    alert.show();
                }
            }
        }
    }

    /**
     * The icon reflects whether navigation currently follows the user.
     */
    public void updateMenuItemUserPosNavigation() {
        if (mMenuItemUserPos != null) {
            NavigationAPI tmpNavigationAPI = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI();
            boolean bFollowingNav = tmpNavigationAPI.getCurrentNavigationMode() == NavigationAPI.NavigationMode.FollowUserNavigation ? true : false;
            mMenuItemUserPos.setIcon(bFollowingNav ? R.drawable.quicklink_position_active : R.drawable.quicklink_position);
        }
    }

    /**
     * Acts only when the state changes; the assignment inside the condition stores the new value.
     * Unlocking frees the drawer and shows the indicator, locking closes the drawer and hides the
     * indicator. The toggle item is updated in every case.
     */
    public void lockActivity(boolean newValue) {
        if (newValue != locked) {
            if (!(locked = newValue)) {
                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                if (drawerIndicator != null) {
                    drawerIndicator.setVisibility(View.VISIBLE);
                }
            } else {
                if (drawerLayout != null) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                if (drawerIndicator != null) {
                    drawerIndicator.setVisibility(View.GONE);
                }
            }
        }
        updateMenuItemToggleDrawer();
    }

    public void lockActivity() {
        lockActivity(true);
    }

    public void unlockActivity() {
        lockActivity(false);
    }

    public void toggleDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(drawer_gravity)) {
                // Toggles the drawer with animation on the side found in initViews.
                drawerLayout.closeDrawer(drawer_gravity, true);
            } else {
                drawerLayout.openDrawer(drawer_gravity, true);
            }
        }
    }

    void selectRegion(long region) {
        selectRegion(region, false, null);
    }

    /**
     * Regions that cannot be activated are ignored. The foreground activity activates the region
     * at once in an ActivateRegionTask; other activities store it for onPostResume, and a later
     * call replaces an earlier stored region.
     */
    public void selectRegion(long region, boolean boolNavigateToMap, TaskCompletionDelegate callback) {
        if (scarpedApp.isRegionActivateable(region)) {
            if (this.equals(RMActivity.getForegroundActivity())) {
                new ScarpedApp.ActivateRegionTask(region, this, null, callback, boolNavigateToMap).execute();
            } else {
                mScheduledRegionActivationIndex = region;
            }
        }
    }

    private void startSyncAnimation() {
        // The pivot is half the icon width on both axes, which is the centre of a square icon. One
        // turn takes 5000 ms and repeats forever.
        RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, mIvButtonSync.getWidth() / 2.0f, mIvButtonSync.getWidth() / 2.0f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(5000);

        // Start animating the image
        mIvButtonSync.startAnimation(anim);
    }

    protected void updateSyncTracksAnimation() {
        boolean running;
        // A boolean intent extra chooses which sync-running flag is read.
        if (getIntent().getBooleanExtra("KOMOOT", false)) {
            running = KomootUtils.isToursListUpdateRunning();
        } else {
            running = XLContentUtils.syncTracksRunning();
        }

        if (mIvButtonSync != null) {
            if (running) {
                if (mIvButtonSync.getWidth() <= 0) {
                    // The icon has no width yet, so the rotation would have a radius of 0;
                    // start the animation once the layout has given the icon a width.
                    mIvButtonSync.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mIvButtonSync.getWidth() > 0) {
                                startSyncAnimation();
                                mIvButtonSync.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    });
                } else {
                    startSyncAnimation();
                }
            } else {
                // Clearing the animation stops the rotation when no sync is running.
                mIvButtonSync.setAnimation(null);
            }
        }
        if (mVButtonSync != null) {
            // The sync button's selected state mirrors whether a sync is running.
            mVButtonSync.setSelected(running);
        }
    }

    /**
     * Shows the first-visit tip pages for this screen's link type, unless the DontShowTips extra
     * is set. The map view uses the 3D view's tips, except in routing mode. Tips appear only when
     * pages exist and they were not marked as shown. With the checkbox option the dialog receives
     * the preference key and records the choice itself; otherwise the link type is marked as shown
     * right after the dialog is shown. Every path returns false, so the onResume prompt chain
     * continues past this call.
     */
    protected boolean showFirstTimeActivityTips() {
        String activityLinkType = getIntent().getStringExtra("LINK_TYPE");

        if (getIntent().getBooleanExtra(PreferenceKeys.DontShowTips.key, false)) {
            return false;
        }

        if (QuickLinkFactory.IntentActionMapView.equals(activityLinkType)) {
            if (getIntent().getBooleanExtra(PreferenceKeys.MapViewRoutingMode.key, false)) {
                return false;
            }
            activityLinkType = QuickLinkFactory.IntentAction3DView;
        }

        if (activityLinkType != null &&
                !PreferenceKeys.get(PreferenceKeys.TipsForLinkTypeAlreadyShown, activityLinkType) &&
                ScarpedApp.getNumberOfPages("linktype_" + activityLinkType) > 0) {
            if (ScarpedApp.showHTMLsDialog(this, "linktype_" + activityLinkType, false, true, Config.SHOW_DONT_SHOW_AGAIN_CHECKBOX_FOR_TIPS ? PreferenceKeys.TipsForLinkTypeAlreadyShown.key + "_" + activityLinkType : null)) {
                if (!Config.SHOW_DONT_SHOW_AGAIN_CHECKBOX_FOR_TIPS) {
                    PreferenceKeys.put(PreferenceKeys.TipsForLinkTypeAlreadyShown, activityLinkType, true);
                }
            }
        }
        return false;
    }

    public void onLayersClose() {
        // Closing a panel goes through the same toggle as tapping its action item, so a selected
        // item is deselected.
        selectActionItem(R.id.map_pois);
    }

    public void onCoordinatesInputClose() {
        selectActionItem(R.id.coordinates_input);
    }

    public boolean getTipsAllowed() {
        return mAllowTips;
    }

    public void setTipsAllowed(boolean allow) {
        mAllowTips = allow;
    }

    @Override
    public void onLoggedInResult(LoggedInState loggedinState) {
        // Only the not-logged-in state leads to another login prompt.
        if (LoggedInState.NotLoggedIn.equals(loggedinState)) {
            ScarpedApp.testPromptForLogin(this);
        }
    }

    /**
     * Makes the dialog fill the screen with a transparent background. On Lollipop and later it
     * also colours the status bar, which needs the system-bar drawing flag.
     */
    protected static void setDialogWindowMatchParent(Activity activity, AppCompatDialog dialog) {
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                dialog.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * The isShowing test runs now, but show and dismiss are posted to the calling thread's looper
     * and so run on a later pass of its message loop.
     */
    protected static void showDialog(final AppCompatDialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * Dismissing is posted the same way as showing, so it is ordered after any show posted
     * earlier.
     */
    protected static void dismissDialog(final AppCompatDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void showPendingDialog() {
        // no implementation in main app
    }

    @Override
    public void hidePendingDialog(boolean automaticCall) {
        // no implementation in main app
    }

    @Override
    public void gotoListActivity() {
        // no implementation in main app
    }

    /**
     * Placeholder dialog with only an OK button that closes it.
     */
    public void actionComingSoon(View view) {
        Builder alert = new Builder(this);
        alert.setTitle(CommonUtils.translateString("ComingSoon"));
        alert.setPositiveButton(CommonUtils.translateString("Ok"), null); // Do nothing on click
        alert.show();
    }

    public void actionEmergencyCall(View view) {
        Builder alert = new Builder(thisActivity);
        alert.setTitle(CommonUtils.translateString("emergency_call_title"));
        alert.setMessage(CommonUtils.translateString("emergency_call_confirmation_message"));
        alert.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // ACTION_DIAL opens the dialer with the number filled in; the user still has to
                // place the call.
                Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:140"));
                thisActivity.startActivity(callIntent);
            }
        });
        alert.setNegativeButton(CommonUtils.translateString("Cancel"), null); // Do nothing on click
        alert.show();

    }

    /**
     * True only when the shared track id is valid and matches the track the service is recording.
     */
    public static boolean isCurrentlyTracking() {
        return mTrackId != TrackManagerAPI.getInvalidTrackId() && mTrackId == RMTrackingService.getCurrentTrackingTrackId();
    }

    @Override
    public void onDismiss(Object callbackParameters, boolean accepted) {
    }

}
