/*
 * Checks each editor's input rules against V3's connection. It also checks how the settings screen
 * handles its password dialog and the library's write and state answers. Each test starts from an
 * open DetailActivity and its MinewBeaconSetting, and editors are built directly with the mac and
 * a type number that picks the field. A refused value shows a toast and leaves that field's change
 * flag clear. A value that passes closes the editor and sets the field in the setting.
 */
package com.veldelio.multibeacon;

import static com.veldelio.multibeacon.testutil.DetailUi.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconSetting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import host.HostRule;

/** The editors' input checks and the settings screen's result handling. */
@RunWith(RobolectricTestRunner.class)
public class DetailRulesTest {
    private static final String V3 = "C1:00:00:00:00:02";
    @Rule
    public HostRule host = new HostRule();
    /**
     * Shared by the tests: the open settings screen, V3's connection, and the setting its editors
     * write to.
     */
    private ActivityController<DetailActivity> detail;
    private MinewBeaconConnection connection;
    private MinewBeaconSetting setting;

    @Before
    public void connect() throws Exception {
        detail = open(host, V3);
        connection = MinewBeaconConnection.minewBeaconConnections.get(V3);
        setting = connection.setting;
    }

    private <T extends Activity> T editor(Class<T> type, int kind) {
        // The type extra picks the field; here 0 is UUID, 2 major, 3 minor, 4 measured power, 6
        // interval, 7 device ID, 9 name, 10 connection mode and 11 password.
        return Robolectric.buildActivity(type, new Intent().putExtra("mac", V3).putExtra("type", kind)).setup().get();
    }

    /** Types the value and saves; returns the toast it gave, or null when the editor saved and closed. */
    private static String save(Activity editor, String value) {
        // Counts toasts first, because toast() returns the latest toast even when this save showed
        // none.
        int toasts = ShadowToast.shownToastCount();
        type(editor, R.id.curr_textview, value);
        click(editor, R.id.btn_save);
        String toast = toast();
        // The editor closes exactly when it showed no new toast.
        assertEquals(ShadowToast.shownToastCount() == toasts, editor.isFinishing());
        return editor.isFinishing() ? null : toast;
    }

