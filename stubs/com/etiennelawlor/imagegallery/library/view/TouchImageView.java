// Stand-in for lawloretienne ImageGallery's TouchImageView, which no registry serves.
// An ImageView whose picture is fitted into the view and then scaled by the zoom around a focus point.
package com.etiennelawlor.imagegallery.library.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * This stub has no touch handling, unlike the library's TouchImageView, which zooms on pinch and
 * double-tap and pans on drag; here the zoom changes only through setZoom.
 */
public class TouchImageView extends ImageView {
    private float zoom = 1f;
    private float focusX = 0.5f;
    private float focusY = 0.5f;

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        this.zoom = scale;
        this.focusX = focusX;
        this.focusY = focusY;
        if (scaleType != null && scaleType != ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        }
        if (zoom != 1f) {
            super.setScaleType(ScaleType.MATRIX);
        }
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    private void applyZoom() {
        Drawable drawable = getDrawable();
        if (getScaleType() != ScaleType.MATRIX || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        float[] point = {drawable.getIntrinsicWidth() * focusX, drawable.getIntrinsicHeight() * focusY};
        matrix.mapPoints(point);
        matrix.postScale(zoom, zoom, point[0], point[1]);
        matrix.postTranslate(getWidth() / 2f - point[0], getHeight() / 2f - point[1]);
        setImageMatrix(matrix);
    }
}
