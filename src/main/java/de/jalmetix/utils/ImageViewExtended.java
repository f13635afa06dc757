/*
 * Scales the drawable to cover the padded view area and shifts it by the relative offset,
 * recomputing the image matrix whenever the offset, the frame or the drawable changes.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that scales its image to cover the whole view (keeping the aspect ratio) and places
 * it by a relative offset: (0, 0) shows the top left part, (0.5, 1) the bottom centre, (1, 1) the
 * bottom right.
 */
public class ImageViewExtended extends AppCompatImageView {

	/**
	 * 0.5 centres the image on each axis until setOffset is called.
	 */
	private float mOffsetX = 0.5f;
	private float mOffsetY = 0.5f;

	public ImageViewExtended(Context context) {
		super(context);
		// Only the MATRIX scale type makes the view draw with the matrix updateMatrix sets.
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewExtended(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOffset(float x, float y) {
		mOffsetX = x;
		mOffsetY = y;
		updateMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Runs after super.setFrame so getWidth and getHeight hold the new size.
		updateMatrix();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Before layout, or without a drawable of positive intrinsic size, the matrix stays as
			// it was.
			return;
		}
		// The larger ratio covers both sides: a 200x100 image in a 100x100 view gets scale 1.
		float scale = Math.max((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
		// The overflow is zero or negative, so offset 0 keeps the left edge; the example gives dx
		// = (100 - 200) * 0.5 = -50.
		float dx = (viewWidth - drawable.getIntrinsicWidth() * scale) * mOffsetX;
		float dy = (viewHeight - drawable.getIntrinsicHeight() * scale) * mOffsetY;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
