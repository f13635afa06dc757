/*
 * Hosts the track-list screen. Tracks are grouped by origin group into a static map, and the
 * current group's map is handed to an RMMyTracks fragment through the static getTrackIds(). The
 * intent picks one of three modes: normal lists synced through XLContentUtils, the KOMOOT extra
 * where selected tours are downloaded, and GPX import, where files under Downloads are imported on
 * a thread pool as temporary tracks and kept only on confirmation. onResume picks the data source
 * and registers listeners, and onPause undoes both. Sync, download and removal callbacks rebuild
 * the map or reload the list, then call updateUI, which rebuilds the tabs and the sync controls.
 * Sort order and activity-filter flags also live here, and the list fragment reads them.
 */
package de.jalmetix.tracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import de.jalmetix.interfaces.IKomootServerRequestsCallback;
import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.interfaces.IRequestCallbackListener;
import de.jalmetix.main.ActivityFiltersFragment;
import de.jalmetix.main.ListSettingsFragment;
import de.jalmetix.main.LoadTourFragment;
import de.jalmetix.main.RMActivityWithTabLayout;
import de.jalmetix.main.RMTooltipFragment;
import de.jalmetix.main.ToolTipPosition;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ActionResponse;
import de.jalmetix.scarpedAPI.ActionResult;
import de.jalmetix.scarpedAPI.GetSharesResponse;
import de.jalmetix.scarpedAPI.GroupActionResponse;
import de.jalmetix.scarpedAPI.GroupsActionResponse;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.KomootServerRequests.ResultBase;
import de.jalmetix.scarpedAPI.LoggedInState;
import de.jalmetix.scarpedAPI.LoginResult;
import de.jalmetix.scarpedAPI.RegistrationResult;
import de.jalmetix.scarpedAPI.ResetResult;
import de.jalmetix.scarpedAPI.ShareActionResponse;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIDActionResponse;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.UpdateShareActionResponse;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.KomootOAuth;
import de.jalmetix.utils.KomootUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SkiAmadeUtils;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.XLContentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static de.jalmetix.utils.CommonUtils.translateString;

public class RMMyTracksHost extends RMActivityWithTabLayout implements TabHost.OnTabChangeListener, XLContentUtils.ISyncTracksProgressCallback, IRequestCallbackListener, IKomootServerRequestsCallback {
    /**
     * Static set of track ids the user has marked. ActionSyncTracks persists or downloads the
     * matching tracks and removes the handled or stale ids, and a successful requested download
     * also removes its id. Being static, the selection outlives any single instance of the screen.
     */
    public static final HashSet<Integer> selectedTours = new HashSet<Integer>();
    private static final String TAG = RMMyTracksHost.class.getName();
    /**
     * Maps an origin-group tag to that group's tracks keyed by track id. It is swapped for a whole
     * new map by onResume, the callbacks and the reload runnable rather than edited in place, and
     * the readers in this class lock Utils.trackListsMutex.
     */
    private static Map<String, HashMap<Integer, RMTrackLog>> groupedTrackLists = new HashMap<String, HashMap<Integer, RMTrackLog>>();

