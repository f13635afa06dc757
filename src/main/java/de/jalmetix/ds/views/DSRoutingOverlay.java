/*
 * Lets the user pick a start, an optional intermediate and an end point, computes a combined route
 * through RoutingAPI, and shows either a result list or live progress along that route. Points
 * arrive from three paths: a shape tapped in the expandable chooser list (its first geometry
 * point), a long tap on the map, or the user's position, which onUserPositionsUpdate keeps
 * refreshing while a spinner is marked UserPos. Each path ends in setRoutingPoint, which stores
 * the point in a field, draws its marker and topo symbol, persists it to shared preferences and
 * re-checks the start button. The static combinedRoutePartArray is the route state: non-null means
 * routing is active, and restoreRoutingFromPrefs rebuilds the points and replays the start button
 * when a route was running. While the routing table is shown, location callbacks drive
 * updateProgress, which shows the current route part and the next non-dummy one.
 */
package de.jalmetix.ds.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.ds.utils.IDSJsonUpdatesCallback;
import de.jalmetix.ds.utils.RoutingResultAdapater;
import de.jalmetix.ds.utils.RoutingSpinnerAdapter;
import de.jalmetix.ds.utils.RoutingSpinnerAdapter.SpinnerItemType;
import de.jalmetix.dssbase.R;
import de.jalmetix.interfaces.IRoutingOverlay;
import de.jalmetix.interfaces.ITapListener;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.scarpedAPI.CombinedRoutePart;
import de.jalmetix.scarpedAPI.CombinedRoutePartArray;
import de.jalmetix.scarpedAPI.DSLift;
import de.jalmetix.scarpedAPI.DSSlope;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordHDouble;
import de.jalmetix.scarpedAPI.GeodCoordHFloat;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.RoutingAPI;
import de.jalmetix.scarpedAPI.RoutingPointArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.Vector3f;
import de.jalmetix.scarpedAPI.Vector3fArray;
import de.jalmetix.scarpedAPI.Vector4f;
import de.jalmetix.utils.AlertDialog.AlertDialog;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMTopoManager;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeGroupAdapter;
import de.jalmetix.utils.UserPositionsUpdateListener;
import de.jalmetix.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance receives map taps, location readings, user position updates and data-update
 * callbacks; each registration is tied to picker visibility or to window attachment, and
 * onDetachedFromWindow removes them all.
 */
