/*
 * Shows one track's details and drives live recording through a bound tracking service. Each
 * onResume reads the track id from the launching intent and loads the track through
 * getTrackDetails into the shared static CURRENT_TRACK, which is announced through TRACK_CHANGED.
 * In tracking mode (no valid id, or the id being recorded), it binds the service so that start,
 * stop, pause, resume and abort can be sent to it. Tabs or menu buttons swap one of four fragments
 * (stats, chart, gallery, share) into the content area. updateUI recomputes every button's
 * visibility and enabled state from tracking mode, recording state, track origin and config flags,
 * while track, sync, service and GPS callbacks re-enter updateUI or finish the screen. onPause
 * unbinds, unregisters the listeners and saves the current track.
 */
package de.jalmetix.tracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMActivityWithTabLayout;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.XLContentFile;
import de.jalmetix.scarpedAPI.XLContentFileArray;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.DummyMenu;
import de.jalmetix.utils.FragmentGallery;
import de.jalmetix.utils.KomootUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TextWatcherForbidNewLine;
import de.jalmetix.utils.TrackChangeListener;
import de.jalmetix.utils.TrackSample;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.XLContentUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Implements the listener interfaces so it can register itself with the app's GPS, track-change
 * and sync-progress notifiers in onResume and with the tracking service in onServiceConnected. It
 * is also its own ServiceConnection for bindService.
 */
