package com.veldelio.multibeacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.melrelix.beaconset.MinewBeaconSetting;
import com.melrelix.beaconset.enums.ConnectStyle;
import com.melrelix.beaconset.utils.Constants;
import com.melrelix.device.baseblelibaray.BaseBleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The link to one device for the automatic configuration and the connection test. It reaches the
 * device through the app's connection stack: a MinewBeaconConnection in single mode, served by
 * ConnectService, registered under the device's MAC. Once that connection has read the device, the
 * link keeps the row values, each row's index in its GATT service and the device
 * information, reports ACTION_GATT_CONNECTED, dismisses the caller's spinner and opens the
 * caller's next screen. The screens it opens take the connection's listener over; a device that
 * can't be reached, and disconnect() at the end of a device's turn, report ACTION_GATT_DISCONNECTED.
 * Reports go through LocalBroadcastManager, where AutoDeviceListActivity listens.
 */
public class UartService {
    public static final String ACTION_GATT_CONNECTED = "com.veldelio.multibeacon.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.veldelio.multibeacon.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.veldelio.multibeacon.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.veldelio.multibeacon.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.veldelio.multibeacon.EXTRA_DATA";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.veldelio.multibeacon.DEVICE_DOES_NOT_SUPPORT_UART";

    /**
     * Command and data queues, cleared by the lists before each run; this link hands its reads and
     * writes to BaseBleManager's queue instead, so they stay empty.
     */
    public static List<byte[]> commandQueue = new ArrayList<>();
    public static List<byte[]> receivedData = new ArrayList<>();
    public static List<byte[]> writeQueue = new ArrayList<>();
    public static List<BluetoothDevice> mDeviceList = new ArrayList<>();
    public static List<String> WespecialMacs = new ArrayList<>();
    public static List<String> WespecialList = new ArrayList<>();

    /**
     * The connected device's value of each settings row, in AutoDetilActivity's row order: battery,
     * uuid, major, minor, measured power, tx power, interval, serial id, name, connection mode,
     * soft reboot, change password, device information, device upload (the last four hold none).
     */
    public static List<String> rowValues = new ArrayList<>();
    /**
     * For each row, the index of its characteristic in its GATT service on the device, -1 where
     * the row has none.
     */
    public static List<Integer> rowServiceIndexes = new ArrayList<>();
    /**
     * The eight device information values, in SysInfoActivity's label order.
     */
    public static List<String> deviceInfoValues = new ArrayList<>();
    /**
     * Cleared by AutoDetilActivity before each of its steps.
     */
    public static boolean E;
    /**
     * The device the link was handed, as the settings screens look its connection up.
     */
    public static String mac;

    private static final UUID[] ROW_CHARACTERISTICS = {Constants.BATTERY_LEVEL_CHARACTERISTIC_UUID,
            Constants.UUID_CHARACTERISTIC_UUID, Constants.MAJOR_CHARACTERISTIC_UUID, Constants.MINOR_CHARACTERISTIC_UUID,
            Constants.CALIBRATEDTXPOWER_CHARACTERISTIC_UUID, Constants.BROADCASTPOWER_CHARACTERISTIC_UUID,
            Constants.BROADCASTINTERVAL_CHARACTERISTIC_UUID, Constants.DEVICEID_CHARACTERISTIC_UUID,
            Constants.DEVICE_NAME_CHARACTERISTIC_UUID, Constants.CONNECT_MODE_CHARACTERISTIC_UUID,
            Constants.RESTART_CHARACTERISTIC_UUID, Constants.REBOOT_PASSWORD_CHARACTERISTIC_UUID, null, null};

    private static MinewBeaconConnection connection;
    private static Context context;
    private static Class<?> nextScreen;
    private static DialogInterface spinner;

    private static final MinewBeaconConnectionListener listener = new MinewBeaconConnectionListener() {
        @Override
        public void onChangeState(MinewBeaconConnection beacon, ConnectionState state) {
            if (beacon != connection) {
                return;
            }
            if (state == ConnectionState.BeaconStatus_Connected) {
                read(beacon.setting);
                broadcast(ACTION_GATT_CONNECTED);
                if (spinner != null) {
                    spinner.dismiss();
                }
                context.startActivity(new Intent(context, nextScreen));
            } else if (state == ConnectionState.BeaconStatus_Disconnect || state == ConnectionState.BeaconStatus_ConnectFailed) {
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onWriteSettings(MinewBeaconConnection beacon, boolean isSuccess, boolean isUserPwdError) {
        }
    };

    /**
     * Ends the link to the previous device, if one is still up, and connects to this one. Once it
     * is connected and read, the spinner is dismissed and next is opened from context.
     */
    public static void connect(Context from, BluetoothDevice device, Class<?> next, DialogInterface connectingSpinner) {
        drop();
        context = from;
        nextScreen = next;
        spinner = connectingSpinner;
        mac = device.getAddress();
        rowValues.clear();
        rowServiceIndexes.clear();
        deviceInfoValues.clear();
        MinewBeacon beacon = new MinewBeacon();
        beacon.setMacAddress(mac);
        beacon.setName(device.getName());
        connection = new MinewBeaconConnection(from.getApplicationContext(), beacon);
        connection.setMinewBeaconConnectionListener(listener);
        connection.connect(ConnectStyle.connect_single);
    }

    /**
     * Ends the device's turn: drops the link if it is still up and reports ACTION_GATT_DISCONNECTED.
     */
    public static void disconnect() {
        drop();
        broadcast(ACTION_GATT_DISCONNECTED);
    }

    private static void drop() {
        if (connection != null) {
            connection.setMinewBeaconConnectionListener(null);
            connection.disconnect();
            connection = null;
        }
    }

    private static void read(MinewBeaconSetting setting) {
        String[] rows = {"" + setting.getBattery(), setting.getUuid(), "" + setting.getMajor(), "" + setting.getMinor(),
                "" + setting.getCalibratedTxPower(), "" + setting.getTxPower(), "" + setting.getBroadcastInterval(),
                setting.getDeviceId(), setting.getName(), "" + setting.getMode(), "", "", "", ""};
        BluetoothGatt gatt = BaseBleManager.bluetoothGatts.get(mac);
        for (int i = 0; i < rows.length; i++) {
            rowValues.add(rows[i]);
            rowServiceIndexes.add(serviceIndex(gatt, ROW_CHARACTERISTICS[i]));
        }
        String[] info = {setting.getManufacture(), setting.getModel(), setting.getSN(), setting.getFirmware(),
                setting.getHardware(), setting.getSoftware(), setting.getSystemId(), setting.getCertData()};
        for (String value : info) {
            deviceInfoValues.add(value);
        }
    }

    private static int serviceIndex(BluetoothGatt gatt, UUID characteristic) {
        if (gatt != null && characteristic != null) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (int i = 0; i < service.getCharacteristics().size(); i++) {
                    if (service.getCharacteristics().get(i).getUuid().equals(characteristic)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private static void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
