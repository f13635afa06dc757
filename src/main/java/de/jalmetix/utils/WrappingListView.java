/*
 * ListView that measures itself tall enough to show all of its rows instead of scrolling within a
 * limited height.
 */
package de.jalmetix.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

// ListView which wraps it layout
public class WrappingListView extends ListView
{

  public WrappingListView(Context context)
    {
      super(context);
    }

    public WrappingListView(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public WrappingListView(Context context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WrappingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
      super(context, attrs, defStyleAttr, defStyleRes);
    }

    // measura la altura que ocupan todos los hijos
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      // Replaces the parent's height limit with AT_MOST a huge size. The shift keeps that size
      // within the 30 bits a MeasureSpec leaves beside its two mode bits.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
