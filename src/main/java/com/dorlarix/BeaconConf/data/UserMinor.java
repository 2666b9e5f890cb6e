package com.dorlarix.BeaconConf.data;

import com.melrelix.beaconset.MinewBeacon;

import java.util.Comparator;

/**
 * Orders the beacon list by minor, ascending; a beacon without one goes last.
 */
public class UserMinor implements Comparator<MinewBeacon> {

    @Override
    public int compare(MinewBeacon b1, MinewBeacon b2) {
        return Long.compare(UserMajor.number(b1.getMinor()), UserMajor.number(b2.getMinor()));
    }
}
