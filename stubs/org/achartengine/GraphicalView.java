// Stand-in for AChartEngine's GraphicalView (org.achartengine), which no registry serves.
// Draws a line chart of the dataset with the renderer's settings; a horizontal drag pans the x range
// within the pan limits; toRealPoint maps the last touch back through the axis ranges of a scale.
// setSkipDrawing/isDrawing are the members of the app's modified build: drawing is suspended while
// skipping, and isDrawing tells whether a draw is in progress.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean skipDrawing;
    private volatile boolean drawing;
    private float touchX;
    private float touchY;
    private float lastMoveX;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public void repaint() {
        postInvalidate();
    }

    public void setSkipDrawing(boolean skip) {
        skipDrawing = skip;
        if (!skip) {
            postInvalidate();
        }
    }

    public boolean isDrawing() {
        return drawing;
    }

    /** The chart area: the view less the margins {top, left, bottom, right}. */
    private RectF chartArea() {
        int[] m = renderer.getMargins();
        return new RectF(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
    }

    /** The visible range {xMin, xMax, yMin, yMax} of a scale; unset values come from scale 0's x range and the data. */
    double[] resolvedRange(int scale) {
        double[] r = renderer.getRange(scale);
        double[] r0 = renderer.getRange(0);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries s = dataset.getSeriesAt(i);
            if (s.getItemCount() == 0) {
                continue;
            }
            minX = Math.min(minX, s.getMinX());
            maxX = Math.max(maxX, s.getMaxX());
            if (s.getScaleNumber() == scale) {
                minY = Math.min(minY, s.getMinY());
                maxY = Math.max(maxY, s.getMaxY());
            }
        }
        double[] data = {minX, maxX, minY, maxY};
        for (int k = 0; k < 4; k++) {
            if (Double.isNaN(r[k]) && k < 2) {
                r[k] = r0[k];
            }
            if (Double.isNaN(r[k])) {
                r[k] = Math.abs(data[k]) == Double.MAX_VALUE ? (k % 2 == 0 ? 0 : 1) : data[k];
            }
        }
        if (r[1] == r[0]) {
            r[1] = r[0] + 1;
        }
        if (r[3] == r[2]) {
            r[3] = r[2] + 1;
        }
        return r;
    }

    public double[] toRealPoint(int scale) {
        RectF area = chartArea();
        double[] r = resolvedRange(scale);
        double x = r[0] + (touchX - area.left) * (r[1] - r[0]) / area.width();
        double y = r[3] - (touchY - area.top) * (r[3] - r[2]) / area.height();
        return new double[]{x, y};
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            lastMoveX = touchX;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a horizontal drag is followed here, and no pinch or zoom gesture is handled at all,
        // whereas AChartEngine's view also pans in y and zooms when the renderer enables it.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && renderer.isPanEnabled()) {
            pan(event.getX() - lastMoveX);
            lastMoveX = event.getX();
        }
        super.onTouchEvent(event);
        return true;
    }

    /** Shifts every scale's x range by a drag of dx pixels, kept within the pan limits. */
    private void pan(float dx) {
        RectF area = chartArea();
        if (dx == 0 || area.width() <= 0) {
            return;
        }
        double[] limits = renderer.getPanLimits();
        for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
            double[] r = resolvedRange(scale);
            double shift = -dx * (r[1] - r[0]) / area.width();
            if (limits != null) {
                shift = Math.max(limits[0] - r[0], Math.min(limits[1] - r[1], shift));
            }
            double[] current = renderer.getRange(scale);
            current[0] = r[0] + shift;
            current[1] = r[1] + shift;
            renderer.setRange(current, scale);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (skipDrawing) {
            return;
        }
        drawing = true;
        try {
            draw(canvas, chartArea());
        } finally {
            drawing = false;
        }
    }

    /**
     * Draws only the fills, lines, axes, labels and titles: no legend, grid or point markers
     * appear, whatever the renderer holds, whereas AChartEngine draws those when the renderer asks
     * for them.
     */
    private void draw(Canvas canvas, RectF area) {
        canvas.drawColor(renderer.getMarginsColor());
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(area, paint);
        }
        double[] r0 = resolvedRange(0);
        if (renderer.getHighlightColor() != Color.TRANSPARENT) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getHighlightColor());
            canvas.drawRect(screenX(renderer.getHighlightMinX(), r0, area), area.top, screenX(renderer.getHighlightMaxX(), r0, area), area.bottom, paint);
        }
        canvas.save();
        canvas.clipRect(area);
        for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
            drawSeries(canvas, area, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i));
        }
        canvas.restore();
        drawAxes(canvas, area, r0);
    }

    private void drawSeries(Canvas canvas, RectF area, XYSeries series, XYSeriesRenderer sr) {
        int count = series.getItemCount();
        if (count == 0) {
            return;
        }
        double[] r = resolvedRange(series.getScaleNumber() < renderer.getScalesCount() ? series.getScaleNumber() : 0);
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            float x = screenX(series.getX(i), r, area);
            float y = screenY(series.getY(i), r, area);
            if (i == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }
        for (XYSeriesRenderer.FillOutsideLine fill : sr.getFillOutsideLine()) {
            if (fill.getType() == XYSeriesRenderer.FillOutsideLine.Type.NONE) {
                continue;
            }
            Path area0 = new Path(line);
            boolean above = fill.getType() == XYSeriesRenderer.FillOutsideLine.Type.ABOVE
                    || fill.getType() == XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ABOVE;
            float edge = above ? area.top : area.bottom;
            area0.lineTo(screenX(series.getX(count - 1), r, area), edge);
            area0.lineTo(screenX(series.getX(0), r, area), edge);
            area0.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill.getColor());
            canvas.drawPath(area0, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(sr.getColor());
        paint.setStrokeWidth(sr.getLineWidth());
        canvas.drawPath(line, paint);
        paint.setStrokeWidth(0);
    }

    private void drawAxes(Canvas canvas, RectF area, double[] r0) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getLabelsTextSize());
        int labels = Math.max(1, renderer.getYLabels());
        for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
            boolean right = renderer.getYAxisAlign(scale) == Paint.Align.RIGHT;
            float axisX = right ? area.right : area.left;
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(axisX, area.top, axisX, area.bottom, paint);
            double[] r = resolvedRange(scale);
            paint.setColor(renderer.getYLabelsColor(scale));
            paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
            for (int i = 0; i <= labels; i++) {
                double value = r[2] + (r[3] - r[2]) * i / labels;
                canvas.drawText(String.valueOf(Math.round(value)), right ? axisX + 2 : axisX - 2, screenY(value, r, area), paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(renderer.getAxisTitleTextSize());
            canvas.drawText(renderer.getYTitle(scale), axisX, area.top - 2, paint);
            paint.setTextSize(renderer.getLabelsTextSize());
        }
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        // Always five x labels, with one decimal each, unlike AChartEngine, where the renderer's x
        // label count sets how many appear.
        for (int i = 0; i <= 5; i++) {
            double value = r0[0] + (r0[1] - r0[0]) * i / 5;
            canvas.drawText(String.format("%.1f", value), screenX(value, r0, area), area.bottom + renderer.getLabelsTextSize(), paint);
        }
        paint.setColor(renderer.getLabelsColor());
        paint.setTextSize(renderer.getAxisTitleTextSize());
        canvas.drawText(renderer.getXTitle(), area.centerX(), getHeight() - 2, paint);
        if (!renderer.getChartTitle().isEmpty()) {
            paint.setTextSize(renderer.getChartTitleTextSize());
            canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getChartTitleTextSize(), paint);
        }
    }

    private static float screenX(double x, double[] r, RectF area) {
        return (float) (area.left + (x - r[0]) * area.width() / (r[1] - r[0]));
    }

    private static float screenY(double y, double[] r, RectF area) {
        return (float) (area.bottom - (y - r[2]) * area.height() / (r[3] - r[2]));
    }
}
