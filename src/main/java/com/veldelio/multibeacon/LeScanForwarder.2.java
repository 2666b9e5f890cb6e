package com.veldelio.multibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scan callback kept by the activity. It does no work on the callback thread and forwards every
 * result to the UI thread.
 */
class LeScanForwarder implements BluetoothAdapter.LeScanCallback {
    final ConnectTestDeviceListActivity activity;

    LeScanForwarder(ConnectTestDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The device list and adapter are only touched on the UI thread, so each result is queued
        // there instead of being handled here.
        activity.runOnUiThread(new ScanResultPoster(this, device, rssi, scanRecord));
    }
}
