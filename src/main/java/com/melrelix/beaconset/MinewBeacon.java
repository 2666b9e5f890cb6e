package com.melrelix.beaconset;

/**
 * One scanned beacon, as MinewBeaconManager parses it from its advertisements. MAC is
 * BluetoothDevice's form (upper case with colons); major, minor and device id are decimal text;
 * service data is upper-case hex starting with its 16-bit UUID in air order (e.g. "E1FF...").
 */
public class MinewBeacon {
    /**
     * Signal strength at 1 m used for the distance estimate, the same reference as the auto
     * configuration list's.
     */
    private static final int MEASURED_POWER = -55;

    private String macAddress;
    private String name;
    private int rssi;
    private long addTime;
    private boolean inRange;
    private String serviceData;
    private boolean connectable;
    private int battery;
    private int batteryVoltage;
    private String uuid;
    private String major;
    private String minor;
    private String deviceId;
    private String txpower;
    private String deviceType;
    private boolean select;
    private int configState;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public boolean isInRange() {
        return inRange;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    public String getServiceData() {
        return serviceData;
    }

    public void setServiceData(String serviceData) {
        this.serviceData = serviceData;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTxpower(String txpower) {
        this.txpower = txpower;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * Batch configuration result: 0 none, 1 success, 2 fail.
     */
    public int getConfigState() {
        return configState;
    }

    /**
     * Distance in metres estimated from the RSSI, rounded to two decimals; -1 when there is no
     * RSSI.
     */
    public double getDistance() {
        if (rssi == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / MEASURED_POWER;
        double distance = ratio < 1.0 ? Math.pow(ratio, 10) : Math.pow(ratio, 7.7095) * 0.89976 + 0.111;
        return Math.round(distance * 100) / 100.0;
    }
}
