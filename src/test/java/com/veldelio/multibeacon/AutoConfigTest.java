/*
 * Drives the automatic configuration flow through Robolectric screens. It covers the settings
 * screen reached from the About screen's tools row, the device list that screen opens, and the run
 * that takes each selected device through the enabled editor screens. Settings are loaded from and
 * saved to the "mima" shared preferences, which the tests seed beforehand and read afterwards. The
 * host rule's beacons are what the list shows, and their stored values show what a run wrote. Runs
 * move forward only as the tests idle the clock, so the idle amounts decide how far a run has got
 * when each assertion runs.
 */
package com.veldelio.multibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Beacons;
import host.HostRule;

/** Automatic configuration: its settings, the device list, and the run over the selected devices. */
@RunWith(RobolectricTestRunner.class)
public class AutoConfigTest {
    /**
     * Per-test host: advertise makes its beacons visible, and beacon(mac) gives the state each one
     * holds, which tests change before a run and read after it.
     */
    @Rule
    public HostRule host = new HostRule();
    /**
     * Stack of opened screens; top() is the screen every helper below acts on.
     */
    private Screens screens;
    /**
     * Preferences file the automatic settings load from and save to, read straight from the
     * application so assertions see each commit.
     */
    private SharedPreferences mima;

    @Before
    public void setUp() {
        screens = new Screens();
        mima = RuntimeEnvironment.getApplication().getSharedPreferences("mima", Context.MODE_PRIVATE);
    }

    /**
     * Each helper below looks the id up on the current top screen, so it must run after the screen
     * it targets is on top; a view of another kind makes the cast throw.
     */
    private void type(int id, String text) {
        ((EditText) screens.top().findViewById(id)).setText(text);
    }

    private void check(int id, boolean checked) {
        ((CheckBox) screens.top().findViewById(id)).setChecked(checked);
    }

    private ListView list(int id) {
        return screens.top().findViewById(id);
    }

