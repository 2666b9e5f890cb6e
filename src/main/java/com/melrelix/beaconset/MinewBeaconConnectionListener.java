/*
 * Callbacks a connection uses to report state changes and settings-write outcomes.
 */
package com.melrelix.beaconset;

public interface MinewBeaconConnectionListener {
    void onChangeState(MinewBeaconConnection beacon, ConnectionState connectionState);
    void onWriteSettings(MinewBeaconConnection beacon, boolean isSuccess,boolean isUserPwdError);
}
