/*
 * Exercises the beacon settings screen, DetailActivity, end to end against the host beacons. It
 * covers connecting from the list, reading the settings into rows, editing them through each
 * editor, writing them back, and powering off. Editors write into the MinewBeaconSetting kept with
 * each connection in MinewBeaconConnection.minewBeaconConnections. The settings screen's save then
 * sends the changes to the beacon after a password dialog. The DetailUi helpers open screens, tap
 * rows, fill dialogs and read toasts, while the host beacons' values show what was really written.
 */
package com.veldelio.multibeacon;

import static com.veldelio.multibeacon.testutil.DetailUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import host.Beacons;
import host.HostRule;
import host.Start;

@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    /**
     * MACs of the host beacons used here: A5 and V3 answer, OLD powers off without a password, and
     * MUTE never answers.
     */
    private static final String A5 = "C1:00:00:00:00:01", V3 = "C1:00:00:00:00:02", OLD = "C1:00:00:00:00:03", MUTE = "C1:00:00:00:00:08";
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void tapInTheListConnectsAndShowsWhatTheBeaconHolds() throws Exception {
        tapInList(host, V3);
        // While connecting, the list shows a progress HUD that names the beacon.
        assertTrue(list.progressHud.isShowing());
        assertTrue(Start.describe(list.getWindow().getDecorView()).contains("Connecting:Beacon V3"));
        // The HUD ends once the settings screen opens; rows maps each row label to its value.
        Map<String, String> rows = rows(opened().get());
        assertFalse(list.progressHud.isShowing());
        assertEquals("80", rows.get("Battery"));
        // The UUID is shown as 32 hex digits without dashes.
        assertEquals("5D2F7A103C4B4E6F8A9B0C1D2E3F4A5B", rows.get("UUID"));
        assertEquals("10001", rows.get("Major"));
        assertEquals("2", rows.get("Minor"));
        assertEquals("-59", rows.get("Measured Power"));
        assertEquals("3", rows.get("Transmission power"));
        assertEquals("5", rows.get("Broadcasting interval"));
        assertEquals("8000", rows.get("Device ID"));
        assertEquals("C10000000002", rows.get("MAC address"));
        assertEquals("Beacon V3", rows.get("Device Name"));
        assertEquals("0", rows.get("Connection mode"));
        assertTrue(rows.containsKey("Change password") && rows.containsKey("Device information"));
        // V3 has a device ID row and no power-off row; A5 below is the reverse.
        assertFalse(rows.containsKey("Power off"));
        rows = rows(open(host, A5).get()); // V5: no device id; it can power off
        assertFalse(rows.containsKey("Device ID"));
        assertTrue(rows.containsKey("Power off"));

        tapInList(host, MUTE); // never answers: the connection times out
        Start.settle(8000);
        // The timeout gives its toast and starts no settings screen.
        assertEquals("Disconnected", toast());
        assertFalse(list.progressHud.isShowing());
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void eachRowOpensItsEditorAndWhatItSavesLandsInTheSettings() throws Exception {
        ActivityController<DetailActivity> detail = open(host, V3);
        // Editors write here, to the same setting object the screen reads, and not to the beacon.
        MinewBeaconSetting setting = MinewBeaconConnection.minewBeaconConnections.get(V3).setting;
        // Serial ID and name share Measured_PowerActivity with measured power, and connection mode
        // shares BroadCastingIntervalActivity with the interval.
        save(detail, edit(detail, R.string.uuid, UUIDActivity.class), "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        save(detail, edit(detail, R.string.major, MajorMinorActivity.class), "300");
        save(detail, edit(detail, R.string.minor, MajorMinorActivity.class), "301");
        save(detail, edit(detail, R.string.measured_power, Measured_PowerActivity.class), "-60");
        save(detail, edit(detail, R.string.serial_id, Measured_PowerActivity.class), "1234");
        save(detail, edit(detail, R.string.ibeacon_name, Measured_PowerActivity.class), "Renamed");
        save(detail, edit(detail, R.string.broadcasting_interval, BroadCastingIntervalActivity.class), "8");
        pick(detail, edit(detail, R.string.transimssion_power, TransmissionPowerActivity.class), 6);
        pick(detail, edit(detail, R.string.connection_mode, BroadCastingIntervalActivity.class), 1);
        ChangPassWordActivity password = edit(detail, R.string.change_password, ChangPassWordActivity.class);
        // The password editor needs the new password in chang_textview as well as the one save
        // types.
        type(password, R.id.chang_textview, "87654321");
        save(detail, password, "87654321");
        // The saved UUID loses its dashes, and every edited field sets its change flag.
        assertEquals("E2C56DB5DFFB48D2B060D0F5A71096E0", setting.getUuid());
        assertEquals(300, setting.getMajor());
        assertEquals(301, setting.getMinor());
        assertEquals(-60, setting.getCalibratedTxPower());
        assertEquals("1234", setting.getDeviceId());
        assertEquals("Renamed", setting.getName());
        assertEquals(8, setting.getBroadcastInterval());
        assertEquals(6, setting.getTxPower());
        assertEquals(1, setting.getMode());
        assertEquals("87654321", setting.getPassword());
        assertTrue(setting.uuidChange && setting.majorChange && setting.minorChange && setting.calibratChange
                && setting.deviceIdChange && setting.nameChange && setting.broadcasetintervalChange
                && setting.txpowerChange && setting.modeChange && setting.passwordChange);
        // The screen's rows already show the edited name before anything is written to the beacon.
        assertEquals("Renamed", rows(detail.get()).get("Device Name"));
    }

    @Test
    public void saveWritesTheChangesAndRestartsTheBeacon() throws Exception {
        ActivityController<DetailActivity> detail = open(host, A5);
        click(detail.get(), R.id.beacon_save);
        // With no change flag set, save only shows this toast.
        assertEquals("Nothing has been changed", toast());
        save(detail, edit(detail, R.string.major, MajorMinorActivity.class), "300");
        save(detail, edit(detail, R.string.ibeacon_name, Measured_PowerActivity.class), "Renamed");

        click(detail.get(), R.id.beacon_save);
        confirm("87654321"); // not the beacon's password: it keeps its values and the link
        HostRule.idle(8000);
        assertEquals("Setting failed", toast());
        Beacons.Beacon beacon = host.beacon(A5);
        assertTrue(beacon.connected());
        assertFalse(detail.get().isFinishing());
        // fff2 keeps 0064, the major of 100 from before the edit.
        assertEquals("0064", beacon.value("fff2"));

        click(detail.get(), R.id.beacon_save);
        // The password dialog comes back holding the last password typed.
        assertEquals("87654321", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_data)).getText().toString());
        confirm("12345678");
        HostRule.idle(8000);
        assertEquals("Settings saved", toast());
        assertTrue(detail.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());
        // The accepted password is kept in default preferences under resortpwd.
        assertEquals("12345678", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("resortpwd", ""));
        // fff2 now holds 300 as 012C.
        assertEquals("012C", beacon.value("fff2"));

        Map<String, String> rows = rows(reopen(detail, host, A5).get());
        assertEquals("300", rows.get("Major"));
        assertEquals("Renamed", rows.get("Device Name"));
    }

    @Test
    public void powerOffAsksThePasswordOrNotOnOldFirmware() throws Exception {
        ActivityController<DetailActivity> detail = open(host, A5);
        // The first confirm accepts the power-off, and the second dialog takes the password.
        tap(detail.get(), R.string.shut_down);
        confirm(null);
        confirm("12345678");
        HostRule.idle(1000);
        assertEquals("The beacon is powered off", toast());
        // Exactly one toast, so the power-off shows no other.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(host.beacon(A5).off);
        assertTrue(detail.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());

        detail = open(host, OLD);
        tap(detail.get(), R.string.shut_down);
        confirm(null); // no password asked
        HostRule.idle(1000);
        assertEquals("The beacon is powered off", toast());
        // OLD's power-off is a single 00 written to fffb.
        assertEquals("00", host.beacon(OLD).written("fffb"));
        assertTrue(host.beacon(OLD).off);
        assertTrue(detail.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail.get()).getResultCode());
    }

    @Test
    public void deviceInformationShowsWhatTheBeaconRead() throws Exception {
        Activity detail = open(host, V3).get();
        // The row tap returns the intent it started, which builds the information screen here.
        Intent intent = tap(detail, R.string.device_information);
        Map<String, String> rows = rows(Robolectric.buildActivity(SystemInfoActivity.class, intent).setup().get());
        assertEquals("Test Maker", rows.get("Manufacturer"));
        // The same firmware text the connection test shows for V3.
        assertEquals("2.0.1 Complet", rows.get("Firmware revision"));
        assertEquals("HW 1.0", rows.get("Hardware revision"));
        assertEquals("0102030405060708", rows.get("System ID"));
        assertEquals("FE00", rows.get("Certification data"));
    }

    /** Types the value into the editor, saves, and returns to the settings screen. */
    private static void save(ActivityController<DetailActivity> detail, Activity editor, String value) {
        type(editor, R.id.curr_textview, value);
        click(editor, R.id.btn_save);
        // The editor must close on save, so a refused value fails here.
        assertTrue(editor.isFinishing());
        // Resuming brings the settings screen back so its rows show the saved value.
        detail.resume();
    }

    /** Picks a row of the editor's list, saves, and returns to the settings screen. */
    private static void pick(ActivityController<DetailActivity> detail, Activity editor, int row) {
        ListView list = editor.findViewById(R.id.uuidlistview);
        // Clicks by position, so no row view is needed.
        list.performItemClick(null, row, row);
        click(editor, R.id.btn_save);
        assertTrue(editor.isFinishing());
        detail.resume();
    }
}
