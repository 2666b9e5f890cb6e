package com.veldelio.multibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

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

import host.HostRule;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {
    static final String S01 = "C1:00:00:00:00:05", S00 = "C1:00:00:00:00:06";
    @Rule
    public HostRule host = new HostRule();

    @Before
    public void clearChartHistory() {
        ChartActivity.temperatureValues.clear();
        ChartActivity.humidityValues.clear();
    }

    static ActivityController<TempActivity> openTemp(String mac, String temp, String humi) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempActivity.class)
                .putExtra("mac", mac).putExtra("temp", temp).putExtra("humi", humi);
        return Robolectric.buildActivity(TempActivity.class, intent).setup();
    }

    static String shown(Activity temp) {
        return ((TextView) temp.findViewById(R.id.tv_temp)).getText() + "/" + ((TextView) temp.findViewById(R.id.tv_humidity)).getText();
    }

    static String plotted(ChartActivity chart) {
        LineData data = ((LineChart) chart.findViewById(R.id.line_chart)).getData();
        return last(data.getDataSetByIndex(0)) + "/" + last(data.getDataSetByIndex(1));
    }

    static String last(LineDataSet set) {
        return String.format(Locale.US, "%.2f", set.getValues().get(set.getValues().size() - 1).getY());
    }

    @Test
    public void tempScreenShowsTheSensorAtOnceFollowsItAndScansOnlyWhileShown() {
        ActivityController<TempActivity> temp = openTemp(S01, "23.50", "25.75");
        assertEquals("23.50/25.75", shown(temp.get()));
        host.advertise(1000);
        host.advertise(1000);
        assertEquals("24.25/32.75", shown(temp.get()));

        temp.pause();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        host.advertise(1000);
        assertEquals("24.25/32.75", shown(temp.get()));

        temp.resume();
        host.advertise(1000);
        assertEquals("23.50/25.75", shown(temp.get()));
    }

    @Test
    public void chartButtonOpensAChartOfTemperatureOnTheLeftAndHumidityOnTheRight() {
        ActivityController<TempActivity> temp = openTemp(S01, "23.50", "25.75");
        temp.get().findViewById(R.id.look_chart).performClick();
        Intent next = shadowOf(temp.get()).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), next.getComponent().getClassName());
        temp.pause();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, next).setup().get();

        List<String> points = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            host.advertise(1000);
            points.add(plotted(chart));
        }
        assertEquals(Arrays.asList("23.50/25.75", "24.25/32.75", "-4.50/30.00"), points);
        LineChart view = chart.findViewById(R.id.line_chart);
        assertEquals(YAxis.AxisDependency.LEFT, view.getData().getDataSetByIndex(0).getAxisDependency());
        assertEquals(YAxis.AxisDependency.RIGHT, view.getData().getDataSetByIndex(1).getAxisDependency());
        assertEquals(-40f, view.getAxisLeft().mAxisMinimum, 0f);
        assertEquals(105f, view.getAxisRight().mAxisMaximum, 0f);
    }

    /** Each sensor's three frames as the Temp screen and the chart show them. */
    @Test
    public void bothFrameLayoutsDecodeAlikeOnEveryScreenNegativesIncluded() {
        List<String> s01 = Arrays.asList("23.50/25.75", "24.25/32.75", "-4.50/30.00");
        List<String> s00 = Arrays.asList("23.50/50.00", "24.00/52.00", "-4.50/45.00");
        for (String mac : new String[]{S01, S00}) {
            List<String> onTemp = new ArrayList<>(), onChart = new ArrayList<>();
            ActivityController<TempActivity> temp = openTemp(mac, null, null);
            for (int i = 0; i < 3; i++) {
                host.advertise(1000);
                onTemp.add(shown(temp.get()));
            }
            temp.pause();
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, new Intent().putExtra("mac", mac)).setup().get();
            for (int i = 0; i < 3; i++) {
                host.advertise(1000);
                onChart.add(plotted(chart));
            }
            assertEquals(mac == S01 ? s01 : s00, onTemp);
            assertEquals(onTemp, onChart);
        }
    }
}
