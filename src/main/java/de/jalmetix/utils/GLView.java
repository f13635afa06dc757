package de.jalmetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.interfaces.IMapClickCallback;
import de.jalmetix.interfaces.IRMMapView;
import de.jalmetix.main.RMGenericMapActivity;
import de.jalmetix.scarpedAPI.DisplayInformationAPI;
import de.jalmetix.scarpedAPI.GeoProcessingAPI;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ScarpedRendererAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.scarpedAPI;

import java.math.BigInteger;

/**
 * The 3D map view. The engine draws nothing (its renderer can't be had), so no GL context is made:
 * the view runs its renderer's frame loop (surface created and changed, a frame on each request or
 * continuously) and the queued events on its own render thread, in the order GLSurfaceView's thread
 * would. Touches go to RMTouchListener; picking, terrain coordinates and the POI balloon are computed
 * from the engine's camera.
 */
public class GLView extends GLSurfaceView {

	public static final String TAG = "GLView";

	/** Frame interval while frames are due (one display refresh). */
	private static final long FRAME_INTERVAL_MS = 16;
	/** Radius around a tap within which a shape's marker is picked. */
	private static final float PICK_RADIUS_DP = 32;
	private static final double EARTH_RADIUS = 6371008.8;

	/** The map screen this view belongs to (frame and UI callbacks of the renderer). */
	public IRMMapView mapActivity;

