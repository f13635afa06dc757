/*
 * Provides the control layer drawn over the map. It inflates its layout into itself, wires
 * buttons, a layer spinner, a time slider and a download progress bar, and forwards choices to the
 * map view set through setTopoMapView. Constructors only inflate and read the metgisMode
 * attribute. Views are looked up and listeners attached in remainingInitializations, which must
 * run before the zoom, visibility, state and progress methods. Layer choices from the slider,
 * legend and autoplay thread reach the map through selectMetGisLayer, and
 * setMetgisLayerLegendImageResource records the active layer. The draw-selection flag, the
 * download bar and its started flag are static, so all instances share them.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import de.jalmetix.interfaces.IOverlay;
import de.jalmetix.interfaces.ITopoMapViewForTopoMapOverlay;
import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TopoMapOverlay extends RelativeLayout implements IOverlay {

    private static final String TAG = TopoMapOverlay.class.getName();
    private View mActionBarPlaceholder;
    private ToggleButton mNavigationButton;
    private Spinner mMetGisLayerSpinner;
    private ToggleButton mPlayPauseButton;
    private ImageView mImageViewMetgisLayerLegend;
    private TextView mMetGisDateTimeTextLable;
    private TextView mTVZoomLevel;
    private boolean mMetgisMode = false;
    private MetGisWebSourceTileLayer.LayerType mCurrentLayerType;
    private SliderAnimationRunnable mSliderAnimation;
    private SeekBar mSeekBarMetgisLayer;
    private ITopoMapViewForTopoMapOverlay imapView;
    /**
     * Static, so one selection mode is shared by every overlay; both onResume and
     * setDrawSelectionEnabled write it.
     */
    public static boolean drawSelectionEnabled = false;
    private boolean isEndNotified;
    /**
     * Set by startProgress and cleared by endProgress; being static, callers can query it through
     * isProgressStarted without an instance.
     */
    private static boolean progressStarted = false;
    /**
     * Static reference assigned in remainingInitializations, so getProgressBar returns the bar of
     * the most recently initialized overlay.
     */
    private static ProgressBar mDownloadProgress;

    public static boolean isProgressStarted(){
        return progressStarted;
    }
    private Button mSaveSelectionDownload;
    private String selectionName;
    private final Context context;
    private Calendar calendar;

    /**
     * Returns 0 before remainingInitializations has found the button; after that it returns the
     * laid-out height, which is also 0 before the first layout pass.
     */
    public int getHeightOfNavigationButton(){
        return (mNavigationButton == null) ? 0 : (mNavigationButton.getBottom() - mNavigationButton.getTop());
    }

    public void setSelectionName(String selectionName) {
        this.selectionName = selectionName;
    }

    @Override
    public void addMiddleMarker(){
        // The estimated download size is the number of tiles covering the manager's custom
        // rectangle over zoom levels 0 to 16, times the average tile size. setTopoMapView must
        // have run first because the map is called directly here.
        double filesize = RMTopoDownloadsManager.Companion.totalNumberOfTiles(RMTopoManager.Companion.getInstance().getCustomRectF(),0, 16)*RMCustomSelections.Companion.getInstance().averageTileSize();
        imapView.addMiddleMarkerWithUpdatedSize(filesize);
    }

    public void setZoomLevelTextVisibility(boolean visible) {
        mTVZoomLevel.setVisibility(visible?TextView.VISIBLE:TextView.INVISIBLE);
    }

    public void setTopoMapView(ITopoMapViewForTopoMapOverlay mapWidget) {
        imapView = mapWidget;
    }


    public void updateMiddleMarkerDrawable(){
    }

    public TopoMapOverlay(final Context context) {
        super(context);
        this.context = context;
        // This constructor reads no XML attributes, so metgis mode starts off.
        inflateView(context);
    }

    public TopoMapOverlay(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public TopoMapOverlay(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    @RequiresApi(api = 21)
    public TopoMapOverlay(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        inflateView(context);

        // Read the attributes passed via XML. If none are specfied the default value is used.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopoMapOverlay, 0, 0);

        try {
            mMetgisMode = a.getBoolean(R.styleable.TopoMapOverlay_metgisMode, mMetgisMode);
        } finally {
            // Recycling in finally returns the pooled TypedArray even if reading the attribute
            // throws.
            a.recycle();
        }
    }

    @Override
    public void onZoom(final double zoom) {
        // The fractional zoom is floored, so 12.7 shows "ZoomLevel: 12"; while a selection is
        // being drawn, the size marker is also refreshed on each zoom change.
        mTVZoomLevel.setText("ZoomLevel: " + Integer.toString( (int) Math.floor(zoom)));
        if(drawSelectionEnabled){
            addMiddleMarker();
        }
    }

    @Override
    public boolean drawSelectionEnabled() {
        return drawSelectionEnabled;
    }

    @Override
    public void setDrawSelectionEnabled(boolean drawSelectionEnabled) {
        TopoMapOverlay.drawSelectionEnabled = drawSelectionEnabled;
    }

    /**
     * Same estimate as addMiddleMarker, but returned to the caller instead of shown on the map.
     */
    public double calculateTotalSize(){
        double filesize = RMTopoDownloadsManager.Companion.totalNumberOfTiles(RMTopoManager.Companion.getInstance().getCustomRectF(),0, 16)*RMCustomSelections.Companion.getInstance().averageTileSize();
        return filesize;
    }

    /**
     * Must follow construction and setTopoMapView. It looks up every child view, attaches the
     * listeners, picks the starting layer and applies metgis mode, and the other view methods
     * expect these fields to be set.
     */
    public void remainingInitializations() {
        mMetGisLayerSpinner = (Spinner)findViewById(R.id.metGisLayerSpinner);
        mNavigationButton = (ToggleButton)findViewById(R.id.toggleNavigation);
        mSaveSelectionDownload = (Button)findViewById(R.id.SaveSelection);
        mSeekBarMetgisLayer = (SeekBar)findViewById(R.id.seekbar_metgis_layer);
        mSeekBarMetgisLayer.setIndeterminate(false);
        // The slider has 25 positions, 0 to 24; at three hours per step in progressToDate, step 24
        // is 72 hours after the base time.
        mSeekBarMetgisLayer.setMax(24);
        mPlayPauseButton = (ToggleButton)findViewById(R.id.togglePlayPause);
        mMetGisDateTimeTextLable = (TextView)findViewById(R.id.metGisDateTimeTextLable);
        mTVZoomLevel = (TextView) findViewById(R.id.tv_zoomLevel);
        mMetGisDateTimeTextLable.setText(progressToDate(0));
        mImageViewMetgisLayerLegend = (ImageView)findViewById(R.id.imageview_metgis_layer_legend);

        //downloads percentage progress -> actionbar like behaviour
        mDownloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        // Hidden until startProgress shows it.
        mDownloadProgress.setVisibility(View.GONE);

        mSeekBarMetgisLayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every slider change, whether from the user, the autoplay thread or a restore,
                // reselects the current layer at that time step and updates the date label.
                selectMetGisLayer(mCurrentLayerType, progress);
                mMetGisDateTimeTextLable.setText(progressToDate(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mImageViewMetgisLayerLegend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Legende anklicken - > Layer wechseln
                int index = MetGisWebSourceTileLayer.INSTANCE.getNextLayerTypeIndex(mCurrentLayerType);
                MetGisWebSourceTileLayer.LayerType nextLayerType = MetGisWebSourceTileLayer.INSTANCE.getOrderedLayerTypes().get(index);
                selectMetGisLayer(nextLayerType, mSeekBarMetgisLayer.getProgress());
                mMetGisLayerSpinner.setSelection(index);

            }
        });

        // Layer Selection Spinner
        ArrayList<MetGisWebSourceTileLayer.LayerType> layerTypes = MetGisWebSourceTileLayer.INSTANCE.getOrderedLayerTypes();
        String []layers = new String[layerTypes.size()];
        for(int i = 0; i < layerTypes.size(); ++i) {
            // Each label is looked up by the key "metgis_" plus the enum constant's name, in the
            // order of getOrderedLayerTypes.
            layers[i] = ScarpedApp.translateString("metgis_" + layerTypes.get(i).name(), "");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ScarpedApp.getContext(),
                R.layout.rm_metgis_spinner_item,
                layers);
        mMetGisLayerSpinner.setAdapter(adapter);
        mMetGisLayerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mNavigationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking centers the map on the user and turns following on in the manager;
                // unchecking tells the map to stop following.
                if(isChecked){
                    imapView.goToUserLocation(true);
                    RMTopoManager.Companion.getInstance().userFollowLocation(true);
                }else{
                    imapView.userFollowLocation(false);
                }
            }
        });

        mSaveSelectionDownload.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The download dialog needs an RMActivity, so from any other context the click
                // does nothing.
                if (context instanceof RMActivity) {
                    new DialogTopoCoverageDownload(((RMActivity) context), "Custom Selection",
                            RMTopoManager.Companion.getInstance().getCustomRectF());
                }
            }
        });
        mSeekBarMetgisLayer.setProgress(0);


        mPlayPauseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                // Checking starts a new autoplay runnable on the background thread. Unchecking
                // stops its loop and removes any queued run before the runnable is discarded.
                if (isChecked) {
                    mSliderAnimation = new SliderAnimationRunnable();
                    CommonUtils.runOnBackgroundThread(mSliderAnimation);
                }
                else {
                    if (mSliderAnimation != null) {
                        mSliderAnimation.stop();
                        CommonUtils.bgHandler().removeCallbacks(mSliderAnimation);
                        mSliderAnimation = null;
                    }
                }
            }
        });

        // By default we will analyse the temperature information
        mCurrentLayerType = MetGisWebSourceTileLayer.LayerType.temperature;

        // In metgis mode the slider is reset to the first step and the default layer is shown;
        // otherwise the map is told to show no weather layer. applyMetgisMode then selects once
        // more after setting the controls' visibility.
        if (mMetgisMode) {
            if(mCurrentLayerType != null) {
                mSeekBarMetgisLayer .setProgress(0);
                selectMetGisLayer(mCurrentLayerType, 0);
            }
        }
        else {
            selectMetGisLayer(MetGisWebSourceTileLayer.LayerType.none, mSeekBarMetgisLayer.getProgress());
        }

        applyMetgisMode();
    }

    /**
     * Syncs the toggle to the manager's follow state; when the checked state actually changes,
     * this also fires the toggle's listener.
     */
    public void onNavigationModeChanged(){
        mNavigationButton.setChecked(RMTopoManager.Companion.getInstance().isUserFollowLocationActive());
    }
    public void adjustVisibilities(){
        adjustVisibilities(drawSelectionEnabled);
    }

    /**
     * True shows the save button and draws the selection rectangle; false hides the button and
     * removes the rectangle.
     */
    public void adjustVisibilities(boolean isChecked){
        if(isChecked){
            mSaveSelectionDownload.setVisibility(View.VISIBLE);
            RMTopoManager.Companion.getInstance().drawCustomRectF();
        }else{
            mSaveSelectionDownload.setVisibility(View.GONE);
            RMTopoManager.Companion.getInstance().removeRectBoundingBox();
        }

    }

    public void setShowMetgisLayer(boolean set) {
        mMetgisMode = set;

        applyMetgisMode();
    }

    /**
     * Shows or hides the five weather controls together, then selects either the none layer or the
     * current layer at the slider's step. The zoom label and save button are left alone.
     */
    private void applyMetgisMode() {
        int visibility;
        if(mMetgisMode) {
            visibility = View.VISIBLE;
        }
        else {
            visibility = View.GONE;
        }

        mMetGisLayerSpinner.setVisibility(visibility);
        mImageViewMetgisLayerLegend.setVisibility(visibility);
        mSeekBarMetgisLayer.setVisibility(visibility);
        mPlayPauseButton.setVisibility(visibility);
        mMetGisDateTimeTextLable.setVisibility(visibility);

        if(!mMetgisMode) {
            selectMetGisLayer(MetGisWebSourceTileLayer.LayerType.none, mSeekBarMetgisLayer.getProgress());
        }
        else {
            if(mCurrentLayerType != null) {
                selectMetGisLayer(mCurrentLayerType, mSeekBarMetgisLayer.getProgress());
            }
        }
    }
    /**
     * Only the legend and slider visibility change here, not the spinner, play button or date
     * label. With metgis mode on and no layer known yet, the map is asked directly for
     * temperature. When isSetting is true, selection drawing is turned off both here and in the
     * manager, and the rectangle is cleared.
     */
    public void onResume(boolean metgisMode, boolean isSetting) {
        if (metgisMode) {
            if (mCurrentLayerType == null) {
                imapView.selectMetGisLayer(MetGisWebSourceTileLayer.LayerType.temperature,
                        mSeekBarMetgisLayer.getProgress());
            }
        }
        mImageViewMetgisLayerLegend.setVisibility( (metgisMode ? View.VISIBLE : View.GONE) );
        mSeekBarMetgisLayer.setVisibility( (metgisMode ? View.VISIBLE : View.GONE) );
        if (isSetting) {
            drawSelectionEnabled = false;
            RMTopoManager.Companion.setDrawSelectionEnabled(drawSelectionEnabled);
            adjustVisibilities(false);
        }
    }

    public void onPause(final TopoMapOverlay topoMapOverlay) {
        // Unchecking fires the play toggle's listener, which stops the autoplay thread.
        mPlayPauseButton.setChecked(false);
    }

    private void inflateView(final Context context) {
        // Attaches the layout's children directly to this layout, so findViewById on this view
        // finds them.
        RMLayoutInflater.from(context).inflate(R.layout.topomap_overlay, this, true);
        mActionBarPlaceholder = findViewById(R.id.actionBarPlaceHolder);
    }


    @Override
    public void setMetgisLayerLegendImageResource(MetGisWebSourceTileLayer.LayerType layerT) {
        ScarpedApp app = ScarpedApp.getInstance();
        // Records the layer as current, then resolves the legend drawable by name,
        // "metgis_legend_" plus the layer name, in the app's package.
        mCurrentLayerType = layerT;
        mImageViewMetgisLayerLegend.setImageResource(app.getResources().getIdentifier(app.getPackageName() + ":drawable/metgis_legend_"
                + MetGisWebSourceTileLayer.INSTANCE.getLayerName(layerT), null, null));
    }

    /**
     * Autoplay loop for the time slider: every five seconds it advances one step and posts the
     * change to the main thread, where the slider listener selects the layer.
     */
    protected class SliderAnimationRunnable implements Runnable
    {
        /**
         * volatile so that a stop called on the main thread is seen by the background loop.
         */
        private volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is checked again after each sleep, so a stop during the sleep ends the
                // loop without one more step.
                if (!running) {
                    return;
                }
                // Wraps modulo the maximum of 24, so step 23 goes to 0 and step 24 is reached only
                // by dragging.
                final int newProgress = ((mSeekBarMetgisLayer.getProgress()+1) % mSeekBarMetgisLayer.getMax());
                CommonUtils.runOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        mSeekBarMetgisLayer.setProgress(newProgress);
                    }
                });
            }
        }

        public void stop() {
            running = false;
        }
    };
    /**
     * Converts a slider step into a label: a fixed base time plus three hours per step, formatted
     * as day.month.year - hour:minute. For example, step 3 adds nine hours to the 12:00 base and
     * shows 21:00. The calendar is rebuilt on each call, so steps never accumulate.
     */
    public String progressToDate(int progress) {
        calendar = Calendar.getInstance();
        calendar.set(2015, Calendar.JANUARY, 3, 12, 0, 0);
        calendar.add(Calendar.HOUR_OF_DAY, progress*3);
        Date newDate = calendar.getTime();
        return String.format("%02d.%02d.%04d - %02d:%02d",
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR),
                newDate.getHours(),
                newDate.getMinutes());
    }

    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in setMetgisStates.
        outState.putSerializable("METGIS_LAYER_TYPE",mCurrentLayerType);
        outState.putInt("METGIS_LAYER_PROGRESS_INDEX",mSeekBarMetgisLayer.getProgress());
    }

    public void setMetgisStates(Bundle savedInstanceState) {
        // The saved type replaces the current one even when it isn't applied, and a missing
        // progress entry reads as 0. The slider and map update only in metgis mode with a non-null
        // type.
        mCurrentLayerType = (MetGisWebSourceTileLayer.LayerType)savedInstanceState.getSerializable("METGIS_LAYER_TYPE");
        int progress = savedInstanceState.getInt("METGIS_LAYER_PROGRESS_INDEX");
        if (mMetgisMode && mCurrentLayerType != null) {
            mSeekBarMetgisLayer.setProgress(progress);
            selectMetGisLayer(mCurrentLayerType, progress);
        }
    }

    /**
     * All internal layer changes go through here and are dropped until setTopoMapView has supplied
     * a map.
     */
    private void selectMetGisLayer(MetGisWebSourceTileLayer.LayerType type, int progress) {
        if(imapView != null)
            imapView.selectMetGisLayer(type, progress);
    }

    /**
     * Returns 0 until inflation has found the placeholder.
     */
    public int getActionBarPlaceholderBottom(){
        return (mActionBarPlaceholder != null) ? mActionBarPlaceholder.getBottom() : 0;
    }

    /**
     * Disables the save button while a download runs, resets the one-shot end flag, and shows an
     * indeterminate bar until the first setPercentage call.
     */
    public void startProgress(){
        progressStarted = true;
        Log.d(TAG,"Download started: " + selectionName);
        mSaveSelectionDownload.setEnabled(false);
        isEndNotified = false;
        mDownloadProgress.setIndeterminate(true);
        mDownloadProgress.setVisibility(View.VISIBLE);
    }

    public void setPercentage(int percentage){
        // Switches the bar to determinate so it shows the given percentage.
        mDownloadProgress.setIndeterminate(false);
        mDownloadProgress.setProgress(percentage);
    }

    public void endProgress(String status){
        // The started flag is always cleared, but the UI reset and status toast happen only once
        // per startProgress, so repeated end calls are ignored.
        progressStarted = false;
        if(isEndNotified)return;
        mSaveSelectionDownload.setEnabled(true);
        isEndNotified = true;
        mDownloadProgress.setIndeterminate(false);
        mDownloadProgress.setVisibility(View.GONE);
        CommonUtils.showStyledToast(ScarpedApp.getContext(), status, Toast.LENGTH_LONG);
    }
    public static ProgressBar getProgressBar() {
        return mDownloadProgress;
    }
}
