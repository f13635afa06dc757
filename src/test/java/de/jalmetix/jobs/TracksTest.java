/*
 * Robolectric tests that drive the app's track features through its own screens: GPS recording
 * with pause and resume, a photo taken while recording, the track list grouped by origin, GPX
 * import from Downloads, the statistics and charts of track details, and tour sync. Each test
 * starts home through AppRun, adds data through the track manager or as files, and opens screens
 * through QuickLinkFactory. It then follows each started intent and checks both the views and the
 * JSON the app writes under persistents/tracks. setUp resets the static state that a new process
 * would start with, so the tests can run in any order. The helpers find rows, dialogs and fields
 * by their visible text or by their resource id.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.TrackManagerAPI;
import de.jalmetix.scarpedAPI.TrackStatistics;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.tracker.RMMyTracksHost;
import de.jalmetix.tracker.RMTrackDetailsV2;
import de.jalmetix.tracker.RMTracking;
import de.jalmetix.tracker.RMTrackingService;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

/** Native graphics measure and draw text and lines as a device does, so the tests see what a user sees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TracksTest {

    private static final long T0 = 1704103200000L; // 2024-01-01 10:00 UTC

    /** Each test is a fresh process: statics captured by an earlier test's application are set as a start would set them. */
    @Before
    public void setUp() throws Exception {
        // Every reset here clears a static that outlives its test in the shared JVM; without them,
        // a tab, a tour selection or grouped lists left by an earlier test would change what the
        // next screen shows.
        AppRun.forgetFinishingActivities();
        RMMyTracksHost.currentTab = "";
        RMMyTracksHost.selectedTours.clear();
        // A null field makes the grouped track lists be built again from the current track manager
        // rather than from a previous test's tracks.
        ReflectionHelpers.setStaticField(de.jalmetix.utils.Utils.class, "sGroupedTrackLists", null);
        rebindQuickLinkFactory();
    }

    /** QuickLinkFactory keeps the application and its preferences of its first use (the first test's). */
    private static void rebindQuickLinkFactory() {
        // All three statics must come from the same current instance; otherwise intents and
        // preference reads would go to an earlier test's application.
        ScarpedApp app = ScarpedApp.getInstance();
        ReflectionHelpers.setStaticField(QuickLinkFactory.class, "scarpedApp", app);
        ReflectionHelpers.setStaticField(QuickLinkFactory.class, "prefs", android.preference.PreferenceManager.getDefaultSharedPreferences(app));
        ReflectionHelpers.setStaticField(QuickLinkFactory.class, "res", app.getResources());
    }

    private static TrackManagerAPI tracks() {
        // This is looked up again on every call, so a test never holds a track manager from an
        // earlier application.
        return ScarpedApp.getInstance().getScarpedApp().getTrackManagerAPI();
    }

    private static File trackFile(int id) {
        // A track counts as persisted when this file exists; a temporary track has no file here,
        // and the tests read the stored samples and origin back from it.
        return new File(ScarpedApp.getInstance().getPersistentsPath(), "tracks/" + id + ".json");
    }

    /** A stored track made from samples [time, lat, lon, height]. */
    private static int addTrack(String name, String origin, double[][] samples) throws Exception {
        // Each sample becomes [long time, lat, lon, height, 0]; the time is cast, so fractions of
        // a millisecond are dropped. The recording test finds 1 in the fifth slot of the sample
        // that starts a new segment.
        JSONArray s = new JSONArray();
        for (double[] p : samples) {
            s.put(new JSONArray().put((long) p[0]).put(p[1]).put(p[2]).put(p[3]).put(0));
        }
        // The creation time is the first sample's time, so samples must not be empty or this
        // throws ArrayIndexOutOfBoundsException.
        JSONObject o = new JSONObject().put("name", name).put("type", "Hiking").put("origin", origin)
                .put("creationTime", (long) samples[0][0]).put("samples", s);
        // The id that comes back is the one the tests pass to showTrackDetails, isTrackVisible and
        // trackFile.
        return tracks().addTrackFromJson(o.toString());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing the text in the newest shown dialog that has it. */
    private static void clickInDialog(String label) throws Exception {
        // The list is copied so the loop works on a snapshot while clicks may show or dismiss
        // dialogs.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // The search walks from the end of the shown list toward the start, so a label such as
        // "OK" hits the dialog shown last; dialogs already dismissed are skipped.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (!d.isShowing()) {
                continue;
            }
            View v = AppRun.findText(d.getWindow().getDecorView(), label);
            if (v != null) {
                v.performClick();
                // Settling runs whatever the click posted before the caller goes on to check
                // results.
                AppRun.settle();
                return;
            }
        }
        throw new AssertionError("no dialog shows \"" + label + "\"");
    }

    /** A fix as the GPS delivers it, handed to the app's location listener after the sample interval passed. */
    private static void fix(double lat, double lon, double alt, long time) {
        // Idling 61 seconds first runs every main-looper task due in that time, then the fix goes
        // straight to the app's listener. The final idle() runs the work the listener posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setTime(time);
        ScarpedApp.getInstance().getRMLocationListener().onLocationChanged(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home started, GPS on and permitted, the tracking service bindable; opens "tracking" and returns the recording screen. */
    private static RMTrackDetailsV2 openTracking(Activity home) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, because the tracking flow would otherwise stop at
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The created service's binder is registered, so the screen's bindService connects to this
        // instance and the static recording state it sets can be checked.
        RMTrackingService service = Robolectric.buildService(RMTrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RMTrackingService.class), service.onBind(null));

        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionTracking, "");
        // The helper waits up to 3000 for the next started intent, which must target RMTracking.
        Intent forward = AppRun.nextStarted(3000);
        assertEquals(RMTracking.class.getName(), forward.getComponent().getClassName());
        // it forwards and finishes in onCreate, so a device never resumes it
        Activity tracking = Robolectric.buildActivity(RMTracking.class, forward).create().get();
        AppRun.settle();
        assertTrue(tracking.isFinishing());
        Intent details = AppRun.nextStarted(3000);
        assertEquals(RMTrackDetailsV2.class.getName(), details.getComponent().getClassName());
        // No track exists yet, so the details intent carries the invalid id, and the recording
        // track is only made on start.
        assertEquals(TrackManagerAPI.getInvalidTrackId(), details.getIntExtra("TRACK_ID", 0));
        RMTrackDetailsV2 screen = AppRun.open(details);
        assertTrue(screen.isTrackingMode());
        return screen;
    }

    /** "tracking" forwards to the details screen in tracking mode; start, fixes, stop store the track. */
    @Test
    public void recordTrackFromLocationFixes() throws Exception {
        Activity home = AppRun.start();
        RMTrackDetailsV2 screen = openTracking(home);

        screen.findViewById(R.id.btnStartTracking).performClick();
        AppRun.settle();
        // Start gives the service a real track id, which the checks below read back through the
        // statistics and the stored file.
        int id = RMTrackingService.getCurrentTrackingTrackId();
        assertNotEquals(TrackManagerAPI.getInvalidTrackId(), id);
        assertTrue(RMTrackingService.isRecording());
        // While a recording runs, the start button stays disabled, so a second start cannot be
        // pressed.
        assertFalse(screen.findViewById(R.id.btnStartTracking).isEnabled());

        // the first fix of a recording may be dropped: it lies where the second does
        fix(47.0, 11.0, 1000, T0 - 1000);
        // Counting from here, 47.0 to 47.01 to 47.02 is two steps of about 1111.95 m each, and the
        // heights 1000, 1100 and 1050 give 100 up and 50 down.
        fix(47.0, 11.0, 1000, T0);
        fix(47.01, 11.0, 1100, T0 + 600000);
        fix(47.02, 11.0, 1050, T0 + 1200000);
        screen.findViewById(R.id.btnPauseTracking).performClick();
        AppRun.settle();
        assertTrue(RMTrackingService.isPaused());
        // The 2000 m climb at 48.0 would break every statistic below if it were recorded; the
        // latitude loop at the end also proves it is absent.
        fix(48.0, 11.0, 3000, T0 + 1500000); // paused: not recorded
        screen.findViewById(R.id.btnResumeTracking).performClick();
        AppRun.settle();
        assertFalse(RMTrackingService.isPaused());
        // At the same height as the fix before it, this one adds no elevation, and because it
        // opens a new segment the 0.01 degree step from 47.02 adds no length.
        fix(47.03, 11.0, 1050, T0 + 1800000); // starts a new segment

        screen.findViewById(R.id.btnStopTracking).performClick();
        AppRun.settle();
        // Stop asks for confirmation, and recording ends only after "Yes".
        clickInDialog("Yes");
        assertFalse(RMTrackingService.isRecording());

        // 2 x 0.01 degrees of latitude, 100 m up, 50 m down; the way across the pause is no distance
        TrackStatistics stats = tracks().getTrackStatistics(id);
        // 2 x 1111.95 m = 2223.9 m; the 2 m tolerance leaves room for the app's distance formula.
        assertEquals(2223.9, stats.getLength(), 2.0);
        assertEquals(100, stats.getElevationUp(), 0.5);
        assertEquals(50, stats.getElevationDown(), 0.5);
        JSONArray samples = new JSONObject(new String(Files.readAllBytes(trackFile(id).toPath()), StandardCharsets.UTF_8))
                .getJSONArray("samples");
        JSONArray last = samples.getJSONArray(samples.length() - 1);
        assertEquals(T0 + 1800000, last.getLong(0));
        // The last stored sample is the post-resume fix, and its fifth slot holds 1, marking the
        // start of a segment.
        assertEquals(1, last.getInt(4));
        for (int i = 0; i < samples.length(); i++) {
            assertTrue(samples.getJSONArray(i).getDouble(1) < 47.5);
        }
        // The screen rounds 2223.9 m to "2.22 km".
        assertEquals("2.22 km", text(screen, R.id.txtDistance));
    }

    /** A photo taken while recording is attached to the recording track, where the user is. */
    @Test
    public void photoIsAttachedToTheRecordingTrack() throws Exception {
        Activity home = AppRun.start();
        RMTrackDetailsV2 screen = openTracking(home);
        screen.findViewById(R.id.btnStartTracking).performClick();
        AppRun.settle();
        int id = RMTrackingService.getCurrentTrackingTrackId();
        // Two fixes at one place, as in the recording test, so the recording has a real position
        // before the pause.
        fix(47.0, 11.0, 1000, T0 - 1000);
        fix(47.0, 11.0, 1000, T0);
        // paused, the user walks on: the track gets no sample there, the photo still gets the user's position
        screen.findViewById(R.id.btnPauseTracking).performClick();
        AppRun.settle();
        // The app learns this 47.01 position while paused; the stored image must get it, although
        // the track has no sample here.
        fix(47.01, 11.0, 1000, T0 + 60000);

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.camera";
        info.activityInfo.name = "com.example.camera.Capture";
        // A resolvable activity is registered for the capture intent, so the app finds a camera
        // and starts it for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(camera, info);

        screen.actionTakeTrackPhoto(null);
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        // the camera writes the picture where the app asked
        File pic = new File(PreferenceKeys.getStringPreference(PreferenceKeys.RequestTakePhotoFilepath));
        pic.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // Only this file's length is checked, against the copy.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        // RESULT_OK through the result path makes the app attach the file to the recording track.
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null);
        AppRun.settle();

        assertEquals(1, tracks().getImages(id).size());
        File[] copied = new File(ScarpedApp.getInstance().getPersistentsPath(), "tracks/images/" + id).listFiles();
        assertEquals(1, copied.length);
        // An equal length shows the bytes were copied into tracks/images/<id>, not just that the
        // path was referenced.
        assertEquals(pic.length(), copied[0].length());
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(trackFile(id).toPath()), StandardCharsets.UTF_8));
        // The image position is the paused fix's 47.01, not the last recorded sample's 47.0.
        assertEquals(47.01, stored.getJSONArray("images").getJSONObject(0).getDouble("lat"), 1e-5);
    }

    private static ListView listOf(Activity a) {
        return findList(a.getWindow().getDecorView());
    }

    private static ListView findList(View v) {
        // The search is depth first and returns the first ListView that is shown, so hidden lists
        // in other tabs are passed over.
        if (v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static List<String> rowNames(Activity a) {
        List<String> names = new ArrayList<>();
        ListView list = listOf(a);
        // With no shown list this returns an empty list, so the polling in gpxImportFromDownloads
        // can keep asking before the list appears.
        if (list == null) {
            return names;
        }
        // Measuring with spec 0 (unspecified) and laying out in 1000 x 5000 px makes the list
        // create child views for every row that fits in 5000 px; rows past that are not read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txtName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * The lookup compares the whole name text; a missing row fails the test rather than returning
     * null.
     */
    private static View row(Activity a, String name) {
        ListView list = listOf(a);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txtName);
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Whether the row with this name shows the name whole inside the window, once the screen is laid out again. */
    private static boolean nameInWindow(Activity a, String name) throws Exception {
        View row = row(a, name);
        // requestLayout and the full layout pass give the row its current place on screen before
        // the whole-visibility check.
        listOf(a).requestLayout();
        AppRun.layout();
        return AppRun.shownWhole(row.findViewById(R.id.txtName));
    }

    /** The track manager groups the tracks by origin: the own tab lists the own tracks, each name on screen, not the imported one. */
    @Test
    public void myTracksGroupsTracksByOrigin() throws Exception {
        Activity home = AppRun.start();
        // An empty origin makes these two tracks the user's own; the third carries the GPX-import
        // origin, so it belongs in another group.
        int own = addTrack("Morning walk", "", new double[][] {{T0, 47.0, 11.0, 1000}, {T0 + 60000, 47.001, 11.0, 1000}});
        addTrack("Evening ridge run", "", new double[][] {{T0, 47.1, 11.0, 1500}, {T0 + 60000, 47.101, 11.0, 1520}});
        int imported = addTrack("Imported ridge", TrackManagerAPI.getOriginGPXImport(), new double[][] {{T0, 46.0, 11.0, 2000}, {T0 + 60000, 46.001, 11.0, 2000}});

        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionTrackManager, "");
        Intent intent = AppRun.nextStarted(3000);
        assertEquals(RMMyTracksHost.class.getName(), intent.getComponent().getClassName());
        RMMyTracksHost host = AppRun.open(intent);
        // Only the two own tracks appear in the own tab.
        assertEquals(2, rowNames(host).size());
        assertFalse(rowNames(host).contains("Imported ridge"));
        assertTrue("the first row's name is on screen", nameInWindow(host, "Morning walk"));
        assertTrue("the second row's name is on screen", nameInWindow(host, "Evening ridge run"));

        // the checkbox of a row shows or hides the track on the map
        CheckBox show = row(host, "Morning walk").findViewById(R.id.CheckBoxShow);
        // The current visibility is read rather than assumed, so the test holds whichever default
        // the app gives a new track.
        boolean visible = ScarpedApp.isTrackVisible(own);
        assertEquals(visible, show.isChecked());
        show.performClick();
        AppRun.settle();
        assertEquals(!visible, ScarpedApp.isTrackVisible(own));

        // a row opens the track's details
        ListView list = listOf(host);
        View walk = row(host, "Morning walk");
        // The click passes the row's own position in the list, and id 0; the started intent must
        // carry the clicked track's id.
        list.performItemClick(walk, list.getPositionForView(walk), 0);
        Intent details = AppRun.nextStarted(3000);
        assertEquals(RMTrackDetailsV2.class.getName(), details.getComponent().getClassName());
        assertEquals(own, details.getIntExtra("TRACK_ID", -1));
    }

    /** "gpx_import" scans Downloads; a GPX file gives a temporary track, other files none; import persists the ticked one. */
    @Test
    public void gpxImportFromDownloads() throws Exception {
        Activity home = AppRun.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The scan reads this public directory, and all three files are created before the screen
        // opens.
        downloads.mkdirs();
        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<trk><name>Ridge</name><trkseg>"
                + "<trkpt lat=\"46.5\" lon=\"11.5\"><ele>2000</ele><time>2024-01-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"46.51\" lon=\"11.5\"><ele>2080</ele><time>2024-01-01T10:20:00Z</time></trkpt>"
                + "</trkseg></trk></gpx>";
        Files.write(new File(downloads, "ridge.gpx").toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        // Replacing "46.5" also turns "46.51" into "46.61", so both points of this second file
        // differ from ridge.gpx while the heights, and so the 80 m climb, stay the same.
        Files.write(new File(downloads, "puez.gpx").toPath(), gpx.replace("46.5", "46.6").getBytes(StandardCharsets.UTF_8));
        // This file has a .gpx name but no GPX content, so it must give no track and no row.
        Files.write(new File(downloads, "notes.gpx").toPath(), "shopping list: bread".getBytes(StandardCharsets.UTF_8));
        int before = (int) tracks().getNumberOfTracks();

        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionGPXImport, "");
        Intent intent = AppRun.nextStarted(3000);
        assertEquals(RMMyTracksHost.class.getName(), intent.getComponent().getClassName());
        RMMyTracksHost host = AppRun.open(intent);
        // The scan runs off the main thread; this polls up to 5000 for the first row, then the
        // sleep and settle let the remaining results arrive.
        AppRun.until("the scan", 5000, () -> rowNames(host).contains("ridge.gpx"));
        Thread.sleep(300);
        AppRun.settle();
        // A scan result is already a track in the manager (two of them here, for the two valid
        // files), though not stored yet.
        assertEquals(2, (int) tracks().getNumberOfTracks() - before);
        assertFalse(rowNames(host).contains("notes.gpx"));
        assertTrue("the found files are on screen", nameInWindow(host, "ridge.gpx") && nameInWindow(host, "puez.gpx"));
        int id = -1;
        // The loop keeps the last track named ridge.gpx, which is the scanned file's name, not the
        // <name> inside it.
        for (int i = 0; i < tracks().getTrackIds().size(); i++) {
            int t = tracks().getTrackIds().get(i);
            if ("ridge.gpx".equals(tracks().getName(t))) {
                id = t;
            }
        }
        assertTrue(tracks().isTemporaryTrack(id));
        // A temporary track has no file under tracks/.
        assertFalse(trackFile(id).exists());

        CheckBox tick = row(host, "ridge.gpx").findViewById(R.id.CheckBoxShow);
        // Ticking picks the row for import; the sync button then persists only the ticked tracks,
        // so puez.gpx is left as it was.
        tick.performClick();
        AppRun.settle();
        host.findViewById(R.id.ButtonSyncTracks).performClick();
        AppRun.settle();
        assertFalse(tracks().isTemporaryTrack(id));
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(trackFile(id).toPath()), StandardCharsets.UTF_8));
        assertEquals(TrackManagerAPI.getOriginGPXImport(), stored.getString("origin"));
        assertEquals(2, stored.getJSONArray("samples").length());
        // From 2000 to 2080 gives 80 m up.
        assertEquals(80, tracks().getTrackStatistics(id).getElevationUp(), 0.5);
    }

    /** Track details of a stored track: title with the name, numbers computed from its samples. */
    @Test
    public void trackDetailsShowStatisticsFromTheSamples() throws Exception {
        Activity home = AppRun.start();
        // These are the samples of the recording test, without the pause: 2223.9 m, 100 up, 50
        // down.
        int id = addTrack("Lake loop", "", new double[][] {
                {T0, 47.0, 11.0, 1000}, {T0 + 600000, 47.01, 11.0, 1100}, {T0 + 1200000, 47.02, 11.0, 1050}});

        QuickLinkFactory.showTrackDetails(home, id);
        Intent intent = AppRun.nextStarted(3000);
        assertEquals(RMTrackDetailsV2.class.getName(), intent.getComponent().getClassName());
        RMTrackDetailsV2 screen = AppRun.open(intent);
        assertFalse(screen.isTrackingMode());
        assertTrue(text(screen, R.id.title), text(screen, R.id.title).contains("Lake loop"));
        assertEquals("2.22 km", text(screen, R.id.txtDistance));
        // Only the leading number is checked, so the unit text and format that follow are free.
        assertTrue(text(screen, R.id.txtAscent).startsWith("100"));
        assertTrue(text(screen, R.id.txtDescent).startsWith("50"));

        // each tab's label reads in full
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        AppRun.layout();
        // The details screen has five tabs, and each one has a custom view with a text1 label that
        // must fit on a single line, fully visible.
        for (int i = 0; i < 5; i++) {
            TextView label = tabs.getTabAt(i).getCustomView().findViewById(android.R.id.text1);
            assertTrue(label.getText() + " reads in full", AppRun.shownWhole(label) && label.getLineCount() == 1);
        }

        // the profile tab draws the track's elevation line into the room the screen leaves
        tabs.getTabAt(1).select();
        AppRun.settle();
        ViewGroup chart = screen.findViewById(R.id.crtTrackChart);
        // The chart fills in asynchronously; this waits for it to add a child view.
        AppRun.until("the chart", 5000, () -> chart.getChildCount() > 0);
        AppRun.layout();
        assertTrue("the chart is on screen", AppRun.onScreen(chart));
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        chart.draw(new android.graphics.Canvas(drawn));
        // A pixel counts only if it matches the altitude color exactly, so antialiased edges are
        // left out.
        int altitude = screen.getResources().getColor(R.color.track_altitude), linePixels = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                linePixels += drawn.getPixel(x, y) == altitude ? 1 : 0;
            }
        }
        // More line pixels than half the chart width means the line crosses most of the chart, not
        // only a dot or a short stub.
        assertTrue("the elevation line is drawn", linePixels > chart.getWidth() / 2);
    }

    /**
     * A track over several days shows its whole duration in its details, not the hours past a multiple of 60. Deleted
     * while its details are open (on another device, say), it leaves no activity icons to tap.
     */
    @Test
    public void trackDetailsShowTheDurationOfAMultiDayTrack() throws Exception {
        Activity home = AppRun.start();
        // 61 x 3600000 ms is 61 hours, which the screen must show as "61:00:00", not as 13 hours
        // on a day clock or as 1 hour past 60.
        int id = addTrack("Haute route", "", new double[][] {{T0, 46.0, 7.0, 2000}, {T0 + 61 * 3600000L, 46.01, 7.0, 2100}});
        QuickLinkFactory.showTrackDetails(home, id);
        // setup() creates, starts and resumes, and the controller stays so the test can run the
        // lifecycle again after the delete.
        ActivityController<RMTrackDetailsV2> details = Robolectric.buildActivity(RMTrackDetailsV2.class, AppRun.nextStarted(3000)).setup();
        RMTrackDetailsV2 screen = details.get();
        AppRun.settle();
        assertEquals("61:00:00", text(screen, R.id.txtTrackingDuration));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.CardViewActivities).getVisibility());

        tracks().deleteTrack(id);
        // Pausing and resuming runs onResume again, and that is where the screen must notice the
        // track has gone.
        details.pause().resume();
        AppRun.settle();
        assertEquals(View.GONE, screen.findViewById(R.id.CardViewActivities).getVisibility());
    }

    private static int trackNamed(String name) {
        for (int i = 0; i < tracks().getTrackIds().size(); i++) {
            // The first track with an equal name wins, and a name with no track fails the test.
            if (name.equals(tracks().getName(tracks().getTrackIds().get(i)))) {
                return tracks().getTrackIds().get(i);
            }
        }
        throw new AssertionError("no track " + name);
    }

    private static void komootLogin(String user, String token) throws Exception {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // The login dialog is taken to be the newest one shown; its first two EditTexts, in
        // depth-first order, are user and token.
        Dialog d = dialogs.get(dialogs.size() - 1);
        List<android.widget.EditText> fields = new ArrayList<>();
        collectEditTexts(d.getWindow().getDecorView(), fields);
        fields.get(0).setText(user);
        fields.get(1).setText(token);
        clickInDialog("OK");
    }

    private static void collectEditTexts(View v, List<android.widget.EditText> out) {
        if (v instanceof android.widget.EditText) {
            out.add((android.widget.EditText) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectEditTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Komoot tours: the account is asked for, a wrong token gets nothing and is forgotten, the right one lists the user's
     *  tours; the import persists the ticked tour with its points; a stored track is uploaded as a tour. */
    @Test
    public void komootToursOfTheLoggedInAccount() throws Exception {
        Activity home = AppRun.start();
        // In this directory, accounts.json lists the accepted user and token, tours.json the tours
        // by user, and tours/<id>.json each tour's points; the sync reads these files, and an
        // upload writes to them.
        File store = ScarpedApp.getInstance().getScarpedApp().getServerStoreDir();
        new File(store, "komoot/tours").mkdirs();
        Files.write(new File(store, "komoot/accounts.json").toPath(),
                "[{\"user\": \"anna\", \"token\": \"k-123\"}]".getBytes(StandardCharsets.UTF_8));
        // Tours 11 and 13 belong to anna and tour 12 to bob, so anna's login must yield two tours.
        Files.write(new File(store, "komoot/tours.json").toPath(),
                ("[{\"id\": 11, \"user\": \"anna\", \"name\": \"Sella tour\"}, {\"id\": 12, \"user\": \"bob\", \"name\": \"Bob tour\"},"
                        + " {\"id\": 13, \"user\": \"anna\", \"name\": \"Puez tour\"}]").getBytes(StandardCharsets.UTF_8));
        String tour = "{\"name\": \"x\", \"samples\": [[" + T0 + ", 46.5, 11.8, 2200, 0], [" + (T0 + 60000) + ", 46.51, 11.8, 2250, 0]]}";
        Files.write(new File(store, "komoot/tours/11.json").toPath(), tour.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "komoot/tours/12.json").toPath(), tour.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "komoot/tours/13.json").toPath(), tour.getBytes(StandardCharsets.UTF_8));
        int before = (int) tracks().getNumberOfTracks();

        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionToursKomoot, "");
        Intent intent = AppRun.nextStarted(3000);
        assertEquals(RMMyTracksHost.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("KOMOOT", false));
        RMMyTracksHost host = AppRun.open(intent);

        // Sync with no stored login asks for the account in a dialog.
        host.ActionSyncTracks(null);
        AppRun.settle();
        komootLogin("anna", "wrong");
        AppRun.until("the refused list update", 5000, () -> !de.jalmetix.utils.KomootUtils.isToursListUpdateRunning());
        AppRun.settle();
        assertEquals(before, (int) tracks().getNumberOfTracks());
        // After the refused token, no tracks are added and the saved token preference is back to
        // empty, so the next sync asks again.
        assertEquals("", PreferenceKeys.getStringPreference("KOMOOT_ACCESS_TOKEN", ""));

        host.ActionSyncTracks(null);
        AppRun.settle();
        komootLogin("anna", "k-123");
        // (the rows' views are not read: the row adapter keeps the track manager of this JVM's first application)
        ListView list = listOf(host);
        // The wait is on the list's item count and the update flag, which do not depend on row
        // views.
        AppRun.until("anna's tours", 5000, () -> list.getCount() == 2 && !de.jalmetix.utils.KomootUtils.isToursListUpdateRunning());
        assertEquals(before + 2, (int) tracks().getNumberOfTracks());
        int sella = trackNamed("Sella tour");
        int puez = trackNamed("Puez tour");

        // tap one tour and import: it is downloaded and persisted with the tour's points, the other stays temporary
        int at = ((de.jalmetix.tracker.RMTrackLog) list.getItemAtPosition(0)).getTrackId() == sella ? 0 : 1;
        assertEquals(sella, ((de.jalmetix.tracker.RMTrackLog) list.getItemAtPosition(at)).getTrackId());
        assertEquals(puez, ((de.jalmetix.tracker.RMTrackLog) list.getItemAtPosition(1 - at)).getTrackId());
        // The click passes at as both position and id; the sync button then downloads only the
        // selected tour.
        list.performItemClick(list.getChildAt(at), at, at);
        host.findViewById(R.id.ButtonSyncTracks).performClick();
        // Download is asynchronous, so the test polls until Sella is no longer temporary.
        AppRun.until("the download", 5000, () -> !tracks().isTemporaryTrack(sella));
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(trackFile(sella).toPath()), StandardCharsets.UTF_8));
        // The second stored sample's latitude, 46.51, is the tour file's, so the points came from
        // the download.
        assertEquals(46.51, stored.getJSONArray("samples").getJSONArray(1).getDouble(1), 1e-9);
        assertTrue(tracks().isTemporaryTrack(puez));
        assertFalse(trackFile(puez).exists());

        // a stored track uploaded from its details becomes a tour of the account
        int own = addTrack("Lake loop", "", new double[][] {{T0, 47.0, 11.0, 1000}, {T0 + 60000, 47.01, 11.0, 1010}});
        QuickLinkFactory.showTrackDetails(host, own);
        RMTrackDetailsV2 details = AppRun.open(AppRun.nextStarted(3000));
        ((TabLayout) details.findViewById(R.id.tabLayout)).getTabAt(3).select();
        AppRun.settle();
        details.findViewById(R.id.btnKomoot).performClick();
        File tours = new File(store, "komoot/tours.json");
        // The upload is done when the tour list file names the track.
        AppRun.until("the upload", 5000, () -> new String(Files.readAllBytes(tours.toPath()), StandardCharsets.UTF_8).contains("Lake loop"));
        // Index 3 is the entry after the three written tours, owned by the logged-in user anna.
        JSONObject uploaded = new JSONArray(new String(Files.readAllBytes(tours.toPath()), StandardCharsets.UTF_8)).getJSONObject(3);
        assertEquals("anna|Lake loop", uploaded.getString("user") + "|" + uploaded.getString("name"));
        String points = new String(Files.readAllBytes(new File(store, "komoot/tours/" + uploaded.getInt("id") + ".json").toPath()), StandardCharsets.UTF_8);
        // The uploaded tour's points are the track's own: the second sample at 47.01.
        assertEquals(47.01, new JSONObject(points).getJSONArray("samples").getJSONArray(1).getDouble(1), 1e-9);
    }
}
