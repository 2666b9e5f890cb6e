/*
 * Wraps the adapter-level LE scan in a process-wide singleton. getInstance must be called with a
 * context first. startScan then begins a scan with no filter, and every advertisement seen is
 * passed to the listener from setScanResultListener as device, RSSI and raw record. stopScan ends
 * it by handing the same callback object back to the adapter.
 */
package com.melrelix.beaconset.scanner;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

@SuppressLint("MissingPermission")
public class JellyBeanScanner {
    private static volatile JellyBeanScanner single;
    private static Context mContext;

    /**
     * Only the context given on the first call is kept, and later arguments are ignored.
     */
    public static JellyBeanScanner getInstance(Context context) {
        if (single == null) {
            synchronized (JellyBeanScanner.class) {
                if (single == null) {
                    mContext = context;
                    single = new JellyBeanScanner();

                }
            }
        }
        return single;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.mScanResultListener = scanResultListener;
    }

    private ScanResultListener mScanResultListener;

    /**
     * A single shared callback instance, so stopScan can give the adapter the exact object the
     * scan was started with.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (mScanResultListener != null) {
                mScanResultListener.onScanResult(device, rssi, scanRecord);
            }
        }
    };

    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    public void stopScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            if (mLeScanCallback != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }
}
