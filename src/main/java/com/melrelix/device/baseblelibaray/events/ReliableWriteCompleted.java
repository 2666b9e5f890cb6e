/*
 * Holds the GATT connection and int status reported when a reliable write completes. Both are
 * final, set in the constructor and returned unchanged.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class ReliableWriteCompleted {


    private final BluetoothGatt gatt;
    private final int status;


    public ReliableWriteCompleted(BluetoothGatt gatt, int status) {
        this.gatt = gatt;
        this.status = status;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }

    public int getmStatus() {
        return status;
    }
}
