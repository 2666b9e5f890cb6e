package com.melrelix.beaconset;

/**
 * Bluetooth state as the manager reports it: no BLE on the device, radio on, or radio off.
 */
public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOn,
    BluetoothStatePowerOff
}
