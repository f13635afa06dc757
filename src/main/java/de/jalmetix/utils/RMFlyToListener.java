/*
 * Reacts to the end of a camera fly-to according to the FlightMode set beforehand. On completion
 * in FLYTOPOI mode, it reads the app's last FlyToInformation, resolves the shape or track to a
 * renderable ID, shows a balloon at its suggested marker position and stops continuous redraw. In
 * FLYTOPOS mode, it starts following the user 50 ms later. setFlightMode must be called before
 * either callback fires, since both dereference mFlightMode.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.NavigationAPI;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ScarpedRendererAPI;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.StatusCallback;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.scarpedAPI;

import java.math.BigInteger;

public class RMFlyToListener extends StatusCallback {

	public static final String TAG = "RMFlyToListener";

	private Context mContext;
	private de.jalmetix.utils.GLRenderer mGLRenderer;
	private SharedPreferences mPrefs;

	private FlightMode mFlightMode;

	private final ShapeDatabaseAPI shapeDatabaseAPI;
	private final ScarpedRendererAPI scarpedRendererAPI;
	private final NavigationAPI navigationAPI;
	private final TrackManagerAPI trackManagerAPI;

	public static enum FlightMode {

		FLYTOPOI, FLYTOPOS
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};

	public RMFlyToListener(Context context, GLRenderer glRenderer) {

		mContext = context;
		mGLRenderer = glRenderer;

		ScarpedApplication scarpedApplication = ScarpedApp.getInstance().getScarpedApp();
		shapeDatabaseAPI = scarpedApplication.getShapeDatabaseAPI();
		scarpedRendererAPI = scarpedApplication.getScarpedRendererAPI();
		navigationAPI = scarpedApplication.getNavigationAPI();
		trackManagerAPI = scarpedApplication.getTrackManagerAPI();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Swaps in a new context and renderer; later callbacks draw through the renderer given here.
	 */
	public void update(Context context, GLRenderer glRenderer) {
		mContext = context;
		mGLRenderer = glRenderer;
	}

	@Override
	public void onCanceled() {
		Log.i(TAG, "FlyTo canceled.");

		if (mFlightMode.equals(FlightMode.FLYTOPOS)) {

			handler.sendMessage(handler.obtainMessage());
		}
	}

	@Override
	public void onCompleted() {

		Log.i(TAG, "FlyTo completed.");

		if (mFlightMode.equals(FlightMode.FLYTOPOI)) {

			// Place the matching poi
			BigInteger renderableID;
			FlyToInformation flyToInfo = ScarpedApp.getInstance().getLastFlyToInfo();
			if (flyToInfo != null && flyToInfo.isValid()) {
				// A valid shape ID takes priority; the track is used only when no shape is set.
				if (!flyToInfo.getShapeId().equals(scarpedAPI.getInvalidShapeID())) {
					renderableID = shapeDatabaseAPI.getShapeRenderableIDFromShapeID(flyToInfo.getShapeId());
					showPOIBalloon(renderableID);
				} 
				else if (flyToInfo.getTrackId() != TrackManagerAPI.getInvalidTrackId()) {
					// The track is switched on for rendering before its renderable ID is fetched
					// and its balloon shown.
					trackManagerAPI.enableTrackRendering(flyToInfo.getTrackId());
					renderableID = trackManagerAPI.getTrackRenderableId(flyToInfo.getTrackId());

					showPOIBalloon(renderableID);
				}
			}

			// stop redrawing
			mGLRenderer.getGLView().setContinuousRedraw(false);
		}

		if (mFlightMode.equals(FlightMode.FLYTOPOS)) {

			// The 50 ms delayed post runs followUser on the view's UI thread after this callback
			// has returned.
			mGLRenderer.getGLView().postDelayed(new Runnable() {

				@Override
				public void run() {
					mGLRenderer.followUser();
				}
			}, 50);
		}
	}

	protected void showPOIBalloon(BigInteger renderableID) {
		// A null or invalid renderable ID shows nothing.
		if (renderableID != null) {
			if( renderableID.equals( scarpedAPI.getInvalidShapeRenderableID() ) ) {
				return;
			}
			// Stored as the last picked renderable before positioning, even if the marker then
			// turns out to be invisible.
			mGLRenderer.getGLView().setLastPickedRenderableID(renderableID);

			// One-element arrays serve as out parameters for the pixel coordinates; the balloon is
			// shown only when the renderer reports a position.
			float[] xPixel = new float[1];
			float[] yPixel = new float[1];
			
			boolean ret = scarpedRendererAPI.suggestShapeRenderableMarkerPosition( renderableID, xPixel, yPixel );
			
			if( ret == true ) {
				mGLRenderer.getGLView().showPOIBalloon( xPixel[0], yPixel[0] );
			}
			else {
				Log.d(TAG, "RenderableID seems to be invisible!");
			}
		}
	}

	public void setFlightMode(FlightMode flightMode) {
		mFlightMode = flightMode;
	}
}