    /* use de.jalmetix.utils.Utils.getOriginGroupString to get the readable string of a tab name */
    public static String currentTab = "";
    /**
     * Share ids whose invite dialog was already shown, so that presentNextOpenInvite shows each
     * invite at most once while this class stays loaded.
     */
    private static HashSet<BigInteger> presentedInvites = new HashSet<BigInteger>();
    /**
     * Four worker threads for GPX file imports. onPause shuts the pool down and onResume creates a
     * fresh one before scanning, so importGPXFiles submits to the new pool in import mode.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(4);
    /**
     * Ids for which the sync button requested a full tour download. onCompleteTourDownload uses
     * membership to choose between persisting the track and opening its details, and a non-empty
     * set keeps the progress indicator visible in updateUI.
     */
    private final HashSet<Integer> downloadingTours = new HashSet<>();
    private View vgSyncTracks;
    private TextView tvName;
    /**
     * Set when a sync or list update fails. updateUI shows the failure message once and clears it
     * again, and onResume also clears it.
     */
    private boolean lastSyncFailed = false;
    private TextView mTvMessageNoTracks;
    private TextView mTvRecordFirstTrack;
    private TextView mTvSeasonButton;
    private ImageView ivPhoto;
    private CheckBox mCheckBoxAutomaticUpload;
    private TextView mTvNewTrack;
    private Button btnSyncTracks;
    private ProgressBar progressSyncTracks;
    private TextView syncTracksFailedText;
    private FragmentTabHost tabHost;
    private ViewGroup vgTabButtons;
    /**
     * The single list fragment used in tab-button mode, created on the first handleTabClick. It
     * stays null with native tabs, where getCurrentFragment looks the fragment up by tab tag
     * instead.
     */
    private RMMyTracks fragment;
    /**
     * Kept so that a repeated sync tap while logged out dismisses the earlier login prompt before
     * showing a new one.
     */
    private AlertDialog notLoggedInAlert;
    private TextView mTvMessage;
    /**
     * Tags of the real tabs added to tabHost. The DUMMY_TAB placeholder at index 0 is not
     * included, so a tag's tab index equals the set size right after it is added.
     */
    private HashSet<String> presentTabs = new HashSet<String>();
    private View mVButtonSettings;
    private TrackManagerAPI trackManagerAPI;
    /**
     * True while the intent's LINK_TYPE asks for GPX import. It is reset to false once
     * ActionSyncTracks persists at least one imported track.
     */
    private boolean mGpxImport = false;
    /**
     * List of activity types. mIsActivityChecked below holds one visibility flag per index of this
     * list.
     */
    private StringArray mAvailableActivities;
    private boolean[] mIsActivityChecked;
    /**
     * Posted to the UI handler by import workers. Each post first removes any pending copy, so a
     * burst of imported tracks leads to one list reload rather than one per track.
     */
    private Runnable mReloadListRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-reads only the imported group, so that newly imported temporary tracks become
            // part of the shown list.
            groupedTrackLists = Utils.getOriginGroupTrackList(TrackManagerAPI.getOriginGroupImported(), true);
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof RMMyTracks) {
                ((RMMyTracks) currentFragment).LoadList();
            }
        }
    };
    /** Defines which type of sorting there is currently. */
    private SortExpression currentSortExpression = SortExpression.byDate;
    /** Defines if the order is ascending or descending. */
    private boolean currentSortAscending = true;

    @Override
    public void onToursListUpdated(ResultBase result, ArrayList<Integer> erroneousTours) {
        // Any status code of 400 or above counts as a failure. The list is still rebuilt from the
        // KOMOOT origin group, and the error shows once on the next updateUI. The erroneousTours
        // argument is not used.
        if (result.getCode() >= 400) {
            lastSyncFailed = true;
        }

        groupedTrackLists = Utils.getOriginGroupTrackList(TrackManagerAPI.getOriginGroupKomoot(), false);
        updateUI();
    }

    @Override
    public void onCompleteTourDownload(ResultBase result, int tourId) {
        // A result is an error when it has an error message or error string, or a code of 400 or
        // above. Only errors with a code below 400 show their message, so a 404, for example,
        // passes silently. On success, a tour this screen asked to download is persisted and
        // unselected, and any other tour opens its details instead.
        if (!result.getErrorMessage().isEmpty() || !result.getErrorString().isEmpty() || result.getCode() >= 400) {
            if (result.getCode() < 400) {
                CommonUtils.presentMessage(result.getErrorMessage(), true);
            }
        } else {
            if (downloadingTours.contains(tourId)) {
                if (result.getErrorMessage().isEmpty() && result.getErrorString().isEmpty()) {
                    trackManagerAPI.persistTrack(tourId);
                    selectedTours.remove(tourId);
                }
            } else {
                QuickLinkFactory.showTrackDetails(this, tourId);
            }
        }

        // Removed on every path, error included, so the pending state in updateUI ends once all
        // outstanding downloads have reported.
        downloadingTours.remove(tourId);
        updateUI();
    }

    /**
     * Required by IKomootServerRequestsCallback; uploads change nothing on this screen.
     */
    @Override
    public void onCompleteTourUpload(ResultBase result, int tourId) {
    }

    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.rm_mytrackshost_view);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        boolean isKomoot = getIntent().getBooleanExtra("KOMOOT", false);
        mGpxImport = QuickLinkFactory.IntentActionGPXImport.equals(getIntent().getStringExtra("LINK_TYPE"));
        // Import mode covers both the KOMOOT extra and a GPX import link, and it hides the
        // automatic-upload checkbox, the tab layout and, unless configured otherwise, nothing of
        // the sync group.
        boolean isImport = isKomoot | mGpxImport;

        vgTabButtons = (ViewGroup) findViewById(R.id.vg_tab_buttons);
        // Outside import mode the button row is hidden unless the config asks for it. The view is
        // still kept, so updateTabs still takes the button path whenever the layout contains it.
        if (!Config.SHOW_VGTABBUTTONS_IN_RESULTLISTS && !isImport) {
            vgTabButtons.setVisibility(View.GONE);
        }

        trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        /* create the tabHost which contains the available types */
        if (vgTabButtons == null) {
            tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
            tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
            tabHost.setOnTabChangedListener(this);
        }

        /* custom elements */
        vgSyncTracks = findViewById(R.id.SyncTracksGroup);
        btnSyncTracks = (Button) findViewById(R.id.ButtonSyncTracks);
        progressSyncTracks = (ProgressBar) findViewById(R.id.ProgressCircleSyncTracks);
        syncTracksFailedText = (TextView) findViewById(R.id.syncFailed);

        mTvMessage = (TextView) findViewById(R.id.tvMessage);
        mTvMessageNoTracks = (TextView) findViewById(R.id.tvMessageNoTracks);
        mTvRecordFirstTrack = (TextView) findViewById(R.id.tvRecordFirstTrack);
        mTvSeasonButton = (TextView) findViewById(R.id.tvSeasonButton);
        mTvNewTrack = (TextView) findViewById(R.id.tvNewTrack);
        mCheckBoxAutomaticUpload = (CheckBox) findViewById(R.id.CheckBoxAutomaticUpload);
        // The checkbox is optional in the layout. When present, it mirrors the
        // AutomaticUploadOfUnsyncedTracks preference and writes every change straight back to it.
        if (mCheckBoxAutomaticUpload != null) {
            mCheckBoxAutomaticUpload.setChecked(PreferenceKeys.get(PreferenceKeys.AutomaticUploadOfUnsyncedTracks));
            mCheckBoxAutomaticUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceKeys.put(PreferenceKeys.AutomaticUploadOfUnsyncedTracks, isChecked);
                }
            });
        }
        ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        tvName = (TextView) findViewById(R.id.tvName);

        mAvailableActivities = scarpedApp.getScarpedApp().getTrackManagerAPI().getTypeList();
        // One flag per available activity type, with size() cast to int. All flags start true, so
        // nothing is filtered out when the screen opens.
        mIsActivityChecked = new boolean[(int) mAvailableActivities.size()];
        Arrays.fill(mIsActivityChecked, true);

        /* TabLayout */
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        frameLayoutDrawer = (FrameLayout) findViewById(R.id.frameLayoutDrawer);
        // The three-tab layout (sync, activity filters, list settings) is built only when both
        // views exist and the screen is not importing.
        if (tabLayout != null && frameLayoutDrawer != null && !isImport) {
            String[] iconNames = new String[]{"icon_sync.png", "icon_activities.png", "icon_settings_list.png"};
            String[] tabTitles = new String[]{"tab_refresh", "tab_activities", "tab_list_settings"};
            // In the imported group the first tab becomes an import tab that opens
            // LoadTourFragment, instead of one that starts a sync.
            if (currentTab.equals(TrackManagerAPI.getOriginGroupImported())) {
                iconNames[0] = "icon_import.png";
                tabTitles[0] = "tab_import";
            }
            setupTabLayout(iconNames, tabTitles, new OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();

                    RMTooltipFragment fragment = null;
                    // Position 0 either opens the tour loader or starts a sync at once and
                    // deselects the tabs, since sync has no tooltip panel. Positions 1 and 2 open
                    // the filter and list-settings panels. An unknown position leaves fragment
                    // null, and nothing is loaded.
                    switch (position) {
                        case 0:
                            if(currentTab.equals(TrackManagerAPI.getOriginGroupImported())) {
                                fragment = new LoadTourFragment();
                            } else {
                                try {
                                    // Digs the icon out of the tab's custom view, taking the first
                                    // child of the first child. If the cast or lookup fails, the
                                    // earlier mIvButtonSync value stays.
                                    mIvButtonSync = (ImageView) ((LinearLayout) ((FrameLayout) tab.getCustomView()).getChildAt(0)).getChildAt(0);
                                } catch (Exception ex) {
                                    // do nothing
                                }
                                ActionSyncTracks(null);
                                deselectAllTabs();
                            }
                            break;
                        case 1:
                            fragment = new ActivityFiltersFragment();
                            break;
                        case 2:
                            fragment = new ListSettingsFragment();
                            break;
                    }

                    if (fragment != null) {
                        // Anchors the tooltip panel to the tab's own view inside the TabLayout's
                        // first child, above it.
                        loadFragment(fragment, ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tab.getPosition()), true, ToolTipPosition.TOP);
                    }

                }
            });
        }

        if(isImport && tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }

    }

    private void updateTabs() {
        // The whole rebuild runs under the track-list mutex, so groupedTrackLists cannot be read
        // halfway through another reader's use.
        synchronized (Utils.trackListsMutex) {
            /* if vgTabButtons is set we use buttons to switch between types, else we use native tabs */

            if (vgTabButtons == null) {
                // With no tabs present yet, the tabs are always built from scratch.
                boolean recreateTabs = presentTabs.size() == 0;

                Set<String> tabNames;
                // In MLT mode only the session tab is shown, whatever groups exist.
                if (Config.MLT_INSAG_MODE) {
                    tabNames = new HashSet<String>(Arrays.asList(TrackManagerAPI.getOriginMLTSession()));
                } else {
                    tabNames = groupedTrackLists.keySet();
                }

                // A present tab whose group has vanished forces a full rebuild, because tabs are
                // only ever appended, never removed one by one.
                for (String tabTag : presentTabs) {
                    if (!tabNames.contains(tabTag)) {
                        recreateTabs = true;
                        break;
                    }
                }

                // When the remembered tab no longer exists, the first key of the hash map becomes
                // current. That order is unspecified. With no groups at all, the current tab
                // becomes the empty string.
                if (!tabNames.contains(currentTab)) {
                    if (groupedTrackLists.size() > 0) {
                        currentTab = groupedTrackLists.keySet().iterator().next();
                    } else {
                        currentTab = "";
                    }
                }

                // A rebuild clears all tabs and adds DUMMY_TAB at index 0 first. Real tabs then
                // start at index 1.
                if (recreateTabs || !presentTabs.equals(tabNames)) {
                    /* tabs have changed and need to be recreated */
                    tabHost.clearAllTabs();
                    presentTabs.clear();
                    TabHost.TabSpec spec = tabHost.newTabSpec("DUMMY_TAB");
                    tabHost.addTab(Utils.setIndicator(spec, "DUMMY_TAB"), RMMyTracks.class, null);
                }

                // Stays -1 when no tab is added. The first newly added tab sets it to 1, and a tab
                // matching the current one replaces it with its own index. For example, with an
                // order of Own, Imported, Shared and a current tab of Shared, the indices are 1, 2
                // and 3, and the value ends at 3.
                int openTabIndex = -1;
                if (!Config.MLT_INSAG_MODE) {
                    for (String tag : getOriginGroupOrder()) {
                        if (!presentTabs.contains(tag)) {
                            if (openTabIndex == -1) {
                                openTabIndex = 1;
                            }

                            TabHost.TabSpec spec = tabHost.newTabSpec(tag);
                            tabHost.addTab(Utils.setIndicator(spec, tag), RMMyTracks.class, null);
                            presentTabs.add(tag);


                            // open specific tab at MyTracks start
                            // open newly imported track list (will be the only list at this point)
                            if ((mGpxImport && TrackManagerAPI.getOriginGroupImported().equals(currentTab)) ||
                                    // or open last opened track list
                                    (!mGpxImport && tag.equals(currentTab))) {
                                // In GPX import mode the condition does not depend on tag, so
                                // every added tab overwrites the index and the last one wins. With
                                // only the imported group listed, that is index 1.
                                openTabIndex = presentTabs.size();
                            }
                        }
                    }
                } else if (!presentTabs.contains(TrackManagerAPI.getOriginMLTSession())) {
                    TabHost.TabSpec spec = tabHost.newTabSpec(TrackManagerAPI.getOriginMLTSession());
                    tabHost.addTab(Utils.setIndicator(spec, TrackManagerAPI.getOriginMLTSession()), RMMyTracks.class, null);
                    presentTabs.add(TrackManagerAPI.getOriginMLTSession());
                    openTabIndex = presentTabs.size();
                }

                if (openTabIndex >= 0) {
                    // Going through tab 0 first makes the following call a real change, since
                    // TabHost ignores setting the index that is already current. The target tab's
                    // fragment is therefore shown again.
                    tabHost.setCurrentTab(0);
                    if (openTabIndex <= presentTabs.size()) {
                        tabHost.setCurrentTab(openTabIndex);
                    }
                }

                // The tab strip appears only with at least two real tabs. With none at all, the
                // activity finishes.
                findViewById(android.R.id.tabs).setVisibility(presentTabs.size() >= 2 ? View.VISIBLE : View.GONE);
                if (presentTabs.size() == 0) {
                    finish();
                }
            } else {
                // The button row is rebuilt from scratch on every call, so listeners and tags
                // always match the current group order.
                vgTabButtons.removeAllViews();
                ArrayList<String> originOrder = getOriginGroupOrder();
                // An unknown current tab is cleared here, and the loop below then picks the first
                // group in the order.
                if (!originOrder.contains(currentTab)) {
                    currentTab = "";
                }

                // Zero-sized views with weight 1 at both ends share the free space equally, which
                // centres the buttons between them.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        0);
                params.weight = 1;

                /* add a empty start element for a nicer layout */
                View emptyView = new View(this);
                emptyView.setLayoutParams(params);
                vgTabButtons.addView(emptyView);

                for (String tag : originOrder) {
                    // The icon key is "komoot" for tags containing Komoot. For any other tag it is
                    // the tag with its first five characters (the length of "Group") cut off,
                    // lowercased, so a tag such as GroupOwn gives own. Every other tag must
                    // therefore be at least five characters long.
                    View tabView = Utils.createClassTabView(this, tag.contains("Komoot") ? "komoot" : tag.substring("Group".length()).toLowerCase(), Utils.getOriginGroupString(tag), R.layout.tabwidget_tab_track_details);
                    if (currentTab.isEmpty()) {
                        currentTab = tag;
                    }
                    tabView.setTag(tag);
                    tabView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleTabClick((String) v.getTag());
                        }
                    });

                    vgTabButtons.addView(tabView);
                }

                // Selects the current group, which creates the list fragment on the first call and
                // reloads it on later ones.
                handleTabClick(currentTab);
                mVButtonSync = Utils.createClassTabView(this, "sync", translateString("Synchronize"), R.layout.tabwidget_tab_track_details);
                // Group buttons carry String tags and the sync and settings buttons carry Integer
                // ids. handleTabClick and handleMenuItemClick tell them apart by that type.
                mVButtonSync.setTag(R.id.sync);
                mVButtonSync.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionSyncTracks(v);
                    }
                });
                // An icon already taken from the tab layout is kept. Otherwise the sync button's
                // own image is used.
                if(mIvButtonSync == null) {
                    mIvButtonSync = (ImageView) mVButtonSync.findViewById(R.id.Image);
                }
                vgTabButtons.addView(mVButtonSync);

                mVButtonSettings = Utils.createClassTabView(this, "settings", translateString("Modify"), R.layout.tabwidget_tab_track_details);
                mVButtonSettings.setTag(R.id.settings);
                mVButtonSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The Integer tag is R.id.settings, so the click toggles this button's
                        // selection and opens the settings dialog.
                        handleMenuItemClick((int) v.getTag());
                    }
                });
                vgTabButtons.addView(mVButtonSettings);

                /* add a empty end element for a nicer layout */
                emptyView = new View(this);
                emptyView.setLayoutParams(params);
                vgTabButtons.addView(emptyView);

                // Button mode never uses the native tab strip.
                findViewById(android.R.id.tabs).setVisibility(View.GONE);
            }
        }
    }

    private void handleMenuItemClick(int id) {
        if (vgTabButtons != null) {
            // Only Integer-tagged buttons are touched, and the sync button among them is skipped.
            // The clicked one toggles its selection and the others are deselected, so at most one
            // menu button looks selected.
            for (int i = 0; i < vgTabButtons.getChildCount(); i++) {
                View childAt = vgTabButtons.getChildAt(i);
                Object tagObj = childAt.getTag();
                if (tagObj instanceof Integer) {
                    int tabButtonId = (int) tagObj;

                    if (tabButtonId != R.id.sync) {
                        /* switch only the menu item selection state and leave all other elements (except sync button) untouched */
                        if (tabButtonId == id) {
                            /* switch the selection state */
                            childAt.setSelected(!childAt.isSelected());
                        } else {
                            /* deselect all other menu items */
                            childAt.setSelected(false);
                        }
                    }
                }
            }
        }

        switch (id) {
            // Only the settings id has an action. Other ids just change the selection state.
            case R.id.settings:
                showSettingsDialog();
                break;
        }
    }

    private void showSettingsDialog() {
        Builder builder = new Builder(RMMyTracksHost.this);

        final boolean komootMode = getIntent().getBooleanExtra("KOMOOT", false);
        // Both item lists have four entries, but the meaning of each index depends on the mode, so
        // the handler below checks komootMode before it reads which.
        final CharSequence[] charSequences = komootMode ?
                new CharSequence[]{translateString("sort_by_name"), translateString("sort_by_length"), translateString("sort_by_date"), translateString("LogOut")} :
                new CharSequence[]{translateString("enable_all_tracks"), translateString("disable_all_tracks"), translateString("sort_by_date"), translateString("sort_by_type")};

        builder.setItems(charSequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (komootMode) {
                    if (which == 0) {
                        triggerSort(SortExpression.byName);
                    } else if (which == 1) {
                        triggerSort(SortExpression.byLength);
                    } else if (which == 2) {
                        triggerSort(SortExpression.byDate);
                    } else if (which == 3) {
                        actionLogout(null);
                    }
                } else {
                    // Indices 0 and 1 enable or disable every track of the current group. Calling
                    // onSyncFinished(true) makes the fragment redraw, so fragment must already
                    // exist, which holds in button mode after the first handleTabClick.
                    if (which < 2) {
                        boolean enable = (which == 0);
                        HashMap<Integer, RMTrackLog> tracks = RMMyTracksHost.getTrackIds();
                        for (RMTrackLog track : tracks.values()) {
                            ScarpedApp.setTrackVisible(track.getTrackId(), enable);
                        }
                        fragment.onSyncFinished(true);
                    } else if (which == 2) {
                        triggerSort(SortExpression.byDate);
                    } else if (which == 3) {
                        triggerSort(SortExpression.byType);
                    }
                }

                // Every way of closing the dialog (item click, cancel, OK and, on API 17 and up,
                // dismiss) clears the settings button's selected look.
                if (mVButtonSettings != null) {
                    mVButtonSettings.setSelected(false);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mVButtonSettings != null) {
                    mVButtonSettings.setSelected(false);
                }
            }
        });
        builder.setPositiveButton(translateString("okLabel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mVButtonSettings != null) {
                    mVButtonSettings.setSelected(false);
                }
            }
        });
        AlertDialog alertDialog = builder.create();

        if (ScarpedApp.AndroidAPILevel() >= 17) {
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mVButtonSettings != null) {
                        mVButtonSettings.setSelected(false);
                    }
                }
            });
        }

        alertDialog.show();
    }

    private void actionLogout(View v) {
        final boolean komootMode = getIntent().getBooleanExtra("KOMOOT", false);
        // Only the KOMOOT mode has a logout. In other modes the call does nothing.
        if(komootMode) {
            Builder builder = new Builder(RMMyTracksHost.this);
            builder.setMessage(translateString("LogoutQ"))
                    .setPositiveButton(translateString("Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            KomootOAuth.logoutKomootUser(RMMyTracksHost.this);
                            // After logout and clearing the stored token, a fake success result
                            // with code 200 is fed to onToursListUpdated. That rebuilds the list
                            // without marking a failure, and the null erroneousTours is not read
                            // there.
                            KomootUtils.setUserAccessToken("", "");
                            ResultBase resultBase = new ResultBase();
                            resultBase.setCode(200);
                            onToursListUpdated(resultBase, null);
                        }
                    })
                    .setNegativeButton(translateString("No"), null);
            builder.show();
        }
    }

    private void handleTabClick(String tag) {
        currentTab = tag;

        // The fragment is created once. Later clicks only reload it, and the reload reads the new
        // currentTab through getTrackIds.
        if (fragment == null) {
            fragment = new RMMyTracks();

            FragmentManager fm = getSupportFragmentManager();

            // clear out any old backstack,
            while (fm.popBackStackImmediate()) {
            }

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.realtabcontent, fragment);
            ft.commit();
        } else {
            fragment.LoadList();
        }

        if (vgTabButtons != null) {
            // Only String-tagged group buttons change their selection state, and exactly those
            // whose tag equals the clicked group end up selected.
            for (int i = 0; i < vgTabButtons.getChildCount(); i++) {
                View childAt = vgTabButtons.getChildAt(i);
                Object tagObj = childAt.getTag();
                if (tagObj instanceof String) {
                    childAt.setSelected(((String) tagObj).equals(tag));
                }
            }
        }
    }

    private ArrayList<String> getOriginGroupOrder() {
        final boolean komootMode = getIntent().getBooleanExtra("KOMOOT", false);
        // The KOMOOT mode always shows a single group.
        if (komootMode) {
            HashSet<String> usedTags = new HashSet<>();
            ArrayList<String> list = new ArrayList<>();

            list.add(TrackManagerAPI.getOriginGroupKomoot());
            usedTags.add(TrackManagerAPI.getOriginGroupKomoot());

            return list;
        } else {

            // The order is Own (except in GPX import), Imported (in import mode or when present),
            // Shared when present, and then every other group except MLT in hash-map order. For
            // example, with the groups Own, Shared and X outside import mode, the result is Own,
            // Shared, X.
            ArrayList<String> list = new ArrayList<>();
            if (!mGpxImport) {
                list.add(TrackManagerAPI.getOriginGroupOwn());
            }
            synchronized (Utils.trackListsMutex) {
                if (mGpxImport || groupedTrackLists.containsKey(TrackManagerAPI.getOriginGroupImported())) {
                    list.add(TrackManagerAPI.getOriginGroupImported());
                }

                if (groupedTrackLists.containsKey(TrackManagerAPI.getOriginGroupShared())) {
                    list.add(TrackManagerAPI.getOriginGroupShared());
                }

                for (String groupName : groupedTrackLists.keySet()) {
                    if (!list.contains(groupName) && !TrackManagerAPI.getOriginGroupMLT().equals(groupName)) {
                        list.add(groupName);
                    }
                }
            }

            return list;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mTvMessage != null) {
            mTvMessage.setText("");
        }

        // Re-read on each resume, because ActionSyncTracks can rewrite the intent's LINK_TYPE
        // after a successful import.
        mGpxImport = QuickLinkFactory.IntentActionGPXImport.equals(getIntent().getStringExtra("LINK_TYPE"));
        if (mGpxImport) {
            groupedTrackLists = Utils.getOriginGroupTrackList(TrackManagerAPI.getOriginGroupImported(), true);
            // The extra set right after showing marks the tutorial as shown for this intent, so it
            // appears once rather than on every resume.
            if (!getIntent().hasExtra("DONT_SHOW_GPX_IMPORT_TUTORIAL_DIALOG")) {
                // tutorial dialog
                CommonUtils.presentMessage(translateString("GPXImport_dialog_message"), false);
                getIntent().putExtra("DONT_SHOW_GPX_IMPORT_TUTORIAL_DIALOG", true);
            }
        } else if (getIntent().getBooleanExtra("KOMOOT", false)) {
            // Registered on each resume and unregistered in onPause, so tour-list and download
            // callbacks reach this screen only while it is visible.
            ScarpedApp.getInstance().registerKomootServerRequestsListener(this);
            groupedTrackLists = Utils.getOriginGroupTrackList(TrackManagerAPI.getOriginGroupKomoot(), false);
            if (mTvMessage != null) {
                mTvMessage.setText(translateString("message_komoot_import"));
            }
        } else {
            groupedTrackLists = Utils.getGroupedTrackLists();
        }

        if (mTvMessage != null) {
            mTvMessage.setVisibility(mTvMessage.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }

        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof RMMyTracks) {
            ((RMMyTracks) currentFragment).LoadList();
        }

        // A failure from before the screen was left is not reported again.
        lastSyncFailed = false;

        if(!Config.ENABLED_COMMUNITY) {
            // Without the community feature the sync group is hidden before updateUI runs.
            // updateUI also keeps it hidden outside import mode.
            View syncView = findViewById(R.id.SyncTracksGroup);
            syncView.setVisibility(View.GONE);
        }

        updateUI();

        // The sync progress listener is always registered. Request callbacks and the share lookup
        // need connections to be allowed, and the lookup's answer comes back through
        // onRetrieveSharesResponse.
        XLContentUtils.registerSyncTrackProgressListener(this);
        if (ScarpedApp.connectionsAllowed()) {
            ScarpedApp.getInstance().registerRequestCallbackListener(this);

            /* retrieve the currently available shares */
            XLContentUtils.retrieveShares();
        }

        // Shows one invite already known locally, without waiting for the share lookup.
        presentNextOpenInvite();

        // Showing the MLT session list first turns off rendering for every track in every
        // multi-live-tracking session, then clears the render list.
        if (TrackManagerAPI.getOriginMLTSession().equals(currentTab)) {
            UIntArray sessionIds = trackManagerAPI.getMultiLiveTrackingSessionIdsArray();
            for (int j=0;j<sessionIds.size();j++) {
                IntArray tracks = trackManagerAPI.getMultiLiveTrackingSession(sessionIds.get(j));
                for (int k = 0; k < tracks.size(); k++) {
                    trackManagerAPI.disableTrackRendering(tracks.get(k));
                }
            }

            ScarpedApp.clearTracksToRender();
        }

        if (mGpxImport) {
            // remove temporary tracks from previous imports if there are any left
            clearTemporaryImportedTracks();

            // A new pool is needed because onPause shut the old one down, and a shut-down pool
            // rejects new tasks.
            service = Executors.newFixedThreadPool(4);

            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir.isDirectory()) {
                // start scanning
                importGPXFiles(downloadsDir);
            }
        }
    }

    private void importGPXFiles(final File dir) {
        // listFiles returns null for something that is not a readable directory, and the method
        // then simply returns.
        File[] subFiles = dir.listFiles();

        if (subFiles == null) {
            return;
        }

        for (final File file : subFiles) {
            if (file.isDirectory()) {
                // Directories are walked on the calling thread, while each file's read and import
                // runs as its own pool task.
                importGPXFiles(file);
            } else {
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Files over 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) are skipped
                            // without any message.
                            if (file.length() <= 1024 * 1024 * 10) {
                                String trackData;

                                trackData = Utils.inputStreamToString(new FileInputStream(file));

                                if (trackData != null) {
                                    IntArray ids = trackManagerAPI.importGPXTrack(trackData, true);
                                    // shutdownNow in onPause interrupts the running tasks.
                                    // Checking right after the import lets a task delete the
                                    // tracks it just created instead of adding them to a list no
                                    // longer shown.
                                    if (Thread.currentThread().isInterrupted()) {
                                        // The screen was left during this import, so its temporary
                                        // tracks are dropped.
                                        for (int i = 0; i < ids.size(); i++) {
                                            trackManagerAPI.deleteTrack(ids.get(i));
                                        }
                                        return;
                                    }
                                    for (int i = 0; i < ids.size(); i++) {
                                        int id = ids.get(i);

                                        // One file can hold several tracks. Each gets the file
                                        // name as its name, the GPX-import origin and the current
                                        // time, and ActionSyncTracks later checks that origin
                                        // before persisting.
                                        trackManagerAPI.setName(id, file.getName());
                                        trackManagerAPI.setOrigin(id, TrackManagerAPI.getOriginGPXImport());
                                        trackManagerAPI.setCreationTime(id, new Date());

                                        // update list
                                        CommonUtils.uiHandler().removeCallbacks(mReloadListRunnable);
                                        CommonUtils.uiHandler().post(mReloadListRunnable);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    private void presentNextOpenInvite() {
        // Keys are pairs whose first element is the share id, and values are pairs whose two
        // elements fill the message format.
        for (Map.Entry entry : XLContentUtils.getOpenInvites().entrySet()) {
            final BigInteger nid = (BigInteger) ((Pair) entry.getKey()).first;
            // Only the first invite not yet shown gets a dialog, and the loop then stops. The next
            // one appears on a later call, from onResume or from a shares response.
            if (!presentedInvites.contains(nid)) {
                presentedInvites.add(nid);
                Builder builder = new Builder(this);
                builder.setTitle(CommonUtils.translateString("dialog_title_track_shared"));
                builder.setMessage(String.format(CommonUtils.translateString("dialog_message_track_shared"), ((Pair) entry.getValue()).first, ((Pair) entry.getValue()).second));
                builder.setPositiveButton(CommonUtils.translateString("Accept"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XLContentUtils.updateShareState(nid, true);
                    }
                });
                builder.setNegativeButton(CommonUtils.translateString("Decline"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        XLContentUtils.updateShareState(nid, false);
                    }
                });
                // The dialog cannot be cancelled, so it closes only through Accept or Decline,
                // each of which reports the choice through updateShareState.
                builder.setCancelable(false);
                builder.show();
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Every listener registered in onResume is removed here, so callbacks stop reaching a
        // screen that is no longer visible.
        XLContentUtils.unregisterSyncTrackProgressListener(this);
        ScarpedApp.getInstance().unregisterRequestCallbackListener(this);
        ScarpedApp.getInstance().unregisterKomootServerRequestsListener(this);

        // shutdownNow interrupts running imports without waiting for them, so the main thread is
        // not blocked. An interrupted import deletes the temporary tracks it created.
        service.shutdownNow();

        // A reload already posted by an import task is dropped, because the list is about to
        // change through the cleanup below.
        CommonUtils.uiHandler().removeCallbacks(mReloadListRunnable);

        // Temporary tracks already imported are removed here; any left over are cleared by the
        // next import in onResume.
        clearTemporaryImportedTracks();

        super.onPause();
    }

    /**
     * Remove temporary tracks if there are any left (this will mostly happen if the user leaves the screen during import without
     * confirmation).
     */
    private void clearTemporaryImportedTracks() {
        // In import mode the imported group is reloaded first, so tracks imported after the last
        // refresh are found too. Only tracks in the current tab's map are checked, and only
        // temporary ones that still exist are deleted.
        if (mGpxImport) {
            groupedTrackLists = Utils.getOriginGroupTrackList(TrackManagerAPI.getOriginGroupImported(), true);
        }
        for (int trackId : getTrackIds().keySet()) {
            if (trackManagerAPI.trackExists(trackId) && trackManagerAPI.isTemporaryTrack(trackId)) {
                trackManagerAPI.deleteTrack(trackId);
            }
        }
    }

    @Override
    public void updateUI() {
        // Tabs are rebuilt first, so currentTab is settled before the rest of the UI is computed.
        updateTabs();

        super.updateUI();

        /* handle UI depending on tracks sync states */
        boolean hostingKomoot = getIntent().getBooleanExtra("KOMOOT", false);
        boolean isImport = mGpxImport | hostingKomoot;

        if (mCheckBoxAutomaticUpload != null) {
            mCheckBoxAutomaticUpload.setVisibility(isImport ? View.GONE : View.VISIBLE);
        }

        // In import mode the same button imports the selected tours instead of syncing.
        btnSyncTracks.setText(CommonUtils.translateString(isImport ? "ImportSelectedTours" : "Synchronize"));
        // In normal mode the sync group is hidden with tab buttons, where mVButtonSync takes its
        // place, and when the community is disabled.
        vgSyncTracks.setVisibility(!isImport && (vgTabButtons != null || !Config.ENABLED_COMMUNITY) ? View.GONE : View.VISIBLE);

        if (mVButtonSync != null) {
            // The sync and settings buttons exist only in tab-button mode and are hidden during
            // GPX import, where they have no meaning.
            mVButtonSync.setVisibility(mGpxImport ? View.GONE : View.VISIBLE);
        }
        if (mVButtonSettings != null) {
            mVButtonSettings.setVisibility(mGpxImport ? View.GONE : View.VISIBLE);
        }

        boolean pending;

        // In KOMOOT mode work is pending while the tour list updates or while any requested
        // download is still outstanding. Otherwise only a running track sync counts.
        if (hostingKomoot) {
            pending = KomootUtils.isToursListUpdateRunning() || downloadingTours.isEmpty() == false;
        } else {
            pending = XLContentUtils.syncTracksRunning();
        }

        if (pending) {
            progressSyncTracks.setVisibility(View.VISIBLE);
            syncTracksFailedText.setVisibility(View.GONE);
        } else {
            // Even when nothing counted as pending, the spinner stays for a KOMOOT tour download
            // that this screen did not start.
            progressSyncTracks.setVisibility((hostingKomoot && KomootUtils.isTourDownloading()) ? View.VISIBLE : View.GONE);

            // A failure is shown as a message once and the flag is reset, so a later updateUI does
            // not repeat it. The inline failure text stays hidden either way.
            if (lastSyncFailed) {
                syncTracksFailedText.setVisibility(View.GONE);
                XLContentUtils.presentMessageOnMainThread(translateString("SyncFailed"), true);
                lastSyncFailed = false;
            } else {
                syncTracksFailedText.setVisibility(View.GONE);
            }
        }

        // The button stays disabled while work is pending, which prevents starting a second sync
        // or download batch.
        btnSyncTracks.setEnabled(!pending);

        de.jalmetix.utils.Utils.setTextWithNullCheck(mTvNewTrack,
                ((CommonUtils.translateString(isCurrentlyTracking() ? "current_recording" : "new_track"))));

        if (Config.SKIAMADE) {
            if (mTvMessageNoTracks != null) {
                // With SKIAMADE and no tracks at all, the empty-state message and the
                // record-first-track prompt replace the tab host.
                if (trackManagerAPI.getNumberOfTracks() == 0) {
                    mTvMessageNoTracks.setVisibility(View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(mTvRecordFirstTrack, View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(tabHost, View.GONE);
                    Utils.setVisibilityWithNullCheck(mTvSeasonButton, View.GONE);
                } else {
                    mTvMessageNoTracks.setVisibility(View.GONE);
                    Utils.setVisibilityWithNullCheck(mTvRecordFirstTrack, View.GONE);
                    Utils.setVisibilityWithNullCheck(tabHost, View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(mTvSeasonButton, View.GONE);
                }
            }

            de.jalmetix.utils.SkiAmadeUtils.loadUserNameAndPhoto(tvName, ivPhoto);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // With native tabs this can become DUMMY_TAB. That tag has no entry in groupedTrackLists,
        // so getTrackIds then returns an empty map.
        currentTab = tabId;
    }

    /**
     * Returns a map of tracks which should be displayed in the current list.
     *
     * @return Map with track informations
     */
    public static HashMap<Integer, RMTrackLog> getTrackIds() {
        // Returns the stored map itself when the current group exists, otherwise a new empty map.
        // Callers therefore never get null, and an unknown or empty current tab yields an empty
        // list.
        synchronized (Utils.trackListsMutex) {
            HashMap<Integer, RMTrackLog> trackMap = groupedTrackLists.get(currentTab);
            if (trackMap == null) {
                trackMap = new HashMap<>();
            }
            return trackMap;
        }
    }

    public void ActionSyncTracks(final View view) {
        // In GPX import, only selected tracks that still exist, are temporary and carry the
        // GPX-import origin are persisted. All of them leave the selection, while other selected
        // ids stay.
        if (mGpxImport) {
            ArrayList<Integer> idsToDeselect = new ArrayList<>();
            boolean imported = false;
            for (int id : selectedTours) {
                if (trackManagerAPI.trackExists(id) && trackManagerAPI.isTemporaryTrack(id) && trackManagerAPI.getOrigin(id).equals(TrackManagerAPI.getOriginGPXImport())) {
                    scarpedApp.TrackEvent("TrackManager", "GPXImportDone", null);
                    trackManagerAPI.persistTrack(id);
                    idsToDeselect.add(id);
                    imported = true;
                }
            }
            selectedTours.removeAll(idsToDeselect);

            // Once anything is imported, the screen switches to the normal track manager in place.
            // The intent is rewritten so that the next onResume keeps that mode, and all groups
            // and the title are reloaded.
            if (imported) {
                getIntent().putExtra("LINK_TYPE", QuickLinkFactory.IntentActionTrackManager);
                mGpxImport = false;
                groupedTrackLists = Utils.getGroupedTrackLists();
                updateUI();

                // refresh screen
                subtitle = CommonUtils.translateString("LauncherTrackManagerTitle");
                adjustActionBar();
            }
        } else if (getIntent().getBooleanExtra("KOMOOT", false)) {
            // The access token is ensured first, and the work runs only in its callback.
            KomootUtils.setUserAccessToken(this, new IOperationDone() {
                @Override
                public void operationDone() {
                    // Only a tap on the sync button downloads the selected tours. Calls from the
                    // tab layout pass null and instead refresh the tour list.
                    if (view == btnSyncTracks) {
                        ArrayList<Integer> idsToDeselect = new ArrayList<>();
                        for (int id : selectedTours) {
                            // Ids that are gone or already persisted are dropped from the
                            // selection. They are removed after the loop, because removing inside
                            // it would break the iteration.
                            if (!trackManagerAPI.trackExists(id) || !trackManagerAPI.isTemporaryTrack(id)) {
                                idsToDeselect.add(id);
                                continue;
                            }

                            scarpedApp.TrackEvent("TrackManager", "DownloadingKomootTour", null);
                            downloadingTours.add(id);

                            KomootUtils.completeTourDownload(id);
                        }
                        selectedTours.removeAll(idsToDeselect);
                    } else {
                        KomootUtils.updateTrackLists();
                        updateUI();
                    }
                }
            });
        } else if (XLContentUtils.loggedIn()) {
            // With DSS a confirmation dialog comes first, and the sync starts only on OK.
            if (Config.DSS) {
                Builder builder = new Builder(RMMyTracksHost.this);
                builder.setTitle(translateString("title_syncConfirmation"))
                        .setMessage(translateString("message_syncConfirmation"))
                        .setPositiveButton(translateString("okLabel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                XLContentUtils.syncTracksAsync(RMMyTracksHost.this);
                                updateUI();
                            }
                        })
                        .setNegativeButton(translateString("abort"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.show();
            } else {
                XLContentUtils.syncTracksAsync(this);
                updateUI();
            }
        } else if (!Config.DSS) {
            // When not logged in and DSS is off, a prompt offers the community login. Its login
            // button dismisses the prompt and clears the reference.
            View dialogView = RMLayoutInflater.from(this).inflate(R.layout.dialog_sync_tracks_not_logged_in, null);
            Builder builder = new Builder(this);
            builder.setView(dialogView);

            Button loginButton = (Button) dialogView.findViewById(R.id.loginButton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuickLinkFactory.startActivity(RMMyTracksHost.this, QuickLinkFactory.IntentActionXLContentLogin, translateString("Community"));
                    if (notLoggedInAlert != null) {
                        notLoggedInAlert.dismiss();
                        notLoggedInAlert = null;
                    }
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notLoggedInAlert = null;
                }
            });

            if (notLoggedInAlert != null) {
                notLoggedInAlert.dismiss();
            }
            notLoggedInAlert = builder.show();
        } else {
            // This branch is reached only when not logged in and DSS is on.
            showLoginDialog(false);
        }
    }

    @Override
    public void onSyncFinished(boolean success) {
        // A failure here shows as a message once, on the updateUI just below.
        lastSyncFailed = !success;
        updateUI();
    }

    /**
     * Callback, if a track could be removed from list
     *
     * @param trackId
     */
    @Override
    public void onTrackRemoved(int trackId) {
        /* is the track part of the currently shown list? */
        String origin = trackManagerAPI.getOriginGroup(trackId);

        // Only a removal from the group being shown reloads the list, and the reload is posted to
        // the main thread because the callback may arrive on another thread.
        if (origin.equals(getCurrentTab())) {
            de.jalmetix.utils.CommonUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Fragment fragment = getCurrentFragment();
                    if (fragment instanceof RMMyTracks) {
                        ((RMMyTracks) fragment).LoadList();
                    }
                }
            });
        }
    }

    private Fragment getCurrentFragment() {
        // In button mode the shared fragment is returned. With native tabs the fragment is found
        // by the current tab's tag.
        if (fragment != null) {
            return fragment;
        } else {
            String currentTabTag = getCurrentTab();
            FragmentManager fm = getSupportFragmentManager();
            return fm.findFragmentByTag(currentTabTag);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    @Override
    public void onRetrieveSharesResponse(GetSharesResponse response) {
        /* download the shares response and present the next open invites */
        presentNextOpenInvite();
    }

    /**
     * These request callbacks are required by IRequestCallbackListener, and this screen takes no
     * action for them.
     */
    @Override
    public void onUpdateShareResponse(UpdateShareActionResponse response) {

    }

    @Override
    public void onLogoutResult(ActionResult response) {
    }

    @Override
    public void onLoginResult(LoginResult response) {
    }

    @Override
    public void onLoggedInResult(LoggedInState response) {
    }

    @Override
    public void onRegistrationResult(RegistrationResult response) {
    }

    @Override
    public void onShareTrackResponse(ShareActionResponse response) {
    }

    @Override
    public void onResetResult(ResetResult response) {
    }

    @Override
    public void onSendPositionResponse(de.jalmetix.scarpedAPI.ActionResponse response) {
    }

    @Override
    public void onUpdatePositionsResponse(long resultCode) {
    }

    @Override
    public void onTrackDownloaded(int trackId) {
    }

    @Override
    public void onTrackUploaded(int trackId) {
    }

    @Override
    public void onGroupActionResponse(GroupActionResponse response) {
    }

    @Override
    public void onGroupsActionResponse(GroupsActionResponse response) {
    }

    @Override
    public void onUIDActionResponse(UIDActionResponse response) {
    }

    @Override
    public void onTrackDataUpdated(int trackId) {
    }

    @Override
    public void onTrackRemovalResponse(ActionResult response) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only sort values with an ordinal below byName are offered: byDate, byType, byRegion and
        // byDuration. Each menu item id is the enum ordinal, so reordering the enum changes both
        // what is offered and how clicks are mapped back.
        if (item.getItemId() == R.id.sort_dropdown) {
            View v = findViewById(R.id.sort_dropdown);
            PopupMenu popupMenu = new PopupMenu(this, v);

            for (SortExpression sortExpression : SortExpression.values()) {
                if (sortExpression.ordinal() >= SortExpression.byName.ordinal()) {
                    continue;
                }
                String title = CommonUtils.translateString(sortExpression.name());
                SpannableStringBuilder builder = new SpannableStringBuilder(title);
                // The current sort is shown bold and in the highlight colour.
                if (sortExpression == currentSortExpression) {
                    builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.highlighted_text)), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                popupMenu.getMenu().add(0, sortExpression.ordinal(), 0, builder);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item id came from ordinal(), so indexing values() gives back the same
                    // enum value.
                    SortExpression sortExpression = SortExpression.values()[item.getItemId()];
                    triggerSort(sortExpression);
                    return true;
                }
            });

            popupMenu.show();
        }

        // The base class still receives every item, the sort item included.
        return super.onOptionsItemSelected(item);
    }

    private void triggerSort(SortExpression sortExpression) {
        // Sorting is refused while a sync runs, with a warning dialog, and the current sort stays
        // unchanged.
        if(XLContentUtils.syncTracksRunning()) {
            Builder builder = new Builder(RMMyTracksHost.this);
            builder.setTitle(translateString("WarningSnycInProgressTitle"))
                    .setMessage(translateString("WarningSnycInProgressMessage"))
                    .setPositiveButton(translateString("okLabel"), null);
            builder.show();
            return;
        }

        // A new expression starts ascending, and choosing the same one again flips the direction.
        // For example, with byDate ascending, picking byDate gives byDate descending, and then
        // picking byName gives byName ascending.
        if (sortExpression != currentSortExpression) {
            currentSortExpression = sortExpression;
            currentSortAscending = true;
        } else {
            currentSortAscending = !currentSortAscending;
        }
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof RMMyTracks) {
            ((RMMyTracks) fragment).onSorted();
        }
    }

    public void sortByDate() {
        triggerSort(SortExpression.byDate);
        // The tooltip panel is closed once the sort has been applied.
        hideToolTip();
    }

    public void sortByName() {
        triggerSort(SortExpression.byName);
        hideToolTip();
    }

    public void sortByType() {
        triggerSort(SortExpression.byType);
        hideToolTip();
    }

    public Pair<SortExpression, Boolean> getSortExpression() {
        // A fresh pair of the sort expression and whether it is ascending, true meaning ascending.
        return new Pair<>(currentSortExpression, currentSortAscending);
    }

    /** all possible sort values of the track lists */
    public enum SortExpression {
        /**
         * Ordinals matter: the options menu offers only values before byName and uses ordinals as
         * menu item ids.
         */
        byDate,
        byType,
        byRegion,
        byDuration,
        byName,
        byLength,
        None,
    }

    /**
     * Returns whether all tracks of the current list are visible.
     *
     * @return
     */
    public boolean areAllTracksVisible() {
        // With an empty list this returns true, since no track is hidden.
        for (RMTrackLog track : getTrackIds().values()) {
            if (!ScarpedApp.isTrackVisible(track.getTrackId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the visibility of all tracks of the current list.
     *
     * @param visible either show (enable) or hide (disable)
     */
    public void setAllTracksVisibility(boolean visible) {
        // Changes every track in the current group, then has the fragment redraw through
        // onSyncFinished(true). fragment must be non-null at this point.
        HashMap<Integer, RMTrackLog> tracks = getTrackIds();
        for (RMTrackLog track : tracks.values()) {
            ScarpedApp.setTrackVisible(track.getTrackId(), visible);
        }
        fragment.onSyncFinished(true);
    }

    public boolean isActivityTypeAvailable(String type) {
        // Matches by position in mAvailableActivities. A type not in that list counts as shown.
        for (int i=0;i<mAvailableActivities.size();i++) {
            if (type.equals(mAvailableActivities.get(i))) {
                return mIsActivityChecked[i];
            }
        }
        return true;
    }

    /**
     * Get called by checkbox clicked. Update filter.
     *
     * @param sender
     */
    public void actionToggleActivityFilter(View sender) {
        if (sender instanceof AppCompatCheckBox == false) {
            return;
        }

        AppCompatCheckBox checkBox = (AppCompatCheckBox) sender;
        int index;
        try {
            // The checkbox's parent is taken as the row and the row's parent as the RecyclerView.
            // The row's adapter position is used as the index into mIsActivityChecked, so adapter
            // order must match mAvailableActivities. Any cast or lookup failure ends the call
            // quietly.
            RecyclerView recyclerView = (RecyclerView) checkBox.getParent().getParent();
            index = recyclerView.getChildAdapterPosition((View) checkBox.getParent());
        } catch (Exception ex) {
            return;
        }

        // A negative position, such as a row not bound to the adapter, or one past the flags is
        // ignored.
        if (index < 0 || index >= mIsActivityChecked.length) {
            return;
        }
        mIsActivityChecked[index] = checkBox.isChecked();
        // The list is reloaded only when the shared fragment exists, which happens in tab-button
        // mode.
        if (fragment instanceof RMMyTracks) {
            fragment.LoadList();
        }
    }

    /** array containing the information whether the corresponding activity is displayed or not */
    public boolean[] getIsActivityChecked() {
        // Returns the array itself, so writes through it change the filter that
        // isActivityTypeAvailable reads.
        return mIsActivityChecked;
    }

    public StringArray getAvailableActivities() {
        return mAvailableActivities;
    }

    public void actionRecordTrack(View sender) {
        // Recording needs a SkiAmade login. Without one, a message is shown whose callback opens
        // the login.
        if (de.jalmetix.utils.SkiAmadeUtils.loggedIn()) {
            QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTracking, "");
        } else {
            CommonUtils.presentMessage(CommonUtils.translateString("NotLoggedIn"), CommonUtils.translateString("login_required_tracking_message"),
                    false, new IOperationDone() {
                @Override
                public void operationDone() {
                    actionOpenLogin(null);
                }
            });
        }
    }

    public void actionSeason(View sender) {
        // The season button only shows the coming-soon notice.
        actionComingSoon(null);
    }
}
