/*
 * Holds the result of a characteristic read: the GATT connection, the characteristic and the int
 * status, all final and set only by the constructor. Its getters carry an m prefix and return the
 * stored values as given.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicReadEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final int status;

    public CharacteristicReadEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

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
