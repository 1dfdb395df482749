/*
 * Stand-in for the AChartEngine chart factory (org.achartengine.ChartFactory); not the real
 * library. Each method makes a stand-in GraphicalView that draws the given data with the given
 * renderer (both are read again on every redraw, so data added later shows after repaint()).
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

    private ChartFactory() {
    }

    public static GraphicalView getPieChartView(Context context, CategorySeries dataset, DefaultRenderer renderer) {
        return new GraphicalView(context, GraphicalView.PIE, dataset, null, renderer);
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // Ignores type: bars always stand side by side, even for STACKED.
        return new GraphicalView(context, GraphicalView.BAR, null, dataset, renderer);
    }

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, GraphicalView.LINE, null, dataset, renderer);
    }
}
