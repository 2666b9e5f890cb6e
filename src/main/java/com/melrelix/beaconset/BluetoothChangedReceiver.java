/*
 * Turns the system's Bluetooth state broadcast into the manager listener's BluetoothState
 * callback, passing on only the final on and off states.
 */
package com.melrelix.beaconset;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MinewBeaconManager.registerBleChangeBroadcast for ACTION_STATE_CHANGED; passes
 * Bluetooth switched on or off to the manager's listener.
 */
public class BluetoothChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        BluetoothState state;
        // A missing extra reads as ERROR, which ends in the default return.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_ON:
                state = BluetoothState.BluetoothStatePowerOn;
                break;
            case BluetoothAdapter.STATE_OFF:
                state = BluetoothState.BluetoothStatePowerOff;
                break;
            // Turning-on and turning-off states are dropped, so the listener hears only settled
            // states.
            default:
                return;
        }
        // The manager is looked up on each broadcast; with no listener set, the state is
        // discarded.
        MinewBeaconManagerListener listener = MinewBeaconManager.getInstance(context).getMinewBeaconManagerListener();
        if (listener != null) {
            listener.onUpdateBluetoothState(state);
        }
    }
}
