/*
 * Receives locations, drops those that arrive too soon after the last accepted one, and forwards
 * the rest and every provider change to ScarpedApp. onLocationChanged is the single gate: it keeps
 * the elapsed-realtime stamp of the last accepted location, so real and generated positions pass
 * the same interval check. The random walk runs on its own thread. It posts each generated
 * Location to the main thread, where it goes through onLocationChanged like any other.
 */
package de.jalmetix.utils;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Random;

import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.TerrainCoordinates;

/**
 * The app's location listener, held by ScarpedApp. Fixes closer together than the minimum sample
 * interval are dropped; the rest go to ScarpedApp. For tests without a GPS the debug random walk
 * feeds generated positions the same way.
 */
public class RMLocationListener implements LocationListener {

	/**
	 * Provider name set on generated positions; isGpsProvider treats it like real GPS.
	 */
	public static final String RANDOM_WALK_PROVIDER = "randomwalk";

	/** Step of the random walk in metres. */
	private static final double RANDOM_WALK_STEP_METERS = 5.0;
	/**
	 * Approximate metres per degree of latitude; for longitude the walk divides by the cosine of
	 * the latitude as well.
	 */
	private static final double METERS_PER_DEGREE = 111320.0;

	private long mMinimumSampleIntervalMilliseconds;
	/**
	 * Long.MIN_VALUE marks "nothing accepted yet". The first location is accepted without the
	 * subtraction, which would overflow against this value.
	 */
	private long mLastAcceptedElapsedMillis = Long.MIN_VALUE;
	private Thread mRandomWalkThread;

	public RMLocationListener(long minimumSampleIntervalMilliseconds) {
		mMinimumSampleIntervalMilliseconds = minimumSampleIntervalMilliseconds;
	}

	public void setMinimumSampleIntervalMilliseconds(long milliseconds) {
		mMinimumSampleIntervalMilliseconds = milliseconds;
	}

	public long getMinimumSampleIntervalMilliseconds() {
		return mMinimumSampleIntervalMilliseconds;
	}

	@Override
	public void onLocationChanged(Location location) {
		// elapsedRealtime counts from boot and does not jump when the wall clock is changed.
		// Example: interval 2000, last accepted at 10000; a location at 11500 is dropped, one at
		// 12000 is accepted. A dropped location does not move the stamp.
		long now = SystemClock.elapsedRealtime();
		if (mLastAcceptedElapsedMillis != Long.MIN_VALUE
				&& now - mLastAcceptedElapsedMillis < mMinimumSampleIntervalMilliseconds) {
			return;
		}
		mLastAcceptedElapsedMillis = now;
		ScarpedApp.getInstance().onLocationSample(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		ScarpedApp.getInstance().onLocationStatusChanged(provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		ScarpedApp.getInstance().onLocationProviderEnabled(provider, true);
	}

	@Override
	public void onProviderDisabled(String provider) {
		ScarpedApp.getInstance().onLocationProviderEnabled(provider, false);
	}

	/**
	 * Starts a walk of random steps from the last known position (or the active region's camera
	 * position) while the GENERATE_RANDOM_WALK setting stays on. One position per sample interval.
	 */
	public synchronized void startGenerateRandomWalk() {
		// A walk that is still running is kept, so repeated calls start no second thread.
		if (mRandomWalkThread != null && mRandomWalkThread.isAlive()) {
			return;
		}
		mRandomWalkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Random random = new Random();
				// With no last known location and no active region there is no place to start, so
				// the thread ends at once.
				double[] position = startPosition();
				if (position == null) {
					return;
				}
				// The setting is read before each step, so switching it off ends the walk after
				// the current sleep.
				while (ScarpedApp.generateRandomWalk()) {
					// position holds latitude, longitude and altitude. Example: a 5 m step at
					// heading 0 adds about 0.0000449° of latitude; at 60° latitude a 5 m step east
					// adds about twice that to longitude, since cos 60° = 0.5. Altitude moves by
					// up to ±2.5 m.
					double heading = random.nextDouble() * 2.0 * Math.PI;
					position[0] += RANDOM_WALK_STEP_METERS * Math.cos(heading) / METERS_PER_DEGREE;
					position[1] += RANDOM_WALK_STEP_METERS * Math.sin(heading)
							/ (METERS_PER_DEGREE * Math.cos(Math.toRadians(position[0])));
					position[2] += (random.nextDouble() - 0.5) * RANDOM_WALK_STEP_METERS;

					final Location location = new Location(RANDOM_WALK_PROVIDER);
					location.setLatitude(position[0]);
					location.setLongitude(position[1]);
					location.setAltitude(position[2]);
					location.setTime(System.currentTimeMillis());
					location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
					// The location is handed to the main thread, so the throttle stamp and
					// ScarpedApp see generated positions there.
					CommonUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							onLocationChanged(location);
						}
					});
					try {
						// The walk sleeps one sample interval, but never less than one second,
						// between generated positions.
						Thread.sleep(Math.max(mMinimumSampleIntervalMilliseconds, 1000));
					} catch (InterruptedException e) {
						// An interrupt ends the walk.
						return;
					}
				}
			}
		}, "RandomWalk");
		mRandomWalkThread.start();
	}

	/**
	 * Returns {latitude, longitude, altitude}: the last known location, else the active region's
	 * camera target at altitude 0, else null.
	 */
	private static double[] startPosition() {
		ScarpedApp app = ScarpedApp.getInstance();
		Location last = app.getLastKnownLocation();
		if (last != null) {
			return new double[] {last.getLatitude(), last.getLongitude(), last.getAltitude()};
		}
		if (app.getScarpedApp() == null) {
			return null;
		}
		DynamicRegionsAPI regions = app.getScarpedApp().getDynamicRegionsAPI();
		long region = regions.getActiveRegion();
		if (region == DynamicRegionsAPI.getInvalidRegionIndex()) {
			return null;
		}
		TerrainCoordinates camera = regions.getCameraCoordinates(region);
		return new double[] {camera.getGeodCoord().getLat(), camera.getGeodCoord().getLon(), 0.0};
	}

	/**
	 * True both for real GPS and for the random walk, so generated positions count as GPS.
	 */
	static boolean isGpsProvider(String provider) {
		return LocationManager.GPS_PROVIDER.equals(provider) || RANDOM_WALK_PROVIDER.equals(provider);
	}
}
