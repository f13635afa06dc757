/*
 * Presents a dialog whose visible window is an inner android.app.AlertDialog held in mDialog,
 * while this outer dialog's own window stays hidden. Nearly every Dialog and AlertDialog method is
 * forwarded unchanged to that inner dialog. The additions are progress display: setView hands a
 * custom view to initialize, which finds a progress bar and two labels in it and builds a Handler
 * that redraws the labels. setProgress and setMax write to the bar once it is bound, and until
 * then store their values, which initialize and onCreate replay. Each change asks
 * onProgressChanged for a redraw, and a pending redraw absorbs later requests.
 */
package de.jalmetix.utils.AlertDialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.AttrRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.jalmetix.rmutilslibrary.R;
import de.jalmetix.utils.CommonUtils;

import java.text.NumberFormat;

/**
 * Description: Wraps an {@link android.app.AlertDialog} and forwards calls to it,
 * additionally showing progress through the progress views of its custom view.
 */
@SuppressWarnings({"ALL", "unused"})
public class AlertDialog extends android.app.AlertDialog {

    // Bound by initialize from the custom view; while it is null, setProgress, setMax and getMax
    // use mProgressVal and mMax instead.
    private ProgressBar mProgress;
    // Both labels are written only by the update handler, from the bar's values at the time the
    // message is handled.
    private TextView mProgressNumber;
    private TextView mProgressPercent;
    // Reset to the default by initFormats on every initialize call, so a format set before setView
    // is replaced.
    private String mProgressNumberFormat;
    // Percent formatter with no fraction digits, also rebuilt by each initialize call.
    private NumberFormat mProgressPercentFormat;

    // Values kept until the progress bar is available
    private int mProgressVal = 0;
    // Only positive stored values are replayed, so a stored 0 leaves the bar's own default in
    // place.
    private int mMax = 0;

    // The dialog the user actually sees; each constructor assigns it after super(), so it is null
    // only while the superclass constructor runs.
    private android.app.AlertDialog mDialog;
    // Holds window parameters that arrive while mDialog is still null.
    private WindowManager.LayoutParams mWMLPs;

    // Container of the progress views, made visible by the first handled update.
    private View mGrpProgress;
    // Null unless all four progress views were found, which turns onProgressChanged into a no-op.
    private Handler mViewUpdateHandler;

    // Nearly every override forwards to mDialog. This constructor wraps the given dialog; the
    // other constructors build one.
    protected AlertDialog(android.app.AlertDialog dialog) {
        // Any onWindowAttributesChanged call made during super() finds mDialog null and parks its
        // params in mWMLPs; that field has no initializer, so the value survives until the check
        // below forwards it.
        super(dialog.getContext());
        mDialog = dialog;
        if (this.mWMLPs != null) {
            mDialog.onWindowAttributesChanged(mWMLPs);
        }
    }

    protected AlertDialog(Context context) {
        super(context);
        // The inner dialog is built from the same context with no theme.
        mDialog = new android.app.AlertDialog.Builder(context).create();
    }

