package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's x axis (not served by any registry), drawn below the plot.
 */
public class XAxis extends AxisBase {
}
