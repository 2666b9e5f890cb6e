/*
 * Base activity that holds one SVProgressHUD per activity, created in onCreate, and routes the
 * back key through it. showProgressWithCallback records whether the current progress can be
 * cancelled, and the optional callback to fire. The back handler then either blocks the back press
 * or passes it to the normal handling.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.svprogresshud.SVProgressHUD;

public class BaseActivity extends AppCompatActivity {

    /**
     * Runs when a cancelable progress display is ended by the back key.
     */
    public interface CancelCallback {
        void cancel();
    }

    protected CancelCallback cancelCallback;

    private boolean cancelable = false;

    protected SVProgressHUD progressHud;


    /**
     * Returns false, which blocks back, whenever progressHud.isShowing() is true. In that case, if
     * the last show call allowed cancelling, it also calls progressHud.dismiss() and then the
     * callback.
     */
    private boolean shouldAllowBack() {
        if (progressHud.isShowing()) {
            if (cancelable) {
                // User can cancel the progress hud
                progressHud.dismiss();

                if (cancelCallback != null) {
                    // if there is a callback, fire it
                    cancelCallback.cancel();
                }
            }
            return false;
        } else {
            return true;
        }
    }

    protected void dismissProgress() {
        if (progressHud != null) {
            progressHud.dismiss();
        }
    }

    protected void showProgress(String message) {
        showProgressWithCallback(message, false, null);
    }

    /**
     * Overwrites the flag and callback from any earlier call, so only the latest show decides how
     * back behaves.
     */
    protected void showProgressWithCallback(String message, boolean cancelable, CancelCallback cancelCallback) {
        this.cancelable = cancelable;
        this.cancelCallback = cancelCallback;
        progressHud.showWithStatus(message);
    }

    /**
     * Depends on progressHud having been set in onCreate.
     */
    @Override
    public void onBackPressed() {
        if (shouldAllowBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before a subclass's onCreate body runs, as long as the subclass calls super
        // first.
        progressHud = new SVProgressHUD(this);
    }
}
