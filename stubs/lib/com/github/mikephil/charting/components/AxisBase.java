package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's axis (not served by any registry): its range (set by the app, or
 * else taken from the data), its grid and axis lines, and the step of its labels.
 */
public class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean granularityEnabled;
    private boolean customMin, customMax;
    public float mAxisMinimum, mAxisMaximum;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** With granularity on, labels are at least 1 apart. */
    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        customMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMax = true;
        mAxisMaximum = max;
    }

    /** Takes the data's range for each end the app has not set; an empty range is widened by 1. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMin) mAxisMinimum = dataMin;
        if (!customMax) mAxisMaximum = dataMax;
        if (mAxisMaximum <= mAxisMinimum) mAxisMaximum = mAxisMinimum + 1f;
    }

    /** Label step: about five steps over the range, rounded to the nearest 1, 2, 5 or 10 times a power of ten; at least 1 with granularity on. */
    public float labelStep() {
        double raw = (mAxisMaximum - mAxisMinimum) / 5.0, mag = Math.pow(10, Math.floor(Math.log10(raw))), r = raw / mag;
        float step = (float) ((r >= 7 ? 10 : r >= 3 ? 5 : r >= 1.5 ? 2 : 1) * mag);
        return granularityEnabled ? Math.max(1f, step) : step;
    }

    /** The first label's value: the smallest multiple of the step in the range. */
    public float firstLabel(float step) {
        return (float) (Math.ceil(mAxisMinimum / step) * step);
    }
}
