/*
 * Robolectric tests of the topo map's offline tile selection. The first test opens the map in
 * tiles-grid mode through QuickLinkFactory and checks that saving without a name only shows the
 * hint toast. It then creates a named selection through RMTopoDownloadsManager and checks the
 * result twice: as a stored RMCustomSelection, and as a Mapbox offline region whose bounds and max
 * zoom match the box. The second test opens the custom selection download from the options menu
 * and reads the size label from the text marker drawn on the map.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import de.jalmetix.main.RMTopoMap;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMCustomSelection;
import de.jalmetix.utils.RMCustomSelections;
import de.jalmetix.utils.RMMapboxManager;
import de.jalmetix.utils.RMTextMarkerView;
import de.jalmetix.utils.RMTopoDownloadsManager;

@RunWith(RobolectricTestRunner.class)
public class MapOfflineTilesTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /** "Save selection" without a name shows the hint; a drawn selection with max zoom 14 becomes a stored custom selection and a Mapbox offline region over its box. */
    @Test
    public void newSelectionIsStoredAndDownloadedAsAnOfflineRegion() throws Exception {
        AppRun.start();
        Intent intent = QuickLinkFactory.generateIntent("osm", "", "tiles_grid");
        assertTrue(intent.getBooleanExtra("TOPOMAP_TILES_GRID_MODE", false));
        RMTopoMap map = AppRun.open(intent);

        // "Save selection", then download without a name: the hint, no selection
        map.findViewById(R.id.SaveSelection).performClick();
        // Start download is clicked before any name is typed, which is what brings up the hint.
        // The latest alert dialog here is the one SaveSelection opened just above.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.topo_coverage_dialog_startdownload).performClick();
        AppRun.settle();
        assertEquals(CommonUtils.translateString("custom_topo_coverage_name_hint"), ShadowToast.getTextOfLatestToast());
        // The failed attempt must store nothing; otherwise the later lookup by name could not tell
        // the two attempts apart.
        assertTrue(RMCustomSelections.Companion.getListOfCustomSelections().isEmpty());

        // left = west, top = north, right = east, bottom = south
        RectF box = new RectF(11.6f, 46.6f, 11.8f, 46.5f);
        // Counts the tiles over zoom levels 12 to 14. The same count is handed to the download
        // call below as both tile totals.
        long tiles = RMTopoDownloadsManager.Companion.totalNumberOfTiles(box, 12, 14);
        assertTrue(tiles > 0);
        // the download dialog's size estimate
        RMTopoDownloadsManager.Companion.calculateEstimate(box, 14);
        RMTopoDownloadsManager.Companion.getInstance().createNewSelectionAndDownload(false, "Gardena", box, 12, 14, tiles, tiles,
                "1 MB", "1 MB", -1L, new ArrayList<List<Rect>>());

        // The test polls for the name instead of reading it right away, with a limit of 5000 ms;
        // the string describes what it waited for.
        AppRun.until("the stored selection", 5000, () -> RMCustomSelections.Companion.exists("Gardena"));
        RMCustomSelection selection = RMCustomSelections.Companion.getCustomSelection("Gardena");
        assertNotNull(selection);
        assertEquals(14, selection.getMaxZoom());

        // A one-element array holds the callback's result, because the anonymous class can only
        // capture an effectively final local. A null in slot 0 means no answer yet.
        final OfflineRegion[][] regions = new OfflineRegion[1][];
        OfflineManager.getInstance(RuntimeEnvironment.getApplication()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                regions[0] = offlineRegions;
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        });
        // The list arrives through the callback, so the test waits until slot 0 is set. An error
        // throws from the callback instead.
        AppRun.until("the offline region list", 3000, () -> regions[0] != null);
        OfflineRegion found = null;
        // Regions are matched by the name RMCustomSelections reads from them. If several carry the
        // name, the last one wins.
        for (OfflineRegion region : regions[0]) {
            if (RMCustomSelections.Companion.getRegionName(region).equals("Gardena")) {
                found = region;
            }
        }
        assertNotNull(found);
        OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) found.getDefinition();
        // Left 11.6 becomes west and top 46.6 becomes north. The tolerance absorbs the
        // float-to-double widening: 46.6f reads back as about 46.5999985.
        assertEquals(46.6, definition.getBounds().getLatNorth(), 1e-4);
        assertEquals(11.6, definition.getBounds().getLonWest(), 1e-4);
        // The definition holds max zoom as a double, so 14 is compared as 14.0.
        assertEquals(14.0, definition.getMaxZoom(), 1e-9);
    }

    /** From the topo map's menu item: the drawn selection shows its size estimate in its middle. */
    @Test
    public void drawnSelectionShowsItsSize() throws Exception {
        AppRun.start();
        RMTopoMap map = AppRun.open(QuickLinkFactory.generateIntent("osm", "", ""));
        // onOptionsItemSelected returns true when the item is handled, which the test requires
        // before it looks for the label.
        assertTrue(map.onOptionsItemSelected(new RoboMenuItem(R.id.custom_selection_download)));
        AppRun.settle();
        String label = null;
        // Scans every marker and keeps the text of the last RMTextMarkerView; label stays null if
        // none is drawn.
        for (Marker marker : RMMapboxManager.Companion.getMapviewMap().getMarkers()) {
            if (marker instanceof RMTextMarkerView) {
                label = ((RMTextMarkerView) marker).getText();
            }
        }
        assertNotNull(label);
        // The label must be the translated "ca" text, a space, a number without a leading zero, a
        // space, and B with an optional K, M or G prefix. So "… 12 MB" passes, while "… 0 B" or "…
        // 1.5 MB" fail. The label doubles as the failure message.
        assertTrue(label, label.matches(CommonUtils.translateString("ca") + " [1-9][0-9]* [KMG]?B"));
    }
}
