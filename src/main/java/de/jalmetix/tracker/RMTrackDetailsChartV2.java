/*
 * Plots the current track's elevation and speed against distance in kilometres with achartengine,
 * and lets the user mark a start and end sample on the chart to cut the track. Samples come from
 * the track manager API in steps: updateSeries asks only for samples after those already held,
 * appends them to mDistanceSeries and the two XYSeries, and derives axis ranges. UpdateChart then
 * applies those ranges on a background HandlerThread and posts REDRAW to mRedrawHandler, which
 * builds a new chart view. onTouch classifies gestures as taps and onClick either cycles the shown
 * profiles or, in cutting mode, maps the tap to the nearest sample and edits
 * lowerBounds/upperBounds. storeCut sends the chosen sample indices to cutTrack and leaves cutting
 * mode.
 */
package de.jalmetix.tracker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FloatArray;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.TrackSample;
import de.jalmetix.utils.Utils.Pair;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Fragment showing the elevation and speed profiles of a track and allowing the track to be cut.
 */
public class RMTrackDetailsChartV2 extends RMFragment implements Observer, OnClickListener, OnTouchListener, ITrackChangeCallback
{
	/**
	 * Multiplies metres to get the kilometres plotted on the x axis, e.g. 2500 m becomes 2.5.
	 */
	private final double SIToDistanceFactor  = 0.001d;
	/**
	 * Inverse of the factor above, turning chart x values in km back to metres for lookups in
	 * mDistanceSeries.
	 */
	private final double DistanceToSIFactor = 1000.d;
	
	private GraphicalView mCurrentView = null;
	private View thisView = null;
	private ProgressDialog mLoading = null;
	/**
	 * The four option codes are also indices into optionStrings and into the optionArray flags of
	 * createIntervalAdjustmentAlert, so their order must match both.
	 */
	private static final  int optionSetBeginning = 0;
    private static final  int optionSetEnd = 1;
    private static final int optionRemoveBeginning = 2;
    private static final int optionRemoveEnd = 3;
    /**
     * While true, a tap on the chart edits cut bounds instead of cycling profiles, and the cut
     * controls are shown.
     */
    private boolean cutTourActive = false;

	private static final ScarpedApp scarpedApp = ScarpedApp.getInstance();

	private XYSeries mSpeedSeries;
	private XYSeries mElevationSeries;
	private CheckBox mCbxSpeedProfile;
	private CheckBox mCbxElevationProfile;
	private Button mButtonCutTrack;
	private Button mButtonAbortTrackCut;
	private TextView mTextViewCutTrackInstructions;
	/**
	 * Cumulative distance in metres of every sample fetched so far, in sample order; its size is
	 * the offset passed to getSeries, and its indices are the sample indices sent to cutTrack.
	 */
	private ArrayList<Double> mDistanceSeries = new ArrayList<Double>();
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	/**
	 * Distance in metres of the last fetched sample; zero until updateSeries has appended data.
	 */
	private double mTotalDistSI;
	/**
	 * Axis limits derived in updateSeries: speeds in km/h, elevations as reported, and
	 * mMinBoth/mMaxBoth the union of both ranges.
	 */
	private double mMinSpeed = 0.;
	private double mMaxSpeed;
	private double mMinElevation;
	private double mMaxElevation;
	private double mMinBoth;
	private double mMaxBoth;
	private View mGrpTrackModification;
	private static final String TAG = "Track Details Chart";

    /**
     * Holds at most one chosen start sample as (distance in metres, sample index), since
     * selectedOption clears the set before adding; first() is therefore the start bound.
     */
    private TreeSet<Pair<Double, Integer>> lowerBounds = new TreeSet<Pair<Double,Integer>>();
    /**
     * Same shape as lowerBounds, holding at most the chosen end sample.
     */
    private TreeSet<Pair<Double, Integer>> upperBounds = new TreeSet<Pair<Double,Integer>>();

