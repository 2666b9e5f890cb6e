package com.melrelix.beaconset;

/**
 * Result of MinewBeaconConnection.writePowerOffByAuth: the beacon's answer read back after the
 * power-off write.
 */
public interface MinewBeaconWriteListener {
    void onPowerOff(boolean success);
}
