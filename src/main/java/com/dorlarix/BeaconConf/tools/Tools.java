/*
 * Static helpers forwarding to the beacon library's Tools and DeviceAdapter, plus a UUID format
 * check and a JSON put that swallows its checked exception.
 */
package com.dorlarix.BeaconConf.tools;

import com.dorlarix.BeaconConf.adapter.DeviceAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hex, UUID and advertisement helpers of the app's screens.
 */
public class Tools {

    public static byte[] hexStringToByte(String hex) {
        return com.melrelix.beaconset.utils.Tools.hexStringToByte(hex);
    }

    public static int byteArrayToInt(byte[] value, int offset) {
        return DeviceAdapter.byteArrayToInt(value, offset);
    }

    /**
     * True for a UUID written as 32 hex digits without dashes.
     */
    public static boolean checkUuid(String uuid) {
        // matches needs the whole string to fit, so dashed UUIDs fail; null throws.
        return uuid.matches("[0-9a-fA-F]{32}");
    }

    public static JSONObject decodeAdvData(byte[] scanRecord) {
        return com.melrelix.beaconset.utils.Tools.decodeAdvData(scanRecord);
    }

    public static void addProperty(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // A rejected value, such as a NaN Double, is only printed; the key is not added.
            e.printStackTrace();
        }
    }
}
