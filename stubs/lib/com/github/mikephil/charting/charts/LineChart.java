/*
 * Draws line charts on a plain Canvas from the stub axis, legend and data classes:
 * notifyDataSetChanged sets each axis range from the data, then onDraw lays out the plot box and
 * paints the axes, each set's line with its value labels, and the legend.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart (not served by any registry): a view that draws its data
 * sets as lines (straight or cubic) over the ranges of the left or right axis each set is tied to,
 * with the axes' labels and grid lines, each value's label and a legend below the plot. Only the
 * members the app calls; touch gestures (drag, pinch zoom, highlight) are not played.
 */
public class LineChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    /**
     * The grid background is on by default here, while MPAndroidChart's BarLineChartBase starts
     * with it off.
     */
    private boolean drawGridBackground = true;
    private LineData data;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Works out the axes' ranges again from the data's bounds (LineData.notifyDataChanged()). */
    public void notifyDataSetChanged() {
        if (data == null) return;
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            float min = data.getYMin(axis.getAxisDependency()), max = data.getYMax(axis.getAxisDependency());
            // MPAndroidChart's y axes add 10% headroom above and below the data by default; here
            // the range is exactly the data's bounds, or 0 to 1 when no set on that side has
            // values.
            axis.calculate(min > max ? 0f : min, min > max ? 1f : max);
        }
        xAxis.calculate(data.getXMin() > data.getXMax() ? 0f : data.getXMin(), data.getXMin() > data.getXMax() ? 1f : data.getXMax());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing at all is drawn, whereas MPAndroidChart shows its no-data text.
        if (data == null) return;
        paint.setTextSize(axisLeft.getTextSize() * dp);
        float labelWidth = paint.measureText("-000.0");
        float legendHeight = legend.isEnabled() && !legend.isDrawInside() ? legend.getTextSize() * dp * 2f : 0f;
        viewPortHandler.setContent(getPaddingLeft() + 5 * dp + (axisLeft.isEnabled() ? labelWidth : 0),
                getPaddingTop() + 10 * dp,
                getWidth() - getPaddingRight() - 5 * dp - (axisRight.isEnabled() ? labelWidth : 0),
                getHeight() - getPaddingBottom() - 5 * dp - legendHeight - (xAxis.isEnabled() ? xAxis.getTextSize() * dp * 1.5f : 0));
        RectF content = viewPortHandler.getContentRect();
        if (content.width() <= 0 || content.height() <= 0) return;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, content.left, Paint.Align.RIGHT);
        drawYAxis(canvas, axisRight, content.right, Paint.Align.LEFT);
        // The x labels always go below the plot, whereas MPAndroidChart puts the x axis on top
        // unless its position is changed.
        drawXAxis(canvas, content);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            drawDataSet(canvas, i, data.getDataSetByIndex(i));
        }
        // The description is never drawn, whereas MPAndroidChart draws its description text in a
        // corner unless it is disabled.
        drawLegend(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) return;
        RectF content = viewPortHandler.getContentRect();
        float min = axis.mAxisMinimum, max = axis.mAxisMaximum, step = axis.labelStep();
        paint.setStrokeWidth(dp);
        for (float v = axis.firstLabel(step); v <= max + step / 1000f; v += step) {
            float y = viewPortHandler.toPixelY(v, min, max);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.GRAY);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axis.getTextColor());
            paint.setTextSize(axis.getTextSize() * dp);
            paint.setTextAlign(align);
            canvas.drawText(label(v, step), align == Paint.Align.RIGHT ? x - 3 * dp : x + 3 * dp, y + paint.getTextSize() / 3f, paint);
        }
        paint.setColor(Color.GRAY);
        if (axis.isDrawAxisLineEnabled()) canvas.drawLine(x, content.top, x, content.bottom, paint);
        if (axis.isDrawZeroLineEnabled() && min < 0 && max > 0) {
            float y = viewPortHandler.toPixelY(0, min, max);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        if (!xAxis.isEnabled()) return;
        float min = xAxis.mAxisMinimum, max = xAxis.mAxisMaximum, step = xAxis.labelStep();
        paint.setStrokeWidth(dp);
        paint.setColor(Color.GRAY);
        if (xAxis.isDrawAxisLineEnabled()) canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        paint.setTextSize(xAxis.getTextSize() * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        for (float v = xAxis.firstLabel(step); v <= max + step / 1000f; v += step) {
            float x = viewPortHandler.toPixelX(v, min, max);
            paint.setColor(Color.GRAY);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, content.top, x, content.bottom, paint);
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(label(v, step), x, content.bottom + paint.getTextSize() * 1.2f, paint);
        }
    }

    private static String label(float value, float step) {
        return String.format(step >= 1f ? "%.0f" : "%.1f", value + 0f); // + 0f: no "-0"
    }

    private void drawDataSet(Canvas canvas, int index, LineDataSet set) {
        List<Entry> values = set.getValues();
        if (values.isEmpty()) return;
        YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
        float[] xs = new float[values.size()], ys = new float[values.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = viewPortHandler.toPixelX(values.get(i).getX(), xAxis.mAxisMinimum, xAxis.mAxisMaximum);
            ys[i] = viewPortHandler.toPixelY(values.get(i).getY(), axis.mAxisMinimum, axis.mAxisMaximum);
        }
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        float k = set.getCubicIntensity();
        for (int i = 1; i < xs.length; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                int p = Math.max(i - 2, 0), n = Math.min(i + 1, xs.length - 1);
                path.cubicTo(xs[i - 1] + (xs[i] - xs[p]) * k, ys[i - 1] + (ys[i] - ys[p]) * k,
                        xs[i] - (xs[n] - xs[i - 1]) * k, ys[i] - (ys[n] - ys[i - 1]) * k, xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.getLineWidth() * dp);
        paint.setColor(set.getColor());
        canvas.save();
        canvas.clipRect(viewPortHandler.getContentRect());
        canvas.drawPath(path, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < xs.length; i++) {
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(xs[i], ys[i], set.getCircleRadius() * dp, paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(xs[i], ys[i], set.getCircleRadius() * dp / 2f, paint);
                }
            }
            Entry e = values.get(i);
            String text = data.getValueFormatter() == null ? String.valueOf(e.getY())
                    : data.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler);
            paint.setColor(data.getValueTextColor());
            paint.setTextSize(data.getValueTextSize() * dp);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, xs[i], ys[i] - 5 * dp, paint);
        }
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        float size = legend.getTextSize() * dp;
        float x = getPaddingLeft() + 5 * dp;
        float y = legend.isDrawInside() ? viewPortHandler.getContentRect().bottom - size / 2f : getHeight() - getPaddingBottom() - size / 2f;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < data.getDataSetCount(); i++) {
            LineDataSet set = data.getDataSetByIndex(i);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(3 * dp);
            canvas.drawLine(x, y - size / 3f, x + 8 * dp, y - size / 3f, paint);
            x += 11 * dp;
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel() == null ? "" : set.getLabel(), x, y, paint);
            x += paint.measureText(set.getLabel() == null ? "" : set.getLabel()) + 10 * dp;
        }
    }
}
