/*
 * Shows a swipeable series of HTML pages that belong to a basename passed in the intent, with one
 * WebView per page and a circle indicator. onResume reads the basename and closes the screen when
 * it is missing or has no pages. It hides the indicator for a single page and attaches a new
 * HintsAdapter, whose constructor installs it on the pager. Pages are built on demand by
 * instantiateItem from the URL ScarpedApp returns for each position, and destroyItem removes them
 * from the pager.
 */
package de.jalmetix.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.PreferenceKeys;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

public class PagerWebview extends RMActivity {

    private ViewPager pager;
    private CirclePageIndicator indicator;
    protected String mBasename;


    @Override
    public void initialize(Bundle savedInstanceState) {
        super.initialize(savedInstanceState);

        setContentView(R.layout.webview_pager);

        pager = (ViewPager)findViewById(R.id.pager);
        indicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent triggeringIntent = getIntent();
        mBasename = triggeringIntent.getStringExtra("HTML_PAGER_BASENAME");

        // The return after finish() keeps the adapter and indicator from being set up for an empty
        // or missing basename.
        if (mBasename == null || ScarpedApp.getNumberOfPages(mBasename) == 0) {
            finish();
            return;
        }

        indicator.setVisibility(ScarpedApp.getNumberOfPages(mBasename) == 1 ? View.GONE : View.VISIBLE);
        // The instance is not stored because its constructor hands it to the pager. It must come
        // before setViewPager, which needs the pager to already have an adapter.
        new HintsAdapter(this, pager);
        indicator.setViewPager(pager);
    }

    protected class HintsAdapter extends PagerAdapter {

        private Activity mContext;
        private ViewPager mViewPager;

        public HintsAdapter(Activity context, ViewPager pager) {
            mContext = context;
            mViewPager = pager;
            mViewPager.setAdapter(this);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand, so the same view can be returned
            // as the page key.
            View view=RMLayoutInflater.from(container.getContext()).inflate(R.layout.hints_dialog_fragment, container, false);
            container.addView(view);

            TextView txtHint = (TextView)view.findViewById(R.id.hint_text);

            // The hint text shows the zero-based page position, e.g. "0" for the first page.
            txtHint.setText(Integer.valueOf(position).toString());
            txtHint.setTextColor(mContext.getResources().getColor(android.R.color.white));

            WebView webView = (WebView) view.findViewById(R.id.webView);
            webView.setWebViewClient(new RMWebView.RMWebViewClient(mContext, false));

            // Scale totally out by default
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // Allow scripts
            webView.getSettings().setJavaScriptEnabled(true);

            // Each position maps to its own page URL for the current basename, which loadUrl then
            // opens.
            String htmlPage = ScarpedApp.getHTMLPage(mBasename, position);
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(htmlPage);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            webView.getSettings().setBuiltInZoomControls(true);

            // setDisplayZoomControls exists from API 11. Pinch zoom stays enabled while the
            // on-screen zoom buttons are hidden.
            if (Build.VERSION.SDK_INT >= 11) {
                webView.getSettings().setDisplayZoomControls(false);
            }

            // The resource float is turned into a percentage, e.g. 1.2 gives a text zoom of 120.
            webView.getSettings().setTextZoom(Math.round(PreferenceKeys.getFloatFromResources(R.dimen.text_zoom_scale)*100f));

            webView.setBackgroundColor(ScarpedApp.getInstance().getResources().getColor(android.R.color.transparent));

            return view;
        }

        @Override
        public int getCount() {
            // The count is asked for on every call rather than cached.
            return ScarpedApp.getNumberOfPages(mBasename);
        }
    }
}
