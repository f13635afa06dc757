/*
 * Opens the topographic map through a quick link whose third argument turns on the layer mode
 * flagged by TOPOMAP_METGIS_MODE. It checks that the time slider is visible and that play moves it
 * by exactly one step. A tap on the legend must then select a different layer, and play is toggled
 * off again at the end.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMTopoMap;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;

@RunWith(RobolectricTestRunner.class)
public class MapMetGisTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** The MetGis mode shows the time slider; play advances it a step, a tap on the legend picks the next layer. */
    @Test
    public void metgisPlayAdvancesTheTimeAndTheLegendCyclesTheLayer() throws Exception {
        AppRun.start();
        Intent intent = QuickLinkFactory.generateIntent("osm", "", "metgis");
        assertTrue(intent.getBooleanExtra("TOPOMAP_METGIS_MODE", false));
        RMTopoMap map = AppRun.open(intent);

        SeekBar time = map.findViewById(R.id.seekbar_metgis_layer);
        assertEquals(View.VISIBLE, time.getVisibility());
        int before = time.getProgress();
        map.findViewById(R.id.togglePlayPause).performClick();
        // Waits for exactly one step past the starting value; a slider that jumps further keeps
        // polling until the 8000 ms limit.
        AppRun.until("one animation step", 8000, () -> time.getProgress() == before + 1);

        Spinner layers = map.findViewById(R.id.metGisLayerSpinner);
        int layer = layers.getSelectedItemPosition();
        map.findViewById(R.id.imageview_metgis_layer_legend).performClick();
        AppRun.settle();
        // Any other position passes, so the test does not depend on how many layers the spinner
        // holds.
        assertNotEquals(layer, layers.getSelectedItemPosition());
        // A second press toggles play off, so the animation stops before the test ends.
        map.findViewById(R.id.togglePlayPause).performClick();
    }
}
