package com.veldelio.multibeacon.listeners;

import android.view.View;

/**
 * Passes a click on to the wrapped listener only if at least minIntervalMs
 * have passed since the last click that was passed on.
 */
public class ClickThrottleListener implements View.OnClickListener {

    private long lastClickTime = 0;
    private long minIntervalMs = 1000;
    private View.OnClickListener delegate;

    public ClickThrottleListener(View.OnClickListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
        // A click inside minIntervalMs of the last forwarded click is dropped; lastClickTime
        // starts at 0, so the first click always passes.
        if (System.currentTimeMillis() - lastClickTime < minIntervalMs) {
            return;
        }
        delegate.onClick(v);
        // Stamped after the delegate returns, so the interval counts from the end of the handled
        // click, and an exception in the delegate leaves the time unchanged.
        lastClickTime = System.currentTimeMillis();
    }
}
