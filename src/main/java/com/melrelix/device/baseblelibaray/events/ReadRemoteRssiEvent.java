/*
 * Holds a remote RSSI reading together with its GATT connection and int status, all final and
 * returned unchanged by the getters.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class ReadRemoteRssiEvent {

    private final BluetoothGatt gatt;
    private final int status;
    private final int rssi;

    /**
     * The constructor takes rssi before status, the reverse of the field order, so callers must
     * pass them in this order.
     */
    public ReadRemoteRssiEvent(BluetoothGatt gatt, int rssi, int status) {

        this.gatt = gatt;
        this.rssi = rssi;
        this.status = status;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }

    public int getmRssi() {
        return rssi;
    }

    public int getmStatus() {
        return status;
    }


}
