/*
 * An ImageView that takes the width it is offered, capped by an optional maximum, and derives its
 * height from the drawable's aspect ratio. It falls back to a 3:4 box when there is no drawable or
 * the drawable's intrinsic width is not positive. All three constructors force FIT_XY so the image
 * fills that box. Each image setter requests a new layout, because the height depends on the
 * current drawable.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleToWidthImageView extends ImageView {

    private int maxWidth;
    /**
     * Marks whether a maximum was set. Until setMaxWidth is called, getMaxWidth reports
     * Integer.MAX_VALUE, so only the measure spec limits the width.
     */
    private boolean hasMaxWidth;

    public ScaleToWidthImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public ScaleToWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public ScaleToWidthImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        hasMaxWidth = true;
    }

    @Override
    public int getMaxWidth() {
        return hasMaxWidth ? maxWidth : Integer.MAX_VALUE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored; only its size is used.
        int width = Math.min(getMaxWidth(), MeasureSpec.getSize(widthMeasureSpec));
        int height = 0;
        if(getDrawable() != null && getDrawable().getIntrinsicWidth() > 0){
            // Integer math with the multiplication first: width 600 and a 400x300 drawable give
            // 600*300/400 = 450.
            height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        } else {
            // Width 600 gives 450.
            height = (int)(((double)width) * 3 / 4);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Height is computed from the drawable in onMeasure, so a new image needs a new measure
        // pass.
        requestLayout();
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        requestLayout();
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        super.setImageResource(resId);
        requestLayout();
    }

    @Override
    public void setImageURI(@Nullable Uri uri) {
        super.setImageURI(uri);
        requestLayout();
    }
}
