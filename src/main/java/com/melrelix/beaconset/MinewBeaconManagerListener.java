package com.melrelix.beaconset;

import java.util.List;

/**
 * Callbacks of MinewBeaconManager's scan: beacons newly seen, beacons gone for more than 10 s,
 * beacons in range (every range interval), and Bluetooth switched on or off.
 */
public interface MinewBeaconManagerListener {
    void onAppearBeacons(List<MinewBeacon> minewBeacons);

    void onDisappearBeacons(List<MinewBeacon> minewBeacons);

    void onRangeBeacons(List<MinewBeacon> minewBeacons);

    void onUpdateBluetoothState(BluetoothState state);
}
