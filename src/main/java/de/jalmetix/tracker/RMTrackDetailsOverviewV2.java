/*
 * Shows and edits the track log that the host RMTrackDetailsV2 activity holds as current. It fills
 * statistics labels, a photo, type and region spinners and a strip of activity icons, and writes
 * edits to name, description, comment, type and region back into that RMTrackLog.
 * updateTrackDetails loads the track, drops it if the track manager no longer knows its id, and
 * hands it to UpdateTrackData, which fills every label or resets them to zero placeholders.
 * onResume registers for GPS state and TRACK_CHANGED notifications and onPause removes them, so
 * updates only arrive while visible; during tracking, updateUiValues pushes live figures and the
 * elevation fields keep the running extremes between calls.
 */
package de.jalmetix.tracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.StringArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.TrackStatistics;
import de.jalmetix.scarpedAPI.XLContentFile;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.HighLightArrayAdapter;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMSpinner;
import de.jalmetix.utils.ScarpedApp;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives changed track logs through update(), GPS state through onGpsSignalLost/onGpsSignalFound
 * and live figures through updateUiValues; the four callbacks at the end are empty overrides.
 */
public class RMTrackDetailsOverviewV2 extends RMFragment implements Observer, GpsStateListener, TrackingListener {

    private final String TAG = RMTrackDetailsOverviewV2.class.getSimpleName();
    
    private ViewGroup viewContainer;
    
    /**
     * One icon per entry of mTrackTypes at the same index; created only when the layout has
     * llActivities, which is also the condition UpdateTrackData checks before iterating it.
     */
    private ImageView[] mTrackTypeIcons;
    private EditText txtComment;

    private Button buttonSave;
    private ImageView ivTrackPhoto;
    private ImageView ivImageBlend;

    private EditText editTextName;
    private EditText editTextDescription;

    private TextView txtTrackingCreationDate;
    private TextView txtTrackingSamplesType;

    private TextView txtTrackingDuration;
    private TextView txtTrackingMovementDuration;
    private TextView txtDistance;

    private TextView txtCurrSpeed;
    private TextView txtAverageSpeed;
    private TextView txtMaxSpeed;

    private TextView txtCurrAltitude;
    private TextView txtMinAltitude;
    private TextView txtMaxAltitude;

    private TextView txtAscent;
    private TextView txtDescent;

    private TextView txtTrackingSharedBy;
    private TextView txtHeightDiff;

    private View llTrackingSharedBy;
    private View separatorTrackingSharedBy;
    private RMSpinner spinnerType;
    private RMSpinner spinnerRegion;

    private LinearLayout linearLayoutStartButton;

    private LinearLayout linearLayoutStopButton;
    private LinearLayout linearLayoutPauseButton;
    private LinearLayout linearLayoutResumeButton;
    private LinearLayout linearLayoutTrackingSamplesType;
    private View sepAfterTrackingSamplesType;

    private ScrollView mScroller;
    private TextView txtLookingForGPS;

    private LinearLayout llActivities;
    private HorizontalScrollView horizontalScrollViewActivities;
    private ImageView ivPreviousActivity;

    private ImageView ivNextActivity;
    private CardView cardViewActivities;
    
    private View vgSpeedCurr;
    private View vgAltitudeCurr;
    private View vgTrackType;
    private View vgTrackRegion;

    /**
     * Static, so the sorted region list is built once and shared by every instance; spinner
     * positions from 2 upwards map to indices 0 upwards of this list.
     */
    private static ArrayList<Long> regionList = null;
    private DynamicRegionsAPI dynamicRegionsAPI;

    /**
     * Running elevation extremes: seeded from the track in UpdateTrackData, replaced by track
     * statistics in tracking mode, then widened by each updateUiValues call.
     */
    private float maxElevation;
    private float minElevation;
    private TrackManagerAPI trackManagerAPI;

    /**
     * The track being shown, or null when the activity has none or the track manager no longer has
     * its id; cleared in onPause and reloaded in onResume.
     */
    private RMTrackLog mTrack = null;
    /**
     * Both unit strings carry a leading space because they are appended directly after a formatted
     * number.
     */
    private String UnitAltitude;
    private String UnitSpeed;

    /**
     * Replaced in onCreateView by the track manager's type list; its index order is shared by the
     * type spinner, the icon array and the icon views in llActivities.
     */
    private StringArray mTrackTypes = new StringArray();
    /**
     * Index of the highlighted activity icon, -1 while none is highlighted; read by the
     * previous/next arrows and by the delayed centering in selectTrackTypeIcon.
     */
    private int mTrackTypeSelected = -1;
    
    @Override
    @SuppressLint("WrongViewCast")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewContainer = container;
        
        // The APIs are fetched first because updateTrackDetails, called further down, needs
        // trackManagerAPI and the region spinner labels need dynamicRegionsAPI.
        trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
        dynamicRegionsAPI = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();

        final View rootView = RMLayoutInflater
                .from(inflater.getContext())
                .inflate(R.layout.rm_track_details_overview_v2, container, false);

