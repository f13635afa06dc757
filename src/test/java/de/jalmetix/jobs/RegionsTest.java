/*
 * Tests for regions, coverage and zip downloads, trials and purchase screens, all run against a
 * temporary copy of the content. The class-level setup changes that copy and points
 * scarped.persistents at it: every region becomes purchasable, the DS id range becomes 0 to 1, and
 * a one-lift feed is added. Then each test starts the app, opens screens through QuickLinkFactory
 * Intents and checks the started Intents and the app's purchase and trial state. clickInDialog
 * presses a button in the newest dialog.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.jalmetix.ds.main.DSRegionSelectionHost;
import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.utils.DSRegionAdapter;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.main.Downloads;
import de.jalmetix.main.RMCoverages;
import de.jalmetix.main.RMDynamicRegion;
import de.jalmetix.main.RMMapView;
import de.jalmetix.main.RMPurchase;
import de.jalmetix.main.TopoCoveragesPurchase;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.scarpedAPI.OfflineCoverageAPI;
import de.jalmetix.scarpedAPI.ShapeObject;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

/**
 * Jobs 35-40: regions, downloads and purchases. Both regions of the default content are made purchasable here
 * (val_gardena gets DS region id 1), so nothing is bought and only the one trial can open a region.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionsTest {
    /**
     * The temporary content folder that all tests of the class share.
     */
    private static File persistents;

    @BeforeClass
    public static void purchasableRegions() throws Exception {
        persistents = Files.createTempDirectory("regions-test").toFile();
        // The path is relative, so the tests must run from the module folder where src/main/assets
        // exists.
        AppRun.copy(new File("src/main/assets/content"), persistents);
        File catalog = new File(persistents, "regions.json");
        JSONObject regions = new JSONObject(AppRun.read(catalog));
        JSONArray list = regions.getJSONArray("regions");
        for (int i = 0; i < list.length(); i++) {
            // Every region becomes purchasable, so no region can open without the trial.
            list.getJSONObject(i).put("purchasable", true);
            if (list.getJSONObject(i).getString("name").equals("val_gardena_winter")) {
                list.getJSONObject(i).put("sortIndex", 1);
            }
        }
        AppRun.write(catalog, regions.toString());
        // The DS region ids run from 0 to 1, which covers the region id 1 that the lift feed uses.
        AppRun.write(new File(persistents, "server/ds/config.json"), "{\"minRegionID\": 0, \"maxRegionID\": 1}");
        // A single lift in region 1 with pid 101. The lifts test expects the map to open the shape
        // whose FU_DB_ID is "101".
        AppRun.write(new File(persistents, "server/ds/lifts.json"), "[{\"id\": 1, \"regionId\": 1, \"skiresortRID\": 1, \"pid\": 101,"
                + " \"name\": \"Ciampinoi Test\", \"number\": \"7\", \"typeName\": \"Gondola\", \"typeCode\": \"GD\","
                + " \"infoText\": \"\", \"capacity\": 2400, \"state\": \"opened\", \"openStart\": \"08:30\", \"openEnd\": \"16:30\"}]");
        // Set once before every test of the class, so each app started in this class uses the
        // changed copy.
        System.setProperty("scarped.persistents", persistents.getAbsolutePath());
    }

    @AfterClass
    public static void defaultContent() {
        // Cleared after the class, so later test classes get the default content again.
        System.clearProperty("scarped.persistents");
    }

    /**
     * The Lifts button opens the region selection on its Lifts tab; a lift of the feed (in val_gardena, DS region 1,
     * made the active region through its trial) flies the map to the lift shape with that FU_DB_ID.
     */
    @Test
    public void liftsTabListsTheFeedsLiftAndATapFliesToItsShape() throws Exception {
        // DSUtils is a singleton that keeps the engine of the first test in this JVM: it starts afresh for this test's one
        AppRun.freshDSState();
        // Sets the DSUtils static field named mCurrentRegionLifts to the invalid region index
        // before the app starts.
        AppRun.setStatic(DSUtils.class, "mCurrentRegionLifts", DynamicRegionsAPI.getInvalidRegionIndex());
        DSRootView home = (DSRootView) AppRun.start();
        ScarpedApp app = ScarpedApp.getInstance();
        DynamicRegionsAPI regions = app.getScarpedApp().getDynamicRegionsAPI();
        long valGardena = regions.getRegionIndex("val_gardena_winter");
        // Calling this with true is what puts val_gardena into its trial here, so that
        // selectRegion can activate it.
        app.isRegionInTrialPeriod(valGardena, true);
        home.selectRegion(valGardena, false, null);
        // Activation happens asynchronously, so the test waits until val_gardena is the active
        // region.
        AppRun.until("the region activation", 5000, () -> regions.getActiveRegion() == valGardena);

        home.actionLifts(null);
        // Opens the first started screen that is not DSRootView, which must be the region
        // selection host.
        DSRegionSelectionHost host = AppRun.open(AppRun.nextOtherThan(DSRootView.class));
        AppRun.layout();
        TabHost tabs = (TabHost) host.findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        for (String tab : new String[] {"LIFTS", "WEATHER", "WEBCAMS"}) {
            assertNotNull(tab, AppRun.findText(tabs.getTabWidget(), tab));
        }
        assertEquals("Lifts", tabs.getCurrentTabTag());
        assertEquals("Lifts", DSRegionSelectionHost.getCurrentCategory());

        ExpandableListView list = (ExpandableListView) host.findViewById(android.R.id.list);
        DSRegionAdapter adapter = (DSRegionAdapter) list.getExpandableListAdapter();
        // Expands and selects only the group for DS region 1, so its lift and select rows become
        // child views.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getRegionId(g) == 1) {
                list.expandGroup(g);
                list.setSelectedGroup(g);
            }
        }
        AppRun.layout();
        View row = AppRun.findText(list, "Ciampinoi Test");
        assertNotNull(row);
        // Climbs to the list's direct child, so getPositionForView returns the row's position.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // forget the screens started before the tap
        }
        int position = list.getPositionForView(row);
        // Uses the adapter's own item id for that position, as a real tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));

        Intent map = AppRun.nextStarted(5000);
        assertEquals(RMMapView.class.getName(), map.getComponent().getClassName());
        // The map Intent carries the shape id as a BigInteger, which is looked up in the shape
        // database.
        ShapeObject lift = app.getScarpedApp().getShapeDatabaseAPI().getShapeObject((BigInteger) map.getSerializableExtra("SHAPE_ID"));
        assertEquals("101", lift.getAttributeValue("FU_DB_ID"));

        // the select row of region 1 makes it the DS region and goes to the home screen
        for (int i = 0; i < list.getChildCount(); i++) {
            View select = list.getChildAt(i).findViewById(de.jalmetix.package_placeholder.R.id.ButtonSelectRegion);
            if (select != null && ((DSRegionAdapter.SelectRegionChildViewHolder) select.getTag()).getRegionID() == 1) {
                select.performClick();
            }
        }
        assertEquals(1, DSUtils.getCurrentRegionID());
        assertEquals(DSRootView.class.getName(), AppRun.nextStarted(5000).getComponent().getClassName());
    }

    /**
     * The region page offers the trial; confirming starts it on that region only. Buying stays unpaid, and
     * the other region gets no second trial.
     */
    @Test
    public void regionPageStartsTheOneTrialAndBuyingStaysUnpaid() throws Exception {
        Activity home = AppRun.start();
        ScarpedApp app = ScarpedApp.getInstance();
        DynamicRegionsAPI regions = app.getScarpedApp().getDynamicRegionsAPI();
        long valGardena = regions.getRegionIndex("val_gardena_winter");
        long dolomiti = regions.getRegionIndex("dolomiti_superski_winter");

        // The region page is started from the home screen, and restarts of DSRootView are skipped.
        QuickLinkFactory.startDynamicRegionActivity(home, valGardena);
        Intent intent = AppRun.nextOtherThan(DSRootView.class);
        assertEquals(RMDynamicRegion.class.getName(), intent.getComponent().getClassName());
        RMDynamicRegion page = AppRun.open(intent);
        Button select = (Button) page.findViewById(de.jalmetix.package_placeholder.R.id.selectRegion);
        // Before any trial, the button offers "Trial". After confirming, it reads "Select a
        // region".
        assertEquals("Trial", select.getText().toString());

        select.performClick();
        AppRun.settle();
        // The trial starts only when the confirmation dialog is answered with OK.
        clickInDialog("OK");
        assertTrue(app.isTrialRegion(valGardena));
        assertTrue(app.isRegionActivateable(valGardena));
        assertEquals("Select a region", select.getText().toString());

        // buyRegion leaves both regions unpurchased.
        page.buyRegion(null);
        AppRun.settle();
        assertFalse(app.isRegionPurchased(valGardena));
        assertFalse(app.isRegionPurchased(dolomiti));
        // Asking with true does not grant dolomiti a trial, because the one trial is already in
        // use on val_gardena.
        assertFalse(app.isRegionInTrialPeriod(dolomiti, true));
        assertFalse(app.isRegionActivateable(dolomiti));
    }

    /** A tap on a region's row copies its coverage package from the store; a package the store lacks stays missing. */
    @Test
    public void coverageRowDownloadsThePackageOfTheStore() throws Exception {
        AppRun.start();
        ScarpedApp app = ScarpedApp.getInstance();
        OfflineCoverageAPI coverages = app.getScarpedApp().getOfflineCoverageAPI();
        File store = app.getScarpedApp().getServerStoreDir();
        // AppRun.write creates the store file and its folders. Files.write then replaces its empty
        // content with the package bytes.
        byte[] pack = "terrain package of val gardena".getBytes(StandardCharsets.UTF_8);
        Files.write(AppRun.write(new File(store, "coverages/val_gardena_terrain"), "").toPath(), pack);
        // Uses the first coverage index linked to each region.
        final long vg = coverages.getCoverageIndicesForAssociatedRegion("val_gardena_winter").get(0);
        final long ds = coverages.getCoverageIndicesForAssociatedRegion("dolomiti_superski_winter").get(0);
        // Deletes val_gardena's local coverage file, so the tap has something to download.
        coverages.getCoverageFile(vg).delete();

        RMCoverages screen = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionCoverages, "", "", null));
        AppRun.layout();
        AppRun.tap(screen, "Val Gardena / Alpe di Siusi");
        // The copy runs in the background. Once it is available, its bytes must equal the store's
        // package.
        AppRun.until("the coverage download", 5000, () -> coverages.isCoverageAvailable(vg));
        assertArrayEquals(pack, Files.readAllBytes(coverages.getCoverageFile(vg).toPath()));
        AppRun.layout();
        View row = AppRun.findText(screen.getWindow().getDecorView(), "Val Gardena / Alpe di Siusi");
        // The Downloaded switch sits in the same parent as the row's title text.
        Switch downloaded = (Switch) ((View) row.getParent()).findViewById(de.jalmetix.package_placeholder.R.id.switchDownloaded);
        assertTrue(downloaded.isChecked());

        AppRun.tap(screen, "Dolomiti Superski");
        // The store has no Dolomiti package, so there is nothing to wait for. The pause gives any
        // attempt time to run before the test checks that neither the coverage nor a download file
        // appeared.
        Thread.sleep(300);
        AppRun.settle();
        assertFalse(coverages.isCoverageAvailable(ds));
        assertFalse(coverages.getCoverageDownloadFile(ds).exists());
    }

    /**
     * The html downloads list the zip of every activatable region the store holds (here only the trial
     * region); a tap and Yes download it. Another category closes the screen.
     */
    @Test
    public void downloadsListTheActivatableRegionsZipAndDownloadIt() throws Exception {
        AppRun.start();
        ScarpedApp app = ScarpedApp.getInstance();
        File store = app.getScarpedApp().getServerStoreDir();
        // Both zips are in the store, but only val_gardena gets a trial, so it alone is
        // activatable.
        AppRun.write(new File(store, "val_gardena_winter.zip"), "zip of val gardena");
        AppRun.write(new File(store, "dolomiti_superski_winter.zip"), "zip of dolomiti");
        app.isRegionInTrialPeriod(app.getScarpedApp().getDynamicRegionsAPI().getRegionIndex("val_gardena_winter"), true);

        Downloads screen = AppRun.open(QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionDownloads, "", "html", null));
        final ListView list = (ListView) screen.findViewById(android.R.id.list);
        // After the single row shows up, the pause and settle give a late second row the chance to
        // appear before the count is checked again.
        AppRun.until("the file info", 5000, () -> list.getAdapter().getCount() == 1);
        Thread.sleep(200);
        AppRun.settle();
        assertEquals(1, list.getAdapter().getCount());
        // Each list item is the local target path that Downloads.getFilePath gives for the zip
        // name.
        String path = (String) list.getAdapter().getItem(0);
        assertEquals(Downloads.getFilePath("val_gardena_winter.zip"), path);

        list.performItemClick(null, 0, 0);
        AppRun.settle();
        clickInDialog("Yes");
        final File local = new File(path);
        // 18 is the byte length of "zip of val gardena", so the wait ends only once the whole file
        // has been copied.
        AppRun.until("the download", 5000, () -> local.isFile() && local.length() == 18);
        assertEquals("zip of val gardena", AppRun.read(local));

        ActivityController<Downloads> other = Robolectric.buildActivity(Downloads.class,
                QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionDownloads, "", "htmls", null)).setup();
        AppRun.settle();
        assertTrue(other.get().isFinishing());
        // a finished screen gets destroyed, as on a device
        other.pause().stop().destroy();
    }

    /** The implicit purchase screen tells the feature is not in the demo and nothing can be bought; nothing is paid. */
    @Test
    public void purchaseScreenOffersNothingAndNothingGetsPaid() throws Exception {
        AppRun.start();
        ScarpedApp app = ScarpedApp.getInstance();
        Intent intent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionPurchasesImplicit, "", "", null);
        // The implicit purchase Intent resolves to the RMPurchase screen.
        assertEquals(RMPurchase.class.getName(), intent.getComponent().getClassName());
        RMPurchase screen = AppRun.open(intent);
        AppRun.settle();
        assertNotNull(AppRun.findText(screen.getWindow().getDecorView(),
                "This function is not part of the demo.\nPurchases are not available."));
        // The screen lists no purchasable items.
        assertEquals(0, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());

        String sku = ScarpedApp.getSubscriptionSKU("365");
        // Asking to buy the 365 subscription leaves the SKU unpurchased and full features off.
        app.purchaseItem(screen, sku);
        AppRun.settle();
        assertFalse(app.isSKUPurchased(sku));
        assertFalse(app.fullFeaturesActivated());
    }

    /** The topo coverage purchase is a placeholder whose buy button is disabled. */
    @Test
    public void topoCoveragePurchaseButtonIsDisabled() throws Exception {
        AppRun.start();
        TopoCoveragesPurchase screen = AppRun.open(
                QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionTopoCoveragesPurchase, "", "", null));
        Button buy = (Button) screen.findViewById(de.jalmetix.package_placeholder.R.id.bt_purchase);
        assertFalse(buy.isEnabled());
        assertEquals("Coming soon", buy.getText().toString());
    }

    // ---- helpers

    /** Clicks the button of the app's latest dialog that shows the text (the app's builder draws its own buttons). */
    private static void clickInDialog(String text) throws Exception {
        // Fails the test if no dialog exists or if no view in it shows the text. settle lets the
        // click's effects run before the caller checks them.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View button = AppRun.findText(dialog.getWindow().getDecorView(), text);
        assertNotNull(button);
        button.performClick();
        AppRun.settle();
    }

}
