package com.melrelix.beaconset;

/**
 * State of a beacon connection, as held in MinewBeaconConnection.state and passed to
 * MinewBeaconConnectionListener.onChangeState.
 */
public enum ConnectionState {
    BeaconStatus_Connecting,
    BeaconStatus_Connected,
    BeaconStatus_Disconnect,
    BeaconStatus_ConnectFailed
}
