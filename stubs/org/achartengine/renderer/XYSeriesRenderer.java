/*
 * Stand-in for the AChartEngine XY series renderer (org.achartengine.renderer.XYSeriesRenderer);
 * not the real library. Adds the line width of the stand-in line chart and whether its points are
 * drawn as filled dots.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private boolean fillPoints;
    private float lineWidth = 1;

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
