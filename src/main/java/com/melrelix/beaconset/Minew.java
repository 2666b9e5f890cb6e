package com.melrelix.beaconset;

/**
 * Beacon types told apart by the length of their service data (see MinewBeaconManager).
 */
public class Minew {
    public static final String DEVICE_TYPE_V5 = "V5";
    public static final String DEVICE_TYPE_V3 = "V3";
    public static final String DEVICE_TYPE_NONE = "NONE";
}
