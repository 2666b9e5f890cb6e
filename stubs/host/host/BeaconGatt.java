/*
 * Stand-in for the beacon end of a GATT link: a shadow of BluetoothGatt (registered for every
 * Robolectric run in src/test/resources/robolectric.properties) that hands the app's connection,
 * service discovery, reads and writes to the beacon of host.Beacons the link reaches. Answers
 * arrive later on the main looper, as Android's do on its binder thread, so a test moves the clock
 * (ShadowLooper.idleFor) to get them.
 */
package host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class BeaconGatt extends ShadowBluetoothGatt {
    /** Status of a link the beacon ends (0x13: the remote side terminated it). */
    public static final int REMOTE_TERMINATED = 0x13;

    @RealObject
    private BluetoothGatt gatt;
    private Beacons.Beacon beacon;
    private boolean up;
    boolean unlocked;

    BluetoothGatt gatt() {
        return gatt;
    }

    /** Set by BluetoothDevice.connectGatt: the link is being opened. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (Beacons.current != null) Beacons.current.connect(this);
    }

    void open(Beacons.Beacon b) {
        beacon = b;
        up = true;
        post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED), 0);
    }

    /** The beacon ends the link (restart, power off). */
    void drop() {
        post(() -> {
            up = false;
            getGattCallback().onConnectionStateChange(gatt, REMOTE_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
        }, 100);
    }

    boolean up() {
        return up && !isClosed();
    }

    private void post(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (up()) r.run();
        }, delay);
    }

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected boolean discoverServices() {
        post(super::discoverServices, 0);
        return up();
    }

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        post(() -> getGattCallback().onCharacteristicRead(gatt, ch, beacon.read(this, ch)), 0);
        return up();
    }

    @Override
    @Implementation(minSdk = Build.VERSION_CODES.O)
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        byte[] value = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
        post(() -> getGattCallback().onCharacteristicWrite(gatt, ch, beacon.write(this, ch, value)), 0);
        return up();
    }
}