public class DSRoutingOverlay extends RelativeLayout implements IRoutingOverlay, LocationListener, ITapListener,
        UserPositionsUpdateListener, IDSJsonUpdatesCallback {

    private static final String TAG = "de.jalmetix.ds.views.DSRoutingOverlay";

    private static final String SEARCH_CATEGORY_ROUTING = "routing";

    private static final String TAB_RESULT_LIST = "tab_result_list";
    private static final String TAB_MAP_VIEW    = "tab_mapview";

    /**
     * The roles a routing point can take; name() is also the key of the topo symbol, so
     * setRoutingPoint and setVisibility must use the same constant to add and remove a symbol.
     */
    private enum RoutingPointType
    {
        Start, Intermediate, End
    };

    /**
     * Role chosen when the chooser list was opened; list clicks and the use-current-position
     * action apply to it. Only showPositionChooser sets it, so it is null until the chooser has
     * been opened once.
     */
    private RoutingPointType choosingPointType;

    /**
     * Current coordinates per role, null while unset; written only through setRoutingPoint so that
     * the markers, prefs and start button follow them.
     */
    private GeodCoordDouble routingPointStart;
    private GeodCoordDouble routingPointEnd;
    private GeodCoordDouble routingPointIntermediate;

    /**
     * How each spinner got its value (UserPos, ChosenFreely or RoutingPoint);
     * onUserPositionsUpdate reads these to decide which points follow the user. They start with a
     * null value, and there is none for the intermediate point, so that point never tracks the
     * user.
     */
    private AtomicReference<SpinnerItemType> spinnerTypeStart = new AtomicReference<SpinnerItemType>();
    private AtomicReference<SpinnerItemType> spinnerTypeEnd   = new AtomicReference<SpinnerItemType>();

    private TextView      spinnerStart;
    private TextView      spinnerTarget;
    private ImageView     endIcon;
    private ImageView     startIcon;
    private Button        routingStartButton;
    private LinearLayout  rowRoutingOptions;
    private RadioGroup    optionsRadioGroup;
    private View          selectionTable;
    private View          routingTable;
    private ImageView     fromPoint;
    private ImageView     toPoint;
    private ImageView     arrow;
    private ImageView     fromPointFill;
    private ImageView     toPointFill;
    private TextView      circleNumberFrom;
    private TextView      circleNumberTo;
    private TextView      liftNameFrom;
    private TextView      liftNameTo;
    private View 	      progressGroupFrom;
    private View 	      progressGroupTo;
    private View          groupTutorial;
    private View          groupChoosePoint;
    private View		  groupResultList;
    private View 	      groupIntermediatePoint;
    private ExpandableListView listChoosePoint;
    private ListView      listResult;
    private RoutingResultAdapater listResultAdapter;
    private TextView      tvTotalDistance;
    private TextView      tvUnitTotalDistance;
    private TextView      tvTravelTimeLiftsOnly;
    private TextView      tvUnitTravelTimeLiftsOnly;
    private TextView      tvUseCurrentPos;
    private TextView      tvChoosePosFreely;
    private Button        btnDismissTutorial;
    private TabHost       tabsRoutingActive;

    /**
     * showPicker mirrors the selection table's visibility; mAttachedToWindow lets setShowPicker
     * register the tap listener only while attached.
     */
    private boolean       showPicker = false;
    protected boolean     mAttachedToWindow = false;

    private SharedPreferences prefs;
    Resources res;
    /**
     * True while a route should be shown but the activity switch in displayRouting has not run
     * yet, either because displayClass was still null or because restoreRoutingFromPrefs is
     * replaying the start button; displayRouting clears it once it switches.
     */
    private boolean   displayDelayed;

    RoutingSpinnerAdapter routingPointsAdapterStart;
    RoutingSpinnerAdapter routingPointsAdapterTarget;
    /**
     * Passed to computeCombinedRouteParts on the next start click; changing it does not recompute
     * a route that is already running.
     */
    RoutingAPI.Difficulty difficulty;
    /**
     * getTargetCoords reads both fields to pick the first or the last vertex of the target shape.
     */
    BigInteger      selectedShapeTarget;
    boolean         selectedShapeTargetUseEndPos;
    private Class<?> displayClass;

    /**
     * Static, so every instance of the overlay shares one route and it outlives a single view;
     * non-null is what isRoutingActive reports as routing.
     */
    private static CombinedRoutePartArray combinedRoutePartArray;
    /**
     * Pixel width of fromPoint, used as the size of the slope circle icons; 0 until onLayout has
     * measured the routing table, and updateProgress skips non-forced redraws while it is 0.
     */
    private int measuredImageWidth = 0;
    /**
     * Index of the route part last drawn by updateProgress; -1 means nothing drawn yet, so the
     * next reading always redraws. Reset on every start click and on detach.
     */
    private long lastCombinedRoutePartIndex = -1;

    RoutingAPI routingAPI;
    NavigationAPI navigationAPI;
    ShapeDatabaseAPI shapeDatabaseAPI;

    /**
     * Filled in init from the routing API; Utils.sortStrings receives both lists.
     */
    ArrayList<String>         routingPointNames = new ArrayList<String>();
    ArrayList<Integer>        routingPointIndices = new ArrayList<Integer>();
    /**
     * Localized label passed to createShapeIcon for every routing point marker.
     */
    String RoutingPoint;

    ScarpedApp scarpedApp;

    /**
     * Every constructor runs init, which needs ScarpedApp's instance and inflates the layout into
     * this view.
     */
    public DSRoutingOverlay(Context context) {
        super(context);
        init();
    }

    public DSRoutingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DSRoutingOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void OnWebcamsUpdates(int regionID) {
    }

    @Override
    public void OnSkiCircuitsUpdates(int regionID) {
    }

    /**
     * notifyDataSetChanged makes the list view re-request its rows, so they are rebuilt after new
     * slope data; the null check covers a callback before any adapter was set.
     */
    @Override
    public void OnSlopesUpdates(int regionID) {
        if (listResultAdapter != null) {
            listResultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same refresh as for slopes, after new lift data.
     */
    @Override
    public void OnLiftsUpdates(int regionID) {
        if (listResultAdapter != null) {
            listResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void OnWeatherUpdates(int regionID) {
    }

    @Override
    public void OnNewsUpdates() {
    }

    /**
     * Stores, draws and persists one routing point; a null location clears it. Shape ids
     * RoutingPointMarkerIDStart, RoutingPointMarkerIDTarget and RoutingPointMarkerIDIntermediate
     * belong to start, end and intermediate and must match the ids removed in
     * setVisibility. The topo symbol is keyed by the enum name for the same reason.
     */
    private void setRoutingPoint(RoutingPointType rpt, GeodCoordDouble location)
    {
        // Each role picks its own pref keys, label, icon file and marker id; for a role outside
        // the three branches point_id stays 0 and the map step is skipped.
        String key_lat = null;
        String key_lon = null;
        String icon_filename = null;
        String text = null;
        int point_id = 0;
        if (rpt == RoutingPointType.Start) {
            key_lat = "ROUTING_POINT_START_LAT";
            key_lon = "ROUTING_POINT_START_LON";
            text = res.getString(R.string.Start);
            icon_filename = "icon_routing_point_start.png";
            point_id = PreferenceKeys.RoutingPointMarkerIDStart;
            routingPointStart = location;
        } else if (rpt == RoutingPointType.End) {
            key_lat = "ROUTING_POINT_TARGET_LAT";
            key_lon = "ROUTING_POINT_TARGET_LON";
            text = res.getString(R.string.Destination);
            icon_filename = "icon_routing_point_target.png";
            point_id = PreferenceKeys.RoutingPointMarkerIDTarget;
            routingPointEnd = location;
        } else if (rpt == RoutingPointType.Intermediate) {
            key_lat = "ROUTING_POINT_INTERMEDIATE_LAT";
            key_lon = "ROUTING_POINT_INTERMEDIATE_LON";
            text = res.getString(R.string.RoutingIntermediatePoint);
            icon_filename = "icon_routing_point_intermediate.png";
            point_id = PreferenceKeys.RoutingPointMarkerIDIntermediate;
            routingPointIntermediate = location;
        }

        // The old marker and symbol are removed before anything is drawn, so moving a point leaves
        // no stale icon. A new one is drawn only while this overlay is visible, which is why
        // setVisibility calls this method again for all three roles.
        if (point_id != 0) {
            scarpedApp.removeShape(point_id);
            RMTopoManager.Companion.getInstance().removeSymbol(rpt.name());
            if (location != null && getVisibility() == View.VISIBLE) {
                scarpedApp.createShapeIcon(point_id, null, (float)location.getLon(), (float)location.getLat(),
                    icon_filename, "",
                    text, RoutingPoint,
                    "", 200.0f, 20.0f, 50.0f, 50000.0f, 0,
                    new Vector4f());

                // The symbol bitmap is loaded synchronously from the images directory as a file
                // URI, the same icon file as the map marker.
                RMTopoManager.Companion.getInstance().addSymbol(rpt.name(), new PointF((float)location.getLon(), (float)location.getLat()),
                        CommonUtils.getImageLoader().loadImageSync("file://" + Utils.getImagesDir() + icon_filename));

            }
        }

        // Points are persisted as floats; restoreRoutingFromPrefs reads missing keys as NaN, so
        // removing both keys is what keeps a cleared point cleared after a restart.
        if (location == null) {
            prefs.edit().remove(key_lat).remove(key_lon).apply();
        } else {
            prefs.edit()
                 .putFloat(key_lat, (float) location.getLat())
                 .putFloat(key_lon, (float) location.getLon())
                 .apply();
        }

        // The intermediate row is visible only while such a point exists, so its discard button
        // also hides the row.
        groupIntermediatePoint.setVisibility(routingPointIntermediate == null ? View.GONE : View.VISIBLE);

        // Runs on every change because the start button depends on both start and end being set.
        enableDisableRoutingButtonAndUpdateTargets();
    }

	
	private void init() {

        // Resources and preferences are taken from the application object, not from the view's
        // context.
        scarpedApp = ScarpedApp.getInstance();
		res = scarpedApp.getResources();
	    prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);
	    RoutingPoint = res.getString(R.string.RoutingPoint);

	    // fetch API objects
	    routingAPI = scarpedApp.getScarpedApp().getRoutingAPI();
	    navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();
	    shapeDatabaseAPI = scarpedApp.getScarpedApp().getShapeDatabaseAPI();
	    
	    // Initialize routing subsystem
	    routingAPI.initialize();
	      
	    // Names of all possible routing points
	    routingPointNames = Utils.toStringArrayList(routingAPI.getRoutingPointNames());

	    // sort the routing point names
	    Utils.sortStrings(routingPointNames, routingPointIndices);

        // inflate the layout
		inflate(getContext(), R.layout.rm_routing_overlay_tabular, this);

        // All later code dereferences these views without checks; findViewById returns null for an
        // id missing from the layout, which would turn the first use into a NullPointerException.
        spinnerStart = (TextView) findViewById(R.id.SpinnerStart);
		spinnerTarget = (TextView) findViewById(R.id.SpinnerEnd);
		startIcon = (ImageView) findViewById(R.id.startIcon);
		endIcon = (ImageView) findViewById(R.id.endIcon);
		routingStartButton = (Button) findViewById(R.id.routingStarten);
		rowRoutingOptions = (LinearLayout) 	findViewById(R.id.row_routing_options);
		optionsRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_Routing_Options);
		selectionTable = findViewById(R.id.selectionTable);
		routingTable = findViewById(R.id.routingTable);
		fromPoint = (ImageView) findViewById(R.id.fromPoint);
		toPoint = (ImageView) findViewById(R.id.toPoint);
		fromPointFill = (ImageView) findViewById(R.id.fromPointFill);
		toPointFill = (ImageView) findViewById(R.id.toPointFill);
		circleNumberFrom = (TextView) findViewById(R.id.CircleNumberFrom);
		circleNumberTo = (TextView) findViewById(R.id.CircleNumberTo);
		liftNameFrom = (TextView) findViewById(R.id.LiftNameFrom);
		liftNameTo = (TextView) findViewById(R.id.LiftNameTo);
		arrow = (ImageView) findViewById(R.id.arrowFromtoTo);
		progressGroupFrom = findViewById(R.id.progressGroupFrom);
		progressGroupTo = findViewById(R.id.progressGroupTo);
        groupChoosePoint = findViewById(R.id.grpChoosePoint);
        groupResultList = findViewById(R.id.grpResultList);
        listChoosePoint = (ExpandableListView) findViewById(R.id.listChoosePoint);
        listResult = (ListView) findViewById(R.id.listResult);
        tabsRoutingActive = (TabHost) findViewById(R.id.tabs_routing_active);
        groupIntermediatePoint = findViewById(R.id.groupIntermediatePoint);
        tvTotalDistance = (TextView) findViewById(R.id.tv_total_distance);
        tvUnitTotalDistance = (TextView) findViewById(R.id.tv_unit_total_distance);
        tvTravelTimeLiftsOnly = (TextView)  findViewById(R.id.tv_time_total_lifts_only);
        tvUnitTravelTimeLiftsOnly = (TextView) findViewById(R.id.tv_unit_time_total_lifts_only);
        tvUseCurrentPos = (TextView) findViewById(R.id.tv_use_current_pos);
        tvChoosePosFreely = (TextView) findViewById(R.id.tv_choose_pos_freely);
        groupTutorial = findViewById(R.id.grp_tutorial);
        btnDismissTutorial = (Button) findViewById(R.id.bt_dismiss_tutorial);

	    // Besides being the default, a non-null value is what lets the radio listener below update
	    // it.
	    difficulty = RoutingAPI.Difficulty.easy; // default is the easiest level

        // The discard button clears the intermediate point; setRoutingPoint then removes its
        // marker and prefs and hides this row.
        Button discardIntermediate = (Button)groupIntermediatePoint.findViewById(R.id.btn_intermediateDiscard);
        discardIntermediate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRoutingPoint(RoutingPointType.Intermediate, null); // clear intermediate point
            }
        });

        // setup() is required before addTab when a TabHost is found by id rather than owned by a
        // TabActivity.
        tabsRoutingActive.setup();
        // Both tabs get empty content from EmptyTabFactory and act only as a switch; the result
        // list is shown by toggling groupResultList instead.
        View tabViewResultList = inflate(getContext(), R.layout.tabwidget_tab, null);
        tabViewResultList.setBackgroundResource(R.drawable.background_tab_routing);
        tabViewResultList.setId(R.id.tabRoutingResultList);
        ((TextView) tabViewResultList.findViewById(R.id.Text))
                .setText(getResources().getString(R.string.ListView));
        tabsRoutingActive.addTab(tabsRoutingActive.newTabSpec(TAB_RESULT_LIST)
                .setIndicator(tabViewResultList)
                .setContent(new Utils.EmptyTabFactory()));
        View tabViewMapView = inflate(getContext(), R.layout.tabwidget_tab, null);
        tabViewMapView.setBackgroundResource(R.drawable.background_tab_routing);
        tabViewMapView.setId(R.id.tabRoutingMapView);
        ((TextView) tabViewMapView.findViewById(R.id.Text))
                .setText(getResources().getString(R.string.MapView));
        tabsRoutingActive.addTab(tabsRoutingActive.newTabSpec(TAB_MAP_VIEW)
                .setIndicator(tabViewMapView)
                .setContent(new Utils.EmptyTabFactory()));
        // Padding is removed from the widget and from every tab indicator so the custom tab
        // backgrounds fill the strip.
        tabsRoutingActive.getTabWidget().setPadding(0, 0, 0, 0);
        for (int i = 0; i < tabsRoutingActive.getTabWidget().getChildCount(); i++) {
            TabWidget tabWidget = tabsRoutingActive.getTabWidget();
            View child = tabWidget.getChildAt(i);
            child.setPadding(0, 0, 0, 0);
        }
        // Every tab switch, including the programmatic ones in updateUI and dismissAllGroups, goes
        // through updateToActiveRoutingTabState.
        tabsRoutingActive.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateToActiveRoutingTabState();
            }
        });
        // Index 1 is the map view tab, the second one added. The first addTab made tab 0 current,
        // so this change already fires the listener above during init.
        tabsRoutingActive.setCurrentTab(1);

        //Initializes the SpinnerAdapters
        routingPointsAdapterStart = new RoutingSpinnerAdapter(ScarpedApp.getInstance(), R.layout.ds_routing_spinner_item, routingPointNames);
        routingPointsAdapterTarget = new RoutingSpinnerAdapter(ScarpedApp.getInstance(), R.layout.ds_routing_spinner_item, routingPointNames);

        // Progress widgets stay hidden until updateProgress has a route part to show.
        arrow.setVisibility(View.INVISIBLE);
		progressGroupFrom.setVisibility(View.INVISIBLE);
		progressGroupTo.setVisibility(View.INVISIBLE);

        // Because the route is static, a route from an earlier instance already sets the button
        // label and tab strip here.
        if (isRoutingActive()) {
            updateUI();
        }

		
		//Start of Listeners
		
		spinnerStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPositionChooser(RoutingPointType.Start);
            }
        });

		// Both spinners open the same chooser list, remembering which role the choice is for.
		spinnerTarget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPositionChooser(RoutingPointType.End);
            }
        });
		
		// The start icon sets the start to the user's position right away; the end icon below does
		// not do the same for the end point but toggles the options row.
		startIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                updateSpinnerToCurrentPos(RoutingPointType.Start);
                dismissAllGroups();
            }
		});

		// The options row holds the difficulty radio group.
		endIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (rowRoutingOptions.getVisibility() == View.VISIBLE) {
					rowRoutingOptions.setVisibility(View.GONE);
				} else {
					rowRoutingOptions.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Maps the checked radio id to a difficulty; any other id falls back to easy.
		optionsRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(final RadioGroup arg0, final int arg1) {
                        if (difficulty != null) {
                            if (arg1 == R.id.radio_Leicht) {
                                difficulty = RoutingAPI.Difficulty.easy;
                            } else if (arg1 == R.id.radio_Mittel) {
                                difficulty = RoutingAPI.Difficulty.medium;
                            } else if (arg1 == R.id.radio_Schwer) {
                                difficulty = RoutingAPI.Difficulty.hard;
                            } else if (arg1 == R.id.radio_Schnellste) {
                                difficulty = RoutingAPI.Difficulty.fastest;
                            } else {
                                difficulty = RoutingAPI.Difficulty.easy;
                            }
                        }
                    }
				}
				);
		
		// The button toggles: with a route running it stops it, otherwise it computes a new one
		// when start and end are set.
		routingStartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (this)
                {
                    // Grab current routing selection (start and target points) and compute the route
                    ArrayList<BigInteger> shapeIDs = new ArrayList<BigInteger>();

                    // Stop case: the route is cleared and shapeIDs stays empty, so the app's
                    // routing shape list is emptied below.
                    if (combinedRoutePartArray != null) {
                        // toggle combinedRoutePartArray to null...
                        setRoute(null);
                    }
                    else if (routingPointStart != null && routingPointEnd != null) {

                        // The array is passed even when empty; it carries at most the one
                        // intermediate point.
                        RoutingPointArray intermediatePoints = new RoutingPointArray();
                        if (routingPointIntermediate != null) {
                            intermediatePoints.add(routingPointIntermediate);
                        }

                        // setRoute stores the result in the static field, which is why the size
                        // check below reads that field.
                        setRoute(routingAPI.computeCombinedRouteParts(routingPointStart, routingPointEnd, difficulty, intermediatePoints));

                        // An empty result counts as no route: a toast is shown and the route
                        // reset, so routing stays inactive.
                        if (combinedRoutePartArray.size() == 0) {
                            Toast.makeText(getContext(), R.string.NoRouteFound, Toast.LENGTH_SHORT).show();
                            setRoute(null);
                        }
                        else {
                            // Collects the shape ids of every part, in route order, into one flat
                            // list.
                            for(int i = 0; i < combinedRoutePartArray.size(); i++){
                                CombinedRoutePart routePart = combinedRoutePartArray.get(i);

                                for(int j = 0; j < routePart.getShapes().size(); j++)
                                    shapeIDs.add(routePart.getShapes().get(j));
                            }
                        }
                    }
                    else {
                        Toast.makeText(getContext(), "Start/Destination selection(s) not correct", Toast.LENGTH_SHORT).show();
                    }

                    // restoreRoutingFromPrefs replays this click when the flag is true, so a
                    // running route survives a restart.
                    prefs.edit().putBoolean("ROUTING_STARTED", combinedRoutePartArray != null).apply();

                    // Set in all three branches; empty when routing was stopped or no route was
                    // found.
                    ScarpedApp.setRoutingShapeIDs(shapeIDs);
                    // displayDelayed is true only when restoreRoutingFromPrefs replays this click,
                    // so a replay passes fromUser false, while a real click passes true.
                    if (isRoutingActive()) {
                        displayRouting(!displayDelayed);
                    } // otherwise routing was stopped or no route was found

                    // -1 makes the next location reading redraw the progress for the new route.
                    lastCombinedRoutePartIndex = -1;
                    enableDisableRoutingButtonAndUpdateTargets();
                }
                // Refreshes the button label to Stop or Start and the tab strip for the new state.
                updateUI();
            }

		});

        // The two actions inside the chooser group: use the user's position, or pick a point on
        // the map.
        tvUseCurrentPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionUseCurrentPos();
            }
        });

        tvChoosePosFreely.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionChoosePosFreely();
            }
        });

        // The adapter's child is an RMBaseObject whose ID is a shape id; it becomes the point for
        // choosingPointType. Returning true marks the click as handled.
        listChoosePoint.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                RMBaseObject rmBaseObject = (RMBaseObject)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
                updateSpinnerToShape(choosingPointType, rmBaseObject.getID());
                dismissAllGroups();
                return true;
            }
        });

        // A tap anywhere on the tutorial or on its button closes it.
        groupTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTutorial();
            }
        });
        btnDismissTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTutorial();
            }
        });

        // Groups are the shape classes of the routing category; the children are that category's
        // shapes, ordered by name ascending.
        listChoosePoint.setAdapter(new ShapeGroupAdapter(getContext(),
                shapeDatabaseAPI.listClassesInCategory(SEARCH_CATEGORY_ROUTING),
                Utils.toShapeList(shapeDatabaseAPI.filterShapes(shapeDatabaseAPI.filterByShapeCategoryEquals(SEARCH_CATEGORY_ROUTING),
                        shapeDatabaseAPI.orderByName(true),
                        0))));

        // Applies the initial state (false): the selection table is hidden and the tap listener
        // stays unregistered until setShowPicker(true).
        setShowPicker(showPicker);

        // updateResultList installs the first adapter; without a route it gets an empty array.
        updateUI();
        updateResultList();
	}

    /**
     * For Intermediate, getSpinnerType and getSpinner return null, so only the point is cleared.
     */
    private void updateSpinnerToCurrentPos(RoutingPointType which) {
        AtomicReference<SpinnerItemType> spinnerItemType = getSpinnerType(which);
        TextView  spinner = getSpinner(which);
        if (spinnerItemType != null && spinner != null) {
            spinnerItemType.set(SpinnerItemType.UserPos);
            spinner.setText(res.getString(R.string.CurrentPosition));
        }

        // The stored point is cleared first; if the position is invalid it stays null and the
        // start button stays disabled.
        setRoutingPoint(which, null);
        // Registers this as a position listener and fills the point from the current position when
        // it is valid.
        onUserPositionsUpdate();
    }

    /**
     * Used by the long-tap dialog; the spinner shows a generic label instead of a name.
     */
    private void updateSpinnerToChosenFreely(RoutingPointType which, GeodCoordDouble location) {
        AtomicReference<SpinnerItemType> spinnerItemType = getSpinnerType(which);
        TextView  spinner = getSpinner(which);
        if (spinnerItemType != null && spinner != null) {
            spinnerItemType.set(SpinnerItemType.ChosenFreely);
            spinner.setText(res.getString(R.string.ChosenFreely));
        }

        setRoutingPoint(which, location);
    }

    private void updateSpinnerToShape(RoutingPointType which, BigInteger shapeId) {
        // getName is read only when the role has a spinner; the intermediate role gets only the
        // point.
        ShapeObject shapeObject = shapeDatabaseAPI.getShapeObject(shapeId);
        AtomicReference<SpinnerItemType> spinnerItemType = getSpinnerType(which);
        TextView  spinner = getSpinner(which);
        if (spinnerItemType != null && spinner != null) {
            spinnerItemType.set(SpinnerItemType.RoutingPoint);
            spinner.setText(shapeObject.getName());
        }

        // first point of the shape geometry is used as routing point
        GeodCoordHFloat firstPoint = shapeDatabaseAPI.getShapeGeometryInGeodCoordinates(shapeId).get(0);
        // Latitude goes first, matching GeodCoordDouble's other uses here; the height of the
        // vertex is dropped.
        GeodCoordDouble routingPoint = new GeodCoordDouble(firstPoint.getGeodCoord().getLat(), firstPoint.getGeodCoord().getLon());

        setRoutingPoint(which, routingPoint);
    }

    /**
     * Only Start and End have a spinner type; Intermediate yields null and callers check for it.
     */
    private AtomicReference<SpinnerItemType> getSpinnerType(RoutingPointType which) {
        AtomicReference<SpinnerItemType> spinnerItemType = null;
        if (which == RoutingPointType.Start) {
            spinnerItemType = spinnerTypeStart;
        } else if (which == RoutingPointType.End) {
            spinnerItemType = spinnerTypeEnd;
        }
        return spinnerItemType;
    }

    private TextView getSpinner(RoutingPointType which) {
        TextView spinner = null;
        if (which == RoutingPointType.Start) {
            spinner = spinnerStart;
        } else if (which == RoutingPointType.End) {
            spinner = spinnerTarget;
        }
        return spinner;
    }

    /**
     * The role is stored before the list appears because the child click handler reads it.
     */
    private void showPositionChooser(RoutingPointType which) {
        choosingPointType = which;

        dismissAllGroups();
        groupChoosePoint.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the map view tab, where onLongTap offers the dialog that sets points.
     */
    private void actionChoosePosFreely() {
        dismissAllGroups();
        tabsRoutingActive.setCurrentTab(1);
    }

    private void actionUseCurrentPos() {
        updateSpinnerToCurrentPos(choosingPointType);
        dismissAllGroups();
    }

    /**
     * preserveTabState is true here so dismissAllGroups does not switch the tab back during a tab
     * change; the result list is then shown only for the list tab.
     */
    private void updateToActiveRoutingTabState() {
        String currentTab = tabsRoutingActive.getCurrentTabTag();
        dismissAllGroups(true);

        if (TAB_MAP_VIEW.equals(currentTab)) {
            groupResultList.setVisibility(View.GONE);
        }
        else if (TAB_RESULT_LIST.equals(currentTab)) {
            groupResultList.setVisibility(View.VISIBLE);
        }

        updateUI();
    }

    private void dismissAllGroups() {
        dismissAllGroups(false);
    }

    /**
     * Hides all three groups. Unless preserving, it also leaves the list tab, so the tab and the
     * hidden list agree; that switch fires the tab listener, which calls this again with true.
     */
    private void dismissAllGroups(boolean preserveTabState) {
        groupChoosePoint.setVisibility(View.GONE);
        groupTutorial.setVisibility(View.GONE);
        groupResultList.setVisibility(View.GONE);
        if (!preserveTabState && TAB_RESULT_LIST.equals(tabsRoutingActive.getCurrentTabTag())) {
            tabsRoutingActive.setCurrentTab(1);
        }
    }

    /**
     * Compares by identity: passing the same array again does nothing unless no adapter is
     * attached yet.
     */
    private void setRoute(CombinedRoutePartArray array) {
        if (combinedRoutePartArray != array || listResult.getAdapter() == null) {
            combinedRoutePartArray = array;

            updateResultList();
        }
    }

    /**
     * Without a route an empty array is used, so stopping shows an empty list and the totals of an
     * empty route.
     */
    private void updateResultList() {
        final CombinedRoutePartArray combinedRoute = isRoutingActive() ? combinedRoutePartArray : new CombinedRoutePartArray();
        listResultAdapter = new RoutingResultAdapater(getContext(), combinedRoute);
        listResult.setAdapter(listResultAdapter);
        tvTotalDistance.setText(listResultAdapter.getTotalDistance().toString());
        tvUnitTotalDistance.setText(getContext().getString(R.string.unit_meter));
        // The adapter gives minutes, the formatter takes seconds: 25 minutes becomes 1500 seconds.
        long travelTimeSecs = listResultAdapter.getTravelTimeLiftsOnlyMinutes().longValue() * 60L;
        tvTravelTimeLiftsOnly.setText(Utils.secondsToTimeString(travelTimeSecs, true));
        tvUnitTravelTimeLiftsOnly.setText(getContext().getString(R.string.unit_hour));
    }

    /**
     * Restarts the activity class of the current context with its extras, flying to the routing
     * shapes, then finishes a map view so the new one replaces it. The context must be an
     * RMActivity for these casts.
     */
    private void displayRouting(boolean fromUser) {
        // without a display class the display is delayed until one is set
        if (displayClass != null) {
            Intent routingIntent = new Intent(getContext(), getContext().getClass());
            routingIntent.putExtras(((Activity)getContext()).getIntent().getExtras()); // reuse extras of the intent that started this activity

            // Routing mode is kept when the user started the route or the foreground activity
            // already had it, so a replayed route inherits the mode only if it was on.
            if (fromUser || (RMActivity.getForegroundActivity() != null && RMActivity.getForegroundActivity().getIntent().getBooleanExtra(PreferenceKeys.MapViewRoutingMode.key, false))) {
                // keep "routing mode" active
                routingIntent.putExtra(PreferenceKeys.MapViewRoutingMode.key, true);
            }

            Intent locationIntent = new Intent();
            locationIntent.putExtra(PreferenceKeys.DontShowTips.key, true); // show no tips here

            QuickLinkFactory.startActivityWithFlyTo((RMActivity) getContext(),
                    ScarpedApp.getRoutingShapeIDs(),
                    routingIntent,
                    locationIntent);
            if (getContext() instanceof RMMapView) {
                ((RMMapView)getContext()).finish(); // close the current map view
            }
            displayDelayed = false;
        } else {
            // Picked up later by restoreRoutingFromPrefs, which runs again from setDisplayClass.
            displayDelayed = true;
        }
    }

    @Override
    public void setDisplayClass(Class<?> clazz) {
        displayClass = clazz;
        reloadRouting();
    }

    public void reloadRouting() {
        restoreRoutingFromPrefs();
    }

	/**
	 * Each restored point goes through setRoutingPoint again, which redraws it and rewrites the
	 * same pref values. Spinner types are left as they are, so a restored point stays fixed even
	 * if it first came from the user position.
	 */
	private void restoreRoutingFromPrefs() {
		// restore start and target coords from prefs
		float lat, lon;
		// start
		lat = prefs.getFloat("ROUTING_POINT_START_LAT", Float.NaN);
		lon = prefs.getFloat("ROUTING_POINT_START_LON", Float.NaN);
		if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
			setRoutingPoint(RoutingPointType.Start, new GeodCoordDouble(lat, lon));
		}
        // intermediate
        lat = prefs.getFloat("ROUTING_POINT_INTERMEDIATE_LAT", Float.NaN);
        lon = prefs.getFloat("ROUTING_POINT_INTERMEDIATE_LON", Float.NaN);
        if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
            setRoutingPoint(RoutingPointType.Intermediate, new GeodCoordDouble(lat, lon));
        }
        // end
        lat = prefs.getFloat("ROUTING_POINT_TARGET_LAT", Float.NaN);
        lon = prefs.getFloat("ROUTING_POINT_TARGET_LON", Float.NaN);
        if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
            setRoutingPoint(RoutingPointType.End, new GeodCoordDouble(lat, lon));
        }

        if (routingPointStart != null) {
            spinnerStart.setText(res.getString(R.string.ChosenFreely));
        }
        if (routingPointEnd != null) {
            spinnerTarget.setText(res.getString(R.string.ChosenFreely));
        }

		// Three cases: no route and the saved flag set replays the start click with display
		// delayed; a route already active with a pending display shows it now; otherwise nothing
		// happens.
		if (!isRoutingActive()) {
            // restore state "routing started"
            boolean routingStarted = prefs.getBoolean("ROUTING_STARTED", false);
            if (routingStarted) {
                // delay display of the restored route
                displayDelayed = true;
                // callOnClick runs the start listener synchronously, so the route exists when this
                // returns.
                routingStartButton.callOnClick();
            }
        } else if (displayDelayed) {
            displayRouting(false);
		}
	}


	/**
	 * Only the id is stored; selectedShapeTargetUseEndPos is left unchanged.
	 */
	@Override
	public void selectTargetShape(BigInteger shapeID, boolean useEndPos)
	{
		selectedShapeTarget = shapeID;
	}
	
	/**
	 * Geometry is requested in WGS84 longitude/latitude, so X is longitude and Y latitude, hence
	 * the (Y, X) order. For a 3-vertex shape with the end flag set, index 2 is used. A shape
	 * without geometry throws.
	 */
	private GeodCoordDouble getTargetCoords()
	{
		// coordinates of the selected target shape, using its first or last point
		Vector3fArray coordinates = new Vector3fArray();
		shapeDatabaseAPI.getShapeGeometryInSrs(selectedShapeTarget, coordinates, "+proj=longlat +datum=wgs84 +ellps=wgs84");

		if (coordinates.size() <= 0) {
			throw new RuntimeException("Picked a slope or lift without it having any geometry (impossibru)!");
		}
		Vector3f coord;
		if (!selectedShapeTargetUseEndPos)
			coord = coordinates.get(0);
		else
			coord = coordinates.get((int)coordinates.size() - 1);
		return new GeodCoordDouble(coord.getY(), coord.getX());
	}

    /**
     * The tab strip is visible only while routing. Priority is tutorial, then result list, then
     * chooser, each forcing its matching tab; setCurrentTab calls the tab listener only when the
     * index actually changes.
     */
    private void updateUI() {
        boolean routingActive = isRoutingActive();
        // label of "start" button
        routingStartButton.setText(routingActive ? R.string.Stop_routing : R.string.Start_routing);

        groupIntermediatePoint.setVisibility(routingPointIntermediate == null ? View.GONE : View.VISIBLE);

        tabsRoutingActive.getTabWidget().setVisibility(routingActive ? View.VISIBLE : View.GONE);
        if (groupTutorial.getVisibility() == View.VISIBLE) {
            tabsRoutingActive.setCurrentTab(1); // force hiding of result list
            groupResultList.setVisibility(View.GONE);
            groupChoosePoint.setVisibility(View.GONE);
        } else if (groupResultList.getVisibility() == View.VISIBLE) {
            tabsRoutingActive.setCurrentTab(0); // force opening result list
            groupChoosePoint.setVisibility(View.GONE);
        } else if (groupChoosePoint.getVisibility() == View.VISIBLE) {
            tabsRoutingActive.setCurrentTab(1); // force closing result list
        }
    }

    /**
     * First checks that a position exists, then that it lies inside the valid area, showing a
     * different toast for each failure.
     */
    private boolean evaluateUserPos() {
        if (!navigationAPI.getUserPosition().isValid()) {
            Toast.makeText(getContext(), R.string.pos_not_found, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!navigationAPI.isValidUserPosition(navigationAPI.getUserPosition())) {
            Toast.makeText(getContext(), R.string.map_pos_outofarea, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * The width only ever grows: a first layout from 0 to 96 px forces a redraw at 96. It is
     * checked only while the routing table is visible, since a hidden view has width 0.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (routingTable.getVisibility() == View.VISIBLE && fromPoint.getWidth() > measuredImageWidth) {
            // the image view width determines the size of the slope circle icons
            measuredImageWidth = fromPoint.getWidth();
            updateProgress(true);
        }
    }

    private void updateProgress() {
        updateProgress(false);
    }

    /**
     * Draws one route part into the four given views; updateProgress uses it for both the from and
     * the to side.
     */
    private void updateRoutePartDisplay(CombinedRoutePart routePart,
                                        ImageView fromPoint, ImageView fromPointFill,
                                        TextView liftNameFrom, TextView circleNumberFrom) {
        String classname = routePart.getShapeClass();

        // clear
        fromPoint.setImageResource(android.R.color.transparent);
        fromPointFill.setImageResource(android.R.color.transparent);
        liftNameFrom.setText("");
        circleNumberFrom.setText("");

        // Dummy parts are left blank; lifts, slopes and other classes each get their own icon and
        // label.
        if (RoutingAPI.getDummyRoutePartClassName().equals(classname)) {
            // leave empty
        } else if ("lift".equals(classname)) {
            DSLift lift = DSUtils.getLift(routePart.getDatabaseID());
            if (lift.isValid()) {
                fromPoint.setImageResource(DSUtils.getLiftTypeIconResId(lift.getTypeCode()));
                liftNameFrom.setText(lift.getName());
            } else {
                fromPoint.setImageResource(R.drawable.icon_lift_unknown);
            }
        } else if ("slope".equals(classname)) {
            DSSlope slope = DSUtils.getSlope(routePart.getDatabaseID());
            if (slope.isValid()) {
                long slopeNumber = slope.getNumber();
                ShapeDatabaseAPI.Difficulty difficultyLevel = slope.getDifficulty();

                // The size comes from measuredImageWidth and the colors are white plus the slope's
                // difficulty color; the pair's two bitmaps go to the outline and fill views.
                Pair<Bitmap, Bitmap> slopeCircleIcon = Utils.getCircleBitmapPair(measuredImageWidth,
                        CommonUtils.convertDpToPixel(5.0f),
                        Color.WHITE,
                        Utils.getDifficultyColor(difficultyLevel));
                fromPoint.setImageBitmap(slopeCircleIcon.first);
                fromPointFill.setImageBitmap(slopeCircleIcon.second);

                // A slope number of 0 leaves the circle without a number.
                if (slopeNumber != 0) {
                    circleNumberFrom.setText(String.valueOf(slopeNumber));
                }
                liftNameFrom.setText(slope.getName());
            } else {
                fromPoint.setImageResource(R.drawable.icon_slope);
            }
        } else { // no slope, no lift - shown as a bus segment
            fromPoint.setImageResource(R.drawable.icon_bus);

            // The first shape's name is shown unless that id is PreferenceKeys.InvalidShapeID.
            if (routePart.getShapes().size() > 0) {
                BigInteger shapeId = routePart.getShapes().get(0);
                if (!PreferenceKeys.InvalidShapeID.equals(shapeId)) {
                    liftNameFrom.setText(shapeDatabaseAPI.getShapeObject(shapeId).getName());
                }
            }
        }
    }

    /**
     * Returns early when there is no route, no valid position, the same part as last time, no
     * measured width yet (the last two only when not forced) or a part index past the end.
     * Otherwise it draws the current part and the first later part that is not a dummy.
     */
    private void updateProgress(boolean forceUpdate) {
        synchronized (this) {
            if (combinedRoutePartArray == null) {
                return;
            }
            GeodCoordDouble geodCoord = navigationAPI.getUserPosition();
            if (!geodCoord.isValid()) {
                return;
            }
            Log.e(TAG, "userPos: " + Double.toString(geodCoord.getLat()) + ":" + Double.toString(geodCoord.getLon()));

            RoutingAPI.RouteProgress rp = routingAPI.computeRouteProgress(
                    combinedRoutePartArray,
                    new GeodCoordHDouble(geodCoord, navigationAPI.getUserPositionHeight()));
            // show the current route part on the left and the next one on the right
            if (!forceUpdate && rp.getCurrentRoutePartIndex() == lastCombinedRoutePartIndex) {
                return;
            }
            if (!forceUpdate && measuredImageWidth <= 0) {
                return; // still waiting for layout call to determine pixel size
            }
            // Stored before the bounds check, so a repeated out-of-range index returns at the
            // equality check above.
            lastCombinedRoutePartIndex = rp.getCurrentRoutePartIndex();
            if (lastCombinedRoutePartIndex >= combinedRoutePartArray.size()) {
                return;
            }

            CombinedRoutePart fromRoutePart = combinedRoutePartArray.get((int)lastCombinedRoutePartIndex);
            progressGroupFrom.setVisibility(View.VISIBLE);
            updateRoutePartDisplay(fromRoutePart, fromPoint, fromPointFill, liftNameFrom, circleNumberFrom);

            String classname;
            CombinedRoutePart toRoutePart = null;
            // Example: parts lift, dummy, slope with current index 0 show the lift, skip the dummy
            // at 1 and take the slope at 2; with current index 2 nothing follows.
            for (long i = lastCombinedRoutePartIndex + 1; i < combinedRoutePartArray.size(); i++) {
                toRoutePart = combinedRoutePartArray.get((int)i);
                classname = toRoutePart.getShapeClass();
                if (!RoutingAPI.getDummyRoutePartClassName().equals(classname)) {
                    // first part that is not a dummy
                    break;
                }
                toRoutePart = null;
            }
            // No later non-dummy part: only the current one is shown, without arrow.
            if (toRoutePart == null) {
                arrow.setVisibility(View.INVISIBLE);
                progressGroupTo.setVisibility(View.INVISIBLE);
                return;
            }
            arrow.setVisibility(View.VISIBLE);
            progressGroupTo.setVisibility(View.VISIBLE);
            updateRoutePartDisplay(toRoutePart, toPoint, toPointFill, liftNameTo, circleNumberTo);
        }
    }

    /**
     * updateUI sees the visible tutorial and hides the list and chooser.
     */
    public void showTutorial() {
        groupTutorial.setVisibility(View.VISIBLE);
        updateUI();
    }

    private void dismissTutorial() {
        groupTutorial.setVisibility(View.GONE);
        updateUI();
    }

    @Override
    public void setShowPicker(boolean showPicker) {
        this.showPicker = showPicker;
		selectionTable.setVisibility(this.showPicker ? View.VISIBLE : View.GONE);

		final boolean showRouting = !showPicker && combinedRoutePartArray != null && combinedRoutePartArray.size() > 0;
		routingTable.setVisibility(showRouting ? View.VISIBLE : View.GONE);


        if (showRouting) {
            ScarpedApp.getInstance().registerLocationListener(this);
            updateProgress();
        } else {
            ScarpedApp.getInstance().unregisterLocationListener(this);
        }

        if (this.showPicker) {
            if (mAttachedToWindow) {
                // only register the tap listener while attached to the window
                scarpedApp.registerTapListener(this);
            }
            if (!isRoutingActive()) {
                showTutorial();
            }
        } else {
            scarpedApp.unregisterTapListener(this);
            dismissAllGroups();
        }
    }

    @Override
    public boolean getShowPicker() {
    	return showPicker;
    }

    /**
     * While routing the button reads Stop and stays enabled; otherwise it needs both start and
     * end.
     */
    private void enableDisableRoutingButtonAndUpdateTargets() {
        boolean doesRouting = isRoutingActive();
        if (doesRouting) {
            routingStartButton.setEnabled(true);
            return;
        }

        // enable/disable the "Start Routing" button
        routingStartButton.setEnabled(routingPointStart != null && routingPointEnd != null);
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow();
        mAttachedToWindow = true;

        setShowPicker(showPicker);
        onUserPositionsUpdate();

        DSUtils.registerDSJsonUpdatesListener(this);
    }

    @Override
    public boolean shouldShowActionBar() {
        return false;
    }

    @Override
    public boolean isRoutingActive() {
        return combinedRoutePartArray != null;
    }

    /**
     * Builds a new array and adds every part of the current route in order; the static route must
     * be non-null, since its size is read first.
     */
    public static CombinedRoutePartArray getRoute() {
        CombinedRoutePartArray result = new CombinedRoutePartArray(combinedRoutePartArray.size());
        for (int i = 0; i < combinedRoutePartArray.size(); i++) {
            result.add(combinedRoutePartArray.get(i));
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;

        ScarpedApp.getInstance().unregisterLocationListener(this);
        ScarpedApp.getInstance().unregisterUserPositionsUpdateListener(this);
        scarpedApp.unregisterTapListener(this);
        lastCombinedRoutePartIndex = -1;

        DSUtils.unregisterDSJsonUpdatesListener(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        updateProgress();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // not interested
    }

    @Override
    public void onProviderEnabled(String provider) {
        // not interested
    }

    @Override
    public void onProviderDisabled(String provider) {
        // not interested
    }

    @Override
    public void onLongTap(float longitude, float latitude) {
        final GeodCoordDouble coord = new GeodCoordDouble(longitude, latitude);
        View contentView = RMLayoutInflater.from(getContext()).inflate(R.layout.ds_routing_dialog_longtap, null);

        Builder builder = new Builder(getContext());
        builder.setView(contentView);
        final AlertDialog dialog = builder.show();

        Button setStart = (Button) contentView.findViewById(R.id.btn_pointStart);
        setStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSpinnerToChosenFreely(RoutingPointType.Start, coord);
                dialog.dismiss();
            }
        });

        Button setIntermediate = (Button) contentView.findViewById(R.id.btn_pointIntermediate);
        setIntermediate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSpinnerToChosenFreely(RoutingPointType.Intermediate, coord);
                dialog.dismiss();
            }
        });

        Button setEnd = (Button) contentView.findViewById(R.id.btn_pointEnd);
        setEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSpinnerToChosenFreely(RoutingPointType.End, coord);
                dialog.dismiss();
            }
        });

        Button cancel = (Button) contentView.findViewById(R.id.btn_pointDiscard);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onTap(float longitude, float latitude) {
        // Nothing
    }

    @Override
    public void onLongTap(int longitude, int latitude) {
        // Nothing
    }

    @Override
    public void onTap(int longitude, int latitude) {
        // Nothing
    }

    @Override
    public void onUserPositionsUpdate() {
        ScarpedApp.getInstance().registerUserPositionsUpdateListener(this);

        GeodCoordDouble geodCoordDouble = navigationAPI.getUserPosition();

        if (!isRoutingActive()
                && spinnerTypeStart.get() != SpinnerItemType.UserPos
                && spinnerTypeEnd.get() != SpinnerItemType.UserPos) {
            ScarpedApp.getInstance().unregisterUserPositionsUpdateListener(this);
            return;
        }

        // An invalid position leaves the stored points unchanged.
        if (geodCoordDouble.isValid()) {
            if (spinnerTypeStart.get() == SpinnerItemType.UserPos) {
                setRoutingPoint(RoutingPointType.Start, geodCoordDouble);
            }
            if (spinnerTypeEnd.get() == SpinnerItemType.UserPos) {
                setRoutingPoint(RoutingPointType.End, geodCoordDouble);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            setRoutingPoint(RoutingPointType.Start, routingPointStart);
            setRoutingPoint(RoutingPointType.Intermediate, routingPointIntermediate);
            setRoutingPoint(RoutingPointType.End, routingPointEnd);
        } else {
            scarpedApp.removeShape(PreferenceKeys.RoutingPointMarkerIDStart);
            scarpedApp.removeShape(PreferenceKeys.RoutingPointMarkerIDIntermediate);
            scarpedApp.removeShape(PreferenceKeys.RoutingPointMarkerIDTarget);

            RMTopoManager topoManager = RMTopoManager.Companion.getInstance();
            topoManager.removeSymbol(RoutingPointType.Start.name());
            topoManager.removeSymbol(RoutingPointType.Intermediate.name());
            topoManager.removeSymbol(RoutingPointType.End.name());
        }
    }
}
