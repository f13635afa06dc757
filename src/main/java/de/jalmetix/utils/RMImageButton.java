/*
 * An image button whose visibility follows its enabled state. Two boolean XML attributes, read in
 * the attribute constructors, choose the state for each case. A button that is GONE is never
 * changed by enabling or disabling it.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;

import de.jalmetix.package_placeholder.R;

public class RMImageButton extends AppCompatImageButton {

    /**
     * With the default of true, an enabled button is VISIBLE. False makes an enabled button
     * INVISIBLE.
     */
    private boolean     mVisibleWhenEnabled = true;
    /**
     * With the default of false, a disabled button stays VISIBLE. True makes it INVISIBLE, which
     * keeps its layout space.
     */
    private boolean     mInvisibleWhenDisabled = false;


    public RMImageButton(Context context) {
        super(context);
    }


    public RMImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);
        mVisibleWhenEnabled = a.getBoolean(R.styleable.View_visibleWhenEnabled, true);
        mInvisibleWhenDisabled = a.getBoolean(R.styleable.View_invisibleWhenDisabled, false);
        // The TypedArray must be recycled after its values have been read.
        a.recycle();
    }


    public RMImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View, defStyle, 0);
        mVisibleWhenEnabled = a.getBoolean(R.styleable.View_visibleWhenEnabled, true);
        mInvisibleWhenDisabled = a.getBoolean(R.styleable.View_invisibleWhenDisabled, false);
        a.recycle();
    }


    /**
     * @see android.view.View#setEnabled(boolean)
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Skipping GONE buttons keeps a hidden button from reappearing just because it was enabled
        // or disabled.
        if (getVisibility() != View.GONE) {
            if (enabled) {
                setVisibility(mVisibleWhenEnabled ? View.VISIBLE : View.INVISIBLE);
            } else {
                setVisibility(mInvisibleWhenDisabled ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }


}
