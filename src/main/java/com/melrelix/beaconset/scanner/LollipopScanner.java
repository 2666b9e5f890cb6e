/*
 * Runs a filtered LE scan through BluetoothLeScanner and forwards every match to the
 * ScanResultListener as device, RSSI and raw record bytes. The singleton builds its filter list
 * once in the constructor. startScan builds low-latency settings, obtains the scanner and
 * registers the private callback, and stopScan unregisters that same callback. stopScan does
 * nothing until a startScan call has obtained a scanner.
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
public class LollipopScanner {
    private static volatile LollipopScanner single;
    private List<ScanFilter> scanFilter;
    /**
     * Set from the first getInstance call only, before the constructor runs; startScan needs it to
     * reach the Bluetooth service.
     */
    private static Context mContext;


    private LollipopScanner(){
        scanFilter = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // An advertisement passes if it matches any filter: this service UUID, manufacturer
            // data under ID 0x004C, or the service data frames MinewBeaconManager parses without
            // manufacturer data (F2FF, E1FF, F0FF).
            scanFilter.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff2-0000-1000-8000-00805f9b34fb")).build());
            scanFilter.add(new ScanFilter.Builder().setManufacturerData(0x004C, new byte[]{}).build());
            for (String frame : new String[]{"fff2", "ffe1", "fff0"}) {
                scanFilter.add(new ScanFilter.Builder().setServiceData(ParcelUuid.fromString("0000" + frame + "-0000-1000-8000-00805f9b34fb"), new byte[]{}).build());
            }
        }
    }

    public static LollipopScanner getInstance(Context context) {
        if (single == null) {
            synchronized (LollipopScanner.class) {
                if (single == null) {
                    mContext = context;
                    single = new LollipopScanner();

                }
            }
        }
        return single;
    }

    public void setScanResultListener(ScanResultListener scanResultListener) {
        this.mScanResultListener = scanResultListener;
    }

    private ScanResultListener mScanResultListener;

    public BluetoothLeScanner scanner;

    public void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        bluetoothAdapter.isOffloadedScanBatchingSupported();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A zero delay makes each match arrive right away through onScanResult instead of being
        // queued for onBatchScanResults.
        builder.setReportDelay(0);
        // The match mode and callback type setters exist only from API 23, so below that the
        // builder defaults apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With legacy turned off on API 26 and above, extended advertisements are reported as
            // well.
            builder.setLegacy(false);
        }

        ScanSettings scanSettings = builder.build();


        // When this is null no scan starts, and the stored null also makes stopScan do nothing.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanFilter, scanSettings, mScanCallback);
        }
    }

    public void stopScan() {
        if (scanner != null && mScanCallback != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            // Forwards each batched result one at a time in list order, the same way as the
            // single-result path.
            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                if (mScanResultListener != null) {
                    mScanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

        }

        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {

            if (mScanResultListener != null) {
                mScanResultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }
    };
}
