/*
 * Holds the GATT connection and int status of a service discovery, both final and fixed at
 * construction. toString prints the status and then the connection's own toString text.
 */
package com.melrelix.device.baseblelibaray.events;

import android.bluetooth.BluetoothGatt;

public class ServiceDiscoveredEvent {
    private final int status;
    private final BluetoothGatt gatt;

    public ServiceDiscoveredEvent(BluetoothGatt gatt, int status) {

        this.gatt = gatt;
        this.status = status;
    }

    public BluetoothGatt getmGatt() {
        return gatt;
    }

    public int getmStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ServiceDiscoveredEvent{" +
                "mStatus=" + status +
                ", mGatt=" + gatt +
                '}';
    }
}
