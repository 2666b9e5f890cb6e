/*
 * Scans for Bluetooth LE devices, keeps one entry per device address with its signal strength,
 * parsed UUID, major, minor, service data and an estimated distance, and lists them through
 * ConnectTestDeviceAdapter. Scan results reach onDeviceFound on the UI thread via LeScanForwarder,
 * and each result ends in notifyDataSetChanged. Scanning starts in onCreate and onResume, stops in
 * onPause, onStop and onDestroy, and ends by itself after 60 seconds. The start button tests the
 * listed devices one at a time: startTest connects devices[index] through UartService, and each
 * later onResume advances index and connects the next until the list runs out.
 */
package com.veldelio.multibeacon;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlarix.BeaconConf.adapter.ConnectTestDeviceAdapter;
import com.dorlarix.BeaconConf.data.BluetoothDeviceAndRssi;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描一段时间，展示扫到的设备
 */
public class ConnectTestDeviceListActivity extends AppCompatActivity {
    ListView deviceListView;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private ConnectTestDeviceAdapter adapter;
    public String logTag = "tag";
    /**
     * Holds one entry per device address; this list object is handed to the adapter in
     * setupAdapter, and changes show after notifyDataSetChanged.
     */
    private List<BluetoothDeviceAndRssi> devices = new ArrayList<BluetoothDeviceAndRssi>();
    /**
     * Position in devices of the device under test; set to 0 by the start button and advanced by
     * one in each onResume while connecting is true.
     */
    int index = 0;

    static ProgressDialog progressDialog;

    /**
     * Passed to calculateDistance as txPower, the reading that maps to one distance unit; an rssi
     * of -55 gives 1.01.
     */
    private int calibrationRssi = -55;

    private Handler handler = new Handler() {
    };
    protected boolean connecting = false;