    @Test
    public void uuidEditorTakesAPresetOrThirtyTwoHexDigits() {
        UUIDActivity uuid = editor(UUIDActivity.class, 0);
        assertEquals("5D2F7A10-3C4B-4E6F-8A9B-0C1D2E3F4A5B", text(uuid, R.id.curr_textview));
        assertEquals(6, ((ListView) uuid.findViewById(R.id.uuidlistview)).getCount()); // the current one is added
        String tip = uuid.getString(R.string.uuid_tip);
        // 31 hex digits, then 32 ending in G: both are refused with the same tip.
        assertEquals(tip, save(uuid, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E"));
        assertEquals(tip, save(uuid, "E2C56DB5-DFFB-48D2-B060-D0F5A71096EG"));
        assertFalse(setting.uuidChange);
        ((ListView) uuid.findViewById(R.id.uuidlistview)).performItemClick(null, 3, 3);
        assertEquals("B9407F30-F5F8-466E-AFF9-25556B57FE6D", text(uuid, R.id.curr_textview));
        click(uuid, R.id.btn_save);
        assertEquals("B9407F30F5F8466EAFF925556B57FE6D", setting.getUuid());
    }

    @Test
    public void majorMinorEditorTakesZeroTo65535() {
        MajorMinorActivity minor = editor(MajorMinorActivity.class, 3);
        assertEquals("Minor", text(minor, R.id.majorminor));
        assertEquals("2", text(minor, R.id.curr_textview));
        type(minor, R.id.curr_textview, "10001");
        // Typing shows the value in decimal and in hex: 10001 is 2711.
        assertEquals("10001", text(minor, R.id.shijinzi));
        assertEquals("2711", text(minor, R.id.shiliujinzi));
        // Empty gets its own error, and 65536 gets the range tip.
        assertEquals(minor.getString(R.string.majorerror), save(minor, ""));
        assertEquals(minor.getString(R.string.majortip), save(minor, "65536"));
        assertFalse(setting.minorChange);
        // 65535 is accepted, and saving minor leaves majorChange clear.
        assertNull(save(minor, "65535"));
        assertEquals(65535, setting.getMinor());
        assertFalse(setting.majorChange);
        // Type 2 edits the major, and 0 is accepted.
        assertNull(save(editor(MajorMinorActivity.class, 2), "0"));
        assertEquals(0, setting.getMajor());
    }

    @Test
    public void measuredPowerDeviceIdAndNameEditorsCheckTheirRanges() {
        Measured_PowerActivity power = editor(Measured_PowerActivity.class, 4);
        assertEquals("-59", text(power, R.id.curr_textview));
        assertEquals(power.getString(R.string.txpower_not_empty), save(power, ""));
        assertEquals(power.getString(R.string.inputnumber), save(power, "-5x"));
        // 1 and -128 are refused, while -127 passes.
        assertEquals(power.getString(R.string.txpower_tip), save(power, "1"));
        assertEquals(power.getString(R.string.txpower_tip), save(power, "-128"));
        assertNull(save(power, "-127"));
        assertEquals(-127, setting.getCalibratedTxPower());

        Measured_PowerActivity id = editor(Measured_PowerActivity.class, 7);
        assertEquals("8000", text(id, R.id.curr_textview));
        // Empty, non-digit, negative and 65536 all give the same tip; 65535 passes and is stored
        // as a string.
        for (String wrong : new String[]{"", "12a", "-1", "65536"}) {
            assertEquals(id.getString(R.string.serialidtip), save(id, wrong));
        }
        assertNull(save(id, "65535"));
        assertEquals("65535", setting.getDeviceId());

        Measured_PowerActivity name = editor(Measured_PowerActivity.class, 9);
        assertEquals("Beacon V3", text(name, R.id.curr_textview));
        // A blank name is refused, thirteen characters are refused, and twelve pass.
        assertEquals(name.getString(R.string.notice_device_name), save(name, " "));
        assertEquals(name.getString(R.string.ibeacon_nametip), save(name, "Thirteen chrs"));
        assertNull(save(name, "Twelve chars"));
        assertEquals("Twelve chars", setting.getName());
        // Editing these three fields set none of these other flags.
        assertFalse(setting.uuidChange || setting.majorChange || setting.txpowerChange);
    }

    @Test
    public void intervalEditorTakesOneTo100AndModeEditorZeroOrOne() {
        BroadCastingIntervalActivity interval = editor(BroadCastingIntervalActivity.class, 6);
        assertEquals("5", text(interval, R.id.curr_textview));
        // A value too large, too small or empty each gives a different message.
        assertEquals(interval.getString(R.string.interval_rule), save(interval, "101"));
        assertEquals(interval.getString(R.string.interval_rule1), save(interval, "0"));
        assertEquals(interval.getString(R.string.no_select_interval), save(interval, ""));
        ((ListView) interval.findViewById(R.id.uuidlistview)).performItemClick(null, 9, 9);
        assertEquals("10", text(interval, R.id.curr_textview));
        assertNull(save(interval, "100"));
        assertEquals(100, setting.getBroadcastInterval());

        BroadCastingIntervalActivity mode = editor(BroadCastingIntervalActivity.class, 10);
        assertEquals("Connection mode", text(mode, R.id.name));
        ((ListView) mode.findViewById(R.id.uuidlistview)).performItemClick(null, 1, 1);
        click(mode, R.id.btn_save);
        assertEquals(1, setting.getMode());
        assertTrue(setting.modeChange && setting.broadcasetintervalChange);
        setting.setMode(2); // neither row: saving with none picked keeps it
        mode = editor(BroadCastingIntervalActivity.class, 10);
        click(mode, R.id.btn_save);
        assertTrue(mode.isFinishing());
        assertEquals(2, setting.getMode());
    }

    @Test
    public void passwordEditorWantsEightCharactersTwice() {
        ChangPassWordActivity password = editor(ChangPassWordActivity.class, 11);
        // The second field is left empty: number_err.
        assertEquals(password.getString(R.string.number_err), save(password, "12345678"));
        type(password, R.id.chang_textview, "1234567");
        // Both fields at seven characters: number_format.
        assertEquals(password.getString(R.string.number_format), save(password, "1234567"));
        type(password, R.id.chang_textview, "12345679");
        // Eight characters each but different: number_notequal, and no password is saved.
        assertEquals(password.getString(R.string.number_notequal), save(password, "12345678"));
        assertFalse(setting.passwordChange);
        assertNull(save(password, "12345679"));
        assertEquals("12345679", setting.getPassword());
    }

    @Test
    public void saveAndPowerOffResultsOnTheSettingsScreen() {
        DetailActivity screen = detail.get();
        // A direct change lets save reach the password dialog instead of the nothing-changed
        // toast.
        setting.setMajor(1);
        click(screen, R.id.beacon_save);
        confirm("");
        assertEquals(screen.getString(R.string.password_notnull), toast());
        click(screen, R.id.beacon_save);
        confirm("1234567");
        assertEquals(screen.getString(R.string.pwd_length_8), toast());
        // Neither refused password wrote anything to ffff.
        assertNull(host.beacon(V3).written("ffff"));

        // the library's other answers: a failure while the link is down closes the screen with
        // the failure toast; a failure without an answer closes it silently; a lost link closes it
        connection.state = ConnectionState.BeaconStatus_Disconnect;
        connection.getMinewBeaconConnectionListener().onWriteSettings(connection, false, true);
        assertEquals(screen.getString(R.string.setfail), toast());
        HostRule.idle(300);
        assertTrue(screen.isFinishing());
        for (int answer = 0; answer < 2; answer++) {
            MinewBeaconConnection.minewBeaconConnections.put(V3, connection); // the closing screen dropped it
            // A second settings screen for the same MAC receives each answer.
            ActivityController<DetailActivity> other = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("mac", V3)).setup();
            int toasts = ShadowToast.shownToastCount();
            if (answer == 0) connection.getMinewBeaconConnectionListener().onWriteSettings(connection, false, false);
            else connection.getMinewBeaconConnectionListener().onChangeState(connection, ConnectionState.BeaconStatus_Disconnect);
            HostRule.idle(300);
            assertTrue(other.get().isFinishing());
            // Neither case shows a toast.
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
        // the link is gone (dropped before the screen opened): the screen closes at once
        ActivityController<DetailActivity> gone = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("mac", V3)).setup();
        HostRule.idle(300);
        assertTrue(gone.get().isFinishing());
        gone.pause().stop().destroy();
    }

    @Test
    public void aRefusedPowerOffIsNotReportedOrRememberedOnLeaving() throws Exception {
        // A5 with a wrong password, so the beacon refuses the power-off.
        detail = open(host, "C1:00:00:00:00:01");
        tap(detail.get(), R.string.shut_down);
        confirm(null);
        confirm("87654321");
        HostRule.idle(1000);
        assertEquals(detail.get().getString(R.string.powoff_fail), toast());
        // After leaving with the up button, the latest toast is still the refusal, and the refused
        // password is not stored as resortpwd.
        detail.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        HostRule.idle(300);
        assertTrue(detail.get().isFinishing());
        assertEquals(detail.get().getString(R.string.powoff_fail), toast());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("resortpwd", ""));
    }
}
