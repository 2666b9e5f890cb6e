/*
 * Exercises the beacon list screen on the simulated host: the permission and Bluetooth gate, the
 * missing-BLE exit, row contents, text and QR filtering, the sort and freeze buttons,
 * pull-to-refresh and the back dialog. Each test calls start() first, which builds the screen into
 * the shared controller and screen fields that every helper reads. The scan helper makes each
 * simulated beacon advertise and lets a second pass per round, so rows only change after a scan.
 * close() tears the screen down after each test, if one was built.
 */
package com.veldelio.multibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.melrelix.beaconset.MinewBeaconManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import host.Beacons;
import host.HostRule;
import host.Start;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    @Rule
    public HostRule host = new HostRule();
    /**
     * Both fields stay null until start() runs, which is why close() checks controller before
     * tearing down.
     */
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity screen;

    private void start() throws Exception {
        // setup() takes the screen through create, start and resume, and settle(0) then runs
        // whatever the screen scheduled for now.
        controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        screen = controller.get();
        Start.settle(0);
    }

    /**
     * Each round makes the current simulated beacons advertise once, then lets 1000 ms pass so the
     * list can take the advertisements in. The rows are read only after the last round.
     */
    private List<String> scan(int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            Beacons.current.advertise();
            Start.settle(1000);
        }
        return Start.rows(screen);
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        Start.settle(0);
    }

    private void confirmDialog() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle(0);
    }

    /** Answers the app's last runtime permission request as the system does once the user allowed it. */
    private void allowRequested(String... expected) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only checks that the request covers the expected permissions; the request may ask for
        // more.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(expected)));
        // The grant goes into the shadow application first, so the screen's own permission checks
        // agree with the result it is about to receive.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A fresh int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // requested permission is reported as granted.
        int[] granted = new int[request.requestedPermissions.length];
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Start.settle(0);
    }

    /** The next screen the app started for a result, past the system's permission requests. */
    private ShadowActivity.IntentForResult nextStarted() {
        ShadowActivity.IntentForResult next;
        // requestPermissions shows up as a started-for-result intent with
        // ACTION_REQUEST_PERMISSIONS; those are skipped. The loop returns null once no started
        // screen is left.
        do {
            next = shadowOf(screen).getNextStartedActivityForResult();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction()));
        return next;
    }

    private void type(String text) throws Exception {
        ((EditText) screen.findViewById(R.id.edittextname)).setText(text);
        Start.settle(100);
    }

    private String filterText() {
        return ((EditText) screen.findViewById(R.id.edittextname)).getText().toString();
    }

    @After
    public void close() {
        // Pause, stop and destroy end the screen's lifecycle so it does not outlive its test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void startAsksPermissionsThenBluetoothThenScans() throws Exception {
        // With every host permission denied and Bluetooth off, the screen has to start behind its
        // permission panel with no connect service bound.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(HostRule.PERMISSIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_permission).getVisibility());
        assertNull(MinewBeaconManager.getInstance(screen).getConnectService());

        // The request button shows an explaining dialog, and only its OK leads to the runtime
        // permission request answered below.
        tap(R.id.btn_request_permission);
        confirmDialog();
        allowRequested(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permissions are granted, the panel is gone and the connect service exists.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_permission).getVisibility());
        assertTrue(MinewBeaconManager.getInstance(screen).getConnectService() != null);

        // Bluetooth is off: one enable request; OK (the system turned it on) starts the scan
        ShadowActivity.IntentForResult enable = nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // Only one enable request is made; a second nextStarted() finds nothing.
        assertNull(nextStarted());
        // While Bluetooth is still off, a scan round shows no rows.
        assertEquals(0, scan(1).size());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
        // After the enable request returns OK, two rounds fill the list with all seven beacons.
        assertEquals(7, scan(2).size());
    }

    @Test
    public void withoutBleTheScreenSaysSoAndCloses() throws Exception {
        // With BLE reported absent, start() ends in the "Not Support BLE" toast and the screen
        // finishing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals("Not Support BLE", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsShowWhatEachBeaconAdvertises() throws Exception {
        start();
        List<String> rows = scan(2);
        assertEquals(7, rows.size());
        // The counter view shows the number of rows in parentheses, here " (7)".
        assertEquals(" (7)", Start.describe(screen.findViewById(R.id.tv_device_num)));
        // Fields are joined by " | " in this order: name, battery icon, an optional millivolt
        // reading (present for row 3 only), signal icon, RSSI label, MAC, UUID, major, minor,
        // distance and a YES/NO flag. Row 0's UUID keeps its dashes and row 3's has none.
        assertEquals("Beacon A5 | [ic_battery4] | [icon_rssi6] | RSSI | MAC:C1:00:00:00:00:01 | "
                + "UUID:0F3E1D2C-4B5A-4968-8776-A5B4C3D2E1F0 | 100 | 7 | 1.01m | YES", rows.get(0));
        assertEquals("Beacon F2 | [ic_battery3] | 2950mv | [icon_rssi5] | RSSI | MAC:C1:00:00:00:00:04 | "
                + "UUID:5D2F7A103C4B4E6F8A9B0C1D2E3F4A5B | 101 | 9 | 3.78m | NO", rows.get(3));
        // Sensor 01's temperature is matched as any signed value with two decimals; only its
        // humidity is fixed at 32.75%.
        assertTrue(rows.get(4), rows.get(4).matches("Sensor 01 \\|.*\\| YES \\| temp:-?\\d+\\.\\d\\d℃ \\| humi:32.75%"));
        assertTrue(rows.get(5), rows.get(5).endsWith("| temp:24.00℃ | humi:52.00%"));
        assertTrue(rows.get(6), rows.get(6).contains("[icon_rssi4]"));
    }

    @Test
    public void typedTextFiltersByNameOrMacAndClearEmptiesIt() throws Exception {
        start();
        scan(2);
        // "beacon" in lower case still leaves five rows, so the name match ignores case, and the
        // clear button appears once there is text.
        type("beacon");
        assertEquals(5, Start.rows(screen).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_clear).getVisibility());
        // A lower-case MAC filters the list down to Sensor 01, so the MAC match ignores case too.
        type("c1:00:00:00:00:05");
        assertTrue(Start.rows(screen).get(0).startsWith("Sensor 01"));
        // "000006" still leaves one row after a new scan. The filter stays in force across scans,
        // although no shown MAC holds that text with its colons.
        type("000006");
        assertEquals(1, scan(1).size());
        // Clear empties the field and hides its button as INVISIBLE, not GONE; the next scan shows
        // all seven rows again.
        tap(R.id.rl_clear);
        assertEquals("", filterText());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rl_clear).getVisibility());
        assertEquals(7, scan(1).size());
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        // Takes the word just before each row's first " | ". For "Beacon A5 | …", the separator is
        // at 9, the space before it is at 6, so substring(7, 9) is "A5". A one-word name such as
        // "Mute" has no earlier space, so lastIndexOf returns -1 and the whole name is kept.
        for (String row : Start.rows(screen)) names.append(row.substring(row.lastIndexOf(' ', row.indexOf(" | ") - 1) + 1, row.indexOf(" | "))).append(' ');
        return names.toString().trim();
    }

    @Test
    public void sortButtonsOrderTheListAndFreezeStopsIt() throws Exception {
        start();
        scan(2);
        tap(R.id.paixun4); // frozen at start: unfreeze
        // Each order is checked only after a new scan round, since the rows are re-sorted when
        // advertisements arrive.
        tap(R.id.paixun1);
        scan(1);
        assertEquals("A5 01 V3 F2 Old 00 Mute", names());
        tap(R.id.paixun2);
        scan(1);
        assertEquals("A5 Old Mute F2 V3 01 00", names());
        // The selected sort button switches its background to icon_major_blue.
        assertEquals(R.drawable.icon_major_blue, shadowOf(screen.findViewById(R.id.paixun2).getBackground()).getCreatedFromResId());
        tap(R.id.paixun3);
        scan(1);
        assertEquals("V3 Old A5 Mute F2 01 00", names());

        tap(R.id.paixun1);
        tap(R.id.paixun4); // freeze: a stronger signal no longer moves its row
        // Beacon C1:00:00:00:00:08 shows as Mute. A -40 signal moves it to the top under paixun1
        // only once the freeze is lifted, so that order follows signal strength.
        host.beacon("C1:00:00:00:00:08").rssi = -40;
        scan(1);
        assertEquals("A5 01 V3 F2 Old 00 Mute", names());
        tap(R.id.paixun4);
        scan(1);
        assertEquals("Mute A5 01 V3 F2 Old 00", names());
    }

    @Test
    public void pullToRefreshClearsAndRescans() throws Exception {
        start();
        scan(2);
        // Switching Mute's beacon off means the rescan should bring back only six rows.
        host.beacon("C1:00:00:00:00:08").off = true;
        SwipeRefreshLayout pull = screen.findViewById(R.id.swipe_refresh_widget);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        Start.settle(1000);
        // The refresh stops the spinner and empties the list at once; rows return only with the
        // next advertisement.
        assertFalse(pull.isRefreshing());
        assertEquals(0, Start.rows(screen).size());
        assertEquals(6, scan(1).size());
    }

    @Test
    public void qrCodeAsksForTheCameraAndItsMacFilters() throws Exception {
        // With the camera denied, the QR button has to go through the explaining dialog and a
        // permission request before the capture screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        scan(2);
        tap(R.id.btn_qcor);
        confirmDialog();
        allowRequested(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = nextStarted();
        assertEquals(MipcaActivityCapture.class.getName(), capture.intent.getComponent().getClassName());

        // the capture screen opens (Robolectric's camera gives it no frames); a decoded code returns
        ActivityController<MipcaActivityCapture> camera = Robolectric.buildActivity(MipcaActivityCapture.class, capture.intent).setup();
        Start.settle(0);
        // A decoded MAC is handed to the capture screen directly. It finishes, and its result code
        // and intent are passed back to the list by hand.
        camera.get().barcodeResult(new BarcodeResult(new Result("C1:00:00:00:00:05", null, null, BarcodeFormat.QR_CODE), null));
        assertTrue(camera.get().isFinishing());
        shadowOf(screen).receiveResult(capture.intent, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
        camera.pause().stop().destroy();
        // The scanned MAC becomes the filter text, leaving one row after the next scan.
        assertEquals("C1:00:00:00:00:05", filterText());
        assertEquals(1, scan(1).size());

        // A result whose text is not a MAC shows the error_mac toast and keeps the earlier filter.
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("result", "not a mac"));
        Start.settle(0);
        assertEquals(screen.getString(R.string.error_mac), ShadowToast.getTextOfLatestToast());
        assertEquals("C1:00:00:00:00:05", filterText());
    }

    @Test
    public void backAsksToExitAndBluetoothChangesReachTheListener() throws Exception {
        start();
        // Bluetooth going off and then back on each lead to one setMinewbeaconManagerListener log
        // under the checkBluetooth tag, so two are counted.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Start.settle(0);
        assertEquals(2, ShadowLog.getLogsForTag("checkBluetooth").stream().filter(l -> l.msg.startsWith("setMinewbeaconManagerListener")).count());

        // Back does not close the screen at once. It shows the popup_message dialog, and only its
        // OK finishes the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.popup_message), shadowOf(exit).getMessage().toString());
        confirmDialog();
        assertTrue(screen.isFinishing());
    }
}
