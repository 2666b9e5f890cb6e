/*
 * Common sink that all three scanners use for each advertisement's device, RSSI and raw record.
 */
package com.melrelix.beaconset.scanner;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {

    void onScanResult(BluetoothDevice device, int rssi, byte[] bytes);
}
