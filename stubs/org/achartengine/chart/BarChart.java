/*
 * Stand-in for the AChartEngine bar chart (org.achartengine.chart.BarChart); not the real library.
 * It only names the bar chart kind the app asks for; the drawing is done by the stand-in
 * GraphicalView.
 */
package org.achartengine.chart;

/**
 * Only DEFAULT exists here; AChartEngine also offers STACKED.
 */
public class BarChart {

    private BarChart() {
    }

    public enum Type {
        DEFAULT
    }
}
