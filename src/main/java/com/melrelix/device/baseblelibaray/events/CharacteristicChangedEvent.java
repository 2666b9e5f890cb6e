/*
 * Holds a GATT connection and the characteristic reported as changed, set once in the constructor
 * into final fields and handed back unchanged by the getters. Unlike the read and write events, it
 * carries no status.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicChangedEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;

    /**
     * Neither argument is checked, so a null passed here comes back from its getter as null.
     */
    public CharacteristicChangedEvent(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public String toString() {
        return "CharacteristicWriteEvent{" +
                "mGatt=" + gatt +
                ", mCharacteristic=" + characteristic +
                '}';
    }
}
