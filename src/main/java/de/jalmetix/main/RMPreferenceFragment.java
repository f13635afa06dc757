/*
 * Builds and maintains the app's settings screen. onCreate loads the preference XML and translates
 * it, then fills summaries, track colors and the coverage storage list from the app's current
 * state, and removes entries that the build config or resources switch off, plus any separators
 * left trailing at the end. While the fragment is resumed it listens on the shared prefs field,
 * and onSharedPreferenceChanged pushes each changed key into the matching app component before
 * forwarding every change to the application object. Clicks pass through handlePreferenceClick
 * first, which makes opting out of usage statistics wait for confirmation.
 */
package de.jalmetix.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.rarepebble.colorpicker.ColorPreference;
import com.robobunny.SeekBarPreference;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.utils.AlertDialog.Builder;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.Config;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLocationListener;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.util.ArrayList;

public class RMPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String TAG = RMPreferenceFragment.class.getName();

  /* Getting the default shared preferences to save the user preferences */
  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getInstance());
  private ViewGroup m_contentView = null;

  /**
   * Assigned in onCreate before the color preferences are filled from it, and used afterwards to
   * store colors the user picks.
   */
  TrackManagerAPI trackManagerAPI;

  /**
   * Stays null when the XML has no "lengthUnit" entry; updateLengthUnitPref is only reached after
   * a null check on it.
   */
  ListPreference mLengthUnitPref;


  /** Show the given (or else the stored) length unit as summary of the length unit preference */
  private void updateLengthUnitPref(String lengthUnitValue) {
    final String mLengthUnit;

    // A null argument means "show what is stored", falling back to the translated meter label when
    // nothing has been saved yet.
    if (lengthUnitValue == null) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ScarpedApp.getInstance().getApplicationContext());
      mLengthUnit = preferences.getString("lengthUnit", CommonUtils.translateString("unit_meter"));
    } else {
      mLengthUnit = lengthUnitValue;
    }

    mLengthUnitPref.setSummary(mLengthUnit);
  }

  /** Remove the preference with given key from this fragments preferences */
  public boolean removePreference(String key) {
    // Remove the separator belonging to the preference as well
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    // Each removable setting may have a companion entry keyed "<key>_SEPARATOR", e.g.
    // "SHOW_COMPASS_SEPARATOR" for "SHOW_COMPASS"; a missing separator only logs a warning and
    // does not stop the setting itself from being removed.
    Preference separator = findPreference(key + "_SEPARATOR");
    if (separator != null) {
      preferenceScreen.removePreference(separator);
    } else {
      Log.w(TAG, "Separator pref for " + key + " not found.");
    }

    // Returns false when the key is not found, so calling this again for an already removed key
    // does nothing but log the separator warning.
    Preference preference = findPreference(key);
    if (preference != null) {
      return preferenceScreen.removePreference(preference);
    }
    return false;
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // The custom handler runs first; when it reports the click as handled, the default tree-click
    // handling is skipped.
    boolean handled = handlePreferenceClick(preference);
    if (!handled) {
      return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    return true;
  }

  private boolean handlePreferenceClick(final Preference preference) {
    // A checkbox has already toggled and stored its new value when the tree click arrives, so a
    // stored false here means the user has just unchecked it; re-checking falls through to the
    // default handling.
    if (preference.getKey().equals(PreferenceKeys.TrackUsageStatistics.key)
        && !PreferenceKeys.get(PreferenceKeys.TrackUsageStatistics)
        && preference instanceof CheckBoxPreference) {
      //usage statistics tracking was just unchecked: keep the checkmark until the user confirms the opt-out in the dialog

      final CheckBoxPreference pref = (CheckBoxPreference) preference;
      // Writing true back restores the stored value as well, so analytics stays enabled unless the
      // user confirms; the negative button can therefore leave everything as it is.
      pref.setChecked(true);

      AlertDialog.Builder builder = new Builder(getActivity());
      builder
          .setTitle(CommonUtils.translateString("dialog_tracking_optout_title"))
          .setMessage(CommonUtils.translateString("dialog_tracking_optout_message"))
          .setPositiveButton(CommonUtils.translateString("dialog_tracking_optout_button_positive"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Unchecking stores false, which triggers onSharedPreferenceChanged and recomputes
              // the analytics opt-out there.
              pref.setChecked(false);//just make sure that the check mark is removed
            }
          })
          .setNegativeButton(CommonUtils.translateString("dialog_tracking_optout_button_negative"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              //OK, don't change anything
            }
          })
          .show();

      return true;
    }

    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    trackManagerAPI = ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();

    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.rm_preferences);
    // Translation runs right after loading, before any summaries are set, so the summaries set
    // below are not overwritten by it.
    Utils.translatePreferences(getPreferenceScreen());

    mLengthUnitPref = (ListPreference) findPreference("lengthUnit");
    if (mLengthUnitPref != null) {
      mLengthUnitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
          // The change listener runs before the new value is stored, so the value is passed in
          // instead of being read back from preferences.
          updateLengthUnitPref((String) newValue);
          return true;
        }
      });
      updateLengthUnitPref(null);
    }

    // Streaming on mobile is only usable while network usage on mobile is allowed;
    // onSharedPreferenceChanged keeps this rule up to date afterwards.
    Preference internetPref = findPreference(PreferenceKeys.StreamingOnMobile.key);
    if (internetPref != null) {
      boolean setEnabled = PreferenceKeys.get(PreferenceKeys.NetworkUsageOnMobile);
      internetPref.setEnabled(setEnabled);
    }

    if (Config.PREF_SCREEN_SHOW_INTERNET_PREF == false) {
      removePreference(PreferenceKeys.NetworkUsageOnMobile.key);
      removePreference(PreferenceKeys.StreamingOnMobile.key);
    }
    final ColorPreference trackColor = (ColorPreference) findPreference("COLOR_USER_TRACKING_TRACK");
    final ColorPreference gpxImportTrackColor = (ColorPreference) findPreference("COLOR_GPXIMPORT_TRACK");
    final ColorPreference sharedTrackColor = (ColorPreference) findPreference("COLOR_SHARED_TRACK");
    final ColorPreference currentlyRecordingTrackColor = (ColorPreference) findPreference("COLOR_CURRENTLY_RECORDING_TRACK");

    // Each color entry is null-checked because it may be missing from the XML; stored track colors
    // are converted with CommonUtils.getColor before the picker shows them.
    if (trackColor != null) {
      trackColor.setColor(CommonUtils.getColor(trackManagerAPI.getUserTrackColor()));
    }
    if (gpxImportTrackColor != null) {
      gpxImportTrackColor.setColor(CommonUtils.getColor(trackManagerAPI.getGPXImportTrackColor()));
    }
    if (sharedTrackColor != null) {
      sharedTrackColor.setColor(CommonUtils.getColor(trackManagerAPI.getSharedTrackColor()));
    }
    if (currentlyRecordingTrackColor != null) {
      currentlyRecordingTrackColor.setColor(CommonUtils.getColor(trackManagerAPI.getCurrentlyRecordingTrackColor()));
    }

    // The location list is only wired up when the automatic-location entry exists; otherwise
    // coverageLocationPref stays null and the labels are computed but not used.
    ListPreference coverageLocationPref = null;
    if (findPreference("COVERAGES_DOWNLOAD_LOCATION_AUTO") != null) {
      coverageLocationPref = (ListPreference) findPreference("COVERAGES_DOWNLOAD_LOCATION");
    }

    ArrayList<String> locations = ScarpedApp.getExternalFilesDirectories("coverage");
    ArrayList<CharSequence> entries = new ArrayList<CharSequence>(locations.size());
    String selectedLocation = prefs.getString("COVERAGES_DOWNLOAD_LOCATION", "");
    int currentLoc = -1;
    // Index 0 is always labeled as internal storage and the others as SD cards, numbered only when
    // there are more than two. For example, three locations give "internalStorage", "sdcard 1" and
    // "sdcard 2" (translated), while two give "internalStorage" and "sdcard".
    for (int i = 0; i < locations.size(); ++i) {
      // currentLoc keeps the last matching index and stays -1 when the stored path is empty or no
      // longer present.
      if (locations.get(i).equals(selectedLocation)) {
        currentLoc = i;
      }

      String loc;
      if (i == 0) {
        loc = CommonUtils.translateString("internalStorage");
      } else {
        loc = CommonUtils.translateString("sdcard");
        if (locations.size() > 2) {
          loc += " " + i;
        }
      }
      entries.add(loc);
    }

    if (coverageLocationPref != null) {
      coverageLocationPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
      coverageLocationPref.setEntryValues(locations.toArray(new CharSequence[locations.size()]));
      // Math.max turns -1 into 0, so an unknown stored path selects the first location; the size
      // check avoids indexing an empty value array.
      if (locations.size() > 0) {
        coverageLocationPref.setValueIndex(Math.max(0, currentLoc));
      }
    }

    // With fewer than two locations there is nothing to choose from, so both location settings are
    // removed.
    if (locations.size() < 2) {
      removePreference("COVERAGES_DOWNLOAD_LOCATION");
      removePreference("COVERAGES_DOWNLOAD_LOCATION_AUTO");
    }

    // The preset is applied while the interval preference is still on the screen; the interval and
    // its preset selector are removed right after.
    updateGPSIntervalPref(prefs.getBoolean("GPS_ENERGY_SAVING_MODE", false));

    removePreference(PreferenceKeys.MinSampleInterval.key);
    removePreference("MINIMUM_SAMPLE_INTERVAL_PRESET");

    // debug options are only available in alpha versions
    if (!Config.ENABLED_TRACKING || !ScarpedApp.isAlphaVersion()) {
      removePreference("USE_LOCATION_MAPPING");
      removePreference("GENERATE_RANDOM_WALK");
      removePreference("ACCEPT_EVERY_SINGLE_SAMPLE");
    }

    // Without tracking, all track colors and GPS interval settings go; with tracking but no
    // community features, only the imported and shared track colors are removed, which keeps the
    // own and currently-recording colors.
    if (!Config.ENABLED_TRACKING) {
      removePreference("COLOR_USER_TRACKING_TRACK");
      removePreference("COLOR_GPXIMPORT_TRACK");
      removePreference("COLOR_SHARED_TRACK");
      removePreference("COLOR_CURRENTLY_RECORDING_TRACK");
      removePreference("GPS_ENERGY_SAVING_MODE");
      removePreference(PreferenceKeys.MinSampleInterval.key);
      removePreference("MINIMUM_SAMPLE_INTERVAL_PRESET");
    } else if (!Config.ENABLED_COMMUNITY) {
      removePreference("COLOR_GPXIMPORT_TRACK");
      removePreference("COLOR_SHARED_TRACK");
    }

    if (!Config.ENABLED_SHOW_TIPS) {
      removePreference("SHOW_HINTS_VIEW_ON_STARTUP");
    }
    if (!Config.ENABLED_SHOW_TEST_INSTRUCTIONS) {
      removePreference("SHOW_TEST_INSTRUCTIONS_ON_STARTUP");
    }

    // Remove settings that are disabled in the resources of this build
    if (!getResources().getBoolean(R.bool.enable_setting_show_compass)) {
      removePreference("SHOW_COMPASS");
    }

    if (!getResources().getBoolean(R.bool.enable_setting_show_map_controls)) {
      removePreference("MAP_CONTROLS");
    }

    if (!getResources().getBoolean(R.bool.enable_setting_boost_terrain_brightness)) {
      removePreference("BOOST_TERRAIN_BRIGHTNESS");
    }

    // Without analytics in this build, both consent switches are removed together, because the
    // opt-out computed below always uses both of them.
    if (!getResources().getBoolean(R.bool.ga_enabled)) {
      removePreference("ALLOW_GOOGLE_ANALYTICS_TRACKING");
      removePreference(PreferenceKeys.TrackUsageStatistics.key);
    }

    final Preference version = findPreference("VERSION");
    if (version != null) {
      version.setSummary(ScarpedApp.getVersionName());
    }

    removePreference("MINIMUM_SAMPLE_INTERVAL_PRESET");

    // Removals can leave separators at the end of the screen. This loop strips them from the end
    // until a non-separator or an empty screen remains, e.g. [..., "VERSION", "A_SEPARATOR",
    // "B_SEPARATOR"] ends at "VERSION".
    PreferenceScreen scr = getPreferenceScreen();
    while (scr.getPreferenceCount() > 0 && scr.getPreference(scr.getPreferenceCount() - 1).getKey().endsWith("_SEPARATOR")) {
      scr.removePreference(scr.getPreference(scr.getPreferenceCount() - 1));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Quick-link menu items are handled first; anything else goes to the default handling.
    boolean handled = QuickLinkFactory.handleMenuItemClick(getActivity(), item);
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public void onResume() {
    // The listener is only registered while the fragment is resumed, so changes made while it is
    // paused are not forwarded by this fragment.
    prefs.registerOnSharedPreferenceChangeListener(this);
    super.onResume();
  }

  @Override
  public void onPause() {
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onStop() {
    // Repeats the unregistration already done in onPause.
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onStop();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Dispatches on the changed key; typed keys are read through PreferenceKeys.get and the others
    // straight from sharedPreferences.
    if (key.equals(PreferenceKeys.NetworkUsageOnMobile.key)) {
      boolean value = PreferenceKeys.get(PreferenceKeys.NetworkUsageOnMobile);
      ScarpedApp.getInstance().getScarpedApp().getDisplayInformationAPI().connectionsAllowed(value);
      Preference internetPref = findPreference(PreferenceKeys.StreamingOnMobile.key);
      if (internetPref != null) {
        internetPref.setEnabled(value);
      }
    } else if (key.equals(PreferenceKeys.StreamingOnMobile.key)) {
      boolean value = PreferenceKeys.get(PreferenceKeys.StreamingOnMobile);
      ScarpedApp.getInstance().getScarpedApp().getDisplayInformationAPI().streamingAllowed(value);

    } else if (key.equals(PreferenceKeys.MinSampleInterval.key)) {
      RMLocationListener listener = ScarpedApp.getInstance().getRMLocationListener();
      if (listener != null) {
        // The interval is stored in seconds and the listener takes milliseconds, e.g. 5 becomes
        // 5000; nothing happens when no location listener exists.
        listener.setMinimumSampleIntervalMilliseconds(PreferenceKeys.get(PreferenceKeys.MinSampleInterval) * 1000);
      }
    } else if (key.equals("USE_LOCATION_MAPPING")) {
      // Switching mocking off clears the mock vector; switching it on changes nothing here.
      if (!ScarpedApp.useLocationMocking()) {
        ScarpedApp.getInstance().setMockVector(null);
      }
    } else if (key.equals("GENERATE_RANDOM_WALK")) {
      // Only switching the random walk on starts one; switching it off is not acted on here.
      if (ScarpedApp.generateRandomWalk()) {
        RMLocationListener listener = ScarpedApp.getInstance().getRMLocationListener();
        if (listener != null) {
          listener.startGenerateRandomWalk();
        }
      }
    } else if (key.equals("MINIMUM_SAMPLE_INTERVAL_PRESET")) {
      this.updateGPSIntervalPref();
    } else if (key.equals("GPS_ENERGY_SAVING_MODE")) {
      this.updateGPSIntervalPref(sharedPreferences.getBoolean("GPS_ENERGY_SAVING_MODE", false));
    } else if (key.equals("ACCEPT_EVERY_SINGLE_SAMPLE")) {
      // Written into a static Config field, so the change takes effect globally, not just for this
      // screen.
      Config.ACCEPT_EVERY_SINGLE_SAMPLE = sharedPreferences.getBoolean("ACCEPT_EVERY_SINGLE_SAMPLE", PreferenceKeys.AcceptEverySingleSampleDefaultValue);

    } else if (key.equals("ALLOW_GOOGLE_ANALYTICS_TRACKING")) {
      // Analytics stays active only when both the usage-statistics switch and the analytics switch
      // are on. For example, statistics on and analytics off gives toOptOut true, and either key
      // recomputes the same condition.
      boolean toOptOut = !(PreferenceKeys.get(PreferenceKeys.TrackUsageStatistics) && sharedPreferences.getBoolean(key, PreferenceKeys.AllowGATrackingDefaultValue));
      GoogleAnalytics.getInstance(ScarpedApp.getInstance()).setAppOptOut(toOptOut);

    } else if (key.equals(PreferenceKeys.TrackUsageStatistics.key)) {
      boolean toOptOut = !(PreferenceKeys.get(PreferenceKeys.TrackUsageStatistics) && sharedPreferences.getBoolean("ALLOW_GOOGLE_ANALYTICS_TRACKING", PreferenceKeys.AllowGATrackingDefaultValue));
      GoogleAnalytics.getInstance(ScarpedApp.getInstance()).setAppOptOut(toOptOut);

    } else if (key.equals("COLOR_USER_TRACKING_TRACK")) {
      // A missing color falls back to black before it is converted for the track manager.
      trackManagerAPI.setUserTrackColor(CommonUtils.getColor(sharedPreferences.getInt("COLOR_USER_TRACKING_TRACK", Color.BLACK)));
    } else if (key.equals("COLOR_GPXIMPORT_TRACK")) {
      trackManagerAPI.setGPXImportTrackColor(CommonUtils.getColor(sharedPreferences.getInt("COLOR_GPXIMPORT_TRACK", Color.BLACK)));
    } else if (key.equals("COLOR_SHARED_TRACK")) {
      trackManagerAPI.setSharedTrackColor(CommonUtils.getColor(sharedPreferences.getInt("COLOR_SHARED_TRACK", Color.BLACK)));
    } else if (key.equals("COLOR_CURRENTLY_RECORDING_TRACK")) {
      trackManagerAPI.setCurrentlyRecordingTrackColor(CommonUtils.getColor(sharedPreferences.getInt("COLOR_CURRENTLY_RECORDING_TRACK", Color.BLACK)));
    } else if (key.equals("COVERAGES_DOWNLOAD_LOCATION") || key.equals("COVERAGES_DOWNLOAD_LOCATION_AUTO")) {
      // Either location key causes the coverage download locations to be recomputed.
      ScarpedApp.setCoverageDownloadLocations();
    } else if (key.equals("CAMERA_FOV")) {
      // Camera and renderer settings are applied through runOnGLView, and the Runnable reads the
      // preference only when it runs.
      ScarpedApp.runOnGLView(new Runnable() {
        @Override
        public void run() {
          ScarpedApp.getInstance().getScarpedApp().getNavigationAPI().setFOV(sharedPreferences.getInt("CAMERA_FOV", PreferenceKeys.CamFovDefaultValue));
        }
      });
    } else if (key.equals("BOOST_TERRAIN_BRIGHTNESS")) {
      ScarpedApp.runOnGLView(new Runnable() {
        @Override
        public void run() {
          ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI()
              .setTerrainBrightnessCorrection(sharedPreferences.getBoolean("BOOST_TERRAIN_BRIGHTNESS", false));
        }
      });
    }
    // Runs for every key, including keys with no branch above, after the fragment-specific
    // handling.
    ScarpedApp.getInstance().onSharedPreferenceChanged(sharedPreferences, key);
  }

  public void updateUI() {
  }

  /**
   * Used when the preset selector changes; always applies the "expert_mode" preset.
   */
  private void updateGPSIntervalPref() {
    SeekBarPreference intervalPref = (SeekBarPreference) findPreference(PreferenceKeys.MinSampleInterval.key);
    ScarpedApp.selectGPSTimeIntervalPreset(intervalPref, "expert_mode");
  }

  /**
   * true selects the "energy_saving" preset and false selects "trekking".
   */
  private void updateGPSIntervalPref(boolean energyMode) {
    SeekBarPreference intervalPref = (SeekBarPreference) findPreference(PreferenceKeys.MinSampleInterval.key);
    ScarpedApp.selectGPSTimeIntervalPreset(intervalPref, energyMode ? "energy_saving" : "trekking");
  }
}
