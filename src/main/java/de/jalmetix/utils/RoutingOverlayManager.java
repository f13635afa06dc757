/*
 * Runs the routing overlay's controls and its elevation profile plot as one lazily created
 * singleton that also receives routing callbacks. Creating the instance loads the animations, sets
 * the map's start view and registers the instance with RoutingOverlayHelper. Attaching an overlay
 * through setGraphHopperRoutingOverlay looks up that overlay's views and wires the spinner, the
 * seek bars and the plot style; detaching clears the plot and drops those references. User actions
 * such as vehicle toggles, seek bar releases and startRouting go to RoutingOverlayHelper. Route
 * results come back through onNewRoute and onRenderModeChanged to drawRoute, which fills the plot
 * and colours each segment by its point.
 */
package de.jalmetix.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.androidplot.Plot;
import com.androidplot.xy.AdvancedLineAndPointRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FastLineAndPointRenderer;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeriesFormatter;

import de.jalmetix.interfaces.IRoutingCallback;
import de.jalmetix.main.RMActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.RoutingServerRequests;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.views.GraphHopperRoutingOverlay;

import java.util.ArrayList;
import java.util.Collections;

public class RoutingOverlayManager implements IRoutingCallback{
    /**
     * This class / Singleton - belonging to this overlay
     */
    private static RoutingOverlayManager instance;
    /**
     * Synchronized, so concurrent first calls still create a single instance. Creation happens on
     * the first call here, not when the class loads.
     */
    public static synchronized RoutingOverlayManager getInstance() {
        if (instance == null) {
            updateInstance();
        }
        return instance;
    }
    protected RoutingOverlayManager() {}
    private static void updateInstance() {
        // The field is assigned before setupRoutingOverlay runs, because that method calls
        // getInstance again to register itself. The lock is reentrant and the field is already
        // non-null, so that inner call returns this same object instead of recursing.
        instance = new RoutingOverlayManager();
        instance.setupRoutingOverlay();
    }

    /**
     * Attached and detached through setGraphHopperRoutingOverlay. startRouting, onButtonClick and
     * the waypoint option helpers dereference it, so they need an attached overlay.
     */
    GraphHopperRoutingOverlay graphHopperRoutingOverlay;

    /**
     * global app object
     */
    protected static ScarpedApp scarpedApp = ScarpedApp.getInstance();

    //view that will change if the vehicle changes
    protected Spinner profileSpinner;
    protected SeekBar slopinessSeekbar;
    protected SeekBar pavednessSeekbar;

    protected SeekBar[] wtPrioSeekbars = new SeekBar[0];
    protected LinearLayout legend;

    /* Vehicle buttons */
    private ToggleButton toggleButtonHike;
    private ToggleButton toggleButtonBikeHike;
    private ToggleButton toggleButtonBike;

    public TextView loadingGraphTV;
    public ImageButton changeVehicleIB;
    protected XYPlot plot;

    /**
     * After this runs the singleton holds none of the detached overlay's views. With plot null,
     * drawRoute and undrawRoute do nothing until initViews runs again.
     */
    private void deinitViews() {
        profileSpinner = null;
        slopinessSeekbar = null;
        pavednessSeekbar = null;
        toggleButtonHike = null;
        toggleButtonBikeHike = null;
        toggleButtonBike = null;
        loadingGraphTV = null;
        changeVehicleIB = null;
        legend = null;
        plot = null;
    }

