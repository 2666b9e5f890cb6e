/*
 * Splits a hex string into byte pairs of raw hex text and signed decimal text, and finds a pair's
 * index by that hex key.
 */
package com.melrelix.beaconset.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TxpowerUtil {

    //解析10进制转成负数，传递进来的必定是个hex
    public static List<Pair<String, String>> hexToList(String hex) {
        List<Pair<String, String>> txPowers = new ArrayList<>();
        int length = hex.length();
        for (int i = 0; i < length; i += 2) {
            String hexByte = hex.substring(i, i + 2);
            int power = Integer.parseInt(hexByte, 16);
            // Reads the byte as two's complement: "F4" is 244 with bit 0x80 set, so -(256-244)
            // gives -12, while "04" stays 4.
            if ((power & 0x80) != 0) {
                power = -(256 - power);
            }
            txPowers.add(new Pair<>(hexByte, String.valueOf(power)));
        }
        return txPowers;
    }

    //根据key确定其在list中的位置，找不到时返回0
    public static int findPositionByKey(List<Pair<String, String>> list, String key) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).first.equals(key) ) {
                return i;
            }
        }
        // No match and an empty list both give 0, the same result as a match at index 0.
        return 0;
    }
}
