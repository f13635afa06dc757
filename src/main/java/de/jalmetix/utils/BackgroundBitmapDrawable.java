package de.jalmetix.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * Background drawable that fills its bounds with the bitmap like centerCrop: scaled to cover the
 * whole area, keeping its aspect ratio, with the overflow cut off evenly on both sides.
 */
public class BackgroundBitmapDrawable extends BitmapDrawable {

	private final Rect mSource = new Rect();

	public BackgroundBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		Rect bounds = getBounds();
		if (bitmap == null || bounds.isEmpty() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return;
		}
		float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
		int srcWidth = Math.round(bounds.width() / scale);
		int srcHeight = Math.round(bounds.height() / scale);
		int left = (bitmap.getWidth() - srcWidth) / 2;
		int top = (bitmap.getHeight() - srcHeight) / 2;
		mSource.set(left, top, left + srcWidth, top + srcHeight);
		canvas.drawBitmap(bitmap, mSource, bounds, getPaint());
	}
}
