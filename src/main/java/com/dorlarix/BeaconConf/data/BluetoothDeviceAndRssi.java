package com.dorlarix.BeaconConf.data;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

/**
 * One scanned device of the automatic-configuration and connection-test lists: the device, its
 * RSSI and what its advertisement gave (UUID, major and minor as hex text, service data, and
 * whether it is connectable). The temperature is never set by these lists, so it stays hidden.
 */
public class BluetoothDeviceAndRssi {
    private BluetoothDevice bluetoothdevice;
    private int rssi;
    private String name;
    private JSONObject obj;
    private String distance;
    private String UUID;
    private boolean CONN;
    private String serviceData;
    private boolean tempVisvityy;
    private String temp;
    private String major;
    private String minor;

    public BluetoothDevice getBluetoothdevice() {
        return bluetoothdevice;
    }

    public void setBluetoothdevice(BluetoothDevice bluetoothdevice) {
        this.bluetoothdevice = bluetoothdevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObj(JSONObject obj) {
        this.obj = obj;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public boolean isCONN() {
        return CONN;
    }

    public void setCONN(boolean CONN) {
        this.CONN = CONN;
    }

    public String getServiceData() {
        return serviceData;
    }

    public void setServiceData(String serviceData) {
        this.serviceData = serviceData;
    }

    /**
     * The device's address, upper case with colons, as ResetActivity records it.
     */
    public String getMac() {
        return bluetoothdevice.getAddress();
    }

    public boolean isTempVisvityy() {
        return tempVisvityy;
    }

    public String getTemp() {
        return temp;
    }

    /**
     * Major as four hex digits (advertisement bytes 25 and 26), which the adapters parse base 16.
     */
    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    /**
     * Minor as four hex digits (advertisement bytes 27 and 28).
     */
    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }
}
