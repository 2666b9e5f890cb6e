package com.melrelix.beaconset.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Builds the Base64 text of the values MinewBeaconConnection writes, from ASCII text, hex, or
 * decimal numbers formatted as fixed-width hex.
 */
public class Base64Tool {

    public static String ASCIIToBase64(String ascii) {
        return Base64.encodeToString(ascii.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    /**
     * The bytes of the hex text in Base64; dashes (as in a UUID) are dropped.
     */
    public static String HexToBase64(String hex) {
        return Base64.encodeToString(Tools.hexStringToByte(hex.replace("-", "")), Base64.NO_WRAP);
    }

    /**
     * A decimal number as 4 hex digits (2 bytes): "10001" gives "2711".
     */
    public static String toHex(String decimal) {
        return toHextoUpperCase(decimal, 4);
    }

    /**
     * A decimal number as upper-case hex of the given number of digits: ("10", 2) gives "0A".
     */
    public static String toHextoUpperCase(String decimal, int digits) {
        return String.format("%0" + digits + "X", Long.parseLong(decimal));
    }

    /**
     * A decimal number as 8 hex digits (4 bytes): "43981" gives "0000ABCD".
     */
    public static String toHex4ForLong(String decimal) {
        return toHextoUpperCase(decimal, 8);
    }
}
