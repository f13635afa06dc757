/*
 * Runs the topographic map screen: it wires the map manager, overlays, a category tab bar, the
 * balloon info window and the search and routing helpers around a map view, and answers the map,
 * track, shape-layer, routing and connection callbacks. `initialize` builds the layout once,
 * fetches the API handles and creates a hidden ALL tab plus one tab per non-empty region category.
 * Each `onResume` reads the intent extras to switch modes (region selection, routing overlay,
 * grid, MetGis layers, shapes) and registers listeners. It then rebuilds the rendered track set,
 * restores the cached camera and applies any pending fly-to. `onPause` undoes those registrations
 * and caches the camera again, so the two must stay paired; `mTracksToRender`, `currentTab` and
 * the static offline-dialog flags are the state shared across these paths.
 */
package de.jalmetix.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.jalmetix.interfaces.IConnectionChangeListener;
import de.jalmetix.interfaces.IMapEventsCallback;
import de.jalmetix.interfaces.IPOISearchCallback;
import de.jalmetix.interfaces.IRoutingCallback;
import de.jalmetix.interfaces.IShapeLayerStateCallback;
import de.jalmetix.interfaces.IShapeSearchActivity;
import de.jalmetix.interfaces.ITakeScreenshot;
import de.jalmetix.interfaces.ITopoMapViewForTopoMapOverlay;
import de.jalmetix.interfaces.ITrackChangeCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeoProcessingAPI;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.GeodCoordHArray;
import de.jalmetix.scarpedAPI.MLTIDArray;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ScarpedRendererAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.UIntArray;
import de.jalmetix.scarpedAPI.Vector4f;
import de.jalmetix.scarpedAPI.scarpedAPI;
import de.jalmetix.tracker.RMTrackingService;
import de.jalmetix.utils.AddRemoveMarkersRunnable;
import android.app.AlertDialog;
import de.jalmetix.utils.BalloonOverlayView;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.DialogTopoCoverageDownload;
import de.jalmetix.utils.MetGisWebSourceTileLayer;
import de.jalmetix.utils.NoOpFragment;
import de.jalmetix.utils.POISearcher;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.RMTopoDownloadsManager;
import de.jalmetix.utils.RMTopoGridOverlayManager;
import de.jalmetix.utils.RMTopoLayerListAdapter;
import de.jalmetix.utils.RMTopoManager;
import de.jalmetix.utils.RMTopoTilesManager;
import de.jalmetix.utils.RoutingOverlayHelper;
import de.jalmetix.utils.RoutingOverlayManager;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeSearcher;
import de.jalmetix.utils.TaskCompletionDelegate;
import de.jalmetix.utils.TopoMapOverlay;
import de.jalmetix.utils.TopoMapRouting;
import de.jalmetix.utils.TrackSample;
import de.jalmetix.utils.UserPositionsUpdateListener;
import de.jalmetix.utils.Utils;
import de.jalmetix.utils.XLContentUtils;
import de.jalmetix.views.GraphHopperRoutingOverlay;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RMTopoMap extends RMGenericMapActivity implements ITopoMapViewForTopoMapOverlay, TabHost.OnTabChangeListener,
                                                UserPositionsUpdateListener, ITrackChangeCallback, XLContentUtils.ISyncTracksProgressCallback,
                                                IMapEventsCallback, DialogTopoCoverageDownload.IDownloadTopoCoverageDialogListener, IPOISearchCallback,
                                                IShapeSearchActivity, IShapeLayerStateCallback, IRoutingCallback,
                                                ITakeScreenshot, IConnectionChangeListener {

    /**
     * Shared map manager singleton that does the actual drawing, camera and layer work; nearly
     * every method here delegates to it, so it must be set in initialize before any lifecycle or
     * callback method runs.
     */
    protected RMTopoManager mTopoManager;

    private RMTopoDownloadsManager rmTopoDownloadsManager;

    /**
     * Track ids that should currently be drawn; rebuilt from scratch by updateTracksToRenderSet
     * and queried by updateTrackRendering and updateTrackImagesRendering to decide visibility, so
     * a stale set shows or hides the wrong tracks.
     */
    HashSet<Integer> mTracksToRender = new HashSet<>();

    protected static final String TAG = "OSM";

    private transient AddRemoveMarkersRunnable addRemoveMarkersRunnable;

    ScarpedApp scarpedApp;
    ScarpedApplication scarpedApplication;
    DynamicRegionsAPI dynamicRegionsAPI;
    TrackManagerAPI trackManagerAPI;
    private ShapeDatabaseAPI shapeDatabaseAPI;
    ShapeLayerAPI shapeLayersAPI;
    GeoProcessingAPI geoProcessingAPI;
    ScarpedRendererAPI scarpedRendererAPI;

    private GraphHopperRoutingOverlay graphHopperRoutingOverlay;
    private RoutingOverlayManager routingOverlayManager;

    /**
     * Mode flags read from the intent on every onResume; onClickLocation and
     * updateToolbarVisibility branch on them between resumes.
     */
    private boolean showRegionSelection;
    private boolean showRegionSelectionBounds;
    private boolean showRoutingOverlay;

    private Intent trackIntent = null;

    private FragmentTabHost tabHost;
	private TabWidget tabs;
	private TopoMapOverlay overlay;
	private TopoMapRouting routing;
	private View mVTrackStats;
	private View mBtnTakeScreenshot;

	private BalloonOverlayView balloonOverlay;
	
	// currently visible tab
	String currentTab;
	float lastZoom;
	public final float MinMarkerZoom = 14;
	/**
	 * True only while onResume has switched to a category different from currentTab and still owes
	 * an updateCategory call; onTabChanged clears it after updating.
	 */
	private boolean mUpdateCurrentTab;
	
	// map between category and corresponding tab
	HashMap<String,Integer> category2TabIndex = new HashMap<>();
	private ViewGroup mGrpShapeLayers;

	private Button mCompassOverlay;
	private TextView mTextViewTitle;

	/**
	 * Shape overlay mode, fixed from the intent in initialize; when it is false,
	 * currentActiveRegion and selectedShapeIds are not kept up to date.
	 */
	private boolean showShapesOverlay;
	/**
	 * Active region and shape selection as of the last resume, compared in onResume to detect
	 * changes made while this screen was paused.
	 */
	private long currentActiveRegion;
	private List<BigInteger> selectedShapeIds;

	@Override
	public void selectMetGisLayer(MetGisWebSourceTileLayer.LayerType type, int index) {
		mTopoManager.selectMetGisLayer(type, index);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The routing views are null-checked because the layout may not contain them; the main
		// overlay is expected to exist.
		super.onSaveInstanceState(outState);
		overlay.onSaveInstanceState(outState);
		if(routing != null) {
			routing.onSaveInstanceState(outState);
		}
		if(graphHopperRoutingOverlay != null) {
			graphHopperRoutingOverlay.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate runs, so the base class already sees rotation allowed while
		// it creates the activity.
		forceAllowRotation = true;

		super.onCreate(savedInstanceState);
	}
	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		// The API handles are fetched before the layout is built because the overlays initialized
		// below call back into this activity and may use them.
		mTopoManager = RMTopoManager.Companion.getInstance();
		
		mActionItemViewRes = R.layout.tabwidget_tab_icon_map;

		this.scarpedApp = ScarpedApp.getInstance();
		scarpedApplication = scarpedApp.getScarpedApp();
		dynamicRegionsAPI = scarpedApplication.getDynamicRegionsAPI();
		trackManagerAPI = scarpedApplication.getTrackManagerAPI();
        shapeDatabaseAPI = scarpedApplication.getShapeDatabaseAPI();
		shapeLayersAPI = scarpedApplication.getShapeLayerAPI();
		geoProcessingAPI = scarpedApplication.getGeoProcessingAPI();
		scarpedRendererAPI = scarpedApplication.getScarpedRendererAPI();
		mTopoManager.updateTileSource(false);
		RMTopoTilesManager.INSTANCE.setScarpedApplication(scarpedApplication);		
		
		View contentFrame = findViewById(R.id.background_content_frame);
		RMLayoutInflater inflater = RMLayoutInflater.from(this);
		// A RelativeLayout background frame receives the map layout as a child; any other layout
		// replaces the whole content view.
		if (contentFrame instanceof RelativeLayout) {
			View layout = inflater.inflate(R.layout.rm_topo_map, null);
			((ViewGroup)contentFrame).addView(layout);
		} else {
			setContentView(R.layout.rm_topo_map);
		}

		mGrpShapeLayers = findViewById(R.id.grpShapeLayers);
		initViews();
		
		// The map view is initialized after initViews, and before the overlay is wired to the
		// manager, so setOverlay attaches to an existing map.
		mTopoManager.InitializeMapview(savedInstanceState, ScarpedApp.getInstance());

		mCompassOverlay = findViewById(R.id.compass_overlay);
		mTextViewTitle = findViewById(R.id.TextViewTitle);

        // Taken once per activity instance from the intent; onResume later uses the stored value
        // and does not read this extra again.
        showShapesOverlay = getIntent().getBooleanExtra(PreferenceKeys.TopoMapShapesOverlay.key, PreferenceKeys.TopoMapShapesOverlay.defaultValue);
        if (showShapesOverlay) {
            // Snapshot of the active region and selected shapes, so that the first onResume can
            // tell whether they have changed.
            currentActiveRegion = dynamicRegionsAPI.getActiveRegion();
            selectedShapeIds = new ArrayList<>(ScarpedApp.getSelectedShapeIDs());
        }

		overlay = findViewById(R.id.topo_map_overlay);
		if (overlay != null){
			overlay.setTopoMapView(this);
            // The overlay first gets its back-reference to this activity, then finishes its setup,
            // and only then is handed to the manager.
            overlay.remainingInitializations();
            mTopoManager.setOverlay(overlay);
		}

		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.setOnTabChangedListener(this);
		tabs = (TabWidget)findViewById(android.R.id.tabs);

		// Re-anchors the overlay on every layout pass of the tab strip, because the strip's bottom
		// edge (used by getTopAnchor) changes when tabs appear, disappear or wrap.
		tabs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				updateOverlayPosition();
			}
		});


		routing = findViewById(R.id.topo_map_routing);
		if (routing != null){
			routing.setTopoMapView(this);
			routing.remainingInitializations();
		}
		if (toolbar != null) {
			toolbar.setBackgroundColor(Color.argb(128, 0, 0, 0));
			toolbar.setNavigationIcon(null);
		}

		title = "";
		subtitle = "";

		// Region outlines must be parsed before the sorted category lists are read, since those
		// lists are built from the parsed regions.
		mTopoManager.parseRegionObjects(new File(this.scarpedApp.getPersistentsPath() + "outlines/"));
		HashMap<String, ? extends ArrayList<?>> tabCategories = Utils.getSortedRegionLists();
		int tabCounter = 0;

		// create and add tab that is not visible but is seen as active tab for all regions
		View v = new View(this);
		v.setVisibility(View.GONE);
		TabHost.TabSpec newDummyTab = tabHost.newTabSpec("ALL").setIndicator(v);
		tabHost.addTab(newDummyTab, NoOpFragment.class, null);
		category2TabIndex.put("ALL", tabCounter);
		tabCounter++;

		// iterate over map entries and populate tab host and category to index map
		Set<? extends Map.Entry<String, ? extends ArrayList<?>>> tabCategoriesSet = tabCategories.entrySet();
		for (Map.Entry<String, ? extends ArrayList<?>> entry : tabCategoriesSet) {
			// Categories with a null or empty region list get no tab, so indices stay consecutive;
			// the order follows the iteration order of the map returned by getSortedRegionLists.
			if (entry.getValue() != null && entry.getValue().size() > 0) {
				TabHost.TabSpec newTab = tabHost.newTabSpec(entry.getKey()).setIndicator(ScarpedApp.translateCategory(entry.getKey()));
				tabHost.addTab(newTab, NoOpFragment.class, null);
				category2TabIndex.put(entry.getKey(), tabCounter);
				tabCounter++;
			}
		}

		rmTopoDownloadsManager = RMTopoDownloadsManager.Companion.getInstance();
		ScarpedApp.getInstance();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		mCompassOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		if(routing != null) {
			routing.setShowRoutingLayer(false);
		}

		// MetGis layer states are restored only on re-creation; a fresh start keeps the overlay's
		// defaults.
		if(savedInstanceState != null) {
			overlay.setMetgisStates(savedInstanceState);
		}

		// Clears the routing markers flag so that the next addRoutingMarkersToMapview in onResume
		// adds them to this new map instead of assuming they are already present.
		RoutingOverlayHelper.INSTANCE.setMarkersAdded(false);

		// The balloon gets the screen size in pixels (for example 1080 x 1920) to position itself,
		// and starts invisible until a shape is tapped.
		balloonOverlay = new BalloonOverlayView(this, 0);
		balloonOverlay.setVisibility(View.INVISIBLE);
		balloonOverlay.setScreenDim(dm.widthPixels, dm.heightPixels);
		// The placeholder is looked up by its resource name at run time; the balloon is added as a
		// full-size child so its position can be set anywhere over the map.
		ViewGroup mapViewPlaceHolder = findViewById(getResources().getIdentifier("id/mapview_placeholder", null, getPackageName()));
		mapViewPlaceHolder.addView(balloonOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mVTrackStats = findViewById(R.id.vTrackingStats);

        mBtnTakeScreenshot = findViewById(R.id.btnTakeScreenshot);

    }

	private void updateOverlayPosition() {
		getTopAnchor();
	}
	@Override
	public void addMiddleMarkerWithUpdatedSize(double metersPerPixel) {
		// Meters per pixel are rounded to a whole number before formatting; for example, 12.6
		// becomes 13, and DisplayableSize then supplies the value and unit placed after the
		// translated "ca" prefix.
		BigInteger meterPerPixelBI = new BigInteger(Long.toString(Math.round(metersPerPixel)));

		String label;
		final CommonUtils.DisplayableSize displayableSize = new CommonUtils.DisplayableSize(meterPerPixelBI);
		label = CommonUtils.translateString("ca") + " " + Integer.toString(displayableSize.value) + " " + displayableSize.unit;

		mTopoManager.addMiddleMarkerWithUpdatedSize(label);
	}


	/*
		methods for implementation of interface IShapeSearchActivity
	*/
	@Override
	public int getColorForShape(BigInteger shapeId, Boolean alwaysHighlightedColor) {
		// A shape is drawn in its highlight color when the caller forces it or when it is in the
		// app-wide selection; otherwise its plain color is used.
		Vector4f color;
		if(alwaysHighlightedColor) {
			color = shapeDatabaseAPI.getShapeHighlightColor(shapeId);
		}
		else if(ScarpedApp.getSelectedShapeIDs().contains(shapeId)) {
			color = shapeDatabaseAPI.getShapeHighlightColor(shapeId);
		}
		else {
			color = shapeDatabaseAPI.getShapeColor(shapeId);
		}
		// Vector components are scaled by 255 and truncated, with w taken as alpha and x, y, z as
		// red, green and blue; for example, (0.5, 0, 1, 1) gives argb(255, 127, 0, 255).
		return Color.argb((int) (color.getW() * 255), (int) (color.getX() * 255), (int) (color.getY() * 255), (int) (color.getZ() * 255));
	}

	@Override
	protected void adjustActionBar() {
		super.adjustActionBar();
		if (toolbar != null) {
			toolbar.setNavigationIcon(null);
		}

		updateToolbarVisibility();
	}

	@Override
	public Intent getIntentForShape(BigInteger shapeId) {
		Intent intent;
        ShapeObject shapeObject = shapeDatabaseAPI.getShapeObject(shapeId);
		if(ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI().getClass(shapeId).equals("webcam")) {				
			intent = new Intent(this, RMWebView.class);
			intent.putExtra("ACTIVITY_TITLE", shapeObject.getName());
			intent.putExtra("URL", shapeObject.getAttributeValue("quelle"));
		}
		else if(shapeObject.hasAttribute("html_info") && !shapeObject.getAttributeValue("html_info").equals("")) {
			intent = new Intent(this, RMWebView.class);
			intent.putExtra("SHAPE_ID", shapeObject.getID());
			intent.putExtra("ACTIVITY_TITLE", CommonUtils.translateString("ActivityTours"));
			intent.putExtra("HAS_BUTTON", true);
			intent.putExtra("URL", shapeObject.getAttributeValue("html_info"));		
		}
		else if(shapeObject.hasAttribute("link") && !shapeObject.getAttributeValue("link").equals("")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shapeObject.getAttributeValue("link")));		
		}
		else {
			intent = null;
		}
		return intent;
	}

	public void startManageDownloadsActivity() {
		QuickLinkFactory.startActivity(this, QuickLinkFactory.IntentActionCoverages);
	}

	private void updateTracksToRenderSet() {
		// Collects ids from the own, GPX and MLT rendering settings, the explicit render list, a
		// pending fly-to track and the track being recorded; the HashSet drops duplicates, so own
		// [3, 5] plus explicit [5] gives {3, 5}.
		List<Integer> tracksToRenderList = new ArrayList<>();
		tracksToRenderList.addAll(ScarpedApp.setOwnTracksRendering(ScarpedApp.getOwnTracksRendering()));
		tracksToRenderList.addAll(ScarpedApp.setGPXTracksRendering(ScarpedApp.getGPXTracksRendering()));
		tracksToRenderList.addAll(ScarpedApp.setMLTTracksRendering(ScarpedApp.getMLTTracksRendering()));
		tracksToRenderList.addAll(ScarpedApp.getTracksToRender());

		// A pending fly-to track is included so it is visible when the camera arrives, even when
		// no rendering setting selects it.
		int flyToTrackId = getFlyToTrackId();
		if(flyToTrackId != TrackManagerAPI.getInvalidTrackId()) {
			tracksToRenderList.add(flyToTrackId);
		}
		mTracksToRender = new HashSet<>(tracksToRenderList.size());
		mTracksToRender.addAll(tracksToRenderList);

		if(RMTrackingService.getCurrentTrackingTrackId() != TrackManagerAPI.getInvalidTrackId()) {
			mTracksToRender.add(RMTrackingService.getCurrentTrackingTrackId());
		}
	}

	/**
	 * Every track is hidden first, so tracks that dropped out of the set disappear; the loop then
	 * redraws the set without forcing, and image features are uploaded once after the loop rather
	 * than once per track.
	 */
	private void updateTracksRendering() {
		updateTracksToRenderSet();

		mTopoManager.hideAllTracks();

		for(int trackId : mTracksToRender) {
			updateTrackRendering(trackId, false);
		}
		mTopoManager.uploadTrackImageFeaturesToMapView();
	}

	/**
	 * When track images are switched off, all images are cleared instead of being updated track by
	 * track.
	 */
	private void updateTracksImagesRendering() {
		if (trackManagerAPI.getRenderingTrackImages()) {
			for(int trackId : mTracksToRender) {
				updateTrackImagesRendering(trackId, false);
			}
			mTopoManager.uploadTrackImageFeaturesToMapView();
		}
		else
			mTopoManager.clearTracksImages();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		mTopoManager.onTopoMapStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		RMTopoManager.Companion.setMapEventsListener(this);

        // Modes are read from the intent on every resume, so a new intent delivered to this
        // activity can switch routing or region selection without re-creating it.
        showRoutingOverlay = getIntent().getBooleanExtra("TOPOMAP_ROUTING_OVERLAY", false);
		mTopoManager.setShowRoutingOverlay(showRoutingOverlay);

		showRegionSelection = getIntent().getBooleanExtra("SHOW_REGION_SELECTION_OVERLAY", false);
		showRegionSelectionBounds = getIntent().getBooleanExtra("SHOW_REGION_SELECTION_BOUNDS", false);
		mTopoManager.setShowRegionSelection(showRegionSelection);
		mTopoManager.setShowBound(showRegionSelectionBounds);

		mTopoManager.setFlightZoneSelection(getIntent().getBooleanExtra(PreferenceKeys.FlightZoneSelection.key, PreferenceKeys.FlightZoneSelection.defaultValue));

		boolean isGridMode = getIntent().getBooleanExtra("TOPOMAP_TILES_GRID_MODE", false);
		RMTopoGridOverlayManager.Companion.getInstance().setEnableGridOverlay(isGridMode);
		
		mTopoManager.onTopoMapResume(this);

		// The registrations in this block are undone in onPause, so the activity gets no position,
		// sync, track or connection callbacks while paused.
		ScarpedApp.getInstance().registerUserPositionsUpdateListener(this);
		XLContentUtils.registerSyncTrackProgressListener(this);

		subtitle = "";
		getIntent().putExtra("ACTIVITY_TITLE", subtitle);

		this.scarpedApp.registerTrackChangeListener(this);
		RMTrackingService.enableRenderingOfCurrentlyRecordingTrack();
		// Track rendering is rebuilt after the track-change listener is registered, so no change
		// can fall between the rebuild and the start of listening.
		updateTracksRendering();

		ScarpedApp.registerConnectionChangeListener(this);
		// The offline dialog is shown at most once until a connection is seen again; the static
		// flag keeps that across activity instances.
		if (scarpedApp.isConnectionEstablished(true)) {
			// reset flag for showing offline dialog
			mDidShowOfflineDialog = false;
		} else if (!mDidShowOfflineDialog) {
			// show offline dialog
			showOfflineDialog();
			mDidShowOfflineDialog = true;
		}

		// The cached camera is restored first and a pending fly-to then overrides it; swapping the
		// two calls would lose fly-to targets.
		restoreMapStateFromPrefs();
		performFlyTo();

		// Flyto has been done, remove ShapeId
		getIntent().removeExtra("SHAPE_ID");

		if(isGridMode) {
			RMTopoGridOverlayManager.Companion.getInstance().setMapPositionToGrid();
		}

		mTopoManager.showShapes(showShapesOverlay);
		if(showShapesOverlay) {
			// A region switch while paused invalidates the drawn shape overlays, so they are
			// removed before recoloring.
			if(currentActiveRegion != dynamicRegionsAPI.getActiveRegion()) {
				mTopoManager.removeShapeOverlays();
			}
			currentActiveRegion = dynamicRegionsAPI.getActiveRegion();

			if(selectedShapeIds == null) {
				selectedShapeIds = new ArrayList<>(ScarpedApp.getSelectedShapeIDs());
			}
			// Shapes selected before, but not any more, are recolored first so they drop back to
			// their plain color; then the current selection is painted highlighted. For example,
			// before [A, B] and now [B, C], A and B are recolored, then B and C.
			if(!selectedShapeIds.equals(ScarpedApp.getSelectedShapeIDs())) {
				updateColorsForShapeIds(selectedShapeIds);
			}
			updateColorsForShapeIds(ScarpedApp.getSelectedShapeIDs());

			// update stored state of selected shapes
			selectedShapeIds = new ArrayList<>(ScarpedApp.getSelectedShapeIDs());
		}

		// Outside region selection no category applies, and the minimum zoom goes back to 0 so the
		// user can zoom fully out.
		if (!showRegionSelection) {
			currentTab = null;
			mTopoManager.setMapMinZoomLevel(0);
		} else {
			if(getIntent().hasExtra("CURRENT_CATEGORY")) {
				String category = getIntent().getStringExtra("CURRENT_CATEGORY");
				Integer index = category2TabIndex.get(category);

				mUpdateCurrentTab = false;
				if(!category.equals(currentTab)) {
					mUpdateCurrentTab = true;
				}
				currentTab = category;
				// A known category selects its tab and shows the overview camera; an unknown one
				// falls back to index 1 (the first tab after the hidden ALL) when the host has
				// more than one child, else to 0, else currentTab is cleared.
				if (index != null) {
					tabHost.setCurrentTab(index);
					mTopoManager.setCameraToOverview();
				} else {
					if (tabHost.getChildCount() > 1)
						tabHost.setCurrentTab(1);
					else if (tabHost.getChildCount() > 0)
						tabHost.setCurrentTab(0);
					else
						currentTab = null;
				}
				if(mUpdateCurrentTab) {
					mTopoManager.updateCategory(currentTab);
				}
			}
		}

		// Tabs show only in region selection, with at least two real categories, and never while
		// ALL is current; for example, ALL plus only "ski" gives a size of 2, so the strip stays
		// hidden.
		tabs.setVisibility(showRegionSelection && category2TabIndex.size() > 2 && !"ALL".equals(currentTab) ? View.VISIBLE : View.GONE);

		final boolean showMetgisLayer = getIntent().getBooleanExtra("TOPOMAP_METGIS_MODE", false);
		overlay.setShowMetgisLayer(showMetgisLayer);
		overlay.onResume(showMetgisLayer, showRoutingOverlay);

		if(null != routing) {
			routing.onResume(routing);
		}

		updateMLTPosLabels();

		// The routing overlay view is looked up once and kept for later resumes.
		if (graphHopperRoutingOverlay == null) {
			graphHopperRoutingOverlay = findViewById(R.id.topo_map_routing_overlay);
		}
		
		if (showRoutingOverlay) {
			if (graphHopperRoutingOverlay != null) {
				// check if starting dialog should be shown
				if (getIntent().getBooleanExtra("TOPOMAP_ROUTING_SHOW_INSTRUCTIONS_DIALOG", false) &&
				RoutingOverlayHelper.INSTANCE.getRoutingBbRect() == null) {
					graphHopperRoutingOverlay.showStartingDialog(this);
					getIntent().removeExtra("TOPOMAP_ROUTING_SHOW_INSTRUCTIONS_DIALOG");
				}
				// Setup runs only when the overlay goes from hidden to visible, so a resume while
				// it is already shown keeps its current state.
				if (graphHopperRoutingOverlay.getVisibility() != View.VISIBLE) {
					graphHopperRoutingOverlay.setVisibility(View.VISIBLE);
					graphHopperRoutingOverlay.remainingInitializations();
					graphHopperRoutingOverlay.setViewsToInitialState();
				}
			}
			RoutingOverlayManager.getInstance().setGraphHopperRoutingOverlay(graphHopperRoutingOverlay);
			if (routingOverlayManager == null) {
				routingOverlayManager = RoutingOverlayManager.getInstance();
			}
			mTopoManager.closeAllToolTipsOnMapView();
			overlay.setZoomLevelTextVisibility(false);
			RoutingOverlayHelper.INSTANCE.addRoutingMarkersToMapview();
			RoutingOverlayHelper.INSTANCE.paintPathOverlay(mTopoManager.getSelectedColorization());

			// The zoom to an existing route's bounding box is delayed by 1000 ms, presumably so
			// the map has settled after the markers and path were painted.
			if (RoutingOverlayHelper.INSTANCE.getRoutingBbRect() != null) {
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mTopoManager.zoomToBoundingBox(RoutingOverlayHelper.INSTANCE.getRoutingBbRect(), true, true, true);
					}
				}, 1000);
			}
			mTopoManager.setMapEventsForRoutingOverlay();
		} else {
			if (graphHopperRoutingOverlay != null) {
				graphHopperRoutingOverlay.setVisibility(View.GONE);
			}
			overlay.setZoomLevelTextVisibility(true);
			RoutingOverlayHelper.INSTANCE.removePathOverlays();
			RoutingOverlayHelper.INSTANCE.removeRoutingMarkersFromMapview();
		}
		if (showRegionSelection || showRoutingOverlay) {
			mTopoManager.checkTrackingToBeEnabled();
		}
		mTopoManager.invalidateMapView();

		// show region selection hint once, only if region selection with bounds is active
		if (showRegionSelection && showRegionSelectionBounds && !getIntent().hasExtra("DONT_SHOW_REGION_SELECTION_TUTORIAL_DIALOG")) {
			CommonUtils.presentMessage(CommonUtils.translateString("activateTappedRegion"), false);
			getIntent().putExtra("DONT_SHOW_REGION_SELECTION_TUTORIAL_DIALOG", true);
		}

		if (mVTrackStats != null) {
			// The tracking stats view and button show only while a track is being recorded.
			mVTrackStats.setVisibility(RMTrackingService.getCurrentTrackingTrackId() == TrackManagerAPI.getInvalidTrackId() ? View.GONE : View.VISIBLE);
		}

		ImageView btnTrackStats = findViewById(R.id.btnTrackStats);
		if (btnTrackStats != null) {
			btnTrackStats.setVisibility(RMTrackingService.getCurrentTrackingTrackId()==TrackManagerAPI.getInvalidTrackId() ? View.GONE : View.VISIBLE);
		}


		scarpedApp.registerShapeLayerStateListener(this);
		RoutingOverlayHelper.INSTANCE.registerRoutingListener(this);

		if (mBtnTakeScreenshot != null) {
            // The screenshot button stays hidden unless the intent offers the screenshot option.
            Boolean showTakeScreenshotButton = getIntent().getBooleanExtra("TAKE_SCREENSHOT_OPTION", false);
			mBtnTakeScreenshot.setVisibility(!showTakeScreenshotButton ? View.GONE : View.VISIBLE);
		}
    }

	public void performFlyTo() {
		// Target precedence: an existing fly-to track first, then a SHAPE_ID extra, else the
		// fly-to info stored on the app (set by flyToShape and pickedPOI).
		int flyToTrackId = getFlyToTrackId();

		FlyToInformation fti = scarpedApp.getFlyToInfo();
		if ((flyToTrackId != TrackManagerAPI.getInvalidTrackId()) && trackManagerAPI.trackExists(flyToTrackId) ) {
			fti = trackManagerAPI.getFlyToInfo(flyToTrackId);
			if (fti.isValid()) {
				long trackSampleCount = trackManagerAPI.calculateSampleCount(flyToTrackId);
				if (trackSampleCount > 0) {
					float lat[] = new float[1];
					float lon[] = new float[1];
					float height[] = new float[1];
					// For MLT tracks the target is the last sample (index count − 1); for tracks
					// outside the own origin group it is the first sample (index 0); own tracks
					// keep the position from the track's fly-to info.
					if(trackManagerAPI.isMultiLiveTrackingTrack(flyToTrackId)) {
						trackManagerAPI.calculateLatLonHeightShort(flyToTrackId, trackSampleCount-1, lat, lon, height);
						fti.setTargetPosition(new GeodCoordFloat(lat[0], lon[0]));
						fti.setTargetHeight(height[0]);
					}
					else {
						if(!trackManagerAPI.getOriginGroup(flyToTrackId).equals(TrackManagerAPI.getOriginGroupOwn())) {
							trackManagerAPI.calculateLatLonHeightShort(flyToTrackId, 0, lat, lon, height);
							fti.setTargetPosition(new GeodCoordFloat(lat[0], lon[0]));
							fti.setTargetHeight(height[0]);
						}
					}
				}
			} else {
				// An invalid track fly-to shows an error toast; its target is still checked below
				// and is used only if its position is valid.
				CommonUtils.showStyledToast(this, CommonUtils.translateString("error_no_flyto_position_found"), Toast.LENGTH_LONG);
			}
		} else if (getIntent().hasExtra("SHAPE_ID")){
			BigInteger shapeID = (BigInteger)getIntent().getSerializableExtra("SHAPE_ID");
			fti = shapeDatabaseAPI.getFlyToInformation(shapeID);
		}

		// A valid target centers the map and zooms by distance; otherwise the explicit
		// FLYTO_POSITION extras apply, with a zoom of 10 when none is given. Both paths cache the
		// new camera.
		if(fti != null && fti.getTargetPosition().isValid()) {
			final Pair<Float, Float> targetPos = new Pair<>(fti.getTargetPosition().getLat(), fti.getTargetPosition().getLon());
			mTopoManager.setMapCenter(targetPos);
			mTopoManager.setMapInitialZoom(fti.getDistance());
			storeMapStateToPrefs();
		}
		else if(getIntent().hasExtra("FLYTO_POSITION") && getIntent().hasExtra("FLYTO_POSITION_ZOOM")) {
			Pair<Float, Float> targetPos = mTopoManager.getFlyToPosition(getIntent(), "FLYTO_POSITION");
			float distance = getIntent().getFloatExtra("FLYTO_POSITION_ZOOM", 10);

			mTopoManager.setMapCenter(targetPos);
			mTopoManager.setMapZoom(distance);
			storeMapStateToPrefs();
		}

		// Every fly-to source is consumed here, so a later onResume does not repeat the same
		// flight.
		scarpedApp.setFlyToInfo(null);
		getIntent().removeExtra("FLYTO_TRACK_ID");
		getIntent().removeExtra("FLYTO_POSITION");
		getIntent().removeExtra("FLYTO_POSITION_ZOOM");
	}



	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after super so that the explicit render list is cleared only once the screen is
		// being left; the next map starts with no explicit tracks.
		ScarpedApp.clearTracksToRender();
	}


	private void updateColorsForShapeIds(List<BigInteger> shapeIds) {
		for (BigInteger id : shapeIds) {
			// Passing false means each id gets its highlight or plain color from the current
			// app-wide selection.
			int color = getColorForShape(id, false);
			mTopoManager.updateColorForShapeId(id, color);
		}
	}

	/**
	 * Each point is copied into a new PointF, so changing the copy never changes the points in the
	 * original list.
	 */
	public static ArrayList<PointF> deepCopyList(ArrayList<PointF> original) {
		ArrayList<PointF> copy = new ArrayList<PointF>();
		Iterator<PointF> it = original.iterator();
		while (it.hasNext()) {
			PointF point = it.next();
			copy.add(new PointF(point.x, point.y));
		}
		return copy;
	}

	public void onButtonClick(View v) {
		RoutingOverlayManager.getInstance().onButtonClick(v);
	}

	@Override
	protected void onPause() {
		super.onPause();

		scarpedApp.unregisterUserPositionsUpdateListener(this);
		scarpedApp.unregisterTrackChangeListener(this);
		scarpedApp.unregisterShapeLayerStateListener(this);
		XLContentUtils.unregisterSyncTrackProgressListener(this);
		// MLT tracks are removed from the map on pause; onResume redraws tracks through
		// updateTracksRendering.
		mTopoManager.removeShapeOverlays();
		MLTIDArray mltTracks = trackManagerAPI.getMultiLiveTrackingTrackIds();
		for (int i = 0; i < mltTracks.size(); i++) {
			mTopoManager.removeTrack( mltTracks.get(i).getTrackId(), false );
		}

		mTopoManager.onTopoMapPause();

		ScarpedApp.storeTopoShapelayersEnabledState();

		overlay.onPause(overlay);
		routingOverlayManager = null;

		// The camera is cached before the map events listener is cleared; the next onResume
		// restores it in restoreMapStateFromPrefs.
		storeMapStateToPrefs();

		RMTopoManager.Companion.setMapEventsListener(null);
		RoutingOverlayManager.getInstance().setGraphHopperRoutingOverlay(null);
		RoutingOverlayHelper.INSTANCE.unregisterRoutingListener(this);

		mTopoManager.undrawRoute();
		ScarpedApp.unregisterConnectionChangeListener(this);
	}

    @Override
    protected void onStop() {
        super.onStop();
        mTopoManager.onTopoMapStop();
    }

    private void storeMapStateToPrefs() {
		// Nothing is written when the manager has no center, so an earlier valid cache is kept;
		// apply() writes asynchronously.
		String centerStr = mTopoManager.getCenterJson();
        if (centerStr != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("TOPO_MAP_POSITION_CACHE", centerStr);
            editor.putFloat("TOPO_MAP_ZOOM_LEVEL_CACHE", (float)mTopoManager.getCameraZoomLevel());
            editor.apply();
        }
	}
    
    private void restoreMapStateFromPrefs() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getContext());
		String centerStr = pref.getString("TOPO_MAP_POSITION_CACHE", "");
		// With no cached values, the manager receives the defaults, with a zoom level of 11.
		Float zoomLevel = pref.getFloat("TOPO_MAP_ZOOM_LEVEL_CACHE", 11);
		mTopoManager.restoreMapStateFromPrefs(centerStr, zoomLevel);
	}

	public int getTopAnchor() {
		// Multiplying by 0 or 1 gives the tab strip's bottom only when it is visible; when it is
		// 0, any visible menu item together with an existing overlay anchors to the overlay's
		// action bar placeholder instead. For example, visible tabs with bottom 120 give 120.
		final int bottom = tabs.getBottom() * (tabs.getVisibility() == View.VISIBLE? 1 : 0);
		return bottom != 0 || !isAnyMenuItemVisible() || overlay == null ? bottom : overlay.getActionBarPlaceholderBottom();
	}

	@Override
	public boolean getShapeLayersVisibility() {
		return showShapesOverlay;
	}

	@Override
	public void showShapeLayersSelectionDialog() {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.rm_shape_layers);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable( new ColorDrawable( getResources().getColor(R.color.background_dialog) ) );
		window.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

		View buttonClose = window.findViewById( R.id.ButtonClose );
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ListView list = (ListView) window.findViewById(R.id.list);
		// Each click toggles a layer in the adapter and then refreshes which shape path overlays
		// respond to clicks, so clicks follow the new layer set.
		final RMTopoLayerListAdapter adapter = new RMTopoLayerListAdapter(this, R.layout.centered_text_list_item);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.clickItem(position);
				mTopoManager.updateClickablePathOverlaysForShapes();
			}
		});

		dialog.show();
	}

    private void updateTrackRendering(int trackId, boolean forceUpdate) {
		// Visibility comes from membership in mTracksToRender, so that set must be current before
		// this is called.
		mTopoManager.updateTrackRendering(trackId, mTracksToRender.contains(trackId), forceUpdate);
	}

    private void updateTrackImagesRendering(int trackId, boolean forceUpdate) {
        mTopoManager.updateTrackImagesRendering(trackId, mTracksToRender.contains(trackId), forceUpdate);
    }

	@Override
	public void updateTileSource() {
		// A current tab decides the style alone ("ski" passes true); without one, true is passed
		// only when a valid active region has the style "winter".
		if(currentTab != null) {
			mTopoManager.updateTileSource("ski".equals(currentTab));
		}
		else {
			long activeRegion = dynamicRegionsAPI.getActiveRegion();
			if(activeRegion != DynamicRegionsAPI.getInvalidRegionIndex() && "winter".equals(dynamicRegionsAPI.getRegionStyle(activeRegion))) {
				mTopoManager.updateTileSource(true);
			}
			else {
				mTopoManager.updateTileSource(false);
			}
		}
	}

	@Override
	public void onFollowUserModeChanged() {
		// The menu icon is updated before the overlay is told, so both show the same follow-user
		// state.
		updateMenuItemUserPosNavigation();

		overlay.onNavigationModeChanged();
	}

	public boolean isRoutingRunning() {
		return RoutingOverlayHelper.INSTANCE.isRoutingRunning();
	}

	@Override
	public void anim_hideWpOptions() {
		RoutingOverlayManager.getInstance().anim_hideWpOptions();
	}

	@Override
	public void anim_showWpOptions() {
		RoutingOverlayManager.getInstance().anim_showWpOptions();
	}


	@Override
	public void initBalloonInfoWindowWithShape(ShapeObject shape, PointF point, Rect bounds) {
		if (balloonOverlay != null) {
			balloonOverlay.initWithShape(shape);
			// The balloon sits 2 dp right of and 25 dp above the tap point; if its current
			// rectangle does not fit inside the bounds, the map animates to the marker and the
			// balloon moves to the bounds center with the same offsets.
			float offsetXBalloon = CommonUtils.convertDpToPixel( 2 );
			float offsetYBalloon = CommonUtils.convertDpToPixel( 25 );
			Point point1 = new Point((int)(point.x + offsetXBalloon), (int)(point.y-offsetYBalloon));
			int[] balloonCoords = balloonOverlay.getCoords();
			if(!bounds.contains(balloonCoords[0], balloonCoords[1], balloonCoords[2], balloonCoords[3])) {
				mTopoManager.animateToSelectedShapeMarkerPosition();
				point1 = new Point((int)(bounds.centerX() + offsetXBalloon), (int)(bounds.centerY() - offsetYBalloon));
			}
			// update position
			balloonOverlay.updatePosition(point1);
			// make it visible after a short delay
			
			CommonUtils.runOnMainThread( new Runnable() {
				@Override
				public void run() {
					setBalloonInfoWindowVisibility( true );
				}
			} , 500);
		}
	}

	@Override
	public void setBalloonInfoWindowVisibility(boolean visibility) {
		balloonOverlay.setVisibility(visibility ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDidFinishLoadingStyle() {
    	// The MetGis flag is applied again after each style load, since the map style has just
    	// been loaded anew.
    	final boolean showMetgisLayer = getIntent().getBooleanExtra("TOPOMAP_METGIS_MODE", false);
		overlay.setShowMetgisLayer(showMetgisLayer);
	}

	@Override
	public void onTabChanged(String tabId) {
		currentTab = tabId;

		// Real categories are written to the intent so the next onResume restores the tab; ALL is
		// not stored, so an earlier real category survives.
		if (!currentTab.equals("ALL")) {
			getIntent().putExtra("CURRENT_CATEGORY", currentTab);
		}

		mTopoManager.updateCategory(currentTab);
		mUpdateCurrentTab = false;
	}

	protected void updateMLTPosLabels() {
		// All labels are cleared and rebuilt, so labels of users whose tracks are gone disappear.
		mTopoManager.clearMLTPosLables();

		MLTIDArray trackIDs = trackManagerAPI.getMultiLiveTrackingTrackIds();

		for (int i = 0; i < trackIDs.size(); i++) {
			TrackManagerAPI.MLTTrackId mltTrackId = trackIDs.get(i);
			GeodCoordFloat lastPos = new GeodCoordFloat();
			long t = trackManagerAPI.getMultiLiveTrackingLastUpdate(mltTrackId.getUid(), lastPos);

			// A negative last-update time means no position is known for that user, so no label is
			// created.
			if (t >= 0)	{
				long uid = mltTrackId.getUid();

				String abbrev = trackManagerAPI.getMultiLiveTrackingUserAbbreviation(uid);
				// With no abbreviation, the label falls back to the user index, a space and the
				// initials, for example "2 AB".
				if (abbrev == null || abbrev.isEmpty()) {
					abbrev = Long.toString( trackManagerAPI.getMultiLiveTrackingUserIndex(uid) ) + " " + XLContentUtils.getUserInitials(uid);
				}

				int color = CommonUtils.getColor(trackManagerAPI.getMultiLiveTrackingTrackColor(mltTrackId.getUid(), true));

				String skill = trackManagerAPI.multiLiveTrackingGetUserSkill(mltTrackId.getUid());
				mTopoManager.updateMLTPosLabel(mltTrackId.getTrackId(), uid, abbrev, XLContentUtils.getOwnUID(), lastPos, color, skill);
			}
		}
	}

	@Override
	public void onTrackSampleAdded(int trackId, TrackSample sample) {
		mTopoManager.onTrackSampleAdded(trackId, sample.lat, sample.lon);

		if(trackManagerAPI.isMultiLiveTrackingTrack(trackId)) {
			// Moving the existing label is tried first; a false result (for example, no label yet
			// for that track) triggers a full rebuild.
			if(!mTopoManager.updateMLTPosLabelPos(trackId, new GeodCoordFloat(sample.lat, sample.lon))) {
				updateMLTPosLabels();
			}
		}
	}

	@Override
	public void onTracksChanged() {
		updateTracksRendering();
	}

	@Override
	public void onTrackAdded(int trackId) {
		// Posted to the main thread because this callback may arrive on another thread and
		// mTracksToRender is read there; it only refreshes the set and draws nothing.
		CommonUtils.runOnMainThread( new Runnable() {
			@Override
			public void run() {
				updateTracksToRenderSet();
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		updateToolbarVisibility();
		return ret;
	}

	@Override
	public void updateMenuItemUserPosNavigation() {
		if (mMenuItemUserPos != null) {
			// The icon reflects whether the camera follows the user location, and is skipped
			// before the menu item exists.
			mMenuItemUserPos.setIcon(mTopoManager.isUserFollowLocationActive() ? R.drawable.quicklink_position_active : R.drawable.quicklink_position);
		}
	}

	@Override
	public boolean onMenuItemClick(android.view.MenuItem item) {
		int itemId = item.getItemId();

		// The OSM item is consumed because this is already the map it names; the 2D and 3D items
		// delegate to the base class, which opens the other map, and this screen finishes only on
		// success.
		if (itemId == R.id.map3d || itemId == R.id.map2d || itemId == R.id.osm) {
			if (itemId == R.id.osm) {
				return true;
			}
			boolean ret = super.onMenuItemClick(item);
			if (ret)
				finish();
			return ret;
		} else if (itemId == R.id.map_pois) {
            // The POI item toggles the shape layer group through selectActionItem only when the
            // group has children; otherwise the base class handles it.
            if (mGrpShapeLayers != null && mGrpShapeLayers.getChildCount() > 0) {
                selectActionItem(R.id.map_pois);
                
                return true;
            }
            return super.onMenuItemClick(item);
        } else if (itemId == R.id.map_location_search) {
			if (mGrpSearch != null) {
				// instantiate POI searcher or shape searcher
				if (Config.USE_POI_SEARCHER) {
					if (mPOISearcher == null) {
						mPOISearcher = new POISearcher(RMTopoMap.this, mEtSearch, mLvSearchResults, mTvSearchHitInfo, mVAbort, R.layout.list_item_search, false);
					}
				} else {
					if (mShapeSearcher == null) {
						boolean onlyCurrentRegion = mSwitchListOnlyCurrentRegion != null && mSwitchListOnlyCurrentRegion.isChecked();
						mShapeSearcher = new ShapeSearcher(RMTopoMap.this, mEtSearch, mLvSearchResults, mTvSearchHitInfo, mVAbort, R.layout.list_item_search, onlyCurrentRegion);
					}
				}
				selectActionItem(R.id.map_location_search);
			}
			return true;
		} else {
			return super.onMenuItemClick(item);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The category is pushed again after every resume, including a null tab when region
		// selection is off.
		mTopoManager.updateCategory(currentTab);

		adjustActionBar();

        // Routing shapes are added in their highlight color each time the screen resumes.
        List<BigInteger> shapeIds = ScarpedApp.getRoutingShapeIDs();
        for (BigInteger shapeId : shapeIds) {
			int color = CommonUtils.getColor(shapeDatabaseAPI.getShapeHighlightColor(shapeId));
            mTopoManager.addShape(shapeId, color);
        }
    }

	private void updateToolbarVisibility() {
	    if (mGrpActionItems != null) {
            // With action items, they hide while tabs are visible or region selection runs;
            // otherwise the toolbar hides when tabs are visible, no menu item is visible or the
            // routing overlay is shown, and the overlay is re-anchored to the new toolbar state.
            mGrpActionItems.setVisibility( tabs.getVisibility() == View.VISIBLE ? View.GONE : mTopoManager.getShowRegionSelection() ? View.GONE : View.VISIBLE);
        } else if (toolbar != null) {
            toolbar.setVisibility(tabs.getVisibility() == View.VISIBLE ? View.GONE : (!isAnyMenuItemVisible() || showRoutingOverlay) ? View.GONE : View.VISIBLE);
            updateOverlayPosition();
        }
	}

	@Override
	public void onTrackDownloaded(int trackId) {
		// The set is refreshed before the forced redraw, because updateTrackRendering decides
		// visibility by membership in it.
		updateTracksToRenderSet();
		updateTrackRendering(trackId, true);
	}

	@Override
	public void onTrackUploaded(int trackId) {

	}

	@Override
	public void onTrackDataUpdated(int trackId) {
		updateTrackImagesRendering(trackId, true);
	}

	@Override
	public void onTrackRemoved(int trackId) {
		// Dropping the id from the set keeps later image updates from drawing the removed track
		// again.
		mTracksToRender.remove(trackId);
		mTopoManager.removeTrack(trackId, true);
	}

	@Override
	public void onTrackMetaDataChanged(int trackId) {
		updateTrackImagesRendering(trackId, true);
	}

	@Override
	public void onTracksImageRenderingChanged() {
		updateTracksImagesRendering();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.custom_selection_download) {
			// Toggles the static selection-drawing flag and mirrors it to the manager; the grid
			// overlay is shown only while selection drawing is off.
			TopoMapOverlay.drawSelectionEnabled = !TopoMapOverlay.drawSelectionEnabled;
			RMTopoManager.Companion.setDrawSelectionEnabled(TopoMapOverlay.drawSelectionEnabled);
			overlay.adjustVisibilities();
			RMTopoGridOverlayManager.Companion.getInstance().showGridOverlay(!TopoMapOverlay.drawSelectionEnabled);
            return true;
		} else if (itemId == R.id.user_pos_navigation) {
             mTopoManager.onUserLocationOverlayClick();
             return true;
		}
		else {
			return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	public void onClickLocation(final PointF tapPoint) {
		// Any tap first clears shape highlighting and the balloon, then the tap is posted to the
		// app on the main thread with y as latitude and x as longitude.
		mTopoManager.unhighlightShapes();
		balloonOverlay.setVisibility(View.GONE);

		CommonUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				scarpedApp.notifyAboutTap(tapPoint.y, tapPoint.x, false);
			}
		});

		// Region selection with bounds takes priority over routing; a tap outside every region
		// does nothing, and overlapping regions resolve to the first returned.
		if (showRegionSelection && showRegionSelectionBounds){
			final GeodCoordFloat coord = new GeodCoordFloat(tapPoint.y, tapPoint.x);
			UIntArray regions = dynamicRegionsAPI.getContainingRegions(coord);

			if (regions.size() > 0) {
				final long activeRegion = regions.get(0);

				scarpedApp.TrackEvent("RegionSelectionFromOverview", dynamicRegionsAPI.getName(activeRegion), null);
				selectRegion(activeRegion, true, new TaskCompletionDelegate() {
					@Override
					public void onTaskCompleted(AsyncTask<?, ?, ?> task) {
						// The ground height at the tap is sampled, falling back to 0 when no valid
						// sample exists, and a new map opens 4000 units of fly-to distance above
						// it once the region is selected.
						float height[] = new float[1];
						boolean isValid = geoProcessingAPI.getHeightFieldSample(coord, height);
						if (!isValid) {
							height[0] = 0.f;
						}

						FlyToInformation flyToInfo = new FlyToInformation();
						flyToInfo.setTargetPosition(coord);
						flyToInfo.setTargetHeight(height[0]);
						flyToInfo.setDistance(4000.f);

						QuickLinkFactory.startActivityWithFlyTo(RMTopoMap.this, flyToInfo, null, null);
					}
				});
			}
		}
		else if (showRoutingOverlay) {
			RoutingOverlayHelper.INSTANCE.handleMapTap(tapPoint);
		}
	}

	@Override
	public void onLongClickLocation(final PointF tapPoint) {
		CommonUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				scarpedApp.notifyAboutTap(tapPoint.y, tapPoint.x, true);
			}
		});

        // The distance toast appears only outside routing mode and when a last location is known;
        // meters are divided by 1000 for the km format, so 2500 m shows as 2.5.
        boolean isRoutingModeActive = getIntent().getBooleanExtra(PreferenceKeys.MapViewRoutingMode.key, PreferenceKeys.MapViewRoutingMode.defaultValue);
        if (!isRoutingModeActive) {
            Location currentLocation = ScarpedApp.getInstance().getLastKnownLocation();
            if (currentLocation != null) {
                Location locationNew = new Location("distanceChecker");
                locationNew.setLatitude(tapPoint.y);
                locationNew.setLongitude(tapPoint.x);
                String distance = String.format(CommonUtils.translateString("tapDistanceKm"), currentLocation.distanceTo(locationNew)/1000.f);
				// A single toast is created once and reused, so quick long presses replace its
				// text instead of stacking new toasts.
				if (mTapToast == null) {
					mTapToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
				}
				CommonUtils.showStyledToast(this, mTapToast, distance);
            }
        }
	}

	@Override
	public void onTapMarkerRegion(long regionId) {
	    QuickLinkFactory.startDynamicRegionActivity(this, regionId);
    }
	
	@Override
	public void onTapMarkerFile(File file) {
		ScarpedApp.showImageDialog(RMTopoMap.this, file);
	}

	@Override
	public void onPolygonClick(long polygonId) {
		Log.d(TAG, "Clicked polygon with id " + Long.toString(polygonId));
	}

	@Override
	public void onPolylineClick(long polylineId) {
		Log.d(TAG, "Clicked polyline with id " + Long.toString(polylineId));

		// The polyline resolves to a shape first and to a track only when no shape matches; either
		// result is only logged.
		BigInteger shapeID = mTopoManager.getPolylineShapeID(polylineId);
		if(!shapeID.equals(scarpedAPI.getInvalidShapeID())) {
			Log.d(TAG, "Clicked shape with id " + shapeID.toString());
		}
		else {
			int trackID = mTopoManager.getPolylineTrackID(polylineId);
			if(trackID != TrackManagerAPI.getInvalidTrackId()) {
				Log.d(TAG, "Clicked track with id " + Integer.toString(trackID));
			}
		}
	}


	
		
	@Override
	public void onShapeClick(BigInteger shapeId, PointF position) {
		// Highlighting is rebuilt from scratch: all renderables are cleared, then only the tapped
		// shape's renderable is highlighted and the selection highlighting is confirmed.
		scarpedRendererAPI.unhighlightShapeRenderables();
		scarpedRendererAPI.highlightShapeRenderable(shapeDatabaseAPI.getShapeRenderableIDFromShapeID(shapeId));
		ScarpedApp.confirmSelectedShapesHighlighting();

		mTopoManager.highlightShape(shapeId);
		
	    balloonOverlay.initWithShape(shapeDatabaseAPI.getShapeObject(shapeId));

	    // The balloon is positioned and shown only when the map position converts to view
	    // coordinates; otherwise it keeps its content but stays hidden.
	    PointF tapPointView = mTopoManager.convertToViewCoordinates(position);
		if (tapPointView != null) {
			balloonOverlay.updatePosition(new Point(Math.round(tapPointView.x), Math.round(tapPointView.y)));
			balloonOverlay.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getRegionPriceString(long regionId) {
		return ScarpedApp.getInstance().getRegionPriceString(regionId);
	}


	@Override
	protected void fillGrpActionItems() {
		super.fillGrpActionItems();
		if (mGrpActionItems != null) {
			// Marks the OSM item as selected because this screen is the OSM map; child tags are
			// expected to hold int item ids.
			for (int i=0; i< mGrpActionItems.getChildCount(); i++) {
				View v = mGrpActionItems.getChildAt(i);
				int itemId = (int)v.getTag();
				if (itemId == R.id.osm) {
					v.setSelected(true);
					break;
				}
			}
		}
	}

	@Override
	public void onMultiLiveTrackingUserChanged(long userId) {
		updateMLTPosLabels();
    }

	@Override
	protected void enabledItem(int itemId, boolean enabled) {
		super.enabledItem(itemId, enabled);
        if (itemId == R.id.map_pois) {
            // Disabling the POI item removes the shape layer views as well as hiding the group.
            if (!enabled && mGrpShapeLayers != null) {
                mGrpShapeLayers.removeAllViews();
                mGrpShapeLayers.setVisibility(View.GONE);                
            }
		} else if (itemId == R.id.map_location_search) {
			// enable search results
			if (mPOISearcher != null) {
				if (enabled) {
					mGrpSearch.setVisibility(View.VISIBLE);
					mPOISearcher.showSoftInput();
				} else {
					mGrpSearch.setVisibility(View.GONE);
					mPOISearcher.hideSoftInput();
				}
			} else if (mShapeSearcher != null) {
				if (enabled) {
					mGrpSearch.setVisibility(View.VISIBLE);
					mShapeSearcher.showSoftInput();
				} else {
					mGrpSearch.setVisibility(View.GONE);
					mShapeSearcher.hideSoftInput();
				}
			}
		} else if (itemId == R.id.share_screenshot_topo_map) {
            if (mBtnTakeScreenshot != null) {
                mBtnTakeScreenshot.setVisibility( enabled ? View.VISIBLE : View.GONE );
            }
        }
	}

	@Override
	public void endSearch() {
		// Hides the results, then toggles the search item through selectActionItem so the item
		// state matches.
		mGrpSearch.setVisibility(View.GONE);
		selectActionItem(R.id.map_location_search);
	}

	@Override
	public void flyToShape(BigInteger shapeID) {

        GeodCoordHArray coordinatesH = shapeDatabaseAPI.getShapeGeometryInGeodCoordinates(shapeID);

		// The box starts inverted at ±infinity so the first coordinate sets all four edges;
		// left/right hold the lowest and highest longitude, top/bottom the lowest and highest
		// latitude.
		RectF bb = new RectF(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

		int size = (int)coordinatesH.size();
		// A shape without coordinates leaves the camera unchanged.
		if (size > 0) {
			for (int i=0; i<size; ++i) {
				GeodCoordFloat coord = coordinatesH.get(i).getGeodCoord();

				float lat = coord.getLat();
				float lon = coord.getLon();

				bb.left = Math.min(bb.left, lon);
				bb.right = Math.max(bb.right, lon);

				bb.top = Math.min(bb.top, lat);
				bb.bottom = Math.max(bb.bottom, lat);
			}

			FlyToInformation fti = new FlyToInformation();
			// centerY is the mean latitude and centerX the mean longitude; the fly-to distance is
			// the diagonal between the two corners, so a single-point shape gives 0 and is clamped
			// to 800.
			fti.setTargetPosition(new GeodCoordFloat(bb.centerY(), bb.centerX()));
			LatLng a = new LatLng(bb.top, bb.left);
			LatLng b = new LatLng(bb.bottom, bb.right);
			double distance = a.distanceTo(b);
			// enforce a minimum fly-to distance
			distance = Math.max(800.0, distance);
			fti.setDistance((float)distance);
			scarpedApp.setFlyToInfo(fti);

			performFlyTo();
		}
	}

	@Override
	public void pickedPOI(POISearcher.SearchData data) {
		// close search result list
		mPOISearcher.hideSoftInput();
		endSearch();

		FlyToInformation fti = new FlyToInformation();
		fti.setTargetPosition( data.coordinate );
		float height[] = new float[1];
		boolean isValid = geoProcessingAPI.getHeightFieldSample(data.coordinate, height);
		if (!isValid) {
			height[0] = 0.f;
		}
		fti.setTargetHeight(height[0]);
		fti.setDistance( 4000.f );
		scarpedApp.setFlyToInfo(fti);

		performFlyTo();
	}

	@Override
	public void onShapeLayersChanged() {
		// Every known layer is re-rendered with its current enabled flag, so layers switched off
		// elsewhere are hidden too.
		ArrayList<Long> shapeLayerIDs = CommonUtils.toArrayList(shapeLayersAPI.listShapeLayerIDs());
		for(long shapelayerID : shapeLayerIDs) {
			mTopoManager.renderShapeLayer(shapelayerID, shapeLayersAPI.isRenderingEnabled(shapelayerID));
		}
	}

	@Override
	public void onNewRoute(long routeid) {
		mTopoManager.drawRoute(routeid);
	}

	@Override
	public void onRenderModeChanged() {
		// Redraws whichever route the routing helper currently renders, so a new render mode
		// applies to the route on screen.
		mTopoManager.drawRoute(RoutingOverlayHelper.INSTANCE.getRenderingRouteID());
	}

	public void actionPerformShareScreenshotTopoMap(View view) {
		// Starts the capture, then toggles the screenshot action item through selectActionItem;
		// the result arrives later in onScreenshotReady.
		takeScreenshotTopoMap(view);
		selectActionItem(R.id.share_screenshot_topo_map);
	}

	/*
	 * ~~~~~~~~ IMPLEMENTATION OF TAKE SCREENSHOT ~~~~~~~~~~~~
	 */

	public void takeScreenshotTopoMap(View v) {
		mTopoManager.takeScreenshot(this);
	}


	@Override
	public void onScreenshotReady(@NotNull String mapScreenshotPath) {
		// The new file is appended to any paths already passed in the intent, so several
		// screenshots can be shared together.
		String shareScreenshotPath = drawShareTrackOverlayOverScreenshot(mapScreenshotPath);
		ArrayList<String> pathList = getIntent().getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY");
		if(pathList == null) {
			pathList = new ArrayList<>();
		}
		pathList.add(shareScreenshotPath);
		Intent shareIntent = new Intent(this, ShareActivity.class);
		shareIntent.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", pathList);
		QuickLinkFactory.startShareActivity(this, shareIntent);
	}

	@Override
	public void onScreenshotFailed(@NotNull String errorMessage) {

	}

	@Override
	public void goToUserLocation(boolean followUser) {

	}

	@Override
	public void showTilesDownloadDialog() {

	}

	@Override
	public void removeRectBoundingBox() {

	}

	@Override
	public void onDownloadTopoCoverageDialogPositiveClick(String regionName) {

	}

	@Override
	public void onUserPositionsUpdate() {

	}

	@Override
	public void userFollowLocation(boolean followUser) {

	}

	@Override
	public void restoreSavedInstanceState(Bundle savedInstanceState) {

	}

	/*
		IConnectionChangeListener
	 */
	private static boolean mDidShowOfflineDialog = false;
	/**
	 * Both fields are static, so the shown-once flag and the open dialog are shared by every
	 * instance of this screen in the process.
	 */
	private static Dialog mOfflineDialog = null;

	@Override
	public void onMobileConnected() {
		Log.w(TAG, "Mobile connected");
		// A restored connection re-arms the offline dialog for the next disconnect and closes any
		// dialog still open.
		mDidShowOfflineDialog = false;

		if (mOfflineDialog != null && mOfflineDialog.isShowing()) {
			mOfflineDialog.dismiss();
		}
	}

	@Override
	public void onWiFiConnected() {
		Log.w(TAG, "WiFi connected");
		mDidShowOfflineDialog = false;
		if (mOfflineDialog != null && mOfflineDialog.isShowing()) {
			mOfflineDialog.dismiss();
		}
	}

	@Override
	public void onDisconnected() {
		Log.w(TAG, "Disconnected");
		// check if already shown
		if (!mDidShowOfflineDialog) {
			showOfflineDialog();
			mDidShowOfflineDialog = true;
		}
	}

	public void showOfflineDialog() {
		// display a dialog that indicates that no internet connection is available
		AlertDialog.Builder builder = new de.jalmetix.utils.AlertDialog.Builder(this);
		builder.setMessage(CommonUtils.translateString("offline_message_cache_only"));
		// The OK button has no listener and only closes the dialog; the dialog is kept so a later
		// connection can dismiss it.
		builder.setPositiveButton("Ok", null); // just dismiss dialog
		mOfflineDialog = builder.show();
	}

	@Override
	public void onSyncFinished(boolean success) {

	}
}
