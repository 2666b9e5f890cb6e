/*
 * Drives the detail screen against the simulated beacon host, from opening to reset. A tap on the
 * list row connects to the beacon, and the list's started intent supplies the mac the detail
 * screen is built with. The test then checks the rows shown and edits one value through the editor
 * screen. Confirming the reset dialog writes the changes to the simulated beacon. Order matters:
 * the connection must be up before the screen opens, the edit must come before the reset, and only
 * after the reset is the connection gone.
 */
package com.veldelio.multibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.veldelio.multibeacon.testutil.DetailUi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Beacons;
import host.HostRule;
import host.Start;

@RunWith(RobolectricTestRunner.class)
public class DetilActivityTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void showsTheConnectedBeaconsValuesAndTheMinorRowsEditReachesTheBeaconOnReset() throws Exception {
        // The list tap starts the connection; letting 3000 ms pass gives it time to finish before
        // the detail screen looks it up by mac.
        DetailUi.tapInList(host, "C1:00:00:00:00:01");
        Start.settle(3000);
        String mac = shadowOf(DetailUi.list).getNextStartedActivity().getStringExtra("mac");

        ActivityController<DetilActivity> controller = Robolectric.buildActivity(DetilActivity.class, new Intent().putExtra("mac", mac)).setup();
        DetilActivity detil = controller.get();
        List<String> rows = Start.rows(detil);
        // Ten rows are listed, each as "label | value": row 0 holds the UUID without dashes, and
        // row 1 holds 100, the same major that reads back later from fff2 as 0064.
        assertEquals(10, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("nb | 0F3E1D2C4B5A49688776A5B4C3D2E1F0"));
        assertTrue(rows.get(1).startsWith("hv | 100"));
        assertTrue(rows.get(6).startsWith("d7 | 10815"));
        assertTrue(rows.get(7).startsWith("hh | Beacon A5"));

        MajorMinorActivity editor = DetailUi.edit(controller, R.string.ia, MajorMinorActivity.class); // the minor row
        // The editor opens on the beacon's current minor, 7, and saving 3333 sends the editor's
        // result back to the detail screen.
        assertEquals("7", DetailUi.text(editor, R.id.curr_textview));
        DetailUi.type(editor, R.id.curr_textview, "3333");
        DetailUi.click(editor, R.id.btn_save);
        controller.resume(); // back from the editor, the screen listens to the connection again
        // The am button opens a dialog whose ci field takes the password; its positive button
        // starts the reset that carries the pending edit.
        detil.findViewById(R.id.am).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ci)).setText("12345678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Eight seconds of simulated time let the writes and the reset reach the host beacon
        // before its characteristics are read.
        HostRule.idle(8000);
        Beacons.Beacon beacon = host.beacon(mac);
        // The typed password reaches ffff as the hex of its ASCII bytes ('1' is 0x31, so
        // "12345678" gives 3132333435363738). The new minor 3333 reads back from fff3 as 0D05
        // (13*256+5), and the major is still 0064, that is 100.
        assertEquals("3132333435363738", beacon.written("ffff"));
        assertEquals("0D05", beacon.value("fff3"));
        assertEquals("0064", beacon.value("fff2"));
        assertEquals("lf", ShadowToast.getTextOfLatestToast());
        // After the reset the screen shows the toast lf and finishes itself.
        assertTrue(detil.isFinishing());
        // the connection is gone now: a screen opened for its mac closes instead of failing
        assertTrue(Robolectric.buildActivity(DetilActivity.class, new Intent().putExtra("mac", mac)).setup().get().isFinishing());
    }
}
