/*
 * Robolectric tests of the app's search screens against a region whose shapes.json the test writes
 * itself. They cover free text search, the only-current-region switch, the POI searcher fed from a
 * pois.json in the server store, and the category search form. Each test first runs startInRegion,
 * starts the search through QuickLinkFactory, and opens the activity that nextOf finds among the
 * started intents. It then types or taps and checks the list adapter, the extras of the next
 * started activity or the app's fly-to information. REGION, SHAPES, startInRegion and nextOf are
 * package-visible because SearchMapTest reuses them.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.RMActivity;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMResultListHost;
import de.jalmetix.main.RMSearch;
import de.jalmetix.main.RMSearchActivity;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.FlyToInformation;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeIDArray;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.POISearcher;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.SearchData;
import de.jalmetix.utils.SimpleImageTextAdapter;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void fresh() throws Exception {
        AppRun.forgetFinishingActivities();
    }

    /**
     * Region key given to getRegionIndex, and also the folder name under regions/ where the shapes
     * file is written.
     */
    static final String REGION = "val_gardena_winter";

    /** Cabins (one search attribute "kind"), a hiking tour and a biking tour, all inside Val Gardena. */
    static final String SHAPES = "{"
            + "\"categories\": {\"cabins\": {\"title\": \"Cabins\", \"classes\": [\"cabin\"]},"
            + "  \"tours\": {\"title\": \"Tours\", \"classes\": [\"hiking\", \"biking\"]}},"
            + "\"classes\": {\"cabin\": {\"title\": \"Cabin\", \"searchAttributes\": [\"kind\"]},"
            + "  \"hiking\": {\"title\": \"Hiking\"}, \"biking\": {\"title\": \"Biking\"}},"
            + "\"shapes\": ["
            + " {\"id\": 9001, \"class\": \"cabin\", \"category\": \"cabins\", \"name\": \"Alpha Hütte\", \"attributes\": {\"kind\": \"alpine\"}, \"points\": [[46.57, 11.70, 2000]]},"
            + " {\"id\": 9002, \"class\": \"cabin\", \"category\": \"cabins\", \"name\": \"Beta Hütte\", \"attributes\": {\"kind\": \"valley\"}, \"points\": [[46.56, 11.68, 1500]]},"
            + " {\"id\": 9003, \"class\": \"cabin\", \"category\": \"cabins\", \"name\": \"Gamma Hütte\", \"attributes\": {\"kind\": \"valley\"}, \"points\": [[46.55, 11.66, 1400]]},"
            + " {\"id\": 9004, \"class\": \"hiking\", \"category\": \"tours\", \"name\": \"Seceda Trail\", \"attributes\": {}, \"points\": [[46.60, 11.72, 2000], [46.61, 11.73, 2500]]},"
            + " {\"id\": 9005, \"class\": \"biking\", \"category\": \"tours\", \"name\": \"Raschoetz Loop\", \"attributes\": {}, \"points\": [[46.58, 11.69, 1300], [46.59, 11.70, 1600]]}"
            + "]}";

    /** Starts the app, writes the shapes of the region and activates it from the home screen. */
    static Activity startInRegion(String region, String shapesJson) throws Exception {
        // ScarpedApp.getInstance is only called after the app has been started, since the
        // persistents path is read from it.
        Activity home = AppRun.start();
        // Shapes go to <persistents>/regions/<region>/shapes.json; mkdirs makes the missing
        // folders, and its result is ignored, so an existing folder does no harm.
        File file = new File(ScarpedApp.getInstance().getPersistentsPath(), "regions/" + region + "/shapes.json");
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream, so the whole JSON is written before the region is
        // selected.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(shapesJson.getBytes(StandardCharsets.UTF_8));
        }
        final DynamicRegionsAPI regions = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        // The active region is compared with this index, so the wait ends only once selectRegion
        // has switched to this region.
        final long index = regions.getRegionIndex(region);
        ((RMActivity) home).selectRegion(index, false, null);
        AppRun.until("the region is active", 5000, () -> regions.getActiveRegion() == index);
        AppRun.settle();
        return home;
    }

    /** The next started activity of that class; others started before it are passed over. */
    static Intent nextOf(Class<?> cls) throws Exception {
        // nextOf takes started intents one by one, waiting up to 3000 ms for each, and passes over
        // those of other classes; a null ends the loop and fails the assert with the class name.
        Intent next;
        do {
            next = AppRun.nextStarted(3000);
        } while (next != null && !next.getComponent().getClassName().equals(cls.getName()));
        assertNotNull("no " + cls.getSimpleName() + " started", next);
        return next;
    }

    /**
     * Copies the ShapeIDArray by index into a List, so assertEquals can compare it with
     * Arrays.asList.
     */
    static List<BigInteger> ids(ShapeIDArray array) {
        List<BigInteger> ids = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            ids.add(array.get(i));
        }
        return ids;
    }

    /** Free text "Hütte" lists the cabins (first occurrence first); a tap flies the map to the cabin. */
    @Test
    public void freeTextSearchListsTheMatchingShapesAndATapFliesToOne() throws Exception {
        Activity home = startInRegion(REGION, SHAPES);
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionSearch, "Search");
        RMSearchActivity search = AppRun.open(nextOf(RMSearchActivity.class));

        ((EditText) search.findViewById(R.id.etSearch)).setText("Hütte");
        final ListView list = (ListView) search.findViewById(R.id.lvSearchResults);
        // Only the three cabins hold "Hütte"; neither tour name does, so three hits means the
        // search is complete.
        AppRun.until("three hits", 5000, () -> list.getAdapter().getCount() == 3);
        AppRun.settle();
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // Names are read from the adapter in list order, so the assert below checks the ranking
        // too.
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((SearchData) adapter.getItem(i)).getName());
        }
        // the region's display name follows the name; "Beta Hütte" holds the text earliest
        assertEquals(Arrays.asList("Beta Hütte (Val Gardena)", "Alpha Hütte (Val Gardena)", "Gamma Hütte (Val Gardena)"), names);

        // Row 2 is "Gamma Hütte", shape 9003 at 46.55 / 11.66, which is what the extra and the fly
        // target are checked against.
        list.performItemClick(list.getChildAt(2), 2, adapter.getItemId(2));
        AppRun.settle();
        Intent map = nextOf(RMMapView.class);
        // The shape id travels as a serializable BigInteger extra, so it is compared with
        // BigInteger.valueOf and not with a long.
        assertEquals(BigInteger.valueOf(9003), map.getSerializableExtra("SHAPE_ID"));
        FlyToInformation fly = ScarpedApp.getInstance().getFlyToInfo();
        assertNotNull(fly);
        assertEquals(46.55, fly.getTargetPosition().getLat(), 0.001);
        assertEquals(11.66, fly.getTargetPosition().getLon(), 0.001);
    }

    /** The "only current region" switch drops, from the running search, the hits that belong to another region. */
    @Test
    public void regionSwitchNarrowsTheRunningSearch() throws Exception {
        // Cuts SHAPES before its last ']' (the end of the shapes array), appends a fourth cabin
        // whose attributes name another region, and closes again with "]}".
        String shapes = SHAPES.substring(0, SHAPES.lastIndexOf(']')) + ", {\"id\": 9006, \"class\": \"cabin\", \"category\": \"cabins\","
                + " \"name\": \"Delta Hütte\", \"attributes\": {\"kind\": \"alpine\", \"region\": \"dolomiti_superski\"}, \"points\": [[46.58, 11.71, 2100]]}]}";
        Activity home = startInRegion(REGION, shapes);
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionSearch, "Search");
        RMSearchActivity search = AppRun.open(nextOf(RMSearchActivity.class));

        ((EditText) search.findViewById(R.id.etSearch)).setText("Hütte");
        final ListView list = (ListView) search.findViewById(R.id.lvSearchResults);
        // Four hits: the three Val Gardena cabins plus "Delta Hütte".
        AppRun.until("four hits", 5000, () -> list.getAdapter().getCount() == 4);

        search.findViewById(R.id.switchListOnlyCurrentRegion).performClick();
        // Waiting for three hits again shows that the switch filters the running search without
        // retyping the text.
        AppRun.until("three hits of Val Gardena", 5000, () -> list.getAdapter().getCount() == 3);
        // Each remaining name ends with the Val Gardena suffix, so the dropped hit is the cabin of
        // the other region.
        for (int i = 0; i < 3; i++) {
            assertTrue(((SearchData) list.getAdapter().getItem(i)).getName().endsWith("Hütte (Val Gardena)"));
        }
    }

    /** Online POIs (as EntryActivity starts it): the server's POIs whose name holds the text; a tap flies 4000 m away onto the POI at terrain height. */
    @Test
    public void poiSearchListsTheServersPoisAndATapFliesToOne() throws Exception {
        Activity home = startInRegion(REGION, SHAPES);
        // The POIs file goes to the server store directory, not to the region folder where the
        // shapes were written.
        File pois = new File(ScarpedApp.getInstance().getScarpedApp().getServerStoreDir(), "pois.json");
        pois.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pois)) {
            // "seiser" is typed in lower case and matches "Seiser Alm Hotel" and "Seiser Bahn",
            // but not "Ortisei Station", so two hits are expected.
            out.write(("[{\"name\": \"Seiser Alm Hotel\", \"icon\": \"\", \"lat\": 46.54, \"lon\": 11.62},"
                    + " {\"name\": \"Ortisei Station\", \"icon\": \"\", \"lat\": 46.575, \"lon\": 11.67},"
                    + " {\"name\": \"Seiser Bahn\", \"icon\": \"\", \"lat\": 46.56, \"lon\": 11.68}]").getBytes(StandardCharsets.UTF_8));
        }
        android.os.Bundle extras = new android.os.Bundle();
        // USE_POI_SEARCHER switches the screen to the POI search; it is passed through the
        // overload of startActivity that takes an extras bundle, with an empty title.
        extras.putBoolean("USE_POI_SEARCHER", true);
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionSearch, "", extras);
        RMSearchActivity search = AppRun.open(nextOf(RMSearchActivity.class));

        ((EditText) search.findViewById(R.id.etSearch)).setText("seiser");
        final ListView list = (ListView) search.findViewById(R.id.lvSearchResults);
        AppRun.until("two hits", 5000, () -> list.getAdapter().getCount() == 2);
        AppRun.settle();
        ListAdapter adapter = list.getAdapter();
        // These items are POISearcher.SearchData, a different type from the SearchData of the
        // shape searches, and their names have no region suffix.
        assertEquals("Seiser Alm Hotel", ((POISearcher.SearchData) adapter.getItem(0)).name);
        assertEquals("Seiser Bahn", ((POISearcher.SearchData) adapter.getItem(1)).name);

        // Row 1 is "Seiser Bahn" at 46.56 / 11.68, the same point as the cabin 9002 in SHAPES.
        list.performItemClick(list.getChildAt(1), 1, adapter.getItemId(1));
        AppRun.settle();
        nextOf(RMMapView.class);
        FlyToInformation fly = ScarpedApp.getInstance().getFlyToInfo();
        assertEquals(46.56, fly.getTargetPosition().getLat(), 0.0001);
        assertEquals(11.68, fly.getTargetPosition().getLon(), 0.0001);
        // The camera distance is checked to 0.01 m and the height to 1 m.
        assertEquals(4000, fly.getDistance(), 0.01);
        // the cabin "Beta Hütte" stands there at 1500 m
        assertEquals(1500, fly.getTargetHeight(), 1);
    }

    /** A category with one class and one search attribute opens RMSearch; a value opens the result list filtered to it. */
    @Test
    public void categorySearchValueOpensTheResultListFilteredByIt() throws Exception {
        Activity home = startInRegion(REGION, SHAPES);
        // Category "cabins" has one class, "cabin", with one search attribute, "kind", so the
        // RMSearch form opens directly.
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionCategorySearch, "Cabins", "cabins", null);
        RMSearch form = AppRun.open(nextOf(RMSearch.class));

        // The rows are the distinct values of "kind": "alpine" from 9001 and "valley" shared by
        // 9002 and 9003, two rows for three cabins; containsAll leaves their order open.
        ListView values = (ListView) form.findViewById(R.id.list);
        SimpleImageTextAdapter adapter = (SimpleImageTextAdapter) values.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(adapter.getItem(i).text);
        }
        assertEquals(2, texts.size());
        assertTrue(texts.containsAll(Arrays.asList("alpine", "valley")));

        // The row of "valley" is looked up at runtime because the order of the values is not fixed
        // by the asserts above.
        int valley = texts.indexOf("valley");
        values.performItemClick(values.getChildAt(valley), valley, adapter.getItemId(valley));
        AppRun.settle();
        Intent results = nextOf(RMResultListHost.class);
        assertEquals("cabins", results.getStringExtra("SHAPE_CATEGORY"));
        // The tap leaves a filter expression in ScarpedApp; filtering the database with it in name
        // order gives Beta (9002) before Gamma (9003), the two valley cabins.
        ShapeDatabaseAPI db = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
        assertEquals(Arrays.asList(BigInteger.valueOf(9002), BigInteger.valueOf(9003)),
                ids(db.filterShapes(ScarpedApp.getInstance().getFilterExpression(), db.orderByName(true), 0)));
    }
}
