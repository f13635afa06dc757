/*
 * Shows a full-screen dialog of hint pages: a ViewPager holds one WebView per HTML page that
 * ScarpedApp reports for mBasename. The constructors set the basename and the flags for dismissal,
 * the simple or complex button layout and an optional preference key. onSaveInstanceState and
 * onCreate carry these fields across recreation, which goes through the no-argument constructor.
 * onCreateDialog inflates the layout, wires the close and next buttons, the page indicator and the
 * checkbox, then builds the AlertDialog into mDialog. The button listeners, the show listener and
 * onDestroyView all share mDialog. The inner HintsAdapter reads mBasename from the fragment to
 * count the pages and load each page's URL.
 */
package de.jalmetix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.jalmetix.main.RMWebView;
import de.jalmetix.package_placeholder.R;

public class RMHTMLsDialog extends DialogFragment {
    /*
        Settings for this component
     */
    private boolean mDismissable = true;
    /**
     * True picks the simple button group and the optional checkbox, and applies mDismissable.
     * False picks the complex button group and sets a title.
     */
    private boolean mSimple = true;
    private String  mButtonPreferenceKey = null;    // PreferenceKey for the "don't show again" checkbox. If null no checkbox

    /**
     * Key handed to ScarpedApp for the page count and each page URL. A basename that contains
     * "map" also selects the transparent window style.
     */
    protected String          mBasename;

    /**
     * Constructors
     */
    public RMHTMLsDialog() {

    }


    /**
     * Constructors
     *
     * @param basename String
     */
    RMHTMLsDialog(String basename) {
        super();
        mBasename = basename;
    }

    /**
     * Constructors
     *
     * @param basename String
     * @param mDismissable boolean
     */
    RMHTMLsDialog(String basename, boolean mDismissable) {
        super();
        mBasename = basename;
        this.mDismissable = mDismissable;
        // Unlike the other constructors, this one forces the complex layout instead of keeping the
        // default simple one.
        mSimple = false;
    }

    /**
     * Constructors
     *
     * @param basename String
     * @param mDismissable boolean
     */
    RMHTMLsDialog(String basename, boolean mDismissable, boolean mSimple) {
        super();
        mBasename = basename;
        this.mDismissable = mDismissable;
        this.mSimple = mSimple;
    }

    /**
     * The key given here is written or removed as the simple dialog's checkbox is toggled.
     */
    RMHTMLsDialog(String basename, boolean mDismissable, boolean mSimple, String mButtonPreferenceKey) {
        super();
        mBasename = basename;
        this.mDismissable = mDismissable;
        this.mSimple = mSimple;
        this.mButtonPreferenceKey = mButtonPreferenceKey;
    }