public class RMTrackDetailsV2 extends RMActivityWithTabLayout implements View.OnClickListener,
        MenuItem.OnMenuItemClickListener, TrackChangeListener, XLContentUtils.ISyncTracksProgressCallback,
        ITrackChangeCallback, TrackingListener, ServiceConnection, GpsStateListener {

    /**
     * Track shown by the most recently loaded details screen, shared by all instances and by any
     * code calling getCurrentTrackLog. In the shown code it is written only inside
     * TrackObservable.trackChanged, so every change also notifies TRACK_CHANGED's observers. It is
     * null after the shown track is removed or when no stored track was found.
     */
    private static RMTrackLog CURRENT_TRACK;

    /**
     * Observers added here receive the new RMTrackLog, or null, as the notify argument on every
     * setCurrentTrackLog call, even when the same track is set again, because setChanged runs each
     * time.
     */
    public static final Observable TRACK_CHANGED = new TrackObservable();

    private final String TAG = "RMTrackDetailsOverview2";

    /**
     * Bundle keys used by onSaveInstanceState; initialize restores from them only when both keys
     * are present and the saved track id still exists in the track manager.
     */
    private static final String instanceStateAdapterPosition = "INSTANCE_STATE_ADAPTER_POSITION";

    private static final String instanceStateTrackId = "INSTANCE_STATE_TRACK_ID";

    private ViewGroup mVgButtonsMenu;

    private View btnStart;
    private View btnStop;
    private View btnPause;
    private View btnResume;
    private View btnAbort;
    private View btnImgShowInMap;
    private View btnShowInMap;

    private View mVGButtonsTracking;

    private EditText etTrackRename;
    private TextView txtTrackRename;

    private LinearLayout llBottomToolbar;

    private LinearLayout llStartButton;
    private LinearLayout llStopButton;
    private LinearLayout llPauseButton;
    private LinearLayout llResumeButton;
    private LinearLayout llNewTrackButton;
    private LinearLayout llMapButton;
    private LinearLayout llNumbersButton;
    private LinearLayout llGraphButton;
    private LinearLayout llDiaryButton;

    private LinearLayout llButtonsSharePhotosSeason;
    private View btnTakePhoto;
    private View btnTakePhotoDisabled;

    /**
     * True when the screen records rather than views: mTrackId is the invalid id, or it is the id
     * RMTrackingService is currently recording. getTrackDetails recomputes it on each load, and
     * updateUI and onResume branch on it.
     */
    private boolean mTrackingMode = false;

    /**
     * Suppresses the GPS info window on the next onResume in tracking mode; onResume clears it
     * again right after that one check.
     */
    public boolean mUserHasJustGrantedLocationPermission = false;

    private View trackDetailsOptions;
    private View trackDetailsOptionsBackground;
    private View contentOverlay;

    private Fragment currentFragment;
    private FragmentTransaction fragmentTransaction;

    private RMTrackDetailsOverviewV2 detailsFragment;
    private RMTrackDetailsChartV2 chartFragment;
    private RMTrackDetailsShare shareFragment;
    private FragmentGallery galleryFragment;
    private View buttonStats;
    private View buttonGraph;
    private View buttonGallery;
    private View buttonShare;
    private View buttonCut;
    private LinearLayout buttonSync;
    private LinearLayout buttonDownload;
    private Button buttonDelete;
    private ArrayList<String> imagePaths;
    private XLContentFileArray images;

    private RMTrackLog mTrack;
    /**
     * Index, from 0 to 3, of the last content tab picked. The map tab at index 4 never stores
     * itself here, so the tab listener can return to this tab after opening the map.
     */
    private int mCurrentTab;

    /**
     * bound records that bindService succeeded and must be undone in onPause. connected records
     * that onServiceConnected has delivered service. Every call on service in this class is
     * guarded by connected, because bindService returns before the connection arrives.
     */
    private ITrackingService service;
    private boolean connected = false;
    private boolean bound = false;
    private ProgressDialog dialog;
    private DynamicRegionsAPI dynamicRegionsAPI;
    private TrackManagerAPI trackManagerAPI;
    /**
     * Saved with the instance state; onResume overwrites it from the intent's
     * TRACK_ADAPTER_POSITION extra whenever a track is loaded, with 0 as the default.
     */
    private int mTrackAdapterPosition = 0;
    private View tabMap;

    /**
     * setChanged must run before notifyObservers, or java.util.Observable skips the notification.
     * CURRENT_TRACK is assigned before notifying, so an observer that calls getCurrentTrackLog
     * during the callback already sees the new track.
     */
    private static class TrackObservable extends Observable {
        public void trackChanged(RMTrackLog track) {
            setChanged();
            CURRENT_TRACK = track;
            notifyObservers(track);
        }
    }

    private View tabShare;
    MenuItem editItem;

    /**
     * The not-logged-in dialog from ActionSync, kept so that a second call dismisses the first and
     * the login button can close it. It is reset to null on cancel and after the login button is
     * pressed.
     */
    private AlertDialog notLoggedInAlert;

    /**
     * Loads mTrack for mTrackId and publishes it as CURRENT_TRACK. If no track object is found but
     * the id still exists in the track manager, a new RMTrackLog is built for it. If the id does
     * not exist, mTrackId becomes the invalid id and mTrack stays null, so observers receive null
     * and setTitle falls back to the translated ActivityTracking text.
     */
    public void getTrackDetails() {
        mTrack = Utils.getTrack(mTrackId);

        if (mTrack == null) {
            if (trackManagerAPI.trackExists(mTrackId)) {
                mTrack = new RMTrackLog(mTrackId);
            } else {
                mTrackId = TrackManagerAPI.getInvalidTrackId();
            }
        } else {
            // touch is skipped only for the track the manager reports as currently recording;
            // every other loaded track gets it.
            if (mTrackId != trackManagerAPI.getCurrentlyRecordingTrack()) {
                mTrack.touch();
            }
        }

        setCurrentTrackLog(mTrack);

        setTitle(mTrack);
        // Example: while track 7 is the current tracking track and mTrackId is 7, this is true
        // even though a stored track was found; viewing another track, say 5, gives false.
        mTrackingMode = mTrackId == TrackManagerAPI.getInvalidTrackId() ||
                mTrackId == RMTrackingService.getCurrentTrackingTrackId();
        updateSettingsVisibility();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * GPS changes rerun updateUI because, in tracking mode, the show-in-map button's enabled state
     * depends on ScarpedApp's isGpsAvailable.
     */
    @Override
    public void onGpsSignalLost() {
        updateUI();
    }

    @Override
    public void onGpsSignalFound() {
        updateUI();
    }

    /**
     * Both static accessors synchronize on the class, so a read never interleaves with a write.
     * Observers are notified synchronously while that lock is held.
     */
    public static synchronized RMTrackLog getCurrentTrackLog() {
        return CURRENT_TRACK;
    }

    public static synchronized void setCurrentTrackLog(RMTrackLog l) {
        TrackObservable observable = (TrackObservable) TRACK_CHANGED;
        observable.trackChanged(l);
    }

    /**
     * Builds the view tree and its listeners once per instance; track loading and service binding
     * happen later, in onResume. Each button may be absent from a given layout, so each is wired
     * only when it is found.
     */
    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);
        setContentView(R.layout.rm_track_details_v2);
        mVgButtonsMenu = (ViewGroup) findViewById(R.id.vg_buttons_menu);

        btnStart = findViewById(R.id.btnStartTracking);
        btnStop = findViewById(R.id.btnStopTracking);
        btnPause = findViewById(R.id.btnPauseTracking);
        btnResume = findViewById(R.id.btnResumeTracking);
        btnAbort = findViewById(R.id.btnAbortTracking);
        btnImgShowInMap = findViewById(R.id.btnShowInMap);
        btnShowInMap = findViewById(R.id.showTrackInMap);

        if (btnStart != null) {
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionStart(v);
                }
            });

            // Image buttons get a state-list drawable built from the named icon; the same icon
            // name is reused for start and resume, and for stop and abort.
            if (btnStart instanceof ImageButton) {
                ((ImageButton) btnStart).setImageDrawable(Utils.createStateListDrawable("icon_play"));
            }
        }
        if (btnStop != null) {
            btnStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionStop(v);
                }
            });
            if (btnStop instanceof ImageButton) {
                ((ImageButton) btnStop).setImageDrawable(Utils.createStateListDrawable("icon_stop"));
            }
        }
        if (btnPause != null) {
            btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionPause(v);
                }
            });
            if (btnPause instanceof ImageButton) {
                ((ImageButton) btnPause).setImageDrawable(Utils.createStateListDrawable("icon_pause"));
            }
        }
        if (btnResume != null) {
            btnResume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionResume(v);
                }
            });
            if (btnResume instanceof ImageButton) {
                ((ImageButton) btnResume).setImageDrawable(Utils.createStateListDrawable("icon_play"));
            }
        }
        if (btnAbort != null) {
            btnAbort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionAbort(v);
                }
            });
            if (btnAbort instanceof ImageButton) {
                ((ImageButton) btnAbort).setImageDrawable(Utils.createStateListDrawable("icon_stop"));
            }
        }
        if (btnShowInMap != null) {
            btnShowInMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionShowInMap(v);
                }
            });
            if (btnShowInMap instanceof ImageButton) {
                ((ImageButton) btnShowInMap).setImageDrawable(Utils.createStateListDrawable("icon_map"));
            }
        }
        if (btnImgShowInMap != null) {
            btnImgShowInMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionShowInMap(v);
                }
            });
            if (btnImgShowInMap instanceof ImageButton) {
                ((ImageButton) btnImgShowInMap).setImageDrawable(Utils.createStateListDrawable("icon_map"));
            }
        }

        mVGButtonsTracking = findViewById(R.id.vg_buttons_tracking);

        trackDetailsOptions = findViewById(R.id.track_details_options);
        trackDetailsOptionsBackground = findViewById(R.id.track_details_options_background_hack);
        etTrackRename = (EditText) findViewById(R.id.track_name_rename);
        txtTrackRename = (TextView) findViewById(R.id.track_name_rename_txt);
        txtTrackRename.setText(CommonUtils.translateString("byName") + ": ");
        txtTrackRename.setGravity(Gravity.CENTER);
        contentOverlay = findViewById(R.id.track_details_content_overlay);

        // On every layout pass, this keeps the background view's height equal to the options
        // panel's height. Set only on a change: each set requests another layout pass.
        trackDetailsOptions.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = trackDetailsOptionsBackground.getLayoutParams();
                if (params.height == trackDetailsOptions.getHeight()) return;
                params.height = trackDetailsOptions.getHeight();
                trackDetailsOptionsBackground.setLayoutParams(params);
            }
        });

        // This menu is used only so that getItemTitle can look up each tab's title by resource id.
        DummyMenu menu = new DummyMenu();

        getMenuInflater().inflate(R.menu.menu_item_ids, menu);

        // Each entry of track_details_items names an id resource: getIdentifier resolves, for
        // example, an entry "track_graph" to R.id.track_graph. That id picks the matching field,
        // becomes the view's tag and is passed to onMenuItemClick when the view is clicked.
        for (String entry : getResources().getStringArray(R.array.track_details_items)) {
            int resId = getResources().getIdentifier(getPackageName() + ":id/" + entry, null, null);
            View view = Utils.createClassTabView(this, entry, CommonUtils.translateString(menu.getItemTitle(resId)),
                    R.layout.tabwidget_tab_track_details);
            if (resId == R.id.track_stats) {
                buttonStats = view;
            } else if (resId == R.id.track_graph) {
                buttonGraph = view;
            } else if (resId == R.id.track_gallery) {
                buttonGallery = view;
            } else if (resId == R.id.track_share) {
                buttonShare = view;
            } else if (resId == R.id.track_cut) {
                buttonCut = view;
            }

            view.setTag(resId);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemClick((Integer) v.getTag());
                }
            });
            mVgButtonsMenu.addView(view);
        }

        // Shown by showPendingDialog. Cancelling it, whether by the user or through
        // hidePendingDialog(true), finishes the activity.
        dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setMessage(CommonUtils.translateString("requesting_gps_pos"));
        dialog.setTitle(CommonUtils.translateString("noGPSSignal"));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();

        // A restored id is kept only if its track still exists. onResume still compares mTrackId
        // with the intent's TRACK_ID extra and takes the intent's value when the two differ.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(instanceStateAdapterPosition)
                    && savedInstanceState.containsKey(instanceStateTrackId)) {
                int savedTrackId = savedInstanceState.getInt(instanceStateTrackId);
                if (trackManagerAPI.trackExists(savedTrackId)) {
                    mTrackId = savedTrackId;
                    mTrackAdapterPosition = savedInstanceState.getInt(instanceStateAdapterPosition);
                }
            }
        }
        /**
         * Intercept touch events so when the user touches the overlay, nothing happens.
         */
        contentOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing. Prevent pages behind to be affected
            }
        });

        // Leaving the name field saves the current track, so a name typed in through onTextChanged
        // is persisted once editing ends.
        etTrackRename.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (CURRENT_TRACK != null && !hasFocus) {
                    ActionSave();
                }
            }
        });

        etTrackRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done only hides the keyboard and consumes the action; saving is left to the
                // focus listener and onPause.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    return true; // consume.
                }

                return false;
            }
        });

        etTrackRename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The inequality check and setTitle's own check keep this from looping: setTitle
                // rewrites the field only when its text differs from CURRENT_TRACK's name, and
                // after setName the two are equal.
                if (CURRENT_TRACK != null && !etTrackRename.getText().toString().equals(CURRENT_TRACK.getName())) {
                    CURRENT_TRACK.setName(etTrackRename.getText().toString());
                    setTitle(CURRENT_TRACK);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtTrackRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etTrackRename.requestFocus();
                etTrackRename.setSelection(etTrackRename.getText().length());
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etTrackRename, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Layouts that have a TabLayout use tabs instead of the button strip and tracking buttons,
        // which are hidden below. The icon and label arrays run in parallel, one entry per tab
        // position handled in the listener.
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        if (tabLayout != null) {
            String iconNames[] = {
                    "icon_trackdetails.png",
                    "icon_trackdetails_graph.png",
                    "icon_trackdetails_gallery.png",
                    "icon_share.png",
                    "icon_map.png"
            };
            String labels[] = {
                    "tab_overview",
                    "tour_details_graph",
                    "tour_details_pictures",
                    "tour_details_share",
                    "tab_map"
            };

            OnTabSelectedListener onTabSelectedListener = new OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    // Example: with the graph tab (1) selected, tapping the map tab (4) leaves
                    // mCurrentTab at 1, opens the map, then reselects tab 1. That calls
                    // selectGraphFragment again, which does nothing because the chart is already
                    // current.
                    if (position < 4) {
                        mCurrentTab = position;
                    }
                    switch (position) {
                        case 0:
                            selectStatsFragment();
                            break;
                        case 1:
                            selectGraphFragment();
                            break;
                        case 2:
                            selectGalleryFragment();
                            break;
                        case 3:
                            selectShareFragment();
                            break;
                        case 4:
                            actionShowInMap(null);
                            tabLayout.getTabAt(mCurrentTab).select();
                            break;
                    }
                }
            };
            setupTabLayout(iconNames, labels, onTabSelectedListener);
            isTabDeselectionAllowed = false;
            tabLayout.getTabAt(0).select();
            ViewGroup vg;
            // The share and map tab views are read as children 3 and 4 of the TabLayout's first
            // child so that updateUI can hide them. Any failure is only logged and leaves them
            // null.
            try {
                vg = (ViewGroup) tabLayout.getChildAt(0);
                tabShare = vg.getChildAt(3);
                tabMap = vg.getChildAt(4);
            } catch (Exception e) {
                Log.e("RMTrackDetailsOverview2", e.toString());
            }

            Utils.setVisibilityWithNullCheck(btnStart, View.GONE);
            Utils.setVisibilityWithNullCheck(btnStop, View.GONE);
            Utils.setVisibilityWithNullCheck(btnPause, View.GONE);
            Utils.setVisibilityWithNullCheck(btnResume, View.GONE);
            Utils.setVisibilityWithNullCheck(btnAbort, View.GONE);
            Utils.setVisibilityWithNullCheck(btnImgShowInMap, View.GONE);
            Utils.setVisibilityWithNullCheck(btnShowInMap, View.GONE);
            Utils.setVisibilityWithNullCheck(mVgButtonsMenu, View.GONE);
        }

        // Only layouts with a bottom toolbar have these views. Otherwise the fields stay null and
        // updateUI skips its whole toolbar block.
        llBottomToolbar = (LinearLayout) findViewById(R.id.bottomToolbar);
        if (llBottomToolbar != null) {
            llStartButton = (LinearLayout) findViewById(R.id.linearLayoutStartButton);
            llStopButton = (LinearLayout) findViewById(R.id.linearLayoutStopButton);
            llPauseButton = (LinearLayout) findViewById(R.id.linearLayoutPauseButton);
            llResumeButton = (LinearLayout) findViewById(R.id.linearLayoutResumeButton);
            llNewTrackButton = (LinearLayout) findViewById(R.id.linearLayoutNewTrackButton);
            llMapButton = (LinearLayout) findViewById(R.id.linearLayoutMapButton);
            llNumbersButton = (LinearLayout) findViewById(R.id.linearLayoutNumbersButton);
            llGraphButton = (LinearLayout) findViewById(R.id.linearLayoutGraphButton);
            llDiaryButton = (LinearLayout) findViewById(R.id.linearLayoutDiaryButton);

            llButtonsSharePhotosSeason = (LinearLayout) findViewById(R.id.llButtonsSharePhotosSeason);
            btnTakePhoto = findViewById(R.id.buttonTakePhoto);
            btnTakePhotoDisabled = findViewById(R.id.buttonTakePhotoDisabled);
        }
        // Requests the username list early; onUsersRetrieved later reads
        // XLContentUtils.getUsernames when the share dialog opens.
        XLContentUtils.requestUsernames();
    }

    /**
     * Graph and cut both show the chart fragment and differ only in its cutting mode.
     * setCuttingMode runs after selectGraphFragment because that call creates chartFragment on
     * first use. In layouts without a TabLayout, cutting mode also hides the show-in-map button.
     */
    private void onMenuItemClick(int itemId) {
        if (itemId == R.id.track_stats) {
            selectStatsFragment();
        } else if (itemId == R.id.track_graph) {
            selectGraphFragment();
            chartFragment.setCuttingMode(false);
            updateUI();
        } else if (itemId == R.id.track_gallery) {
            selectGalleryFragment();
        } else if (itemId == R.id.track_share) {
            selectShareFragment();
        } else if (itemId == R.id.track_cut) {
            selectGraphFragment();
            chartFragment.setCuttingMode(true);
            updateUI();
        }
        updateMenuItemSelection(itemId);
        updateUI();
    }

    /**
     * Marks exactly the button whose tag equals itemId as selected and clears all others. It
     * relies on each child carrying the Integer tag set in initialize, since the cast unboxes the
     * tag.
     */
    private void updateMenuItemSelection(int itemId) {
        for (int i = 0; i < mVgButtonsMenu.getChildCount(); i++) {
            View view = mVgButtonsMenu.getChildAt(i);
            if ((int) view.getTag() == itemId) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
        }
    }

    /**
     * Empties the back stack, then replaces the content area with the stats fragment, which is
     * created once and reused. Nothing happens when it is already current. commit is asynchronous,
     * so the fragment may not be attached yet when this returns.
     */
    public void selectStatsFragment() {
        if (detailsFragment == null) {
            detailsFragment = new RMTrackDetailsOverviewV2();
        }

        if (currentFragment != detailsFragment) {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStackImmediate returns false once nothing is left to pop, which ends the
            // loop.
            while (fm.popBackStackImmediate()) {
            }

            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContent, detailsFragment);
            fragmentTransaction.commit();
            currentFragment = detailsFragment;
        }
    }

    public void selectGraphFragment() {
        if (chartFragment == null) {
            chartFragment = new RMTrackDetailsChartV2();
        }
        if (currentFragment != chartFragment) {
            FragmentManager fm = getSupportFragmentManager();
            while (fm.popBackStackImmediate()) {
            }

            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContent, chartFragment);
            fragmentTransaction.commit();

            currentFragment = chartFragment;
        }
    }

    /**
     * Unlike the other selectors, this one refreshes imagePaths on every call, even when the
     * gallery is already shown. The TRACK_ID argument is set only when switching to the gallery.
     */
    public void selectGalleryFragment() {
        if (galleryFragment == null) {
            galleryFragment = new FragmentGallery();
        }
        resetImagePaths();
        if (currentFragment != galleryFragment) {
            Bundle args = new Bundle();
            args.putInt("TRACK_ID", mTrackId);
            galleryFragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            while (fm.popBackStackImmediate()) {
            }

            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContent, galleryFragment);
            fragmentTransaction.commit();

            currentFragment = galleryFragment;
        }
    }

    /**
     * RMTrackDetailsShare receives this activity in its constructor and, on each switch to it, the
     * current track id as an argument.
     */
    private void selectShareFragment() {
        if (shareFragment == null) {
            shareFragment = new RMTrackDetailsShare(this);
        }

        if (currentFragment != shareFragment) {
            Bundle args = new Bundle();
            args.putInt("TRACK_ID", mTrackId);
            shareFragment.setArguments(args);
            FragmentManager fm = getSupportFragmentManager();
            while (fm.popBackStackImmediate()) {
            }

            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContent, shareFragment);
            fragmentTransaction.commit();
            currentFragment = shareFragment;
        }
    }

    /**
     * Rebuilds imagePaths from the track manager's images, keeping only valid entries in their
     * original order. Example: images [valid a, invalid b, valid c] give paths [a, c]. For the
     * invalid id or a deleted track, images and imagePaths keep their previous values.
     */
    private void resetImagePaths() {
        if (mTrackId != TrackManagerAPI.getInvalidTrackId() && trackManagerAPI.trackExists(mTrackId)) {
            images = trackManagerAPI.getImages(mTrackId);
            imagePaths = new ArrayList<>();
            if (!images.isEmpty()) {
                for (int i = 0; i < images.size(); i++) {
                    XLContentFile image = images.get(i);
                    if (image.isValid()) {
                        imagePaths.add(images.get(i).getPathString());
                    }
                }
            }
        }
    }

    /**
     * Recomputes the screen from current state; actions and callbacks all end here. The passes
     * below overwrite one another, so later rules win: tracking mode first, then the
     * recording-track override for the map tab, then Config.ENABLED_COMMUNITY, then the
     * origin-group rules for temporary tracks.
     */
    @Override
    public void updateUI() {
        setTitle(CURRENT_TRACK);

        // Any attached overview fragment reloads its details before the visibility passes run.
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags != null) {
            for (Fragment f : frags) {
                if (f instanceof RMTrackDetailsOverviewV2) {
                    ((RMTrackDetailsOverviewV2) f).updateTrackDetails();
                }
            }
        }

        resetImagePaths();
        super.updateUI();

        // There are three toolbar states: viewing a stored track (not tracking mode); tracking
        // mode with a recording running; and tracking mode before recording, where only start and
        // diary are offered, together with the disabled photo button.
        if (llBottomToolbar != null) {
            if (!isTrackingMode()) {
                boolean detailsFragmentSelected = currentFragment == detailsFragment;
                Utils.setVisibilityWithNullCheck(llStartButton, View.GONE);
                Utils.setVisibilityWithNullCheck(llPauseButton, View.GONE);
                Utils.setVisibilityWithNullCheck(llStopButton, View.GONE);
                Utils.setVisibilityWithNullCheck(llResumeButton, View.GONE);

                Utils.setVisibilityWithNullCheck(llNewTrackButton, View.VISIBLE);
                Utils.setVisibilityWithNullCheck(llMapButton, View.VISIBLE);
                // The numbers and graph shortcuts swap: on the stats fragment the graph shortcut
                // shows, and on any other fragment the numbers shortcut shows.
                Utils.setVisibilityWithNullCheck(llNumbersButton, detailsFragmentSelected
                        ? View.GONE : View.VISIBLE);
                Utils.setVisibilityWithNullCheck(llGraphButton, detailsFragmentSelected
                        ? View.VISIBLE : View.GONE);
                Utils.setVisibilityWithNullCheck(llDiaryButton, View.VISIBLE);

                Utils.setVisibilityWithNullCheck(llButtonsSharePhotosSeason, View.VISIBLE);
                Utils.setVisibilityWithNullCheck(btnTakePhoto, View.GONE);
                Utils.setVisibilityWithNullCheck(btnTakePhotoDisabled, View.GONE);
            } else {
                if (isCurrentlyTracking()) {
                    boolean isPaused = RMTrackingService.isPaused();
                    boolean detailsFragmentSelected = currentFragment == detailsFragment;

                    Utils.setVisibilityWithNullCheck(llStartButton, View.GONE);
                    // Pause and resume are mutually exclusive, both decided by
                    // RMTrackingService.isPaused.
                    Utils.setVisibilityWithNullCheck(llPauseButton, isPaused ? View.GONE : View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(llResumeButton, isPaused ? View.VISIBLE : View.GONE);
                    Utils.setVisibilityWithNullCheck(llStopButton, View.VISIBLE);

                    Utils.setVisibilityWithNullCheck(llNewTrackButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llMapButton, View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(llNumbersButton, detailsFragmentSelected
                            ? View.GONE : View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(llGraphButton, detailsFragmentSelected
                            ? View.VISIBLE : View.GONE);
                    Utils.setVisibilityWithNullCheck(llDiaryButton, View.GONE);

                    Utils.setVisibilityWithNullCheck(llButtonsSharePhotosSeason, View.GONE);
                    Utils.setVisibilityWithNullCheck(btnTakePhoto, View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(btnTakePhotoDisabled, View.GONE);
                } else {
                    Utils.setVisibilityWithNullCheck(llStartButton, View.VISIBLE);
                    Utils.setVisibilityWithNullCheck(llPauseButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llStopButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llResumeButton, View.GONE);

                    Utils.setVisibilityWithNullCheck(llNewTrackButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llMapButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llNumbersButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llGraphButton, View.GONE);
                    Utils.setVisibilityWithNullCheck(llDiaryButton, View.VISIBLE);

                    Utils.setVisibilityWithNullCheck(llButtonsSharePhotosSeason, View.GONE);
                    Utils.setVisibilityWithNullCheck(btnTakePhoto, View.GONE);
                    Utils.setVisibilityWithNullCheck(btnTakePhotoDisabled, View.VISIBLE);
                }
            }
        }

        // Tracking mode hides share, sync, cut and the share and map tabs. The map button is
        // enabled when GPS is available or the track already has samples; outside tracking mode
        // only samples count. Example: a track with 0 samples and no GPS leaves the button
        // disabled.
        if (mTrackingMode) {
            mVGButtonsTracking.setVisibility(View.VISIBLE);
            Utils.setVisibilityWithNullCheck(buttonGraph, View.VISIBLE);
            Utils.setVisibilityWithNullCheck(buttonShare, View.GONE);
            Utils.setVisibilityWithNullCheck(buttonSync, View.GONE);
            Utils.setVisibilityWithNullCheck(buttonCut, View.GONE);

            Utils.setVisibilityWithNullCheck(tabShare, View.GONE);
            Utils.setVisibilityWithNullCheck(tabMap, View.GONE);
            btnShowInMap.setEnabled(CURRENT_TRACK != null && (
                    ScarpedApp.getInstance().isGpsAvailable() ||
                            trackManagerAPI.calculateSampleCount(CURRENT_TRACK.getTrackId()) > 0)
            );
        } else {
            Utils.setVisibilityWithNullCheck(mVGButtonsTracking, View.INVISIBLE);
            Utils.setVisibilityWithNullCheck(buttonGraph, View.VISIBLE);
            Utils.setVisibilityWithNullCheck(buttonShare, View.VISIBLE);
            Utils.setVisibilityWithNullCheck(buttonSync, View.VISIBLE);
            Utils.setVisibilityWithNullCheck(buttonCut, View.VISIBLE);

            Utils.setVisibilityWithNullCheck(tabShare, View.VISIBLE);
            Utils.setVisibilityWithNullCheck(tabMap, View.VISIBLE);
            btnShowInMap.setEnabled(CURRENT_TRACK != null &&
                    trackManagerAPI.calculateSampleCount(CURRENT_TRACK.getTrackId()) > 0
            );
        }

        // True only when this screen shows the track the service is recording. It sets the
        // activated state of all tracking buttons and makes the map tab visible again, overriding
        // the hiding above.
        boolean buttonTracking = mTrackId != TrackManagerAPI.getInvalidTrackId() &&
                mTrackId == RMTrackingService.getCurrentTrackingTrackId();
        if (btnStart != null)
            btnStart.setActivated(buttonTracking);
        if (btnResume != null)
            btnResume.setActivated(buttonTracking);
        if (btnAbort != null)
            btnAbort.setActivated(buttonTracking);
        if (btnPause != null) {
            btnPause.setActivated(buttonTracking);
        }
        if (btnStop != null)
            btnStop.setActivated(buttonTracking);
        if (buttonTracking && tabMap != null) {
            tabMap.setVisibility(View.VISIBLE);
        }

        // With community features off, share and sync stay hidden whatever the earlier passes set.
        if (!Config.ENABLED_COMMUNITY) {
            if (buttonShare != null) {
                buttonShare.setVisibility(View.GONE);
            }
            if (buttonSync != null) {
                buttonSync.setVisibility(View.GONE);
            }
        }
        updateButtonStates();

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        if (f instanceof de.jalmetix.utils.RMFragment) {
            ((de.jalmetix.utils.RMFragment) f).updateUI();
        }

        // Example: a track in the origin group returned by getOriginGroupKomoot that
        // isTemporaryTrack reports as temporary shows download and hides delete, sync, share and
        // cut. A non-temporary track of that group hides sync, share and cut but keeps delete. For
        // the invalid id both flags stay false.
        boolean temporary = false;
        boolean komootTrack = false;
        if (mTrackId != TrackManagerAPI.getInvalidTrackId()) {
            String originGroup = trackManagerAPI.getOriginGroup(mTrackId);
            komootTrack = originGroup.equals(TrackManagerAPI.getOriginGroupKomoot());
            temporary = trackManagerAPI.trackExists(mTrackId) && trackManagerAPI.isTemporaryTrack(mTrackId) &&
                    komootTrack;
        }
        if (buttonDownload != null) {
            buttonDownload.setVisibility(temporary ? View.VISIBLE : View.GONE);
        }
        if (temporary || komootTrack) {
            if (buttonSync != null) {
                buttonSync.setVisibility(View.GONE);
            }
            if (buttonShare != null) {
                buttonShare.setVisibility(View.GONE);
            }
            if (buttonCut != null) {
                buttonCut.setVisibility(View.GONE);
            }
        }
        if (buttonDelete != null) {
            buttonDelete.setVisibility(temporary ? View.GONE : View.VISIBLE);
        }

        // Runs last so that its cutting-mode check sees the final currentFragment.
        updateShowInMapVisibility();
    }

    /**
     * Unregisters from the service before unbinding. The service is stopped only if it was
     * connected and RMTrackingService.isRunning reports false, so a running recording keeps its
     * service. connected is read by both checks before it is reset.
     */
    @Override
    protected void onPause() {

        if (bound) {
            if (connected) {
                service.unregisterForUpdates(this);
            }
            unbindService(this);
            bound = false;

            if (connected && !RMTrackingService.isRunning()) {
                stopService(new Intent(this, RMTrackingService.class));
            }
            connected = false;
        }
        XLContentUtils.unregisterSyncTrackProgressListener(this);
        ScarpedApp.getInstance().unregisterTrackChangeListener(this);
        ScarpedApp.getInstance().unregisterGpsStateListener(this);
        // Clearing focus fires the focus listener, which saves when CURRENT_TRACK is set. The
        // explicit save below also covers the case where the field never had focus.
        if (etTrackRename.hasFocus()) {
            etTrackRename.clearFocus();
        }
        // persist pending changes of the current track
        ActionSave();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(instanceStateTrackId, mTrackId);
        outState.putInt(instanceStateAdapterPosition, mTrackAdapterPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registers the listeners that onPause removes, then reconciles mTrackId with the intent's
     * TRACK_ID extra; a missing extra means the invalid id, which means tracking mode. The service
     * is bound only in tracking mode, and each bind here is paired with the unbind in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ScarpedApp.getInstance().registerGpsStateListener(this);
        XLContentUtils.registerSyncTrackProgressListener(this);
        ScarpedApp.getInstance().registerTrackChangeListener(this);

        int newTrackId = getIntent().getIntExtra("TRACK_ID", TrackManagerAPI.getInvalidTrackId());
        // A new id switches back to stats first, so the chart is no longer current, then drops
        // chartFragment so the next graph selection builds a new chart for the new track.
        if (mTrackId != newTrackId) {
            mTrackId = newTrackId;
            selectStatsFragment();
            chartFragment = null;
            updateMenuItemSelection(R.id.track_stats);
        }

        if (currentFragment == null) {
            selectStatsFragment();
            updateMenuItemSelection(R.id.track_stats);
        }
        // Provisional value; getTrackDetails below recomputes it from the loaded id and the
        // recording track.
        mTrackingMode = (mTrackId == TrackManagerAPI.getInvalidTrackId());

        getTrackDetails();

        if (mTrack != null) {
            resetImagePaths();
            mTrackAdapterPosition = getIntent().getIntExtra("TRACK_ADAPTER_POSITION", 0);
            setTitle(RMTrackDetailsV2.getCurrentTrackLog());
        } else {
            // Only a viewing screen closes here. In tracking mode a null track is kept, and the
            // screen stays open to bind the service.
            if (!mTrackingMode) {
                // there is no track with this id any longer.
                finish();
            }
        }

        if (mTrackingMode) {
            Intent serviceConnectIntent = new Intent(this, RMTrackingService.class);
            bound = bindService(serviceConnectIntent, this, Context.BIND_AUTO_CREATE);

            // The GPS info window is skipped right after the user granted location permission and
            // in the showcase version.
            if (!ScarpedApp.isGpsActivated() && !mUserHasJustGrantedLocationPermission && !Config.SHOWCASE_VERSION) {
                ScarpedApp.showGPSInfowindow(this);
            }
            mUserHasJustGrantedLocationPermission = false;
        }

        if (getIntent().getBooleanExtra("SHOW_GALLERY_FRAGMENT", false)) {

            // show the gallery on startup
            selectGalleryFragment();

            // remove extra so it is handled only once
            getIntent().removeExtra("SHOW_GALLERY_FRAGMENT");
        }
    }

    protected void updateShowInMapVisibility() {
        // no button in the toolbar
        if (tabLayout != null) {
            if (btnShowInMap != null) {
                btnShowInMap.setVisibility(View.GONE);
            }
            return;
        }

        if (btnShowInMap != null) {
            if (currentFragment instanceof RMTrackDetailsChartV2 &&
                    ((RMTrackDetailsChartV2) currentFragment).getCuttingMode()) {
                btnShowInMap.setVisibility(View.GONE);
            } else {
                btnShowInMap.setVisibility(View.VISIBLE);
            }
        }
    }

    public void actionStart(View v) {
        // Request code LOCATION_PERMISSION_REQUIRED_TO_START_TRACKING matches the PERMISSION_GRANTED
        // check in onServiceConnected, which calls this again after the grant.
        if (!scarpedApp.checkAndRequestPermission(this, "android.permission.ACCESS_FINE_LOCATION", PreferenceKeys.LOCATION_PERMISSION_REQUIRED_TO_START_TRACKING)) {
            return;
        }

        // With GPS off nothing starts; outside the showcase version the user only sees the info
        // window.
        if (!ScarpedApp.isGpsActivated()) {
            if (!Config.SHOWCASE_VERSION) {
                ScarpedApp.showGPSInfowindow(this);
            }
        } else {
            // The service is started in the foreground before the toggle. If onServiceConnected
            // has not fired yet, only the service start happens here.
            ContextCompat.startForegroundService(this, new Intent(this, RMTrackingService.class));
            if (connected) {
                service.startStopTracking();
            }
            Intent intent = getIntent();
            // The new recording's id is written back into the intent's TRACK_ID extra. Otherwise
            // the next onResume would compare against the old extra and switch the screen back to
            // it.
            mTrackId = RMTrackingService.getCurrentTrackingTrackId();
            intent.putExtra("TRACK_ID", mTrackId);
            getTrackDetails();
            if (galleryFragment != null) {
                galleryFragment.setTrackId(mTrackId);
            }
            updateUI();
        }
    }

    /**
     * Asks for confirmation: only Yes calls actionStopConfirmed, and No just closes the dialog.
     */
    public void actionStop(View v) {
        Builder builder = new Builder(this);
        builder.setMessage(CommonUtils.translateString("trackingStopQ"));

        builder.setNegativeButton(CommonUtils.translateString("No"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(CommonUtils.translateString("Yes"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionStopConfirmed();
            }
        });
        builder.show();

    }

    /**
     * Also reached from onServiceConnected through the STOP_TRACKING extra. startStopTracking is
     * the same call actionStart makes; it is sent only when connected. The track is reloaded
     * before the rename dialog, which opens only if a track object exists.
     */
    private void actionStopConfirmed() {
        if (connected) {
            service.startStopTracking();
        }

        getTrackDetails();
        updateUI();

        if (mTrack != null) {
            de.jalmetix.tracker.Utils.showTrackRenameDialog(mTrack.getName(), this, this);
        }
    }

    /**
     * pauseResumeTracking is also what actionResume sends; afterwards updateUI swaps pause and
     * resume based on RMTrackingService.isPaused.
     */
    public void actionPause(View v) {
        if (connected) {
            service.pauseResumeTracking();
        }
        updateUI();
    }

    /**
     * Uses the same GPS check and foreground-service start as actionStart, then sends the same
     * pauseResumeTracking call as actionPause.
     */
    public void actionResume(View v) {
        if (!ScarpedApp.isGpsActivated()) {
            if (!Config.SHOWCASE_VERSION) {
                ScarpedApp.showGPSInfowindow(this);
            }
        } else {
            ContextCompat.startForegroundService(this, new Intent(this, RMTrackingService.class));
            if (connected) {
                service.pauseResumeTracking();
            }
            updateUI();
        }
    }

    /**
     * Only okLabel aborts; the negative button has no listener and just closes the dialog.
     */
    public void actionAbort(View v) {
        Builder builder = new Builder(this);
        builder.setMessage(CommonUtils.translateString("trackingAbortTrackQ"))
                .setCancelable(true)
                .setPositiveButton(CommonUtils.translateString("okLabel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                abortTracking();
                            }
                        })
                .setNegativeButton(CommonUtils.translateString("abort"), null);
        builder.show();
    }

    /**
     * Without a connected service nothing happens, and the UI is not refreshed either.
     */
    private void abortTracking() {
        if (connected) {
            service.abortTracking();
            updateUI();
        }
    }

    /**
     * Start is enabled only when not recording; stop and abort only while recording; pause while
     * recording and not paused; resume while recording and paused.
     */
    private void updateButtonStates() {
        boolean isRecording = RMTrackingService.isRecording();
        boolean isPaused = RMTrackingService.isPaused();

        btnStart.setEnabled(!isRecording);
        btnStop.setEnabled(isRecording);
        btnPause.setEnabled(isRecording && !isPaused);
        btnResume.setEnabled(isRecording && isPaused);
        btnAbort.setEnabled(isRecording);
    }

    @Override
    protected void onPostResume() {
        // A TAKE_SCREENSHOT extra makes the screen capture its summary and open the share intent.
        // takeScreenshot resets the extra to false, so later resumes skip this.
        if (getIntent().getBooleanExtra("TAKE_SCREENSHOT", false)) {
            takeScreenshotAction(null);
        }
        updateUI();
        super.onPostResume();
    }

    /**
     * Actions that need the bound service wait until this callback. A pending start after the
     * location permission was granted (request code LOCATION_PERMISSION_REQUIRED_TO_START_TRACKING,
     * the same code actionStart asks with) and a stop request from the intent are run here. Each
     * extra is removed afterwards so that a later rebind does not repeat it.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder _service) {
        RMTrackingService.LocalBinder binder = (RMTrackingService.LocalBinder) _service;
        service = binder.getTrackingService();
        // Registration here is paired with unregisterForUpdates in onPause, which runs only while
        // connected.
        service.registerForUpdates(this);
        connected = true;
        if (getIntent().getIntExtra(PreferenceKeys.PERMISSION_GRANTED, -1) == PreferenceKeys.LOCATION_PERMISSION_REQUIRED_TO_START_TRACKING) {
            actionStart(null);
            getIntent().removeExtra(PreferenceKeys.PERMISSION_GRANTED);
        }

        if (getIntent().getBooleanExtra("STOP_TRACKING", false)) {
            actionStopConfirmed();
            getIntent().removeExtra("STOP_TRACKING");
        }

        updateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only connected is cleared; bound stays true so that onPause still unbinds.
        connected = false;
    }

    @Override
    public void updateUiValues(float elapsedSeconds, float currentSpeedKmH, float elapsedMovementSeconds, float distance, float currentSpeed,
                               float currentAvgSpeed, float maxSpeed, float currentAltitude, float ascent,
                               float descent, boolean paused) {
        // Live values reach only a current fragment that implements TrackingListener; any other
        // fragment gets nothing.
        if (currentFragment instanceof TrackingListener) {
            ((TrackingListener) currentFragment).updateUiValues(elapsedSeconds, currentSpeedKmH, elapsedMovementSeconds, distance, currentSpeed,
                    currentAvgSpeed, maxSpeed,
                    currentAltitude, ascent, descent, paused);
        }
    }

    @Override
    public void showPendingDialog() {
        dialog.show();
    }

    @Override
    public void hidePendingDialog(boolean error) {
        // On error the dialog is cancelled, which fires its cancel listener and finishes the
        // activity; on success it is dismissed, which does not.
        if (error) {
            CommonUtils.showStyledToast(this, CommonUtils.translateString("noTrackingAvailable"), Toast.LENGTH_LONG);
            dialog.cancel();
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void goToDetailActivity(int trackId) {
        getTrackDetails();
        updateUI();

        // selectGraphFragment does nothing while the chart is current. Switching to stats and
        // dropping chartFragment forces a new chart to be built for the reloaded track.
        if (currentFragment == chartFragment) { // refresh graph
            selectStatsFragment();
            chartFragment = null;
            selectGraphFragment();
        }
    }

    @Override
    public void gotoListActivity() {
        getTrackDetails();
        finish();
    }

    /**
     * Also serves actionShowInMap, the map tab and the map3d menu item. For the invalid id nothing
     * opens; otherwise the app's tracks to render are cleared and the map flies to this track,
     * receiving this activity's intent.
     */
    @Override
    public void onClick(View v) {
        if (getIntent().getBooleanExtra(PreferenceKeys.FromMapView.key,
                PreferenceKeys.FromMapView.defaultValue)) {
            finish(); // when coming from the map, simply close the activity instead of reopening a new map
            return;
        }

        if (mTrackId != TrackManagerAPI.getInvalidTrackId()) {
            ScarpedApp theApp = ScarpedApp.getInstance();
            theApp.clearTracksToRender();
            theApp.flyToTrack(this, mTrackId, getIntent());
        }
    }

    public void actionShowInMap(View view) {
        onClick(view);
    }

    /**
     * The subtitle comes from the track argument, while the rename field always mirrors
     * CURRENT_TRACK's name, or an empty string when it is null. The field is written only when its
     * text differs, which keeps onTextChanged from firing without need.
     */
    @SuppressLint("NewApi")
    public void setTitle(RMTrackLog track) {
        String visualTitle;
        if (track == null) {
            visualTitle = CommonUtils.translateString("ActivityTracking");
        } else {
            visualTitle = RMTrackLog.getTrackName(track.getName(),
                    getIntent().getIntExtra("TRACK_ADAPTER_POSITION", 0));
        }

        String name = RMTrackDetailsV2.getCurrentTrackLog() == null ? "" : RMTrackDetailsV2.getCurrentTrackLog().getName();

        if (!etTrackRename.getText().toString().equals(name)) {
            etTrackRename.setText(name);
        }

        // The title is stored both as the ACTIVITY_TITLE extra and in subtitle before the action
        // bar is adjusted.
        getIntent().putExtra("ACTIVITY_TITLE", visualTitle);
        subtitle = visualTitle;
        adjustActionBar();
    }

    /**
     * @param activityToStartAfterScreenshot Intent of the activity to start once the screenshot has been saved to
     *                                       the file system. You can specify `null` if you only want to save the
     *                                       screenshot.
     */
    public void takeScreenshot(final Intent activityToStartAfterScreenshot) {
        // If the summary view is not in the hierarchy yet, the stats fragment is selected and the
        // capture is retried on the main thread 100 ms later, repeating until the view appears;
        // the fragment commit is asynchronous.
        View summaryView = findViewById(R.id.tabSummary);
        if (summaryView == null) {
            selectStatsFragment();
            CommonUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    takeScreenshot(activityToStartAfterScreenshot);
                }
            }, 100L);
            return;
        }
        // The view is measured at exactly 400 px wide with unconstrained height, so the bitmap is
        // 400 px wide and as tall as the content needs, whatever the screen size. Laying it out at
        // the origin makes getWidth and getHeight match the measured size.
        summaryView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        summaryView.layout(0, 0, summaryView.getMeasuredWidth(), summaryView.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(summaryView.getWidth(), summaryView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        summaryView.draw(c);

        String dirName = ScarpedApp.getInstance().getExternalCacheDir() + "/temp";
        // The file path is fixed, so each screenshot overwrites the previous one. The path is
        // passed on only if writing succeeded.
        String fileName = ScarpedApp.getInstance().getExternalCacheDir() + "/temp/description.png";
        boolean written = false;

        try {
            File dir = new File(dirName);
            dir.mkdirs();
            File file = new File(fileName);
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            BufferedOutputStream os = new BufferedOutputStream(fOut, 8 * 1024);
            try {
                // PNG is lossless, so the quality value 92 does not change the output. written
                // stays false when compress fails or an IOException occurs.
                written = b.compress(Bitmap.CompressFormat.PNG, 92, os);

                os.flush();
            } finally {
                os.close();
                fOut.close();
            }
        } catch (IOException e) {
            written = false;
            e.printStackTrace();
        }

        // The pixels are released right away, since the bitmap is not used after the write.
        b.recycle();

        // The list holds the file path on success and is empty on failure. It is put on both the
        // target intent and this activity's intent.
        ArrayList<String> fileNames = new ArrayList<String>();
        if (written) {
            fileNames.add(fileName);
        }
        if (activityToStartAfterScreenshot != null) {
            activityToStartAfterScreenshot.putStringArrayListExtra("DESCRIPTION_FILEPATH_STRING_ARRAY",
                    fileNames);
        }
        getIntent().putStringArrayListExtra(
                "DESCRIPTION_FILEPATH_STRING_ARRAY", fileNames);
        getIntent().putExtra("TAKE_SCREENSHOT", false);
        if (activityToStartAfterScreenshot != null) {
            startActivity(activityToStartAfterScreenshot);
        }
    }

    /**
     * Copies every extra of this activity's intent into the share intent, then captures the
     * screenshot and starts that intent.
     */
    public void takeScreenshotAction(View view) {
        Intent intent = QuickLinkFactory.generateShareTrackIntent(this, mTrackId);
        intent.putExtras(getIntent());
        takeScreenshot(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The settings item is always shown as an action; its icon toggles the options panel in
        // onOptionsItemSelected, and updateSettingsVisibility then decides whether it is visible.
        editItem = menu.add(Menu.NONE, R.id.track_details_settings, Menu.NONE, "");

        MenuItemCompat.setShowAsAction(editItem,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        editItem.setIcon(R.drawable.icon_trackdetails_settings);

        updateSettingsVisibility();

        return true;

    }

    /**
     * Hides the settings item whenever it exists. getTrackDetails also calls this, and editItem is
     * null until the options menu has been created, which is why the check is there.
     */
    private void updateSettingsVisibility() {
        if (editItem != null) {
            editItem.setVisible(false);
        }
    }

    /**
     * The settings item toggles the options panel, its background and the overlay together. On
     * open, a layout listener keeps the overlay's top at the panel's bottom, so touches below the
     * panel land on the overlay's empty click handler. Every item, handled or not, is also passed
     * to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.track_details_settings) {
            if (trackDetailsOptions.getVisibility() == View.VISIBLE) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                etTrackRename.clearFocus();
                trackDetailsOptions.setVisibility(View.GONE);
                trackDetailsOptionsBackground.setVisibility(View.GONE);
                contentOverlay.setVisibility(View.GONE);
            } else {
                trackDetailsOptions.setVisibility(View.VISIBLE);
                trackDetailsOptionsBackground.setVisibility(View.VISIBLE);
                contentOverlay.setVisibility(View.VISIBLE);
                trackDetailsOptions.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                        .OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentOverlay.setTop(trackDetailsOptions.getBottom());
                    }
                });
            }
        } else if (item.getItemId() == R.id.map3d) {
            onClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves CURRENT_TRACK rather than mTrack; after getTrackDetails both refer to the same track.
     */
    public void ActionSave() {
        if (CURRENT_TRACK != null) {
            CURRENT_TRACK.save();
        }
    }

    /**
     * Sharing needs an existing track, an NID other than getInvalidNID and a logged-in user. Each
     * failed check shows its own translated message, and an unknown track id does nothing at all.
     */
    public void actionShareWithFriend(View v) {
        if (trackManagerAPI.trackExists(mTrackId)) {
            if (trackManagerAPI.getNID(mTrackId).equals(scarpedAPI.getInvalidNID())) {
                XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("TrackSyncBeforeSharing"));
            } else if (!XLContentUtils.loggedIn()) {
                XLContentUtils.presentMessageOnMainThread(CommonUtils.translateString("LoginBeforeSharing"));
            } else {
                ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.MyAlertDialogTheme);
                LayoutInflater inflater = RMLayoutInflater.from(context);

                final View dialogLayout = inflater.inflate(R.layout.dialog_share_track_with, null);
                final AutoCompleteTextView actv = ((AutoCompleteTextView) dialogLayout.findViewById(R.id.actv_usernames));
                // Fills the autocomplete from the username list requested in initialize.
                onUsersRetrieved(actv);
                actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });
                actv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Go only closes the suggestion list; submitting still needs the OK
                        // button.
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            actv.dismissDropDown();
                            return true;
                        }
                        return false;
                    }
                });
                actv.addTextChangedListener(new TextWatcherForbidNewLine());

                Builder builder = new Builder(this);

                final RMActivity thisActivity = this;
                builder.setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The entered text is resolved as a username or mail to a UID. An invalid
                        // UID does nothing, without any message. Otherwise a confirmation naming
                        // the track and the user opens, and OK shares the track with a one-element
                        // UIntArray holding that UID.
                        final long uid = XLContentUtils.getUIDFromUsernameOrMail(actv.getText().toString()).first;
                        if (uid != scarpedAPI.getInvalidUID()) {
                            Builder builder = new Builder(thisActivity);
                            builder.setMessage(String.format(CommonUtils.translateString("ShareTrackWithQ"), Utils.getTrack
                                    (mTrackId).getName(), XLContentUtils.getUsername(uid)))
                                    .setPositiveButton(CommonUtils.translateString("okLabel"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            UIntArray users = new UIntArray();
                                            users.add(uid);
                                            XLContentUtils.shareTrack(mTrackId, users);
                                        }
                                    })
                                    .setNegativeButton(CommonUtils.translateString("no"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            builder.show();
                        }
                    }
                });
                builder.setView(dialogLayout);
                builder.setNegativeButton("Cancel", null);
                AlertDialog alertDialog = builder.show();
                // However the dialog closes, the suggestion list and the keyboard are hidden with
                // it.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        actv.dismissDropDown();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
                    }
                });
                // The field takes focus and the keyboard is toggled so the user can type a name at
                // once.
                actv.requestFocus();
                InputMethodManager imgr = (InputMethodManager) scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * The upload runs in the callback after the access token is set, and only for a track that
     * exists and is not temporary; otherwise the TrackDoesNotExist message is shown.
     */
    public void actionUploadToKomoot(View v) {
        KomootUtils.setUserAccessToken(this, new IOperationDone() {
            @Override
            public void operationDone() {
                if (trackManagerAPI.trackExists(mTrackId) && !trackManagerAPI.isTemporaryTrack(mTrackId)) {
                    KomootUtils.uploadTrack(mTrackId);
                } else {
                    CommonUtils.presentMessage(CommonUtils.translateString("TrackDoesNotExist"), true);
                }
            }
        });
    }

    /**
     * Deletes CURRENT_TRACK's id, passing the current service reference, and finishes the screen
     * once the deletion reports done.
     */
    public void ActionRemove() {
        scarpedApp.deleteTrack(CURRENT_TRACK.getTrackId(), this, service, new IOperationDone() {
            @Override
            public void operationDone() {
                finish();
            }
        });
    }

    public void ActionRename(View v) {
        de.jalmetix.tracker.Utils.showTrackRenameDialog(CURRENT_TRACK.getName(), this, this);
    }

    /**
     * When logged in, Config.DSS adds a confirmation before syncing, otherwise the sync starts at
     * once; the result arrives in onSyncFinished. When not logged in, a login dialog opens without
     * DSS, and the ds_challenge link opens with it.
     */
    public void ActionSync() {
        if (XLContentUtils.loggedIn()) {
            if (Config.DSS) {
                Builder builder = new Builder(this);
                builder.setTitle(CommonUtils.translateString("title_syncConfirmation"))
                        .setMessage(CommonUtils.translateString("message_syncConfirmation"))
                        .setPositiveButton(CommonUtils.translateString("okLabel"),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        XLContentUtils.syncTrackAsync(RMTrackDetailsV2.this, mTrackId);
                                    }
                                })
                        .setNegativeButton(CommonUtils.translateString("abort"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
                builder.show();

            } else {
                XLContentUtils.syncTrackAsync(this, mTrackId);
            }
        } else {
            if (!Config.DSS) {
                LayoutInflater inflater = RMLayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.dialog_sync_tracks_not_logged_in, null);
                Builder builder = new Builder(this);
                builder.setView(layout);
                Button loginButton = ((Button) layout.findViewById(R.id.loginButton));
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QuickLinkFactory.startActivity(RMTrackDetailsV2.this, QuickLinkFactory
                                        .IntentActionXLContentLogin,
                                CommonUtils.translateString("Community"));
                        if (notLoggedInAlert != null) {
                            notLoggedInAlert.dismiss();
                            notLoggedInAlert = null;
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        notLoggedInAlert = null;
                    }
                });
                // Only one not-logged-in dialog is kept: an older one is dismissed before the new
                // one replaces it.
                if (notLoggedInAlert != null) {
                    notLoggedInAlert.dismiss();
                }
                notLoggedInAlert = builder.show();
            } else {
                QuickLinkFactory.startActivity(this, "ds_challenge", "");
            }
        }
        updateUI();
    }

    /**
     * Persists the track; updateUI then re-reads isTemporaryTrack, which drives the download and
     * delete buttons.
     */
    public void ActionDownload() {
        trackManagerAPI.persistTrack(mTrackId);
        updateUI();
    }

    @Override
    public void onNameChanged(String name) {
        // Applies the new name to CURRENT_TRACK, then refreshes an overview fragment in the
        // content area and the title, which also updates the rename field.
        RMTrackDetailsV2.getCurrentTrackLog().setName(name);

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
        if (f != null && f instanceof RMTrackDetailsOverviewV2) {
            (((RMTrackDetailsOverviewV2) f)).updateTrackDetails();
        }
        setTitle(RMTrackDetailsV2.getCurrentTrackLog());
    }

    @Override
    public void onCommentChanged(String comment) {
    }

    @Override
    public void onTypeChanged(int typeId) {
    }

    @Override
    public void onSyncFinished(boolean success) {
        // Whatever success says, a track that no longer exists closes the screen, and an existing
        // one refreshes it.
        if (!trackManagerAPI.trackExists(mTrackId)) {
            finish();
        } else {
            updateUI();
        }
    }

    @Override
    public void onTrackAdded(int trackId) {
    }

    @Override
    public void onTrackRemoved(final int trackId) {
        // Posted at the front of the queue, so it runs ahead of messages already queued, such as
        // updates posted by onTrackDataUpdated for the same id. Only removal of the shown track
        // clears CURRENT_TRACK and closes the screen.
        CommonUtils.uiHandler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if (trackId == mTrackId) {
                    RMTrackDetailsV2.setCurrentTrackLog(null);
                    finish();
                }
            }
        });
    }

    @Override
    public void onTrackMetaDataChanged(int trackId) {
        // Metadata changes take the same path as data updates: reload and refresh when the id is
        // the shown one.
        onTrackDataUpdated(trackId);
    }

    @Override
    public void onTracksChanged() {

    }

    @Override
    public void onTracksImageRenderingChanged() {
    }

    @Override
    public void onTrackDataUpdated(final int trackId) {
        // Posted to the UI handler, so the reload and the view changes run there whatever thread
        // calls this. Ids of other tracks are ignored.
        CommonUtils.uiHandler().post(new Runnable() {
            @Override
            public void run() {
                if (trackId == mTrackId) {
                    getTrackDetails();
                    updateUI();
                }
            }
        });
    }

    @Override
    public void onTrackSampleAdded(int trackId, TrackSample sample) {
    }

    @Override
    public void onTrackDownloaded(int trackId) {

    }

    @Override
    public void onTrackUploaded(int trackId) {

    }

    public boolean isTrackingMode() {
        return mTrackingMode;
    }

    /**
     * Static, so any RMFragment can show it; the fragment refreshes itself through updateUI after
     * a deletion. position counts only valid images, matching the order in which resetImagePaths
     * lists them.
     */
    public static void showImageDeletionDialog(final RMFragment frag, final int trackId, final int position) {
        Builder builder = new Builder(frag.getActivity());
        builder.setMessage(CommonUtils.translateString("trackImageDeleteQ"));

        builder.setPositiveButton(CommonUtils.translateString("Yes"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                TrackManagerAPI trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
                XLContentFileArray images = trackManagerAPI.getImages(trackId);
                XLContentFile selectedImage = null;

                // validCount starts at -1 and rises only on valid images. Example: images [valid,
                // invalid, valid] with position 1 leave validCount at 0 after indexes 0 and 1, and
                // index 2 raises it to 1 and selects that image. Any position at or beyond the
                // number of valid images leaves selectedImage null and throws AssertionError.
                int validCount = -1;
                for (int i = 0; i < images.size(); i++) {
                    XLContentFile image = images.get(i);
                    if (image.isValid()) {
                        validCount++;
                    }
                    if (position == validCount) {
                        selectedImage = image;
                        break;
                    }
                }
                if (selectedImage == null) {
                    throw new AssertionError();
                }
                trackManagerAPI.removeImage(trackId, selectedImage);
                CommonUtils.showStyledToast(ScarpedApp.getContext(), CommonUtils.translateString("trackImageDeleted"),
                        Toast.LENGTH_SHORT);
                frag.updateUI();
            }
        });
        builder.setNegativeButton(CommonUtils.translateString("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    public void actionTakeTrackPhoto(View v) {
        // REQUEST_TAKE_TRACK_PHOTO is the request code passed to the photo intent.
        QuickLinkFactory.dispatchTakePhotoIntent(this, PreferenceKeys.REQUEST_TAKE_TRACK_PHOTO);
    }

    /**
     * Builds a fresh adapter from the current username list on each call; a null field is ignored.
     */
    public void onUsersRetrieved(AutoCompleteTextView actv) {
        if (actv != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_list_item, R.id.text, XLContentUtils
                    .getUsernames());
            actv.setAdapter(adapter);
        }
    }

    public void actionRecordTrack(View v) {
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTracking, "");
    }

    public void actionMytours(View v) {
        // The static tab selection is set to the own-tracks origin group before the track manager
        // activity is started.
        RMMyTracksHost.currentTab = TrackManagerAPI.getOriginGroupOwn();
        QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionTrackManager, CommonUtils.translateString
                ("UserTracking"));
    }

    /**
     * The toolbar handlers switch the content fragment and then refresh, since updateUI's numbers
     * and graph shortcuts depend on which fragment is current.
     */
    public void actionGraph(View v) {
        selectGraphFragment();
        updateUI();
    }

    public void actionNumbers(View v) {
        selectStatsFragment();
        updateUI();
    }

    public void actionPhotos(View v) {
        selectGalleryFragment();
        updateUI();
    }

    public void actionShare(View v) {
        selectShareFragment();
        updateUI();
    }

    public void actionShareWithScreenshot(View v) {
        // ask the map to show the share track overlay
        getIntent().putExtra("SHOW_SHARE_TRACK_OVERLAY", true);
        // TRACK_BEING_SHARED is added only for an existing track. Both extras stay on this
        // activity's intent, which onClick passes to flyToTrack unless the screen was opened from
        // the map.
        if (trackManagerAPI.trackExists(mTrackId)) {
            getIntent().putExtra("TRACK_BEING_SHARED", mTrackId);
        }
        actionShowInMap(v);
    }

}
