// Stand-in for fenchtose Tooltip (com.fenchtose.tooltip), which no registry serves.
// Shows the content view inside the given container, next to the anchor on the chosen side, with a
// coloured tip pointing at the anchor; dismiss removes it. A cancelable tooltip also closes on a tap outside.
package com.fenchtose.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class Tooltip extends ViewGroup {
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    private final View anchor;
    private final int position;
    private final View content;
    private final ViewGroup container;
    private final boolean cancelable;
    private final Tip tip;
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect anchorRect = new Rect();

    private Tooltip(Builder b) {
        super(b.context);
        anchor = b.anchor;
        position = b.position;
        content = b.content;
        container = b.container;
        cancelable = b.cancelable;
        tip = b.tip;
        setWillNotDraw(false);
        if (tip != null) {
            tipPaint.setColor(tip.color);
        }
        addView(content);
    }

    public static class Tip {
        final int width;
        final int height;
        final int color;

        public Tip(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int position = BOTTOM;
        private View content;
        private ViewGroup container;
        private boolean cancelable = true;
        private Tip tip;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor, int position) {
            this.anchor = anchor;
            this.position = position;
            return this;
        }

        public Builder content(View content) {
            this.content = content;
            return this;
        }

        public Builder into(ViewGroup container) {
            this.container = container;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder withTip(Tip tip) {
            this.tip = tip;
            return this;
        }

        public Tooltip show() {
            if (anchor == null || content == null || container == null) {
                throw new IllegalArgumentException("anchor, content and container are required");
            }
            Tooltip tooltip = new Tooltip(this);
            container.addView(tooltip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return tooltip;
        }
    }

    public void dismiss() {
        if (getParent() == container) {
            container.removeView(this);
        }
    }

    private int tipWidth() {
        return tip == null ? 0 : tip.width;
    }

    private int tipHeight() {
        return tip == null ? 0 : tip.height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        int cw = lp != null && lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(w, lp != null && lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        int ch = lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(Math.max(0, h - tipHeight()), MeasureSpec.AT_MOST);
        content.measure(cw, ch);
        setMeasuredDimension(w, h);
    }

    /** The anchor's bounds in this view's coordinates. */
    private void findAnchor() {
        int[] a = new int[2];
        int[] me = new int[2];
        anchor.getLocationInWindow(a);
        getLocationInWindow(me);
        anchorRect.set(a[0] - me[0], a[1] - me[1], a[0] - me[0] + anchor.getWidth(), a[1] - me[1] + anchor.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        findAnchor();
        int w = r - l;
        int h = b - t;
        int cw = content.getMeasuredWidth();
        int ch = content.getMeasuredHeight();
        int left;
        int top;
        switch (position) {
            case TOP:
                left = anchorRect.centerX() - cw / 2;
                top = anchorRect.top - tipHeight() - ch;
                break;
            case LEFT:
                left = anchorRect.left - tipWidth() - cw;
                top = anchorRect.centerY() - ch / 2;
                break;
            case RIGHT:
                left = anchorRect.right + tipWidth();
                top = anchorRect.centerY() - ch / 2;
                break;
            default:
                left = anchorRect.centerX() - cw / 2;
                top = anchorRect.bottom + tipHeight();
                break;
        }
        left = Math.max(0, Math.min(w - cw, left));
        top = Math.max(0, Math.min(h - ch, top));
        content.layout(left, top, left + cw, top + ch);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (tip != null) {
            Path path = new Path();
            int tw = tip.width / 2;
            switch (position) {
                case TOP:
                    path.moveTo(anchorRect.centerX(), anchorRect.top);
                    path.lineTo(anchorRect.centerX() - tw, content.getBottom());
                    path.lineTo(anchorRect.centerX() + tw, content.getBottom());
                    break;
                case LEFT:
                    path.moveTo(anchorRect.left, anchorRect.centerY());
                    path.lineTo(content.getRight(), anchorRect.centerY() - tip.height / 2f);
                    path.lineTo(content.getRight(), anchorRect.centerY() + tip.height / 2f);
                    break;
                case RIGHT:
                    path.moveTo(anchorRect.right, anchorRect.centerY());
                    path.lineTo(content.getLeft(), anchorRect.centerY() - tip.height / 2f);
                    path.lineTo(content.getLeft(), anchorRect.centerY() + tip.height / 2f);
                    break;
                default:
                    path.moveTo(anchorRect.centerX(), anchorRect.bottom);
                    path.lineTo(anchorRect.centerX() - tw, content.getTop());
                    path.lineTo(anchorRect.centerX() + tw, content.getTop());
                    break;
            }
            path.close();
            canvas.drawPath(path, tipPaint);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cancelable && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismiss();
            return true;
        }
        return false;
    }
}
