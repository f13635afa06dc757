/*
 * LinearLayoutManager whose smooth scrolling moves at a fixed 150 milliseconds per inch on any
 * screen density. The three constructors only forward to the base class, and
 * smoothScrollToPosition is the only behaviour that changes.
 */
package de.jalmetix.main;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class RMCustomLinearLayoutManager extends LinearLayoutManager {
    public RMCustomLinearLayoutManager(Context context) {
        super(context);
    }

    public RMCustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RMCustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {

                    // Time in milliseconds to scroll one inch; a larger value gives a slower
                    // scroll.
                    private static final float MILLISECONDS_PER_INCH = 150f;

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Direction is left to the outer manager, which accounts for its
                        // orientation and reverse layout.
                        return RMCustomLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    //This controls the speed of scroll in relation to pixels
                    @Override
                    protected float calculateSpeedPerPixel
                    (DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel: at 480 dpi this is 150 / 480 = 0.3125 ms, so 480
                        // px (one inch) still takes 150 ms.
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };

        // The scroller is created anew for each request and aimed at the requested adapter
        // position before it starts.
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);

    }
}
