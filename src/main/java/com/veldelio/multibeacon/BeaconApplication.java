package com.veldelio.multibeacon;

import android.app.Application;

import app.toast.helper.ToastHelper;

/**
 * Hands the application context to the app-wide toast helper before any screen starts.
 */
public class BeaconApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ToastHelper.init(this);
    }
}
