package com.dorlarix.BeaconConf.data;

import com.melrelix.beaconset.MinewBeacon;

import java.util.Comparator;

/**
 * Orders the beacon list by signal: the strongest RSSI first.
 */
public class UserRssi implements Comparator<MinewBeacon> {

    @Override
    public int compare(MinewBeacon b1, MinewBeacon b2) {
        return Integer.compare(b2.getRssi(), b1.getRssi());
    }
}
