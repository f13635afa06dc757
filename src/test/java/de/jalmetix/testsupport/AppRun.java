package de.jalmetix.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Layout;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.jalmetix.main.RMSplashScreen;

/**
 * Runs the app as the device would: the launcher first, the main looper idled while the app's own threads work,
 * and each started activity built from the intent the app sent.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Idles the main looper until the condition holds; fails after the timeout. */
    public static void until(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app starts, waited for up to the timeout (null if none). */
    public static Intent nextStarted(long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        try {
            until("a started activity", timeoutMs, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        } catch (AssertionError e) {
            return null;
        }
        return next[0];
    }

    /** Builds, starts and shows the activity the intent names, then lets the looper settle. */
    public static <T extends Activity> T open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the launcher and waits until start-up is over; returns the first screen the app opens after it. */
    public static Activity start() throws Exception {
        forgetFinishingActivities();
        Robolectric.buildActivity(RMSplashScreen.class).setup();
        Intent first = nextStarted(60000);
        if (first == null) {
            throw new AssertionError("the splash screen opened nothing");
        }
        return open(first);
    }

    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first view in the tree that shows the text (a TextView or a subclass, such as a Button). */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    public static void tap(Activity activity, String text) throws Exception {
        View target = findText(activity.getWindow().getDecorView(), text);
        if (target == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        settle();
    }

    /**
     * Robolectric never destroys a finished activity, so the app's count of finishing activities (VisibilityManager, which
     * the splash screen waits on) outlives the test that finished one; so do FileProvider's cached roots. Call before start()
     * in a test class that runs after others.
     */
    public static void forgetFinishingActivities() throws Exception {
        java.lang.reflect.Field finishing = de.jalmetix.utils.VisibilityManager.class.getDeclaredField("mFinishing");
        finishing.setAccessible(true);
        finishing.setInt(null, 0);
        // FileProvider keeps its roots per authority in a static cache: those of an earlier test point into that test's folders
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The next activity the app starts that is not of the current screen's class; fails if none comes within 5 s. */
    public static Intent nextOtherThan(Class<?> current) throws Exception {
        Intent next;
        do {
            next = nextStarted(5000);
        } while (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(current.getName()));
        if (next == null) {
            throw new AssertionError("nothing opened after " + current.getSimpleName());
        }
        return next;
    }

    /** Lets the main looper's clock run so that posted layout passes happen. */
    public static void layout() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Whether the view is shown with a height inside the window, not pushed off it. */
    public static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() && view.getHeight() > 0 && at[1] < view.getRootView().getHeight();
    }

    /** Whether the text stands whole inside the window: nothing of the view clipped, no line cut short or left out. */
    public static boolean shownWhole(TextView text) {
        Rect seen = new Rect();
        Layout lines = text.getLayout();
        return onScreen(text) && text.getGlobalVisibleRect(seen) && seen.width() == text.getWidth() && seen.height() == text.getHeight()
                && lines != null && lines.getEllipsisCount(lines.getLineCount() - 1) == 0
                && lines.getHeight() <= text.getHeight() - text.getTotalPaddingTop() - text.getTotalPaddingBottom();
    }

    /** Copies a folder tree (the default content into a test's own persistents folder). */
    public static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String child : from.list()) {
                copy(new File(from, child), new File(to, child));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * DSUtils and the WiFi engine are singletons that keep the application of the first test in this JVM: they start
     * afresh for the calling test's application.
     */
    public static void freshDSState() throws Exception {
        forgetFinishingActivities();
        setStatic(de.jalmetix.ds.utils.DSUtils.class, "scarpedApp", de.jalmetix.utils.ScarpedApp.getInstance());
        setStatic(de.jalmetix.ds.utils.DSUtils.class, "instance", null);
        setStatic(de.jalmetix.ds.utils.DSUtils.class, "mInitialized", false);
        setStatic(de.jalmetix.ds.utils.DSUtils.class, "sABEngine", null);
        setStatic(com.dradalor.airbi.ABEngine.class, "instance", null);
        setStatic(com.dradalor.airbi.storage.ABDBManager.class, "instance", null);
    }

    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Activates the region as the region list does (ActivateRegionTask) and waits for it. */
    public static void activateRegion(android.app.Activity from, String name) throws Exception {
        de.jalmetix.scarpedAPI.DynamicRegionsAPI regions = de.jalmetix.utils.ScarpedApp.getInstance().getScarpedApp().getDynamicRegionsAPI();
        long index = -1;
        for (long i = 0; i < regions.getRegionCount(); i++) {
            if (regions.getName(i).equals(name)) {
                index = i;
            }
        }
        new de.jalmetix.utils.ScarpedApp.ActivateRegionTask(Long.valueOf(index), from, null, null).execute();
        final long wanted = index;
        until("region " + name + " active", 10000, () -> regions.getActiveRegion() == wanted);
        settle();
    }
}
