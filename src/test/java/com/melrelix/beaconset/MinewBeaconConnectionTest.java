/*
 * Exercises MinewBeaconConnection against scanned beacons: reading every setting on connect,
 * saving changed fields with a right or wrong password, failing when nothing changed or the beacon
 * stays silent, and the BaseBleManager request queue underneath. Each connection is made from a
 * fresh 1 s scan and gets a listener that logs state names and write results into events. It then
 * has 3000 ms of looper time to connect. Beacon-side effects are read through host.beacon(mac):
 * its ordered write log, a characteristic's last value or text, and whether it is still connected.
 */
package com.melrelix.beaconset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.melrelix.beaconset.enums.ConnectStyle;
import com.melrelix.beaconset.utils.Constants;
import com.melrelix.device.baseblelibaray.BaseBleManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.Beacons;
import host.HostRule;

@RunWith(RobolectricTestRunner.class)
public class MinewBeaconConnectionTest {
    @Rule
    public HostRule host = new HostRule();
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Returns the scanned beacon with this MAC, or null if none was seen during the 1000 ms of
     * advertising.
     */
    private MinewBeacon scan(String mac) {
        MinewBeaconManager manager = MinewBeaconManager.getInstance(app);
        manager.startScan();
        host.advertise(1000);
        manager.stopScan();
        for (MinewBeacon b : manager.getScannedBeacons()) if (b.getMacAddress().equals(mac)) return b;
        return null;
    }

