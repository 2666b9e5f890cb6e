package com.veldelio.multibeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * BLE启动callback
 * 启动onDeviceFound
 * Scan callback kept by the activity. It does no work on the callback thread and forwards every
 * result to the UI thread (through ScanResultPoster and UiThreadPoster), to the
 * automatic-configuration list or the connection-test list.
 */
class LeScanForwarder implements BluetoothAdapter.LeScanCallback {

    // Forwards callback from BluetoothAdapter to LeScanCallback implementation in the foreground activity
    final Activity activity;

    LeScanForwarder(final AutoDeviceListActivity activity) {
        this.activity = activity;
    }

    LeScanForwarder(ConnectTestDeviceListActivity activity) {
        this.activity = activity;
    }
/**
 * 启动onDeviceFound
 */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The device list and adapter are only touched on the UI thread, so each result is queued
        // there instead of being handled here.
        activity.runOnUiThread(new ScanResultPoster(this, device, rssi, scanRecord));
    }

    /**
     * Hands one result to the list that started the scan.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (activity instanceof AutoDeviceListActivity) {
            ((AutoDeviceListActivity) activity).onDeviceFound(device, rssi, scanRecord);
        } else {
            ((ConnectTestDeviceListActivity) activity).onDeviceFound(device, rssi, scanRecord);
        }
    }
}