    /**
     * Builds the row from the adapter rather than reading a child of the list, so the row can be
     * read without the list being laid out.
     */
    private View row(int listId, int position) {
        ListView list = list(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the automatic settings as the user does, from the About screen's tools row. */
    private void openSettings() {
        screens.open(AboutActivity.class);
        screens.tap(R.id.tools_auto);
    }

    /** Fills the automatic settings with values that pass every check. */
    private void validSettings() {
        // Each value sits inside its check: a name under thirteen characters, an interval inside
        // the 1 to 10 the cases below reject outside, and an eight-character reset password, with
        // the password change off so its field is not checked.
        type(R.id.majoredittext, "300");
        type(R.id.minoredittext, "8");
        type(R.id.xuliehaoedittext, "9");
        type(R.id.devicenameedittext, "Auto");
        type(R.id.ed_broadcastinterval, "3");
        type(R.id.resetedittext, "12345678");
        check(R.id.change_passwordcheckedauto, false);
    }

    @Test
    public void settingsLoadFromAndSaveToMimaThenOpenTheDeviceList() {
        // Seeds one stored UUID (uuidsize 1, slot uuid0), a stored power of 3 and a few fields, so
        // opening the screen shows they are loaded rather than defaulted.
        mima.edit().putString("major", "10").putString("devicenameauto", "Old").putBoolean("minorcheckedauto", false)
                .putBoolean("majorchecked", true).putInt("uuidsize", 1).putString("uuid0", "11112222-3333-4444-5555-666677778888")
                .putString("transimssion_poweredittextauto", "3").commit();
        openSettings();
        assertEquals("10", ((EditText) screens.top().findViewById(R.id.majoredittext)).getText().toString());
        assertEquals("Old", ((EditText) screens.top().findViewById(R.id.devicenameedittext)).getText().toString());
        assertFalse(((CheckBox) screens.top().findViewById(R.id.minorcheckedauto)).isChecked());
        // Not seeded yet ticked, so uuidcheckedauto is on by default.
        assertTrue(((CheckBox) screens.top().findViewById(R.id.uuidcheckedauto)).isChecked());
        assertTrue(((CheckBox) screens.top().findViewById(R.id.majorchecked)).isChecked());
        assertFalse(((CheckBox) screens.top().findViewById(R.id.majorchecked1)).isChecked());
        // Five built-in UUID rows plus the one stored UUID, which comes last at position 5.
        assertEquals(6, list(R.id.uuidlistview).getAdapter().getCount());
        // Row 3 of the power list is marked because the stored power is "3".
        assertEquals(View.VISIBLE, row(R.id.transimssion_powerlistview, 3).findViewById(R.id.uuidselectimage).getVisibility());

        list(R.id.uuidlistview).performItemClick(null, 5, 5);
        assertEquals("11112222-3333-4444-5555-666677778888", ((EditText) screens.top().findViewById(R.id.uuidedittext)).getText().toString());
        // A power row commits at once: picking row 6 writes "6" to mima before Auto is tapped.
        list(R.id.transimssion_powerlistview).performItemClick(null, 6, 6);
        assertEquals("6", mima.getString("transimssion_poweredittextauto", null));

        validSettings();
        // Ticks the minor box and clears the interval box, which is saved as broadcastintervalauto
        // false.
        check(R.id.minorcheckedauto, true);
        check(R.id.ckb_broadcastinterval, false);
        screens.tap(R.id.auto_button);
        assertEquals("12345678", mima.getString("resetauto", null));
        assertEquals("300", mima.getString("major", null));
        assertEquals("Auto", mima.getString("devicenameauto", null));
        // The UUID picked from row 5 is saved as the automatic UUID.
        assertEquals("11112222-3333-4444-5555-666677778888", mima.getString("uuidauto", null));
        assertFalse(mima.getBoolean("broadcastintervalauto", true));
        assertEquals(6, mima.getInt("autocount", 0));
        assertTrue(screens.top() instanceof AutoDeviceListActivity);

        // back on the settings, two new UUIDs in turn take the next two slots
        for (String uuid : new String[]{"AAAA0000-0000-0000-0000-000000000001", "AAAA0000-0000-0000-0000-000000000002"}) {
            // Back returns to the settings with the earlier values still filled, so only the UUID
            // changes; each new UUID takes slot uuidsize, and the size grows by one.
            screens.tap(R.id.btn_back);
            type(R.id.uuidedittext, uuid);
            screens.tap(R.id.auto_button);
        }
        assertEquals("AAAA0000-0000-0000-0000-000000000001|AAAA0000-0000-0000-0000-000000000002|3",
                mima.getString("uuid1", null) + "|" + mima.getString("uuid2", null) + "|" + mima.getInt("uuidsize", 0));
        screens.tap(R.id.btn_back);
        // Five built-in rows plus the three stored UUIDs.
        assertEquals(8, list(R.id.uuidlistview).getAdapter().getCount());
    }

    @Test
    public void settingsChecksShowTheirToastAndSaveNothing() {
        // Opened directly rather than from the About screen, since only the checks are exercised.
        screens.open(AutoSettingsActivity.class);
        String tip = RuntimeEnvironment.getApplication().getString(R.string.changpasswordtip2);
        // Each case gives a field id, one wrong value, and the expected toast as a string resource
        // or literal text: 65536 for major and the serial field, a non-number for minor, a
        // thirteen-letter name, intervals of 0 and 11, a seven-character reset password and a
        // three-character new password.
        Object[][] cases = {{R.id.majoredittext, "65536", R.string.majortip}, {R.id.minoredittext, "x", R.string.majortip},
                {R.id.xuliehaoedittext, "65536", R.string.serialidtip}, {R.id.devicenameedittext, "ABCDEFGHIJKLM", R.string.ibeacon_nametip},
                {R.id.ed_broadcastinterval, "0", R.string.broadcasting_interval_tip}, {R.id.ed_broadcastinterval, "11", R.string.broadcasting_interval_tip},
                {R.id.resetedittext, "1234567", "password " + tip}, {R.id.change_passwordedittext, "123", "chang password " + tip}};
        for (Object[] c : cases) {
            // All fields are made valid again, with the password change on and a valid new
            // password, so the field under test is the only one that can fail.
            validSettings();
            check(R.id.change_passwordcheckedauto, true);
            type(R.id.change_passwordedittext, "87654321");
            type((Integer) c[0], (String) c[1]);
            screens.tap(R.id.auto_button);
            // Integers are looked up as string resources; strings are compared as they are.
            String expected = c[2] instanceof String ? (String) c[2] : RuntimeEnvironment.getApplication().getString((Integer) c[2]);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
            // A failed check keeps the settings on top instead of opening the device list.
            assertTrue(screens.top() instanceof AutoSettingsActivity);
        }
        // the last check fails after the values were put: a later commit (a power row) must not save them
        list(R.id.transimssion_powerlistview).performItemClick(null, 2, 2);
        assertNull(mima.getString("resetauto", null));
        assertNull(mima.getString("major", null));
    }

    @Test
    public void theListShowsTheNamedDevicesAndSelectsThemOneByOneOrAll() {
        openSettings();
        validSettings();
        screens.tap(R.id.auto_button);
        // Lets the host beacons advertise so the list fills with its eight devices.
        host.advertise(1000);
        ListView devices = list(R.id.new_devices);
        assertEquals(8, devices.getAdapter().getCount());
        View a5 = row(R.id.new_devices, 0);
        // Every field of row 0 is joined with '|' so a single assertion checks them all.
        assertEquals("Beacon A5|MAC:C1:00:00:00:00:01|UUID:0F3E1D2C-4B5A-4968-8776-A5B4C3D2E1F0|100|7|YES|RSSI",
                String.join("|", text(a5, R.id.name), text(a5, R.id.address), text(a5, R.id.uuid), text(a5, R.id.major),
                        text(a5, R.id.minor), text(a5, R.id.conn), text(a5, R.id.tmp)));
        assertEquals(R.drawable.icon_rssi6, shadowOf(((ImageView) a5.findViewById(R.id.image_rssi)).getDrawable()).getCreatedFromResId());
        // Row 1 is V3, whose major is 10001.
        assertEquals("10001", text(row(R.id.new_devices, 1), R.id.major));

        // Tapping a row toggles its box: 2 then 0 ticks both, and tapping 2 again unticks it; the
        // header box ticks or clears all eight.
        row(R.id.new_devices, 2).performClick();
        row(R.id.new_devices, 0).performClick();
        assertEquals("[0, 2]", checkedRows());
        row(R.id.new_devices, 2).performClick();
        assertEquals("[0]", checkedRows());
        check(R.id.allchecked, true);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7]", checkedRows());
        check(R.id.allchecked, false);
        assertEquals("[]", checkedRows());
    }

    @Test
    public void startConfiguresTheSelectedDevicesInOrderThroughTheEnabledScreens() {
        // Only V3 gets fff6 set to 87654321. It becomes the device that fails and keeps its major
        // and name, while A5 takes the new values.
        host.beacon("C1:00:00:00:00:02").values.put("fff6", "87654321".getBytes());
        openSettings();
        validSettings();
        // With these four boxes cleared, each device goes through MajorMinorActivity,
        // Measured_PowerActivity, TransmissionPowerActivity and ResetActivity, as the walk below
        // records.
        for (int id : new int[]{R.id.uuidcheckedauto, R.id.minorcheckedauto, R.id.xuliehaocheckedauto, R.id.ckb_broadcastinterval}) {
            check(id, false);
        }
        screens.tap(R.id.auto_button);
        host.advertise(1000);
        // V3 is ticked before A5, yet the run takes A5 first, in list order.
        row(R.id.new_devices, 1).performClick();
        row(R.id.new_devices, 0).performClick();
        screens.tap(R.id.btn_start).idle(3000);
        java.util.List<String> walked = new java.util.ArrayList<>();
        for (String name : new String[]{"Auto A5", "Auto V3"}) {
            // UartService.mac names the device the run is on when its first screen opens.
            walked.add(UartService.mac + " " + screens.top().getClass().getSimpleName());
            // Major 300 on the first screen, the device name on Measured_PowerActivity, power row
            // 2 on TransmissionPowerActivity; each idle gives the write and the next screen time
            // to arrive.
            type(R.id.curr_textview, "300");
            screens.tap(R.id.btn_save).idle(2000);
            walked.add(screens.top().getClass().getSimpleName());
            type(R.id.curr_textview, name);
            screens.tap(R.id.btn_save).idle(2000);
            walked.add(screens.top().getClass().getSimpleName());
            list(R.id.uuidlistview).performItemClick(null, 2, 2);
            screens.tap(R.id.btn_save).idle(2000);
            walked.add(screens.top().getClass().getSimpleName());
            // Waits out ResetActivity and the move to the next device.
            screens.idle(8000).idle(3000);
        }
        assertEquals("[C1:00:00:00:00:01 MajorMinorActivity, Measured_PowerActivity, TransmissionPowerActivity, ResetActivity, "
                + "C1:00:00:00:00:02 MajorMinorActivity, Measured_PowerActivity, TransmissionPowerActivity, ResetActivity]", walked.toString());
        Beacons.Beacon a5 = host.beacon("C1:00:00:00:00:01"), v3 = host.beacon("C1:00:00:00:00:02");
        // fff2 holds the major as four hex digits (100 is 0064, 300 is 012C), fff9 holds the name,
        // and fff5 holds the picked power row, 02.
        assertEquals("012C|Auto A5|02", a5.value("fff2") + "|" + a5.text("fff9") + "|" + a5.value("fff5"));
        // V3 keeps its advertised major 10001 (2711) and its name.
        assertEquals("2711|Beacon V3", v3.value("fff2") + "|" + v3.text("fff9"));
        assertFalse(a5.connected() || v3.connected());
        // A5 is the only device with a recorded reset result.
        assertEquals("[C1:00:00:00:00:01]", ResetActivity.resetResults.toString());
        // The boxes chosen for the run are saved: major on, UUID off.
        assertTrue(mima.getBoolean("majorcheckedauto", false) && !mima.getBoolean("uuidcheckedauto", true));

        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Devices that failed: 1. Show them?", shadowOf(summary).getMessage().toString());
        // Accepting the summary fills the list with the failed devices, each shown as the name, a
        // newline and the MAC.
        summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screens.idle(0);
        assertEquals("Beacon V3\nC1:00:00:00:00:02", list(R.id.new_devices).getAdapter().getItem(0));
    }

    @Test
    public void theRunGoesInNumericOrderAndCountsTheDevicesThatDidNotApply() throws java.io.IOException {
        // Eleven beacons, C1:00:00:00:01:00 to :0A, named B00 to B10 and each marked silent, so
        // none answers and every selected device fails.
        StringBuilder file = new StringBuilder();
        for (int i = 0; i <= 10; i++) {
            file.append(String.format("beacon C1:00:00:00:01:%02X -60%nadv 01:06 FF:4C0002150F3E1D2C4B5A49688776A5B4C3D2E1F0%04X0001C5 09:\"B%02d\"%nsilent%n", i, i, i));
        }
        Path path = Files.createTempFile("beacons", ".txt");
        Files.write(path, file.toString().getBytes());
        path.toFile().deleteOnExit();
        // Replaces the host's beacon set for this test with the file just written.
        Beacons.current = Beacons.load(path.toString());
        screens.open(AutoDeviceListActivity.class);
        host.advertise(1000);
        // Selected out of order, yet the run visits positions 0, 2 and 10 in that order, one
        // idle(8000) per device.
        for (int position : new int[]{10, 2, 0}) {
            row(R.id.new_devices, position).performClick();
        }
        screens.tap(R.id.btn_start);
        java.util.List<String> order = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            order.add(UartService.mac);
            screens.idle(8000);
        }
        assertEquals("[C1:00:00:00:01:00, C1:00:00:00:01:02, C1:00:00:00:01:0A]", order.toString());
        // All three selected devices failed and stay in failedDevices.
        assertEquals("Devices that failed: 3. Show them?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, AutoDeviceListActivity.failedDevices.size());
    }

    @Test
    public void aDisconnectCountsOnlyInAStartedRunOverSelectedDevicesOfAnOpenList() {
        screens.open(AutoDeviceListActivity.class);
        host.advertise(1000);
        DeviceListActivity.deviceTestRunning = true; // as a connection test leaves it
        // The run has not started, so this disconnect must not count.
        AutoDeviceListActivity.broadcastAction(UartService.ACTION_GATT_DISCONNECTED);
        screens.idle(0).tap(R.id.btn_start); // nothing selected
        // The run started with nothing selected, so this disconnect is not counted either.
        AutoDeviceListActivity.broadcastAction(UartService.ACTION_GATT_DISCONNECTED);
        screens.idle(0);
        assertTrue(AutoDeviceListActivity.failedDevices.isEmpty());
        screens.tap(R.id.btn_back);
        // With the list closed, a disconnect leaves no LE scan callback registered.
        AutoDeviceListActivity.broadcastAction(UartService.ACTION_GATT_DISCONNECTED);
        screens.idle(0);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheRunBeforeItsEndKeepsTheSelection() {
        openSettings();
        validSettings();
        screens.tap(R.id.auto_button);
        host.advertise(1000);
        row(R.id.new_devices, 0).performClick();
        // For row 0 the run opens the first enabled screen, UUIDActivity.
        screens.tap(R.id.btn_start).idle(3000);
        assertTrue(screens.top() instanceof UUIDActivity);
        // the system closes every screen, as when the app is swiped away
        screens.stack.pop().pause().stop().destroy();
        for (ActivityController<? extends Activity> below : screens.stack) below.destroy();
        // uuidcheckedauto stays on in mima even though the run never finished.
        assertTrue(mima.getBoolean("uuidcheckedauto", false));
    }

    /** The device rows whose box is ticked. */
    private String checkedRows() {
        java.util.List<Integer> checked = new java.util.ArrayList<>();
        for (int i = 0; i < list(R.id.new_devices).getAdapter().getCount(); i++) {
            // Each row's own box reuses the allchecked id of the header box.
            if (((CheckBox) row(R.id.new_devices, i).findViewById(R.id.allchecked)).isChecked()) checked.add(i);
        }
        return checked.toString();
    }
}
