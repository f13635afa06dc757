package de.jalmetix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.jalmetix.main.RMSplashScreen;
import de.jalmetix.testsupport.AppRun;

/**
 * The host's part of the start (Robolectric stands in for the device): builds the launcher activity through the
 * manifest's application, runs the looper until start-up finishes, follows each activity the app starts, prints
 * its class and title and saves a PNG of each screen under target/screens. With -Dtap=TEXT it then taps the view
 * showing TEXT on the last screen and follows what that opens.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dtap=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws Exception {
        Activity current = Robolectric.buildActivity(RMSplashScreen.class).setup().get();
        show(current);
        current = follow(current);
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            View target = AppRun.findText(current.getWindow().getDecorView(), tap);
            if (target == null) {
                System.out.println("START: no view shows \"" + tap + "\"");
                return;
            }
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            System.out.println("START: tap \"" + tap + "\"");
            target.performClick();
            follow(current);
        }
    }

    /** Starts each activity the app asks for, until none follows within 30 s. */
    private Activity follow(Activity current) throws Exception {
        for (int i = 0; i < 10; i++) {
            Intent next = waitForStartedActivity(30000);
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            current = Robolectric.buildActivity(cls, next).setup().get();
            show(current);
        }
        return current;
    }

    private Intent waitForStartedActivity(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void show(Activity activity) throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        System.out.println("START: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\" -> " + png);
    }
}
