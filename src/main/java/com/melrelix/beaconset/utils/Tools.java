package com.melrelix.beaconset.utils;

import android.util.Base64;
import android.util.SparseArray;

import com.melrelix.beaconset.adRecord.AdRecord;
import com.melrelix.beaconset.adRecord.AdRecordUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hex, Base64 and advertisement helpers of the beacon library.
 */
public class Tools {

    private static final int AD_INCOMPLETE_16BIT_UUIDS = 0x02;
    private static final int AD_COMPLETE_16BIT_UUIDS = 0x03;
    private static final int AD_INCOMPLETE_128BIT_UUIDS = 0x06;
    private static final int AD_COMPLETE_128BIT_UUIDS = 0x07;
    private static final int AD_TX_POWER_LEVEL = 0x0A;
    private static final int AD_SERVICE_DATA_16BIT = 0x16;
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    /**
     * Decodes a raw advertisement into upper-case hex fields: "advData" (the whole record),
     * "serviceData" (16-bit service data, its UUID in air order first, e.g. "E1FF..."),
     * "manufacturerData" (company id first, e.g. "4C000215..." for an iBeacon), "txPowerLevel"
     * (one byte) and "serviceUUIDs" (a JSON array: 16-bit UUIDs as their value, e.g. "FEAA";
     * 128-bit UUIDs as their bytes in air order). Fields the advertisement lacks are left out.
     */
    public static JSONObject decodeAdvData(byte[] scanRecord) {
        JSONObject advData = new JSONObject();
        try {
            advData.put("advData", bytesToHexString(scanRecord));
            SparseArray<AdRecord> records = AdRecordUtil.parseScanRecordAsSparseArray(scanRecord);
            JSONArray serviceUuids = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                AdRecord record = records.valueAt(i);
                byte[] data = record.getData();
                switch (record.getType()) {
                    case AD_SERVICE_DATA_16BIT:
                        advData.put("serviceData", bytesToHexString(data));
                        break;
                    case AD_MANUFACTURER_DATA:
                        advData.put("manufacturerData", bytesToHexString(data));
                        break;
                    case AD_TX_POWER_LEVEL:
                        advData.put("txPowerLevel", bytesToHexString(data));
                        break;
                    case AD_INCOMPLETE_16BIT_UUIDS:
                    case AD_COMPLETE_16BIT_UUIDS:
                        for (int j = 0; j + 1 < data.length; j += 2) {
                            serviceUuids.put(String.format("%02X%02X", data[j + 1], data[j]));
                        }
                        break;
                    case AD_INCOMPLETE_128BIT_UUIDS:
                    case AD_COMPLETE_128BIT_UUIDS:
                        for (int j = 0; j + 15 < data.length; j += 16) {
                            byte[] uuid = new byte[16];
                            System.arraycopy(data, j, uuid, 0, 16);
                            serviceUuids.put(bytesToHexString(uuid));
                        }
                        break;
                    default:
                        break;
                }
            }
            if (serviceUuids.length() > 0) {
                advData.put("serviceUUIDs", serviceUuids);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return advData;
    }

    /**
     * Two upper-case hex digits a byte, no separator; "" for null or empty.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] hexStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    public static byte[] decodeBase64(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
