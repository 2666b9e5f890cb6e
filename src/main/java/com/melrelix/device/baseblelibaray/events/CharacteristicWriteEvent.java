package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Result of a characteristic write: the connection, the characteristic and the status code passed
 * in with it.
 */
public class CharacteristicWriteEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int status;

    public CharacteristicWriteEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        this.gatt = gatt;
        this.characteristic = characteristic;
        this.status = status;
    }

    public BluetoothGattCharacteristic getmCharacteristic() {
        return characteristic;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }

    public int getmStatus() {
        return status;
    }
}
