/*
 * Drives writeBatchSetting on a beacon connected in multi mode and checks which characteristics
 * are written, in what order, and what the listener hears. The BatchConfigInfo singleton carries
 * each field's value together with a change count or input flag marking it as set; only marked
 * fields are written. The restart password comes after them, and the password passed to the call
 * comes last. Each test connects by MAC alone, without a scan, and reads the beacon's write log
 * through host.beacon.
 */
package com.melrelix.beaconset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.melrelix.beaconset.enums.ConnectStyle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import host.Beacons;
import host.HostRule;

/** writeBatchSetting on a stand-in beacon connected in multi mode: the bytes of each set field, the restart, the result. */
@RunWith(RobolectricTestRunner.class)
public class BatchWriteTest {
    private static final String MAC = "C1:00:00:00:00:01";
    @Rule
    public HostRule host = new HostRule();
    /**
     * The listener appends state names and write results in arrival order, so each test can assert
     * the whole sequence.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The manager's service is started and given an idle pass before connecting; the 3000 ms of
     * looper time afterwards lets the connect reach BeaconStatus_Connected.
     */
    private MinewBeaconConnection connect() {
        Context app = RuntimeEnvironment.getApplication();
        MinewBeaconManager.getInstance(app).startService();
        HostRule.idle(0);
        MinewBeacon b = new MinewBeacon();
        b.setMacAddress(MAC);
        MinewBeaconConnection c = new MinewBeaconConnection(app, b);
        c.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            public void onChangeState(MinewBeaconConnection conn, ConnectionState state) {
                events.add(state.name());
            }

            public void onWriteSettings(MinewBeaconConnection conn, boolean success, boolean flag) {
                events.add("write " + success + " " + flag);
            }
        });
        c.connect(ConnectStyle.connect_mult);
        HostRule.idle(3000);
        return c;
    }

    /** The beacon's writes after the unlock. */
    private List<String> writes(Beacons.Beacon beacon) {
        return beacon.writes.subList(1, beacon.writes.size());
    }

    @Test
    public void everySetFieldIsWrittenThenTheRestart() {
        BatchConfigInfo batch = BatchConfigInfo.getInstance();
        batch.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"); // as SetUUIDActivity stores it
        // Change counts of 1 and 2 both mark a field as set: major, with count 2, is still
        // written.
        batch.setUuidChange(1);
        batch.setMajor(300);
        batch.setMajorChange(2);
        batch.setMinor(65535);
        batch.setMinorChange(1);
        batch.setCalibratedTxPower(-70);
        batch.setInputCalibratedTxPower(true);
        // ReflectionHelpers writes the private fields directly.
        ReflectionHelpers.setField(batch, "broadcastInterval", 10); // no editor sets these two
        ReflectionHelpers.setField(batch, "inputBroadcastInterval", true);
        batch.setTxPower(2);
        batch.setInputTxPower(true);
        batch.setDeviceName("Batch 7");
        batch.setInputDeviceName(true);
        batch.setRestartPws("87654321");
        batch.setInputRestartPws(true);
        connect().writeBatchSetting("12345678");
        Beacons.Beacon beacon = host.beacon(MAC);
        HostRule.idle(5000);
        // Worked bytes: the UUID loses its dashes; 300 is 0x012C, written as two big-endian bytes;
        // 65535 is FFFF; -70 is one signed byte, 256 - 70 = 186 = BA; interval 10 is 0A; tx power
        // 2 is 02. The name and both passwords go out as their ASCII bytes, for example "12345678"
        // as 3132333435363738.
        assertEquals("[fff1=E2C56DB5DFFB48D2B060D0F5A71096E0, fff2=012C, fff3=FFFF, fff4=BA, fff7=0A, fff5=02, "
                + "fff9=42617463682037, fff6=3837363534333231, ffff=3132333435363738]", writes(beacon).toString());
        // One result, success true and flag false, is reported only after the whole batch has been
        // written.
        assertEquals("[BeaconStatus_Connected, write true false]", events.toString());
        // The final write restarts the beacon, which drops the connection.
        assertFalse(beacon.connected());
        assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", beacon.value("fff1"));
        assertEquals("87654321", beacon.text("fff6"));
    }

    @Test
    public void nothingSetIsReportedAtOnceAndARestartPasswordAloneStillRestarts() {
        // With no field set, the result is reported straight away: it is in events before any
        // idle, and nothing follows the unlock write.
        connect().writeBatchSetting("12345678");
        assertEquals("[BeaconStatus_Connected, write true false]", events.toString());
        Beacons.Beacon beacon = host.beacon(MAC);
        assertEquals("[]", writes(beacon).toString());
        // The disconnect comes only after a short idle.
        HostRule.idle(100);
        assertFalse(beacon.connected());

        events.clear();
        BatchConfigInfo batch = BatchConfigInfo.getInstance();
        batch.setRestartPws("87654321");
        batch.setInputRestartPws(true);
        // Clearing the log lets the second connection's unlock be entry 0 again for writes().
        beacon.writes.clear();
        connect().writeBatchSetting("12345678");
        // With a restart password set, the call waits for its writes, so only the connect is
        // recorded before the idle.
        assertEquals("[BeaconStatus_Connected]", events.toString());
        HostRule.idle(5000);
        assertEquals("[fff6=3837363534333231, ffff=3132333435363738]", writes(beacon).toString());
        assertEquals("[BeaconStatus_Connected, write true false]", events.toString());
        assertEquals("87654321", beacon.text("fff6"));
    }
}
