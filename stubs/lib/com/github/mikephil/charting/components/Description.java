package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's chart description (not served by any registry); the app only
 * switches it off, so it carries no text of its own.
 */
public class Description extends ComponentBase {
}
