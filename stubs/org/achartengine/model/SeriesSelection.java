/*
 * Stand-in for the AChartEngine selection (org.achartengine.model.SeriesSelection); not the real
 * library. What the stand-in GraphicalView found under the last touch: the series, the point
 * (slice or bar) index, its x value and its value.
 */
package org.achartengine.model;

public class SeriesSelection {

    /**
     * Stored but never read; AChartEngine exposes it through getSeriesIndex().
     */
    private final int seriesIndex;
    private final int pointIndex;
    private final double xValue;
    private final double value;

    public SeriesSelection(int seriesIndex, int pointIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.pointIndex = pointIndex;
        this.xValue = xValue;
        this.value = value;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public double getXValue() {
        return xValue;
    }

    public double getValue() {
        return value;
    }
}