        // Units are translated once here; every label built later reuses these strings.
        UnitAltitude = " " + CommonUtils.translateString("unit_meter");
        UnitSpeed = " " + CommonUtils.translateString("unit_km_h");

        // set scroll view to position 0 when opening
        mScroller = (ScrollView) rootView.findViewById(R.id.track_detail_scrollview);
        if (mScroller != null) {
            // Posted rather than called directly so the scroll to the top runs after the view is
            // attached and laid out.
            mScroller.post(new Runnable() {
                public void run() {
                    mScroller.scrollTo(0, 0);
                }
            });
        }

        // Lookups return null when the layout lacks an id, which is why most later uses go through
        // null-checking helpers or explicit checks.
        llTrackingSharedBy = (LinearLayout) rootView.findViewById(R.id.ll_shared_by);
        txtTrackingSharedBy = (TextView) rootView.findViewById(R.id.txtTrackingSharedBy);
        separatorTrackingSharedBy = rootView.findViewById(R.id.separator_shared_by);
        ivTrackPhoto = (ImageView) rootView.findViewById(R.id.ivTrackPhoto);
        ivImageBlend = (ImageView) rootView.findViewById(R.id.imageBlend);
        txtTrackingCreationDate = (TextView) rootView.findViewById(R.id.txtTrackingCreationDate);
        txtTrackingSamplesType = (TextView) rootView.findViewById(R.id.txtTrackingSamplesType);
        txtTrackingDuration = (TextView) rootView.findViewById(R.id.txtTrackingDuration);
        txtTrackingMovementDuration = (TextView) rootView.findViewById(R.id.txtTrackingMovementDuration);
        txtDistance = (TextView) rootView.findViewById(R.id.txtDistance);
        txtCurrSpeed = (TextView) rootView.findViewById(R.id.txtCurrSpeed);
        txtAverageSpeed = (TextView) rootView.findViewById(R.id.txtAverageSpeed);
        txtMaxSpeed = (TextView) rootView.findViewById(R.id.txtMaxSpeed);
        txtCurrAltitude = (TextView) rootView.findViewById(R.id.txtCurrElevation);
        txtMinAltitude = (TextView) rootView.findViewById(R.id.txtMinElevation);
        txtMaxAltitude = (TextView) rootView.findViewById(R.id.txtMaxElevation);
        txtAscent = (TextView) rootView.findViewById(R.id.txtAscent);
        txtDescent = (TextView) rootView.findViewById(R.id.txtDescent);
        txtHeightDiff = (TextView) rootView.findViewById(R.id.txtHeightDiff);

        txtComment = (EditText) rootView.findViewById(R.id.txtComment);
        spinnerType = (RMSpinner) rootView.findViewById(R.id.spinnerTrackType);
        spinnerRegion = (RMSpinner) rootView.findViewById(R.id.spinnerTrackRegion);

