package com.dradalor.airbi.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.google.gson.Gson;
import com.dradalor.airbi.descriptors.CaligooSsidDescriptor;
import com.dradalor.airbi.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Single shared entry point that fills the SSID table from a bundled JSON asset and answers
 * whether a given SSID is listed.
 */
public class ABDBManager {

	private Context context = null;
	private SSIDDataSource datasource = null;

	// ssid file
	private String DB_PREFS_NAME = "AbPreferences";
	private String PREFS_SSID_FILE_VERSION_NAME = "version";
	private String SSID_JSON_FILE_NAME = "ssid_list_dradalor.json";
	private String CALIGOO_NO_SSID_FILE_VERSION = "0";

	// store instance of current class
	private static ABDBManager instance = null;
	
	private ABDBManager(Context context) {
		this.context = context;
	}

	/**
	 * The first caller's context is kept for the life of the instance; contexts passed on later
	 * calls are ignored.
	 */
	public static ABDBManager getInstance(Context context) {
		if (instance == null) {
			instance = new ABDBManager(context);
		}

		return instance;
	}

	/**
	 * Only the first call builds the data source and runs the import; later calls do nothing.
	 * Until this runs, isDradalorWiFiNetwork returns false.
	 */
	public void init() {
		Logger.d("ab-engine", "ABNetworkDBManager() init", Logger.GENERAL_LOG);

		if (datasource == null) {
			datasource = new SSIDDataSource(context);
			initializeDBFromJson();
		}
	}

	/**
	 * Returns false when init has not run, when the name is not in the table, or on any error; the
	 * db is opened and closed around each lookup.
	 */
	public boolean isDradalorWiFiNetwork(String ssidName) {
		boolean retValue = false;
		try {
			if (datasource != null) {
				// first open the db
				datasource.open();
				retValue = datasource.isDradalorWiFi(ssidName);
				datasource.close();
			}
		} catch (Exception e) {
			retValue = false;
			Logger.e("ab-engine", "ABNetworkDBManager isDradalorWiFiNetwork() Exception: "
					+ e.getLocalizedMessage(), Logger.GENERAL_LOG);
		}

		return retValue;
	}

	// read a json file from the assets path into a string
	private static String assetJSONFile (String filename, Context context) throws IOException {
	    AssetManager manager = context.getResources().getAssets();
	    InputStream file = manager.open(filename);
	    byte[] formArray = new byte[file.available()];
	    file.read(formArray);
	    file.close();

	    // Bytes are decoded with the platform default charset.
	    return new String(formArray);
	}
	
	/*****************************************************
	 *  Read ssid list from json file and initialize db
	 ****************************************************/
	private void initializeDBFromJson() {

		try {
			Logger.d("ab-engine", "initializeDBFromJson()", Logger.DEBUG_LOG);
			String jsonString = assetJSONFile(SSID_JSON_FILE_NAME, context);
			Gson gson = new Gson();
			CaligooSsidDescriptor caligooSsidListFile = null;

			caligooSsidListFile = gson.fromJson(jsonString, CaligooSsidDescriptor.class);

			// The table is rebuilt only when the asset's version is newer than the saved one. The
			// version is saved last, so an exception in open, delete or insert skips the save and
			// the next init retries the import.
			if (isNewerSsidFileVersion(caligooSsidListFile.getVersion())) {

				// first open the db
				datasource.open();
				try {
					// delete all data
					datasource.deleteAll();

					datasource.insertElementToDBFromJSon(caligooSsidListFile.getArray());
				} finally {
					// close the db
					datasource.close();
				}

				// save new version
				saveSsidFileVersion(caligooSsidListFile.getVersion());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.e("ab-engine", "initializeDBFromJson() Exception --> " + ex.getLocalizedMessage(),
					Logger.GENERAL_LOG);

		}

	}

	/**
	 * Versions compare as whole numbers: stored "9" and file "10" gives an update, equal versions
	 * give none. With nothing stored, the current version is "0".
	 */
	private boolean isNewerSsidFileVersion(String caligooFileVersion) {
		boolean retValue = false;
		// retrieve file version from local cache (preferences)
		String currentFileVersion = retrieveSsidFileVersion();

		// compare local version with caligooFileVersion
		// true if caligooFileVersion > currentFileVersion
		if (Long.parseLong(currentFileVersion) < Long.parseLong(caligooFileVersion)) {
			Logger.d("ab-engine", "initializeDBFromJson() --> currentVersion(" + currentFileVersion
					+ ") < fileVersion(" + caligooFileVersion + ") update db", Logger.DEBUG_LOG);
			retValue = true;
		} else {
			Logger.d("ab-engine", "initializeDBFromJson() --> currentVersion(" + currentFileVersion
					+ ") >= fileVersion(" + caligooFileVersion + ") don't update db", Logger.DEBUG_LOG);
			retValue = false;
		}

		return retValue;
	}

	private void saveSsidFileVersion(String caligooFileVersion) {
		try {
			Logger.d("ab-engine", "saveSsidFileVersion(" + caligooFileVersion + ")", Logger.DEBUG_LOG);

			SharedPreferences settings = context.getSharedPreferences(DB_PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFS_SSID_FILE_VERSION_NAME, caligooFileVersion);
			// commit() writes synchronously, so the version is on disk before the method returns.
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.e("ab-engine", "saveSsidFileVersion() error: " + ex.getLocalizedMessage(),
					Logger.DEBUG_LOG);

		}

	}

	/**
	 * Falls back to "0" when the key is missing or the prefs can't be read, so a fresh install
	 * imports any file whose version is above 0.
	 */
	private String retrieveSsidFileVersion() {
		String retValue = CALIGOO_NO_SSID_FILE_VERSION; // default version value in case of error

		try {
			Logger.d("ab-engine", "retrieveSsidFileVersion()", Logger.DEBUG_LOG);

			SharedPreferences settings = context.getSharedPreferences(DB_PREFS_NAME, Context.MODE_PRIVATE);
			String ssidFileVersion = settings.getString(PREFS_SSID_FILE_VERSION_NAME, null);

			if (ssidFileVersion != null) {
				retValue = ssidFileVersion;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.e("ab-engine", "retrieveSsidFileVersion error: " + ex.getLocalizedMessage(),
					Logger.DEBUG_LOG);

		}

		return retValue;
	}

}
