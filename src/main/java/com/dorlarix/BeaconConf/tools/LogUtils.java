package com.dorlarix.BeaconConf.tools;

import android.util.Log;

/**
 * Debug log of the app's screens.
 */
public class LogUtils {
    private static final String TAG = "MultiBeacon";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
