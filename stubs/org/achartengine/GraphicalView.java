/*
 * Stand-in for the AChartEngine chart view (org.achartengine.GraphicalView); not the real library.
 * A View that draws its chart plainly in onDraw:
 * - pie: one slice per category in its series renderer's colour, clockwise from the start angle,
 *   the category name beside each slice; a highlighted slice is pulled outwards and outlined;
 * - bar: one bar per point, centred on its X value, the gap between bars being the bar spacing
 *   times the bar width, with the value above it when the series asks for it;
 * - line: a polyline through the points, with dots when the points are filled.
 * Bar and line charts get axes, numeric Y labels, the renderer's X text labels (a "\n" starts a
 * new line), and can be dragged sideways within the renderer's pan limits.
 * getCurrentSeriesAndPoint() maps the last touch-down to the slice, bar or line point under it
 * (null on a miss); click and long-click listeners still fire as usual. repaint() redraws.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.DecimalFormat;
import java.util.Map;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

    static final int PIE = 0;
    static final int BAR = 1;
    static final int LINE = 2;

    /** How far (in pixels) a touch may miss a bar top or a line point and still select it. */
    private static final float SELECT_BUFFER = 20;

    private final int kind;
    private final CategorySeries categorySeries;
    private final XYMultipleSeriesDataset dataset;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat valueFormat = new DecimalFormat("0.##");
    private final int touchSlop;

    private boolean touched;
    private float touchX;
    private float touchY;
    private float lastX;
    private boolean panning;
    private double panOffset;

    GraphicalView(Context context, int kind, CategorySeries categorySeries,
                  XYMultipleSeriesDataset dataset, DefaultRenderer renderer) {
        super(context);
        this.kind = kind;
        this.categorySeries = categorySeries;
        this.dataset = dataset;
        this.renderer = renderer;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * This calls invalidate() directly, so it must run on the UI thread. The library's repaint()
     * posts the invalidate to the view's handler instead.
     */
    public void repaint() {
        invalidate();
    }

    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!touched) {
            return null;
        }
        if (kind == PIE) {
            return pieSelection(touchX, touchY);
        }
        return xySelection(touchX, touchY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touched = true;
            touchX = event.getX();
            touchY = event.getY();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Bar and line charts pan sideways here whatever the renderer's pan setting. The library pans
     * only when the renderer enables it, may pan vertically too, and also zooms by pinch or zoom
     * buttons, none of which this stub does.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (kind == PIE) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.abs(event.getX() - lastX) > touchSlop) {
                    // A sideways drag pans the chart and is no click or long click.
                    panning = true;
                    cancelLongPress();
                    setPressed(false);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (panning) {
                    pan(event.getX() - lastX);
                    lastX = event.getX();
                }
                break;
            default:
                break;
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (kind == PIE) {
            drawPie(canvas);
        } else {
            drawXY(canvas);
        }
    }

    private SimpleSeriesRenderer seriesRenderer(int index) {
        if (index < renderer.getSeriesRendererCount()) {
            return renderer.getSeriesRendererAt(index);
        }
        return null;
    }

    private String format(double value) {
        return valueFormat.format(value);
    }

    // ---- pie ----

    private double pieTotal() {
        double total = 0;
        for (int i = 0; i < categorySeries.getItemCount(); i++) {
            double value = categorySeries.getValue(i);
            if (value > 0) {
                total += value;
            }
        }
        return total;
    }

    private float pieRadius() {
        return Math.min(getWidth(), getHeight()) * 0.3f;
    }

    /**
     * No legend or chart title is drawn here, though the library draws them when the renderer asks
     * for them.
     */
    private void drawPie(Canvas canvas) {
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        double total = pieTotal();
        float radius = pieRadius();
        if (total <= 0 || radius <= 0) {
            return;
        }
        float offset = radius * 0.1f;
        float textSize = renderer.getLabelsTextSize();
        paint.setTextSize(textSize);
        float angle = renderer.getStartAngle();
        for (int i = 0; i < categorySeries.getItemCount(); i++) {
            double value = categorySeries.getValue(i);
            if (value <= 0) {
                continue;
            }
            float sweep = (float) (value / total * 360);
            double mid = Math.toRadians(angle + sweep / 2);
            SimpleSeriesRenderer sr = seriesRenderer(i);
            boolean highlighted = sr != null && sr.isHighlighted();
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            if (highlighted) {
                cx += (float) (offset * Math.cos(mid));
                cy += (float) (offset * Math.sin(mid));
            }
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sr != null ? sr.getColor() : Color.GRAY);
            canvas.drawArc(oval, angle, sweep, true, paint);
            if (highlighted) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawArc(oval, angle, sweep, true, paint);
                paint.setStyle(Paint.Style.FILL);
            }

            String label = categorySeries.getCategory(i);
            if (renderer.isDisplayValues()) {
                label = label + " " + format(value);
            }
            double cos = Math.cos(mid);
            float lx = cx + (float) ((radius + offset) * cos);
            float ly = cy + (float) ((radius + offset) * Math.sin(mid));
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(label, lx, ly + textSize / 3, paint);
            angle += sweep;
        }
    }

    private SeriesSelection pieSelection(float x, float y) {
        double total = pieTotal();
        float radius = pieRadius();
        if (total <= 0 || radius <= 0) {
            return null;
        }
        float offset = radius * 0.1f;
        float angle = renderer.getStartAngle();
        for (int i = 0; i < categorySeries.getItemCount(); i++) {
            double value = categorySeries.getValue(i);
            if (value <= 0) {
                continue;
            }
            float sweep = (float) (value / total * 360);
            double mid = Math.toRadians(angle + sweep / 2);
            SimpleSeriesRenderer sr = seriesRenderer(i);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            if (sr != null && sr.isHighlighted()) {
                cx += (float) (offset * Math.cos(mid));
                cy += (float) (offset * Math.sin(mid));
            }
            float dx = x - cx;
            float dy = y - cy;
            if (dx * dx + dy * dy <= radius * radius) {
                double touchAngle = Math.toDegrees(Math.atan2(dy, dx));
                double fromStart = ((touchAngle - angle) % 360 + 360) % 360;
                if (fromStart < sweep) {
                    return new SeriesSelection(0, i, i, value);
                }
            }
            angle += sweep;
        }
        return null;
    }

    // ---- bar and line ----

    /** The plot area in pixels and the value ranges it shows. */
    private static final class Frame {
        float left;
        float top;
        float right;
        float bottom;
        double xMin;
        double xMax;
        double yMin;
        double yMax;

        float sx(double x) {
            return left + (float) ((x - xMin) / (xMax - xMin) * (right - left));
        }

        float sy(double y) {
            return bottom - (float) ((y - yMin) / (yMax - yMin) * (bottom - top));
        }
    }

    private XYMultipleSeriesRenderer xyRenderer() {
        return (XYMultipleSeriesRenderer) renderer;
    }

    private Frame frame() {
        XYMultipleSeriesRenderer r = xyRenderer();
        int[] margins = r.getMargins();
        Frame f = new Frame();
        f.top = margins[0];
        f.left = margins[1];
        f.bottom = getHeight() - margins[2];
        f.right = getWidth() - margins[3];
        if (f.right <= f.left || f.bottom <= f.top) {
            return null;
        }

        boolean hasData = false;
        double minX = 0;
        double maxX = 0;
        double minY = 0;
        double maxY = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                double y = series.getY(i);
                if (!hasData) {
                    minX = x;
                    maxX = x;
                    minY = y;
                    maxY = y;
                    hasData = true;
                } else {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // Bars stand on zero and need half a slot on either side.
        double half = kind == BAR ? 0.5 : 0;
        if (kind == BAR) {
            minY = Math.min(minY, 0);
        }
        f.xMin = !Double.isNaN(r.getXAxisMin()) ? r.getXAxisMin() : minX - half;
        f.xMax = !Double.isNaN(r.getXAxisMax()) ? r.getXAxisMax() : maxX + half;
        if (f.xMax <= f.xMin) {
            f.xMax = f.xMin + 1;
        }
        f.yMin = !Double.isNaN(r.getYAxisMin()) ? r.getYAxisMin() : minY;
        f.yMax = !Double.isNaN(r.getYAxisMax()) ? r.getYAxisMax() : maxY;
        if (f.yMax <= f.yMin) {
            f.yMax = f.yMin + 1;
        }
        f.xMin += panOffset;
        f.xMax += panOffset;
        return f;
    }

    /**
     * Series always sit side by side within a slot, as with the library's DEFAULT bar type. The
     * BarChart.Type given to ChartFactory is not passed in, so a STACKED chart is drawn the same
     * way.
     */
    private RectF barRect(Frame f, int seriesIndex, int seriesCount, double x, double y) {
        float unit = (float) ((f.right - f.left) / (f.xMax - f.xMin));
        float groupWidth = (float) (unit / (1 + xyRenderer().getBarSpacing()));
        float each = groupWidth / seriesCount;
        float left = f.sx(x) - groupWidth / 2 + seriesIndex * each;
        float base = f.sy(Math.max(f.yMin, Math.min(0, f.yMax)));
        float top = f.sy(y);
        return new RectF(left, Math.min(top, base), left + each, Math.max(top, base));
    }

    private void pan(float dxPixels) {
        Frame f = frame();
        if (f == null) {
            return;
        }
        double offset = panOffset - dxPixels * (f.xMax - f.xMin) / (f.right - f.left);
        double[] limits = xyRenderer().getPanLimits();
        if (limits != null && limits.length >= 2) {
            double lowest = limits[0] - (f.xMin - panOffset);
            double highest = limits[1] - (f.xMax - panOffset);
            if (lowest > highest) {
                return;
            }
            offset = Math.max(lowest, Math.min(highest, offset));
        }
        if (offset != panOffset) {
            panOffset = offset;
            invalidate();
        }
    }

    /**
     * No chart title, axis titles, legend or grid lines are drawn here, though the library draws
     * them when the renderer asks for them.
     */
    private void drawXY(Canvas canvas) {
        XYMultipleSeriesRenderer r = xyRenderer();
        Frame f = frame();
        if (f == null) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        if (r.isApplyBackgroundColor()) {
            canvas.drawColor(r.getMarginsColor());
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(f.left, f.top, f.right, f.bottom, paint);
        }

        float textSize = r.getLabelsTextSize();
        paint.setTextSize(textSize);

        // Y labels, evenly spread over the Y range.
        int yLabels = r.getYLabels();
        if (yLabels > 0) {
            Paint.Align align = r.getYLabelsAlign();
            float labelX = align == Paint.Align.RIGHT ? f.left - 6 : (align == Paint.Align.LEFT ? 6 : f.left / 2);
            paint.setColor(r.getYLabelsColor());
            paint.setTextAlign(align);
            // Labels fall at exact even fractions of the range: yLabels 5 over 0..7 gives 0, 1.4,
            // 2.8, 4.2, 5.6 and 7. The library instead picks rounded label values near the
            // requested count.
            for (int k = 0; k <= yLabels; k++) {
                double value = f.yMin + (f.yMax - f.yMin) * k / yLabels;
                canvas.drawText(format(value), labelX, f.sy(value) + textSize / 3, paint);
            }
        }

        // X labels: numeric ones evenly spread, then the text labels at their X values.
        paint.setColor(r.getXLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        int xLabels = r.getXLabels();
        for (int k = 0; xLabels > 0 && k <= xLabels; k++) {
            double value = f.xMin + (f.xMax - f.xMin) * k / xLabels;
            canvas.drawText(format(value), f.sx(value), f.bottom + textSize + 4, paint);
        }
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            float x = f.sx(label.getKey());
            if (x < f.left - 1 || x > f.right + 1 || label.getValue() == null) {
                continue;
            }
            String[] lines = label.getValue().split("\n");
            for (int l = 0; l < lines.length; l++) {
                canvas.drawText(lines[l], x, f.bottom + 4 + textSize * (l + 1), paint);
            }
        }

        paint.setColor(r.getAxesColor());
        paint.setStrokeWidth(1);
        canvas.drawLine(f.left, f.top, f.left, f.bottom, paint);
        canvas.drawLine(f.left, f.bottom, f.right, f.bottom, paint);

        canvas.save();
        canvas.clipRect(f.left, 0, f.right, f.bottom);
        int seriesCount = dataset.getSeriesCount();
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            SimpleSeriesRenderer sr = seriesRenderer(s);
            int color = sr != null ? sr.getColor() : Color.BLUE;
            boolean values = sr != null && sr.isDisplayChartValues();
            float valuesTextSize = sr != null ? sr.getChartValuesTextSize() : textSize;
            if (kind == BAR) {
                for (int i = 0; i < series.getItemCount(); i++) {
                    RectF bar = barRect(f, s, seriesCount, series.getX(i), series.getY(i));
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    // A bar above the Y range is cut at the top of the plot.
                    float top = Math.max(bar.top, f.top);
                    canvas.drawRect(bar.left, top, bar.right, bar.bottom, paint);
                    if (values) {
                        paint.setTextSize(valuesTextSize);
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(format(series.getY(i)), bar.centerX(), top - 4, paint);
                    }
                }
            } else {
                float lineWidth = sr instanceof XYSeriesRenderer ? ((XYSeriesRenderer) sr).getLineWidth() : 1;
                boolean fillPoints = sr instanceof XYSeriesRenderer && ((XYSeriesRenderer) sr).isFillPoints();
                Path path = new Path();
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = f.sx(series.getX(i));
                    float y = f.sy(series.getY(i));
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(lineWidth);
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < series.getItemCount(); i++) {
                    float x = f.sx(series.getX(i));
                    float y = f.sy(series.getY(i));
                    if (fillPoints) {
                        canvas.drawCircle(x, y, lineWidth + 2, paint);
                    }
                    if (values) {
                        paint.setTextSize(valuesTextSize);
                        paint.setTextAlign(Paint.Align.CENTER);
                        canvas.drawText(format(series.getY(i)), x, y - lineWidth - 6, paint);
                    }
                }
            }
        }
        canvas.restore();
    }

    private SeriesSelection xySelection(float x, float y) {
        Frame f = frame();
        // The hit margin is the fixed 20-pixel SELECT_BUFFER. The renderer's selectable buffer,
        // which the library uses for this, is not read.
        if (f == null || x < f.left || x > f.right || y < f.top - SELECT_BUFFER || y > f.bottom) {
            return null;
        }
        int seriesCount = dataset.getSeriesCount();
        SeriesSelection nearest = null;
        float nearestDistance = SELECT_BUFFER * SELECT_BUFFER;
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                double xValue = series.getX(i);
                double value = series.getY(i);
                if (kind == BAR) {
                    RectF bar = barRect(f, s, seriesCount, xValue, value);
                    if (x >= bar.left && x <= bar.right
                            && y >= Math.max(bar.top, f.top) - SELECT_BUFFER && y <= bar.bottom + SELECT_BUFFER) {
                        return new SeriesSelection(s, i, xValue, value);
                    }
                } else {
                    float dx = x - f.sx(xValue);
                    float dy = y - f.sy(value);
                    float distance = dx * dx + dy * dy;
                    if (distance <= nearestDistance) {
                        nearestDistance = distance;
                        nearest = new SeriesSelection(s, i, xValue, value);
                    }
                }
            }
        }
        return nearest;
    }
}
