/*
 * Robolectric tests of the settings screen. Each test opens RMPreferenceFragmentActivity through
 * the options action, takes the ListView of its PreferenceFragment, and finds rows by preference
 * key. One test moves the CAMERA_FOV slider and checks the stored preference and the engine
 * camera's fov field. The other taps switches with tap and checks what reaches the display
 * information API, the dependent streaming preference and the GPS sample interval.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMPreferenceFragmentActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.Camera;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class MiscSettingsTest {

    @Before
    public void setUp() throws Exception {
        AppRun.forgetFinishingActivities();
    }


    /** "options" opens the settings; moving the camera FOV slider stores the value and hands it to the engine's camera. */
    @Test
    public void cameraFovSliderSetsTheEngineFieldOfView() throws Exception {
        Activity home = AppRun.start();
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionOptions, "options");
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(RMPreferenceFragmentActivity.class.getName(), next.getComponent().getClassName());
        RMPreferenceFragmentActivity settings = AppRun.open(next);

        // The preference fragment sits in the content frame, and its list holds one row per
        // preference.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        assertNotNull(fragment);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        SeekBar slider = null;
        // Stops at the first row whose preference key is CAMERA_FOV and searches that row's view
        // for its SeekBar.
        for (int i = 0; i < adapter.getCount() && slider == null; i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && "CAMERA_FOV".equals(((android.preference.Preference) item).getKey())) {
                slider = findSeekBar(adapter.getView(i, null, list));
            }
        }
        assertNotNull("no CAMERA_FOV slider", slider);

        // setProgress only moves the slider. The start and stop tracking calls below stand in for
        // the user's drag, so the listener handles the release.
        slider.setProgress(90);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        listener.onStopTrackingTouch(slider);
        AppRun.settle();

        assertEquals(90, PreferenceManager.getDefaultSharedPreferences(settings).getInt("CAMERA_FOV", -1));
        Camera camera = ScarpedApp.getInstance().getScarpedApp().getNavigationAPI().getCamera();
        // fov is private in Camera, so it is read through reflection; renaming the field breaks
        // this test.
        Field fov = Camera.class.getDeclaredField("fov");
        fov.setAccessible(true);
        // The slider value 90 arrives in the engine as the float 90.0.
        assertEquals(90f, fov.getFloat(camera), 0.01f);
    }

    /** Turning off network use on mobile disables streaming and tells the engine; energy saving sets the GPS interval to 10 s, and back to 2 s when off. */
    @Test
    public void networkAndEnergySavingChoicesReachTheEngineAndTheIntervalSlider() throws Exception {
        Activity home = AppRun.start();
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionOptions, "options");
        RMPreferenceFragmentActivity settings = AppRun.open(AppRun.nextStarted(5000));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

        // Connections start out allowed, so the effect of the switch shows in the next assertion.
        assertTrue(ScarpedApp.getInstance().getScarpedApp().getDisplayInformationAPI().areConnectionsAllowed());
        tap(list, "NETWORK_USAGE_ON_MOBILE");
        assertFalse(ScarpedApp.getInstance().getScarpedApp().getDisplayInformationAPI().areConnectionsAllowed());
        // Streaming on mobile is disabled together with mobile network use.
        assertFalse(fragment.findPreference("NETWORK_STREAMING_ON_MOBILE").isEnabled());

        // the interval slider itself is not offered: the energy saving choice sets the interval
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(settings).getInt("MINIMUM_SAMPLE_INTERVAL", 2));
        tap(list, "GPS_ENERGY_SAVING_MODE");
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(settings).getInt("MINIMUM_SAMPLE_INTERVAL", -1));
        // The preference is in seconds and the location listener works in milliseconds: 10 s
        // becomes 10000 ms.
        assertEquals(10000, ScarpedApp.getInstance().getRMLocationListener().getMinimumSampleIntervalMilliseconds());
        // Tapping again turns energy saving off, and the stored interval returns to 2.
        tap(list, "GPS_ENERGY_SAVING_MODE");
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(settings).getInt("MINIMUM_SAMPLE_INTERVAL", -1));
    }

    /**
     * Clicks the row whose preference key equals key, passing its position and item id, then waits
     * for the app to settle. It fails when no row carries the key.
     */
    private static void tap(ListView list, String key) throws Exception {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /**
     * Depth-first search of a view tree for the first SeekBar, the view itself included; returns
     * null when the tree has none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
