/*
 * Button whose enabled state also drives its visibility, configured through the visibleWhenEnabled
 * and invisibleWhenDisabled attributes of the View styleable.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

import de.jalmetix.package_placeholder.R;

public class RMButton extends AppCompatButton {

	/**
	 * These defaults keep the button visible in both states, so it behaves like a plain button
	 * unless layout attributes change them.
	 */
	private boolean mVisibleWhenEnabled = true;
	private boolean mInvisibleWhenDisabled = false;

	public RMButton(Context context) {
		super(context);
	}

	public RMButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View);

		mVisibleWhenEnabled = a.getBoolean(R.styleable.View_visibleWhenEnabled, true);
		mInvisibleWhenDisabled = a.getBoolean(R.styleable.View_invisibleWhenDisabled, false);

		// Recycling returns the TypedArray to the shared pool, so it must not be read afterwards.
		a.recycle();
	}

	public RMButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.View, defStyle, 0);

		mVisibleWhenEnabled = a.getBoolean(R.styleable.View_visibleWhenEnabled, true);
		mInvisibleWhenDisabled = a.getBoolean(R.styleable.View_invisibleWhenDisabled, false);

		a.recycle();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// A GONE button stays GONE. Only VISIBLE and INVISIBLE are switched here, so hiding the
		// button completely is left to the caller.
		if (getVisibility() == View.GONE) {
			return;
		}

		if (enabled) {
			setVisibility(mVisibleWhenEnabled ? View.VISIBLE : View.INVISIBLE);
		} else {
			setVisibility(mInvisibleWhenDisabled ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
