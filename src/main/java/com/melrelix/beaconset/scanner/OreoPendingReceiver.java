/*
 * Handles the broadcasts that a PendingIntent-based scan delivers and routes their contents to the
 * OreoScanner singleton. An intent with no result list is read as a possible error and passed on
 * only when its code is nonzero. Otherwise the report delay in the scanner's stored settings
 * chooses batch or single handling. Any exception during routing is caught and logged, so
 * onReceive never throws.
 */
package com.melrelix.beaconset.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.O)
public class OreoPendingReceiver extends BroadcastReceiver {
    private static String TAG = OreoPendingReceiver.class.getSimpleName();
    public static final String ACTION_BLE_SCAN_RESULT = "com.melrelix.beaconset.sdk.ACTION_FOUND";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(TAG, "beaconset OreoPendingReceiver onReceive=" + intent.getIntExtra("number", 0));
        if (context == null || intent == null) {
            return;
        }
        try {
            OreoScanner oreoScanner = OreoScanner.getInstance();
            if (oreoScanner == null) {
                return;
            }
            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (scanResults == null) {
                int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0);
                if (errorCode != 0) {
                    oreoScanner.handleScanError(errorCode);
                }

            } else {
                // This is null until OreoScanner.startScan has run, so results arriving before
                // then are dropped.
                ScanSettings scanSettings = oreoScanner.getScanSettings();
                if (scanSettings == null) {
                    return;
                }
                // OreoScanner.startScan always sets a zero delay, so a list like [r1, r2] takes
                // the single branch and only r1 is forwarded.
                if (scanSettings.getReportDelayMillis() > 0) {
                    oreoScanner.handleScanResults(scanResults);
                } else if (!scanResults.isEmpty()) {
                    int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    oreoScanner.handleScanResult(callbackType, scanResults.get(0));

                }
            }
        } catch (Exception e) {
            Log.e(TAG, "OreoPendingReceiver error");

        }


    }
}
