package com.melrelix.beaconset.adRecord;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * Splits a raw advertisement into its AD structures (length, type, data), keyed by AD type; a
 * repeated type keeps the last one. Parsing stops at a zero length or at a truncated structure.
 */
public class AdRecordUtil {

    public static SparseArray<AdRecord> parseScanRecordAsSparseArray(byte[] scanRecord) {
        SparseArray<AdRecord> records = new SparseArray<>();
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            records.put(type, new AdRecord(type, data));
            index += length + 1;
        }
        return records;
    }
}