	private volatile Renderer mRenderer;
	private volatile HandlerThread mRenderThread;
	private volatile Handler mRenderHandler;
	private boolean mRenderThreadQuit = false;
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());

	// render thread state
	private boolean mSurfaceCreated = false;
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	private boolean mFramePending = false;
	private boolean mContinuousRedraw = false;
	private boolean mPaused = false;

	private RMTouchListener mTouchListener;
	private BalloonOverlayView mBalloon;
	private volatile BigInteger mLastPickedRenderableID = scarpedAPI.getInvalidShapeRenderableID();

	private long mLastFrameNanos = 0;

	private final Runnable mDrawFrame = new Runnable() {
		@Override
		public void run() {
			mFramePending = false;
			if (mRenderer == null || !mSurfaceCreated || mPaused) {
				return;
			}
			// Frames keep the display's pace (in real time, whatever clock the message queue runs on).
			long waitMillis = FRAME_INTERVAL_MS - (System.nanoTime() - mLastFrameNanos) / 1000000;
			if (waitMillis > 0) {
				try {
					Thread.sleep(waitMillis);
				} catch (InterruptedException e) {
					return;
				}
			}
			mLastFrameNanos = System.nanoTime();
			mRenderer.onDrawFrame(null);
			if (mContinuousRedraw) {
				scheduleFrame();
			}
		}
	};

	public GLView(Context context) {
		this(context, null);
	}

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRenderThread = new HandlerThread("GLThread");
		mRenderThread.start();
		mRenderHandler = new Handler(mRenderThread.getLooper());

		ScarpedApplication engine = ScarpedApp.getInstance().getScarpedApp();
		if (engine != null) {
			mTouchListener = new RMTouchListener(this, engine.getNavigationAPI());
			setOnTouchListener(mTouchListener);
		}
	}

	// =====================================================================================
	// Render thread
	// =====================================================================================

	@Override
	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
	}

	@Override
	public void queueEvent(Runnable r) {
		mRenderHandler.post(r);
	}

	@Override
	public void requestRender() {
		mRenderHandler.post(new Runnable() {
			@Override
			public void run() {
				scheduleFrame();
			}
		});
	}

	/** On the render thread: one frame (at the earliest one frame interval after the last), unless one is due already. */
	private void scheduleFrame() {
		if (!mFramePending) {
			mFramePending = true;
			mRenderHandler.post(mDrawFrame);
		}
	}

	/** Continuous redraw draws a frame each interval; otherwise frames are drawn on request. */
	public void setContinuousRedraw(final boolean continuous) {
		mRenderHandler.post(new Runnable() {
			@Override
			public void run() {
				mContinuousRedraw = continuous;
				if (continuous) {
					scheduleFrame();
				}
			}
		});
	}

	/** Fly-to orders of the renderer run (true) or wait (false). */
	public void setOrderExecution(boolean execution) {
		if (mRenderer instanceof GLRenderer) {
			((GLRenderer) mRenderer).setOrderExecution(execution);
		}
	}

	/** Called each frame by the renderer; this view has no on-screen buttons with long-click repeat. */
	public void dispatchButtons() {
	}

	@Override
	public void onPause() {
		mRenderHandler.post(new Runnable() {
			@Override
			public void run() {
				mPaused = true;
			}
		});
	}

	@Override
	public void onResume() {
		mRenderHandler.post(new Runnable() {
			@Override
			public void run() {
				mPaused = false;
				scheduleFrame();
			}
		});
	}

	/** The drawing area: created on its first size, changed on every new size. */
	private void surfaceSize(final int width, final int height) {
		if (width <= 0 || height <= 0) {
			return;
		}
		applyFieldOfView();
		mRenderHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mRenderer == null) {
					return;
				}
				if (!mSurfaceCreated) {
					mRenderer.onSurfaceCreated(null, null);
					mSurfaceCreated = true;
				} else if (width == mSurfaceWidth && height == mSurfaceHeight) {
					return;
				}
				mSurfaceWidth = width;
				mSurfaceHeight = height;
				mRenderer.onSurfaceChanged(null, width, height);
				scheduleFrame();
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		surfaceSize(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// the size follows in surfaceChanged
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		surfaceSize(w, h);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mRenderHandler.post(new Runnable() {
			@Override
			public void run() {
				mSurfaceCreated = false;
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// events queued before (e.g. the renderer's shut down) still run
		mRenderThread.quitSafely();
		mRenderThreadQuit = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRenderThreadQuit) {
			mRenderThreadQuit = false;
			final HandlerThread previous = mRenderThread;
			HandlerThread thread = new HandlerThread("GLThread");
			thread.start();
			mRenderThread = thread;
			mRenderHandler = new Handler(thread.getLooper());
			// the previous thread's remaining events run first
			mRenderHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						previous.join();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// a frame the previous thread could no longer post is due again
					mFramePending = false;
				}
			});
		}
	}

	// =====================================================================================
	// Camera
	// =====================================================================================

	private static ScarpedApplication engine() {
		return ScarpedApp.getInstance().getScarpedApp();
	}

	/** The field of view setting (CAMERA_FOV), limited as the engine limits it. */
	private int getFieldOfView() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		int fov = prefs.getInt(PreferenceKeys.CamFov, PreferenceKeys.CamFovDefaultValue);
		return Math.max(10, Math.min(120, fov));
	}

	/** The camera takes the field of view setting (the view's projection uses the same). */
	private void applyFieldOfView() {
		final int fov = getFieldOfView();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				engine().getNavigationAPI().setFOV(fov);
			}
		});
	}

	/**
	 * Leaves the follow-user navigation (a touch takes the camera over).
	 *
	 * @param updateUI true: the map screen's navigation button shows it
	 */
	public void resetNavigationMode(boolean updateUI) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(PreferenceKeys.FollowUserPosNavigation, false).commit();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				engine().getNavigationAPI().switchNavigationMode(NavigationAPI.NavigationMode.FreeNavigation);
			}
		});
		if (updateUI && mapActivity != null) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					mapActivity.setNavigationButton(false);
				}
			});
		}
	}

	/**
	 * The terrain point under a screen position, x = longitude, y = latitude; null where the view ray
	 * meets no ground (above the horizon). The ray leaves the camera's eye in the camera's heading and
	 * pitch, and is cut with the terrain height (height field samples, refined a few times).
	 */
	public PointF getTerrainCoordinates(MotionEvent event) {
		ScarpedApplication engine = engine();
		NavigationAPI nav = engine.getNavigationAPI();
		DisplayInformationAPI display = engine.getDisplayInformationAPI();
		GeoProcessingAPI geo = engine.getGeoProcessingAPI();
		int width = display.getWidth();
		int height = display.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		GeodCoordDouble eye = nav.getVirtualUserPosition();
		double eyeHeight = nav.getVirtualUserPositionHeight();
		double heading = Math.toRadians(nav.getHeading());
		double pitch = Math.toRadians(nav.getPitch());

		double[] forward = {Math.sin(heading) * Math.sin(pitch), Math.cos(heading) * Math.sin(pitch), -Math.cos(pitch)};
		double[] right = {Math.cos(heading), -Math.sin(heading), 0};
		double[] up = {right[1] * forward[2] - right[2] * forward[1], right[2] * forward[0] - right[0] * forward[2],
				right[0] * forward[1] - right[1] * forward[0]};
		double focal = (height / 2.0) / Math.tan(Math.toRadians(getFieldOfView() / 2.0));
		double dx = (event.getX() - width / 2.0) / focal;
		double dy = (height / 2.0 - event.getY()) / focal;
		double[] dir = new double[3];
		for (int i = 0; i < 3; i++) {
			dir[i] = forward[i] + right[i] * dx + up[i] * dy;
		}
		if (dir[2] >= 0) {
			return null;
		}

		float[] sample = new float[1];
		double ground = geo.getHeightFieldSample(new GeodCoordFloat((float) eye.getLat(), (float) eye.getLon()), sample) ? sample[0] : 0;
		double lat = Double.NaN;
		double lon = Double.NaN;
		for (int i = 0; i < 5; i++) {
			double t = (ground - eyeHeight) / dir[2];
			if (t <= 0) {
				return null;
			}
			double east = t * dir[0];
			double north = t * dir[1];
			lat = eye.getLat() + Math.toDegrees(north / EARTH_RADIUS);
			lon = eye.getLon() + Math.toDegrees(east / (EARTH_RADIUS * Math.cos(Math.toRadians(eye.getLat()))));
			if (!geo.getHeightFieldSample(new GeodCoordFloat((float) lat, (float) lon), sample)) {
				break;
			}
			ground = sample[0];
		}
		return new PointF((float) lon, (float) lat);
	}

	// =====================================================================================
	// Picking and highlighting (render thread)
	// =====================================================================================

	/**
	 * Picks the shape whose marker (as the renderer places it) lies nearest to the touch, within the
	 * pick radius: it is highlighted and selected, its balloon shown and the map screen told. A touch
	 * beside every shape clears the selection.
	 *
	 * @return the picked shape's id, or the invalid shape id
	 */
	public BigInteger getShapeIdFromEvent(MotionEvent event) {
		ScarpedApplication engine = engine();
		ScarpedRendererAPI renderer = engine.getScarpedRendererAPI();
		ShapeDatabaseAPI shapes = engine.getShapeDatabaseAPI();
		final float x = event.getX();
		final float y = event.getY();

		ShapeIDArray renderables = engine.getShapeLayerAPI().listShapeRenderablesInLayer(0);
		float maxDistance = PICK_RADIUS_DP * getResources().getDisplayMetrics().density;
		double best = maxDistance * maxDistance;
		BigInteger picked = null;
		float pickedX = 0;
		float pickedY = 0;
		float[] px = new float[1];
		float[] py = new float[1];
		for (int i = 0; i < renderables.size(); i++) {
			BigInteger renderableID = renderables.get(i);
			if (renderer.suggestShapeRenderableMarkerPosition(renderableID, px, py)) {
				double d = (px[0] - x) * (px[0] - x) + (py[0] - y) * (py[0] - y);
				if (d <= best) {
					best = d;
					picked = renderableID;
					pickedX = px[0];
					pickedY = py[0];
				}
			}
		}

		renderer.unhighlightShapeRenderables();
		if (picked == null) {
			mLastPickedRenderableID = scarpedAPI.getInvalidShapeRenderableID();
			ScarpedApp.setSelectedShapeID(null);
			return scarpedAPI.getInvalidShapeID();
		}

		final BigInteger shapeId = shapes.getShapeIDFromShapeRenderableID(picked);
		renderer.highlightShapeRenderable(picked);
		setLastPickedRenderableID(picked);
		ScarpedApp.getInstance().setLastShapeObject(shapeId);
		ScarpedApp.setSelectedShapeID(shapeId);
		showPOIBalloon(pickedX, pickedY);
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getContext() instanceof IMapClickCallback) {
					((IMapClickCallback) getContext()).pickedShape(shapeId, x, y);
				}
			}
		});
		return shapeId;
	}

	public void confirmShapeHighlighting() {
		confirmShapeHighlighting(false);
	}

	/**
	 * Highlights the selected shapes again, and the picked one while its marker is shown.
	 *
	 * @param hidePOIInfoOfHiddenShape true: the balloon closes when the picked shape is no longer drawn
	 *                                 (e.g. its layer was switched off)
	 */
	public void confirmShapeHighlighting(boolean hidePOIInfoOfHiddenShape) {
		ScarpedRendererAPI renderer = engine().getScarpedRendererAPI();
		renderer.unhighlightShapeRenderables();
		BigInteger picked = mLastPickedRenderableID;
		if (!picked.equals(scarpedAPI.getInvalidShapeRenderableID())) {
			float[] px = new float[1];
			float[] py = new float[1];
			if (renderer.suggestShapeRenderableMarkerPosition(picked, px, py)) {
				renderer.highlightShapeRenderable(picked);
			} else if (hidePOIInfoOfHiddenShape) {
				hidePOIInfo();
			}
		}
		ScarpedApp.confirmSelectedShapesHighlighting();
	}

	public void setLastPickedRenderableID(BigInteger renderableID) {
		mLastPickedRenderableID = renderableID;
	}

	public BigInteger getLastPickedRenderableID() {
		return mLastPickedRenderableID;
	}

	/** The shape of the last picked renderable, null for a track or none. */
	public ShapeObject getLastPickedShapeObject() {
		ShapeDatabaseAPI shapes = engine().getShapeDatabaseAPI();
		BigInteger shapeId = shapes.getShapeIDFromShapeRenderableID(mLastPickedRenderableID);
		return shapes.shapeExists(shapeId) ? shapes.getShapeObject(shapeId) : null;
	}

	// =====================================================================================
	// POI balloon (UI thread)
	// =====================================================================================

	/** The balloon lies over this view, in its parent. */
	private BalloonOverlayView getBalloon() {
		if (mBalloon == null && getParent() instanceof ViewGroup) {
			mBalloon = new BalloonOverlayView(getContext(), 0);
			mBalloon.setVisibility(View.GONE);
			mBalloon.setScreenDim(getWidth(), getHeight());
			ViewGroup parent = (ViewGroup) getParent();
			parent.addView(mBalloon, parent.indexOfChild(this) + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return mBalloon;
	}

	/** The balloon of the last picked renderable (shape or track), its tip at (x, y). */
	public void showPOIBalloon(final float x, final float y) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				BalloonOverlayView balloon = getBalloon();
				if (balloon == null) {
					return;
				}
				ShapeObject shape = getLastPickedShapeObject();
				if (shape != null) {
					balloon.initWithShape(shape);
				} else {
					TrackManagerAPI tracks = engine().getTrackManagerAPI();
					int trackId = tracks.getTrackIDfromShapeRenderableID(mLastPickedRenderableID);
					if (trackId == TrackManagerAPI.getInvalidTrackId()) {
						return;
					}
					balloon.init(tracks.getName(trackId), "", null, null, trackId);
				}
				balloon.updatePosition(new Point(Math.round(x), Math.round(y)));
				balloon.setVisibility(View.VISIBLE);
				if (mapActivity != null) {
					mapActivity.onShowPOIBalloon();
				}
			}
		});
	}

	/** Moves a shown balloon to where its renderable's marker is now (after a camera change). */
	public void updatePOIInfoPosition() {
		if (mBalloon == null || mBalloon.getVisibility() != View.VISIBLE || mBalloon.getRoutingBalloon()) {
			return;
		}
		final BigInteger picked = mLastPickedRenderableID;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				final float[] px = new float[1];
				final float[] py = new float[1];
				final boolean visible = engine().getScarpedRendererAPI().suggestShapeRenderableMarkerPosition(picked, px, py);
				mUIHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mBalloon.getVisibility() != View.VISIBLE || !picked.equals(mLastPickedRenderableID)) {
							return;
						}
						if (visible) {
							mBalloon.updatePosition(new Point(Math.round(px[0]), Math.round(py[0])));
						} else {
							mBalloon.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}

	/** Closes the balloon and the map screen's POI info. */
	public void hidePOIInfo() {
		Runnable hide = new Runnable() {
			@Override
			public void run() {
				if (mBalloon != null) {
					mBalloon.setVisibility(View.GONE);
				}
				if (getContext() instanceof RMGenericMapActivity) {
					((RMGenericMapActivity) getContext()).hidePoiInfoOverlay();
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			hide.run();
		} else {
			mUIHandler.post(hide);
		}
	}

	/** After a long tap: a balloon offering the route from the user's position to the tapped terrain point. */
	public void showRouteHereBalloon(MotionEvent event) {
		PointF target = getTerrainCoordinates(event);
		Location user = ScarpedApp.getInstance().getUserPosition();
		if (target == null || user == null) {
			Log.d(TAG, "No route-here balloon: " + (target == null ? "no terrain point" : "no user position"));
			return;
		}
		BalloonOverlayView balloon = getBalloon();
		if (balloon == null) {
			return;
		}
		balloon.initAsRoutingBallon(new GeodCoordFloat((float) user.getLatitude(), (float) user.getLongitude()),
				new GeodCoordFloat(target.y, target.x));
		balloon.updatePosition(new Point(Math.round(event.getX()), Math.round(event.getY())));
		balloon.setVisibility(View.VISIBLE);
	}
}
