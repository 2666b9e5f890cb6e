package com.melrelix.beaconset;

import android.text.TextUtils;
import android.util.Pair;

import com.melrelix.beaconset.utils.TxpowerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one connected beacon. ConnectService fills it while it reads the beacon; the
 * editors change it, and MinewBeaconConnection.writeSetting writes each field whose change flag
 * is raised. The setters raise a flag only once the reads are done (setConnected(true)), so the
 * values read at connection count as unchanged. It travels in an Intent, hence Serializable.
 */
public class MinewBeaconSetting implements Serializable {

    /**
     * Transmit power levels of beacons without a power table (nRF): dBm and coverage in metres;
     * the level written is the index.
     */
    private static final String[][] NRF_POWER_LEVELS = {
            {"-30", "2"}, {"-20", "7"}, {"-16", "10"}, {"-12", "15"},
            {"-8", "22"}, {"-4", "27"}, {"0", "50"}, {"4", "90"}};

    public String manufacture;
    public String SN;
    public String hardware;
    public String firmware;
    public String systemId;
    public String certData;
    public String model;
    public String software;

    public boolean uuidChange;
    public boolean majorChange;
    public boolean minorChange;
    public boolean calibratChange;
    public boolean txpowerChange;
    public boolean broadcasetintervalChange;
    public boolean deviceIdChange;
    public boolean nameChange;
    public boolean modeChange;
    public boolean passwordChange;

    private String macAddress;
    private int battery;
    private String uuid;
    private int major;
    private int minor;
    private int calibratedTxPower;
    private int txPower;
    private String txPowerHexList;
    private int broadcastInterval;
    private String deviceId;
    private String name;
    private int mode;
    private String password;
    private boolean powerOff;
    private boolean connected;

    public String getManufacture() {
        return manufacture;
    }

    public String getSN() {
        return SN;
    }

    public String getHardware() {
        return hardware;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getCertData() {
        return certData;
    }

    public String getModel() {
        return model;
    }

    public String getSoftware() {
        return software;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
        uuidChange |= connected;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
        majorChange |= connected;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
        minorChange |= connected;
    }

    public int getCalibratedTxPower() {
        return calibratedTxPower;
    }

    public void setCalibratedTxPower(int calibratedTxPower) {
        this.calibratedTxPower = calibratedTxPower;
        calibratChange |= connected;
    }

    /**
     * The index in the beacon's power table, or the level itself when it has none (nRF).
     */
    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
        txpowerChange |= connected;
    }

    public String getTxPowerHexList() {
        return txPowerHexList;
    }

    public void setTxPowerHexList(String txPowerHexList) {
        this.txPowerHexList = txPowerHexList;
    }

    /**
     * True when the beacon gave no power table, so the power is written as a level.
     */
    public boolean isNRF() {
        return TextUtils.isEmpty(txPowerHexList);
    }

    /**
     * The table entry (one byte as hex) of the chosen power.
     */
    public String getTxPowerHex() {
        return TxpowerUtil.hexToList(txPowerHexList).get(txPower).first;
    }

    /**
     * The powers the beacon offers, in level order: the dBm text and the coverage in metres (none
     * for a table entry).
     */
    public List<Pair<String, String>> getTxPowerList() {
        List<Pair<String, String>> powers = new ArrayList<>();
        if (isNRF()) {
            for (String[] level : NRF_POWER_LEVELS) {
                powers.add(new Pair<>(level[0], level[1]));
            }
        } else {
            for (Pair<String, String> entry : TxpowerUtil.hexToList(txPowerHexList)) {
                powers.add(new Pair<>(entry.second, ""));
            }
        }
        return powers;
    }

    public int getBroadcastInterval() {
        return broadcastInterval;
    }

    public void setBroadcastInterval(int broadcastInterval) {
        this.broadcastInterval = broadcastInterval;
        broadcasetintervalChange |= connected;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        deviceIdChange |= connected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        nameChange |= connected;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        modeChange |= connected;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        passwordChange |= connected;
    }

    public boolean isPowerOff() {
        return powerOff;
    }

    public void setPowerOff(boolean powerOff) {
        this.powerOff = powerOff;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