    protected AlertDialog(Context context, @StyleRes int resid) {
        super(context, resid);
        // The theme resource goes to both the outer and the inner dialog.
        mDialog = new android.app.AlertDialog.Builder(context, resid).create();
    }

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context);
        // Cancel settings are applied only to the inner dialog; the outer one uses the plain
        // context constructor.
        mDialog = new android.app.AlertDialog.Builder(context).setCancelable(cancelable).setOnCancelListener(cancelListener).create();
    }

    @Override
    public boolean isShowing() {
        // Reports the inner dialog, since that is the one show displays.
        return mDialog.isShowing();
    }

    @Override
    public void create() {
        mDialog.create();
    }

    @Override
    public void show() {
        // Keeps the outer dialog's own window hidden so only the inner dialog appears.
        super.hide();
        mDialog.show();
        // Runs after show so the inner dialog's window exists when it is adjusted.
        CommonUtils.adjustDialogWindow(mDialog);
    }

    @Override
    public void hide() {
        mDialog.hide();
    }

    @Override
    public void dismiss() {
        mDialog.dismiss();
    }

    @Override
    public Button getButton(int whichButton) {
        return mDialog.getButton(whichButton);
    }

    @Override
    public ListView getListView() {
        return mDialog.getListView();
    }

    @Override
    public void setTitle(CharSequence title) {
        mDialog.setTitle(title);
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        mDialog.setTitle(titleId);
    }

    @Override
    public void setCustomTitle(View customTitleView) {
        mDialog.setCustomTitle(customTitleView);
    }

    @Override
    public void setMessage(CharSequence message) {
        mDialog.setMessage(message);
    }

    @Override
    public void setView(View view) {
        // The view goes to both dialogs, and initialize then binds the progress views found inside
        // it.
        super.setView(view);
        mDialog.setView(view);
        initialize(view);
    }

    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
        // This overload sets the view on the inner dialog only, then binds progress views the same
        // way.
        mDialog.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
        initialize(view);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        mDialog.setButton(whichButton, text, msg);
    }

    @Override
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        mDialog.setButton(whichButton, text, listener);
    }

    @Override
    public void setButton(CharSequence text, Message msg) {
        mDialog.setButton(text, msg);
    }

    @Override
    public void setButton2(CharSequence text, Message msg) {
        mDialog.setButton2(text, msg);
    }

    @Override
    public void setButton3(CharSequence text, Message msg) {
        mDialog.setButton3(text, msg);
    }

    @Override
    public void setButton(CharSequence text, OnClickListener listener) {
        mDialog.setButton(text, listener);
    }

    @Override
    public void setButton2(CharSequence text, OnClickListener listener) {
        mDialog.setButton2(text, listener);
    }

    @Override
    public void setButton3(CharSequence text, OnClickListener listener) {
        mDialog.setButton3(text, listener);
    }

    @Override
    public void setIcon(@DrawableRes int resId) {
        mDialog.setIcon(resId);
    }

    @Override
    public void setIcon(Drawable icon) {
        mDialog.setIcon(icon);
    }

    @Override
    public void setIconAttribute(@AttrRes int attrId) {
        mDialog.setIconAttribute(attrId);
    }

    @Override
    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        mDialog.setInverseBackgroundForced(forceInverseBackground);
    }

    // Binds the progress views of a custom view and prepares the redraw handler, then pushes any
    // stored max and progress into the bar.
    protected void initialize(final View view) {
        //Look up the progress views in the given custom view
        initFormats();
        mGrpProgress = view.findViewById(R.id.grpProgress);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        mProgressNumber = (TextView) view.findViewById(R.id.progress_number);
        mProgressPercent = (TextView) view.findViewById(R.id.progress_percent);

        // All four views are required for label updates; if only the bar is found, setProgress
        // still moves it but the labels never change.
        if (mGrpProgress == null || mProgress == null || mProgressNumber == null || mProgressPercent == null) {
            mViewUpdateHandler = null;
        } else {
            //Run text/progress update in UI thread
            mViewUpdateHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // The first handled update reveals the group, so it can stay hidden until
                    // progress is reported.
                    if (mGrpProgress.getVisibility() != View.VISIBLE) {
                        mGrpProgress.setVisibility(View.VISIBLE);
                    }

                    // Values are read at handling time, so one message shows the latest of several
                    // quick changes.
                    int progress = mProgress.getProgress();
                    int max = mProgress.getMax();

                    String format = mProgressNumberFormat;
                    // Digits in the default format are minimum widths and arguments are used in
                    // order: progress 30 and max 120 give "30/120", progress 3 and max 7 give "3/
                    // 7".
                    mProgressNumber.setText(String.format(format, progress, max));

                    // Fraction of the maximum, for example 30 / 120 = 0.25, which the percent
                    // formatter renders as 25 percent.
                    double percent = (double) progress / (double) max;
                    String txt = mProgressPercentFormat.format(percent);
                    SpannableString tmp = new SpannableString(txt);
                    // Bolds the whole percent text.
                    tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mProgressPercent.setText(tmp);
                }
            };
        }
        // Max is applied before progress because a ProgressBar clamps progress to its max; with a
        // stored max of 500 and progress of 300, applying progress first against the default max
        // of 100 would clip it.
        if (mMax > 0) {
            setMax(mMax);
        }
        if (mProgressVal > 0) {
            setProgress(mProgressVal);
        }
    }

    private void initFormats() {
        // Applying this to (30, 120) yields "30/120".
        mProgressNumberFormat = "%1d/%2d";
        // Uses the default locale's percent style, so the sign and its placement follow the device
        // locale.
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replays stored values again whenever the framework creates the outer dialog; after
        // initialize has bound the bar, these calls go straight to it.
        if (mMax > 0) {
            setMax(mMax);
        }
        if (mProgressVal > 0) {
            setProgress(mProgressVal);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key, touch and motion events from here on go to the inner dialog rather than the outer
        // one's default handling.
        return mDialog.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, @NonNull KeyEvent event) {
        return mDialog.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mDialog.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, @NonNull KeyEvent event) {
        return mDialog.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onBackPressed() {
        mDialog.onBackPressed();
    }

    @Override
    public boolean onKeyShortcut(int keyCode, @NonNull KeyEvent event) {
        return mDialog.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return mDialog.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(@NonNull MotionEvent event) {
        return mDialog.onTrackballEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        return mDialog.onGenericMotionEvent(event);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        // mDialog is null only during superclass construction; params seen then are kept for the
        // first constructor to forward.
        if (mDialog != null) {
            mDialog.onWindowAttributesChanged(params);
        } else {
            this.mWMLPs = params;
        }
    }

    @Override
    public void onContentChanged() {
        mDialog.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mDialog.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        // Window attach and detach callbacks are relayed to the inner dialog as well.
        mDialog.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        mDialog.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        return mDialog.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(@NonNull KeyEvent event) {
        return mDialog.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        return mDialog.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(@NonNull MotionEvent ev) {
        return mDialog.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(@NonNull MotionEvent ev) {
        return mDialog.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(@NonNull AccessibilityEvent event) {
        // Accessibility population is answered by the inner dialog, whose window holds the
        // content.
        return mDialog.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        // Panel and options-menu callbacks likewise act on the inner dialog's menus.
        return mDialog.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
        return mDialog.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return mDialog.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mDialog.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return mDialog.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mDialog.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        return mDialog.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        return mDialog.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return mDialog.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(@NonNull Menu menu) {
        mDialog.onOptionsMenuClosed(menu);
    }

    @Override
    public void openOptionsMenu() {
        mDialog.openOptionsMenu();
    }

    @Override
    public void closeOptionsMenu() {
        mDialog.closeOptionsMenu();
    }

    @Override
    public void invalidateOptionsMenu() {
        mDialog.invalidateOptionsMenu();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        mDialog.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void registerForContextMenu(@NonNull View view) {
        mDialog.registerForContextMenu(view);
    }

    @Override
    public void unregisterForContextMenu(@NonNull View view) {
        mDialog.unregisterForContextMenu(view);
    }

    @Override
    public void openContextMenu(@NonNull View view) {
        mDialog.openContextMenu(view);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        return mDialog.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(@NonNull Menu menu) {
        mDialog.onContextMenuClosed(menu);
    }

    @Override
    public boolean onSearchRequested(@NonNull SearchEvent searchEvent) {
        return mDialog.onSearchRequested(searchEvent);
    }

    @Override
    public boolean onSearchRequested() {
        return mDialog.onSearchRequested();
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback mode) {
        return mDialog.onWindowStartingActionMode(mode);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return mDialog.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        mDialog.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mDialog.onActionModeFinished(mode);
    }

    @Override
    public void takeKeyEvents(boolean get) {
        mDialog.takeKeyEvents(get);
    }

    @Override
    @NonNull
    public LayoutInflater getLayoutInflater() {
        return mDialog.getLayoutInflater();
    }

    @Override
    public void setCancelable(boolean flag) {
        // Cancel and dismiss settings affect only the inner dialog, which is the one the user can
        // cancel.
        mDialog.setCancelable(flag);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void cancel() {
        mDialog.cancel();
    }

    @Override
    public void setOnCancelListener(@Nullable OnCancelListener listener) {
        mDialog.setOnCancelListener(listener);
    }

    @Override
    public void setCancelMessage(@Nullable Message msg) {
        mDialog.setCancelMessage(msg);
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
    }

    @Override
    public void setOnShowListener(@Nullable OnShowListener listener) {
        mDialog.setOnShowListener(listener);
    }

    @Override
    public void setDismissMessage(@Nullable Message msg) {
        mDialog.setDismissMessage(msg);
    }

    @Override
    public void setOnKeyListener(@Nullable OnKeyListener onKeyListener) {
        mDialog.setOnKeyListener(onKeyListener);
    }

    @Override
    @NonNull
    public Bundle onSaveInstanceState() {
        // Returns the inner dialog's bundle; mMax and mProgressVal are not written into it.
        return mDialog.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        mDialog.onRestoreInstanceState(savedInstanceState);
    }

    // The fallback to super.getWindow covers calls made during superclass construction, before
    // mDialog is assigned.
    @Override
    @Nullable
    public Window getWindow() {
        // Returns the wrapped dialog's window once it exists, so window changes made through it
        // reach the shown dialog.
        return mDialog != null ? mDialog.getWindow() : super.getWindow();
    }

    @Override
    @Nullable
    public View getCurrentFocus() {
        return mDialog.getCurrentFocus();
    }

    @Override
    public View findViewById(@IdRes int id) {
        // Searches the inner dialog, which holds the custom view and its progress views.
        return mDialog.findViewById(id);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Replacing content here does not call initialize, so progress views stay bound to the
        // earlier custom view.
        mDialog.setContentView(layoutResID);
    }

    @Override
    public void setContentView(@NonNull View view) {
        mDialog.setContentView(view);
    }

    @Override
    public void setContentView(@NonNull View view, @Nullable ViewGroup.LayoutParams params) {
        mDialog.setContentView(view, params);
    }

    @Override
    public void addContentView(@NonNull View view, @Nullable ViewGroup.LayoutParams params) {
        mDialog.addContentView(view, params);
    }

    /**
     * Sets the current progress.
     *
     * @param value the current progress.
     */
    public void setProgress(int value) {
        // Before the bar is bound, the value is only stored and no redraw is requested; initialize
        // or onCreate applies it later.
        if (mProgress != null) {
            mProgress.setProgress(value);
            onProgressChanged();
        } else {
            mProgressVal = value;
        }
    }


    /**
     * Sets the maximum allowed progress value.
     *
     * @param value the maximum value.
     * @see #getMax()
     */
    public void setMax(int value) {
        // Same store-or-apply rule as setProgress; a stored max is applied before any stored
        // progress.
        if (mProgress != null) {
            mProgress.setMax(value);
            onProgressChanged();
        } else {
            mMax = value;
        }
    }

    /**
     * @return maximum allowed progress value.
     * @see #setMax(int)
     */
    public int getMax() {
        // Once the bar is bound, its max wins over the stored value, including any clamping the
        // bar applied.
        if (mProgress != null) {
            return mProgress.getMax();
        }
        return mMax;
    }

    /**
     * Change the format of the small text showing current and maximum units
     * of progress.  The default is "%1d/%2d".
     *
     * @param format A string passed to {@link String#format String.format()};
     *               use "%1d" for the current number and "%2d" for the maximum.
     */
    public void setProgressNumberFormat(String format) {
        // The new format is used by the next redraw but lasts only until initialize runs again and
        // restores the default.
        mProgressNumberFormat = format;
        onProgressChanged();
    }

    private void onProgressChanged() {
        // Message 0 is the only one used; skipping the send while one is pending coalesces bursts
        // of changes into one redraw that reads the bar's latest values.
        if (this.mViewUpdateHandler != null && !this.mViewUpdateHandler.hasMessages(0)) {
            this.mViewUpdateHandler.sendEmptyMessage(0);
        }
    }
}
