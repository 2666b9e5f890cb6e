/*
 * Runs the connection test, reached from the About screen's tools row, over the eight host beacons
 * one device at a time. Start shows a progress dialog until the first device's information screen
 * opens. Back from that screen drops the link and moves on to the next device. A device that never
 * answers leaves the dialog up, and a new Start begins again from the first device.
 */
package com.veldelio.multibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.HostRule;

/** The connection test: each listed device in turn is reached through the link and shows its device information. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestTest {
    @Rule
    public HostRule host = new HostRule();
    private Screens screens;

    @Before
    public void openList() {
        screens = new Screens();
        screens.open(AboutActivity.class);
        screens.tap(R.id.tools_connect_auto);
        // Fills the list before each test, so every test starts with the eight advertised devices.
        host.advertise(1000);
    }

    /** The device information SysInfoActivity shows, label and value a row. */
    private String shownInformation() {
        ListView list = screens.top(SysInfoActivity.class).findViewById(R.id.uuidlistview);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            // Each row's uuidselectimage view is a TextView holding the value for that label.
            rows.append(((TextView) row.findViewById(R.id.uuidtextview)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.uuidselectimage)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void startShowsEachDevicesInformationInTurn() {
        assertEquals(8, ((ListView) screens.top().findViewById(R.id.new_devices)).getAdapter().getCount());
        screens.tap(R.id.btn_start);
        assertTrue(ConnectTestDeviceListActivity.progressDialog.isShowing());
        screens.idle(3000);
        assertFalse(ConnectTestDeviceListActivity.progressDialog.isShowing());
        assertEquals("Manufacturer=Test Maker;Model number=TB-1;Serial number=SN000001;Firmware revision=1.0.07;"
                + "Hardware revision=HW 1.0;Software revision=SW 1.0;System ID=0102030405060708;Certification data=FE00;", shownInformation());
        assertTrue(host.beacon("C1:00:00:00:00:01").connected());

        screens.tap(R.id.btn_back).idle(3000);
        // Back moves on to the second device, whose firmware reads differently, and the first
        // device's link is dropped.
        assertTrue(shownInformation().contains("Firmware revision=2.0.1 Complet;"));
        assertFalse(host.beacon("C1:00:00:00:00:01").connected());
        assertTrue(host.beacon("C1:00:00:00:00:02").connected());
    }

    @Test
    public void anUnreachableDeviceLeavesTheSpinnerAndStartAgainBeginsAtTheTop() {
        host.beacon("C1:00:00:00:00:02").silent = true;
        // V3 never answers: after Back from A5 and a long wait, the list is still on top with its
        // dialog.
        screens.tap(R.id.btn_start).idle(3000).tap(R.id.btn_back).idle(10000);
        assertTrue(screens.top() instanceof ConnectTestDeviceListActivity);
        assertTrue(ConnectTestDeviceListActivity.progressDialog.isShowing());

        // Cancelling the dialog lets Start run again, and the run reconnects A5 first.
        ConnectTestDeviceListActivity.progressDialog.cancel();
        screens.tap(R.id.btn_start).idle(3000);
        assertTrue(shownInformation().contains("Manufacturer=Test Maker;"));
        assertTrue(host.beacon("C1:00:00:00:00:01").connected());
    }
}
