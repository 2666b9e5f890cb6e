/*
 * Checks the beacon list rules: three comparators that order scanned beacons, the adapter filter
 * that matches name or MAC, the batch adapter's selection across a reorder, and the filter view's
 * summary line. Four fixture beacons, each missing one of name, MAC, major or minor, feed the sort
 * and filter tests. Sorting works on a copy, so every comparator starts from the declared order a,
 * b, c, d, which is the order ties keep. Filtering finishes after the call returns, so the helper
 * settles before reading the adapter's data.
 */
package com.dorlarix.BeaconConf.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlarix.BeaconConf.data.UserMajor;
import com.dorlarix.BeaconConf.data.UserMinor;
import com.dorlarix.BeaconConf.data.UserRssi;
import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconManager;
import com.veldelio.multibeacon.R;
import com.veldelio.multibeacon.views.FilterView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.HostRule;
import host.Start;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    @Rule
    public HostRule host = new HostRule();

    /**
     * Builds a MinewBeacon through its setters, passing null name, MAC, major or minor through
     * unchanged so each rule meets its missing-value case.
     */
    private static MinewBeacon beacon(String name, String mac, int rssi, String major, String minor) {
        MinewBeacon b = new MinewBeacon();
        b.setName(name);
        b.setMacAddress(mac);
        b.setRssi(rssi);
        b.setMajor(major);
        b.setMinor(minor);
        return b;
    }

    /**
     * RSSIs -80, -50, -65 and -40 give the strength order d, b, c, a. Majors 9, 10, none and 9
     * sort numerically to a, d, b, c, where a string order would put "10" before "9".
     */
    private final MinewBeacon a = beacon("Alpha", "AA:BB:CC:00:00:01", -80, "9", null);
    private final MinewBeacon b = beacon(null, "AA:BB:CC:00:00:02", -50, "10", "2");
    private final MinewBeacon c = beacon("Gamma", "AA:BB:CC:00:00:03", -65, null, "10");
    private final MinewBeacon d = beacon("alphabet", null, -40, "9", "1");

    /**
     * The input is copied so the shared list stays a, b, c, d for each assertion; with a stable
     * sort, the tie between a and d on major depends on that input order.
     */
    private static List<MinewBeacon> sorted(List<MinewBeacon> beacons, java.util.Comparator<MinewBeacon> order) {
        List<MinewBeacon> list = new ArrayList<>(beacons);
        list.sort(order);
        return list;
    }

    @Test
    public void sortOrders() {
        List<MinewBeacon> all = Arrays.asList(a, b, c, d);
        assertEquals(Arrays.asList(d, b, c, a), sorted(all, new UserRssi()));  // strongest first
        assertEquals(Arrays.asList(a, d, b, c), sorted(all, new UserMajor())); // numeric, none last, ties keep order
        // Minors 1, 2 and 10 sort numerically to d, b, c, and a, which has no minor, goes last.
        assertEquals(Arrays.asList(d, b, c, a), sorted(all, new UserMinor()));
    }

    /**
     * Filter.filter does its work off the calling thread and publishes afterwards, so the
     * adapter's data is read only after Start.settle(0).
     */
    private List<MinewBeacon> filter(DeviceListAdapter adapter, String text) throws Exception {
        adapter.getFilter().filter(text);
        Start.settle(0);
        return adapter.getData();
    }

    @Test
    public void filterMatchesNameOrMacIgnoringCaseAndColons() throws Exception {
        // The adapter's source is the manager singleton's scanned list, so it is filled here
        // before the adapter is built.
        MinewBeaconManager.getInstance(RuntimeEnvironment.getApplication()).getScannedBeacons().addAll(Arrays.asList(a, b, c, d));
        DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList(a), filter(adapter, "ALPHA")); // d has no MAC: never listed
        assertEquals(Arrays.asList(b), filter(adapter, "00:00:02"));      // b has no name: by MAC
        // Colons are ignored: "CC000003" matches c's MAC "AA:BB:CC:00:00:03" once its colons are
        // dropped.
        assertEquals(Arrays.asList(c), filter(adapter, "CC000003"));
        // Empty text lists every beacon that has a MAC, in source order, so d is still left out.
        assertEquals(Arrays.asList(a, b, c), filter(adapter, ""));
        assertEquals(0, filter(adapter, "zeta").size());
        // The list kept here has to stay unchanged after the next run, which means each filter
        // result is a new list rather than a refill of the old one.
        List<MinewBeacon> shown = filter(adapter, "gamma");
        filter(adapter, "alpha");                                     // a later run leaves the shown list alone
        assertEquals(Arrays.asList(c), shown);
    }

    @Test
    public void batchSelectionKeepsEachBeaconAfterTheListReorders() {
        // Selection follows the beacon, not the row: setItem(0) picks a, then after the reorder
        // picks b, and both must remain selected.
        BatchSetAdapter batch = new BatchSetAdapter(RuntimeEnvironment.getApplication());
        batch.setData(Arrays.asList(a, b));
        batch.setItem(0);                                             // a at row 0
        batch.setData(Arrays.asList(b, a));
        batch.setItem(0);                                             // b, now at row 0
        List<String> macs = new ArrayList<>();
        for (MinewBeacon selected : batch.getConnectData()) macs.add(selected.getMacAddress());
        // Natural ordering of the MAC strings makes the check independent of the order
        // getConnectData returns.
        macs.sort(null);
        assertEquals(Arrays.asList(a.getMacAddress(), b.getMacAddress()), macs);
    }

    @Test
    public void filterViewSummaryTakesOnlyTheBarsLowEndAsNoLimit() {
        // FilterView is given a set-up activity so its layout is inflated with an activity context
        // before its child views are looked up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilterView view = new FilterView(activity, null);
        EditText text = view.findViewById(R.id.et_mac_name);
        SeekBar bar = view.findViewById(R.id.seek_bar_rssi);
        TextView summary = view.findViewById(R.id.tv_filter_show);
        text.setText("a");
        assertEquals("a", summary.getText().toString()); // the bar starts at its low end
        // Progress 100 is shown as "0dBm", and with empty text the summary holds only that RSSI
        // part.
        bar.setProgress(100);
        text.setText("");
        assertEquals("0dBm", summary.getText().toString());
        // Back at the low end and with empty text nothing limits the list, so the summary falls
        // back to the no_filter string.
        bar.setProgress(0);
        text.setText("a");
        text.setText("");
        assertEquals(activity.getString(R.string.no_filter), summary.getText().toString());
    }
}
