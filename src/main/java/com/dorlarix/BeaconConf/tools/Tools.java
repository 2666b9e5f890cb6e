package com.dorlarix.BeaconConf.tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hex, UUID and advertisement helpers of the app's screens.
 */
public class Tools {

    public static byte[] hexStringToByte(String hex) {
        return com.melrelix.beaconset.utils.Tools.hexStringToByte(hex);
    }

    /**
     * The two bytes at offset as a signed big-endian 16-bit value: FF FE gives -2.
     */
    public static int byteArrayToInt(byte[] value, int offset) {
        return (short) (((value[offset] & 0xff) << 8) | (value[offset + 1] & 0xff));
    }

    /**
     * True for a UUID written as 32 hex digits without dashes.
     */
    public static boolean checkUuid(String uuid) {
        return uuid.matches("[0-9a-fA-F]{32}");
    }

    public static JSONObject decodeAdvData(byte[] scanRecord) {
        return com.melrelix.beaconset.utils.Tools.decodeAdvData(scanRecord);
    }

    public static void addProperty(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
