/*
 * Gathers the key names and default values used with the app's default SharedPreferences, plus
 * static typed read helpers. The preferences object is fetched once, at class load, from
 * ScarpedApp.getInstance(), so the application instance must exist before first use. Only reads
 * are provided here. A few constants are not keys: the routing marker IDs are plain integers used
 * to label start, target and intermediate points.
 */
package de.jalmetix.ds.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.jalmetix.utils.ScarpedApp;

public class DSPreferenceKeys
{
    public static final String CaligooUniqueCode = "CALIGOO_UNIQUE_CODE";

	public static final String CircuitRegionID = "DS_CIRCUITREGION_ID";
	public static final int CircuitRegionIDDefault = -1;

	public static final String RegionID = "DS_REGION_ID";
	public static final int RegionIDDefault = 0;

	public static final String SubregionIndex = "DS_SUBREGION_INDEX";
	public static final int SubregionIndexDefault = 0;

	public static final String WebcamIndex = "DS_WEBCAM_INDEX";
	public static final int WebcamIndexDefault = 0;

	public static final String Category = "DS_CATEGORY";
	public static final String CategoryDefault = "";

	public static final String LastLoginFacebook = "LAST_LOGIN_FACEBOOK";

	public static final String AlwaysConnectToDSSWifi = "ALWAYS_CONNECT_TO_DSS_WIFI";
	public static final boolean AlwaysConnectToDSSWifiDefault = true;

	public static final String ActivelyLoggedOut     = "ACTIVELY_LOGGED_OUT";

	public static final String ELEM_UN     = "ELEMENTS_UN";
	public static final String ELEM_PW     = "ELEMENTS_PW";

	public static final String RoutingStarted = "ROUTING_STARTED";

	/**
	 * These three are marker IDs for the routing points, not preference keys.
	 */
	public static final int RoutingPointMarkerIDStart = 100;
	public static final int RoutingPointMarkerIDTarget = 101;
	public static final int RoutingPointMarkerIDIntermediate = 102;

	/**
	 * Each routing point stores latitude and longitude under separate keys.
	 */
	public static final String RoutingPointStartLat = "ROUTING_POINT_START_LAT";
	public static final String RoutingPointStartLon = "ROUTING_POINT_START_LON";

	public static final String RoutingPointTargetLat = "ROUTING_POINT_TARGET_LAT";
	public static final String RoutingPointTargetLon = "ROUTING_POINT_TARGET_LON";

	public static final String RoutingPointIntermediateLat = "ROUTING_POINT_INTERMEDIATE_LAT";
	public static final String RoutingPointIntermediateLon = "ROUTING_POINT_INTERMEDIATE_LON";

	/**
	 * Evaluated once during class initialisation and shared by every helper below.
	 */
	private static SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getInstance());

	public static int getIntPreference(String key, int defaultValue)
	{
	    // SharedPreferences.getInt throws ClassCastException if the key was stored with another
	    // type; the default is returned only when the key is absent.
	    return prefs.getInt(key, defaultValue);
	}
	
	public static long getLongPreference(String key, long defaultValue)
	{
	    return prefs.getLong(key, defaultValue);
	}
	
	public static float getFloatPreference(String key, float defaultValue)
	{
	    return prefs.getFloat(key, defaultValue);
	}
	
	public static String getStringPreference(String key, String defaultValue)
	{
	    return prefs.getString(key, defaultValue);
	}
	
	public static String getStringPreference(String key)
	{
	    // Returns null when the key is missing.
	    return prefs.getString(key, null);
	}
	
	public static boolean getBooleanPreference(String key, boolean defaultValue)
	{
	    return prefs.getBoolean(key, defaultValue);
	}
}
