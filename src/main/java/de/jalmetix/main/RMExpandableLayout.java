/*
 * Animates this frame's height between zero and the full height of its content. The expand,
 * collapse and toggle methods all go through setExpanded, which runs a ValueAnimator from the
 * current mExpansion to 1 or 0. Each frame of the animation passes through setExpansion and
 * requests a layout, and onMeasure then scales the measured height by that fraction. Because the
 * animation starts from the current fraction, a reversal mid-way continues from the height shown.
 */
package de.jalmetix.main;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Container that expands to the height of its content or collapses to nothing, animated over
 * getDuration() milliseconds. It starts collapsed.
 */
public class RMExpandableLayout extends FrameLayout {

	private static final int DEFAULT_DURATION = 300;

	private int mDuration = DEFAULT_DURATION;
	/** 0 = collapsed, 1 = expanded; in between while animating. */
	private float mExpansion = 0f;
	private boolean mExpanded = false;
	private ValueAnimator mAnimator;

	public RMExpandableLayout(Context context) {
		super(context);
	}

	public RMExpandableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RMExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * Whether the layout is expanded or expanding.
	 */
	public boolean isExpanded() {
		return mExpanded;
	}

	public void expand() {
		setExpanded(true);
	}

	public void collapse() {
		setExpanded(false);
	}

	public void toggle() {
		setExpanded(!mExpanded);
	}

	private void setExpanded(boolean expanded) {
		// This skips the call only when the target state is already reached and nothing animates;
		// a repeated call during an animation restarts it with the full duration.
		if (expanded == mExpanded && mAnimator == null) {
			return;
		}
		mExpanded = expanded;
		if (mAnimator != null) {
			// Cancelling also runs the old animator's onAnimationEnd, which nulls mAnimator, so
			// the new animator must be assigned after this.
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mExpansion, expanded ? 1f : 0f);
		mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		mAnimator.setDuration(mDuration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setExpansion((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new android.animation.AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				mAnimator = null;
			}
		});
		mAnimator.start();
	}

	private void setExpansion(float expansion) {
		mExpansion = expansion;
		// Only at exactly 0 does the view become GONE and take no space; any positive fraction
		// shows it.
		setVisibility(expansion == 0f ? View.GONE : View.VISIBLE);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is scaled and the width is left unchanged; for example, 200 px of content at
		// 0.25 gives 50 px.
		setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mExpansion));
	}
}
