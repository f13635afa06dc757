/*
 * Builds dialogs from one custom layout that is inflated per builder, writing text, views and
 * listeners straight into that layout rather than into the base builder's state. The dialog object
 * is made once, during construction, from the base builder, and both create() and show() return
 * that same instance. Each button setter taking a DialogInterface listener wraps it in a view
 * click listener that first dismisses the dialog and then reports the matching button constant.
 * The first time a button is shown, it is made visible and 1dp dividers are added between adjacent
 * visible buttons. After create() or show(), the dialog is passed to the context through a
 * reflective call.
 */
package de.jalmetix.utils.AlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.jalmetix.rmutilslibrary.R;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMLayoutInflater;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class Builder extends android.app.AlertDialog.Builder
{
    private TextView mTitle;
    private TextView mMessage;
    private TextView mPositiveButton;
    private TextView mNeutralButton;
    private TextView mNegativeButton;
    /**
     * Outer button area, made visible once any button is set; the inner group below holds the
     * buttons that dividers are placed between.
     */
    private ViewGroup mVGButtons;
    private ViewGroup mSVGButtons;
    /**
     * Two content slots: one inside the scroll area, one outside it. Only one holds a view at a
     * time, because both setView methods clear both.
     */
    private ViewGroup mFrameContent;
    private ViewGroup mFrameContentNoScroll;
    private ListView mLVItems;
    private CharSequence[] mItems;
    /**
     * Made in inflateDialogView and never replaced, so every setter after construction acts on
     * this one instance.
     */
    private AlertDialog mDialog;

    /**
     * Uses the library's own dialog theme; the second constructor lets callers choose another.
     */
    public Builder(Context context)
    {
        super(context,R.style.MyAlertDialogTheme);
        inflateDialogView(context);
    }

    public Builder(Context context, int themeResId)
    {
        super(context, themeResId);
        inflateDialogView(context);
    }

    /**
     * Runs from both constructors, so the base builder holds only the context and theme when
     * super.create() is called. Base-builder setters not overridden here run after that point and
     * do not reach mDialog.
     */
    protected void inflateDialogView(Context context)
    {
        View contentView = RMLayoutInflater.from(context)
          .inflate(R.layout.rm_dialog_frame, null);

        mTitle               = (TextView) contentView.findViewById( R.id.tvTitle );
        mMessage             = (TextView) contentView.findViewById( R.id.tvMessage );
        mPositiveButton      = (TextView) contentView.findViewById( R.id.btnPositive );
        mNeutralButton       = (TextView) contentView.findViewById( R.id.btnNeutral );
        mNegativeButton      = (TextView) contentView.findViewById( R.id.btnNegative );
        mVGButtons           = (ViewGroup)contentView.findViewById( R.id.vgButtons );
        mSVGButtons          = (ViewGroup)mVGButtons.findViewById(  R.id.svgButtons );
        mFrameContent        = (ViewGroup)contentView.findViewById( R.id.frameContent );
        mFrameContentNoScroll= (ViewGroup)contentView.findViewById( R.id.frameContentNoScroll );
        mLVItems             =  (ListView)contentView.findViewById( R.id.lvItems );

        mDialog = new AlertDialog(super.create());

        View scrollView=contentView.findViewById(R.id.scrollView);
        if(scrollView != null)
        {
            // The listener runs after every layout pass, so the scroll height follows the content
            // whenever it grows or shrinks.
            final View llScrollView=scrollView.findViewById(R.id.llScrollView);
            if(llScrollView != null)
            {
                //adjust scroll height
                llScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    public void onGlobalLayout()
                    {
                        ViewGroup.LayoutParams parms = scrollView.getLayoutParams();
                        // Caps the scroll area at 406dp and otherwise shrinks it to the content
                        // height. For example, where 1dp is 2px the cap is 812px: 500px of content
                        // gives 500, and 1000px gives 812 and scrolls. Set only on a change: each
                        // set requests another layout pass.
                        int height=(int)Math.min(llScrollView.getHeight(),CommonUtils.convertDpToPixel(406));
                        if(parms.height!=height) { parms.height=height; scrollView.setLayoutParams(parms); }
                    }
                });
            }
        }

        mDialog.setView(contentView);
    }

    @Override
    public Builder setCancelable(boolean cancelable)
    {
        // Passed to the dialog directly, since the base builder's cancelable flag is never read
        // again after construction.
        mDialog.setCancelable(cancelable);
        return this;
    }

    @Override
    public Builder setView(View view)
    {
        // Clearing both slots first means a later setView replaces any earlier setView or
        // setViewNoScroll content instead of adding to it.
        mFrameContent.removeAllViews();
        mFrameContentNoScroll.removeAllViews();
        mFrameContent.addView(view);
        return this;
    }

    /**
     * Use this function to add views that will not leave the screen as the parent ScrollView will be omitted
     * @param view non scrollable view
     * @return Builder
     */
    public Builder setViewNoScroll(View view)
    {
        mFrameContent.removeAllViews();
        mFrameContentNoScroll.removeAllViews();
        mFrameContentNoScroll.addView(view);
        return this;
    }


    @Override
    public Builder setTitle(CharSequence title)
    {
        // The text goes into the inflated title view, not into the base builder, and the view is
        // made visible.
        mTitle.setText(title);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public Builder setTitle(@StringRes int titleId)
    {
        mTitle.setText(titleId);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public android.app.AlertDialog.Builder setMessage(@StringRes int messageId)
    {
        mMessage.setText(messageId);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public Builder setMessage(CharSequence message)
    {
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Does work only the first time a button is shown, so setting the same button twice never adds
     * a second divider. It shows the child, then scans the button group and inserts a divider
     * wherever a visible TextView directly follows another visible TextView. Hidden children are
     * skipped and do not break adjacency.
     */
    protected void adjustButtonVisibility(View child)
    {
        if(child.getVisibility()!=View.VISIBLE)
        {
            child.setVisibility(View.VISIBLE);

            boolean wasTextViewVisible=false;
            // Example with two buttons A and B that are both visible: [A, B]. At i=1, B follows a
            // visible TextView, so a divider goes in at index 1, giving [A, div, B]. Showing C
            // later gives [A, div, B, C], and only C gets a new divider, because the visible
            // divider (not a TextView) resets wasTextViewVisible.
            for(int i=0;i<mSVGButtons.getChildCount();i++)
            {
                boolean isTextViewVisible;
                View vChild = mSVGButtons.getChildAt(i);
                if(vChild.getVisibility()==View.VISIBLE)
                {
                    mSVGButtons.setVisibility(View.VISIBLE);
                    if (vChild instanceof TextView)
                    {
                        isTextViewVisible=true;
                        if(wasTextViewVisible)
                        {
                            //insert divider
                            View vDenote=new View(getContext());
                            vDenote.setBackgroundColor(getContext().getResources().getColor(R.color.text_dialog));
                            mSVGButtons.addView(vDenote,i,new ViewGroup.LayoutParams(Math.round(CommonUtils.convertDpToPixel(1)),ViewGroup.LayoutParams.MATCH_PARENT));
                            // The insert shifted the current button to i+1. Stepping past it stops
                            // the loop from visiting it again and adding a second divider.
                            i++;
                        }
                    }
                    else
                    {
                        isTextViewVisible=false;
                    }
                    wasTextViewVisible=isTextViewVisible;
                }
            }
            // The outer area is shown unconditionally, while the inner group was only shown above
            // if it has at least one visible child.
            mVGButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public android.app.AlertDialog.Builder setPositiveButton(@StringRes int textId, final DialogInterface.OnClickListener listener)
    {
        // Every DialogInterface-style button setter delegates like this to its protected
        // View.OnClickListener overload, passing a wrapper that dismisses the dialog before
        // calling the listener. A null listener still dismisses the dialog.
        return setPositiveButton(textId, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    // The dialog reported to the listener is this builder's single instance, and
                    // the second argument is the base class button constant.
                    listener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

    @Override
    public Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        return setPositiveButton(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    listener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }

    /**
     * These overloads do the real work: show the button (adding a divider if needed), then set its
     * text and raw click handler. Passing a View.OnClickListener directly skips the automatic
     * dismiss.
     */
    protected Builder setPositiveButton(@StringRes int textId, final View.OnClickListener listener)
    {
        adjustButtonVisibility(mPositiveButton);
        mPositiveButton.setText(textId);
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    protected Builder setPositiveButton(CharSequence text, final View.OnClickListener listener)
    {
        adjustButtonVisibility(mPositiveButton);
        mPositiveButton.setText(text);
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    @Override
    public android.app.AlertDialog.Builder setNeutralButton(@StringRes int textId, final DialogInterface.OnClickListener listener)
    {
        return setNeutralButton(textId, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    listener.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
                }
            }
        });
    }

    @Override
    public Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        return setNeutralButton(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    listener.onClick(mDialog, DialogInterface.BUTTON_NEUTRAL);
                }
            }
        });
    }

    protected Builder setNeutralButton(@StringRes int textId, final View.OnClickListener listener)
    {
        adjustButtonVisibility(mNeutralButton);
        mNeutralButton.setText(textId);
        mNeutralButton.setOnClickListener(listener);
        return this;
    }

    protected Builder setNeutralButton(CharSequence text, final View.OnClickListener listener)
    {
        adjustButtonVisibility(mNeutralButton);
        mNeutralButton.setText(text);
        mNeutralButton.setOnClickListener(listener);
        return this;
    }

    @Override
    public android.app.AlertDialog.Builder setNegativeButton(@StringRes int textId, final DialogInterface.OnClickListener listener)
    {
        return setNegativeButton(textId, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    listener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    @Override
    public Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener)
    {
        return setNegativeButton(text, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    listener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
    }

    protected Builder setNegativeButton(@StringRes int textId, final View.OnClickListener listener)
    {
        adjustButtonVisibility(mNegativeButton);
        mNegativeButton.setText(textId);
        mNegativeButton.setOnClickListener(listener);
        return this;
    }

    protected Builder setNegativeButton(CharSequence text, final View.OnClickListener listener)
    {
        adjustButtonVisibility(mNegativeButton);
        mNegativeButton.setText(text);
        mNegativeButton.setOnClickListener(listener);
        return this;
    }

    @Override
    public AlertDialog create()
    {
        // Returns the instance made at construction, so calling create() again gives the same
        // dialog and does not rebuild it. The size adjustment is skipped here.
        addDialog(false);
        return mDialog;
    }

    /**
     * Calls a public addDialog(WeakReference) on the context's own class if one exists. When the
     * lookup or the call fails and adjustSize is true (the show() path),
     * CommonUtils.adjustDialogWindow is applied instead. Other runtime exceptions are not caught.
     */
    private void addDialog(boolean adjustSize)
    {
        try
        {
            // looked up by reflection, not every context defines "addDialog"
            Context context=getContext();
            context.getClass().getMethod("addDialog", WeakReference.class).invoke(context,new WeakReference<>(mDialog));
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            if(adjustSize)
            {
                CommonUtils.adjustDialogWindow(mDialog);
            }
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            if(adjustSize)
            {
                CommonUtils.adjustDialogWindow(mDialog);
            }
        }
        catch (InvocationTargetException e)
        {
            // InvocationTargetException means the method was found but threw; it is handled the
            // same way as a missing method.
            e.printStackTrace();
            if(adjustSize)
            {
                CommonUtils.adjustDialogWindow(mDialog);
            }
        }
    }

    @Override
    public AlertDialog show()
    {
        // The dialog is shown before it is handed to the context, so on the fallback path the
        // window adjustment applies to a window that is already shown.
        mDialog.show();
        addDialog(true);
        return mDialog;
    }

    @Override
    public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener)
    {
        // Rows use list_item_dialog; tapping one dismisses the dialog and then passes the row
        // position to the listener as its which argument.
        this.mItems = items;
        mLVItems.setAdapter(new ArrayAdapter(getContext(), R.layout.list_item_dialog, mItems));

        mLVItems.setVisibility(View.VISIBLE);
        mLVItems.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                mDialog.dismiss();
                if (listener != null)
                {
                    listener.onClick(mDialog, position);
                }
            }
        });
        return this;
    }

    @Override
    public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener)
    {
        mDialog.setOnCancelListener(onCancelListener);
        return this;
    }

    @Override
    public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        // Always throws; a dismiss listener can only be set on the dialog returned by create() or
        // show().
        throw new RuntimeException("Calling setOnDismissListener on the builder does not have any effect");
    }
}
