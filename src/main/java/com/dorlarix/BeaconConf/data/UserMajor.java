package com.dorlarix.BeaconConf.data;

import com.melrelix.beaconset.MinewBeacon;

import java.util.Comparator;

/**
 * Orders the beacon list by major, ascending. Majors are decimal strings; a beacon without one
 * (a sensor frame) goes last.
 */
public class UserMajor implements Comparator<MinewBeacon> {

    @Override
    public int compare(MinewBeacon b1, MinewBeacon b2) {
        return Long.compare(number(b1.getMajor()), number(b2.getMajor()));
    }

    static long number(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }
}
