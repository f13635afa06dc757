package de.jalmetix.testsupport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's WebView has no browser engine: it keeps a frame of 0x0 and draws nothing. This shadow, named in
 * robolectric.properties, lets it take the frame its parent lays out and draw the text of the loaded page (a file URL
 * or loaded data; head, styles and scripts left out) as plain text, so a page can be seen on the start's screens.
 * Everything else stays Robolectric's WebView shadow.
 */
@Implements(WebView.class)
public class WebPageText extends ShadowWebView {
    @RealObject
    private WebView page;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        page.setWillNotDraw(false);
        return reflector(ViewFrame.class, page).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        String html = null;
        try {
            if (getLastLoadedUrl() != null && getLastLoadedUrl().startsWith("file:")) {
                html = new String(Files.readAllBytes(new File(new URI(getLastLoadedUrl())).toPath()), StandardCharsets.UTF_8);
            } else if (getLastLoadData() != null) {
                html = getLastLoadData().data;
            }
        } catch (Exception e) {
            html = e.toString();
        }
        if (html == null || page.getWidth() <= 0) {
            return;
        }
        CharSequence text = Html.fromHtml(html.replaceAll("(?is)<head.*?</head>|<style.*?</style>|<script.*?</script>", ""), Html.FROM_HTML_MODE_COMPACT);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTextSize(14 * page.getResources().getDisplayMetrics().density);
        StaticLayout.Builder.obtain(text, 0, text.length(), paint, page.getWidth()).build().draw(canvas);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
