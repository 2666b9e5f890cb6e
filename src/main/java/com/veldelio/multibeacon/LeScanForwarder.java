package com.veldelio.multibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * BLE启动callback
 * 启动onDeviceFound
 */
class LeScanForwarder implements BluetoothAdapter.LeScanCallback {

    // Forwards callback from BluetoothAdapter to LeScanCallback implementation in the foreground activity
    final AutoDeviceListActivity activity;

    LeScanForwarder(final AutoDeviceListActivity activity) {
        this.activity = activity;
    }
/**
 * 启动onDeviceFound
 */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.onDeviceFound(device, rssi, scanRecord);
                    }
                });
            }
        });
    }
}
