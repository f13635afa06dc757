package de.jalmetix.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.jalmetix.interfaces.IPOISearchCallback;
import de.jalmetix.interfaces.IRMMapView;
import de.jalmetix.interfaces.IShapeSearchActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.PathConditionArray;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ShapeLayerAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.GLRenderer;
import de.jalmetix.utils.GLView;
import de.jalmetix.utils.POISearcher;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.ShapeSearcher;
import de.jalmetix.utils.YawPitchRollProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The main map screen: the 3D (or 2D) map of the engine in a GLView, driven by GLRenderer (frame
 * loop, fly-to orders), RMTouchListener (gestures, picking) and, in phone-to-camera mode, the phone's
 * orientation (YawPitchRollProvider). The overlays (search, POI info, routing, share track) come from
 * RMGenericMapActivity. Extras: MAP_VIEW_IN_3D, PHONE_TO_CAMERA_MODE, SOS_MODE, SHAPE_ID(S),
 * FOLLOW_USER_POS_NAVIGATION, RESET_CAMERA_POS, ENABLE_LAYERS_STRING_ARRAY, SWITCH_TO_PATH_CONDITIONS,
 * TAKE_SCREENSHOT_OPTION and the routing mode.
 */
public class RMMapView extends RMGenericMapActivity implements IRMMapView, IShapeSearchActivity, IPOISearchCallback,
		YawPitchRollProvider.ChangeEventListener, LocationListener {

	private static final String TAG = "RMMapView";
	/** Phone-to-camera: the eye's height above the user's position, and the distance to the point looked at. */
	private static final float PHONE_TO_CAMERA_EYE_HEIGHT = 2.f;
	private static final float PHONE_TO_CAMERA_DISTANCE = 1000.f;

	private ScarpedApplication scarpedApplication;
	private NavigationAPI navigationAPI;
	private ShapeLayerAPI shapeLayerAPI;

	private GLView mGLView;
	private GLRenderer mGLRenderer;
	private boolean mIs3dView;

	private YawPitchRollProvider mYawPitchRollProvider;
	private boolean mPhoneToCameraMode;
	private boolean mGetsLocationUpdates;

	private View mGrpSOS;
	private TextView mTvSOSPosition;

	private int mControlsVisibility = View.INVISIBLE;
	private Rect mDisplayRect = new Rect();

	@Override
	public void initialize(Bundle savedInstanceState) {
		super.initialize(savedInstanceState);

		mActionItemViewRes = R.layout.tabwidget_tab_icon_map;

		scarpedApplication = scarpedApp.getScarpedApp();
		navigationAPI = scarpedApplication.getNavigationAPI();
		shapeLayerAPI = scarpedApplication.getShapeLayerAPI();

		setContentView(R.layout.rm_map_view);

		// Without the extra (action "map") the view keeps the engine's present mode.
		mIs3dView = getIntent().getBooleanExtra("MAP_VIEW_IN_3D", !rendererAPI.is2DMapRenderingEnabled());

		mGLView = (GLView) findViewById(R.id.glView);
		mGLRenderer = new GLRenderer(this, mGLView, mIs3dView, this);
		mGLView.mapActivity = this;
		mGLView.setRenderer(mGLRenderer);

		mYawPitchRollProvider = new YawPitchRollProvider(this);
		mYawPitchRollProvider.setChangeEventListener(this);

		mGrpSOS = findViewById(R.id.grpSOS);
		mTvSOSPosition = (TextView) findViewById(R.id.tvSOSPosition);

		title = "";
		subtitle = "";
	}

	public GLView getGLView() {
		return mGLView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGLView == null) {
			// not initialized (the splash screen is shown first)
			return;
		}
		mGLView.onResume();
		ScarpedApp.getInstance().registerLocationListener(this);

		handleIntentExtras();

		// Fly-to orders were held back while another screen prepared them.
		mGLView.setOrderExecution(true);
		mGLView.requestRender();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGLView == null) {
			return;
		}
		stopPhoneToCamera();
		ScarpedApp.getInstance().unregisterLocationListener(this);
		mGLView.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mGLView != null) {
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					mGLRenderer.shutdownGL();
				}
			});
		}
		super.onDestroy();
	}

	/** The extras of the starting (or new) intent, each taken once. */
	private void handleIntentExtras() {
		final Intent intent = getIntent();

		// 2D or 3D
		if (intent.hasExtra("MAP_VIEW_IN_3D")) {
			setMapMode(intent.getBooleanExtra("MAP_VIEW_IN_3D", true));
		}

		// shapes to show: the first is selected, all are highlighted
		if (intent.hasExtra("SHAPE_IDS")) {
			@SuppressWarnings("unchecked")
			List<BigInteger> shapeIDs = (List<BigInteger>) intent.getSerializableExtra("SHAPE_IDS");
			if (shapeIDs != null) {
				ScarpedApp.setPermantentlySelectedShapeIDs(shapeIDs);
			}
			intent.removeExtra("SHAPE_IDS");
		}
		if (intent.hasExtra("SHAPE_ID")) {
			BigInteger shapeID = (BigInteger) intent.getSerializableExtra("SHAPE_ID");
			ScarpedApp.setSelectedShapeID(shapeID);
			intent.removeExtra("SHAPE_ID");
		}

		// shape layers to show (e.g. a ski circuit)
		final String[] layers = intent.getStringArrayExtra("ENABLE_LAYERS_STRING_ARRAY");
		if (layers != null) {
			intent.removeExtra("ENABLE_LAYERS_STRING_ARRAY");
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					for (String layer : layers) {
						shapeLayerAPI.enableShapeRendering(layer);
					}
					scarpedApp.onShapeLayersChanged();
				}
			});
		}

		// path conditions: the layers of the ways that have a path condition are shown
		if (intent.getBooleanExtra("SWITCH_TO_PATH_CONDITIONS", false)) {
			intent.removeExtra("SWITCH_TO_PATH_CONDITIONS");
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					PathConditionArray conditions = shapeDatabaseAPI.getPathConditions();
					for (int i = 0; i < conditions.size(); i++) {
						BigInteger shapeID = shapeDatabaseAPI.getShapeIDFromShapeRenderableID(conditions.get(i).getRenderableID());
						if (!shapeDatabaseAPI.shapeExists(shapeID)) {
							continue;
						}
						enableLayerOfKey(shapeDatabaseAPI.getShapeObject(shapeID).getCategory());
						enableLayerOfKey(shapeDatabaseAPI.getClass(shapeID));
					}
					scarpedApp.onShapeLayersChanged();
				}
			});
		}

		// Without a share action item (RMActivity takes the option through it) the screenshot is taken here.
		if (intent.getBooleanExtra("TAKE_SCREENSHOT_OPTION", false)) {
			intent.removeExtra("TAKE_SCREENSHOT_OPTION");
			shareScreenshot();
		}

		boolean flyToPending = scarpedApp.getFlyToInfo() != null;

		// camera back to the active region's default view
		if (intent.getBooleanExtra("RESET_CAMERA_POS", false)) {
			intent.removeExtra("RESET_CAMERA_POS");
			if (!flyToPending) {
				final long activeRegion = dynamicRegionsAPI.getActiveRegion();
				mGLView.queueEvent(new Runnable() {
					@Override
					public void run() {
						dynamicRegionsAPI.setRegionCamera(activeRegion);
					}
				});
			}
		}

		// phone-to-camera: the camera looks where the phone points, from the user's position
		mPhoneToCameraMode = intent.getBooleanExtra("PHONE_TO_CAMERA_MODE", false);
		if (mPhoneToCameraMode) {
			startPhoneToCamera();
		}

		// SOS: the camera follows the user, whose position is shown beside the emergency call
		boolean sosMode = intent.getBooleanExtra("SOS_MODE", false);
		if (mGrpSOS != null) {
			mGrpSOS.setVisibility(sosMode ? View.VISIBLE : View.GONE);
		}
		if (sosMode) {
			updateSOSPosition();
		}

		// a fly-to order wins over following the user
		if ((intent.getBooleanExtra("FOLLOW_USER_POS_NAVIGATION", false) || sosMode) && !flyToPending && !mPhoneToCameraMode) {
			mGLRenderer.initiateFollowUser();
		}
		intent.removeExtra("FOLLOW_USER_POS_NAVIGATION");
	}

	/** Render thread: shows the shape layer named by a key (category, class or layer attribute). */
	private void enableLayerOfKey(String key) {
		String layer = shapeLayerAPI.mapKeyToShapeLayer(key);
		if (!layer.isEmpty()) {
			shapeLayerAPI.enableShapeRendering(layer);
		}
	}

	/** Switches between the 3D and the 2D map. */
	private void setMapMode(boolean in3D) {
		getIntent().putExtra("MAP_VIEW_IN_3D", in3D);
		if (in3D != mIs3dView) {
			mIs3dView = in3D;
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					mGLRenderer.toggleMapRendering();
				}
			});
		}
		selectActionItem(in3D ? R.id.map3d : R.id.map2d);
	}

	@Override
	protected void fillGrpActionItems() {
		super.fillGrpActionItems();
		if (mGrpActionItems != null) {
			// Mark the item of the present map mode as selected.
			int modeItem = mIs3dView ? R.id.map3d : R.id.map2d;
			for (int i = 0; i < mGrpActionItems.getChildCount(); i++) {
				View v = mGrpActionItems.getChildAt(i);
				if ((Integer) v.getTag() == modeItem) {
					v.setSelected(true);
				}
			}
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.map3d || itemId == R.id.map2d) {
			// This screen shows both: it switches in place.
			setMapMode(itemId == R.id.map3d);
			return true;
		} else if (itemId == R.id.user_pos_navigation) {
			toggleFollowUser();
			return true;
		} else if (itemId == R.id.map_location_search && mGrpSearch != null) {
			// instantiate POI searcher or shape searcher
			if (Config.USE_POI_SEARCHER) {
				if (mPOISearcher == null) {
					mPOISearcher = new POISearcher(this, mEtSearch, mLvSearchResults, mTvSearchHitInfo, mVAbort, R.layout.list_item_search, false);
				}
			} else {
				if (mShapeSearcher == null) {
					boolean onlyCurrentRegion = mSwitchListOnlyCurrentRegion != null && mSwitchListOnlyCurrentRegion.isChecked();
					mShapeSearcher = new ShapeSearcher(this, mEtSearch, mLvSearchResults, mTvSearchHitInfo, mVAbort, R.layout.list_item_search, onlyCurrentRegion);
				}
			}
			selectActionItem(R.id.map_location_search);
			return true;
		}
		return super.onMenuItemClick(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.map3d || itemId == R.id.map2d || itemId == R.id.user_pos_navigation) {
			return onMenuItemClick(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void enabledItem(int itemId, boolean enabled) {
		super.enabledItem(itemId, enabled);
		if (itemId == R.id.map_location_search) {
			// show or hide the search results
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
		} else if (itemId == R.id.share_screenshot && enabled) {
			shareScreenshot();
		}
	}

	/** The screenshot, with the share track overlay drawn onto it, goes to the share screen. */
	private void shareScreenshot() {
		View overlay = findViewById(R.id.llShareTrackOverlay);
		if (overlay != null) {
			actionShareScreenshot(overlay);
		} else {
			takeScreenshot(null);
		}
	}

	/** Follow-user navigation on (when a position is known inside the regions) or off. */
	private void toggleFollowUser() {
		if (navigationAPI.getCurrentNavigationMode() == NavigationAPI.NavigationMode.FollowUserNavigation) {
			mGLView.resetNavigationMode(true);
		} else {
			mGLRenderer.initiateFollowUser();
		}
		mGLView.requestRender();
	}

	// =====================================================================================
	// Screenshot
	// =====================================================================================

	/**
	 * Draws the screen's view hierarchy into a picture (tmp folder of the external cache), adds the
	 * share track overlay at its bottom and hands it to the share screen.
	 *
	 * @param hiddenView the view hidden for the picture (the share track overlay), or null
	 */
	public void takeScreenshot(final View hiddenView) {
		final View root = getWindow().getDecorView().getRootView();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			// not laid out yet
			root.post(new Runnable() {
				@Override
				public void run() {
					takeScreenshot(hiddenView);
				}
			});
			return;
		}
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));

		File cacheRoot = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
		File dir = new File(cacheRoot, "tmp");
		dir.mkdirs();
		String path = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg").getAbsolutePath();
		try {
			FileOutputStream out = new FileOutputStream(path);
			screenshot.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Screenshot not written", e);
			CommonUtils.showStyledToast(this, CommonUtils.translateString("RequestFailed"), Toast.LENGTH_SHORT);
			return;
		}

		String shareScreenshotPath = drawShareTrackOverlayOverScreenshot(path);
		// Earlier screenshot paths from the intent are kept, and the new one is appended.
		ArrayList<String> pathList = getIntent().getStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY");
		if (pathList == null) {
			pathList = new ArrayList<>();
		}
		pathList.add(shareScreenshotPath);
		Intent shareIntent = new Intent(this, ShareActivity.class);
		shareIntent.putStringArrayListExtra("SCREENSHOT_FILEPATH_STRING_ARRAY", pathList);
		QuickLinkFactory.startShareActivity(this, shareIntent);
	}

	// =====================================================================================
	// Phone to camera and SOS
	// =====================================================================================

	private void startPhoneToCamera() {
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotation != null) {
			sensorManager.registerListener(mYawPitchRollProvider, rotation, SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager.registerListener(mYawPitchRollProvider, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(mYawPitchRollProvider, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		}
		ScarpedApp.getInstance().registerLocationListener(mYawPitchRollProvider);
		Location last = ScarpedApp.getInstance().getLastKnownLocation();
		if (last != null) {
			mYawPitchRollProvider.onLocationChanged(last);
		}
	}

	private void stopPhoneToCamera() {
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(mYawPitchRollProvider);
		ScarpedApp.getInstance().unregisterLocationListener(mYawPitchRollProvider);
	}

	@Override
	public void onBearingChanged(double azimuth) {
		// the camera follows onYawPitchRollChanged, which carries the bearing as well
	}

	/** Phone-to-camera: the eye at the user's position, looking in the phone's direction. */
	@Override
	public void onYawPitchRollChanged(final double bearing, final double pitch, double roll) {
		if (!mPhoneToCameraMode) {
			return;
		}
		final Location user = ScarpedApp.getInstance().getUserPosition();
		if (user == null) {
			return;
		}
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				double heading = Math.toRadians(bearing);
				double pitchRad = Math.toRadians(pitch);
				double ahead = PHONE_TO_CAMERA_DISTANCE * Math.sin(pitchRad);
				double north = ahead * Math.cos(heading);
				double east = ahead * Math.sin(heading);
				double lat = user.getLatitude() + Math.toDegrees(north / 6371008.8);
				double lon = user.getLongitude() + Math.toDegrees(east / (6371008.8 * Math.cos(Math.toRadians(user.getLatitude()))));
				double targetHeight = user.getAltitude() + PHONE_TO_CAMERA_EYE_HEIGHT - PHONE_TO_CAMERA_DISTANCE * Math.cos(pitchRad);
				navigationAPI.setCameraTarget(new GeodCoordFloat((float) lat, (float) lon), (float) targetHeight,
						PHONE_TO_CAMERA_DISTANCE, (float) bearing, (float) pitch);
			}
		});
		mGLView.requestRender();
	}

	private void updateSOSPosition() {
		if (mTvSOSPosition == null) {
			return;
		}
		Location user = ScarpedApp.getInstance().getUserPosition();
		if (user == null) {
			mTvSOSPosition.setText(CommonUtils.translateString("map_pos_notyetfound"));
		} else {
			mTvSOSPosition.setText(String.format(Locale.US, "%.5f, %.5f (%.0f m)", user.getLatitude(), user.getLongitude(), user.getAltitude()));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		onUserPositionUpdated();
	}

	// =====================================================================================
	// IRMMapView (called by the renderer)
	// =====================================================================================

	@Override
	public void setLoadMode(int loadMode) {
		// the map is shown from the first frame on; this layout has no loading indicator
	}

	@Override
	public void showControls(int visibility) {
		mControlsVisibility = visibility;
	}

	@Override
	public boolean areControlsVisible() {
		return mControlsVisibility == View.VISIBLE;
	}

	@Override
	public Rect getCompassOverlayPosition() {
		return new Rect();
	}

	@Override
	public void onFrameDrawn() {
		mGLView.updatePOIInfoPosition();
	}

	@Override
	public void onUserPositionUpdated() {
		if (mGrpSOS != null && mGrpSOS.getVisibility() == View.VISIBLE) {
			updateSOSPosition();
		}
		// a frame moves the camera onto the new position while it follows the user
		if (mGetsLocationUpdates || navigationAPI.getCurrentNavigationMode() == NavigationAPI.NavigationMode.FollowUserNavigation) {
			mGLView.requestRender();
		}
	}

	@Override
	public void setDisplayRect(Rect displayRect) {
		mDisplayRect = displayRect;
	}

	@Override
	public void shouldMapViewGetLocationUpdates(boolean shouldGPSUpdate) {
		mGetsLocationUpdates = shouldGPSUpdate;
	}

	@Override
	public void setNavigationButton(boolean enabled) {
		updateMenuItemUserPosNavigation();
	}

	@Override
	public Rect getDisplayRect() {
		return mDisplayRect;
	}

	@Override
	public Rect getControlRect() {
		return new Rect();
	}

	@Override
	public void drawFrameFinished(boolean success) {
		// no map data streams in here (the content is local), so there is no loading state to show
	}

	/** A shape balloon was shown: huts get the POI info overlay too. */
	@Override
	public void onShowPOIBalloon() {
		ShapeObject shape = mGLView.getLastPickedShapeObject();
		if (shape != null) {
			showPoiInfoOverlay(shape);
		}
	}

	// =====================================================================================
	// Search
	// =====================================================================================

	@Override
	public void endSearch() {
		mGrpSearch.setVisibility(View.GONE);
		selectActionItem(R.id.map_location_search);
	}

	@Override
	public void flyToShape(BigInteger shapeID) {
		FlyToInformation fti = shapeDatabaseAPI.getFlyToInformation(shapeID, navigationAPI.getCamera());
		if (fti.isValid()) {
			ScarpedApp.setSelectedShapeID(shapeID);
			scarpedApp.setFlyToInfo(fti);
			mGLView.setOrderExecution(true);
			mGLView.requestRender();
		}
	}

	@Override
	public void pickedPOI(POISearcher.SearchData data) {
		// close search result list
		mPOISearcher.hideSoftInput();
		endSearch();

		FlyToInformation fti = new FlyToInformation();
		fti.setTargetPosition(data.coordinate);
		float height[] = new float[1];
		// Without a valid terrain sample, the target height falls back to 0.
		if (!scarpedApplication.getGeoProcessingAPI().getHeightFieldSample(data.coordinate, height)) {
			height[0] = 0.f;
		}
		fti.setTargetHeight(height[0]);
		fti.setDistance(4000.f);
		scarpedApp.setFlyToInfo(fti);
		mGLView.setOrderExecution(true);
		mGLView.requestRender();
	}
}
