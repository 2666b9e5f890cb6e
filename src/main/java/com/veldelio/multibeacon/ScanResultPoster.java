/*
 * Carries one scan result (device, signal strength and advertisement bytes) and, when run, posts
 * it to the forwarder's activity for the UI thread.
 */
package com.veldelio.multibeacon;

import android.bluetooth.BluetoothDevice;

class ScanResultPoster implements Runnable {
    final LeScanForwarder forwarder;
    final BluetoothDevice device;
    final int rssi;
    final byte[] advData;

    ScanResultPoster(LeScanForwarder forwarder, BluetoothDevice device, int rssi, byte[] advData) {
        this.forwarder = forwarder;
        this.device = device;
        this.rssi = rssi;
        this.advData = advData;
    }

    @Override
    public void run() {
        // runOnUiThread runs it at once if already on the UI thread.
        forwarder.activity.runOnUiThread(new UiThreadPoster(this));
    }
}
