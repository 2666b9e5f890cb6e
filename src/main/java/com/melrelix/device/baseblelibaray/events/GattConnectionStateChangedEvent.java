package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

/**
 * A connection state change: the connection, the status code and the new state
 * (BluetoothProfile.STATE_*).
 */
public class GattConnectionStateChangedEvent {

    private final BluetoothGatt gatt;
    private final int status;
    private final int newState;

    public GattConnectionStateChangedEvent(BluetoothGatt gatt, int status, int newState) {

        this.gatt = gatt;
        this.status = status;
        this.newState = newState;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }

    public int getmStatus() {
        return status;
    }

    public int getmNewState() {
        return newState;
    }
}
