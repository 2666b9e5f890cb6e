/*
 * Runs a Bluetooth LE scan as a process-wide singleton and passes each result's device, RSSI and
 * raw advertisement bytes to one registered listener. getinstance must be called first so the
 * context is stored. startScan then builds settings and scans with the filters set up in the
 * constructor, and stopScan ends that scan through the same callback. Results arrive one at a time
 * or in batches, depending on the report delay, and both paths feed the same listener.
 */
package com.melrelix.beaconset.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LolipopScanner {

    private static LolipopScanner single = null;
    /**
     * Static and set only by the first getinstance call, so contexts passed on later calls are
     * ignored.
     */
    private static Context mContext;
    public BluetoothLeScanner scanner;
    private List<ScanFilter> scanFilter = new ArrayList<>();
    private ScanSettings scanSettings;
    private ScanResultListener mScanResultListener;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Batches arrive only when startScan chose a nonzero report delay, and each entry is
            // forwarded like a single result.
            for (int i = 0; i < results.size(); i++) {
                ScanResult scanResult = results.get(i);
                if (mScanResultListener != null)
                    mScanResultListener.onScanResult(scanResult.getDevice(),
                            scanResult.getRssi(), scanResult.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScanResultListener != null)
                mScanResultListener.onScanResult(result.getDevice(),
                        result.getRssi(), result.getScanRecord().getBytes());
        }
    };

    private LolipopScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A device is reported if it matches either filter. The empty data array puts no
            // constraint on the manufacturer payload bytes.
            scanFilter.add(new ScanFilter.Builder().setServiceUuid(
                    ParcelUuid.fromString("0000fff2-0000-1000-8000-00805f9b34fb")).build());
            // 76 is Apple's company identifier
            scanFilter.add(new ScanFilter.Builder().setManufacturerData(76, new byte[0]).build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static LolipopScanner getinstance(Context context) {
        // The outer check skips locking once the instance exists, and the inner check keeps two
        // racing threads from both constructing it.
        if (single == null) {
            synchronized (LolipopScanner.class) {
                if (single == null) {
                    mContext = context;
                    single = new LolipopScanner();
                }
            }
        }
        return single;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.mScanResultListener = scanResultListener;
    }

    public void startScan() {
        BluetoothAdapter adapter = ((BluetoothManager)
                mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean isSupportCache;
        isSupportCache = adapter.isOffloadedScanBatchingSupported();
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // On API 30 with offloaded batching, the delay is 600 ms and results come through
        // onBatchScanResults. On API 28 (P itself is not greater) or without batching, it is 0 and
        // each result goes to onScanResult.
        builder.setReportDelay(Build.VERSION.SDK_INT > Build.VERSION_CODES.P && isSupportCache ? 600 : 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With legacy mode off, extended advertisements are reported too.
            builder.setLegacy(false);
        }
        scanSettings = builder.build();
        scanner = adapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan starts.
        if (null != scanner) {
            scanner.startScan(scanFilter, scanSettings, mScanCallback);
        }
    }

    public void stopScan() {
        // The callback must be the same instance given to startScan for the platform to match the
        // running scan.
        if (null != scanner && null != mScanCallback) {
            scanner.stopScan(mScanCallback);
        }
    }

}
