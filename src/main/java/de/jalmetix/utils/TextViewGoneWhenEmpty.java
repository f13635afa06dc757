package de.jalmetix.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that is GONE whenever its text is null or empty, and otherwise shows the visibility
 * last requested through setVisibility.
 */
public class TextViewGoneWhenEmpty extends AppCompatTextView {

    /**
     * Requested visibility, kept apart from the actual one.
     */
    protected int mSetVisibility;

    public TextViewGoneWhenEmpty(Context context) {
        super(context);
        initialize();
    }

    public TextViewGoneWhenEmpty(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();

    }

    public TextViewGoneWhenEmpty(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    protected void initialize() {
        mSetVisibility = getVisibility();
        adjustVisibility();
    }

    protected void adjustVisibility() {
        CharSequence text = getText();

        if (text == null || text.length() == 0) {
            // Calling super leaves the requested visibility unchanged, so it returns once text is
            // set.
            super.setVisibility(GONE);
        }
        else {
            super.setVisibility(mSetVisibility);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        mSetVisibility = visibility;
        super.setVisibility(visibility);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Re-applies the empty-text rule on every text change.
        adjustVisibility();
    }
}
