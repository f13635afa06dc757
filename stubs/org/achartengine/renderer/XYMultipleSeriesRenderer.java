// Stand-in for AChartEngine's XYMultipleSeriesRenderer (org.achartengine.renderer), which no registry serves.
// Chart settings and, per y scale, the visible range {xMin, xMax, yMin, yMax} (NaN: taken from the data).
// Carries the highlight interval (setHighlightColor/MinX/MaxX) that the app's modified build had.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final int scales;
    private final double[][] range;
    private final double[][] initialRange;
    private final String[] yTitles;
    private final int[] yLabelsColors;
    private final Align[] yAxisAligns;
    private final Align[] yLabelsAligns;
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();

    private boolean showLegend = true;
    private int backgroundColor = Color.BLACK;
    private boolean applyBackgroundColor;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private int marginsColor;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private float axisTitleTextSize = 12;
    private float chartTitleTextSize = 15;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private float pointSize = 3;
    private boolean showGrid;
    private String chartTitle = "";
    private String xTitle = "";
    private int yLabels = 5;
    private int[] margins = {20, 30, 10, 20};
    private boolean zoomButtonsVisible;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean panEnabled = true;
    private boolean clickEnabled;
    private double[] zoomLimits;
    private double[] panLimits;
    private int highlightColor = Color.TRANSPARENT;
    private double highlightMinX;
    private double highlightMaxX;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        scales = scaleNumber;
        range = new double[scaleNumber][4];
        initialRange = new double[scaleNumber][4];
        for (int i = 0; i < scaleNumber; i++) {
            Arrays.fill(range[i], Double.NaN);
            Arrays.fill(initialRange[i], Double.NaN);
        }
        yTitles = new String[scaleNumber];
        Arrays.fill(yTitles, "");
        yLabelsColors = new int[scaleNumber];
        Arrays.fill(yLabelsColors, Color.LTGRAY);
        yAxisAligns = new Align[scaleNumber];
        Arrays.fill(yAxisAligns, Align.CENTER);
        yLabelsAligns = new Align[scaleNumber];
        Arrays.fill(yLabelsAligns, Align.CENTER);
    }

    public int getScalesCount() {
        return scales;
    }

    public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
        seriesRenderers.add(index, renderer);
    }

    public int getSeriesRendererCount() {
        return seriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    // ranges -------------------------------------------------------------------------------

    public double[] getRange(int scale) {
        return range[scale].clone();
    }

    public void setRange(double[] r, int scale) {
        System.arraycopy(r, 0, range[scale], 0, 4);
    }

    public void setInitialRange(double[] r, int scale) {
        System.arraycopy(r, 0, initialRange[scale], 0, 4);
    }

    public double getXAxisMin() {
        return range[0][0];
    }

    public void setXAxisMin(double min) {
        range[0][0] = min;
    }

    public double getXAxisMax() {
        return range[0][1];
    }

    public void setXAxisMax(double max) {
        range[0][1] = max;
    }

    public void setYAxisMin(double min) {
        setYAxisMin(min, 0);
    }

    public void setYAxisMin(double min, int scale) {
        range[scale][2] = min;
    }

    public void setYAxisMax(double max) {
        setYAxisMax(max, 0);
    }

    public void setYAxisMax(double max, int scale) {
        range[scale][3] = max;
    }

    public void setZoomLimits(double[] limits) {
        zoomLimits = limits;
    }

    public void setPanLimits(double[] limits) {
        panLimits = limits;
    }

    public double[] getPanLimits() {
        return panLimits;
    }

    // highlight (modified build) -----------------------------------------------------------

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public double getHighlightMinX() {
        return highlightMinX;
    }

    public void setHighlightMinX(double x) {
        highlightMinX = x;
    }

    public double getHighlightMaxX() {
        return highlightMaxX;
    }

    public void setHighlightMaxX(double x) {
        highlightMaxX = x;
    }

    // looks -------------------------------------------------------------------------------

    public void setShowLegend(boolean show) {
        // Stored but never read, so no legend is drawn, whereas AChartEngine draws one while this
        // is true.
        showLegend = show;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        applyBackgroundColor = apply;
    }

    public int getAxesColor() {
        return axesColor;
    }

    public void setAxesColor(int color) {
        axesColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        labelsColor = color;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    public void setXLabelsColor(int color) {
        xLabelsColor = color;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColors[scale];
    }

    public void setYLabelsColor(int scale, int color) {
        yLabelsColors[scale] = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setMarginsColor(int color) {
        marginsColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float size) {
        labelsTextSize = size;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    /**
     * The grid flag and colour are stored but never read, so no grid is drawn, whereas
     * AChartEngine draws grid lines when showGrid is set.
     */
    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getYTitle(int scale) {
        return yTitles[scale];
    }

    public void setYTitle(String title, int scale) {
        yTitles[scale] = title;
    }

    public int getYLabels() {
        return yLabels;
    }

    public void setYLabels(int labels) {
        yLabels = labels;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public Align getYAxisAlign(int scale) {
        return yAxisAligns[scale];
    }

    public void setYAxisAlign(Align align, int scale) {
        yAxisAligns[scale] = align;
    }

    public Align getYLabelsAlign(int scale) {
        return yLabelsAligns[scale];
    }

    public void setYLabelsAlign(Align align, int scale) {
        yLabelsAligns[scale] = align;
    }

    // interaction -------------------------------------------------------------------------

    public void setZoomButtonsVisible(boolean visible) {
        zoomButtonsVisible = visible;
    }

    /**
     * Stored but never read, as are the zoom limits and zoom buttons flag, since the stub view
     * never zooms, whereas in AChartEngine these flags turn zooming on for each axis.
     */
    public void setZoomEnabled(boolean x, boolean y) {
        zoomXEnabled = x;
        zoomYEnabled = y;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }
}
