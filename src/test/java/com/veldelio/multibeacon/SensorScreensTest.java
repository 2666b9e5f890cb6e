/*
 * Checks that the simulated sensors' temperature and humidity read the same on every screen that
 * shows them: the list row, the extras of the tapped row's intent, the Temp screen and the chart.
 * Each call to advertise() moves every simulated beacon to its next of three frames, then back to
 * the first. A check therefore depends on how many advertisements came before it. The static
 * helpers open screens, filter the list and read values back as "temperature/humidity" strings.
 * The chart's history is cleared before each test.
 */
package com.veldelio.multibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Beacons;
import host.HostRule;
import host.Start;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    /**
     * MACs of the two sensors, whose frames use layouts 01 and 00.
     */
    static final String S01 = "C1:00:00:00:00:05", S00 = "C1:00:00:00:00:06";
    @Rule
    public HostRule host = new HostRule();

    @Before
    public void clearChartHistory() {
        // The chart's value lists are static fields, so without clearing, points left by an
        // earlier test would still be plotted.
        ChartActivity.temperatureValues.clear();
        ChartActivity.humidityValues.clear();
    }

    static ActivityController<TempActivity> openTemp(String mac) {
        // Opens the Temp screen directly for a MAC, without going through the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempActivity.class).putExtra("mac", mac);
        return Robolectric.buildActivity(TempActivity.class, intent).setup();
    }

    static ActivityController<DeviceListActivity> startList() throws Exception {
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class).setup();
        Start.settle(0);
        return list;
    }

    void advertise() throws Exception {
        Beacons.current.advertise();
        Start.settle(1000);
    }

    /** Filters the list down to the named beacon and gives its row. */
    static String filter(DeviceListActivity list, String name) throws Exception {
        ((EditText) list.findViewById(R.id.edittextname)).setText(name);
        // Gives the list 100 ms to apply the filter, then returns the top row, assuming the name
        // leaves its sensor first.
        Start.settle(100);
        return Start.rows(list).get(0);
    }

    /** The named sensor's row as "temperature/humidity". */
    static String row(DeviceListActivity list, String name) throws Exception {
        // Captures the text between "temp:" and ℃ and between "humi:" and %. For example,
        // "temp:23.50℃ | humi:25.75%" gives "23.50/25.75".
        Matcher m = Pattern.compile("temp:(\\S+)℃ \\| humi:(\\S+)%").matcher(filter(list, name));
        assertTrue(m.find());
        return m.group(1) + "/" + m.group(2);
    }

    /** Taps the list's first row and gives the screen it started. */
    static Intent tapFirstRow(DeviceListActivity list) throws Exception {
        ((RecyclerView) list.findViewById(R.id.devicelist_recycle)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Start.settle(0);
        // Returns the intent the row's tap started, which also takes it off the shadow's queue.
        return shadowOf(list).getNextStartedActivity();
    }

    static String shown(Activity temp) {
        return ((TextView) temp.findViewById(R.id.tv_temp)).getText() + "/" + ((TextView) temp.findViewById(R.id.tv_humidity)).getText();
    }

    static String plotted(ChartActivity chart) {
        LineData data = ((LineChart) chart.findViewById(R.id.line_chart)).getData();
        return last(data.getDataSetByIndex(0)) + "/" + last(data.getDataSetByIndex(1));
    }

    static String last(LineDataSet set) {
        // Formats the newest point's Y value with two decimals in US locale, so -4.5 gives "-4.50"
        // whatever the default locale's decimal mark is.
        return String.format(Locale.US, "%.2f", set.getValues().get(set.getValues().size() - 1).getY());
    }

    @Test
    public void tappedSensorShowsAtOnceThenFollowsItsAdvertisementsScanningOnlyWhileShown() throws Exception {
        ActivityController<DeviceListActivity> list = startList();
        advertise();
        assertEquals("23.50/25.75", row(list.get(), "Sensor 01"));
        Intent tapped = tapFirstRow(list.get());
        assertEquals(TempActivity.class.getName(), tapped.getComponent().getClassName());
        // The list goes to the background, as it would when the Temp screen opens over it.
        list.pause().stop();
        ActivityController<TempActivity> temp = Robolectric.buildActivity(TempActivity.class, tapped).setup();
        // The Temp screen shows the tapped row's values before any new advertisement arrives.
        assertEquals("23.50/25.75", shown(temp.get()));
        advertise();
        assertEquals("24.25/32.75", shown(temp.get()));

        temp.pause();
        // While the Temp screen is paused, no LE scan is active, and the next advertisement leaves
        // the shown values unchanged.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        advertise();
        assertEquals("24.25/32.75", shown(temp.get()));

        temp.resume();
        advertise();
        // The third frame was advertised while the screen was paused, so after resume the next
        // advertisement shows the first frame again.
        assertEquals("23.50/25.75", shown(temp.get()));
    }

    @Test
    public void chartButtonOpensAChartOfTemperatureOnTheLeftAndHumidityOnTheRight() throws Exception {
        ActivityController<TempActivity> temp = openTemp(S01);
        // The chart button starts ChartActivity; the Temp screen is paused before the chart is
        // built over it.
        temp.get().findViewById(R.id.look_chart).performClick();
        Intent next = shadowOf(temp.get()).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), next.getComponent().getClassName());
        temp.pause();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, next).setup().get();

        List<String> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            advertise();
            points.add(plotted(chart));
        }
        // Three advertisements plot the three frames in order, including the value below zero.
        assertEquals(Arrays.asList("23.50/25.75", "24.25/32.75", "-4.50/30.00"), points);
        LineChart view = chart.findViewById(R.id.line_chart);
        // Data set 0 (temperature) uses the left axis, set 1 (humidity) the right one, and the
        // axes run down to -40 on the left and up to 105 on the right.
        assertEquals(YAxis.AxisDependency.LEFT, view.getData().getDataSetByIndex(0).getAxisDependency());
        assertEquals(YAxis.AxisDependency.RIGHT, view.getData().getDataSetByIndex(1).getAxisDependency());
        assertEquals(-40f, view.getAxisLeft().mAxisMinimum, 0f);
        assertEquals(105f, view.getAxisRight().mAxisMaximum, 0f);
    }

    /**
     * Each sensor's three frames (layouts 01 and 00, the third one below zero) as the list row, the
     * row's tap, the Temp screen and the chart give them.
     */
    @Test
    public void bothFrameLayoutsDecodeAlikeOnEveryScreenNegativesIncluded() throws Exception {
        String[] names = {"Sensor 01", "Sensor 00"}, macs = {S01, S00};
        List<List<String>> expected = Arrays.asList(Arrays.asList("23.50/25.75", "24.25/32.75", "-4.50/30.00"),
                Arrays.asList("23.50/50.00", "24.00/52.00", "-4.50/45.00"));
        // Per sensor, one list of values read from its row and one read from its tap extras.
        List<List<String>> onList = Arrays.asList(new ArrayList<>(), new ArrayList<>()), onTap = Arrays.asList(new ArrayList<>(), new ArrayList<>());
        ActivityController<DeviceListActivity> list = startList();
        for (int round = 0; round < 3; round++) {
            advertise();
            for (int s = 0; s < 2; s++) {
                onList.get(s).add(row(list.get(), names[s]));
                Intent tapped = tapFirstRow(list.get());
                onTap.get(s).add(tapped.getStringExtra("temp") + "/" + tapped.getStringExtra("humi"));
            }
            // The refresh empties the list, so the next round's rows come only from that round's
            // advertisement.
            list.get().onRefresh();
        }
        list.pause().stop();
        for (int s = 0; s < 2; s++) {
            List<String> onTemp = new ArrayList<>(), onChart = new ArrayList<>();
            // Each sensor gets three advertisements on the Temp screen and three on the chart,
            // opened with only a mac extra. Six advertisements are two full cycles, so both
            // sensors start from their first frame.
            ActivityController<TempActivity> temp = openTemp(macs[s]);
            for (int i = 0; i < 3; i++) {
                advertise();
                onTemp.add(shown(temp.get()));
            }
            temp.pause();
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, new Intent().putExtra("mac", macs[s])).setup().get();
            for (int i = 0; i < 3; i++) {
                advertise();
                onChart.add(plotted(chart));
            }
            // All four views must give the same three values, in the same order, for each sensor.
            assertEquals(expected.get(s), onList.get(s));
            assertEquals(expected.get(s), onTap.get(s));
            assertEquals(expected.get(s), onTemp);
            assertEquals(expected.get(s), onChart);
        }
    }
}