    /**
     * @see android.support.v4.app.Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment starts with the field defaults, so the saved values are restored
        // here. The fallbacks match the field initializers.
        if (savedInstanceState != null) {
            mBasename = savedInstanceState.getString("mBasename");
            mDismissable = savedInstanceState.getBoolean("mDismissable", true);
            mSimple = savedInstanceState.getBoolean("mSimple", true);
            mButtonPreferenceKey = savedInstanceState.getString("mButtonPreferenceKey");
        }
        // The style must be set before onCreateDialog runs, which is why it is applied in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.MyAlertDialogTheme);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("mBasename", mBasename);
        outState.putBoolean("mDismissable", mDismissable);
        outState.putBoolean("mSimple", mSimple);
        outState.putString("mButtonPreferenceKey", mButtonPreferenceKey);
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the layout is only
        // changed when a window exists.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Applied once the dialog window exists, so that it stretches to fill the screen in
            // both directions.
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * @see android.support.v4.app.DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Also captured by the "don't show again" listener to reach the default SharedPreferences.
        final FragmentActivity context = this.getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.MyAlertDialogTheme));

        // Inflate layout
        final View contentView = RMLayoutInflater.from(context).inflate(R.layout.hints_dialog, null);
        builder.setView(contentView);

        Button button;
        View buttonGroup;

        // view pager
        final ViewPager pager = (ViewPager) contentView.findViewById(R.id.hints_dialog);

        // close button
        button = (Button) contentView.findViewById(R.id.bt_close);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mDialog is assigned only near the end of this method. The listener reads it
                    // at click time, after the dialog has been built.
                    mDialog.dismiss();
                }
            });
        }

        // don't show again button
        button = (Button) contentView.findViewById(R.id.bt_dont_show_again);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes a fixed preference key set to false, regardless of
                    // mButtonPreferenceKey. apply() saves asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("SHOW_HINTS_VIEW_ON_STARTUP", false).apply();
                    mDialog.dismiss();
                }
            });
        }

        // close simple dialog button
        button = (Button) contentView.findViewById(R.id.bt_close_simple);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }

        // show correct button layout
        buttonGroup = contentView.findViewById(R.id.gp_bt_complex);
        if (buttonGroup != null) {
            // Exactly one of the two button groups is visible, chosen by mSimple.
            buttonGroup.setVisibility(mSimple ? View.GONE : View.VISIBLE);
        }
        buttonGroup = contentView.findViewById(R.id.gp_bt_simple);
        if (buttonGroup != null) {
            buttonGroup.setVisibility(mSimple ? View.VISIBLE : View.GONE);
        }

        // next button
        final Button btnNext = (Button) contentView.findViewById(R.id.btnNext);

        final CirclePageIndicator pageIndicator = (CirclePageIndicator) contentView.findViewById(R.id.pageIndicator);
        final int numberOfPages = ScarpedApp.getNumberOfPages(mBasename);
        // The dots show only when there are several pages and no next button. For example, 3 pages
        // without btnNext shows them, and 3 pages with btnNext hides them.
        pageIndicator.setVisibility(((numberOfPages == 1) || (btnNext != null)) ? View.GONE : View.VISIBLE);

        // the adapter attaches itself to the pager
        new HintsAdapter(context, pager);
        // Must follow the adapter's construction, because the adapter attaches itself to the pager
        // in its constructor and the indicator reads the pager's adapter.
        pageIndicator.setViewPager(pager);
        if (btnNext != null) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                @Override
                public void onPageScrollStateChanged(int state) { }

                @Override
                public void onPageSelected(int position) {
                    // mWasOnLastPage latches once the last page is reached. With 3 pages,
                    // positions 0 and 1 show "next". Position 2 shows "close" and sets the latch,
                    // so going back to 1 still shows "close".
                    if (!mWasOnLastPage && (position < numberOfPages - 1)) {
                        btnNext.setText(CommonUtils.translateString("dialog_next"));
                    } else {
                        mWasOnLastPage = true;
                        btnNext.setText(CommonUtils.translateString("dialog_close"));
                    }
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the last page has been seen, the button closes the fragment. Otherwise
                    // it scrolls smoothly to the next page.
                    if (mWasOnLastPage) {
                        RMHTMLsDialog.this.dismiss();
                    } else {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    }
                }
            });

            // Sets the initial label. With a single page, currentItem 0 >= 0 holds, so the button
            // reads "close" from the start.
            if (mWasOnLastPage || (pager.getCurrentItem() >= numberOfPages - 1)) {
                mWasOnLastPage = true;
                btnNext.setText(CommonUtils.translateString("dialog_close"));
            } else {
                btnNext.setText(CommonUtils.translateString("dialog_next"));
            }
        }

        // Title for complex dialog
        if (!mSimple) {
            if (getResources().getBoolean(R.bool.DSS)) {
                builder.setTitle(CommonUtils.translateString("dialog_hints_title"));
            } else {
                builder.setTitle(CommonUtils.translateString("dialog_hints_title"));
            }
        } else {
            // Checkbox "don't show again" for simple dialog and set its visibility
            CheckBox cb = (CheckBox) contentView.findViewById(R.id.checkbox_dont_show_again);
            if (cb != null) {
                // The checkbox is shown only when a preference key was supplied.
                cb.setVisibility(mButtonPreferenceKey == null ? View.GONE : View.VISIBLE);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Checking stores true under the key, while unchecking removes the key
                            // instead of storing false.
                            PreferenceKeys.putBooleanPreference(mButtonPreferenceKey, true);
                        } else {
                            PreferenceKeys.remove(mButtonPreferenceKey);
                        }
                    }
                });
            }

            // Only simple dialogs apply mDismissable, to both the fragment and the builder.
            // Complex dialogs keep DialogFragment's default cancelable setting.
            setCancelable(mDismissable);
            builder.setCancelable(mDismissable);
        }

        // With no pages the fragment asks to be dismissed, but the dialog below is still built and
        // returned.
        if (ScarpedApp.getNumberOfPages(mBasename) < 1) {
            dismiss();
        }

        // From here on, the click listeners, the show listener and onDestroyView can reach the
        // dialog through this field.
        this.mDialog = builder.create();

        // Below Lollipop: clear the background of the enclosing frame layouts around the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The parent frames exist only after the dialog has been laid out, so the walk runs on
            // global layout rather than right away.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewParent vp = contentView.getParent();
                    // Climbs only through consecutive FrameLayout parents and stops at the first
                    // parent that is not one.
                    while ((vp != null) && (vp instanceof FrameLayout)) {
                        ((FrameLayout) vp).setBackgroundColor(Color.TRANSPARENT);
                        vp = vp.getParent();
                    }
                }
            });
        }

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // AlertDialog buttons exist only once the dialog is shown. The null checks skip
                // any button that was never added.
                if (mDialog != null) {
                    Button bt;
                    bt = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (bt != null) {
                        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    }
                    bt = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (bt != null) {
                        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    }
                }
            }
        });

        // This is a substring test, so a basename such as "hints_map" also takes this branch.
        // Clearing the dim flag keeps the content behind the dialog undimmed.
        if ((mBasename != null) && (mBasename.contains("map"))) {     // Map hints have to be transparent
            Window window = mDialog.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.backgroundHints)));
        } else {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_dialog_fullscreen)));
        }

        return mDialog;
    }




    /**
     * Set by the page listener and by the initial label check. It is not saved in the bundle, so
     * it resets when the fragment is recreated.
     */
    private boolean                  mWasOnLastPage = false;
    private AlertDialog              mDialog;