    /**
     * 初始化主界面的元素
     */
    private void init() {
        deviceListView = (ListView) findViewById(R.id.new_devices);
        ImageButton cancel = (ImageButton) findViewById(R.id.btn_back);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView startTest = (TextView) findViewById(R.id.btn_start);
        startTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With an empty list nothing starts; otherwise the test begins at the first
                // device.
                if (devices.size() > 0) {
                    connecting = true;
                    index = 0;
                    startTest();
                }
            }
        });
        setupAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectautodevice);
        clearState(false);
        // Without the BLE feature, or without any adapter, the activity closes at once and never
        // scans.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        System.gc();
        // A disabled adapter only shows a notice; setup and the scan start still go ahead.
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.ble_not_open, Toast.LENGTH_SHORT).show();
        }
        init();
        initProgressDialog();
        if (!scanning) {
            scanLeDevice(true);
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "  onDestroy");
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (scanning) {
            scanLeDevice(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanning) {
            scanLeDevice(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!scanning) {
            scanLeDevice(true);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Each resume while connecting moves to the next device: with 3 devices, resumes after
        // tests 0 and 1 start tests 1 and 2, and the third resume finds index 3 and starts
        // nothing.
        if (connecting) {
            index += 1;
            if (index < devices.size()) {
                startTest();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scanning) {
            scanLeDevice(false);
        }
    }

    private void loadBondedDevices() {
        bluetoothAdapter.getBondedDevices();
    }

    /**
     * The same callback object is passed to startLeScan and stopLeScan, because stopping matches
     * the scan by its callback.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new LeScanForwarder(this);
    /**
     * 蓝牙扫描结果的回调逻辑
     *
     * @param device
     * @param rssi
     * @param scanRecord
     */
    final void onDeviceFound(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
        // Entries are matched by Bluetooth address; a match is updated in place and the loop
        // breaks, so at most one entry changes per result.
        boolean contains = false;
        for (BluetoothDeviceAndRssi beacon : devices) {
            if (beacon.getBluetoothdevice().getAddress().equals(device.getAddress())) {
                contains = true;
                beacon.setRssi(rssi);
                // rssi is already stored, so if the advertisement lacks serviceData and getString
                // throws, UUID, major and minor are updated but distance and the CONN flag keep
                // their old values.
                try {
                    beacon.setBluetoothdevice(device);
                    JSONObject advInfo =
                            Tools.decodeAdvData(scanRecord);
                    int[] advUUID = new int[16];
                    StringBuffer sb = new StringBuffer();
                    // Bytes 9 to 24 become a 32-digit hex string. A negative byte's 32-bit binary
                    // form keeps its low 8 bits after substring(24), giving the unsigned value: -1
                    // becomes 255, written ff; values under 16 get a leading zero, so 10 becomes
                    // 0a.
                    for (int i = 9; i < 25; i++) {
                        if (scanRecord[i] < 0) {
                            advUUID[i - 9] = Integer.valueOf(Integer.toBinaryString(scanRecord[i]).substring(24), 2);
                        } else
                            advUUID[i - 9] = scanRecord[i];
                        sb.append(advUUID[i - 9] < 16 ? "0"
                                + Integer.toHexString(advUUID[i - 9])
                                : Integer.toHexString(advUUID[i - 9]));
                    }
                    beacon.setUUID(formatUuid(sb.toString().trim().toUpperCase()));
                    // Major is bytes 25 and 26, minor bytes 27 and 28, each as four hex digits;
                    // %02X prints a negative byte as its unsigned value, so 0x27 then -1 gives
                    // 27FF.
                    beacon.setMajor(String.format("%02X%02X", scanRecord[25], scanRecord[26]));
                    beacon.setMinor(String.format("%02X%02X", scanRecord[27], scanRecord[28]));
                    beacon.setServiceData(advInfo.getString("serviceData"));
                    beacon.setDistance(calculateDistance(calibrationRssi, rssi) + "");
                    // A device is flagged connectable when its advertisement carries non-empty
                    // serviceData.
                    beacon.setCONN(!advInfo.getString("serviceData").equals(""));
                } catch (JSONException e) {
                    Log.i("tag", "no  serviceData");
                }
                break;
            }
        }

        if (!contains) {
            JSONObject jsonObj = new JSONObject();
            JSONObject advInfo =
                    Tools.decodeAdvData(scanRecord);
            Tools.addProperty(jsonObj, "deviceAddress", device.getAddress());
            Tools.addProperty(jsonObj, "deviceName", device.getName());
            Tools.addProperty(jsonObj, "isConnected", "false");
            Tools.addProperty(jsonObj, "RSSI", rssi);
            Tools.addProperty(jsonObj, "advertisementData", advInfo);
            Tools.addProperty(jsonObj, "type", "BLE");
            BluetoothDeviceAndRssi beacon = new BluetoothDeviceAndRssi();
            beacon.setBluetoothdevice(device);
            beacon.setRssi(rssi);
            beacon.setName(device.getName());
            beacon.setObj(jsonObj);
            beacon.setDistance(calculateDistance(calibrationRssi, rssi) + "");
            // A missing advData skips UUID, major, minor and service data; a missing serviceData
            // skips only the CONN flag and service data. Either way the entry is still added if
            // named.
            try {
                String advDatas = advInfo.getString("advData");
                String companyIdentifies = advDatas.substring(4, 6);
                int[] advUUID = new int[16];
                StringBuffer sb = new StringBuffer();
                for (int i = 9; i < 25; i++) {
                    if (scanRecord[i] < 0) {
                        advUUID[i - 9] = Integer.valueOf(Integer.toBinaryString(scanRecord[i]).substring(24), 2);
                    } else
                        advUUID[i - 9] = scanRecord[i];
                    sb.append(advUUID[i - 9] < 16 ? "0"
                            + Integer.toHexString(advUUID[i - 9])
                            : Integer.toHexString(advUUID[i - 9]));
                }
                beacon.setUUID(formatUuid(sb.toString().trim().toUpperCase()));
                beacon.setMajor(String.format("%02X%02X", scanRecord[25], scanRecord[26]));
                beacon.setMinor(String.format("%02X%02X", scanRecord[27], scanRecord[28]));
                beacon.setCONN(!advInfo.getString("serviceData").equals(""));
                beacon.setServiceData(advInfo.getString("serviceData"));
            } catch (JSONException e) {
                Log.i("tag", "no  serviceData");
            }
            // Devices with no name are never listed, so each later result from them is handled as
            // new again.
            if (beacon.getName() != null) {
                devices.add(beacon);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 开始测试
     */
    private void startTest() {
        // Clears the static device lists in UartService before each device's test.
        UartService.mDeviceList.clear();
        UartService.WespecialMacs.clear();
        UartService.WespecialList.clear();
        // index must be below devices.size(); both callers check this before calling.
        BluetoothDeviceAndRssi beacon = devices.get(index);
        progressDialog.show();
        // The scan is stopped before connecting and is started again by the next onResume.
        if (scanning) {
            scanLeDevice(false);
        }
        DeviceListActivity.testStartTime = System.currentTimeMillis();
        // The running flag is set on a separate thread, so it may become true only after connect
        // below has been called.
        new Thread() {

            @Override
            public void run() {
                DeviceListActivity.deviceTestRunning =true;
            }
        }.start();
        // The device is handed to the link, which opens SysInfoActivity once it has read it.
        UartService.connect(this, beacon.getBluetoothdevice(), SysInfoActivity.class, progressDialog);
    }

    /**
     * 根据rssi值算出距离
     *
     * @return
     */
    private double calculateDistance(int txPower, int rssi) {
        // The estimate is driven by the ratio rssi / txPower; rssi 0 is treated as no reading and
        // gives -1.
        if (rssi == 0) {
            return -1.0;
        } else if (rssi * 1.0 / txPower < 1.0) {
            // A reading stronger than txPower gives under one unit: rssi -50 with txPower -55
            // gives ratio 0.909, and 0.909^10 rounds to 0.39.
            return roundToTwoDecimals(Math.pow(rssi * 1.0 / txPower, 10));
        } else {
            // Otherwise a power curve is used: rssi -70 gives ratio 1.273, 1.273^7.7095 is about
            // 6.42, times 0.89976 plus 0.111 gives 5.89; at rssi -55 the ratio is 1 and the result
            // is 1.01.
            return roundToTwoDecimals(0.89976 * Math.pow(rssi * 1.0 / txPower, 7.7095) + 0.111);
        }
    }

    private double roundToTwoDecimals(final double val) {
        // Rounds half up to two decimals: 0.3855 gives Math.round(38.55) = 39, then 0.39.
        String str = Math.round(val * 100) / 100.0 + "";
        int dotIndex = str.indexOf('.');
        if (dotIndex < 0) {
            dotIndex = str.length();
            str += ".";
        }
        // Pads to two digits after the point, so "1.0" becomes "1.00"; parsing the padded text
        // yields the same number.
        while (str.length() <= dotIndex + 2)
            str += "0";
        return Double.parseDouble(str);
    }

    /**
     * 蓝牙列表的设置
     */
    private void setupAdapter() {
        // Must run after deviceListView is found and before scanning starts, since onDeviceFound
        // calls the adapter without a null check.
        adapter = new ConnectTestDeviceAdapter(this, devices);
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(itemClickListener);
    }

    private String formatUuid(String uuid) {
        if (uuid.length() < 32) {
            return uuid;
        }
        // Inserts dashes in an 8-4-4-4-12 pattern; characters after the 32nd are dropped.
        uuid = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-"
                + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-"
                + uuid.substring(20, 32);
        return uuid;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

        }
    };

    private void clearState(boolean b) {
    }

    /**
     * 蓝牙扫描逻辑
     *
     * @param enable
     */
    private void scanLeDevice(boolean enable) {
        Log.d(logTag, "scanLeDevice    " + enable);
        if (enable) {
            // Each time scanning starts, it is set to stop after 60 seconds. An earlier timer is
            // cancelled, so it can't cut a restarted scan short.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (scanning) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                    scanning = false;
                }
            }, 60 * 1000);
            // scanning is set before startLeScan, so a timer or lifecycle stop that follows finds
            // it true.
            loadBondedDevices();
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            // The flag is cleared here, so the pending 60-second timer only resets it and does not
            // call stopLeScan again.
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * 初始化弹窗
     */
    protected void initProgressDialog() {
        // progressDialog is static, so it is shared by all instances. It is recreated on every
        // onCreate and cancelled and dropped in onDestroy.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(null);
        progressDialog.setIcon(null);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // The back key can cancel the dialog, which refreshes the list through the cancel
        // listener, but a touch outside cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

}
