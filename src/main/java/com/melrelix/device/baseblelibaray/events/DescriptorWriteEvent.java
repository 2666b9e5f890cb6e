/*
 * Holds the result of a descriptor write as the GATT connection, the descriptor and an int status,
 * all fixed at construction. Only the connection getter uses the m prefix; getDescriptor and
 * getStatus do not.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public class DescriptorWriteEvent {

    private final BluetoothGatt gatt;
    private final BluetoothGattDescriptor descriptor;
    private final int status;

    public DescriptorWriteEvent(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        this.gatt = gatt;
        this.descriptor = descriptor;
        this.status = status;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return descriptor;
    }

    public int getStatus() {
        return status;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }


}
