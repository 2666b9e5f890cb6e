package com.melrelix.beaconset.adRecord;

/**
 * One AD structure of an advertisement: its AD type and its data.
 */
public class AdRecord {
    private final int type;
    private final byte[] data;

    public AdRecord(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
