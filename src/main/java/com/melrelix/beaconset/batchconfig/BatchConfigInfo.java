/*
 * A process-wide singleton carries the batch settings from the screens that pick them to the code
 * that writes them to each beacon. Its fields start at Java defaults, so every change type begins
 * at 0, every input flag false and every text null. No method here clears it, so one batch's
 * choices stay for the next until overwritten.
 */
package com.melrelix.beaconset.batchconfig;

/**
 * The settings chosen on the batch configuration screens, shared with
 * MinewBeaconConnection.writeBatchSetting. A change type of 0 means not set, 1 unchanged (the same
 * value for every beacon), 2 increasing; the "orgin" values are what the editors show again.
 */
public class BatchConfigInfo {
    /**
     * Created on the first getInstance and kept for the life of the process.
     */
    private static BatchConfigInfo instance;

    /**
     * Change types are stored as given; nothing here checks they are 0, 1 or 2.
     */
    private int uuidChange;
    private String uuid;
    private String orginUuid;
    private int majorChange;
    private int major;
    private int orginMajor;
    private int minorChange;
    private int minor;
    private int orginMinor;
    /**
     * Each boolean input flag sits beside the value it goes with; the getters return the value
     * whatever the flag holds.
     */
    private boolean inputCalibratedTxPower;
    private int calibratedTxPower;
    private boolean inputBroadcastInterval;
    private int broadcastInterval;
    private boolean inputTxPower;
    private int txPower;
    private boolean inputDeviceName;
    private String deviceName;
    private boolean inputRestartPws;
    private String restartPws;

    /**
     * synchronized makes two threads calling first at once share one instance; every later call
     * returns that same object.
     */
    public static synchronized BatchConfigInfo getInstance() {
        if (instance == null) {
            instance = new BatchConfigInfo();
        }
        return instance;
    }

    public int getUuidChange() {
        return uuidChange;
    }

    public void setUuidChange(int uuidChange) {
        this.uuidChange = uuidChange;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getOrginUuid() {
        return orginUuid;
    }

    public void setOrginUuid(String orginUuid) {
        this.orginUuid = orginUuid;
    }

    public int getMajorChange() {
        return majorChange;
    }

    public void setMajorChange(int majorChange) {
        this.majorChange = majorChange;
    }

    public int getMajor() {
        return major;
    }

    /**
     * Numbers are stored as given, with no range check.
     */
    public void setMajor(int major) {
        this.major = major;
    }

    public int getOrginMajor() {
        return orginMajor;
    }

    public void setOrginMajor(int orginMajor) {
        this.orginMajor = orginMajor;
    }

    public int getMinorChange() {
        return minorChange;
    }

    public void setMinorChange(int minorChange) {
        this.minorChange = minorChange;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getOrginMinor() {
        return orginMinor;
    }

    public void setOrginMinor(int orginMinor) {
        this.orginMinor = orginMinor;
    }

    public boolean isInputCalibratedTxPower() {
        return inputCalibratedTxPower;
    }

    public void setInputCalibratedTxPower(boolean inputCalibratedTxPower) {
        this.inputCalibratedTxPower = inputCalibratedTxPower;
    }

    public int getCalibratedTxPower() {
        return calibratedTxPower;
    }

    public void setCalibratedTxPower(int calibratedTxPower) {
        this.calibratedTxPower = calibratedTxPower;
    }

    public boolean isInputBroadcastInterval() {
        return inputBroadcastInterval;
    }

    public int getBroadcastInterval() {
        return broadcastInterval;
    }

    public boolean isInputTxPower() {
        return inputTxPower;
    }

    public void setInputTxPower(boolean inputTxPower) {
        this.inputTxPower = inputTxPower;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * txPower is stored as given; it is not checked against any beacon's power table.
     */
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public boolean isInputDeviceName() {
        return inputDeviceName;
    }

    public void setInputDeviceName(boolean inputDeviceName) {
        this.inputDeviceName = inputDeviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The name is stored as given; null or any length passes.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isInputRestartPws() {
        return inputRestartPws;
    }

    public void setInputRestartPws(boolean inputRestartPws) {
        this.inputRestartPws = inputRestartPws;
    }

    public String getRestartPws() {
        return restartPws;
    }

    /**
     * restartPws is stored as given, with no length or character check.
     */
    public void setRestartPws(String restartPws) {
        this.restartPws = restartPws;
    }
}