    private void initViews() {
        // find elements for showing responding weight factors and speeds
        profileSpinner = (Spinner) graphHopperRoutingOverlay.findViewById(R.id.kr_spinner_profile);
        slopinessSeekbar = (SeekBar) graphHopperRoutingOverlay.findViewById(R.id.kr_seekBar_prefs_slopiness);
        pavednessSeekbar = (SeekBar) graphHopperRoutingOverlay.findViewById(R.id.kr_seekBar_prefs_pavedness);
        toggleButtonHike = (ToggleButton) graphHopperRoutingOverlay.findViewById(R.id.kr_button_hike);
        toggleButtonBikeHike = (ToggleButton) graphHopperRoutingOverlay.findViewById(R.id.kr_button_bikehike);
        toggleButtonBike = (ToggleButton) graphHopperRoutingOverlay.findViewById(R.id.kr_button_mtb);
        changeVehicleIB = (ImageButton) graphHopperRoutingOverlay.findViewById(R.id.kr_button_changeVehicle);

        // The entries are the enum constants' names, so a selection maps back through
        // Weighting.valueOf. The first selection is found by looking up the helper's current
        // weighting by name.
        final ArrayList<String> spinnerItems = new ArrayList<>(3);
        spinnerItems.add(RoutingServerRequests.Weighting.Fastest.name());
        spinnerItems.add(RoutingServerRequests.Weighting.Shortest.name());
        spinnerItems.add(RoutingServerRequests.Weighting.LowestEnergy.name());
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(graphHopperRoutingOverlay.getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerItems);
        profileSpinner.setAdapter(spinnerAdapter);
        profileSpinner.setSelection(spinnerItems.indexOf(RoutingOverlayHelper.INSTANCE.getRouteWeighting().name()));
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the same list the adapter shows, so it always names one of the three
                // constants added above.
                RoutingOverlayHelper.INSTANCE.setRouteWeighting(RoutingServerRequests.Weighting.valueOf(spinnerItems.get(pos)));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only onStopTrackingTouch acts, so one drag starts one routing when the finger is lifted,
        // not one routing per progress change.
        slopinessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                graphHopperRoutingOverlay.startRouting();
            }
        });

        pavednessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                graphHopperRoutingOverlay.startRouting();
            }
        });

        LinearLayout layoutWT_prios = (LinearLayout) graphHopperRoutingOverlay.findViewById(R.id.kr_layout_wtprios);

        plot = (XYPlot) graphHopperRoutingOverlay.getRouteDetailsLayout().findViewById(R.id.plot_route);

        // The plot comes from the route details layout and can be absent. All later plot work
        // checks for null, so the overlay still works without a profile.
        if(plot != null) {
            // keep the plot minimal: transparent backgrounds
            plot.setBackgroundColor(Color.TRANSPARENT);
            Paint plotPaint = plot.getGraph().getGridBackgroundPaint();
            plotPaint.setColor(Color.TRANSPARENT);
            plot.getGraph().setGridBackgroundPaint(plotPaint);
            plotPaint = plot.getBackgroundPaint();
            plotPaint.setColor(Color.TRANSPARENT);
            plot.setBackgroundPaint(plotPaint);
            plotPaint = plot.getGraph().getBackgroundPaint();
            plotPaint.setColor(Color.TRANSPARENT);
            plot.getGraph().setBackgroundPaint(plotPaint);

            // make it really minimalistic
            plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
            // vertical gridlines
            plot.getGraph().setDomainGridLinePaint(null);
            // Null paints here and on the previous line hide the vertical grid and origin lines.
            // The horizontal lines below are drawn white, and SUBDIVIDE with 5 splits each axis
            // into five steps.
            plot.getGraph().setDomainOriginLinePaint(null);
            plot.setDomainStep(StepMode.SUBDIVIDE, 5);
            // horizontal gridlines
            Paint whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            plot.getGraph().setRangeGridLinePaint(whitePaint);
            plot.getGraph().setRangeOriginLinePaint(whitePaint);
            plot.setRangeStep(StepMode.SUBDIVIDE, 5);

            // remove title, legend and axis titles
            plot.getLayoutManager().remove(plot.getTitle());
            plot.getLayoutManager().remove(plot.getLegend());
            plot.getLayoutManager().remove(plot.getDomainTitle());
            plot.getLayoutManager().remove(plot.getRangeTitle());
        }
    }

    public GraphHopperRoutingOverlay getRoutingOverlay() {
        return graphHopperRoutingOverlay;
    }

    /**
     * A non-null overlay gets its views wired; null detaches it. On detach the plot is cleared
     * before deinitViews nulls the plot field, because undrawRoute does nothing once plot is null.
     * Attaching a new overlay does not clear the old plot first.
     */
    public void setGraphHopperRoutingOverlay(GraphHopperRoutingOverlay graphHopperRoutingOverlay) {
        this.graphHopperRoutingOverlay = graphHopperRoutingOverlay;
        if(this.graphHopperRoutingOverlay == null) {
            undrawRoute();
            deinitViews();
        } else {
            initViews();
        }
    }

    //routing result presentation
    private static Animation anim_appear;
    private static Animation anim_disappear;
    private static Animation anim_grow_from_bottom;
    private static Animation anim_shrink_to_bottom;
    private static Animation anim_grow_from_top;
    private static Animation anim_shrink_to_top;

    /**
     * Runs once for each created instance, from updateInstance. It registers the singleton as
     * routing listener. It gives RMTopoManager its start centre and zoom before that manager sets
     * up its own overlay. It loads the animations used by the static show and hide helpers, also
     * handing the appear and disappear pair to RoutingOverlayHelper. Finally it sets marker
     * interaction from the current routing state and initialises the routes.
     */
    private void setupRoutingOverlay() {
        ScarpedApp applicationContext = ScarpedApp.getInstance();

        RoutingOverlayHelper.INSTANCE.registerRoutingListener(RoutingOverlayManager.getInstance());

        RMTopoManager.Companion.getInstance().setMapCenter(new Pair(47.75f, 11.5f));
        RMTopoManager.Companion.getInstance().setMapZoom(5f);

        RMTopoManager.Companion.getInstance().setupRoutingOverlay();

        anim_appear = AnimationUtils.loadAnimation(applicationContext, R.anim.kr_appear);
        RoutingOverlayHelper.INSTANCE.setAnimAppear(anim_appear);
        anim_disappear = AnimationUtils.loadAnimation(applicationContext, R.anim.disappear);
        RoutingOverlayHelper.INSTANCE.setAnimDisappear(anim_disappear);
        anim_grow_from_bottom = AnimationUtils.loadAnimation(applicationContext, R.anim.grow_from_bottomright_to_topleft);
        anim_shrink_to_bottom = AnimationUtils.loadAnimation(applicationContext, R.anim.shrink_from_topleft_to_bottomright);
        anim_grow_from_top = AnimationUtils.loadAnimation(applicationContext, R.anim.grow_from_topright_to_bottomleft);
        anim_shrink_to_top = AnimationUtils.loadAnimation(applicationContext, R.anim.shrink_from_bottomleft_to_topright);

        //initiate initial states
        RMTopoManager.Companion.getInstance().initializeMarkerInteractions(RoutingOverlayHelper.INSTANCE.isRoutingRunning());

        RoutingOverlayHelper.INSTANCE.initializeRoutes();

    }


    /**
     * Does nothing while a routing is being planned. Otherwise it first closes the statistics view
     * by clicking its own button, so that button's handler runs, then clears waypoint focus, ends
     * the edit session and hides the waypoint options. Combined mode needs at least three
     * waypoints. With two, an error dialog appears on the foreground activity if there is one,
     * routePlanning(true) is called on the overlay, and the previous routing is cancelled instead
     * of routing. Reads toggleButtonBikeHike, so an overlay must be attached.
     */
    public void startRouting() {
        if (!RoutingOverlayHelper.INSTANCE.getRoutePlanning()) { //avoid starting a new routing when one is currently running
            //hide statistics screen
            if(graphHopperRoutingOverlay.getStatisticsView().getVisibility() == View.VISIBLE)
                graphHopperRoutingOverlay.getStatisticsImageButton().performClick();

            RoutingOverlayHelper.INSTANCE.wpMarkerOverlayClearFocus();
            RMTopoManager.Companion.getInstance().invalidateMapView();

            RoutingOverlayHelper.INSTANCE.endEditSession();  //finish edit session

            //reset visibility of helper icons
            anim_hideWpOptions();

            //wenn combi mode aktiv ist:
            if (toggleButtonBikeHike.isChecked()) {
                //unter 3 waypoints?
                if (RoutingOverlayHelper.INSTANCE.wpMarkerOverlaySize() < 3) {
                    //zeige fehler an
                    RMActivity activity = RMActivity.getForegroundActivity();
                    if (activity != null) {
                        new Builder(activity).setMessage(R.string.kr_dialog_error_combiModePoints).setNeutralButton(R.string.kr_dialog_ok, null).show();
                        graphHopperRoutingOverlay.routePlanning(true);
                    }
                    // Runs even when no activity is in the foreground and no dialog was shown.
                    GraphHopperRoutingOverlay.cancelPreviousRouting();
                } else {
                    RoutingOverlayHelper.INSTANCE.performRouting();
                }
            } else {
                //if not, route normally
                RoutingOverlayHelper.INSTANCE.performRouting();
            }
        }
    }

    private void resetRouting() {
        graphHopperRoutingOverlay.resetRouting();
    }

    /**
     * Focus is cleared before the markers are removed, and the map view is invalidated afterwards
     * so the removed markers are no longer drawn.
     */
    public void deleteAllWaypoints(){
        RoutingOverlayHelper.INSTANCE.anim_hideRouteDetails();
        RoutingOverlayHelper.INSTANCE.nullifyVehicleChangeMarker();
        RoutingOverlayHelper.INSTANCE.wpMarkerOverlayClearFocus();
        RoutingOverlayHelper.INSTANCE.wpMarkerOverlayRemoveAllItems();
        RMTopoManager.Companion.getInstance().invalidateMapView();
    }

    /**
     * Dispatches overlay button clicks by view id. The three vehicle toggles act as a radio group:
     * the clicked one is forced on, so a second click keeps it checked; the other two are switched
     * off. The change-vehicle button is visible only in combined mode. Each choice stores a
     * vehicle profile name in RoutingOverlayHelper and routes again unless a routing is being
     * planned. The change-vehicle button routes again the same way after switching the vehicle.
     */
    public void onButtonClick(View v) {
        int vID = v.getId();
        if(vID == R.id.kr_button_mtb) {
            //activate actual option button
            ((ToggleButton)v).setChecked(true);
            v.invalidate();
            //deactivate other option buttons
            toggleButtonHike.setChecked(false);
            toggleButtonBikeHike.setChecked(false);
            changeVehicleIB.setVisibility(View.INVISIBLE);

            RoutingOverlayHelper.INSTANCE.setVehicle("custommtb");
            if (!RoutingOverlayHelper.INSTANCE.getRoutePlanning()) {
                graphHopperRoutingOverlay.startRouting();
            }

        } else if (vID == R.id.kr_button_hike) {
            //activate actual option button
            ((ToggleButton)v).setChecked(true);
            v.postInvalidate();
            //deactivate other option buttons
            toggleButtonBike.setChecked(false);
            toggleButtonBikeHike.setChecked(false);
            changeVehicleIB.setVisibility(View.INVISIBLE);

            RoutingOverlayHelper.INSTANCE.updateMarkerColor();
            RoutingOverlayHelper.INSTANCE.setVehicle("customhike");
            if (!RoutingOverlayHelper.INSTANCE.getRoutePlanning()) {
                graphHopperRoutingOverlay.startRouting();
            }

        } else if (vID == R.id.kr_button_bikehike) {
            //activate actual option button
            ((ToggleButton)v).setChecked(true);
            //deactivate other option buttons
            toggleButtonBike.setChecked(false);
            toggleButtonHike.setChecked(false);
            changeVehicleIB.setVisibility(View.VISIBLE);


            RoutingOverlayHelper.INSTANCE.updateMarkerColor();
            RoutingOverlayHelper.INSTANCE.setVehicle("combi");
            if (!RoutingOverlayHelper.INSTANCE.getRoutePlanning()) {
                graphHopperRoutingOverlay.startRouting();
            }

        } else if (vID == R.id.btnRoutingOverlayStartRouting) {

        } else if (vID == R.id.kr_button_editWp) {
            RoutingOverlayHelper.INSTANCE.editWapPointMarker();

        } else if (vID == R.id.kr_button_deleteWp) {
            RoutingOverlayHelper.INSTANCE.deleteWayPointMarker();

        } else if (vID == R.id.kr_button_changeVehicle) {
            RoutingOverlayHelper.INSTANCE.changeUsedVehicle();
            if (!RoutingOverlayHelper.INSTANCE.getRoutePlanning()) {
                graphHopperRoutingOverlay.startRouting();
            }

        }
    }

    /**
     * Forwards routing start and finish to the attached overlay, which must be set.
     */
    public void onStartRouting() {
        graphHopperRoutingOverlay.onStartRouting();
    }
    public void onFinishRouting(){
        graphHopperRoutingOverlay.onFinishRouting();
    }

    //hide route profile and route statistics
    private static void anim_hideProfileOrStats(View v){
        // The visibility checks make the show and hide helpers repeatable: a view already in the
        // target state starts no animation. They use the static animations, so setupRoutingOverlay
        // must have run.
        if (v.getVisibility() == View.VISIBLE) {
            v.startAnimation(anim_shrink_to_top);
            v.setVisibility(View.INVISIBLE);
        }
    }

    //present route profile OR route statistics
    private static void anim_showProfileOrStats(View v){
        if (v.getVisibility() != View.VISIBLE) {
            v.startAnimation(anim_grow_from_top);
            v.setVisibility(View.VISIBLE);
        }
    }


    //hide route profile options
    public void anim_hideWpOptions(){
        View wpMarkerOptions = graphHopperRoutingOverlay.getWpMarkerOptions();
        if (wpMarkerOptions.getVisibility() == View.VISIBLE) {
            wpMarkerOptions.startAnimation(anim_disappear);
            wpMarkerOptions.setVisibility(View.INVISIBLE);
        }
    }

    //present route profile options
    public void anim_showWpOptions(){
        View wpMarkerOptions = graphHopperRoutingOverlay.getWpMarkerOptions();
        if (wpMarkerOptions.getVisibility() != View.VISIBLE) {
            wpMarkerOptions.startAnimation(anim_appear);
            wpMarkerOptions.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNewRoute(long newRouteID) {
        drawRoute(newRouteID);
    }

    /**
     * Redraws the route now being rendered, so only its colouring changes, while onNewRoute draws
     * the route just received.
     */
    @Override
    public void onRenderModeChanged() {
        drawRoute(RoutingOverlayHelper.INSTANCE.getRenderingRouteID());
    }

    /**
     * Rebuilds the elevation plot for one route. The plot is cleared first, so an invalid route ID
     * leaves it empty. RoutingOverlayHelper fills four parallel lists: domain and range values
     * form the plotted series, and slopes or way types line up with the points by index. The
     * render mode picks one of these lists for per-segment colouring, and any mode not listed
     * falls back to slope colouring. The axis limits are then rounded outward to multiples of a
     * power of ten.
     */
    protected void drawRoute(long routeID){
        if(plot != null) {
            plot.clear();

            if(routeID == scarpedAPI.getInvalidRouteID())
                return;

            ArrayList<Float> domainValues = new ArrayList<>(), rangeValues = new ArrayList<>(), slopes = new ArrayList<>();
            ArrayList<Short> wayTypes = new ArrayList<>();
            RoutingOverlayHelper.INSTANCE.getRouteSeries(routeID, domainValues, rangeValues, slopes, wayTypes);

            SimpleXYSeries series1 = new SimpleXYSeries(domainValues, rangeValues, "elevations");

            XYSeriesFormatter<XYRegionFormatter> formatter;
            switch(RoutingOverlayHelper.INSTANCE.getRouteRenderMode()) {
                case Slope:
                    formatter = new SlopeSeriesFormatter(slopes);
                    break;
                case WayType:
                    formatter = new WayTypeSeriesFormatter(wayTypes);
                    break;
                case SingleColor:
                    formatter = new FastLineAndPointRenderer.Formatter(
                            RoutingOverlayHelper.INSTANCE.getSingleColorInt(), null, null);
                    break;
                default:
                    formatter = new SlopeSeriesFormatter(slopes);
                    break;
            }
            plot.addSeries(series1, formatter);

            // round the plot limits to powers of ten that fit the value spans
            long domainStepExp = Math.max(1, Math.round(Math.log10(Collections.max(domainValues) - Collections.min(domainValues))) - 1);
            long rangeStepExp = Math.max(1, Math.round(Math.log10(Collections.max(rangeValues) - Collections.min(rangeValues))) - 1);
            long domainStepSize = Math.round(Math.pow(10, domainStepExp));
            long rangeStepSize = Math.round(Math.pow(10, rangeStepExp));
            long lowerDomainLimit = Math.round(Math.floor(Collections.min(domainValues)/domainStepSize)) * domainStepSize;
            long upperDomainLimit = Math.round(Math.ceil(Collections.max(domainValues)/domainStepSize)) * domainStepSize;
            long lowerRangeLimit = Math.round(Math.floor(Collections.min(rangeValues)/rangeStepSize)) * rangeStepSize;
            long upperRangeLimit = Math.round(Math.ceil(Collections.max(rangeValues)/rangeStepSize)) * rangeStepSize;

            // The outer limits bound how far PanZoom can pan or zoom. The fixed boundaries set the
            // visible area to the same rounded box.
            plot.getOuterLimits().set(lowerDomainLimit, upperDomainLimit, lowerRangeLimit, upperRangeLimit);
            PanZoom.attach(plot);
            plot.setRangeBoundaries(lowerRangeLimit, upperRangeLimit, BoundaryMode.FIXED);
            plot.setDomainBoundaries(lowerDomainLimit, upperDomainLimit, BoundaryMode.FIXED);
            plot.invalidate();
        }
    }

    /**
     * Removes only the series. The styling set in initViews stays in place for the next drawRoute.
     */
    protected void undrawRoute() {
        if (plot != null) {
            plot.clear();
        }
    }


    private static void checkAndPreventOverlap(View view) {
    }


    //used to retrieve and set different colors depending on the slope or way type for every route
    protected static class WayTypeSeriesFormatter extends AdvancedLineAndPointRenderer.Formatter {
        /**
         * Holds the list filled by getRouteSeries as passed, aligned with the plotted points by
         * index.
         */
        private ArrayList<Short> wayTypes;

        WayTypeSeriesFormatter(ArrayList<Short> wayTypes) {
            this.wayTypes = wayTypes;
        }

        /**
         * The renderer calls this once per line segment with its point index, and the segment's
         * colour comes from the way type at that index. The formatter's own line paint gets a 2 dp
         * stroke and is changed and returned on each call, so no new Paint is made. wayTypes needs
         * at least as many entries as the series has points, or get throws.
         */
        @Override
        public Paint getLinePaint(int thisIndex, int latestIndex, int seriesSize) {
            short wayType = wayTypes.get(thisIndex);

            Paint linePaint = getLinePaint();
            linePaint.setStrokeWidth(CommonUtils.convertDpToPixel(2f));
            linePaint.setColor(RoutingOverlayHelper.INSTANCE.getWayTypeColorInt(wayType));

            return linePaint;
        }
    }

    //used to retrieve and set different colors depending on the slope or way type for every route
    protected static class SlopeSeriesFormatter extends AdvancedLineAndPointRenderer.Formatter {
        private ArrayList<Float> slopes;

        SlopeSeriesFormatter(ArrayList<Float> slopes) {
            this.slopes = slopes;
        }

        /**
         * Same scheme as WayTypeSeriesFormatter, but the colour comes from the slope at the
         * segment's point index. slopes needs an entry for every plotted point.
         */
        @Override
        public Paint getLinePaint(int thisIndex, int latestIndex, int seriesSize) {
            float slope = slopes.get(thisIndex);

            Paint linePaint = getLinePaint();
            linePaint.setStrokeWidth(CommonUtils.convertDpToPixel(2f));
            linePaint.setColor(RoutingOverlayHelper.INSTANCE.getSlopeColorInt(slope));

            return linePaint;
        }
    }
}
