/*
 * Holds the result of a descriptor read as the GATT connection, the descriptor and an int status,
 * all final and fixed at construction. The getters return them as passed, with no checks.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorReadEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;
    private final int status;

    public DescriptorReadEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        this.gatt = gatt;
        this.descriptor = descriptor;
        this.status = status;
    }

    public BluetoothGattDescriptor getmDescriptor() {
        return descriptor;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }


    public int getmStatus() {
        return status;
    }
}
