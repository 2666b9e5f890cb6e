/*
 * Holds one advertisement's AD records and lists them in ascending AD type, SparseArray's key
 * order.
 */
package com.melrelix.beaconset.adRecord;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The AD structures of one advertisement, in AD type order.
 */
public class AdRecordStore {
    private final SparseArray<AdRecord> records;

    public AdRecordStore(SparseArray<AdRecord> records) {
        this.records = records;
    }

    public Collection<AdRecord> getRecordsAsCollection() {
        // Each call builds a new list, so adding to it leaves the store unchanged.
        List<AdRecord> list = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            list.add(records.valueAt(i));
        }
        return list;
    }
}
