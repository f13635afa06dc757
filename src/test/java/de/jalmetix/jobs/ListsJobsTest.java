/*
 * Robolectric tests that follow the app's quick links from a started activity into the result
 * list, the tour suggestions, the tour book and the tours type chooser, then check what each
 * screen lists or starts. Each test fires a QuickLinkFactory link and takes the started intent
 * from SearchJobsTest.nextOf. It then opens that intent with AppRun.open and calls AppRun.settle
 * after each click before asserting. classButton and listed read the result list's button bar and
 * the expandable list in realtabcontent. The expected tour names come from the region and shapes
 * that SearchJobsTest supplies to startInRegion.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.jalmetix.main.RMMyTourBook;
import de.jalmetix.main.RMResultListHost;
import de.jalmetix.main.RMTourSuggestions;
import de.jalmetix.main.SelectToursType;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.tracker.RMMyTracksHost;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMBaseObject;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class ListsJobsTest {

    @Before
    public void fresh() throws Exception {
        // Runs before each test, so whatever AppRun keeps about finishing activities is reset per
        // case instead of being carried over from the previous one.
        AppRun.forgetFinishingActivities();
    }

    /** The class button (String tag) of the result list's button bar. */
    private static View classButton(Activity host, String cls) {
        // Buttons are matched by their view tag, not by their text: the child whose tag equals the
        // class string, such as "hiking", is returned. Only direct children of vg_tab_buttons are
        // searched.
        ViewGroup bar = (ViewGroup) host.findViewById(R.id.vg_tab_buttons);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (cls.equals(bar.getChildAt(i).getTag())) {
                return bar.getChildAt(i);
            }
        }
        // When no child matches, the test fails with the class name instead of returning null, so
        // callers can chain isSelected or performClick directly.
        throw new AssertionError("no button for class " + cls);
    }

    /** The names the list fragment (results or tour suggestions) lists, group by group. */
    private static List<String> listed(android.support.v4.app.FragmentActivity host) {
        // Both RMResultListHost and RMTourSuggestions keep their list fragment in realtabcontent,
        // so one helper serves both hosts.
        Fragment list = host.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertNotNull("no list", list);
        // Assumes the fragment's root view is itself the ExpandableListView; a wrapping layout
        // would make this cast throw.
        ExpandableListAdapter adapter = ((ExpandableListView) list.getView()).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        // Walks the groups in adapter order and collects only the children, not the group headers,
        // so the result holds the names in the order the list shows them.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                // Null children are skipped; any other child must be an RMBaseObject, or the cast
                // throws.
                if (child != null) {
                    names.add(((RMBaseObject) child).getName());
                }
            }
        }
        return names;
    }

    /** "tours:hiking" opens the result list on the hiking tab with the hiking tour only; the biking tab lists the biking tour. */
    @Test
    public void categoryLinkOpensTheResultListOnTheNamedClass() throws Exception {
        Activity home = SearchJobsTest.startInRegion(SearchJobsTest.REGION, SearchJobsTest.SHAPES);
        // The link "tours:hiking" names a category and a class. The test expects "tours" in
        // SHAPE_CATEGORY of the RMResultListHost intent and expects the hiking button to be
        // selected on open.
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionCategorySearch, "Tours", "tours:hiking", null);
        Intent intent = SearchJobsTest.nextOf(RMResultListHost.class);
        assertEquals("tours", intent.getStringExtra("SHAPE_CATEGORY"));
        RMResultListHost host = AppRun.open(intent);

        // Only the named class's button is selected, and only its tour, "Seceda Trail", is listed.
        assertTrue(classButton(host, "hiking").isSelected());
        assertTrue(!classButton(host, "biking").isSelected());
        assertEquals(Arrays.asList("Seceda Trail"), listed(host));
        AppRun.layout();
        assertTrue("the list is on screen", AppRun.onScreen(host.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView()));

        // Switching the class writes it into the host's own intent: after settle, ACTIVE_CLASS
        // holds "biking" and the list shows only the biking tour.
        classButton(host, "biking").performClick();
        AppRun.settle();
        assertEquals("biking", host.getIntent().getStringExtra("ACTIVE_CLASS"));
        assertEquals(Arrays.asList("Raschoetz Loop"), listed(host));
    }

    /** The suggestions list the tours of the category; the activities tab unchecks a class and the list follows. */
    @Test
    public void tourSuggestionsActivityFilterNarrowsTheList() throws Exception {
        Activity home = SearchJobsTest.startInRegion(SearchJobsTest.REGION, SearchJobsTest.SHAPES);
        // This link names only "Tours", yet the intent still carries category "tours". At first
        // both tours are listed, "Raschoetz Loop" before "Seceda Trail".
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionTourSuggestions, "Tours");
        Intent intent = SearchJobsTest.nextOf(RMTourSuggestions.class);
        assertEquals("tours", intent.getStringExtra("SHAPE_CATEGORY"));
        RMTourSuggestions suggestions = AppRun.open(intent);
        assertEquals(Arrays.asList("Raschoetz Loop", "Seceda Trail"), listed(suggestions));

        TabLayout tabs = (TabLayout) suggestions.findViewById(R.id.tabLayout);
        // Tab index 1 holds the class rows. Each row's checkbox shares a parent with its label,
        // which is why the parent of the "Biking" text is searched for appCompatCheckBoxSelect.
        tabs.getTabAt(1).select();
        AppRun.settle();
        View root = suggestions.getWindow().getDecorView();
        assertNotNull(AppRun.findText(root, "Hiking"));
        View biking = AppRun.findText(root, "Biking");
        assertNotNull(biking);
        ((View) biking.getParent()).findViewById(R.id.appCompatCheckBoxSelect).performClick();
        AppRun.settle();

        // Unchecking biking is checked in two places. The app-wide filter expression, run through
        // the shape database, leaves the single shape id 9004, and the visible list agrees,
        // showing only the hiking tour.
        ShapeDatabaseAPI db = ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI();
        assertEquals(Arrays.asList(BigInteger.valueOf(9004)), SearchJobsTest.ids(db.filterShapes(ScarpedApp.getInstance().getFilterExpression())));
        assertEquals(Arrays.asList("Seceda Trail"), listed(suggestions));

    }

    /** "select_tours_type" opens the tour book; its rows open the track manager on the chosen group. The type chooser's GPX button opens the import. */
    @Test
    public void tourBookAndTypeChooserOpenTheTrackManager() throws Exception {
        // Started without a region, since the tour book and the chooser are checked here only for
        // the intents they start.
        Activity home = AppRun.start();
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionSelectToursType, "Tours");
        RMMyTourBook book = AppRun.open(SearchJobsTest.nextOf(RMMyTourBook.class));

        // The GPX imports row starts RMMyTracksHost with LINK_TYPE set to the track manager, and
        // its static currentTab holds the imported origin group.
        book.findViewById(R.id.tableRowGPXImports).performClick();
        AppRun.settle();
        Intent tracks = SearchJobsTest.nextOf(RMMyTracksHost.class);
        assertEquals(QuickLinkFactory.IntentActionTrackManager, tracks.getStringExtra("LINK_TYPE"));
        assertEquals(TrackManagerAPI.getOriginGroupImported(), RMMyTracksHost.currentTab);

        // The suggestions row is checked only for starting RMTourSuggestions; that intent is taken
        // but not opened.
        book.findViewById(R.id.tableRowTourSuggestions).performClick();
        AppRun.settle();
        SearchJobsTest.nextOf(RMTourSuggestions.class);

        // the type chooser (used when the tour book is switched off): the GPX import needs the storage permission
        SelectToursType chooser = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SelectToursType.class)
                .putExtra("LINK_TYPE", QuickLinkFactory.IntentActionSelectToursType));
        // First click without the storage permission granted.
        chooser.findViewById(R.id.btnGPXImport).performClick();
        AppRun.settle();
        // only the permission is asked for
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppRun.nextStarted(500).getAction());
        // A null result within 300 ms shows that nothing else follows the permission request, so
        // the import is not started before the grant.
        assertNull(AppRun.nextStarted(300));
        // Granting the permission through Robolectric's application shadow and clicking again lets
        // the same button start RMMyTracksHost, this time with LINK_TYPE set to the GPX import.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooser.findViewById(R.id.btnGPXImport).performClick();
        AppRun.settle();
        Intent imports = SearchJobsTest.nextOf(RMMyTracksHost.class);
        assertEquals(QuickLinkFactory.IntentActionGPXImport, imports.getStringExtra("LINK_TYPE"));
    }
}
