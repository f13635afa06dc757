// Stand-in for AChartEngine's ChartFactory (org.achartengine), which no registry serves.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount()) {
            throw new IllegalArgumentException("Dataset and renderer should be not null and should have the same number of series");
        }
        // AChartEngine wraps the dataset and renderer in a LineChart and gives that chart to the
        // view; this stub passes them to the view directly.
        return new GraphicalView(context, dataset, renderer);
    }
}
