/*
 * Checks MinewBeaconManager's scanning: how each kind of advertisement becomes MinewBeacon fields,
 * and which listener callbacks follow for range, disappearance and Bluetooth state.
 * host.advertise(ms) runs advertising while the manager scans, and the scanned beacons are keyed
 * by MAC for lookup. The second test also covers a repeated startScan and a receiver registered,
 * unregistered and registered again.
 */
package com.melrelix.beaconset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostRule;

@RunWith(RobolectricTestRunner.class)
public class MinewBeaconManagerTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void scanParsesEachKindOfAdvertisementAndSkipsEddystone() {
        MinewBeaconManager manager = MinewBeaconManager.getInstance(RuntimeEnvironment.getApplication());
        manager.startScan();
        host.advertise(1000);
        Map<String, MinewBeacon> seen = new HashMap<>();
        for (MinewBeacon b : manager.getScannedBeacons()) seen.put(b.getMacAddress(), b);
        // Seven beacons are kept and the one at C1:00:00:00:00:07 is absent, the Eddystone one
        // skipped by the parser.
        assertEquals(7, seen.size());
        assertNull(seen.get("C1:00:00:00:00:07"));

        MinewBeacon a5 = seen.get("C1:00:00:00:00:01"); // iBeacon + A5FD (V5)
        assertEquals("Beacon A5", a5.getName());
        // The scanned UUID is formatted with dashes, while the setting read over a connection
        // holds it without them.
        assertEquals("0F3E1D2C-4B5A-4968-8776-A5B4C3D2E1F0", a5.getUuid());
        assertEquals("100", a5.getMajor());
        assertEquals("7", a5.getMinor());
        assertEquals(100, a5.getBattery());
        assertEquals(-55, a5.getRssi());
        assertEquals(Minew.DEVICE_TYPE_V5, a5.getDeviceType());
        assertTrue(a5.isConnectable());

        MinewBeacon v3 = seen.get("C1:00:00:00:00:02"); // iBeacon + short 81AB (V3)
        assertEquals("10001", v3.getMajor());
        assertEquals(80, v3.getBattery());
        assertEquals(Minew.DEVICE_TYPE_V3, v3.getDeviceType());

        MinewBeacon f2 = seen.get("C1:00:00:00:00:04"); // F2FF battery voltage, 128-bit UUID
        // The 128-bit UUID from this frame is kept without dashes.
        assertEquals("5D2F7A103C4B4E6F8A9B0C1D2E3F4A5B", f2.getUuid());
        // Battery voltage is in millivolts, and the same frame also gives a percentage of 71.
        assertEquals(2950, f2.getBatteryVoltage());
        assertEquals(71, f2.getBattery());
        assertEquals("101", f2.getMajor());
        assertEquals("9", f2.getMinor());
        assertFalse(f2.isConnectable());

        MinewBeacon sensor = seen.get("C1:00:00:00:00:05"); // E1FF A1: the next round brings the next frame
        assertEquals("Sensor 01", sensor.getName());
        assertEquals("E1FFA10164178019C0C10000000005", sensor.getServiceData());
        // The same MinewBeacon object takes the next frame's service data, so the reference held
        // from the first round sees the update.
        host.advertise(1000);
        assertEquals("E1FFA10164184020C0C10000000005", sensor.getServiceData());
        assertTrue(seen.get("C1:00:00:00:00:06").getServiceData().startsWith("E1FFA100"));
    }

    @Test
    public void aSecondStartKeepsOneLoopAGoneBeaconIsReportedOnceAndAReceiverRegisteredAgainHears() {
        MinewBeaconManager manager = MinewBeaconManager.getInstance(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        manager.setMinewbeaconManagerListener(new MinewBeaconManagerListener() {
            public void onAppearBeacons(List<MinewBeacon> beacons) {
            }

            public void onDisappearBeacons(List<MinewBeacon> beacons) {
                heard.add("gone " + beacons.size());
            }

            public void onRangeBeacons(List<MinewBeacon> beacons) {
                heard.add("range " + beacons.size());
            }

            public void onUpdateBluetoothState(BluetoothState state) {
                heard.add(state.name());
            }
        });
        manager.startScan();
        // The second start must not add another loop: one advertising period brings exactly one
        // range report of 7.
        manager.startScan();
        host.advertise(500);
        assertEquals("[range 7]", heard.toString());
        // Pushing every add time back 11 s makes all beacons stale, and the next 3000 ms of looper
        // time must report them gone in one callback, exactly once.
        for (MinewBeacon b : manager.getScannedBeacons()) b.setAddTime(b.getAddTime() - 11000); // last heard 11 s ago
        HostRule.idle(3000);
        assertEquals(1, Collections.frequency(heard, "gone 7"));

        manager.registerBleChangeBroadcast();
        manager.unRegisterBleChangeBroadcast();
        // Register, unregister, register: the last registration must be live, or the broadcast
        // below would go unheard.
        manager.registerBleChangeBroadcast();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        HostRule.idle(0);
        // STATE_OFF reaches the listener as BluetoothStatePowerOff.
        assertEquals("BluetoothStatePowerOff", heard.get(heard.size() - 1));
    }
}