    @Override
    public void onDestroyView() {
        // Dismissing and dropping the dialog here keeps the listeners' shared reference from
        // outliving the fragment's view.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * A non-static inner class, so it can read mBasename from the enclosing fragment.
     */
    protected class HintsAdapter extends PagerAdapter {
        private Activity   mContext;
        private ViewPager  mViewPager;


        public HintsAdapter(FragmentActivity context, ViewPager vp) {
            this.mContext = context;
            this.mViewPager = vp;

            // Registering itself here is why the caller can create the adapter without keeping a
            // reference to it.
            mViewPager.setAdapter(this);
        }


        /**
         * @see android.support.v4.view.PagerAdapter#destroyItem(View, int, Object)
         */
        @Override
        public void destroyItem(View container, int pos, Object view) {
            ((ViewPager) container).removeView((View) view);
        }


        /**
         * @see android.support.v4.view.PagerAdapter#isViewFromObject(View, Object)
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so comparing by identity is
            // enough.
            return view == ((View) o);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            WebView webView;

            // Inflated without attaching and then added explicitly, as PagerAdapter expects
            // instantiateItem to add its view to the container.
            view = RMLayoutInflater.from(container.getContext()).inflate(R.layout.hints_dialog_fragment, container, false);
            container.addView(view);

            // place index
            TextView tv = (TextView) view.findViewById(R.id.hint_text);
            // Shows the zero-based position as text, so the first page shows "0".
            tv.setText(((Integer) position).toString());
            tv.setTextColor(mContext.getResources().getColor(android.R.color.white));

            // web view
            webView = (WebView) view.findViewById(R.id.webView);

            // Each page gets its own client instance.
            final RMWebView.RMWebViewClient rmWebViewClient = new RMWebView.RMWebViewClient(mContext, false);
            webView.setWebViewClient(rmWebViewClient);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            // The page URL depends on both the basename and the pager position.
            final String url = ScarpedApp.getHTMLPage(mBasename, position);

            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(url);

            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            webView.getSettings().setBuiltInZoomControls(true);
            // setDisplayZoomControls exists only from Honeycomb on. It keeps pinch zoom while
            // hiding the on-screen zoom buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.getSettings().setDisplayZoomControls(false);
            }
            // Text zoom is a percentage. A scale of 1.2 from resources gives Math.round(120.0) =
            // 120.
            webView.getSettings().setTextZoom(Math.round(PreferenceKeys.getFloatFromResources(R.dimen.text_zoom_scale)*100f));
            webView.setBackgroundColor(ScarpedApp.getInstance().getResources().getColor(android.R.color.transparent));


            return view;
        }


        /**
         * @see android.support.v4.view.PagerAdapter#getCount()
         */
        @Override
        public int getCount() {
            // Queried on each call, so it must agree with the numberOfPages that onCreateDialog
            // captured when it wired the next button.
            return ScarpedApp.getNumberOfPages(mBasename);
        }

    }


}
