// Stand-in for AChartEngine's XYSeriesRenderer (org.achartengine.renderer), which no registry serves.
// How one series is drawn: colour, line width, point style and the fills around its line.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1f;
    private PointStyle pointStyle = PointStyle.POINT;
    private boolean fillPoints;
    private final List<FillOutsideLine> fills = new ArrayList<>();

    public static class FillOutsideLine {
        public enum Type {
            NONE, BOUNDS_ALL, BOUNDS_BELOW, BOUNDS_ABOVE, BELOW, ABOVE
        }

        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setFillPoints(boolean fillPoints) {
        this.fillPoints = fillPoints;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fills.add(fill);
    }

    public FillOutsideLine[] getFillOutsideLine() {
        return fills.toArray(new FillOutsideLine[0]);
    }

    /** Below-the-line fill on or off: on adds a fill to the bottom of the chart, off removes those fills. */
    public void setFillBelowLine(boolean fill) {
        for (int i = fills.size() - 1; i >= 0; i--) {
            if (fills.get(i).getType() == FillOutsideLine.Type.BOUNDS_ALL || fills.get(i).getType() == FillOutsideLine.Type.BELOW) {
                fills.remove(i);
            }
        }
        if (fill) {
            fills.add(new FillOutsideLine(FillOutsideLine.Type.BOUNDS_ALL));
        }
    }
}
