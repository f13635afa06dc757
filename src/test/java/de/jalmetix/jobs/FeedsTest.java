/*
 * Robolectric tests that run the app against a temporary copy of its bundled content plus a fake
 * server store, then drive the webcam, weather, news, push and ski pass screens through intents
 * and check their views and the intents they start. The class setup edits every region's shapes
 * and the region catalog, writes the feed files, and points the app at the copy through a system
 * property. Each test starts the app with AppRun and polls with timeouts, because feeds load
 * asynchronously. All tests share the store, and files a test writes stay for later tests unless
 * it deletes them, as the ski pass test does.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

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

import de.jalmetix.ds.main.DSNewsDetails;
import de.jalmetix.ds.main.DSRegionSelectionHost;
import de.jalmetix.ds.main.DSRootView;
import de.jalmetix.ds.main.DSWeather;
import de.jalmetix.ds.main.DSWebView;
import de.jalmetix.ds.main.DSWebcamActivity;
import de.jalmetix.ds.main.DSWebcamsActivity;
import de.jalmetix.ds.utils.DSUtils;
import de.jalmetix.main.RMSkiAmadeWeatherWeather;
import de.jalmetix.main.RMWebCamView;
import de.jalmetix.main.RMWebView;
import de.jalmetix.main.RMWebcam;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

/**
 * Jobs 41-46: webcams, weather, news and the DS portals, from webcam shapes and feed files of the server store written here
 * (val_gardena gets DS region id 1).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Temporary root holding the copied content; the app reads it through the scarped.persistents
     * property.
     */
    private static File persistents;
    /**
     * Server subdirectory of persistents; feed files are written here, and tests rewrite files in
     * it while the app runs.
     */
    private static File store;

    @BeforeClass
    public static void feeds() throws Exception {
        // A fresh temp directory per run keeps the edits below away from the real assets under
        // src/main.
        persistents = Files.createTempDirectory("feeds-test").toFile();
        AppRun.copy(new File("src/main/assets/content"), persistents);
        File catalog = new File(persistents, "regions.json");
        JSONObject regions = new JSONObject(AppRun.read(catalog));
        JSONArray list = regions.getJSONArray("regions");
        for (int i = 0; i < list.length(); i++) {
            JSONObject region = list.getJSONObject(i);
            if (region.getString("name").equals("val_gardena_winter")) {
                // Only this catalog entry gets sortIndex 1, matching regionId 1 in the DS feed
                // files written below.
                region.put("sortIndex", 1);
            }
            // one webcam of the region and one of elsewhere
            File shapesFile = new File(persistents, "regions/" + region.getString("name") + "/shapes.json");
            JSONObject shapes = new JSONObject(AppRun.read(shapesFile));
            // The webcam's name and region attribute are built from the region's regionName, not
            // its catalog key, so the list test looks for "Cam val_gardena".
            shapes.getJSONArray("shapes").put(webcam(9001, region.getString("regionName")));
            // Id 9002 carries a region that matches no catalog entry, so every region list should
            // leave it out.
            shapes.getJSONArray("shapes").put(webcam(9002, "elsewhere"));
            AppRun.write(shapesFile, shapes.toString());
        }
        // Written once after the loop, so the sortIndex change is saved together with the edited
        // shapes.
        AppRun.write(catalog, regions.toString());

        store = new File(persistents, "server");
        // Region ids 0 and 1 are the configured range; the weather test relies on region 5 falling
        // outside it.
        AppRun.write(new File(store, "ds/config.json"), "{\"minRegionID\": 0, \"maxRegionID\": 1}");
        // Two sub-regions, both with regionId 1, so region 1's weather data has two entries and
        // sub-region index 1 is Selva.
        AppRun.write(new File(store, "ds/weather.json"), "["
                + weather("Ortisei", -3.2, 10, 40, 1.0, 0) + ","
                + weather("Selva", -7.6, 22.4, 85, 2.2, 30) + "]");
        // Three webcams of region 1, one per type, in the order the webcam test clicks them:
        // image, iFrame with an embedded src, and a third type whose URL is empty and whose id
        // 4711 goes into the page it loads.
        AppRun.write(new File(store, "ds/webcams.json"), "[{\"regionId\": 1, \"webcams\": ["
                + "{\"id\": \"11\", \"name\": \"Cam Image\", \"url\": \"file:///cams/image.jpg\", \"type\": \"image\"},"
                + "{\"id\": \"12\", \"name\": \"Cam Frame\", \"url\": \"<iframe src=\\\"http://cams.example/frame\\\"></iframe>\", \"type\": \"iFrame\"},"
                + "{\"id\": \"4711\", \"name\": \"Cam Feratel\", \"url\": \"\", \"type\": \"Feratel\"}]}]");
        AppRun.write(new File(store, "ds/news.json"), "[{\"title\": \"Fresh snow on Seceda\", \"text\": \"<b>40 cm</b>\", \"imageURL\": \"\"},"
                + "{\"title\": \"Night skiing\", \"text\": \"Fridays\", \"imageURL\": \"\"}]");
        // Keyed by catalog name, so only val_gardena_winter has weather at first.
        AppRun.write(new File(store, "skiamade/weather.json"), "{\"val_gardena_winter\": " + skiamadeWeather(-4.7, 95) + "}");
        // Set last, after every file exists, because the app reads the copy from this property.
        System.setProperty("scarped.persistents", persistents.getAbsolutePath());
    }

    @AfterClass
    public static void defaultContent() {
        // Cleared so later test classes fall back to the app's default content.
        System.clearProperty("scarped.persistents");
    }

    /** The webcam list keeps the current region's webcams (the content's own and the one added here); a tap opens its image. */
    @Test
    public void webcamListShowsTheCurrentRegionsWebcams() throws Exception {
        AppRun.start();
        de.jalmetix.scarpedAPI.DynamicRegionsAPI regions = ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        regions.activateRegion(regions.getRegionIndex("val_gardena_winter"));
        Intent intent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionWebcamList, "", "webcam", null);
        assertEquals(RMWebcam.class.getName(), intent.getComponent().getClassName());
        ActivityController<RMWebcam> list = Robolectric.buildActivity(RMWebcam.class, intent).setup();
        AppRun.layout();
        android.widget.ExpandableListView rows = (android.widget.ExpandableListView) list.get().findViewById(android.R.id.list);
        // Group 0 is the active region; its two children are the content's own webcam and shape
        // 9001.
        assertEquals(2, rows.getExpandableListAdapter().getChildrenCount(0));
        assertNotNull(AppRun.findText(rows, "Webcam Seceda"));
        assertNull(AppRun.findText(rows, "Cam elsewhere"));
        android.view.View row = AppRun.findText(rows, "Cam val_gardena");
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        Intent cam = AppRun.nextOtherThan(DSRootView.class);
        assertEquals(RMWebCamView.class.getName(), cam.getComponent().getClassName());
        assertEquals("file:///cams/val_gardena.jpg", cam.getStringExtra("URL"));
        // The shape id arrives as a BigInteger extra, so comparing with a plain int would fail.
        assertEquals(java.math.BigInteger.valueOf(9001), cam.getSerializableExtra("SHAPE_ID"));
    }

    /** "weather" shows the mountain weather page inside the app; "weather_internal" lists the regions with weather data. */
    @Test
    public void weatherPagesShowThePageAndTheRegionsWithWeather() throws Exception {
        AppRun.start();
        Intent intent = QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionWeather, "", "", null);
        assertEquals(RMWebView.class.getName(), intent.getComponent().getClassName());
        // The intent must ask the web view to load the page inside the app rather than hand it to
        // a browser.
        assertTrue(intent.getBooleanExtra("LOAD_HTTP_INTERNALLY", false));
        RMWebView page = AppRun.open(intent);
        WebView web = findWebView(page.getWindow().getDecorView());
        assertEquals("https://www.alpenverein.de/DAV-Services/Bergwetter/", shadowOf(web).getLastLoadedUrl());

        RMSkiAmadeWeatherWeather weather = AppRun.open(
                QuickLinkFactory.generateIntent(QuickLinkFactory.IntentActionWeatherInternal, "", "", null));
        ListView rows = (ListView) weather.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        TextView row = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1);
        // The feed's -4.7 is expected as "-4" and 95 as "95cm", followed by the feed timestamp
        // reformatted as day.month.year and hour:minute.
        assertEquals("Val Gardena\n-4°  95cm\n17.12.2026 08:00", row.getText().toString());
        // a region whose weather arrives later is added by the weather update
        AppRun.write(new File(store, "skiamade/weather.json"), "{\"val_gardena_winter\": " + skiamadeWeather(-4.7, 95)
                + ", \"dolomiti_superski_winter\": " + skiamadeWeather(2, 30) + "}");
        // The feed is rewritten while the screen is open, and the poll waits up to 8000 ms for the
        // app's own update to add the second row.
        AppRun.until("the weather update", 8000, () -> rows.getAdapter().getCount() == 2);
    }

    /** The weather screen shows the sub-region's values and forecast from the feed; an unknown region goes to the region selection. */
    @Test
    public void dsWeatherShowsTheSubRegionsFeedValues() throws Exception {
        Activity home = AppRun.start();
        // Waits for both sub-region entries of region 1 before opening the screen; opening earlier
        // could show an empty feed.
        AppRun.until("the weather feed", 8000, () -> DSUtils.getRegionWeatherData(1) != null && DSUtils.getRegionWeatherData(1).size() == 2);
        // Region 1, sub-region index 1, which selects Selva from the feed order.
        de.jalmetix.external.QuickLinkFactory.showWeatherView(home, 1, 1);
        DSWeather screen = AppRun.open(AppRun.nextOtherThan(DSRootView.class));
        assertEquals("Selva", text(screen, "TextRegionTitle"));
        // The asserts expect rounding: -7.6 shows as "-8", 22.4 as "22" and 2.2 as "2", while the
        // lists' -4.7 shows as "-4".
        assertEquals("-8", text(screen, "TextMountainTemperature"));
        assertEquals("22 " + screen.getString(de.jalmetix.dssbase.R.string.unit_km_h), text(screen, "TextMountainWindSpeed"));
        assertEquals("85 " + screen.getString(de.jalmetix.dssbase.R.string.unit_centimeter), text(screen, "TextMountainSnowHeight"));
        assertEquals("2", text(screen, "TextValleyTemperature"));
        assertEquals("30 " + screen.getString(de.jalmetix.dssbase.R.string.unit_centimeter), text(screen, "TextValleySnowHeight"));
        String day = new SimpleDateFormat("EEE, d/MM").format(new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-19"));
        // The first forecast slot is expected to hold the feed's second forecast date in short
        // weekday form; the second slot shows "---".
        assertEquals(day, text(screen, "TextForecastDate1"));
        assertEquals("---", text(screen, "TextForecastDate2"));

        // Region 5 is outside the configured 0 to 1 range, so the screen must finish at once.
        de.jalmetix.external.QuickLinkFactory.showWeatherView(home, 5, 0);
        ActivityController<DSWeather> invalid = Robolectric.buildActivity(DSWeather.class, AppRun.nextOtherThan(DSRootView.class)).setup();
        AppRun.settle();
        assertTrue(invalid.get().isFinishing());
        // Destroyed before the next intent is read, since the app counts finishing screens until
        // they are destroyed.
        destroy(invalid);
        assertEquals(DSRegionSelectionHost.class.getName(), AppRun.nextOtherThan(DSWeather.class).getComponent().getClassName());
    }

    /** The region's webcams are listed; an image webcam loads its URL, a Feratel one its web-TV page, an iFrame one the browser. */
    @Test
    public void dsWebcamsListTheFeedAndOpenEachKind() throws Exception {
        Activity home = AppRun.start();
        AppRun.until("the webcam feed", 8000, () -> DSUtils.getRegionWebcamData(1) != null && DSUtils.getRegionWebcamData(1).size() == 1);
        de.jalmetix.external.QuickLinkFactory.showWebcamsView(home, 1);
        DSWebcamsActivity screen = AppRun.open(AppRun.nextOtherThan(DSRootView.class));
        ListView list = (ListView) screen.findViewById(de.jalmetix.dssbase.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cam Feratel", list.getAdapter().getItem(2));

        // Expected page for each row in order; null marks the iFrame row, which opens the browser
        // instead of loading a page.
        String[] loaded = {"file:///cams/image.jpg", null, "http://webtv.feratel.com/webtv/?cam=4711"};
        for (int i = 0; i < 3; i++) {
            // Row index doubles as the item id; the view is null since no row view is needed for
            // the click.
            list.performItemClick(null, i, i);
            Intent intent = AppRun.nextOtherThan(DSWebcamsActivity.class);
            assertEquals(DSWebcamActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i, intent.getIntExtra("DS_WEBCAM_INDEX", -1));
            ActivityController<DSWebcamActivity> controller = Robolectric.buildActivity(DSWebcamActivity.class, intent).setup();
            AppRun.settle();
            DSWebcamActivity cam = controller.get();
            if (loaded[i] != null) {
                assertEquals(loaded[i], shadowOf((WebView) cam.findViewById(de.jalmetix.dssbase.R.id.webview)).getLastLoadedUrl());
            } else {
                // Waits up to 2000 ms for the browser intent; the iFrame's src attribute becomes
                // its data and the screen finishes.
                Intent browser = AppRun.nextStarted(2000);
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                assertEquals("http://cams.example/frame", browser.getDataString());
                assertTrue(cam.isFinishing());
            }
            // Each webcam screen is destroyed before the next click so its finishing state does
            // not carry over.
            destroy(controller);
        }
    }

    /** The home pager shows the feed's news and a tap opens the news page; a push message becomes a notification. */
    @Test
    public void newsPagerAndPushNotification() throws Exception {
        // App initialisation must complete before the home screen starts, or the pager may never
        // receive the news.
        AppRun.until("the news feed", 8000, () -> ScarpedApp.getInstance().initCompleted());
        Activity home = AppRun.start();
        AppRun.until("the news in the pager", 8000, () -> {
            ((DSRootView) home).updateUI();
            AppRun.layout();
            return AppRun.findText(home.getWindow().getDecorView(), "Fresh snow on Seceda") != null;
        });
        AppRun.tap(home, "Fresh snow on Seceda");
        Intent news = AppRun.nextOtherThan(DSRootView.class);
        assertEquals(RMWebView.class.getName(), news.getComponent().getClassName());
        assertEquals("http://www.skiarea.example/widgets/en/news", news.getStringExtra("URL"));
        // The tap also records the tapped item's index, 0, in the static field the news screen
        // reads.
        assertEquals(0, DSNewsDetails.currentNewsItem);

        // each push id is delivered once; a new one reaches the next look at the feed
        AppRun.write(new File(store, "ds/push.json"), "[{\"id\": \"p" + System.nanoTime() + "\", \"message\": \"Seceda opens at 8\","
                + " \"link\": \"http://news.example/p1\"}]");
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The longer 12000 ms wait covers the app's next check of the push feed.
        AppRun.until("the push notification", 12000, () -> shadowOf(nm).getAllNotifications().size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Seceda opens at 8", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Logged in, the ski pass portal posts the user's token to the ski pass page; logged out, the login dialog comes first. */
    @Test
    public void skipassPortalPostsTheLoginWhenLoggedIn() throws Exception {
        // The account's uid and session name and id must match session.json for the app to treat
        // the user as logged in.
        AppRun.write(new File(store, "accounts.json"), "[{\"uid\": 5, \"username\": \"anna\", \"password\": \"pw1\", \"mail\": \"anna@example.org\","
                + " \"firstName\": \"Anna\", \"lastName\": \"B\", \"token\": \"tok-anna\", \"sessions\": [{\"name\": \"SESS5\", \"id\": \"abc\"}]}]");
        // Removing this file later is what logs the user out.
        AppRun.write(new File(store, "session.json"), "{\"uid\": 5, \"sessionName\": \"SESS5\", \"sessionId\": \"abc\"}");
        AppRun.write(new File(store, "ds/web/skipass.html"), "<html><body>ski pass</body></html>");
        AppRun.start();
        try {
            Intent intent = de.jalmetix.external.QuickLinkFactory.generateIntent(
                    de.jalmetix.external.QuickLinkFactory.IntentActionDSSkiPass, "", "");
            assertEquals(DSWebView.class.getName(), intent.getComponent().getClassName());
            String url = new File(store, "ds/web/skipass.html").toURI().toString();
            assertEquals(url, intent.getStringExtra("URL"));
            // The assertion message is the actual POST data, so a failure shows what was sent.
            assertTrue(intent.getStringExtra("POST_DATA"), intent.getStringExtra("POST_DATA").startsWith("token=tok-anna&endpoint=skipass"));
            DSWebView portal = AppRun.open(intent);
            assertNotNull(portal);

            new File(store, "session.json").delete();
            assertNull(de.jalmetix.external.QuickLinkFactory.generateIntent(
                    de.jalmetix.external.QuickLinkFactory.IntentActionDSSkiPass, "", ""));
        } finally {
            new File(store, "session.json").delete();
            new File(store, "accounts.json").delete();
        }
    }

    // ---- helpers

    /** Destroys a screen, as the device does once it is finished (the app counts finishing screens until then). */
    private static void destroy(ActivityController<?> controller) throws Exception {
        controller.pause().stop().destroy();
        // Settles after destruction so pending callbacks run before the test reads the next
        // intent.
        AppRun.settle();
    }

    private static JSONObject webcam(int id, String region) throws Exception {
        return new JSONObject().put("id", id).put("class", "webcam").put("category", "webcams").put("name", "Cam " + region)
                .put("attributes", new JSONObject().put("region", region).put("quelle", "file:///cams/" + region + ".jpg"))
                .put("points", new JSONArray().put(new JSONArray().put(46.6).put(11.72).put(2000)));
    }

    private static String skiamadeWeather(double temperature, int snowHeight) {
        // The timestamp and weather code are fixed, so only temperature and snow height vary
        // between regions.
        return "{\"date\": \"2026-12-17T08:00:00\", \"weatherCode\": 1, \"temperature\": " + temperature + ", \"snowHeight\": " + snowHeight + "}";
    }

    private static String weather(String name, double mountainT, double wind, int snow, double valleyT, int valleySnow) {
        // Every sub-region gets regionId 1, a valley wind of 5 and the same two forecast days.
        return "{\"regionId\": 1, \"name\": \"" + name + "\", \"mountainWeatherCode\": 1, \"mountainTemperature\": " + mountainT
                + ", \"mountainWindSpeed\": " + wind + ", \"mountainSnowDepth\": " + snow + ", \"valleyTemperature\": " + valleyT
                + ", \"valleyWindSpeed\": 5, \"valleySnowDepth\": " + valleySnow
                + ", \"forecast\": [{\"date\": \"2026-12-18\", \"code\": 2}, {\"date\": \"2026-12-19\", \"code\": 3}]}";
    }

    private static String text(Activity activity, String idName) {
        // Ids are resolved by resource name in the activity's package, so a renamed view id breaks
        // only the test that names it.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null if the tree
     * holds none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }





}
