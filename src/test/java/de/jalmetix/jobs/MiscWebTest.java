/*
 * Robolectric tests that drive the app's HTML screens: a single web view, a pager of numbered
 * pages, and the tips dialog. Each test starts the home activity through AppRun and writes HTML
 * files under the persistents path with write. It then opens a screen through QuickLinkFactory,
 * takes the started intent with next, and checks the URL that the shadow WebView last loaded. Link
 * handling is tested by calling the view's WebViewClient directly and reading the intents it
 * starts, and setUp calls AppRun.forgetFinishingActivities before each test.
 */
package de.jalmetix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.jalmetix.main.PagerWebview;
import de.jalmetix.main.RMWebView;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.testsupport.AppRun;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.ScarpedApp;

@RunWith(RobolectricTestRunner.class)
public class MiscWebTest {

    @Before
    public void setUp() throws Exception {
        AppRun.forgetFinishingActivities();
    }


    /**
     * Writes text to a file given relative to the persistents path, creating any missing parent
     * folders first; FileWriter opens without append, so an existing file is replaced.
     */
    private static void write(String path, String text) throws IOException {
        File f = new File(ScarpedApp.getInstance().getPersistentsPath(), path);
        f.getParentFile().mkdirs();
        // Try-with-resources closes the writer before returning, so the whole text is on disk
        // before any screen reads the file.
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }

    /**
     * Waits for the next started intent with a limit of 5000, fails if there is none or if its
     * component class is not expected, and returns it so the caller can open that screen.
     */
    private static Intent next(Class<?> expected) throws Exception {
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A page name is looked up in the content's html folder in the device language; mail and web links leave the view. */
    @Test
    public void webViewLoadsTheLocalizedContentPageAndHandsLinksToTheSystem() throws Exception {
        Activity home = AppRun.start();
        write("html/kpage.html", "<html><body>page</body></html>");
        // Both the plain and the _en file exist, and the expected URL names the _en one, so the
        // language-suffixed file is chosen over the plain one.
        write("html/kpage_en.html", "<html><body>english page</body></html>");

        QuickLinkFactory.showWebView(home, "T", "kpage.html");
        RMWebView web = AppRun.open(next(RMWebView.class));
        WebView view = (WebView) web.findViewById(R.id.rm_webview);
        assertEquals("file://" + ScarpedApp.getInstance().getPersistentsPath() + "html/kpage_en.html", shadowOf(view).getLastLoadedUrl());
        // the page's login check finds nobody logged in and nothing stored to log in with: no failed login is reported
        Thread.sleep(500);
        AppRun.settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Passes when no dialog was shown at all, or when the latest one lacks the failure text.
        assertTrue(latest == null || AppRun.findText(latest.getWindow().getDecorView(), "Login failed.") == null);

        WebViewClient client = shadowOf(view).getWebViewClient();
        // A true return means the view does not load the address itself, and an intent is started
        // for it instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:k@example.org"));
        Intent mail = AppRun.nextStarted(2000);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:k@example.org", mail.getDataString());

        // "htmlview" does not load http pages itself: the browser gets them
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/info"));
        Intent browser = AppRun.nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/info", browser.getDataString());

        // A file URL returns false, so the WebView loads it. The 200 wait only checks that no
        // intent carries this address, and an unrelated intent is tolerated.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///other/page.html"));
        Intent after = AppRun.nextStarted(200);
        assertTrue(after == null || !"file:///other/page.html".equals(after.getDataString()));
    }

    /** The pager shows one page per numbered file of its basename; the tips dialog pages with "next" and closes on the last page. */
    @Test
    public void pagerAndTipsShowEveryNumberedPage() throws Exception {
        Activity home = AppRun.start();
        // Writes kpager_1 to kpager_3, so the adapter count of 3 below follows from exactly these
        // files.
        for (int i = 1; i <= 3; i++) {
            write("html/kpager_" + i + ".html", "<html><body>" + i + "</body></html>");
        }
        android.os.Bundle extras = new android.os.Bundle();
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionHTMLPagerView, "", "kpager", extras);
        PagerWebview pager = AppRun.open(next(PagerWebview.class));
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(3, viewPager.getAdapter().getCount());
        // The WebView may sit inside the page's layout, so the first pager child is searched
        // recursively.
        WebView first = findWebView(viewPager.getChildAt(0));
        assertNotNull(first);
        assertEquals("file://" + ScarpedApp.getInstance().getPersistentsPath() + "html/kpager_1.html", shadowOf(first).getLastLoadedUrl());

        // tips: the content has tips_1 and tips_2; a third page is added here
        write("html/tips_3.html", "<html><body>third tip</body></html>");
        QuickLinkFactory.startActivity(home, QuickLinkFactory.IntentActionTips);
        AppRun.settle();
        // The fragment is looked up by its "tips" tag in home's support fragment manager; the cast
        // needs home to be a FragmentActivity.
        DialogFragment tips = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("tips");
        assertNotNull(tips);
        assertTrue(tips.getDialog().isShowing());
        ViewPager tipsPager = (ViewPager) tips.getDialog().findViewById(R.id.hints_dialog);
        assertEquals(3, tipsPager.getAdapter().getCount());
        // the simple dialog keeps the complex one's buttons hidden
        assertFalse(tips.getDialog().findViewById(R.id.bt_dont_show_again).isShown());
        Button nextButton = (Button) tips.getDialog().findViewById(R.id.btnNext);
        nextButton.performClick();
        AppRun.settle();
        // Each click on Next moves one page, 0 to 1 to 2. The third click, on the last of three
        // pages, closes the dialog instead of moving.
        assertEquals(1, tipsPager.getCurrentItem());
        assertTrue(tips.getDialog().isShowing());
        nextButton.performClick();
        AppRun.settle();
        assertEquals(2, tipsPager.getCurrentItem());
        nextButton.performClick();
        AppRun.settle();
        // Accepts either state of a closed fragment: its dialog released (null) or no longer
        // showing.
        assertTrue(tips.getDialog() == null || !tips.getDialog().isShowing());
    }

    /**
     * Depth-first search that checks the view itself first, then its children in order. It returns
     * the first WebView found, or null when the subtree has none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
