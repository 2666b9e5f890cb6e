/*
 * Runs the LE scan in PendingIntent mode, where the system delivers matches as broadcasts.
 * OreoPendingReceiver turns those into calls to handleScanResult, handleScanResults or
 * handleScanError, and these forward device, RSSI and raw record bytes to the ScanResultListener.
 * The lazily created singleton keeps the filter list, the settings last built by startScan and the
 * scanner it obtained, and the receiver reads the settings back through getScanSettings. stopScan
 * must get the same PendingIntent used in startScan, and it stops only when a scanner exists and
 * the adapter is on.
 */
package com.melrelix.beaconset.scanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.O)
@SuppressLint("MissingPermission")
public class OreoScanner {
    @SuppressLint("StaticFieldLeak")
    private static volatile OreoScanner single;
    private List<ScanFilter> scanFilter;
    /**
     * Rewritten on every startScan and null before the first call, which makes the receiver drop
     * incoming results.
     */
    private ScanSettings scanSettings;

    private OreoScanner() {
        scanFilter = new ArrayList<>();
        Log.e("OreoScanner", "OreoScanner Create");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The same two filters as LollipopScanner: this service UUID, or manufacturer data
            // under ID 0x004C, where matching either one is enough.
            scanFilter.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff2-0000-1000-8000-00805f9b34fb")).build());
            scanFilter.add(new ScanFilter.Builder().setManufacturerData(0x004C, new byte[]{}).build());
        }
    }

    public static OreoScanner getInstance() {
        if (single == null) {
            synchronized (OreoScanner.class) {
                if (single == null) {
                    single = new OreoScanner();
                }
            }
        }
        return single;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.mScanResultListener = scanResultListener;
    }

    private ScanResultListener mScanResultListener;

    private BluetoothLeScanner scanner;
    private final OreoPendingReceiver pendingReceiver = new OreoPendingReceiver();

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    public void startScan(PendingIntent pendingIntent) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.isOffloadedScanBatchingSupported();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        // These setters need API 26, which the class targets; turning legacy off and allowing all
        // supported PHYs also admits extended advertisements.
        builder.setLegacy(false)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        // The zero delay is what steers OreoPendingReceiver into its single-result branch.
        builder.setReportDelay(0);

        scanSettings = builder.build();

        // Stored so that stopScan reaches the same scanner; when it is null, nothing starts.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            // Matches arrive as broadcasts through the given PendingIntent rather than through a
            // callback object.
            scanner.startScan(scanFilter, scanSettings, pendingIntent);
        }
    }

    public void stopScan(PendingIntent pendingIntent) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the state is treated as on
        int state = BluetoothAdapter.STATE_ON;
        if (bluetoothAdapter != null) {
            state = bluetoothAdapter.getState();
        }
        // Skipped when startScan never got a scanner or when the adapter is not fully on.
        if (scanner != null && state == BluetoothAdapter.STATE_ON) {
            scanner.stopScan(pendingIntent);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            for (ScanResult result : results) {

                if (mScanResultListener != null) {
                    mScanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }

            }

        }

        @Override
        public void onScanFailed(int errorCode) {


        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {

            if (mScanResultListener != null) {
                mScanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };

    void handleScanError(int errorCode) {
    }

    /**
     * callbackType is not used; every delivered result is forwarded the same way.
     */
    void handleScanResult(int callbackType, ScanResult scanResult) {
        if (mScanResultListener != null) {
            mScanResultListener.onScanResult(scanResult.getDevice(), scanResult.getRssi(), scanResult.getScanRecord().getBytes());
        }

    }

    void handleScanResults(List<ScanResult> scanResults) {
        if (mScanResultListener != null) {
            for (ScanResult result : scanResults) {
                mScanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    }
}
