package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the SVProgressHUD library (not served by any registry): a progress overlay over the
 * activity's window, with a spinner and a message, that leaves the back key to the activity. Only
 * the members the app calls: showWithStatus(message) shows it, isShowing() tells whether it shows,
 * dismiss() dismisses it.
 */
public class SVProgressHUD {
    private final Activity activity;
    private final FrameLayout overlay;
    private final TextView message;

    public SVProgressHUD(Context context) {
        activity = (Activity) context;
        overlay = new FrameLayout(context);
        overlay.setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        overlay.setClickable(true);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(40, 40, 40, 40);
        box.setBackgroundColor(Color.DKGRAY);
        box.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        box.addView(message);
        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the overlay with the message. */
    public void showWithStatus(String status) {
        message.setText(status);
        if (!isShowing()) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Whether the overlay shows. */
    public boolean isShowing() {
        return overlay.getParent() != null;
    }

    /** Dismisses the overlay. */
    public void dismiss() {
        if (isShowing()) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
    }
}
