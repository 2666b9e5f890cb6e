/*
 * Turns raw Bluetooth LE advertisements into MinewBeacon objects and reports them to a listener
 * through three repeating main-thread loops. The scanner listener feeds addDevice, which updates a
 * known beacon or filters and decodes a new one, storing it in a MAC-keyed map, a
 * discovery-ordered list and a pending "new" list. The appear loop drains the pending list every 3
 * s. The disappear loop marks beacons silent for over 10 s as out of range every second. The range
 * loop reports in-range beacons every rangeInterval. startScan must run before any loop fires, and
 * stopScan cancels them all.
 */
package com.melrelix.beaconset;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.melrelix.beaconset.adRecord.AdRecord;
import com.melrelix.beaconset.adRecord.AdRecordStore;
import com.melrelix.beaconset.adRecord.AdRecordUtil;
import com.melrelix.beaconset.interfaces.ScanResultCallback;
import com.melrelix.beaconset.scanner.JellyBeanScanner;
import com.melrelix.beaconset.scanner.LollipopScanner;
import com.melrelix.beaconset.scanner.ScanResultListener;
import com.melrelix.beaconset.utils.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; obtain it with getInstance, not a constructor.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MinewBeaconManager {

    /**
     * Receives appear, disappear and range events; while null the loops still reschedule but
     * report nothing.
     */
    private MinewBeaconManagerListener mMinewBeaconManagerListener;

    private static MinewBeaconManager single;

    private BluetoothChangedReceiver bleChangeReceiver;

    /**
     * Holds the application context from the first getInstance call, so it never pins an Activity.
     */
    private static Context mContext;
    private ConnectService mService;

    /**
     * Every accepted beacon in discovery order; returned by reference to callers and to
     * scanResultCallback, so they see later additions.
     */
    private List<MinewBeacon> scannedBeacons = new ArrayList<MinewBeacon>();
    /**
     * Same beacons keyed by the MAC lower-cased with colons removed ("AA:BB:CC:DD:EE:FF" becomes
     * "aabbccddeeff"); the range and disappear loops iterate this map, not the list.
     */
    private ConcurrentHashMap<String, MinewBeacon> scannedBeaconsMap = new ConcurrentHashMap<String, MinewBeacon>();

    /**
     * Replaced wholesale by each range pass, so a reference from getInRangeBeacons is a snapshot
     * of one pass.
     */
    private List<MinewBeacon> inRangeBeacons = new ArrayList<MinewBeacon>();
    /**
     * Beacons first seen since the last appear pass; appearRunnable empties it every 3 s.
     */
    private ArrayList<MinewBeacon> mNewMinewBeaconList = new ArrayList<MinewBeacon>();

    /**
     * Period of the range loop in ms; setRangeInterval keeps it at 100 or more.
     */
    private long rangeInterval = 1000;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ScanResultCallback scanResultCallback;
    /**
     * Pushes the whole scanned list to scanResultCallback once a second until stopScan removes it.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (scanResultCallback != null) {
                scanResultCallback.onScanResult(scannedBeacons);
            }
            mHandler.postDelayed(scanRunnable, 1000L);
        }
    };


    public ScanCallback mScanCallback;

    private String testMac = "20:23:10:11:00:01";
    private String testMac2 = "20:23:09:26:10:0A";

    /**
     * Bound by startService; mService stays null until onServiceConnected runs.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.ConnectBinder binder = (ConnectService.ConnectBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    Handler appearHandler = new Handler(Looper.getMainLooper());
    Runnable appearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                if (mNewMinewBeaconList.size() > 0) {
                    mMinewBeaconManagerListener.onAppearBeacons(new ArrayList<>(mNewMinewBeaconList));
                }
            }
            // Cleared even with no listener, so beacons seen while no listener is set are never
            // reported as appearing.
            mNewMinewBeaconList.clear();
            appearHandler.postDelayed(appearRunnable, 3000L);
        }
    };

    Handler disappearHandler = new Handler(Looper.getMainLooper());
    /**
     * A beacon counts as gone once its addTime is over 10 s old; setting inRange false here makes
     * each departure reported once, until addDevice sees the beacon again and sets it back to
     * true.
     */
    Runnable disappearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                long currentTime = System.currentTimeMillis();
                ArrayList<MinewBeacon> list = new ArrayList<>();
                for (Map.Entry<String, MinewBeacon> entry : scannedBeaconsMap.entrySet()) {
                    MinewBeacon mMinewBeacon = entry.getValue();
                    if (mMinewBeacon.isInRange() && currentTime - mMinewBeacon.getAddTime() > 10000L) {
                        list.add(mMinewBeacon);
                        mMinewBeacon.setInRange(false);
                    }
                }
                if (list.size() > 0) {
                    mMinewBeaconManagerListener.onDisappearBeacons(list);
                }
            }
            // Reschedules itself every second; stopScan is the only place that removes it.
            disappearHandler.postDelayed(disappearRunnable, 1000L);
        }
    };

    Handler rangeHandler = new Handler(Looper.getMainLooper());
    Runnable rangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                ArrayList<MinewBeacon> list = new ArrayList<>();
                for (Map.Entry<String, MinewBeacon> entry : scannedBeaconsMap.entrySet()) {
                    MinewBeacon mMinewBeacon = entry.getValue();
                    if (mMinewBeacon.isInRange()) {
                        list.add(mMinewBeacon);
                    }
                }
                // Assigned even when empty, so getInRangeBeacons reflects the latest pass.
                inRangeBeacons = list;
                if (list.size() > 0) {
                    mMinewBeaconManagerListener.onRangeBeacons(list);
                }
            }
            // Reads rangeInterval on each pass, so a new value from setRangeInterval applies from
            // the next delay.
            rangeHandler.postDelayed(rangeRunnable, rangeInterval);
        }
    };

    /**
     * Private; mContext is static, so only the first caller's context is kept.
     */
    private MinewBeaconManager(Context context) {
        MinewBeaconManager.mContext = context.getApplicationContext();
    }

    /**
     * Handed to whichever platform scanner startScan selects; every advertisement enters the class
     * here.
     */
    private ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device, rssi, scanRecord);
        }
    };

    /**
     * Known MACs are refreshed in place and never re-added to the new list, so a returning beacon
     * raises no appear event; unknown MACs are filtered and decoded before being stored.
     */
    private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String mac = device.getAddress().toLowerCase().replace(":", "");

        // The map, not the list, decides whether a beacon is known; clearData and startScan empty
        // it, making every device new again.
        if (scannedBeaconsMap.containsKey(mac)) {
            MinewBeacon mMinewBeacon = scannedBeaconsMap.get(mac);
            mMinewBeacon.setInRange(true);
            mMinewBeacon.setRssi(rssi);
            // Refreshing addTime before any early return keeps the beacon alive for the disappear
            // loop even when this packet carries no usable data.
            mMinewBeacon.setAddTime(System.currentTimeMillis());

            // Name and type are refreshed on every packet; setDeviceType leaves the type unchanged
            // when serviceData is empty.
            AdRecordStore adRecordStore = new AdRecordStore(AdRecordUtil.parseScanRecordAsSparseArray(scanRecord));
            setDeviceName(mMinewBeacon, adRecordStore);


            JSONObject advData = Tools.decodeAdvData(scanRecord);
            String serviceData = advData.optString("serviceData");
            String manufacturerData = advData.optString("manufacturerData");
            setDeviceType(mMinewBeacon, device, serviceData);
            if (manufacturerData != null && !manufacturerData.equals("")) {
                if (serviceData == null || "".equals(serviceData)) {
                    // Manufacturer-only packet: connectable is judged from the service data stored
                    // from an earlier packet, since this one carries none.
                    if (TextUtils.isEmpty(mMinewBeacon.getServiceData()) || mMinewBeacon.getServiceData().toUpperCase().startsWith("F2FF")) {
                        mMinewBeacon.setConnectable(false);
                    } else {
                        mMinewBeacon.setConnectable(true);
                    }
                    // Returns before the battery update, so a manufacturer-only packet keeps the
                    // last battery value.
                    return;
                } else {
                    // Service data stored here is what the manufacturer-only case above falls back
                    // on for later packets.
                    mMinewBeacon.setServiceData(serviceData);
                    if (serviceData.toUpperCase().startsWith("F2FF")) {
                        mMinewBeacon.setConnectable(false);
                    } else {
                        mMinewBeacon.setConnectable(true);
                    }
                }
            } else {
                if (serviceData == null || "".equals(serviceData)) {
                    return;
                }
                mMinewBeacon.setServiceData(serviceData);
                // F2FF data carries a two-byte voltage at chars 4–8, so the battery comes from
                // getBattery2Byte and the early return skips the one-byte read below.
                if (serviceData.toUpperCase().startsWith("F2FF")) {
                    mMinewBeacon.setConnectable(false);
                    mMinewBeacon.setBattery(getBattery2Byte(serviceData));
                    if (serviceData.length() >= 8) {
                        mMinewBeacon.setBatteryVoltage(Integer.parseInt(serviceData.substring(4, 8), 16));
                    }
                    return;
                }
                mMinewBeacon.setConnectable(true);
            }

            // Other service data carries battery as one byte at chars 4–6, e.g. "...64..." gives
            // 100.
            mMinewBeacon.setBattery(getBattery(serviceData));

        } else {
            JSONObject advData = Tools.decodeAdvData(scanRecord);
            // Only new devices are filtered; a device never stored is re-examined on each
            // advertisement.
            String serviceuuids = advData.optString("serviceUUIDs");
            // Eddystone frames are not handled here
            if (serviceuuids != null && (serviceuuids.contains("FEAA") || serviceuuids.contains("feaa"))) {
                return;
            }

            String manufacturerData = advData.optString("manufacturerData");
            String serviceData = advData.optString("serviceData");

            // Manufacturer data takes precedence; service data alone is considered only when there
            // is none.
            if (manufacturerData != null && !manufacturerData.equals("")) {
                // iBeacon manufacturer data
                if (manufacturerData.length() == 50 || manufacturerData.length() == 52) {
                    // Manufacturer data of any other length is dropped without storing the device.
                    MinewBeacon mMinewBeacon = new MinewBeacon();
                    setDeviceType(mMinewBeacon, device, serviceData);
                    mMinewBeacon.setRssi(rssi);
                    AdRecordStore adRecordStore = new AdRecordStore(AdRecordUtil.parseScanRecordAsSparseArray(scanRecord));
                    setDeviceName(mMinewBeacon, adRecordStore);
                    mMinewBeacon.setAddTime(System.currentTimeMillis());
                    mMinewBeacon.setMacAddress(device.getAddress());
                    mMinewBeacon.setInRange(true);
                    // Chars 8–40 are 32 hex digits, formatted 8-4-4-4-12 by formatUUID; chars
                    // 40–44 and 44–48 give major and minor, e.g. "0001" and "0002" give "1" and
                    // "2".
                    mMinewBeacon.setUuid(formatUUID(manufacturerData.substring(8, 40).toUpperCase()));
                    mMinewBeacon.setMajor("" + Integer.parseInt(manufacturerData.substring(40, 44), 16));
                    mMinewBeacon.setMinor("" + Integer.parseInt(manufacturerData.substring(44, 48), 16));
                    if (serviceData != null && !"".equals(serviceData)) {
                        mMinewBeacon.setServiceData(serviceData);
                        mMinewBeacon.setBattery(getBattery(serviceData));
                        mMinewBeacon.setConnectable(true);
                        // Case-sensitive prefix match. Layout: 4-char prefix, battery at 4–6,
                        // major 6–10, minor 10–14, device id from 14. Example
                        // "A5FD6400010002000004D2" gives battery 100, major 1, minor 2 and device
                        // id "000004D2", which starts with "0000" so "04D2" becomes 1234. These
                        // values replace the manufacturer-data major and minor.
                        if ((serviceData.startsWith("A5FD") || serviceData.startsWith("81AB")) && serviceData.length() >= 18) {
                            String deviceId = serviceData.substring(14);
                            mMinewBeacon.setMajor("" + Integer.parseInt(serviceData.substring(6, 10), 16));
                            mMinewBeacon.setMinor("" + Integer.parseInt(serviceData.substring(10, 14), 16));
                            if (deviceId.startsWith("0000")) {
                                try {
                                    mMinewBeacon.setDeviceId("" + Long.parseLong(deviceId.substring(4), 16));
                                } catch (NumberFormatException e) {
                                }
                            }
                        }
                    }
                    // txPowerLevel is read as hex; if the key is missing or the value is not hex,
                    // the exception is caught and the power stays 0.
                    int txpower = 0;
                    try {
                        txpower = Integer.parseInt(advData.getString("txPowerLevel"), 16);
                    } catch (Exception e) {
                    }
                    mMinewBeacon.setTxpower("" + txpower);
                    // Map, list and pending-new list are filled together, so the beacon appears in
                    // the next appear pass and scan callback.
                    scannedBeaconsMap.put(mac, mMinewBeacon);
                    scannedBeacons.add(mMinewBeacon);
                    mNewMinewBeaconList.add(mMinewBeacon);
                }
            } else if (serviceData != null && !"".equals(serviceData)) {
                // Service-data-only devices are accepted for three prefixes: F2FF in any case,
                // E1FF with a sub-check, and F0FF unconditionally; any other prefix is ignored.
                if (!serviceData.startsWith("E1FF") &&
                        !serviceData.startsWith("e1ff") &&
                        !serviceData.startsWith("F0FF") &&
                        !serviceData.startsWith("f0ff")) {
                    if (serviceData.toUpperCase().startsWith("F2FF")) {
                        setMinewBeaconData(device, rssi, mac, advData, scanRecord);
                    }
                } else {
                    if ((serviceData.startsWith("E1FF") ||
                            serviceData.startsWith("e1ff")) && serviceData.length() >= 8) {
                        String token = serviceData.substring(4, 6);
                        if (token.equals("A1") || token.equals("a1")) {
                            String temp = serviceData.substring(6, 8);
                            // E1FF needs "A1" at chars 4–6 and a byte at 6–8 equal to 0 or 1, so
                            // "E1FFA101..." passes and "E1FFA102..." does not.
                            if (Integer.parseInt(temp, 16) == 0 || Integer.parseInt(temp, 16) == 1) {
                                setMinewBeaconData(device, rssi, mac, advData, scanRecord);
                            }
                        }
                    }

                    if (serviceData.startsWith("F0FF") ||
                            serviceData.startsWith("f0ff")) {
                        setMinewBeaconData(device, rssi, mac, advData, scanRecord);
                    }
                }
            }

        }
    }

    /**
     * Returns a value in 1..100 from a fresh Random and prints it to standard output.
     */
    private int getNumber() {
        Random ran = new Random();
        int number = ran.nextInt(100) + 1;
        System.out.println("随机整数: " + number);
        return number;
    }

    /**
     * Reverses characters, not bytes, so "0A1B" becomes "B1A0".
     */
    private String reverseString(String str) {
        str = new StringBuilder(str).reverse().toString();

        return str;
    }

    /**
     * Uses only the first complete-local-name record; if none exists the name stays as it was.
     */
    private void setDeviceName(MinewBeacon mMinewBeacon, AdRecordStore adRecordStore) {
        for (AdRecord record : adRecordStore.getRecordsAsCollection()) {
            // Bytes round-trip through hex, so each byte becomes one char with code 0–255;
            // multi-byte UTF-8 names are not combined into single characters.
            if (record.getType() == ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE) {
                String name = convertHexToString(Tools.bytesToHexString(record.getData()));
                if (TextUtils.isEmpty(name)) {
                    name = "N/A";
                }
                mMinewBeacon.setName(name);
                break;
            }
        }
    }

    /**
     * Type depends only on the service-data length in hex chars.
     */
    private void setDeviceType(MinewBeacon mMinewBeacon, BluetoothDevice device, String serviceData) {
        if (!TextUtils.isEmpty(serviceData)) {
            int length = serviceData.length();
            String deviceType;
            // 26 chars is V5 and 14 is V3; any other non-empty length is NONE.
            if (length == 26) {
                deviceType = Minew.DEVICE_TYPE_V5;
            } else if (length == 14) {
                deviceType = Minew.DEVICE_TYPE_V3;
            } else {
                deviceType = Minew.DEVICE_TYPE_NONE;
            }
            mMinewBeacon.setDeviceType(deviceType);
        }
    }

    /**
     * Builds a beacon for a new service-data-only device. Unlike the manufacturer path it is
     * marked connectable by default and only F2FF data clears that.
     */
    private void setMinewBeaconData(BluetoothDevice device, int rssi, String mac, JSONObject advData, byte[] scanRecord) {
        MinewBeacon mMinewBeacon = new MinewBeacon();
        mMinewBeacon.setRssi(rssi);
        AdRecordStore adRecordStore = new AdRecordStore(AdRecordUtil.parseScanRecordAsSparseArray(scanRecord));
        setDeviceName(mMinewBeacon, adRecordStore);
        mMinewBeacon.setAddTime(System.currentTimeMillis());
        mMinewBeacon.setMacAddress(device.getAddress());
        mMinewBeacon.setInRange(true);
        mMinewBeacon.setConnectable(true);

        String serviceData = null;
        String uuid;
        int txpower = 0;
        // If getString throws, serviceData stays null and uuid becomes "", so the block below is
        // skipped and only name, RSSI and tx power are set.
        try {
            serviceData = advData.getString("serviceData");
            uuid = advData.optString("serviceUUIDs");
        } catch (JSONException e) {

            uuid = "";
        }

        if (serviceData != null && !"".equals(serviceData)) {
            mMinewBeacon.setServiceData(serviceData);
            setDeviceType(mMinewBeacon, device, serviceData);
            // F2FF is matched case-insensitively here, while the A5FD/81AB check below is
            // case-sensitive.
            if (serviceData.toUpperCase().startsWith("F2FF")) {
                mMinewBeacon.setBattery(getBattery2Byte(serviceData));
                mMinewBeacon.setConnectable(false);
                if (serviceData.length() >= 8) {
                    mMinewBeacon.setBatteryVoltage(Integer.parseInt(serviceData.substring(4, 8), 16));
                }
                try {
                    // serviceUUIDs is parsed as JSON array text; an empty or non-array value
                    // throws and is logged, leaving the UUID unset.
                    JSONArray arr = new JSONArray(uuid);
                    String uuidHex = arr.optString(0);
                    if (!TextUtils.isEmpty(uuidHex)) {
                        byte[] bytes = Tools.hexStringToByte(uuidHex);
                        // Reverses byte order, not characters: hex "0102" becomes bytes 01 02,
                        // reversed to 02 01.
                        Tools.reverse(bytes);
                        mMinewBeacon.setUuid(Tools.bytesToHexString(bytes));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mMinewBeacon.setBattery(getBattery(serviceData));
            }


            // Same layout and worked example as the manufacturer-data path above.
            if (serviceData.startsWith("A5FD") ||
                    serviceData.startsWith("81AB")) {
                if (serviceData.length() >= 18) {
                    String deviceId = serviceData.substring(14);
                    mMinewBeacon.setMajor("" + Integer.parseInt(serviceData.substring(6, 10), 16));
                    mMinewBeacon.setMinor("" + Integer.parseInt(serviceData.substring(10, 14), 16));
                    if (deviceId.startsWith("0000")) {
                        try {
                            mMinewBeacon.setDeviceId("" + Long.parseLong(deviceId.substring(4), 16));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            } else if (serviceData.toUpperCase().startsWith("F2FF")) {
                // F2FF layout: voltage at 4–8, major 8–12, minor 12–16; under 28 chars leaves
                // major and minor unset.
                if (serviceData.length() >= 28) {
                    mMinewBeacon.setMajor("" + Integer.parseInt(serviceData.substring(8, 12), 16));
                    mMinewBeacon.setMinor("" + Integer.parseInt(serviceData.substring(12, 16), 16));
                }
            }

        }

        try {
            txpower = Integer.parseInt(advData.getString("txPowerLevel"), 16);
        } catch (Exception e) {
        }
        mMinewBeacon.setTxpower("" + txpower);
        // Storing last means every field is set before another loop can read the beacon from the
        // map.
        scannedBeaconsMap.put(mac, mMinewBeacon);
        scannedBeacons.add(mMinewBeacon);
        mNewMinewBeaconList.add(mMinewBeacon);
    }

    private void test(String mac, String sData) {
        if (!TextUtils.isEmpty(mac) && mac.equals("20:23:01:30:09:10")) {
            Log.e("DeviceListActivity", "test mac=" + mac + "," + sData);
        }
    }

    /**
     * Data starting "E1FFA101" returns the sentinel "-1"; otherwise major comes from chars 6–10 as
     * hex.
     */
    private String getMajor(String serviceData) {
        if (serviceData.startsWith("E1FFA101")) {
            return "-1";
        } else {
            if (serviceData.length() >= 6) {
                int major = Integer.parseInt(serviceData.substring(6, 10), 16);
                return "" + major;
            } else {
                return "0";
            }
        }
    }

    private String getMinor(String serviceData) {
        if (serviceData.startsWith("E1FFA101")) {
            return "-1";
        } else {
            if (serviceData.length() >= 6) {
                int minor = Integer.parseInt(serviceData.substring(10, 14), 16);
                return "" + minor;
            } else {
                return "0";
            }
        }
    }

    /**
     * Inserts dashes 8-4-4-4-12; input under 32 chars is returned as is and chars past 32 are
     * dropped.
     */
    private String formatUUID(String uuid) {
        if (uuid.length() < 32) {
            return uuid;
        } else {
            return uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-" + uuid.substring(16, 20) + "-" + uuid.substring(20, 32);
        }
    }


    /**
     * Battery byte at chars 4–6 as hex; under 6 chars gives 0.
     */
    private int getBattery(String serviceData) {
        int battery;
        if (serviceData.length() >= 6) {
            battery = Integer.parseInt(serviceData.substring(4, 6), 16);
        } else {
            battery = 0;
        }
        return battery;
    }

    /**
     * Maps the voltage at chars 4–8 to a percentage along four linear segments with integer
     * division. 3000+ gives 100, 2950 gives 100 - 50*58/100 = 71, 2900 gives 42, 2740 gives 18,
     * 2440 gives 6, 2100 or below gives 0.
     */
    private int getBattery2Byte(String serviceData) {
        int battery = 0;
        if (serviceData.length() >= 8) {
            int batteryVoltage = Integer.parseInt(serviceData.substring(4, 8), 16);
            if (batteryVoltage >= 3000) {
                battery = 100;
            } else if (batteryVoltage > 2900) {
                // Each segment's upper end lands next to the lower one's start: 2901 gives 100 -
                // 5742/100 = 43, just above 42 at 2900.
                battery = 100 - ((3000 - batteryVoltage) * 58) / 100;
            } else if (batteryVoltage > 2740) {
                battery = 42 - ((2900 - batteryVoltage) * 24) / 160;
            } else if (batteryVoltage > 2440) {
                battery = 18 - ((2740 - batteryVoltage) * 12) / 300;
            } else if (batteryVoltage > 2100) {
                battery = 6 - ((2440 - batteryVoltage) * 6) / 340;
            }
        }
        return battery;
    }


    /**
     * Reads hex two chars at a time and appends each byte as a char; an odd trailing digit is
     * skipped because the loop stops at length - 1.
     */
    public String convertHexToString(String hex) {

        StringBuilder sb = new StringBuilder();

        StringBuilder temp = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);

            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * Double-checked creation under the class lock; later calls return the first instance and
     * ignore their context.
     */
    public static MinewBeaconManager getInstance(Context context) {
        if (single == null) {
            synchronized (MinewBeaconManager.class) {
                if (single == null) {
                    single = new MinewBeaconManager(context);
                }
            }
        }
        return single;
    }

    /**
     * Reports not-supported without the BLE system feature; otherwise the adapter's enabled flag
     * decides on or off.
     */
    public BluetoothState checkBluetoothState() {
        PackageManager packageManager = mContext.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        } else if (mContext != null) {
            BluetoothManager manager = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE));
            BluetoothAdapter adapter = manager.getAdapter();
            if (adapter.isEnabled()) {
                return BluetoothState.BluetoothStatePowerOn;
            } else {
                return BluetoothState.BluetoothStatePowerOff;
            }
        }
        return BluetoothState.BluetoothStatePowerOff;
    }

    /**
     * Binding is asynchronous; getConnectService returns null until onServiceConnected has run.
     */
    public void startService() {
        Intent serviceIntent = new Intent(mContext, ConnectService.class);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The null check makes repeated calls register only one receiver.
     */
    public void registerBleChangeBroadcast() {
        if (bleChangeReceiver == null) {
            bleChangeReceiver = new BluetoothChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.getApplicationContext().registerReceiver(bleChangeReceiver, filter);
        }
    }

    /**
     * Clears the field even if unregistering throws, so registerBleChangeBroadcast can register
     * again afterwards.
     */
    public void unRegisterBleChangeBroadcast() {
        if (bleChangeReceiver != null) {
            try {
                mContext.getApplicationContext().unregisterReceiver(bleChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bleChangeReceiver = null;
        }
    }

    /**
     * Restarts the once-a-second result loop before startScan clears the data, so the first
     * callback may get an empty list.
     */
    public void startScan(ScanResultCallback scanResultCallback) {
        this.scanResultCallback = scanResultCallback;
        mHandler.removeCallbacks(scanRunnable);
        mHandler.post(scanRunnable);
        startScan();
    }


    /**
     * Clearing both stores makes every device in range count as new, so each is reported again by
     * the appear loop.
     */
    public void startScan() {
        scannedBeacons.clear();
        scannedBeaconsMap.clear();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            JellyBeanScanner scanner = JellyBeanScanner.getInstance(mContext);
            scanner.setScanResultListener(mScanResultListener);
            scanner.startScan();
        } else {
            LollipopScanner scanner = LollipopScanner.getInstance(mContext);
            scanner.setScanResultListener(mScanResultListener);
            scanner.startScan();
        }

        // A scan already running keeps one loop of each.
        appearHandler.removeCallbacks(appearRunnable);
        // Removing before posting keeps one copy of each loop; without it repeated startScan calls
        // would multiply callbacks.
        disappearHandler.removeCallbacks(disappearRunnable);
        rangeHandler.removeCallbacks(rangeRunnable);
        appearHandler.post(appearRunnable);
        disappearHandler.post(disappearRunnable);
        rangeHandler.post(rangeRunnable);
    }

    /**
     * Stops the platform scanner and all four loops but keeps collected beacons, the listener and
     * the callback.
     */
    public void stopScan() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            JellyBeanScanner scanner = JellyBeanScanner.getInstance(mContext);
            scanner.stopScan();
        } else {
            LollipopScanner scanner = LollipopScanner.getInstance(mContext);
            scanner.stopScan();
        }

        appearHandler.removeCallbacks(appearRunnable);
        disappearHandler.removeCallbacks(disappearRunnable);
        rangeHandler.removeCallbacks(rangeRunnable);
        mHandler.removeCallbacks(scanRunnable);
    }

    /**
     * Live list, not a copy; it keeps growing while scanning.
     */
    public List<MinewBeacon> getScannedBeacons() {
        return scannedBeacons;
    }

    /**
     * Last range pass's list; stays empty until the first pass with a listener set.
     */
    public List<MinewBeacon> getInRangeBeacons() {
        return inRangeBeacons;
    }

    /**
     * Empties only the scanned list and map; the pending-new list and inRangeBeacons keep their
     * contents until the next loop pass.
     */
    public void clearData() {
        scannedBeacons.clear();
        scannedBeaconsMap.clear();
    }

    /**
     * Unbinds only after onServiceConnected has set mService; a call before that does nothing.
     */
    public void stopService() {
        if (mService != null) {
            mContext.getApplicationContext().unbindService(mServiceConnection);
            mService = null;
        }
    }

    public ConnectService getConnectService() {
        return mService;
    }

    /**
     * Takes effect on the next loop pass; passing null mutes events without stopping the loops.
     */
    public void setMinewbeaconManagerListener(MinewBeaconManagerListener mMinewBeaconManagerListener) {
        this.mMinewBeaconManagerListener = mMinewBeaconManagerListener;
    }

    public MinewBeaconManagerListener getMinewBeaconManagerListener() {
        return mMinewBeaconManagerListener;
    }

    /**
     * Values under 100 are logged and raised to 100, e.g. 50 becomes 100.
     */
    public void setRangeInterval(long rangeInterval) {
        if (rangeInterval < 100) {
            Log.e("MinewBeaconManager", "The minimum value of rangeInterval is 100");
            rangeInterval = 100;
        }
        this.rangeInterval = rangeInterval;
    }

    public long getRangeInterval() {
        return rangeInterval;
    }

    /**
     * Live list that appearRunnable clears every 3 s while scanning.
     */
    public List<MinewBeacon> getNewMinewBeaconList() {
        return mNewMinewBeaconList;
    }
}
