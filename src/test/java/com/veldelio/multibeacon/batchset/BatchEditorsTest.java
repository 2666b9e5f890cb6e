/*
 * Tests the batch setting editors. Each test opens an editor through Robolectric with a "position"
 * extra, types or taps, presses Save, and then checks one of two outcomes: the screen stayed open
 * with a given toast, or it finished with a result code and wrote values into the BatchConfigInfo
 * singleton. Because the rule resets that singleton, each test starts with nothing stored. The
 * reopen steps in a test read back what the earlier editor of the same test stored.
 */
package com.veldelio.multibeacon.batchset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.veldelio.multibeacon.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.HostRule;

/** The batch editors opened with their extras: what Save stores in BatchConfigInfo and returns. */
@RunWith(RobolectricTestRunner.class)
public class BatchEditorsTest {
    @Rule
    public HostRule host = new HostRule(); // resets BatchConfigInfo among the library's singletons
    private BatchConfigInfo info;

    @Before
    public void config() {
        // Taken after the rule has run, so the test reads the same instance the editors write
        // into.
        info = BatchConfigInfo.getInstance();
    }

    /**
     * setup() runs create, start and resume, so the views exist before a test types into them; the
     * editors read "position" to choose which setting they edit.
     */
    private static <T extends Activity> T open(Class<T> c, int position) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("position", position);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void save(Activity a) {
        a.findViewById(R.id.btn_save).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The row index is passed as both position and id with no view, so the list's item listener
     * sees the row as if it had been tapped.
     */
    private static void tapRow(Activity a, int row) {
        ListView lv = a.findViewById(R.id.uuidlistview);
        lv.performItemClick(null, row, row);
    }

    /** Asserts the screen stayed open and showed the toast. */
    private static void refused(Activity a, int toast) {
        assertFalse(a.isFinishing());
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A successful save both finishes the editor and sets the result code the caller checks.
     */
    private static void saved(Activity a, int code) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
    }

    @Test
    public void uuidPresetWithChangeTypeIsStored() {
        // Tapping row 1 copies that row's preset into curr_textview; rb_dizeng then makes the
        // stored change type 2.
        SetUUIDActivity a = open(SetUUIDActivity.class, 0);
        tapRow(a, 1);
        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", text(a, R.id.curr_textview));
        a.findViewById(R.id.rb_dizeng).performClick();
        save(a);
        saved(a, 17);
        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", info.getUuid());
        assertEquals(2, info.getUuidChange());
    }

    @Test
    public void uuidChecks() {
        SetUUIDActivity a = open(SetUUIDActivity.class, 0);
        // A well-formed value without a change type chosen is refused with no_select, so that
        // check comes before the format check.
        type(a, R.id.curr_textview, "E2C56DB5DFFB48D2B060D0F5A71096E0");
        save(a);
        refused(a, R.string.no_select);
        a.findViewById(R.id.rb_bubian).performClick();
        // These values fail the format check: the first is two hex digits short, and the second
        // ends in the non-hex G. Only the full dashed 36-character form passes.
        type(a, R.id.curr_textview, "E2C56DB5-DFFB-48D2-B060-D0F5A71096");
        save(a);
        refused(a, R.string.uuid_tip);
        type(a, R.id.curr_textview, "E2C56DB5-DFFB-48D2-B060-D0F5A71096EG");
        save(a);
        refused(a, R.string.uuid_tip);
        type(a, R.id.curr_textview, "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        save(a);
        saved(a, 17);
        // reopened, the screen shows what was stored
        SetUUIDActivity b = open(SetUUIDActivity.class, 0);
        // Reopening restores both the stored text and the chosen radio, so saving untouched stores
        // change type 1 for rb_bubian.
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", text(b, R.id.curr_textview));
        assertTrue(((android.widget.RadioButton) b.findViewById(R.id.rb_bubian)).isChecked());
        save(b);
        saved(b, 17);
        assertEquals(1, info.getUuidChange());
    }

    @Test
    public void minorIsShownInDecimalAndHexAndStored() {
        // Position 2 edits the minor, and position 1 the major. Typing updates the decimal and hex
        // views as the text changes, so 300 shows as 12c (256 + 44).
        SetMajorMinorActivity a = open(SetMajorMinorActivity.class, 2);
        assertEquals(a.getString(R.string.minor), text(a, R.id.majorminor));
        type(a, R.id.curr_textview, "300");
        assertEquals("300", text(a, R.id.shijinzi));
        assertEquals("12c", text(a, R.id.shiliujinzi));
        a.findViewById(R.id.rb_bubian).performClick();
        save(a);
        saved(a, 18);
        assertEquals(300, info.getMinor());
        assertEquals(1, info.getMinorChange());
        // Saving the minor leaves the major's change type untouched at 0.
        assertEquals(0, info.getMajorChange());
    }

    @Test
    public void majorChecks() {
        SetMajorMinorActivity a = open(SetMajorMinorActivity.class, 1);
        assertEquals(a.getString(R.string.major), text(a, R.id.majorminor));
        type(a, R.id.curr_textview, "65535");
        save(a);
        refused(a, R.string.no_select);
        a.findViewById(R.id.rb_dizeng).performClick();
        // 65536 is one past 65535. The field ends up empty, so Save is refused with no_select even
        // though a radio is checked.
        type(a, R.id.curr_textview, "65536");
        assertEquals("", text(a, R.id.curr_textview));
        save(a);
        refused(a, R.string.no_select);
        // An eleven-digit value is refused with majorerror, and nothing is stored.
        type(a, R.id.curr_textview, "99999999999");
        save(a);
        refused(a, R.string.majorerror);
        assertEquals(0, info.getMajorChange());
        // 65535 shows as ffff; it is saved with change type 2 for rb_dizeng.
        type(a, R.id.curr_textview, "65535");
        assertEquals("ffff", text(a, R.id.shiliujinzi));
        save(a);
        saved(a, 18);
        assertEquals(65535, info.getMajor());
        assertEquals(2, info.getMajorChange());
        SetMajorMinorActivity b = open(SetMajorMinorActivity.class, 1);
        assertEquals("65535", text(b, R.id.curr_textview));
        assertTrue(((android.widget.RadioButton) b.findViewById(R.id.rb_dizeng)).isChecked());
    }

    @Test
    public void measuredPowerAndDeviceNameAreStored() {
        // Position 3 edits the measured power and position 6 the device name, with the label taken
        // from ibeacon_name.
        SetMeasuredPowerActivity a = open(SetMeasuredPowerActivity.class, 3);
        type(a, R.id.curr_textview, "-59");
        save(a);
        saved(a, 18);
        assertTrue(info.isInputCalibratedTxPower());
        assertEquals(-59, info.getCalibratedTxPower());
        SetMeasuredPowerActivity b = open(SetMeasuredPowerActivity.class, 6);
        assertEquals(b.getString(R.string.ibeacon_name), text(b, R.id.majorminor));
        type(b, R.id.curr_textview, "Hall beacon1");
        save(b);
        saved(b, 18);
        assertTrue(info.isInputDeviceName());
        assertEquals("Hall beacon1", info.getDeviceName());
    }

    @Test
    public void measuredPowerAndNameChecks() {
        // The refusals come in this order: empty gives txpower_not_empty, a non-number gives
        // inputnumber, and 1 or -128 give txpower_tip. -127 is saved and shown again on reopen.
        SetMeasuredPowerActivity a = open(SetMeasuredPowerActivity.class, 3);
        save(a);
        refused(a, R.string.txpower_not_empty);
        type(a, R.id.curr_textview, "-4x");
        save(a);
        refused(a, R.string.inputnumber);
        for (String bad : new String[]{"1", "-128"}) {
            type(a, R.id.curr_textview, bad);
            save(a);
            refused(a, R.string.txpower_tip);
        }
        assertFalse(info.isInputCalibratedTxPower());
        type(a, R.id.curr_textview, "-127");
        save(a);
        saved(a, 18);
        assertEquals("-127", text(open(SetMeasuredPowerActivity.class, 3), R.id.curr_textview));
        SetMeasuredPowerActivity b = open(SetMeasuredPowerActivity.class, 6);
        save(b);
        refused(b, R.string.notice_device_name);
        // The 13-character name is refused with ibeacon_nametip, while the 12-character "Hall
        // beacon1" was accepted.
        type(b, R.id.curr_textview, "Thirteen char");
        save(b);
        refused(b, R.string.ibeacon_nametip);
        assertFalse(info.isInputDeviceName());
    }

    @Test
    public void transmissionPowerLevelIsStored() {
        SetTransmissionPowerActivity a = open(SetTransmissionPowerActivity.class, 0);
        // The editor lists eight levels. Saving before any row is tapped keeps it open and stores
        // nothing.
        assertEquals(8, ((ListView) a.findViewById(R.id.uuidlistview)).getAdapter().getCount());
        save(a);
        assertFalse(a.isFinishing());
        assertFalse(info.isInputTxPower());
        tapRow(a, 5);
        save(a);
        saved(a, 19);
        assertTrue(info.isInputTxPower());
        assertEquals(5, info.getTxPower());
        // reopened, level 5 is preselected and saved again without a tap
        SetTransmissionPowerActivity b = open(SetTransmissionPowerActivity.class, 0);
        save(b);
        saved(b, 19);
        assertEquals(5, info.getTxPower());
    }

    @Test
    public void restartPasswordIsStoredAndChecked() {
        // Empty gives number_err and seven digits give number_format; eight digits are stored and
        // close the editor.
        SetRestartPwsActivity a = open(SetRestartPwsActivity.class, 0);
        save(a);
        refused(a, R.string.number_err);
        type(a, R.id.chang_textview, "1234567");
        save(a);
        refused(a, R.string.number_format);
        assertFalse(info.isInputRestartPws());
        type(a, R.id.chang_textview, "12345678");
        save(a);
        assertTrue(a.isFinishing());
        assertTrue(info.isInputRestartPws());
        assertEquals("12345678", info.getRestartPws());
    }
}