    private MinewBeaconConnection connect(String mac, ConnectStyle style) {
        MinewBeaconManager.getInstance(app).startService();
        MinewBeaconConnection c = new MinewBeaconConnection(app, scan(mac));
        c.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            public void onChangeState(MinewBeaconConnection conn, ConnectionState state) {
                events.add(state.name());
            }

            public void onWriteSettings(MinewBeaconConnection conn, boolean success, boolean flag) {
                events.add("write " + success + " " + flag);
            }
        });
        c.connect(style);
        HostRule.idle(3000);
        return c;
    }

    @Test
    public void connectReadsEverySettingAndASaveWithThePasswordIsApplied() {
        MinewBeaconConnection c = connect("C1:00:00:00:00:01", ConnectStyle.connect_single);
        // The setting is filled in during connect, so it can be read as soon as connect() returns.
        MinewBeaconSetting s = c.setting;
        assertEquals("[BeaconStatus_Connected]", events.toString());
        assertEquals("C1:00:00:00:00:01", s.getMacAddress());
        assertEquals(100, s.getBattery());
        assertEquals("0F3E1D2C4B5A49688776A5B4C3D2E1F0", s.getUuid());
        assertEquals(100, s.getMajor());
        assertEquals(7, s.getMinor());
        assertEquals(-59, s.getCalibratedTxPower());
        assertEquals(6, s.getTxPower());
        assertTrue(s.isNRF());
        assertEquals(5, s.getBroadcastInterval());
        assertEquals("10815", s.getDeviceId());
        assertEquals("Beacon A5", s.getName());
        assertEquals(0, s.getMode());
        assertEquals("Test Maker TB-1 SN000001 HW 1.0 1.0.07 SW 1.0 0102030405060708 FE00", s.getManufacture() + " " + s.getModel()
                + " " + s.getSN() + " " + s.getHardware() + " " + s.getFirmware() + " " + s.getSoftware() + " " + s.getSystemId() + " " + s.getCertData());
        assertTrue(s.isPowerOff());
        // Reading on connect leaves every change flag false, so a save writes only what the test
        // changes afterwards.
        assertFalse(s.majorChange || s.nameChange || s.uuidChange || s.txpowerChange || s.modeChange);

        s.setMajor(200);
        s.setName("New Name");
        s.setTxPower(3);
        s.setDeviceId("43981");
        c.writeSetting("12345678");
        HostRule.idle(8000);
        // A save with the right password reports success true and flag true.
        assertEquals("[BeaconStatus_Connected, write true true]", events.toString());
        Beacons.Beacon beacon = host.beacon("C1:00:00:00:00:01");
        assertEquals("03", beacon.written("fff5")); // nRF: the level
        // Device id "43981" is decimal for 0xABCD, written here as four bytes 0000ABCD.
        assertEquals("0000ABCD", beacon.written("fff8"));
        // Major 200 is 0x00C8.
        assertEquals("00C8", beacon.value("fff2"));
        assertEquals("New Name", beacon.text("fff9"));
        assertFalse(beacon.connected());
        // A fresh scan shows the new major and name, so the beacon advertises what was saved.
        MinewBeacon seen = scan("C1:00:00:00:00:01");
        assertEquals("200", seen.getMajor());
        assertEquals("New Name", seen.getName());
    }

    @Test
    public void eachFieldIsWrittenAsItsBytesAndAWrongPasswordLeavesTheBeaconAsItWas() {
        Beacons.Beacon beacon = host.beacon("C1:00:00:00:00:02");
        beacon.values.remove("2a19"); // no battery service: the setting knows its MAC anyway
        MinewBeaconSetting s = connect("C1:00:00:00:00:02", ConnectStyle.connect_single).setting;
        assertEquals("C1:00:00:00:00:02", s.getMacAddress());
        assertEquals("D8ECF0F4F8FC0004", s.getTxPowerHexList());
        assertEquals(3, s.getTxPower());
        assertEquals("8000", s.getDeviceId());
        s.setUuid("00112233445566778899AABBCCDDEEFF");
        s.setMinor(65535);
        s.setCalibratedTxPower(-70);
        s.setTxPower(0);
        s.setBroadcastInterval(10);
        s.setDeviceId("43981");
        s.setPassword("87654321");
        s.setMode(1);
        // The connection is looked up in the static map keyed by MAC.
        MinewBeaconConnection c = MinewBeaconConnection.minewBeaconConnections.get("C1:00:00:00:00:02");
        c.writeSetting("wrongpwd");
        HostRule.idle(8000);
        assertEquals("[BeaconStatus_Connected, write false true]", events.toString());
        // subList(1, 10) skips the unlock write. Minor 65535 is FFFF, -70 is BA, and tx power 0 is
        // written as the table's entry at index 0, D8, where the nRF beacon above gets the level
        // itself. Device id 43981 takes six bytes here, 00000000ABCD. Mode 1 is fffe=01, the new
        // password goes to fff6, and the wrong password goes last as ASCII.
        assertEquals("[fff1=00112233445566778899AABBCCDDEEFF, fff3=FFFF, fff4=BA, fff5=D8, fff7=0A, fff8=00000000ABCD, "
                + "fffe=01, fff6=3837363534333231, ffff=77726F6E67707764]", beacon.writes.subList(1, 10).toString());
        // After a wrong password the beacon stays connected and keeps its old minor, 0002.
        assertTrue(beacon.connected());
        assertEquals("0002", beacon.value("fff3"));

        c.writeSetting("12345678");
        HostRule.idle(8000);
        // Index 2 because the failed save took index 1; the same connection can save again.
        assertEquals("write true true", events.get(2));
        assertEquals("FFD808D8ECF0F4F8FC0004", beacon.value("fff5"));
        assertEquals("87654321", beacon.text("fff6"));
    }

    @Test
    public void aSaveWithNothingChangedOrASilentBeaconFails() {
        // With nothing changed, false false is reported at once, before any idle.
        connect("C1:00:00:00:00:01", ConnectStyle.connect_single).writeSetting("12345678");
        assertEquals("[BeaconStatus_Connected, write false false]", events.toString());
        HostRule.idle(100);
        assertFalse(host.beacon("C1:00:00:00:00:01").connected());

        events.clear();
        // A beacon that never answers sends no event within the 3000 ms connect wait, and
        // BeaconStatus_Disconnect arrives within a further 4100 ms.
        connect("C1:00:00:00:00:08", ConnectStyle.connect_single);
        assertTrue(events.isEmpty());
        HostRule.idle(4100);
        assertEquals("[BeaconStatus_Disconnect]", events.toString());

        events.clear();
        connect("C1:00:00:00:00:08", ConnectStyle.connect_single);
        BluetoothGatt gatt = BaseBleManager.bluetoothGatts.get("C1:00:00:00:00:08");
        // A failed service discovery, injected through the GATT callback, ends the same way after
        // 4100 ms.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        HostRule.idle(4100);
        assertEquals("[BeaconStatus_Disconnect]", events.toString());
    }

    /** The library's request queue: each write its own value; refused, stale and closed requests don't stop it. */
    @Test
    public void theQueueKeepsEachWritesValueAndGoesPastRefusedLateAndDroppedRequests() {
        String mac = "C1:00:00:00:00:01", other = "C1:00:00:00:00:02";
        connect(mac, ConnectStyle.connect_single);
        BaseBleManager ble = BaseBleManager.getInstance();
        BluetoothGatt gatt = BaseBleManager.bluetoothGatts.get(mac);
        Beacons.Beacon beacon = host.beacon(mac);
        beacon.writes.clear();
        ReflectionHelpers.setField(Shadow.extract(gatt), "up", false); // the stack refuses a read and a write
        ble.readCharacteristic(mac, Constants.fff0, Constants.MAJOR_CHARACTERISTIC_UUID);
        ble.writeCharacteristic(mac, Constants.fff0, Constants.MAJOR_CHARACTERISTIC_UUID, new byte[]{0, 9});
        HostRule.idle(0);
        ReflectionHelpers.setField(Shadow.extract(gatt), "up", true);
        // Three writes to one characteristic are queued before any runs, and the log shows 0001,
        // 0002 and 0003. So each request carries its own bytes, and the two refused requests left
        // nothing stuck at the head of the queue.
        for (byte v = 1; v <= 3; v++) ble.writeCharacteristic(mac, Constants.fff0, Constants.MINOR_CHARACTERISTIC_UUID, new byte[]{0, v});
        HostRule.idle(0);
        assertEquals("[fff3=0001, fff3=0002, fff3=0003]", beacon.writes.toString());

        ble.writeCharacteristic(mac, Constants.fff0, Constants.MINOR_CHARACTERISTIC_UUID, new byte[]{0, 4});
        ble.connectToDevice(app, other); // clears the queue while that write is in flight; its answer comes late
        HostRule.idle(0);
        // Writes 5 and 6 for mac and write 7 for other are queued, then mac is disconnected; only
        // other's write reaches a beacon, and the late answer to write 4 does not stop the queue.
        ble.writeCharacteristic(mac, Constants.fff0, Constants.MINOR_CHARACTERISTIC_UUID, new byte[]{0, 5});
        ble.writeCharacteristic(mac, Constants.fff0, Constants.MINOR_CHARACTERISTIC_UUID, new byte[]{0, 6});
        BluetoothGattCharacteristic minor = new BluetoothGattCharacteristic(Constants.MINOR_CHARACTERISTIC_UUID, 0, 0);
        minor.setValue(new byte[]{0, 7});
        // add queues a request directly with a characteristic object that already holds its value.
        ble.add(BaseBleManager.RequestType.WRITE_CHARACTERISTIC, minor, other);
        ble.disconnectDevice(mac); // with a write in flight and one queued
        HostRule.idle(0);
        assertEquals("[fff3=0007]", host.beacon(other).writes.toString());

        // Connecting again to a device that already has a GATT closes the earlier one.
        BluetoothGatt first = BaseBleManager.bluetoothGatts.get(other);
        ble.connectToDevice(app, other);
        assertTrue(shadowOf(first).isClosed());
    }
}
