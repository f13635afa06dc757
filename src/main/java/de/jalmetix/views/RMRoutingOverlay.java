/*
 * A map overlay that lets the user choose a routing start and destination, computes a combined
 * route through RoutingAPI, and shows the route as a result list or as a progress strip. The
 * chosen points are kept in fields, drawn as map icons and topo symbols, and saved to
 * SharedPreferences, all through setRoutingPoint. Start, intermediate and destination can come
 * from the routing-point list, the user position or a long tap. The route sits in a static field:
 * non-null means routing is active, and actionStartStop is the only method here that computes or
 * clears it. Location, tap and user-position listeners are registered and released as the overlay
 * attaches, detaches and toggles its picker, and these callbacks refresh the points and the
 * progress display.
 */
package de.jalmetix.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.IRoutingOverlay;
import de.jalmetix.interfaces.ITapListener;
import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMGenericMapActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RoutingPointsAdapter;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.CombinedRoutePart;
import de.jalmetix.scarpedAPI.CombinedRoutePartArray;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FilterExpression;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordHDouble;
import de.jalmetix.scarpedAPI.GeodCoordHFloat;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.RoutingAPI;
import de.jalmetix.scarpedAPI.RoutingPointArray;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.Vector3f;
import de.jalmetix.scarpedAPI.Vector3fArray;
import de.jalmetix.scarpedAPI.Vector4f;
import de.jalmetix.utils.AlertDialog.AlertDialog;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMRoutingResultAdapter;
import de.jalmetix.utils.RMTopoManager;
import de.jalmetix.utils.RoutingSpinnerAdapter;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeGroupAdapter;
import de.jalmetix.utils.UserPositionsUpdateListener;
import de.jalmetix.utils.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class RMRoutingOverlay extends RelativeLayout implements IRoutingOverlay, LocationListener, ITapListener, UserPositionsUpdateListener {

	/**
	 * Each kind has its own map shape id, icon and preference keys in setRoutingPoint, and name()
	 * is used as the topo symbol key. Intermediate has no spinner, so getSpinner and
	 * getSpinnerType return null for it.
	 */
	private enum RoutingPointType { Start, Intermediate, End };

	private static final String SEARCH_CATEGORY_ROUTING = "routing";
	private static final String TAG = RMRoutingOverlay.class.getName();
	private final static String TAB_RESULT_LIST = "tab_result_list";
	private final static String TAB_MAP_VIEW = "tab_mapview";
	/**
	 * Set when a display is requested before displayClass is known, or when a started route is
	 * restored from prefs. restoreRoutingFromPrefs reads it, and actionStartStop passes its
	 * negation as forceRoutingMode.
	 */
	private boolean displayDelayed;
	private Class<?> displayClass;
	private ViewGroup grpBottomBarStopRouting;
	private ViewGroup grpRoutingListHost;
	private ViewGroup grpListButton;
	private ViewGroup grpMapButton;
	private ViewGroup grpTopBarStartRouting;
	protected boolean mAttachedToWindow = false;
	/**
	 * One-element array so the anonymous listeners in setupRoutingPointChoosers can share and
	 * update the label. That label is written back into the field when it loses focus.
	 */
	private String[] currentStartText = new String[1];
	private String currentEnd = "";
	private String[] currentEndText = new String[1];
	/**
	 * Static, so the list-or-map choice is shared by every instance and survives re-creation of
	 * the overlay. It only takes effect in updateUI while routing is active.
	 */
	private static boolean listMode = true;

	private View groupChoosePoint;
	private ViewGroup grpChooseStart;
	private ViewGroup grpChooseEnd;
	private ExpandableListView listChoosePoint;
	private ListView listChoosePointStart;
	private ListView listChoosePointEnd;
	private Button routingStartButton;
	private Button routingStopButton;
	Resources res;
	RoutingSpinnerAdapter routingPointsAdapterTarget;
	RoutingSpinnerAdapter routingPointsAdapterStart;
	private View routingTable;
	private View selectionTable;
	private LinearLayout rowRoutingOptions;
	private RadioGroup optionsRadioGroup;
	private EditText spinnerStart;
	private TextView tvUseCurrentPos;
	private TextView tvChoosePosFreely;
	private EditText spinnerEnd;
	private ImageView startIcon;
	private ImageView endIcon;
	private ViewGroup grpOwnPositionButtonStart;
	private ViewGroup grpChooseOnMapButtonStart;
	private ViewGroup grpOwnPositionButtonEnd;
	private ViewGroup grpChooseOnMapButtonEnd;
	private ImageView fromPoint;
	private ImageView toPoint;
	private ImageView fromPointFill;
	private ImageView toPointFill;
	private TextView circleNumberFrom;
	private TextView circleNumberTo;
	private TextView liftNameFrom;
	private TextView liftNameTo;
	private ImageView arrow;
	private View progressGroupFrom;
	private View progressGroupTo;
	private View groupTutorial;
	private View groupResultList;
	private Button btnDismissTutorial;
	private ListView listResult;
	private RMRoutingResultAdapter listResultAdapter;
	private View groupIntermediatePoint;
	private TextView tvTotalDistance;
	private TextView tvUnitTotalDistance;
	private TextView tvTravelTimeLiftsOnly;
	private TextView tvUnitTravelTimeLiftsOnly;

	/**
	 * Filled in init from the tutorial group. Each entry's layout text is used as a translation
	 * key.
	 */
	private TextView[] tvRoutingTutorial = new TextView[3];

	/**
	 * Records how each endpoint was chosen. It is null until a choice is made. UserPos makes
	 * onUserPositionsUpdate keep the point in step with the user position.
	 */
	private AtomicReference<RoutingSpinnerAdapter.SpinnerItemType> spinnerTypeStart = new AtomicReference<>();
	private AtomicReference<RoutingSpinnerAdapter.SpinnerItemType> spinnerTypeEnd = new AtomicReference<>();

	/**
	 * Set by showPositionChooser and read by the expandable-list child click and
	 * actionUseCurrentPos. It stays null until showPositionChooser runs.
	 */
	private RoutingPointType choosingPointType;

	private boolean showPicker = false;
	/**
	 * Index of the route part last drawn by updateProgress. -1 means none, so the next non-forced
	 * update redraws. It is reset on start, on stop and on detach.
	 */
	private long lastCombinedRoutePartIndex = -1;

	/**
	 * Static and shared by all instances. Null means no routing, which is the test isRoutingActive
	 * uses, and getRoute reads it without an instance.
	 */
	static private CombinedRoutePartArray combinedRoutePartArray;

	ScarpedApp scarpedApp;
	ShapeDatabaseAPI shapeDatabaseAPI;
	RoutingAPI routingAPI;
	NavigationAPI navigationAPI;
	RoutingAPI.Difficulty difficulty;
	/**
	 * Set by selectTargetShape and read by getTargetCoords.
	 */
	BigInteger selectedShapeTarget;
	boolean selectedShapeTargetUseEndPos;
	private GeodCoordDouble routingPointStart;
	private GeodCoordDouble routingPointIntermediate;
	private GeodCoordDouble routingPointEnd;
	private SharedPreferences prefs;
	/**
	 * Widest fromPoint width seen in onLayout. While it is 0, non-forced updateProgress calls
	 * return before drawing.
	 */
	private int measuredImageWidth = 0;

	/**
	 * Ids that pass the category and region filter built in init. The chooser lists are built from
	 * these.
	 */
	ShapeIDArray routingPointIds = new ShapeIDArray();
	/**
	 * Backing list of the chooser adapters. It is rebuilt by setupRoutingPointChoosers and by each
	 * text change.
	 */
	ArrayList<BigInteger> routingPointIdsFiltered = new ArrayList<>();
	ArrayList<String> routingPointNames = new ArrayList<>();
	ArrayList<Integer> routingPointIndices = new ArrayList<>();
	Activity activity;
	/**
	 * Translated label passed as the type string of every routing-point icon.
	 */
	String RoutingPoint;

	public RMRoutingOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RMRoutingOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RMRoutingOverlay(Context context) {
		super(context);
		init();
	}

	/**
	 * Stores the point in its field, then replaces the map marker. The old shape and topo symbol
	 * are always removed first. A new icon and symbol are added only for a non-null point while
	 * the overlay is VISIBLE. The point is always persisted, or cleared from prefs when null.
	 * Finally the intermediate row and the start button are refreshed. Example: Start with a
	 * coordinate removes shape 100 and symbol "Start", creates icon 100 at (lon, lat), and writes
	 * ROUTING_POINT_START_LAT/LON.
	 */
	private void setRoutingPoint(RoutingPointType type,
								 GeodCoordDouble gcd) {
		int shapeID = 0;
		String image = null;
		String desc = null;
		String latkey = null;
		String lonkey = null;

		if(type == RoutingPointType.Start) {
			routingPointStart = gcd;
			shapeID = 100;
			image = "icon_routing_point_start.png";
			desc = res.getString(R.string.Start);
			latkey = "ROUTING_POINT_START_LAT";
			lonkey = "ROUTING_POINT_START_LON";
		} else if(type == RoutingPointType.End) {
			routingPointEnd = gcd;
			shapeID = 101;
			image = "icon_routing_point_target.png";
			desc = res.getString(R.string.Destination);
			latkey = "ROUTING_POINT_TARGET_LAT";
			lonkey = "ROUTING_POINT_TARGET_LON";
		} else if(type == RoutingPointType.Intermediate) {
			routingPointIntermediate = gcd;
			shapeID = 102;
			image = "icon_routing_point_intermediate.png";
			desc = CommonUtils.translateString("RoutingIntermediatePoint");
			latkey = "ROUTING_POINT_INTERMEDIATE_LAT";
			lonkey = "ROUTING_POINT_INTERMEDIATE_LON";
		}

		// Removing before re-adding means repeated calls replace the marker instead of stacking
		// it. A hidden overlay or a null point leaves no marker at all.
		if(shapeID != 0) {
			scarpedApp.removeShape(shapeID);
			RMTopoManager.Companion.getInstance().removeSymbol(type.name());
			if(gcd != null && getVisibility() == View.VISIBLE) {
				// The topo symbol needs a bitmap even when the icon file cannot be loaded, hence
				// the 1x1 fallback below.
				Bitmap bitmap = CommonUtils.getImageLoader().loadImageSync("file://" + Utils.getImagesDir() + image);
				// Use dummy image in case loading the image failed.
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				}

				String name = "";
				String typestr = RoutingPoint;
				String folder = "";
				float maxpixworld = 50.0f;
				// Longitude is passed before latitude. The icon keeps the shape id, so
				// setVisibility and later calls can remove it by that id.
				scarpedApp.createShapeIcon(shapeID, null, (float) gcd.getLon(), (float) gcd.getLat(), image, name, desc, typestr, folder, 200.0f, 20.0f, maxpixworld, 50000.0f, 0, new Vector4f());

				// add topo symbol as overlay
				RMTopoManager topoManager = RMTopoManager.Companion.getInstance();
				PointF p = new PointF((float)gcd.getLon(), (float)gcd.getLat());
				topoManager.addSymbol(type.name(), p, bitmap);
			}
		}
		// Prefs are updated even while the overlay is hidden. Removed keys read back as NaN in
		// restoreRoutingFromPrefs, which then skips that point.
		if(gcd == null) {
			prefs.edit().remove(latkey).remove(lonkey).apply();
		} else {
			// Stored as float, so a restored coordinate has float precision, not the original
			// double.
			prefs.edit().putFloat(latkey, (float) gcd.getLat()).putFloat(lonkey, (float)gcd.getLon()).apply();
		}

		groupIntermediatePoint.setVisibility(routingPointIntermediate == null ? GONE : VISIBLE);
		enableDisableRoutingButtonAndUpdateTargets();
	}

	/**
	 * Order matters: the APIs must exist before routingAPI.initialize and the shape filter, and
	 * the layout must be inflated before any findViewById. Every listener below depends on those
	 * views. The context is cast to Activity, so the overlay must be created with an Activity
	 * context.
	 */
	private void init() {
		activity = (Activity) getContext();

		scarpedApp = ScarpedApp.getInstance();

		res = scarpedApp.getResources();
		prefs = PreferenceManager.getDefaultSharedPreferences(scarpedApp);

		RoutingPoint = CommonUtils.translateString("RoutingPoint");

		routingAPI = scarpedApp.getScarpedApp().getRoutingAPI();
		navigationAPI = scarpedApp.getScarpedApp().getNavigationAPI();
		shapeDatabaseAPI = scarpedApp.getScarpedApp().getShapeDatabaseAPI();

		// initialize RoutingAPI
		routingAPI.initialize();

		// get a list of all routing points
		FilterExpression filter = shapeDatabaseAPI.filterByShapeCategoryEquals(SEARCH_CATEGORY_ROUTING);

		// also filter by region if necessary
		long regionId = Utils.getCurrentRegionId();
		// Region filtering applies only when a region other than the preference's default is
		// selected.
		if(regionId != PreferenceKeys.currentContentOnlyRegionId.defaultValue) {
			DynamicRegionsAPI dynamicRegionsAPI = scarpedApp.getScarpedApp().getDynamicRegionsAPI();
			String routingregion = dynamicRegionsAPI.getINIFile(regionId).getString(dynamicRegionsAPI.getRegionSection(regionId) + "/ROUTING_REGION");
			// With a non-empty ROUTING_REGION, every region sharing that value is collected,
			// including the current one. Example: current region A and region B both list network
			// X, so the filter becomes region == A OR region == B.
			if(routingregion.length() > 0) {
				List<String> adjacentRegionNames = new ArrayList<>();
				for(long id=0; id<dynamicRegionsAPI.getRegionCount(); id++) {
					String routingregion2 = dynamicRegionsAPI.getINIFile(id).getString(dynamicRegionsAPI.getRegionSection(id) + "/ROUTING_REGION");
					if(routingregion2.equals(routingregion)) {
						adjacentRegionNames.add(dynamicRegionsAPI.getRegionName(id));
					}
				}

				// Starts from FilterExpression(false) and ORs in one equality per collected
				// region, then ANDs the result with the category filter.
				FilterExpression filter_region = new FilterExpression(false);
				for(String name : adjacentRegionNames) {
					filter_region = filter_region.FilterOr(shapeDatabaseAPI.filterByAttributeValueEquals("region", name));
				}
				filter = filter.FilterAnd(filter_region);
			} else {
				// currently active region is not part of a routing-network
				filter = filter.FilterAnd(shapeDatabaseAPI.filterByAttributeValueEquals("region", dynamicRegionsAPI.getRegionName(regionId)));
			}
		}

		// The region-filtered routing shapes, ordered by name, feed the start and destination
		// choosers.
		routingPointIds = shapeDatabaseAPI.filterShapes(filter, shapeDatabaseAPI.orderByName(true), 0);

		// construct a String list from the routing point names
		routingPointNames = Utils.toStringArrayList(routingAPI.getRoutingPointNames());
		Utils.sortStrings(routingPointNames, routingPointIndices);


		// Build the view from a layout
		inflate(getContext(), R.layout.rm_routing_overlay_tabular, this);
		grpTopBarStartRouting = (ViewGroup) findViewById(R.id.grpTopBarStartRouting);
		grpBottomBarStopRouting = (ViewGroup) findViewById(R.id.grpBottomBarStopRouting);

		grpRoutingListHost = (ViewGroup) findViewById(R.id.grpRoutingListHost);
		grpListButton = (ViewGroup) findViewById(R.id.grpListButton);
		grpMapButton = (ViewGroup) findViewById(R.id.grpMapButton);
		spinnerStart = (EditText) findViewById(R.id.SpinnerStart);
		spinnerEnd = (EditText) findViewById(R.id.SpinnerEnd);
		startIcon = (ImageView) findViewById(R.id.startIcon);
		endIcon = (ImageView) findViewById(R.id.endIcon);
		routingStartButton = (Button) findViewById(R.id.routingStarten);
		routingStopButton = (Button) findViewById(R.id.stopRouting);
		rowRoutingOptions = (LinearLayout) findViewById(R.id.row_routing_options);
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
		listChoosePointStart = (ListView) findViewById(R.id.listChoosePointStart);
		listChoosePointEnd = (ListView) findViewById(R.id.listChoosePointEnd);
		grpChooseStart = (ViewGroup) findViewById(R.id.grpChooseStart);
		grpOwnPositionButtonStart = (ViewGroup) findViewById(R.id.grpOwnPositionButtonStart);
		grpChooseOnMapButtonStart = (ViewGroup) findViewById(R.id.grpChooseOnMapButtonStart);
		grpChooseEnd = (ViewGroup) findViewById(R.id.grpChooseEnd);
		grpOwnPositionButtonEnd = (ViewGroup) findViewById(R.id.grpOwnPositionButtonEnd);
		grpChooseOnMapButtonEnd = (ViewGroup) findViewById(R.id.grpChooseOnMapButtonEnd);
		listResult = (ListView) findViewById(R.id.listResult);
		groupIntermediatePoint = findViewById(R.id.groupIntermediatePoint);
		tvTotalDistance = (TextView) findViewById(R.id.tv_total_distance);
		tvUnitTotalDistance = (TextView) findViewById(R.id.tv_unit_total_distance);
		tvTravelTimeLiftsOnly = (TextView) findViewById(R.id.tv_time_total_lifts_only);
		tvUnitTravelTimeLiftsOnly = (TextView) findViewById(R.id.tv_unit_time_total_lifts_only);
		tvUseCurrentPos = (TextView) findViewById(R.id.tv_use_current_pos);
		tvChoosePosFreely = (TextView) findViewById(R.id.tv_choose_pos_freely);
		groupTutorial = findViewById(R.id.grp_tutorial);
		btnDismissTutorial = (Button) findViewById(R.id.bt_dismiss_tutorial);

		// The radio listener returns early on a null difficulty, so this default must be set
		// before the listener is installed.
		difficulty = RoutingAPI.Difficulty.easy;

		if (groupTutorial != null) {
			tvRoutingTutorial[0] = (TextView) groupTutorial.findViewById(R.id.tvRoutingTutorial1);
			tvRoutingTutorial[1] = (TextView) groupTutorial.findViewById(R.id.tvRoutingTutorial2);
			tvRoutingTutorial[2] = (TextView) groupTutorial.findViewById(R.id.tvRoutingTutorial3);
			// Each tutorial text is translated and parsed as HTML. API 24 and later use the
			// two-argument fromHtml with FROM_HTML_MODE_LEGACY, and older versions use the
			// one-argument form.
			for (int i = 0; i < 3; i++) {
				if (tvRoutingTutorial[i] != null) {
					Spanned text;

					if (Build.VERSION.SDK_INT >= 24) {
						text = Html.fromHtml(CommonUtils.translateString((String) tvRoutingTutorial[i].getText()), Html.FROM_HTML_MODE_LEGACY);
					} else {
						text = Html.fromHtml(CommonUtils.translateString((String) tvRoutingTutorial[i].getText()));
					}
					tvRoutingTutorial[i].setText(text);
				}
			}
		}

		// The map and list buttons only flip the static listMode. updateUI then swaps which button
		// and whether the list host are shown.
		grpMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listMode = false;
				updateUI();
			}
		});

		grpListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listMode = true;
				updateUI();
			}
		});

		// Clearing the intermediate point also hides its row, removes its marker and deletes its
		// prefs, through setRoutingPoint.
		groupIntermediatePoint.findViewById(R.id.btn_intermediateDiscard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRoutingPoint(RoutingPointType.Intermediate, null);
			}
		});

		View tabRouting = inflate(getContext(), R.layout.tabwidget_tab, null);
		tabRouting.setId(R.id.tabRoutingResultList);
		TextView tvListView = (TextView) tabRouting.findViewById(R.id.Text);
		tvListView.setText(getResources().getString(R.string.ListView));
		View tabDashboard = inflate(getContext(), R.layout.tabwidget_tab, null);
		tabDashboard.setId(R.id.tabRoutingMapView);
		TextView tvMapView = (TextView) tabDashboard.findViewById(R.id.Text);
		tvMapView.setText(getResources().getString(R.string.MapView));

		routingPointsAdapterTarget = new RoutingSpinnerAdapter(ScarpedApp.getInstance(), R.layout.ds_routing_spinner_item, routingPointNames);
		arrow.setVisibility(View.INVISIBLE);
		progressGroupFrom.setVisibility(View.INVISIBLE);
		progressGroupTo.setVisibility(View.INVISIBLE);
		// Tapping the start icon switches the start to the user position and closes any open
		// chooser, tutorial or result group.
		startIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateSpinnerToCurrentPos(RoutingPointType.Start);
				dismissAllGroups();
			}
		});

		endIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(rowRoutingOptions.getVisibility()== VISIBLE) {
					rowRoutingOptions.setVisibility(GONE);
				}else{
					rowRoutingOptions.setVisibility(VISIBLE);
				}
			}
		});

		// Maps the checked radio id to a RoutingAPI difficulty. Any other id falls back to easy.
		// The value is read when the next route is computed.
		optionsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(difficulty == null)
					return;

				if(checkedId == R.id.radio_Leicht){
					difficulty = RoutingAPI.Difficulty.easy;
				}else if(checkedId == R.id.radio_Mittel){
					difficulty = RoutingAPI.Difficulty.medium;
				}else if(checkedId == R.id.radio_Schwer){
					difficulty = RoutingAPI.Difficulty.hard;
				}else if(checkedId == R.id.radio_Schnellste) {
					difficulty = RoutingAPI.Difficulty.fastest;
				} else {
					difficulty = RoutingAPI.Difficulty.easy;
				}
			}
		});


		// listMode is cleared before toggling, so a route started from here opens in map mode.
		routingStartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listMode = false;
				actionStartStop(arg0);
			}

		});

		// The stop button refreshes the bars right after toggling. The start path leaves that to
		// displayRouting.
		routingStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				actionStartStop(arg0);
				updateUI();
			}
		});

		tvUseCurrentPos.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				actionUseCurrentPos();
			}
		});

		tvChoosePosFreely.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				actionChoosePosFreely();
			}
		});

		// Applies the tapped shape to whichever endpoint showPositionChooser last recorded.
		// Returning true consumes the click.
		listChoosePoint.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				RMBaseObject obj = (RMBaseObject)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
				updateSpinnerToShape(choosingPointType, obj.getID());

				dismissAllGroups();

				return true;
			}
		});

		groupTutorial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissTutorial();
			}
		});

		btnDismissTutorial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissTutorial();
			}
		});

		// Unlike routingPointIds, this grouped list uses every "routing" shape with no region
		// filter.
		listChoosePoint.setAdapter(new ShapeGroupAdapter(getContext(), shapeDatabaseAPI.listClassesInCategory("routing"), Utils.toShapeList(shapeDatabaseAPI.filterShapes(shapeDatabaseAPI.filterByShapeCategoryEquals("routing"), shapeDatabaseAPI.orderByName(true), 0))));

		// Each call clears and refills routingPointIdsFiltered, so the second call leaves it
		// holding all routingPointIds again.
		setupRoutingPointChoosers(RoutingPointType.Start, spinnerStart, listChoosePointStart, grpChooseStart, grpOwnPositionButtonStart, grpChooseOnMapButtonStart, currentStartText);
		setupRoutingPointChoosers(RoutingPointType.End, spinnerEnd, listChoosePointEnd, grpChooseEnd, grpOwnPositionButtonEnd, grpChooseOnMapButtonEnd, currentEndText);

		// Applies the initial picker state, which hides the selection table and sets up listener
		// registration.
		setShowPicker(showPicker);

		updateUI();

		// With no active route this shows an empty array and its totals.
		updateResultList();

	}

	/**
	 * Marks the endpoint as UserPos, labels it, and saves the label for focus restore. It then
	 * clears the point, and onUserPositionsUpdate fills it from the user position if that is
	 * valid. With no valid fix the point stays null, and the start button stays disabled until
	 * both points exist. For Intermediate only the clearing happens.
	 */
	private void updateSpinnerToCurrentPos(RoutingPointType choosingPointType) {
		AtomicReference<RoutingSpinnerAdapter.SpinnerItemType> spinnerType = getSpinnerType(choosingPointType);
		TextView spinner = getSpinner(choosingPointType);
		if (spinnerType != null && spinner != null) {
			spinnerType.set(RoutingSpinnerAdapter.SpinnerItemType.UserPos);
			spinner.setText(CommonUtils.translateString("CurrentPosition"));
			if(choosingPointType == RoutingPointType.Start) {
				currentStartText[0] = spinner.getText().toString();
			} else if(choosingPointType == RoutingPointType.End){
				currentEndText[0] = spinner.getText().toString();
			}
		}
		setRoutingPoint(choosingPointType, null);
		onUserPositionsUpdate();
	}

	/**
	 * Same as updateSpinnerToCurrentPos, but the endpoint is marked ChosenFreely and set straight
	 * to the given coordinate.
	 */
	private void updateSpinnerToChosenFreely(RoutingPointType choosingPointType,
											 GeodCoordDouble gcd) {
		AtomicReference<RoutingSpinnerAdapter.SpinnerItemType> spinnerType = getSpinnerType(choosingPointType);
		TextView spinner = getSpinner(choosingPointType);
		if (spinnerType != null && spinner != null) {
			spinnerType.set(RoutingSpinnerAdapter.SpinnerItemType.ChosenFreely);
			spinner.setText(res.getString(R.string.ChosenFreely));
			if(choosingPointType == RoutingPointType.Start) {
				currentStartText[0] = spinner.getText().toString();
			} else if(choosingPointType == RoutingPointType.End){
				currentEndText[0] = spinner.getText().toString();
			}
		}
		setRoutingPoint(choosingPointType, gcd);
	}

	private void updateSpinnerToShape(RoutingPointType choosingPointType,
									  BigInteger id) {
		// Labels the endpoint with the shape's name and places the point on the first vertex of
		// the shape's geometry.
		ShapeObject obj = shapeDatabaseAPI.getShapeObject(id);
		AtomicReference<RoutingSpinnerAdapter.SpinnerItemType> spinnerType = getSpinnerType(choosingPointType);
		TextView spinner = getSpinner(choosingPointType);
		if (spinnerType != null && spinner != null) {
			spinnerType.set(RoutingSpinnerAdapter.SpinnerItemType.RoutingPoint);
			spinner.setText(obj.getName());
			if(choosingPointType == RoutingPointType.Start) {
				currentStartText[0] = spinner.getText().toString();
			} else if(choosingPointType == RoutingPointType.End){
				currentEndText[0] = spinner.getText().toString();
			}

		}
		GeodCoordHFloat gchd = shapeDatabaseAPI.getShapeGeometryInGeodCoordinates(id).get(0);
		// The first geometry point is converted to a double coordinate in (lat, lon) order.
		GeodCoordDouble gcd = new GeodCoordDouble(gchd.getGeodCoord().getLat(), gchd.getGeodCoord().getLon());
		setRoutingPoint(choosingPointType, gcd);
	}

	private AtomicReference<RoutingSpinnerAdapter.SpinnerItemType> getSpinnerType(RoutingPointType point) {
		if(point == RoutingPointType.Start) return spinnerTypeStart;
		else if(point == RoutingPointType.End) return spinnerTypeEnd;
		else return null;
	}

	private TextView getSpinner(RoutingPointType point) {
		if(point == RoutingPointType.Start) return spinnerStart;
		else if(point == RoutingPointType.End) return spinnerEnd;
		else return null;
	}

	/**
	 * The target type is recorded before the chooser opens, so a later child click knows which
	 * endpoint to set.
	 */
	private void showPositionChooser(RoutingPointType choosingPointType) {
		this.choosingPointType = choosingPointType;
		dismissAllGroups();
		groupChoosePoint.setVisibility(View.VISIBLE);
	}

	private void actionChoosePosFreely() {
		dismissAllGroups();
	}

	private void actionUseCurrentPos() {
		updateSpinnerToCurrentPos(choosingPointType);
		dismissAllGroups();
	}

	private void dismissAllGroups() {
		dismissAllGroups(false);
	}

	/**
	 * Hides the chooser, tutorial and result groups together. The flag has no effect on this.
	 */
	private void dismissAllGroups(boolean withAnimation) {
		groupChoosePoint.setVisibility(View.GONE);
		groupTutorial.setVisibility(View.GONE);
		groupResultList.setVisibility(View.GONE);
	}

	/**
	 * Compares references, so the list is rebuilt only when a different array, or null, arrives,
	 * or when no adapter has been set yet. Passing null ends routing as seen by isRoutingActive.
	 */
	private void setRoute(CombinedRoutePartArray routeArray) {
		if(combinedRoutePartArray != routeArray || listResult.getAdapter() == null) {
			combinedRoutePartArray = routeArray;
			updateResultList();
		}
	}

	/**
	 * Builds a fresh adapter each time and shows its totals. The lift-only time is in minutes and
	 * is converted to seconds, e.g. 12 becomes 720, before formatting.
	 */
	private void updateResultList() {
		CombinedRoutePartArray array = isRoutingActive() ? combinedRoutePartArray : new CombinedRoutePartArray();
		listResultAdapter = new RMRoutingResultAdapter(getContext(), array);
		listResult.setAdapter(listResultAdapter);

		tvTotalDistance.setText(listResultAdapter.getTotalDistance().toString() + " m");
		tvUnitTotalDistance.setText(getContext().getString(R.string.unit_meter));
		tvTravelTimeLiftsOnly.setText(Utils.secondsToTimeString(listResultAdapter.getTravelTimeLiftsOnlyMinutes().longValue() * 60L, true) + " h");
		tvUnitTravelTimeLiftsOnly.setText(getContext().getString(R.string.unit_hour));
	}

	/**
	 * Without displayClass the display is deferred through displayDelayed. Otherwise it relaunches
	 * the context's own activity class with the current extras, routing mode when forced or
	 * already set on the foreground activity, and the route shape ids for fly-to. An RMMapView
	 * context is then finished, so the new instance replaces it.
	 */
	private void displayRouting(boolean forceRoutingMode) {
		if(displayClass != null) {
			Intent currentIntent = ((Activity)getContext()).getIntent();

			Intent target = new Intent(getContext(), getContext().getClass());
			target.putExtras(currentIntent.getExtras());
			if(forceRoutingMode || (RMActivity.getForegroundActivity() != null && RMActivity.getForegroundActivity().getIntent().getBooleanExtra(PreferenceKeys.MapViewRoutingMode.key, false))) {
				target.putExtra(PreferenceKeys.MapViewRoutingMode.key, true);
			}

			Intent data = new Intent();
			data.putExtra(PreferenceKeys.DontShowTips.key, true);

			QuickLinkFactory.startActivityWithFlyTo((RMActivity) getContext(), ScarpedApp.getRoutingShapeIDs(), target,data);

			if(getContext() instanceof RMMapView) {
				((RMMapView)getContext()).finish();
			}

			displayDelayed = false;
		} else {
			displayDelayed = true;
		}
	}

	@Override
	public void setDisplayClass(Class<?> displayClass) {
		this.displayClass = displayClass;

		reloadRouting();
	}

	public void reloadRouting() {
		restoreRoutingFromPrefs();
	}

	/**
	 * Restores start, intermediate and destination in that order. A point is restored only when
	 * both of its keys exist, since NaN marks a missing key. Restored endpoints are labelled
	 * ChosenFreely whatever their original kind. If prefs say routing was started but no route
	 * exists, the start click is replayed with displayDelayed set. If a route already exists, only
	 * a pending delayed display runs.
	 */
	private void restoreRoutingFromPrefs() {
		float lat = prefs.getFloat("ROUTING_POINT_START_LAT", Float.NaN);
		float lon = prefs.getFloat("ROUTING_POINT_START_LON", Float.NaN);
		if(!Float.isNaN(lat) && !Float.isNaN(lon)) this.setRoutingPoint(RoutingPointType.Start, new GeodCoordDouble(lat, lon));

		lat = prefs.getFloat("ROUTING_POINT_INTERMEDIATE_LAT", Float.NaN);
		lon = prefs.getFloat("ROUTING_POINT_INTERMEDIATE_LON", Float.NaN);
		if(!Float.isNaN(lat) && !Float.isNaN(lon)) this.setRoutingPoint(RoutingPointType.Intermediate, new GeodCoordDouble(lat, lon));

		lat = prefs.getFloat("ROUTING_POINT_TARGET_LAT", Float.NaN);
		lon = prefs.getFloat("ROUTING_POINT_TARGET_LON", Float.NaN);
		if(!Float.isNaN(lat) && !Float.isNaN(lon)) this.setRoutingPoint(RoutingPointType.End, new GeodCoordDouble(lat, lon));

		if(routingPointStart!=null) {
			spinnerStart.setText(res.getString(R.string.ChosenFreely));
		}
		if(routingPointEnd!=null) {
			spinnerEnd.setText(res.getString(R.string.ChosenFreely));
		}

		// display a delayed routing immediately if routing is already active
		if(!isRoutingActive()) {
			if (prefs.getBoolean("ROUTING_STARTED", false)) {
				// restore from shared prefs that we are doing routing
				displayDelayed = true;
				// Runs the start button listener, which also sets listMode to false and computes
				// the route from the restored points.
				routingStartButton.callOnClick(); // starts routing:
			}
		} else {
			if(displayDelayed) {
				displayRouting(false);
			}
		}
	}

	@Override
	public void selectTargetShape(BigInteger id, boolean useEndPos) {
		selectedShapeTarget = id;
	}

	/**
	 * Reads the selected shape's geometry as longitude/latitude. It takes the first or the last
	 * vertex depending on selectedShapeTargetUseEndPos. x is longitude and y is latitude, so they
	 * are swapped into GeodCoordDouble(lat, lon). A shape with no geometry throws.
	 */
	private GeodCoordDouble getTargetCoords() {
		Vector3fArray geoPoints = new Vector3fArray();
		shapeDatabaseAPI.getShapeGeometryInSrs(selectedShapeTarget, geoPoints, "+proj=longlat +datum=wgs84 +ellps=wgs84");
		Vector3f p;
		if(geoPoints.size() > 0) {
			if(!selectedShapeTargetUseEndPos) p = geoPoints.get(0);
			else p = geoPoints.get((int)geoPoints.size() - 1);
			return new GeodCoordDouble(p.getY(), p.getX());
		} else {
			throw new RuntimeException("Picked a slope or lift without it having any geometry (impossibru)!");
		}
	}

	/**
	 * Refreshes the start button label, the intermediate row and the top and bottom bars from
	 * isRoutingActive and listMode, then lets the host activity update its action bar.
	 */
	private void updateUI() {
		boolean routing = isRoutingActive();

		routingStartButton.setText(CommonUtils.translateString(routing ? "Stop_routing" : "Start_routing"));

		groupIntermediatePoint.setVisibility(routingPointIntermediate == null ? GONE : VISIBLE);

		// The tutorial takes precedence over the result list, and the result list over the point
		// chooser.
		if (groupTutorial.getVisibility() == VISIBLE) {
			groupResultList.setVisibility(View.GONE);
			groupChoosePoint.setVisibility(View.GONE);
		} else if (groupResultList.getVisibility() == View.VISIBLE) {
			groupChoosePoint.setVisibility(View.GONE);
		}

		// While routing, the bottom stop bar replaces the top bar. listMode decides whether the
		// result list is shown with a map button or hidden with a list button.
		if(routing) {
			Utils.setVisibilityWithNullCheck(grpBottomBarStopRouting, VISIBLE);
			Utils.setVisibilityWithNullCheck(grpTopBarStartRouting, GONE);
			if(listMode) {
				Utils.setVisibilityWithNullCheck(grpRoutingListHost, VISIBLE);
				Utils.setVisibilityWithNullCheck(grpMapButton, VISIBLE);
				Utils.setVisibilityWithNullCheck(grpListButton, GONE);
			} else {
				Utils.setVisibilityWithNullCheck(grpRoutingListHost, GONE);
				Utils.setVisibilityWithNullCheck(grpMapButton, GONE);
				Utils.setVisibilityWithNullCheck(grpListButton, VISIBLE);
			}
		} else {
			Utils.setVisibilityWithNullCheck(grpBottomBarStopRouting, GONE);
			Utils.setVisibilityWithNullCheck(grpRoutingListHost, GONE);
			Utils.setVisibilityWithNullCheck(grpTopBarStartRouting, VISIBLE);
		}

		if(activity instanceof RMGenericMapActivity) {
			((RMGenericMapActivity) activity).updateActionbarVisibility();
		}
	}

	/**
	 * Returns true only when the user position is valid and inside the area NavigationAPI accepts.
	 * Otherwise it shows a matching toast and returns false.
	 */
	private boolean evaluateUserPos() {
		if (!navigationAPI.getUserPosition().isValid()) {
			Toast.makeText(getContext(), R.string.pos_not_found, Toast.LENGTH_LONG).show();
			return false;
		} else if (!navigationAPI.isValidUserPosition(navigationAPI.getUserPosition())) {
			Toast.makeText(getContext(), R.string.map_pos_outofarea, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (routingTable.getVisibility() == VISIBLE) {
			int width = fromPoint.getWidth();
			if (width > measuredImageWidth) {
				measuredImageWidth = width;
				updateProgress(true);
			}
		}
	}

	private void updateProgress() {
		updateProgress(false);
	}

	/**
	 * Resets both image views to transparent and both text views to empty for the given part.
	 */
	private void updateRoutePartDisplay(CombinedRoutePart part, ImageView dotView, ImageView dotFillView, TextView instructionView, TextView liftNameView) {
		String className = part.getShapeClass();
		dotView.setImageResource(android.R.color.transparent);
		dotFillView.setImageResource(android.R.color.transparent);
		instructionView.setText("");
		liftNameView.setText("");
		RoutingAPI.getDummyRoutePartClassName().equals(className);
	}

	/**
	 * Synchronized on this, like actionStartStop, so the route cannot be swapped while progress is
	 * read. Progress comes from the user position plus height. Unless forced, it stops when the
	 * part index is unchanged or no icon width is measured yet. The current part goes into the
	 * "from" views, and the next part whose class is not the dummy class goes into the "to" views.
	 * Example: parts [lift, dummy, slope] at index 0 give slope as next.
	 */
	private void updateProgress(boolean force) {
		synchronized (this) {
			if (combinedRoutePartArray != null) {

				GeodCoordDouble userPos = navigationAPI.getUserPosition();
				if (userPos.isValid()) {

					Log.e(TAG, "userPos: " + Double.toString(userPos.getLat()) + ":" + Double.toString(userPos.getLon()));

					// get current combined Route Part, where userpos is on the route
					RoutingAPI.RouteProgress routeProgress = routingAPI.computeRouteProgress(combinedRoutePartArray, new GeodCoordHDouble(userPos, navigationAPI.getUserPositionHeight()));
					if (!force && (routeProgress.getCurrentRoutePartIndex() == lastCombinedRoutePartIndex || measuredImageWidth <= 0)) return;
					lastCombinedRoutePartIndex = routeProgress.getCurrentRoutePartIndex();

					// An index at or past the end only updates lastCombinedRoutePartIndex and
					// leaves the views as they were.
					if (lastCombinedRoutePartIndex < combinedRoutePartArray.size()) {
						// draw from
						CombinedRoutePart part = combinedRoutePartArray.get((int) lastCombinedRoutePartIndex);
						updateRoutePartDisplay(part, fromPoint, fromPointFill, liftNameFrom, circleNumberFrom);

						// find routing part for "next stop"
						CombinedRoutePart nextPart = null;
						String nextClassName;
						for (long index = lastCombinedRoutePartIndex + 1; index < combinedRoutePartArray.size(); index++) {
							part = combinedRoutePartArray.get((int) index);
							nextClassName = part.getShapeClass();
							if (!RoutingAPI.getDummyRoutePartClassName().equals(nextClassName)) {
								nextPart = part;
								break;
							}
						}

						// With no later non-dummy part, the arrow and the "to" group are hidden.
						if (nextPart == null) {
							arrow.setVisibility(View.INVISIBLE);
							progressGroupTo.setVisibility(View.INVISIBLE);
						} else {
							arrow.setVisibility(View.VISIBLE);
							progressGroupTo.setVisibility(View.VISIBLE);
							updateRoutePartDisplay(nextPart, toPoint, toPointFill, liftNameTo, circleNumberTo);
						}
					}
				}
			}
		}
	}

	public void showTutorial() {
		// updateUI then hides the result list and chooser, because the tutorial is visible.
		groupTutorial.setVisibility(View.VISIBLE);
		updateUI();
	}

	private void dismissTutorial() {
		groupTutorial.setVisibility(View.GONE);
		updateUI();
	}

	@Override
	public void setShowPicker(boolean show) {
		showPicker = show;
		selectionTable.setVisibility(showPicker && Config.DSS ? VISIBLE : GONE);
		boolean showRouting = !showPicker && combinedRoutePartArray != null && combinedRoutePartArray.size() > 0;
		routingTable.setVisibility(showRouting ? VISIBLE : GONE);
		if (showRouting) {
			ScarpedApp.getInstance().registerLocationListener(this);
			updateProgress();
		} else {
			ScarpedApp.getInstance().unregisterLocationListener(this);
		}

		if (showPicker) {
			if (mAttachedToWindow) {
				scarpedApp.registerTapListener(this);
			}

			if (!isRoutingActive())
				showTutorial();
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
	 * Stopping stays possible while a route exists. Starting needs both a start and a destination
	 * point.
	 */
	private void enableDisableRoutingButtonAndUpdateTargets() {
		if(isRoutingActive()) {
			// stopping an active route is always allowed
			routingStartButton.setEnabled(true);
		} else {
			// routing can only be started when start and destination are given
			routingStartButton.setEnabled(routingPointStart != null && routingPointEnd != null);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mAttachedToWindow = true;
		setShowPicker(showPicker);
		onUserPositionsUpdate();
	}

	@Override
	public boolean isRoutingActive() {
		return combinedRoutePartArray != null;
	}

	@Override
	public boolean shouldShowActionBar() {
		return listMode || !isRoutingActive();
	}

	/**
	 * Precondition: routing must be active, because the size of the static route is read directly.
	 * It builds a new array of that size and adds each part in order.
	 */
	static public CombinedRoutePartArray getRoute() {
		CombinedRoutePartArray dstRoute = new CombinedRoutePartArray(combinedRoutePartArray.size());
		for (int i = 0; i < combinedRoutePartArray.size(); i++)
			dstRoute.add(combinedRoutePartArray.get(i));
		return dstRoute;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mAttachedToWindow = false;

		ScarpedApp.getInstance().unregisterLocationListener(this);
		ScarpedApp.getInstance().unregisterUserPositionsUpdateListener(this);
		scarpedApp.unregisterTapListener(this);
		lastCombinedRoutePartIndex = -1;
	}

	@Override
	public void onTap(float x, float y) {
	}

	@Override
	public void onTap(int x, int y) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onLocationChanged(Location location) {
		updateProgress();
	}

	@Override
	public void onLongTap(float x, float y) {
		final GeodCoordDouble gcd = new GeodCoordDouble(x, y);
		View dialogView = RMLayoutInflater.from(getContext()).inflate(R.layout.ds_routing_dialog_longtap, null);
		Builder builder = new Builder(getContext());
		builder.setView(dialogView);
		// The dialog is shown first so the button listeners can capture it and dismiss it after
		// applying a choice.
		final AlertDialog dialog = builder.show();

		Button bt;
		bt = (Button) dialogView.findViewById(R.id.btn_pointStart);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateSpinnerToChosenFreely(RoutingPointType.Start, gcd);
				dialog.dismiss();
			}
		});

		bt = (Button) dialogView.findViewById(R.id.btn_pointIntermediate);
		bt.setVisibility(GONE);

		bt = (Button) dialogView.findViewById(R.id.btn_pointEnd);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				updateSpinnerToChosenFreely(RoutingPointType.End, gcd);
				dialog.dismiss();
			}
		});

		bt = (Button) dialogView.findViewById(R.id.btn_pointDiscard);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onLongTap(int x, int y) {
	}

	@Override
	public void onUserPositionsUpdate() {
		ScarpedApp.getInstance().registerUserPositionsUpdateListener(this);

		GeodCoordDouble userPos = navigationAPI.getUserPosition();

		if(!isRoutingActive() && !(spinnerTypeStart.get() == RoutingSpinnerAdapter.SpinnerItemType.UserPos || spinnerTypeEnd.get() == RoutingSpinnerAdapter.SpinnerItemType.UserPos)) {
			ScarpedApp.getInstance().unregisterUserPositionsUpdateListener(this);
		} else {
			if(userPos.isValid()) {
				if (spinnerTypeStart.get() == RoutingSpinnerAdapter.SpinnerItemType.UserPos) setRoutingPoint(RoutingPointType.Start, userPos);
				if (spinnerTypeEnd.get() == RoutingSpinnerAdapter.SpinnerItemType.UserPos) setRoutingPoint(RoutingPointType.End, userPos);
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(visibility == View.VISIBLE) {
			setRoutingPoint(RoutingPointType.Start, routingPointStart);
			setRoutingPoint(RoutingPointType.Intermediate, routingPointIntermediate);
			setRoutingPoint(RoutingPointType.End, routingPointEnd);
		} else {
			scarpedApp.removeShape(100);
			scarpedApp.removeShape(102);
			scarpedApp.removeShape(101);

			RMTopoManager topoManager = RMTopoManager.Companion.getInstance();
			topoManager.removeSymbol(RoutingPointType.Start.name());
			topoManager.removeSymbol(RoutingPointType.Intermediate.name());
			topoManager.removeSymbol(RoutingPointType.End.name());
		}
	}

	/**
	 * Toggles routing under the same lock as updateProgress. An active route is cleared. Otherwise
	 * a route is computed between start and destination with an empty intermediate list. An empty
	 * result shows a toast and is discarded, and a non-empty one has its shape ids collected. The
	 * started flag and shape ids are saved, an active route is displayed, and the progress index
	 * and button are reset.
	 */
	public void actionStartStop(View v) {
		synchronized(this) {
			ArrayList<BigInteger> routingshapeids = new ArrayList<>();

			if(combinedRoutePartArray != null) {

				// stop routing:
				setRoute(null);

			}else {

				if(routingPointStart != null && routingPointEnd != null) {
					// compute route:
					RoutingPointArray intermediate_points = new RoutingPointArray();

					// setRoute stores the result before its size is checked, so a failed attempt
					// passes through an empty active route before being cleared.
					setRoute(routingAPI.computeCombinedRouteParts(routingPointStart, routingPointEnd, difficulty, intermediate_points));
					if(combinedRoutePartArray.size() == 0) {
						Toast.makeText(getContext(), R.string.NoRouteFound, Toast.LENGTH_SHORT).show();
						setRoute(null);
					} else {
						for(int i=0; i<combinedRoutePartArray.size(); i++){
							CombinedRoutePart part = combinedRoutePartArray.get(i);
							for(int j=0; j<part.getShapes().size(); j++){
								routingshapeids.add(part.getShapes().get(j));
							}
						}
					}

				}else{
					Toast.makeText(getContext(), "Start/Destination selection(s) not correct", Toast.LENGTH_SHORT).show();
				}

			}

			// prefs for routing on/off:
			prefs.edit().putBoolean("ROUTING_STARTED", combinedRoutePartArray != null).apply();

			// Stopping or a failed attempt stores an empty id list.
			ScarpedApp.setRoutingShapeIDs(routingshapeids);
			if(isRoutingActive()) {
				// A user click, where displayDelayed is false, forces routing mode. The restore
				// path passes false, so the mode comes from the foreground activity's intent.
				displayRouting(!displayDelayed);
			}

			lastCombinedRoutePartIndex = -1;
			enableDisableRoutingButtonAndUpdateTargets();
		}
	}

	/**
	 * Wires one endpoint's text field, point list and buttons. The field shows the chooser group
	 * while focused, and typing filters routing points by name. A list tap sets the point, and the
	 * two buttons clear the label or switch to the user position. currentText keeps the label
	 * restored on blur.
	 */
	private void setupRoutingPointChoosers(final RoutingPointType choosingPointType,
										   final EditText spinner, final ListView listChoosePoint, final ViewGroup grpChooser, final ViewGroup grpOwnPositionButton, final ViewGroup grpChooseOnMapButton, final String[] currentText) {
		// the filtered list is shared by both choosers
		routingPointIdsFiltered.clear();
		for (int i = 0; i <routingPointIds.size(); i++) {
			routingPointIdsFiltered.add(routingPointIds.get(i));
		}
		RoutingPointsAdapter routingPointsAdapter = new RoutingPointsAdapter(getContext(), routingPointIdsFiltered,R.layout.rm_routing_points_adapter);
		listChoosePoint.setAdapter(routingPointsAdapter);

		spinner.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Utils.setVisibilityWithNullCheck(grpChooser, hasFocus ? VISIBLE : GONE);
				if (hasFocus){
					// Clearing the text fires afterTextChanged with "", which is contained in
					// every name, so the full list shows.
					if (v instanceof EditText)
						((EditText) v).setText("");
				}
				else{
					// Restoring the saved label also fires afterTextChanged, which filters the
					// shared list by that label.
					if (v instanceof EditText){
						((EditText) v).setText(currentText[0]);
					}
				}
			}
		});

		spinner.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Case-insensitive substring match of each name against the typed text, rebuilding
				// routingPointIdsFiltered from routingPointIds.
				routingPointIdsFiltered.clear();
				for(int i=0; i<routingPointIds.size(); i++){
					BigInteger id = routingPointIds.get(i);
					ShapeObject object = shapeDatabaseAPI.getShapeObject(id);
					if(object.getName().toLowerCase().contains(s.toString().toLowerCase())){
						routingPointIdsFiltered.add(id);
					}
					RoutingPointsAdapter pointsAdapter= new RoutingPointsAdapter(getContext(), routingPointIdsFiltered, R.layout.rm_routing_points_adapter);
					listChoosePoint.setAdapter(pointsAdapter);
				}
			}
		});

		listChoosePoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes routingPointIdsFiltered, so it matches the visible row only
				// while that list is unchanged since the adapter was built.
				updateSpinnerToShape(choosingPointType, routingPointIdsFiltered.get(position));
				// Losing focus hides the chooser and restores the label just saved by
				// updateSpinnerToShape.
				spinner.clearFocus();
			}
		});

		grpChooseOnMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears the label and its saved copy, so the blur below keeps the field empty.
				// The point itself is not changed here.
				spinner.setText("");
				currentText[0] = spinner.getText().toString();
				spinner.clearFocus();
			}
		});

		grpOwnPositionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Switches this endpoint to the user position, then blurs to restore the label
				// just saved.
				updateSpinnerToCurrentPos(choosingPointType);
				spinner.clearFocus();
			}
		});
	}
}