        vgSpeedCurr = rootView.findViewById(R.id.vg_speed_curr);
        vgAltitudeCurr = rootView.findViewById(R.id.vg_altitude_curr);
        vgTrackType = rootView.findViewById(R.id.vg_track_type);
        vgTrackRegion = rootView.findViewById(R.id.vg_track_region);
        editTextName = (EditText) rootView.findViewById(R.id.EditTextTrackName);
        editTextDescription = (EditText) rootView.findViewById(R.id.EditTextTrackDescription);
        txtLookingForGPS = (TextView) rootView.findViewById(R.id.TextLookingForGPS);
        buttonSave = (Button) rootView.findViewById(R.id.ButtonSave);
        linearLayoutStartButton = (LinearLayout) rootView.findViewById(R.id.linearLayoutStartButton);
        linearLayoutStopButton = (LinearLayout) rootView.findViewById(R.id.linearLayoutStopButton);
        linearLayoutPauseButton = (LinearLayout) rootView.findViewById(R.id.linearLayoutPauseButton);
        linearLayoutResumeButton = (LinearLayout) rootView.findViewById(R.id.linearLayoutResumeButton);
        // Start, stop and pause are forwarded to the host activity only when it is an
        // RMTrackDetailsV2; otherwise a click does nothing.
        de.jalmetix.utils.Utils.setOnClickListenerWithNullCheck(linearLayoutStartButton, new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() instanceof RMTrackDetailsV2) {
                    ((RMTrackDetailsV2) getActivity()).actionStart(v);
                }
            }
        });

        de.jalmetix.utils.Utils.setOnClickListenerWithNullCheck(linearLayoutStopButton, new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() instanceof RMTrackDetailsV2) {
                    ((RMTrackDetailsV2) getActivity()).actionStop(v);
                }
            }
        });

        de.jalmetix.utils.Utils.setOnClickListenerWithNullCheck(linearLayoutPauseButton, new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() instanceof RMTrackDetailsV2) {
                    ((RMTrackDetailsV2) getActivity()).actionPause(v);
                }
            }
        });

        // This shared listener calls actionPause and is set on both the pause and the resume
        // button, replacing the pause listener set just above.
        View.OnClickListener resumeListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() instanceof RMTrackDetailsV2) {
                    ((RMTrackDetailsV2) getActivity()).actionPause(v);
                }
            }
        };
        de.jalmetix.utils.Utils.setOnClickListenerWithNullCheck(linearLayoutPauseButton, resumeListener);
        de.jalmetix.utils.Utils.setOnClickListenerWithNullCheck(linearLayoutResumeButton, resumeListener);

        linearLayoutTrackingSamplesType = (LinearLayout) rootView.findViewById(R.id.linearLayoutTrackingSamplesType);
        if (linearLayoutTrackingSamplesType != null) {
            sepAfterTrackingSamplesType = rootView.findViewById(R.id.sepAfterTrackingSamplesType);
            if (Config.SHOW_TRACKING_SAMPLES_TYPE) {
                linearLayoutTrackingSamplesType.setVisibility(View.GONE);
                sepAfterTrackingSamplesType.setVisibility(View.GONE);
            } else {
                linearLayoutTrackingSamplesType.setVisibility(View.GONE);
                sepAfterTrackingSamplesType.setVisibility(View.GONE);
            }
        }

        // spinner data
        HighLightArrayAdapter<String> trackTypeAdapter = new HighLightArrayAdapter<String>(ScarpedApp.getInstance(),
                R.layout.rm_track_details_spinner_item);
        // Adapter entries are translated names added in list order, so spinner position i always
        // corresponds to mTrackTypes.get(i).
        mTrackTypes = trackManagerAPI.getTypeList();
        for (long i = 0; i < mTrackTypes.size(); i++)
            trackTypeAdapter.add(Utils.translateTrackType(mTrackTypes.get((int) i)));

        // spinner
        if (spinnerType != null) {
            spinnerType.setAdapter(trackTypeAdapter);
            spinnerType.setSelection(0);
            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Loads the track first if none is held, writes the chosen type into it, then
                // refreshes all labels; with no track, UpdateTrackData(null) shows the
                // placeholders.
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // change color of selected item
                    if (parentView.getChildAt(0) != null)
                        ((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.standard_text));

                    // set track type
                    if (mTrack == null) {
                        updateTrackDetails();
                    }
                    if (mTrack != null) {
                        mTrack.setType(mTrackTypes.get(position), true);
                    }

                    UpdateTrackData(mTrack);
                }

                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        HighLightArrayAdapter<String> regionAdapter = new HighLightArrayAdapter<String>(ScarpedApp.getInstance(),
                R.layout.rm_track_details_spinner_item);
        // Built only on first use in the process because the field is static.
        if (regionList == null) {
            regionList = de.jalmetix.utils.Utils.getSortedRegionList();
        }
        // At this point mTrack is usually still null, so the region group starts hidden until
        // updateTrackDetails runs.
        updateRegionViewGroup();
        // Two fixed entries come first, so a region at list index 3 appears at spinner position 5.
        regionAdapter.add(CommonUtils.translateString("RegionNotSet"));
        regionAdapter.add(CommonUtils.translateString("RegionTopoMap"));
        for (long i : regionList) {
            // Each label is the region's display name followed by its translated category.
            regionAdapter.add(de.jalmetix.utils.Utils.getRegionDisplayName(i).toString() + " " + ScarpedApp.translateCategory(dynamicRegionsAPI.getRegionCategory(i)));
        }

        // spinner region
        if (spinnerRegion != null) {
            spinnerRegion.setAdapter(regionAdapter);
            spinnerRegion.setSelection(0);
            spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // change color of selected item
                    if (parentView.getChildAt(0) != null)
                        ((TextView) parentView.getChildAt(0)).setTextColor(getResources().getColor(R.color.standard_text));

                    // set track region: 0 = not set, 1 = topo map, otherwise entry of the region list
                    if (mTrack == null) {
                        updateTrackDetails();
                    }
                    if (mTrack != null) {
                        // Position 0 clears the region to an empty string, position 1 stores the
                        // topo map name, and position 5 stores the name of regionList entry 3.
                        if (position == 0) {
                            mTrack.setRegion("");
                        } else if (position == 1) {
                            mTrack.setRegion(DynamicRegionsAPI.getRegionTopoMap());
                        } else {
                            mTrack.setRegion(dynamicRegionsAPI.getName(regionList.get(position - 2)));
                        }
                    }

                    UpdateTrackData(mTrack);
                }

                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        // load track details if available
        updateTrackDetails();

        // txtComment
        if (txtComment != null) {
            // Lets the comment wrap over any number of lines instead of scrolling sideways.
            txtComment.setHorizontallyScrolling(false);
            txtComment.setMaxLines(Integer.MAX_VALUE);
            txtComment.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is written to the track immediately rather than only when leaving
                    // the screen.
                    SaveComment(s.toString());
                }
            });
            txtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action hides the keyboard and consumes the event; any other
                    // action returns false so the default handling continues.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(container.getApplicationWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        // track name
        if (editTextName != null) {
            // The text is filled before the watcher is attached, so the initial fill does not call
            // SaveName.
            if (mTrack != null)
                editTextName.setText(mTrack.getName());
            editTextName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    SaveName(s.toString());
                }
            });
        }

        if (editTextDescription != null) {
            // Filled before the watcher is attached for the same reason as the name field.
            if (mTrack != null)
                editTextDescription.setText(mTrack.getDescription());
            editTextDescription.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    SaveDescription(s.toString());
                }
            });
        }

        llActivities = (LinearLayout) rootView.findViewById(R.id.llActivities);
        cardViewActivities = (CardView) rootView.findViewById(R.id.CardViewActivities);
        ivPreviousActivity = (ImageView) rootView.findViewById(R.id.appCompatImageViewBackward);
        ivNextActivity = (ImageView) rootView.findViewById(R.id.appCompatImageViewForward);
        horizontalScrollViewActivities = (HorizontalScrollView) rootView.findViewById(R.id.HorizontalScrollViewActivities);

        if (llActivities != null) {
            // Icon views are appended in type order, so child index i of llActivities is the icon
            // for type i; the centering code relies on that.
            mTrackTypeIcons = new ImageView[(int) mTrackTypes.size()];
            for (int i = 0; i < mTrackTypes.size(); i++) {
                final String type = mTrackTypes.get(i);

                View v = RMLayoutInflater
                            .from(inflater.getContext())
                        .inflate(R.layout.rm_track_details_overview_v2_activity_adapter, null);

                // Copied into a final local so each anonymous listener keeps its own index.
                final int pos = i;
                ImageView iv = (ImageView) v.findViewById(R.id.appCompatImageViewIcon);

                // The icon name is built from the lower-cased type, with icon_tracktype_other
                // passed as the alternative name.
                de.jalmetix.utils.Utils.loadImage(iv, "icon_tracktype_" + type.toLowerCase(), "icon_tracktype_other", ".png");
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View viewSender) {
                        selectTrackType(pos);
                    }
                });
                mTrackTypeIcons[i] = iv;

                llActivities.addView(v);
            }
            // The arrows move the highlight by one and stop at both ends; while nothing is
            // highlighted (-1), previous does nothing and next selects type 0.
            ivPreviousActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewSender) {
                    if (mTrackTypeSelected > 0) {
                        selectTrackType(mTrackTypeSelected - 1);
                    }
                }
            });
            ivNextActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewSender) {
                    if (mTrackTypeSelected < mTrackTypes.size() - 1) {
                        selectTrackType(mTrackTypeSelected + 1);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Reloads the current track from the activity, refreshes labels and spinners, and toggles
     * groups by tracking mode; the result is true on every path.
     */
    public boolean updateTrackDetails() {
        // load track details if available
        mTrack = RMTrackDetailsV2.getCurrentTrackLog();
        // A track whose id the manager no longer knows is treated like no track, so every label
        // shows placeholders.
        if (mTrack != null && !trackManagerAPI.trackExists(mTrack.getTrackId())) {
            mTrack = null;
        }

        UpdateTrackData(mTrack);

        // Spinners are only positioned when a track exists; otherwise they keep their current
        // selection.
        if (mTrack != null) {
            // load track type
            if (spinnerType != null) {
                // Compares the track's type with each entry; a matching entry becomes the
                // selection, and with no match the selection is left unchanged.
                String t = mTrack.getType();
                for (int i = 0; i < spinnerType.getCount(); i++) {
                    if (t.equals(mTrackTypes.get(i)))
                        spinnerType.setSelection(i);
                }
            }

            // load track region
            if (spinnerRegion != null) {
                // Region names are matched against the list first; a match at index i selects
                // position i + 2, otherwise the topo map name selects 1 and anything else,
                // including an empty region, selects 0.
                String t = mTrack.getRegion();
                boolean found = false;
                for (int i = 0; i < regionList.size(); i++) {
                    if (dynamicRegionsAPI.getName(regionList.get(i)).equals(t)) {
                        spinnerRegion.setSelection(i + 2);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (t.equals(DynamicRegionsAPI.getRegionTopoMap())) {
                        spinnerRegion.setSelection(1);
                    } else {
                        spinnerRegion.setSelection(0);
                    }
                }
            }
        }
        
        // The type row is meaningful only with a track, so it is hidden otherwise.
        if (vgTrackType != null) {
            vgTrackType.setVisibility(mTrack == null ? View.GONE : View.VISIBLE);
        }
        
        updateRegionViewGroup();

        // In tracking mode the comment field is hidden and the current speed and altitude rows are
        // shown; outside it the reverse.
        final boolean isTrackingMode = isTrackingMode();

        // hide/show input field for comments
        if (txtComment != null) {
            txtComment.setVisibility(isTrackingMode ? View.GONE : View.VISIBLE);
        }

        if (vgSpeedCurr != null) {
            vgSpeedCurr.setVisibility(isTrackingMode ? View.VISIBLE : View.GONE);
        }

        if (vgAltitudeCurr != null) {
            vgAltitudeCurr.setVisibility(isTrackingMode ? View.VISIBLE : View.GONE);
        }

        return true;
    }

    /**
     * Shows the region row only when a track is loaded, region selection is enabled in Config and
     * the list holds at least two regions; regionList must already be built.
     */
    private void updateRegionViewGroup() {
        if (vgTrackRegion != null) {
            if (mTrack == null) {
                vgTrackRegion.setVisibility(View.GONE);
            } else {
                if (Config.TRACK_REGION_SELECTION && (regionList.size() >= 2)) {
                    vgTrackRegion.setVisibility(View.VISIBLE);
                } else {
                    vgTrackRegion.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Order matters: GPS listener and button states first, then the track-change observer, then
     * the track is reloaded so labels reflect the latest state.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScarpedApp.getInstance().registerGpsStateListener(this);
        updateUI();

        // observe track modification
        RMTrackDetailsV2.TRACK_CHANGED.addObserver(this);

        if (!updateTrackDetails()) {
            getActivity().finish();
        }

        // Moving focus to an empty catcher view keeps the name field from grabbing focus and
        // opening the keyboard on return.
        LinearLayout focusCatcher = (LinearLayout) getView().findViewById(R.id.focusCatcher);
        if (focusCatcher != null) {
            // set focus away from name field
            focusCatcher.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusCatcher.getApplicationWindowToken(), 0);
        }
    }

    /**
     * The comment is saved while mTrack is still set; mTrack is cleared only afterwards so
     * onResume must reload it.
     */
    @Override
    public void onPause() {
        ScarpedApp.getInstance().unregisterGpsStateListener(this);

        // Removing the observer pairs with the addObserver in onResume, so a hidden fragment
        // receives no track changes.
        RMTrackDetailsV2.TRACK_CHANGED.deleteObserver(this);
        
        // save comment
        if (txtComment != null) {
            SaveComment(txtComment.getText().toString());
        }

        super.onPause();
        mTrack = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills every label from the given track, or with a null track shows placeholder images, zero
     * values, no highlighted icon, a hidden shared-by row and a disabled save button.
     */
    private void UpdateTrackData(RMTrackLog track) {
        if (track == null) {
            if (ivTrackPhoto != null) {
                de.jalmetix.utils.Utils.loadImage(ivTrackPhoto, "track_image_dummy", "track_image_dummy", ".jpg");
            }
            if (ivImageBlend != null) {
                de.jalmetix.utils.Utils.loadImage(ivImageBlend, "icon_tracktype_other_blend", "icon_tracktype_other_blend", ".png");
            }
            
            // Clearing the selection index and darkening all icons means no activity appears
            // chosen.
            if (llActivities != null) {
                mTrackTypeSelected = -1;
                for (ImageView iv : mTrackTypeIcons) {
                    iv.setColorFilter(getResources().getColor(R.color.green_dark));
                }
            }

            de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingCreationDate, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS(0));
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingSamplesType, "");
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingDuration, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS(0));
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingMovementDuration, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS(0));
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), 0.0f));
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtAverageSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), 0.0f) + UnitSpeed);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtMaxSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), 0.0f) + UnitSpeed);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtCurrSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), 0.0f) + UnitSpeed);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtCurrAltitude, String.format(CommonUtils.translateString("trackingFormatAscent"), 0.0f) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtAscent, String.format(CommonUtils.translateString("trackingFormatAscent"), 0.0f) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtDescent, String.format(CommonUtils.translateString("trackingFormatDescent"), 0.0f) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtMinAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), 0.0f) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtMaxAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), 0.0f) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtHeightDiff, String.format(CommonUtils.translateString("trackingFormatAltitude"), 0.0f) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtComment, "");
            de.jalmetix.utils.Utils.setVisibilityWithNullCheck(llTrackingSharedBy, View.GONE);
            de.jalmetix.utils.Utils.setVisibilityWithNullCheck(separatorTrackingSharedBy, View.GONE);
            if (buttonSave != null)
                buttonSave.setEnabled(false);

            return;
        }

        // The first stored image of the track is shown from its file path; with no images the
        // placeholder image is used.
        if (ivTrackPhoto != null) {
            // first track image, otherwise placeholder
            if (trackManagerAPI.getImages(track.getTrackId()).size() > 0) {
                XLContentFile xl = trackManagerAPI.getImages(track.getTrackId()).get(0);
                CommonUtils.getImageLoader().displayImage("file://" + xl.getPathString(), ivTrackPhoto);
            } else {
                de.jalmetix.utils.Utils.loadImage(ivTrackPhoto, "track_image_dummy", "track_image_dummy", ".jpg");
            }
        }
        // The blend image follows the track type, with icon_tracktype_other_blend as the
        // alternative name.
        if (ivImageBlend != null) {
            de.jalmetix.utils.Utils.loadImage(ivImageBlend, "icon_tracktype_" + track.getType().toLowerCase() + "_blend", "icon_tracktype_other_blend", ".png");
        }
        
        if (llActivities != null) {
            selectTrackTypeIcon(track.getType());
        }

        // Elevation extremes are copied into fields so updateUiValues can keep extending them.
        minElevation = (float) track.getMinAltitudeInM();
        maxElevation = (float) track.getMaxAltitudeInM();

        de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingCreationDate, track.getCreationDateTimeString());

        // The raw-samples row shows literal Yes or No, not translated text.
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingSamplesType, track.containsRawSamples() ? "Yes" : "No");

        de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingDuration, track.getDurationString());
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingMovementDuration, track.getTimeInMotion());
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), track.getDistanceInKm()));
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtAverageSpeed,
                String.format(CommonUtils.translateString("trackingFormatSpeed"), track.getAverageSpeedInKmH()) + UnitSpeed);
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtMaxSpeed,
                String.format(CommonUtils.translateString("trackingFormatSpeed"), track.getMaxSpeedInKmH()) + UnitSpeed);
        // Current speed and altitude are zero here; live values arrive only through
        // updateUiValues.
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtCurrSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), 0.0f) + UnitSpeed);

        de.jalmetix.utils.Utils.setTextWithNullCheck(txtCurrAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), 0.0f) + UnitAltitude);
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtAscent, String.format(CommonUtils.translateString("trackingFormatAscent"), track.getAscentInM()) + UnitAltitude);
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtDescent, String.format(CommonUtils.translateString("trackingFormatDescent"), track.getDescentInM()) + UnitAltitude);
        // An infinite extreme is shown as 0 instead of an infinity symbol; for example a minimum
        // of positive infinity displays as 0.
        de.jalmetix.utils.Utils
                .setTextWithNullCheck(
                        txtMinAltitude,
                        (String.format(CommonUtils.translateString("trackingFormatAltitude"), (minElevation != Float.POSITIVE_INFINITY ? minElevation : 0))) + UnitAltitude);
        de.jalmetix.utils.Utils
                .setTextWithNullCheck(
                        txtMaxAltitude,
                        (String.format(CommonUtils.translateString("trackingFormatAltitude"), (maxElevation != Float.NEGATIVE_INFINITY ? maxElevation : 0))) + UnitAltitude);
        // Height difference is derived from the track's own max minus min, e.g. 540 m minus 410 m
        // shows 130.
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtHeightDiff,
                (String.format(CommonUtils.translateString("trackingFormatAltitude"), (track.getMaxAltitudeInM() - track.getMinAltitudeInM()))) + UnitAltitude);

        de.jalmetix.utils.Utils.setTextWithNullCheck(txtComment, track.getComment());

        // The shared-by row names the sharer for shared tracks, a fixed label for tracks from the
        // Komoot or GPX-import origin groups, and is hidden for any other origin.
        if (llTrackingSharedBy != null) {
            de.jalmetix.utils.Utils.setVisibilityWithNullCheck(llTrackingSharedBy, View.VISIBLE);
            de.jalmetix.utils.Utils.setVisibilityWithNullCheck(separatorTrackingSharedBy, View.VISIBLE);

            if (track.isShare())
                de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingSharedBy, track.getSharerName());
            else {
                final String originGroup = trackManagerAPI.getOriginGroup(track.getOrigin());
                if (TrackManagerAPI.getOriginGroupKomoot().equals(originGroup))
                    de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingSharedBy, CommonUtils.translateString("GroupKomoot"));
                else if (TrackManagerAPI.getOriginGroupImported().equals(originGroup))
                    de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingSharedBy, CommonUtils.translateString("GPXImport"));
                else {
                    de.jalmetix.utils.Utils.setVisibilityWithNullCheck(llTrackingSharedBy, View.GONE);
                    de.jalmetix.utils.Utils.setVisibilityWithNullCheck(separatorTrackingSharedBy, View.GONE);
                }
            }
        }

        if (buttonSave != null) {
            buttonSave.setEnabled(mTrack.hasUnsavedChanges());
        }
        
        // In tracking mode the extremes are replaced by the statistics after the labels are
        // filled, so the next live update starts from them.
        if (isTrackingMode()) {
            TrackStatistics trackStatistics = trackManagerAPI.getTrackStatistics(track.getTrackId());
            maxElevation = trackStatistics.getElevationMax();
            minElevation = trackStatistics.getElevationMin();
        }
    }

    /**
     * The cast requires the host activity to be RMTrackDetailsV2; any other host throws
     * ClassCastException here.
     */
    private boolean isTrackingMode() {
        RMTrackDetailsV2 r = (RMTrackDetailsV2) getActivity();
        return r.isTrackingMode();
    }

    private boolean isCurrentlyTracking() {
        RMTrackDetailsV2 r = (RMTrackDetailsV2) getActivity();
        return r.isCurrentlyTracking();
    }

    /**
     * Observer callback from TRACK_CHANGED: only an RMTrackLog payload replaces the held track and
     * refreshes labels; any other payload is ignored.
     */
    public void update(Observable observable, Object data) {
        if (data instanceof RMTrackLog) {
            mTrack = (RMTrackLog) data;
            UpdateTrackData(mTrack);
        }
    }

    /**
     * Writes only when a track is held and still exists, then reloads it through
     * updateTrackDetails so the labels follow.
     */
    private void SaveName(String name) {
        if (mTrack != null && trackManagerAPI.trackExists(mTrack.getTrackId())) {
            mTrack.setName(name);
            updateTrackDetails();
        }
    }
    
    /**
     * Same guard and reload as SaveName, applied to the description.
     */
    private void SaveDescription(String description) {
        if (mTrack != null && trackManagerAPI.trackExists(mTrack.getTrackId())) {
            mTrack.setDescription(description);
            updateTrackDetails();
        }
    }

    /**
     * Same guard and reload as SaveName; also called from onPause to keep the last typed comment.
     */
    private void SaveComment(String comment) {
        if (mTrack != null && trackManagerAPI.trackExists(mTrack.getTrackId())) {
            mTrack.setComment(comment);
            updateTrackDetails();
        }
    }

    /**
     * Live update from tracking: durations always refresh, but all distance, speed and altitude
     * labels change only once distance is above zero.
     */
    public void updateUiValues(float elapsedSeconds, float currentSpeedKmH, float elapsedMovementSeconds, float distance, float currentSpeed,
            float currentAvgSpeed, float maxSpeedInMeter, float currentAltitude, float currentAscentInMeter, float currentDescentInMeter, boolean paused) {
        // Adding 0.5 before truncating rounds to the nearest second, e.g. 12.6 s becomes (long)
        // 13.1 = 13.
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingDuration, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS((long) (elapsedSeconds + 0.5f)));
        de.jalmetix.utils.Utils.setTextWithNullCheck(txtTrackingMovementDuration, de.jalmetix.tracker.Utils.formatSecondsToHHMMSS((long) (elapsedMovementSeconds + 0.5f)));

        // With zero distance the elevation extremes are not widened, so readings taken before any
        // movement are ignored.
        if (distance > 0.0f) {
            maxElevation = Math.max(maxElevation, currentAltitude);
            minElevation = Math.min(minElevation, currentAltitude);

            // format distance to correct unit
            if (distance < 1000.0f) {
                de.jalmetix.utils.Utils.setTextWithNullCheck(txtDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInM"), distance));
            } else {
                de.jalmetix.utils.Utils.setTextWithNullCheck(txtDistance, String.format(CommonUtils.translateString("trackingFormatDistanceInKm"), distance / 1000));
            }

            // Speeds are multiplied by 3.6 to get km/h from metres per second, e.g. 5 becomes 18.
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtCurrSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), currentSpeed * 3.6f)
                    + UnitSpeed);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtMaxSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), maxSpeedInMeter * 3.6f)
                    + UnitSpeed);

            de.jalmetix.utils.Utils.setTextWithNullCheck(txtAverageSpeed, String.format(CommonUtils.translateString("trackingFormatSpeed"), currentAvgSpeed * 3.6f)
                    + UnitSpeed);

            de.jalmetix.utils.Utils.setTextWithNullCheck(txtCurrAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), currentAltitude)
                    + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtAscent, String.format(CommonUtils.translateString("trackingFormatAscent"), currentAscentInMeter)
                    + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtDescent, String.format(CommonUtils.translateString("trackingFormatDescent"), currentDescentInMeter)
                    + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtMaxAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), maxElevation) + UnitAltitude);
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtMinAltitude, String.format(CommonUtils.translateString("trackingFormatAltitude"), minElevation) + UnitAltitude);
            // Height difference here is the larger of total ascent and total descent, e.g. ascent
            // 120 and descent 80 show 120.
            de.jalmetix.utils.Utils.setTextWithNullCheck(txtHeightDiff,
                    String.format(CommonUtils.translateString("trackingFormatAltitude"), java.lang.Math.max(currentAscentInMeter, currentDescentInMeter)) + UnitAltitude);
        }
    }

    /**
     * Outside tracking mode a lost signal is displayed as found, so the GPS hint and warning
     * colours appear only while tracking.
     */
    @Override
    public void onGpsSignalLost() {
        
        if (!isTrackingMode()) {
            onGpsSignalFound();
            return;
        }
                
        // These three labels are dereferenced without null checks, so the layout must contain them
        // when the Config flag is set.
        if (Config.CHANGE_TEXT_COLOR_ON_GPS_SIGNAL_LOST) {
            this.txtTrackingDuration.setTextColor(getResources().getColor(R.color.track_data_gps_signal_lost));
            this.txtTrackingMovementDuration.setTextColor(getResources().getColor(R.color.track_data_gps_signal_lost));
            this.txtDistance.setTextColor(getResources().getColor(R.color.track_data_gps_signal_lost));
        }

        // show "looking for GPS" hint
        if (txtLookingForGPS != null)
            txtLookingForGPS.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the standard colours and hides the hint; INVISIBLE keeps the hint's space in the
     * layout, unlike GONE.
     */
    @Override
    public void onGpsSignalFound() {
        if (Config.CHANGE_TEXT_COLOR_ON_GPS_SIGNAL_LOST) {
            this.txtTrackingDuration.setTextColor(getResources().getColor(R.color.standard_text));
            this.txtTrackingMovementDuration.setTextColor(getResources().getColor(R.color.standard_text));
            this.txtDistance.setTextColor(getResources().getColor(R.color.standard_text));
        }
        if (txtLookingForGPS != null)
            txtLookingForGPS.setVisibility(View.INVISIBLE);
    }

    /**
     * Syncs the GPS display with the app's current availability, then picks the tracking buttons
     * and activity card for the host's mode.
     */
    public void updateUI() {
        super.updateUI();
        if (ScarpedApp.getInstance().isGpsAvailable()) {
            onGpsSignalFound();
        } else {
            onGpsSignalLost();
        }

        if (getActivity() instanceof RMTrackDetailsV2) {

            // outside tracking mode no tracking buttons are shown
            // while tracking: pause or resume depending on pause state, and stop
            // in tracking mode but not tracking yet: start

            final boolean isTrackingMode = isTrackingMode(); 
            
            // Outside tracking mode all four tracking buttons are hidden and the activity card
            // shows only when a track is held.
            if (!isTrackingMode) {
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutStartButton, View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutPauseButton, View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutStopButton, View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutResumeButton, View.GONE);
                // Without a loaded track there is nothing to set an activity on.
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(cardViewActivities, mTrack != null ? View.VISIBLE : View.GONE);
            } else if (this.isCurrentlyTracking()) {
                // While tracking, exactly one of pause and resume is visible depending on the
                // service's pause state, with stop always shown.
                boolean isPaused = RMTrackingService.isPaused();

                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutStartButton, View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutPauseButton, isPaused ? View.GONE : View.VISIBLE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutResumeButton, isPaused ? View.VISIBLE : View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutStopButton, View.VISIBLE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(cardViewActivities, View.VISIBLE);
            } else {
                // In tracking mode before tracking starts, only the start button is visible and
                // the activity card is hidden.
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutStartButton, View.VISIBLE);

                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutPauseButton, View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutStopButton, View.GONE);
                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(linearLayoutResumeButton, View.GONE);

                de.jalmetix.utils.Utils.setVisibilityWithNullCheck(cardViewActivities, View.GONE);
            }
        }
    }

    /**
     * Applies a type chosen from the icon strip: stores the index, writes the type into mTrack,
     * updates the blend image and rehighlights; mTrack must be non-null.
     */
    private void selectTrackType(int pos) {
        mTrackTypeSelected = pos;
        mTrack.setType(mTrackTypes.get(pos));
        if (ivImageBlend != null) {
            de.jalmetix.utils.Utils.loadImage(ivImageBlend, "icon_tracktype_" + mTrack.getType().toLowerCase() + "_blend", "icon_tracktype_other_blend", ".png");
        }
        selectTrackTypeIcon(mTrackTypes.get(pos));
    }
    
    /**
     * Highlights the icon whose type equals the argument and darkens all others; with a null type
     * or no scroll view nothing changes, and an unknown type darkens every icon without changing
     * mTrackTypeSelected.
     */
    private void selectTrackTypeIcon(String type) {
        if ((type != null) && (horizontalScrollViewActivities != null)) {
            for (int i = 0; i < mTrackTypeIcons.length; i++) {
                if (type.equals(mTrackTypes.get(i))) {
                    mTrackTypeIcons[i].setColorFilter(getResources().getColor(R.color.green_light));
                    mTrackTypeSelected = i;
                    // center the selected icon in the scroll view
                    horizontalScrollViewActivities.postDelayed(new Runnable() {
                        public void run() {
                            if (mTrackTypeSelected >= 0 && mTrackTypeSelected < llActivities.getChildCount()) {
                                int scrollViewWidth = horizontalScrollViewActivities.getWidth();
                                View view = llActivities.getChildAt(mTrackTypeSelected);
                                // Centres the icon: with left 300, right 400 and a 200-wide scroll
                                // view, (700 - 200) / 2 = 250, placing the icon's centre 350 in
                                // the middle of the visible 250..450.
                                int scrollX = ((view.getLeft() + view.getRight()) - scrollViewWidth) / 2;
                                horizontalScrollViewActivities.smoothScrollTo(scrollX, 0);
                            }
                        }
                    }, 50);
                } else {
                    mTrackTypeIcons[i].setColorFilter(getResources().getColor(R.color.green_dark));
                }
            }
        }
    }

    /**
     * The remaining callbacks have empty bodies, so pending dialogs and navigation requests are
     * ignored by this fragment.
     */
    @Override
    public void showPendingDialog() { }

    @Override
    public void hidePendingDialog(boolean errorDuringPending) { }

    @Override
    public void gotoListActivity() { }

    @Override
    public void goToDetailActivity(int trackID) { }
}
