// Stand-in for AChartEngine's PointStyle (org.achartengine.chart), which no registry serves.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
