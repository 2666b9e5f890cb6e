package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for MPAndroidChart's view port (not served by any registry): the plot area inside the
 * chart view, and the mapping of values onto it.
 */
public class ViewPortHandler {
    private final RectF content = new RectF();

    public void setContent(float left, float top, float right, float bottom) {
        content.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return content;
    }

    /** Pixel x of value x on a [min, max] range. */
    public float toPixelX(float x, float min, float max) {
        return content.left + (x - min) / (max - min) * content.width();
    }

    /** Pixel y of value y on a [min, max] range (larger values higher up). */
    public float toPixelY(float y, float min, float max) {
        return content.bottom - (y - min) / (max - min) * content.height();
    }
}