    /**
     * Menu labels indexed by the option codes above.
     */
    private static final CharSequence[] optionStrings =
    		 {CommonUtils.translateString("trackingIntervalSetBeginning"),
    		  CommonUtils.translateString("trackingIntervalSetEnd"),
    		  CommonUtils.translateString("trackingIntervalRemoveBeginning"),
    		  CommonUtils.translateString("trackingIntervalRemoveEnd")};
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The background thread is created once per fragment instance; all chart updates are
        // serialized on its looper.
        if(handlerThread == null){
            handlerThread = new HandlerThread("BackgroundOperationsTrackDetailsChart");
            handlerThread.start();    
            backgroundHandler = new Handler(handlerThread.getLooper());
        }
    }
	
	private void ShowProgressDialog(){
		// Indeterminate dialog with empty title and message, shown only while attached; the REDRAW
		// handler dismisses it once the new chart is in place.
		if(getActivity() != null)
			mLoading = ProgressDialog.show(getActivity(), "","", true);
	}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	final View view = RMLayoutInflater.from(inflater.getContext()).inflate(R.layout.rm_track_details_chart_v2, container, false);
    	thisView = view;
    	
    	mTextViewCutTrackInstructions = (TextView) view.findViewById(R.id.TextViewCutTrackInstructions);

    	mGrpTrackModification = view.findViewById(R.id.groupTrackModification);
    	// Hidden entirely when the feature flag is off; updateCutTrackVisibilities later sets it
    	// again from cutTourActive.
    	mGrpTrackModification.setVisibility(Config.ENABLED_TRACK_MODIFICATION ? View.VISIBLE : View.GONE);
    	
    	mButtonCutTrack = (Button) view.findViewById(R.id.ButtonCutTrack);
    	mButtonAbortTrackCut = (Button) view.findViewById(R.id.ButtonAbortTrackCut);
    	
    	mButtonCutTrack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// First press enters cutting mode; once in cutting mode the same button opens the
				// name dialog that performs the cut.
				if (!cutTourActive) {
					cutTourActive = true;
				    mTextViewCutTrackInstructions.setVisibility(View.VISIBLE);

				    adjustCutTrackButtons();
				} else
					actionCutTrack(null);
			}
		});
		mButtonCutTrack.setText(CommonUtils.translateString("trackingCutTrack"));


    	mTextViewCutTrackInstructions = (TextView) view.findViewById(R.id.TextViewCutTrackInstructions);
    	mTextViewCutTrackInstructions.setText(CommonUtils.translateString("trackingCutTrackInstructions"));

		mButtonAbortTrackCut.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // With no bound chosen there is nothing to lose, so cutting mode ends at once;
			    // otherwise the user confirms first.
			    if(lowerBounds.size() == 0 && upperBounds.size() == 0)
			    	discardCutChanges();
			    else {
      			    new Builder(getActivity())
			        .setMessage(CommonUtils.translateString("trackDetailsEndModifyTrack"))
			        .setPositiveButton(CommonUtils.translateString("Yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							discardCutChanges();
						}
					})
					.setNegativeButton(CommonUtils.translateString("No"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// do nothing, just close the dialog
						}
					})
					.show();
			    }
			}
		});

		mCbxSpeedProfile = (CheckBox) view.findViewById(R.id.cbxSpeedProfile);
		mCbxElevationProfile = (CheckBox) view.findViewById(R.id.cbxElevationProfile);
		// A change re-applies axis ranges and titles, since both depend on which profiles are
		// checked.
		mCbxSpeedProfile.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// we need to update the x & y axis range
				if (mTrack != null) {
					RMTrackDetailsChartV2.this.UpdateChart(false);
				}

				// Unchecking the last checked profile checks it again, so at least one profile
				// always stays shown; that re-check fires this listener once more.
				if(!isChecked && !mCbxElevationProfile.isChecked())
					mCbxSpeedProfile.setChecked(true);
			}
		});
		mCbxElevationProfile.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// we need to update the x & y axis range
				if (mTrack != null) {
					RMTrackDetailsChartV2.this.UpdateChart(false);
				}

				if(!isChecked && !mCbxSpeedProfile.isChecked())
					mCbxElevationProfile.setChecked(true);
			}
		});
		// These series accumulate the samples; they reach the dataset only when updateDataset is
		// told to show them.
		mElevationSeries = new XYSeries(CommonUtils.translateString("trackingElevationProfile"), 0);
		mSpeedSeries = new XYSeries(CommonUtils.translateString("trackingSpeedProfile"), 1);

		// Without a current track no view is returned and the chart setup below is skipped.
		final RMTrackLog track = RMTrackDetailsV2.getCurrentTrackLog();
		if (track == null)
			return null;
		mTrack = track;

    	mTotalDistSI = 0.;
		mDistanceSeries.clear();

		// Two y scales: scale 0 for elevation on the left axis, scale 1 for speed on the right, as
		// aligned further down.
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
		renderer.setShowLegend(false);
		renderer.setBackgroundColor(R.color.graph_background);
		renderer.setAxesColor(R.color.graph_axes);
		renderer.setLabelsColor(R.color.graph_labels);
		renderer.setXLabelsColor(R.color.graph_x_labels);
		renderer.setYLabelsColor(0, R.color.graph_y_labels);
		renderer.setYLabelsColor(1, R.color.graph_y_labels);
		renderer.setMarginsColor(R.color.graph_margins);
		renderer.setGridColor(R.color.graph_grid);
		renderer.setApplyBackgroundColor(true);
		renderer.setAxisTitleTextSize(CommonUtils.convertDpToPixel(9.f));
		renderer.setChartTitleTextSize(CommonUtils.convertDpToPixel(10.f));
		renderer.setLabelsTextSize(CommonUtils.convertDpToPixel(9.f));
		renderer.setLegendTextSize(CommonUtils.convertDpToPixel(9.f));
		renderer.setPointSize(0);
		renderer.setShowGrid(false);
		renderer.setChartTitle("");

		renderer.setXTitle(CommonUtils.translateString("trackingChartDomain"));
		renderer.setXAxisMin(0.);
		// mTotalDistSI is zero here, so the x range starts empty until updateSeries extends it.
		renderer.setXAxisMax(mTotalDistSI*SIToDistanceFactor);
		renderer.setYLabels(7);
		renderer.setMargins(new int[]{20, 30, 20, 30});
		renderer.setMarginsColor(R.color.graph_margins);

	    XYSeriesRenderer r1 = new XYSeriesRenderer();
	    r1.setColor(getResources().getColor(R.color.track_altitude));

		// Fills the area of the elevation line, giving the profile its shaded look; the speed line
		// gets no fill.
		XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
			XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);

		fill.setColor(getResources().getColor(R.color.track_profile));
		r1.addFillOutsideLine(fill);

	    r1.setPointStyle(PointStyle.POINT);
	    r1.setFillPoints(true);
	    r1.setLineWidth(CommonUtils.convertDpToPixel(4.f));
	    renderer.addSeriesRenderer(0, r1);
	    // With the legend turned off, the checkbox text colour serves as the legend for each
	    // series.
	    mCbxElevationProfile.setTextColor(r1.getColor());

	    r1 = new XYSeriesRenderer();
	    r1.setColor(getResources().getColor(R.color.track_speed));
	    r1.setPointStyle(PointStyle.POINT);
	    r1.setFillPoints(true);
	    r1.setFillBelowLine(false);
	    r1.setLineWidth(CommonUtils.convertDpToPixel(4.f));
	    renderer.addSeriesRenderer(1, r1);
	    mCbxSpeedProfile.setTextColor(r1.getColor());
	    
		renderer.setYAxisAlign(Align.LEFT, 0);
		renderer.setYLabelsAlign(Align.LEFT, 0);
		renderer.setYAxisAlign(Align.RIGHT, 1);
		renderer.setYLabelsAlign(Align.RIGHT, 1);

    	// enable zoom buttons
		renderer.setZoomButtonsVisible(true);
		// Zoom only along the x axis; y ranges stay under the control of UpdateChart.
		renderer.setZoomEnabled(true, false);
		renderer.setPanEnabled(true);
        
		// Empty placeholders at indices 0 and 1 so that updateDataset can always remove both
		// indices.
		mDataset = new XYMultipleSeriesDataset();
		mDataset.addSeries(0, new XYSeries(CommonUtils.translateString("trackingElevationProfile"), 0));
		mDataset.addSeries(1, new XYSeries(CommonUtils.translateString("trackingSpeedProfile"), 1));
		mRenderer = renderer;

		if(savedInstanceState != null)
		{
			// Restoring the boxes fires their listeners, which call UpdateChart because mTrack is
			// already set.
			mCbxSpeedProfile.setChecked(savedInstanceState.getBoolean("cbxSpeedProfile"));
			mCbxElevationProfile.setChecked(savedInstanceState.getBoolean("cbxElevationProfile"));
		}
		// The dataset starts with empty series; the real series are put in by UpdateChart once
		// ranges are known.
		updateDataset(false, false);

	    // Re-applies the retained cutting flag so the controls match it after the view is
	    // recreated.
	    setCuttingMode(cutTourActive);

		return view;
	}
	
    private void updateSeries()
    {
    	// Without a track nothing is fetched and the chart keeps its current state.
    	if(mTrack != null){
    		TrackManagerAPI api = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

    		FloatArray distances = new FloatArray();
    		FloatArray speeds = new FloatArray();
    		FloatArray elevations = new FloatArray();

    		// Passes the count of samples already held; the loop below appends what comes back
    		// after them.
    		api.getSeries(mTrack.getTrackId(), distances, speeds, elevations, mDistanceSeries.size());
    		final long seriesLength = distances.size();
    		// On later calls the dataset already holds the live series objects, so appended points
    		// show up without swapping the dataset; only axes are redone.
    		boolean labelsOnly = mDistanceSeries.size() > 0;

    		mDistanceSeries.ensureCapacity((int)(mDistanceSeries.size() + seriesLength));

    		// The view follows new data only if its right edge is at, or within 0.01 km of, the
    		// previous end; e.g. previous end 5000 m gives 5.0 km, and an x max of 4.995 passes
    		// 4.99. A user who has panned back keeps the view.
    		boolean forwardAppend = mDistanceSeries.size() == 0 || mRenderer.getXAxisMax() >= ((mDistanceSeries.get(mDistanceSeries.size() - 1)) * SIToDistanceFactor - .01);

    		for(int i=0; i<seriesLength; i++){
    			mTotalDistSI = distances.get(i);
    			mDistanceSeries.add(mTotalDistSI);
    			
    			mElevationSeries.add(mTotalDistSI*SIToDistanceFactor, elevations.get(i));
    			// Speed is multiplied by 3.6, e.g. 2.5 m/s plots as 9 km/h.
    			mSpeedSeries.add(mTotalDistSI*SIToDistanceFactor, speeds.get(i)*3.6); // convert m/sec to km/h
    		}
    		
			// determine y axis min and max ranges
			mMinSpeed = 0.;
			// Ten percent headroom above the fastest sample; the speed axis always starts at zero.
			mMaxSpeed = mSpeedSeries.getMaxY()*1.1d;

		    // Elevation is padded by ten percent of its span on each side, floored at zero; e.g.
		    // 200 to 300 gives 190 to 310.
		    double zoomOffset = (mElevationSeries.getMaxY() - mElevationSeries.getMinY()) * 0.1d;

		    mMinElevation = Math.max(0, mElevationSeries.getMinY() - zoomOffset);
	    	mMaxElevation = mElevationSeries.getMaxY() + zoomOffset;

		    // Union of both ranges, used for zoom and pan limits so either profile fits.
		    mMinBoth = (mMinElevation > mMinSpeed) ? mMinSpeed : mMinElevation;
			mMaxBoth = (mMaxElevation < mMaxSpeed) ? mMaxSpeed : mMaxElevation;

			if(forwardAppend)
				mRenderer.setXAxisMax(mTotalDistSI*SIToDistanceFactor);

	    	// Zoom and pan stay within the whole track from 0 to its last distance in km.
	    	mRenderer.setZoomLimits(new double[]{0.d, mTotalDistSI*SIToDistanceFactor, mMinBoth, mMaxBoth}); // set both y min & max
		    mRenderer.setPanLimits(new double[]{0.d, mTotalDistSI*SIToDistanceFactor, mMinBoth, mMaxBoth});
		    UpdateChart(labelsOnly);
    	}
    }
    
    protected void clearSeries(){
    	// Dropping all fetched samples makes the next updateSeries fetch from index 0 again.
    	mDistanceSeries.clear();
    	mSpeedSeries.clear();
    	mElevationSeries.clear();
    	if(mCurrentView != null)
    		mCurrentView.repaint();
    }
  
    private void updateCutTrackVisibilities(){
        if (getActivity() != null) {
            final boolean trackingMode = isTrackingMode();
            // Cut button and instructions are visible only while cutting and outside tracking
            // mode; the modification group only while cutting.
            mButtonCutTrack.setVisibility(!trackingMode && cutTourActive ? View.VISIBLE : View.GONE);
            mTextViewCutTrackInstructions.setVisibility(!trackingMode && cutTourActive ? View.VISIBLE : View.GONE);
            mGrpTrackModification.setVisibility(!cutTourActive ? View.GONE : View.VISIBLE);
        }
    }

    private void adjustCutTrackButtons(){
        if (getActivity() != null) {
            // A section counts as defined once either bound is set.
            final boolean sectionDefined = lowerBounds.size() != 0 || upperBounds.size() != 0;
            if (isTrackingMode()) {
                mButtonCutTrack.setVisibility(View.GONE);
                mButtonAbortTrackCut.setVisibility(View.GONE);
            } else {
                mButtonCutTrack.setVisibility(View.VISIBLE);
                mButtonAbortTrackCut.setVisibility(View.VISIBLE);
                // In cutting mode the cut button is enabled only with a bound set and abort is
                // enabled; otherwise the button reads as modify track and abort is disabled.
                if (cutTourActive) {
                    mButtonCutTrack.setText(getResources().getString(R.string.trackingCutTrack));
                    mButtonCutTrack.setEnabled(sectionDefined);
                    mButtonAbortTrackCut.setEnabled(true);
                } else {
                    mButtonCutTrack.setText(getResources().getString(R.string.trackDetailsModifyTrack));
                    mButtonCutTrack.setEnabled(true);
                    mButtonAbortTrackCut.setEnabled(false);
                }
            }
        }
    }

    private void discardCutChanges() {
        // Leaves cutting mode, forgets both bounds and hides the highlighted interval.
        cutTourActive = false;
        mTextViewCutTrackInstructions.setVisibility(View.GONE);

        lowerBounds.clear();
        upperBounds.clear();

        mRenderer.setHighlightColor(Color.TRANSPARENT);
        mCurrentView.repaint();
        adjustCutTrackButtons();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Receives track switches through TRACK_CHANGED and sample additions through the track
		// change listener; onPause undoes both.
		RMTrackDetailsV2.TRACK_CHANGED.addObserver(this);
		mTrack = RMTrackDetailsV2.getCurrentTrackLog();
		
		 // Takes focus into a catcher view and hides the soft keyboard on return to this page.
		 LinearLayout ll = (LinearLayout)thisView.findViewById(R.id.focusCatcher);
		    if(ll != null){
		    	ll.requestFocus();
		    	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(ll.getApplicationWindowToken(), 0);
		    }
		
		ScarpedApp.getInstance().registerTrackChangeListener(this);

	    updateCutTrackVisibilities();
	    adjustCutTrackButtons();
	    // Reloads all samples, since onPause cleared them.
	    updateSeries();
	}

	@Override
	public void onPause() {
        // Unregistered before super.onPause, mirroring the registration in onResume.
        ScarpedApp.getInstance().unregisterTrackChangeListener(this);
		super.onPause();
		RMTrackDetailsV2.TRACK_CHANGED.deleteObserver(this);
		// Frees the samples; onResume fetches them again from the start.
		clearSeries();
	}
	
	@Override
	public void onDestroy() {
		mTrack = null;
		// Stops the background looper; onCreate of a new instance starts a fresh one.
		if(handlerThread != null){
			handlerThread.quit();
			handlerThread = null;
		}
		super.onDestroy();
	}
	
    /**
     * The no-argument form always rebuilds the dataset.
     */
    private void UpdateChart(){ UpdateChart(false); }
	
	/**
	 * Recomputes the axis ranges on the background thread and triggers a redraw of the chart view.
	 */                
	private void UpdateChart(final boolean labelsOnly){
		if(mRenderer == null) // we may not have a renderer yet while updating the series
			return;
		
		// Work runs on handlerThread; SHOW_LOADING and REDRAW go to mRedrawHandler, which uses the
		// looper of the thread that constructed the fragment.
		backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
            	RMTrackDetailsChartV2.this.mRedrawHandler.sendEmptyMessage(SHOW_LOADING);

            	final boolean elevProfileChecked = mCbxElevationProfile.isChecked();
            	final boolean speedProfileChecked = mCbxSpeedProfile.isChecked();

            	// With both profiles each scale gets its own range; with one profile the single
            	// setter targets the default scale.
            	if(elevProfileChecked && speedProfileChecked){ // both profiles
        			mRenderer.setYAxisMin(mMinElevation, 0); // set elevation y- min & max
        			mRenderer.setYAxisMax(mMaxElevation, 0);
        			mRenderer.setYAxisMin(mMinSpeed, 1); // set speed y- min & max
        			mRenderer.setYAxisMax(mMaxSpeed, 1);
            	} else if(speedProfileChecked){ // speed profile only
        			mRenderer.setYAxisMin(mMinSpeed);
        			mRenderer.setYAxisMax(mMaxSpeed);
            	} else { // show elevation profile only
	    			mRenderer.setYAxisMin(mMinElevation); // set elevation y- min & max
	    			mRenderer.setYAxisMax(mMaxElevation);
            	}

    			// Scale 0 is then widened to the union of both ranges; setRange below sets each
    			// scale again from the checked profiles.
    			mRenderer.setYAxisMin(mMinBoth); // combined y- min & max
    			mRenderer.setYAxisMax(mMaxBoth);

            	// When the dataset is swapped, drawing is paused and this thread waits in 10 ms
            	// steps until any draw in progress ends, so the chart is not drawn while series
            	// are removed and re-added.
            	if(!labelsOnly){
                if(mCurrentView != null){
                mCurrentView.setSkipDrawing(true);
                while (mCurrentView.isDrawing()) {
                	try {
                		Thread.sleep(10);
                	} catch (InterruptedException e) {
                		e.printStackTrace();
                	}
                }
              }
                updateDataset(elevProfileChecked, speedProfileChecked);
              if(mCurrentView != null)
            	  mCurrentView.setSkipDrawing(false);
            	}

                // When elevation is unchecked, its empty title on scale 0 is replaced by the speed
                // title.
                mRenderer.setYTitle((elevProfileChecked ? CommonUtils.translateString("trackingChartRangeElevation") : ""), 0);
                mRenderer.setYTitle((speedProfileChecked ? CommonUtils.translateString("trackingChartRangeSpeed") : ""), (elevProfileChecked ? 1 : 0));

            	// A scale whose profile is hidden takes the other profile's range; the initial
            	// range spans the whole track while the current range keeps the present x window.
            	if(elevProfileChecked){
        			mRenderer.setInitialRange(new double[]{0.d, mTotalDistSI*SIToDistanceFactor , mMinElevation, mMaxElevation}, 0);
        			mRenderer.setRange(new double[]{mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mMinElevation, mMaxElevation}, 0);
            	} else {
        			mRenderer.setInitialRange(new double[]{0.d, mTotalDistSI*SIToDistanceFactor , mMinSpeed, mMaxSpeed}, 0);
        			mRenderer.setRange(new double[]{mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mMinSpeed, mMaxSpeed}, 0);
            	}
            	if(speedProfileChecked){
        			mRenderer.setInitialRange(new double[]{0.d, mTotalDistSI*SIToDistanceFactor , mMinSpeed, mMaxSpeed}, 1);
        			mRenderer.setRange(new double[]{mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mMinSpeed, mMaxSpeed}, 1);
            	} else {
        			mRenderer.setInitialRange(new double[]{0.d, mTotalDistSI*SIToDistanceFactor , mMinElevation, mMaxElevation}, 1);
        			mRenderer.setRange(new double[]{mRenderer.getXAxisMin(), mRenderer.getXAxisMax(), mMinElevation, mMaxElevation}, 1);
            	}

            	// Hands over to the main handler, which builds and shows the new chart view.
            	RMTrackDetailsChartV2.this.mRedrawHandler.sendEmptyMessage(REDRAW);
            }
        });
	}

	private void updateDataset(boolean showElev, boolean showSpeed){
		// Index 1 goes first so removing it does not shift the series at index 0; removing 0 first
		// would leave the old speed series at 0.
		mDataset.removeSeries(1);
		mDataset.removeSeries(0);
		// A hidden profile is replaced by an empty series of the same scale, so both indices
		// always exist to match the renderer's two series renderers.
		if(showElev)
			mDataset.addSeries(0, mElevationSeries);
		else
			mDataset.addSeries(0, new XYSeries(CommonUtils.translateString("trackingElevationProfile"), 0));
		if(showSpeed)
			mDataset.addSeries(1, mSpeedSeries);
		else
			mDataset.addSeries(1, new XYSeries(CommonUtils.translateString("trackingSpeedProfile"), 1));
	}
	
	/**
	 * Background thread handler used to update the chart data
	 */
	private Handler backgroundHandler;
	private HandlerThread handlerThread;

    /**
     * Message codes for mRedrawHandler.
     */
    private static final int REDRAW = 1;
    private static final int SHOW_LOADING = 2;

    private final Handler mRedrawHandler = new Handler ()
    {
        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the fragment is detached are dropped.
            if(getActivity() != null){
                switch (msg.what)
                {
                case REDRAW:
                	// Background and margins are drawn transparent, so the layout behind the chart
                	// shows through.
                	mRenderer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                	mRenderer.setMarginsColor(getResources().getColor(android.R.color.transparent));

                	// Each redraw builds a new view that replaces any previous one in the
                	// container, so click and touch listeners are attached again every time.
                	mCurrentView = ChartFactory.getLineChartView(getActivity(), mDataset, mRenderer);

                	if(mCurrentView != null){
						LinearLayout ll = (LinearLayout)thisView.findViewById(R.id.crtTrackChart);
						ll.removeAllViews();
						ll.addView(mCurrentView);
						mCurrentView.setOnClickListener(RMTrackDetailsChartV2.this);
						mCurrentView.setOnTouchListener(RMTrackDetailsChartV2.this);
						mRenderer.setClickEnabled(true);
						mCurrentView.repaint();

						// The loading dialog closes only after the new view is in place.
						if(mLoading != null)
							mLoading.dismiss();
                	}
                    break;
                case SHOW_LOADING:
                	ShowProgressDialog();
                    break;
                default:
                    break;
                }
            }
        }
    };
	

	// Moving average helpers over a ring buffer
	private float average(float[] x, int ln) {
	    float sum = 0;
	    for(int i = 0; i < x.length; i++) {
	        sum += x[i];
	    }
	    return sum / (ln<x.length?ln+1:x.length);
	  }
	private int pushValue(float[] x, float y, int p) {
	    if(p == x.length)
	      p = 0;
	    x[p] = y;
	    p++;
	    return p;
	  }
	
	@Override
    public void update(Observable observable, Object data) {

		// The notified object is the newly current track; the chart is refreshed only when it is a
		// different instance from the one held.
		if(data instanceof RMTrackLog){
			final RMTrackLog track = (RMTrackLog) data;
			if(track != null && track != mTrack){ // update chart if track has changed
				UpdateChart();
			}
			mTrack = track;
		}
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreateView to restore which profiles were shown.
		outState.putBoolean("cbxSpeedProfile", mCbxSpeedProfile.isChecked());
		outState.putBoolean("cbxElevationProfile", mCbxElevationProfile.isChecked());
		
		super.onSaveInstanceState(outState);
	}

    /**
     * Method checks if point is first point of track.
     * @param point Point to be checked.
     * @return True if point is first in track.
     */
    private boolean isFirstPoint(Pair<Double, Integer> point) {
        // Index 0 is the first sample of the track.
        return (point.second.intValue() == 0);
    }
    
    /**
     * Method checks is point is last point of track.
     * @param point Point to be checked.
     * @return True if point is last in track.
     */
    private boolean isLastPoint(Pair<Double, Integer> point) {
        // The last index depends on how many samples have been fetched so far.
        return (point.second.intValue() == (mDistanceSeries.size() - 1));
    }

    /**
     * Method will be called when user selects option in alert.
     * Puts option onto TreeSet and updates diagram to highlight cut intervals.
     * @param selectedOption Selected modification option.
     * @param clickedPoint Clicked point.
     */
    private void selectedOption(int selectedOption, Pair<Double, Integer> clickedPoint) {
        // Each set option replaces the previous bound; a bound on the very first or last sample is
        // not stored since it would cut nothing, so setting the start at index 0 leaves
        // lowerBounds empty.
        switch(selectedOption) {
            case optionSetBeginning:
                lowerBounds.clear();
                if(!isFirstPoint(clickedPoint))
                    lowerBounds.add(clickedPoint);
                break;
            case optionSetEnd:
                upperBounds.clear();
                if(!isLastPoint(clickedPoint))
                    upperBounds.add(clickedPoint);
                break;
            case optionRemoveBeginning:
                lowerBounds.clear();
                break;
            case optionRemoveEnd:
                upperBounds.clear();
                break;
            default:
                break;
        }
        
        // The highlight marks the kept interval in km, from the start bound or 0 to the end bound
        // or track end; e.g. start 1200 m, no end, total 8000 m highlights 1.2 to 8.0.
        if(lowerBounds.isEmpty() && upperBounds.isEmpty()) {
        	mRenderer.setHighlightColor(Color.TRANSPARENT);
        } else {
        	mRenderer.setHighlightColor(getResources().getColor(R.color.track_profile));
            mRenderer.setHighlightMinX( lowerBounds.isEmpty() ? 0 : lowerBounds.first().first.doubleValue() * SIToDistanceFactor);
            mRenderer.setHighlightMaxX( (upperBounds.isEmpty() ? mTotalDistSI : upperBounds.first().first.doubleValue()) * SIToDistanceFactor);
        }

        adjustCutTrackButtons();
        mCurrentView.repaint();
    }

	private void showCutTrackDialog(){
		final ScarpedApp scarpedApp = ScarpedApp.getInstance();

		LayoutInflater inflater = RMLayoutInflater.from(getActivity());
		
		View layout = inflater.inflate(R.layout.rm_dialog_track_cut, null);
		final EditText textField = (EditText) layout.findViewById(R.id.TextField);
		Button inclusiveButton = (Button)layout.findViewById(R.id.ButtonInclusive);
		Button exclusiveButton = (Button)layout.findViewById(R.id.ButtonExclusive);

		// The new track's name field starts with the current track's name.
		textField.setText(mTrack.getName());

		// The positive button only closes the dialog and hides the keyboard; the cut itself is
		// done by the inclusive and exclusive buttons.
		final Dialog alert = new Builder(getActivity())
	    .setTitle(CommonUtils.translateString("trackingCutTrackName"))
	    .setView(layout)
	    .setPositiveButton(CommonUtils.translateString("close_dialog"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// hide input method view (keyboard)
		        InputMethodManager imm = (InputMethodManager)scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			}
		})
	    .setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// automatically close software keyboard if open when user canceled dialog
		        InputMethodManager imm = (InputMethodManager)scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
			}
		})
	    .show();
		
		// automatically open input method view (keyboard) when opening this dialog
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				textField.requestFocus();
		        InputMethodManager imm = (InputMethodManager)scarpedApp.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		inclusiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Editable name = textField.getText();
				// Inclusive passes true as storeCut's inside flag, exclusive passes false; either
				// way the dialog closes.
				storeCut(name.toString(),true);
				alert.dismiss();
			}
		});
		
		
		exclusiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Editable name = textField.getText();
				storeCut(name.toString(),false);
				alert.dismiss();				
			}
		});
	 }

	private void actionCutTrack(View view){
		showCutTrackDialog();
	}
	
	private void storeCut(String name, boolean inside)
	{
		// Defaults cover the whole track, from sample 0 to the last fetched sample; each bound,
		// when set, overrides its end.
		long startPoint = 0;
		long endPoint = mDistanceSeries.size()-1;

		if(!lowerBounds.isEmpty())
			startPoint = lowerBounds.first().second;
		if(!upperBounds.isEmpty())
			endPoint = upperBounds.first().second;

		UIntArray beginIndices = new UIntArray();
		UIntArray endIndices = new UIntArray();

		// A single interval is passed as one-element arrays, e.g. start bound 40, no end, 120
		// samples gives [40, 119].
		beginIndices.add(startPoint);
		endIndices.add(endPoint);

		final TrackManagerAPI api = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

		int trackId = api.cutTrack(mTrack.getTrackId(), beginIndices, endIndices, name, inside);

		// On an invalid id the track lists and toast are skipped; in both cases cutting mode ends
		// below.
		if(trackId != TrackManagerAPI.getInvalidTrackId()) {
			de.jalmetix.utils.Utils.addTrackToTrackLists(trackId);

			CommonUtils.showStyledToast(getActivity(),String.format(CommonUtils.translateString("trackingCutTrackSuccess"), api.getName(trackId)), Toast.LENGTH_SHORT);
		}

		/* finishing cutting progress */
		discardCutChanges();
	}

    /**
     * Method offers the interval adjustment options for the clicked point
     * */
	private void createIntervalAdjustmentAlert(Pair<Double, Integer> clickedPoint) {

	    double pointDelta = 0;
		// Distances are in metres; without a bound the distance is measured to the track start or
		// end instead.
		double distToLowerBound = lowerBounds.isEmpty() ? clickedPoint.first.doubleValue()
		                      : Math.abs(clickedPoint.first.doubleValue() - lowerBounds.first().first.doubleValue());
        double distToUpperBound = upperBounds.isEmpty() ? mTotalDistSI - clickedPoint.first.doubleValue()
                              : Math.abs(clickedPoint.first.doubleValue()-upperBounds.first().first.doubleValue());

		/* smallest possible distance will be "size of screen" / 10 */
		pointDelta = (mRenderer.getXAxisMax() - mRenderer.getXAxisMin())*DistanceToSIFactor / 10;

		/* array records if menu entry should be displayed
		 * index 0 set beginning
		 * index 1 set end
		 * index 2 remove beginning marker
		 * index 3 remove end marker
		*/
		boolean []  optionArray = {false, false, false, false};

		/* check if beginning and end markers should be removable */
		if(!lowerBounds.isEmpty() && distToLowerBound < pointDelta) {
			optionArray[optionRemoveBeginning] = true;
		}
		if(!upperBounds.isEmpty() && distToUpperBound < pointDelta) {
			optionArray[optionRemoveEnd] = true;
		}

		/* click point is beginning or end, or beyond either, and not first point */
		if( (lowerBounds.isEmpty()  || !clickedPoint.equals(lowerBounds.first()))
		    && (upperBounds.isEmpty() || clickedPoint.first.doubleValue() <= upperBounds.first().first.doubleValue())) {

			// Set beginning is offered when the tap is not already the start and lies at or before
			// the end; on the first sample only when a start exists, and choosing it then clears
			// the start.
			optionArray[optionSetBeginning] = !isFirstPoint(clickedPoint) || !lowerBounds.isEmpty();
		}

		if( (upperBounds.isEmpty()  || !clickedPoint.equals(upperBounds.first()))
		  && (lowerBounds.isEmpty() || clickedPoint.first.doubleValue() >= lowerBounds.first().first.doubleValue())) {

			// Mirror of the beginning rule: offered at or after the start, and on the last sample
			// only to clear an existing end.
			optionArray[optionSetEnd] = !isLastPoint(clickedPoint) || !upperBounds.isEmpty();
		}
		
		// check number of allowed options
		int options = 0;
		for(boolean bool : optionArray)
			if(bool)
				options++;
		
		/* if at most one option is available, execute it with no dialog */
		if(options < 2) {
			// With one option it runs directly; with none the tap does nothing.
			for(int i = 0; i < optionArray.length; i++) {
				if(optionArray[i]) {
					selectedOption(i, clickedPoint);
					break;
				}
			}
			return;
		} else {
			final CharSequence[] items = new CharSequence[options];
			// Maps each menu position to its option code, in code order, so the chosen item can be
			// translated back.
			final ArrayList<Integer> itemToOption = new ArrayList<Integer>(options);
			
			if(optionArray[optionSetBeginning])
				itemToOption.add(optionSetBeginning);
			if(optionArray[optionSetEnd])
			    itemToOption.add(optionSetEnd);
			if(optionArray[optionRemoveBeginning])
				itemToOption.add(optionRemoveBeginning);
			if(optionArray[optionRemoveEnd])
				itemToOption.add(optionRemoveEnd);
			
	        for(int i = 0; i < itemToOption.size(); i++)
	        	items[i] = RMTrackDetailsChartV2.optionStrings[itemToOption.get(i).intValue()];
	        
	        Builder builder = new Builder(getActivity());
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	selectedOption(itemToOption.get(item).intValue(), clickedPoint);
	            }
	        });
	        builder.show();
		}
	}

	@Override
	public void onClick(View v) {
		// Only gestures that onTouch classified as a tap are handled, so pans and zooms leave
		// bounds and profiles unchanged.
		if (tapDetected) {
			if (cutTourActive) {
				// Converts the last touch to chart coordinates on scale 0, in km, then back to
				// metres to find the matching sample with Utils.closestIndex.
				double[] clickedCoordinates = mCurrentView.toRealPoint(0);
				int closestIndex = de.jalmetix.utils.Utils.closestIndex(mDistanceSeries, clickedCoordinates[0]*DistanceToSIFactor);
				
				double closestX = mDistanceSeries.get(closestIndex).doubleValue();
				createIntervalAdjustmentAlert(new Pair<Double, Integer>(closestX, closestIndex));
			} else {
			    switchGraphProfiles();
			}
		}
	}

	/**
	 * Last state chosen by switchGraphProfiles; the next state is derived from the checkboxes, not
	 * from this field.
	 */
	private int profileSwitchState;

    private void switchGraphProfiles() {
        profileSwitchState = getNextProfileState();

        // Cycles elevation only, speed only, both; in state 1 speed is checked before elevation is
        // unchecked, so the listeners never see both boxes unchecked and re-check one.
        switch (profileSwitchState) {
        case 0:
            mCbxSpeedProfile.setChecked(false);
            break;
        case 1:
            mCbxSpeedProfile.setChecked(true);
            mCbxElevationProfile.setChecked(false);
            break;
        case 2:
            mCbxElevationProfile.setChecked(true);
            break;
        }
    }

    private int getNextProfileState() {
        // Current state: 2 for both, 1 for speed only, 0 for elevation only; e.g. both gives
        // (2+1)%3 = 0, elevation only.
        int current = (mCbxElevationProfile.isChecked() && mCbxSpeedProfile.isChecked()) ? 2
                : (mCbxSpeedProfile.isChecked()) ? 1 : 0;
        return (current + 1) % 3;
    }


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down records the start position; up marks a tap when the finger moved less than 10 dp on
		// both axes.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			tapDetected = false;
			event.getPointerCoords(0, lastTouchCoords);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			MotionEvent.PointerCoords upCoords = new MotionEvent.PointerCoords();
			event.getPointerCoords(0, upCoords);
			float dist_threshold = CommonUtils.convertDpToPixel(10.f);
			if (Math.abs(lastTouchCoords.x - upCoords.x) < dist_threshold
					&& Math.abs(lastTouchCoords.y - upCoords.y) < dist_threshold) {
				tapDetected = true;
			}
		}
		// Returning false leaves the event to the chart's own zoom, pan and click handling, which
		// calls onClick after this has run.
		return false;
	}
	MotionEvent.PointerCoords lastTouchCoords = new MotionEvent.PointerCoords();
	boolean tapDetected = false;
	

	private RMTrackLog mTrack;
	
    @Override
    public void onTracksChanged() { /* nothing to do */ }

    @Override
    public void onTrackAdded(int id) { /* nothing to do */ }

    @Override
    public void onTrackRemoved(int id) { /* nothing to do */ }

    @Override
    public void onTrackMetaDataChanged(int id) { /* nothing to do */ }
    
    @Override
    public void onTrackSampleAdded(int id, TrackSample sample) {
		// Live samples of the shown track are appended as they arrive; mRenderer is null until
		// onCreateView has built it.
		if (mTrack != null && id == mTrack.getTrackId()) {
			if (mRenderer != null) {
			    updateSeries();
			}
		}
    }

	@Override
	public void onTracksImageRenderingChanged() { /* nothing to do */ }

    private boolean isTrackingMode() {
        // Asks the hosting activity, which must be an RMTrackDetailsV2; false when detached.
        return getActivity() != null ? ((RMTrackDetailsV2) getActivity()).isTrackingMode() : false;
    }

    /**
     * Activates or deactivates the track cutting mode and updates the cut controls.
     */
    public void setCuttingMode(boolean mode) {
        // Also called from onCreateView with the retained flag, so visibilities and buttons are
        // refreshed after the view is recreated.
        cutTourActive = mode;
    	updateCutTrackVisibilities();
    	adjustCutTrackButtons();
    }

    /**
     * Checks if the cutting mode is active.
     * @return True, if the mode is active.
     */
    public boolean getCuttingMode() { return cutTourActive; }
}
