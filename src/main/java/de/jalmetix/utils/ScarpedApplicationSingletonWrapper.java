package de.jalmetix.utils;

import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.TrackManagerAPI;

/**
 * Static shortcuts to the engine objects that ScarpedApp owns (used by the Kotlin files and a few
 * views).
 */
public final class ScarpedApplicationSingletonWrapper {

	private ScarpedApplicationSingletonWrapper() {
	}

	public static ScarpedApplication scarpedApplication() {
		return ScarpedApp.getInstance().getScarpedApp();
	}

	public static TrackManagerAPI trackManagerAPI() {
		return scarpedApplication().getTrackManagerAPI();
	}

	public static ShapeDatabaseAPI shapeDatabaseAPI() {
		return scarpedApplication().getShapeDatabaseAPI();
	}

	/**
	 * True once the engine's start-up has finished.
	 */
	public static boolean isAPIStartupDone() {
		return ScarpedApp.isAPIStartupDone();
	}
}
