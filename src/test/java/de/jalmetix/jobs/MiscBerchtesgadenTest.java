/*
 * Robolectric tests of two feed-driven screens. Each test writes JSON into ScarpedApp's server
 * store directory with store, starts the screen through QuickLinkFactory with open, and reads its
 * ListView rows through the adapter. The events test checks month paging, one row per date, and
 * the HTML handed to RMWebView. The path conditions test checks filtering, ordering by severity,
 * and the intent that flies the map to a shape. Both tests write their feeds before opening the
 * screen.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.jalmetix.main.BerchtesgadenEvents;
import de.jalmetix.main.PathConditions;
import de.jalmetix.main.RMWebView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.DynamicRegionsAPI;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class MiscBerchtesgadenTest {

    @Before
    public void setUp() throws Exception {
        AppRun.forgetFinishingActivities();
    }


    /**
     * Writes the JSON to a path relative to the server store directory, creating missing parent
     * directories. Try-with-resources closes the writer, so the whole text is on disk when the
     * call returns. FileWriter uses the platform default charset.
     */
    private static void store(String path, String json) throws IOException {
        File f = new File(ScarpedApp.getInstance().getScarpedApp().getServerStoreDir(), path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(json);
        }
    }

    /**
     * Starts the action from the given activity and takes the next started intent within 5000 ms.
     * It asserts the intent targets the expected class and returns the activity opened from it, so
     * a wrong target fails before any cast.
     */
    private static <T extends Activity> T open(Activity from, String action, Class<T> expected) throws Exception {
        QuickLinkFactory.startActivity(from, action, "");
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return AppRun.open(next);
    }

    /**
     * Reads the text of a view inside a row; the view under the id must be a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The events of the store's feed are listed by month; a tap shows the event's description. */
    @Test
    public void eventsAreListedPerMonthAndATapShowsTheDescription() throws Exception {
        Activity home = AppRun.start();
        // Months are formatted with Locale.US, so the digits in the JSON dates are ASCII whatever
        // the device locale.
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM", Locale.US);
        Calendar now = Calendar.getInstance();
        String thisMonth = month.format(now.getTime());
        // Calendar.add rolls the year over, so in December the next month is January of the
        // following year.
        now.add(Calendar.MONTH, 1);
        String nextMonth = month.format(now.getTime());
        // Almabtrieb falls on the 12th of the current month, with start and end times. Konzert has
        // two dates next month, given out of order and without an end.
        store("berchtesgaden/events.json", "["
                + "{\"title\": \"Almabtrieb\", \"description\": \"Cows <b>come down</b>\", \"dates\": [{\"start\": \"" + thisMonth + "-12T10:00\", \"end\": \"" + thisMonth + "-12T16:30\"}]},"
                + "{\"title\": \"Konzert\", \"description\": \"Brass band\", \"dates\": [{\"start\": \"" + nextMonth + "-20T19:00\"}, {\"start\": \"" + nextMonth + "-03T19:00\"}]}"
                + "]");

        BerchtesgadenEvents events = open(home, QuickLinkFactory.IntentActionBerchtesgadenEvents, BerchtesgadenEvents.class);
        ListView list = (ListView) events.findViewById(R.id.list);
        // Only the current month's event is listed at first.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Almabtrieb", text(row, R.id.tvTitle));
        // The date text starts with the day and a dot, so only its first three characters are
        // checked, e.g. "12.".
        assertEquals("12.", text(row, R.id.tvDate).substring(0, 3));
        assertEquals("10:00", text(row, R.id.tvTimeStart));
        assertEquals("16:30", text(row, R.id.tvTimeEnd));
        // On the first month no previous page is offered, while the next month has events.
        assertEquals(View.INVISIBLE, events.findViewById(R.id.ibMonthPrev).getVisibility());
        assertEquals(View.VISIBLE, events.findViewById(R.id.ibMonthNext).getVisibility());

        events.findViewById(R.id.ibMonthNext).performClick();
        AppRun.settle();
        // Each date of Konzert is a row of its own, sorted by day: the 03 entry comes before the
        // 20 entry, although the feed lists 20 first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("03.", text(list.getAdapter().getView(0, null, list), R.id.tvDate).substring(0, 3));
        assertEquals("20.", text(list.getAdapter().getView(1, null, list), R.id.tvDate).substring(0, 3));
        assertEquals(View.VISIBLE, events.findViewById(R.id.ibMonthPrev).getVisibility());
        // With no later events the next button is hidden, and going back is now possible.
        assertEquals(View.INVISIBLE, events.findViewById(R.id.ibMonthNext).getVisibility());

        // Position 1 is the 20th; the tap starts RMWebView with the event's HTML in the CONTENT
        // extra.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent web = AppRun.nextStarted(2000);
        assertNotNull(web);
        assertEquals(RMWebView.class.getName(), web.getComponent().getClassName());
        String content = web.getStringExtra("CONTENT");
        // The HTML closes the title's h3 heading and its div right before the description, then
        // ends the body.
        assertTrue(content, content.contains(">Konzert</h3></div>Brass band</body>"));
        RMWebView page = AppRun.open(web);
        // The page must load exactly the CONTENT string, read back from the WebView's shadow.
        assertEquals(content, shadowOf((WebView) page.findViewById(R.id.rm_webview)).getLastLoadData().data);
    }

    /** Path conditions list the non-green entries of the feed, most severe first, and a tap flies the map to the shape. */
    @Test
    public void pathConditionsListTheSevereOnesFirstAndFlyToTheShape() throws Exception {
        Activity home = AppRun.start();
        // There are four entries. The green one is expected to be left out, 999999 is not a shape
        // of the active region, and the text of 205 is given per language rather than as a plain
        // string.
        store("path_conditions.json", "["
                + "{\"shape\": 201, \"status\": \"yellow\", \"text\": \"icy\"},"
                + "{\"shape\": 204, \"status\": \"green\", \"text\": \"fine\"},"
                + "{\"shape\": 205, \"status\": \"red_and_blocked\", \"text\": {\"en\": \"avalanche\"}},"
                + "{\"shape\": 999999, \"status\": \"red\", \"text\": \"not in the region\"}"
                + "]");
        // A separate file carries the last update time shown on the screen.
        store("berchtesgaden/pathconditions.json", "{\"lastUpdate\": \"2026-01-05T08:15\"}");
        // the user's region (its shapes carry the conditions)
        DynamicRegionsAPI regions = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        // Shape names come from the active region, so the region is activated before the screen
        // opens.
        assertTrue(regions.activateRegion(regions.getRegionIndex("val_gardena_winter")));

        PathConditions conditions = open(home, QuickLinkFactory.IntentActionPathConditions, PathConditions.class);
        ListView list = (ListView) conditions.findViewById(R.id.list);
        // Only 205 and 201 remain; red_and_blocked ranks before yellow, so 205 comes first.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Col Raiser", text(first, R.id.tvName));
        // The English text is taken from the per-language object.
        assertEquals("avalanche", text(first, R.id.tvStatus));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Saslong", text(second, R.id.tvName));
        assertEquals("icy", text(second, R.id.tvStatus));
        assertEquals(View.GONE, conditions.findViewById(R.id.tvNoConditionData).getVisibility());
        // The year of lastUpdate must appear in the shown update text.
        assertTrue(text(conditions.getWindow().getDecorView(), R.id.tvLastUpdate).contains("2026"));

        list.performItemClick(first, 0, 0);
        Intent map = AppRun.nextStarted(2000);
        assertNotNull(map);
        assertTrue(map.getBooleanExtra("SWITCH_TO_PATH_CONDITIONS", false));
        // The shape id travels as a BigInteger, so the expected value must be a BigInteger too; an
        // Integer or Long would not be equal.
        assertEquals(new BigInteger("205"), map.getExtras().get("SHAPE_ID"));
    }
}
