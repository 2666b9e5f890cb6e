/*
 * Scans for beacons and plots the temperature and humidity of the one whose MAC comes in the "mac"
 * extra as two lines on one chart. Each ranging callback decodes that beacon's service data in one
 * of two layouts, appends the rounded readings to two static lists, and rebuilds the chart from
 * them. The lists are static, so readings outlive this activity instance, and onRestart redraws
 * from them. onCreate sets up the chart before the listener, because each callback for the target
 * calls updateChart on it.
 */
package com.veldelio.multibeacon;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.melrelix.beaconset.BluetoothState;
import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconManager;
import com.melrelix.beaconset.MinewBeaconManagerListener;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChartActivity extends AppCompatActivity {

    private MinewBeaconManager beaconManager;
    private String targetMac;
    private LineChart chart;
    /**
     * Index i of both lists is one reading; they are appended and trimmed together, so they keep
     * the same length.
     */
    public static List<Float> temperatureValues = new ArrayList<>();
    public static List<Float> humidityValues = new ArrayList<>();

    /**
     * Stores the target MAC before scanning; onRangeBeacons compares each beacon against it.
     */
    private void startScanning() {
        targetMac = getIntent().getStringExtra("mac");
        beaconManager.startScan();
    }

    private void setupBeaconListener() {
        beaconManager.setMinewbeaconManagerListener(new MinewBeaconManagerListener() {
            @Override
            public void onAppearBeacons(List<MinewBeacon> list) {
            }

            @Override
            public void onRangeBeacons(List<MinewBeacon> beacons) {
                // Every beacon in each batch is checked and only the target's data is used.
                for (MinewBeacon beacon : beacons) {
                    if (beacon.getMacAddress().equals(targetMac)) {
                        float temperature = 0;
                        float humidity = 0;
                        String serviceData = beacon.getServiceData();
                        // First layout: text starting with "E1FF", then "A1" at hex chars 4–5,
                        // then a byte at chars 6–7 equal to 1; the second branch differs only in
                        // that byte being 0.
                        if (serviceData != null && serviceData.startsWith("E1FF") && serviceData.substring(4, 6).equals("A1")
                                && Integer.parseInt(serviceData.substring(6, 8), 16) == 1) {
                            byte[] data = Tools.hexStringToByte(serviceData);
                            // data[5] is a signed Java byte, so the integer part of the
                            // temperature can be negative. The fraction is read unsigned from hex
                            // chars 12–13, for example 0x80 adds 0.5.
                            int temperatureInt = data[5];
                            int temperatureDecimal = Integer.parseInt(serviceData.substring(12, 14), 16);
                            temperature = temperatureInt + (float) temperatureDecimal / 256;
                            // Humidity is read unsigned from hex chars 14–17, an integer byte then
                            // a fraction in 256ths, for example 0x32 and 0x40 give 50 + 64/256 =
                            // 50.25.
                            int humidityInt = Integer.parseInt(serviceData.substring(14, 16), 16);
                            int humidityDecimal = Integer.parseInt(serviceData.substring(16, 18), 16);
                            humidity = humidityInt + (float) humidityDecimal / 256;
                            // Rounds to two decimals; Locale.US keeps the decimal separator a dot,
                            // which Float.parseFloat needs whatever the device locale.
                            String strTemp = String.format(Locale.US, "%.2f", temperature);
                            String strHumi = String.format(Locale.US, "%.2f", humidity);
                            temperatureValues.add(Float.parseFloat(strTemp));
                            humidityValues.add(Float.parseFloat(strHumi));
                        } else if (serviceData != null && serviceData.startsWith("E1FF") && serviceData.substring(4, 6).equals("A1")
                                && Integer.parseInt(serviceData.substring(6, 8), 16) == 0) {
                            // Builds a 4-byte array with the upper two bytes zero, so the 16-bit
                            // field decodes as a signed value. The result is tenths, for
                            // example 235 becomes 23.5.
                            byte[] temData = Tools.hexStringToByte(serviceData.substring(26, 30));
                            byte[] temTmp = new byte[4];
                            byte zeroByte = (byte) 0;
                            temTmp[3] = zeroByte;
                            temTmp[2] = zeroByte;
                            temTmp[1] = temData[1];
                            temTmp[0] = temData[0];
                            int tem = Tools.byteArrayToInt(temTmp, 0);

                            // Humidity uses the same 16-bit layout from hex chars 30–33 and is
                            // also in tenths, for example 655 gives 65.5.
                            byte[] humData = Tools.hexStringToByte(serviceData.substring(30, 34));
                            byte[] humTmp = new byte[4];
                            humTmp[3] = zeroByte;
                            humTmp[2] = zeroByte;
                            humTmp[1] = humData[1];
                            humTmp[0] = humData[0];
                            int hum = Tools.byteArrayToInt(humTmp, 0);
                            temperature = (float) tem / 10;
                            humidity = (float) hum / 10;
                            String strTemp = String.format(Locale.US, "%.2f", temperature);
                            String strHumi = String.format(Locale.US, "%.2f", humidity);
                            temperatureValues.add(Float.parseFloat(strTemp));
                            humidityValues.add(Float.parseFloat(strHumi));
                        }
                        // Runs for every sighting of the target, even when neither layout matched
                        // and nothing was appended, in which case the same points are drawn again.
                        updateChart(temperatureValues, humidityValues);
                        chart.invalidate();
                    }
                }
            }

            @Override
            public void onDisappearBeacons(List<MinewBeacon> list) {
            }

            @Override
            public void onUpdateBluetoothState(BluetoothState bluetoothState) {
            }
        });
    }

    private void initBeaconManager() {
        beaconManager = MinewBeaconManager.getInstance(this);
    }

    /**
     * Configures the chart once: temperature uses the left axis fixed at -40 to 62 and humidity
     * the right axis fixed at 0 to 105. The x axis is hidden because x is only the reading's
     * position in the list.
     */
    private void setupChart() {
        chart = (LineChart) findViewById(R.id.line_chart);

        chart.getDescription().setEnabled(false);
        // no description text
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);
        // set an alternative background color
        chart.setBackgroundColor(Color.LTGRAY);

        Legend legend = chart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(11f);
        legend.setTextColor(Color.BLACK);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        leftAxis.setAxisMaximum(62f);
        leftAxis.setAxisMinimum(-40f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaximum(105f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
    }

    /**
     * Rebuilds both lines from the lists, with x being each reading's index so the oldest shown
     * point is at 0. If the chart already holds data, the values of data set 0 (temperature) and 1
     * (humidity) are replaced and the chart notified; otherwise both sets are created once and
     * attached.
     */
    private void updateChart(List<Float> temData, List<Float> humData) {
        List<Entry> temValues = new ArrayList<Entry>();
        // Keeps a window of ten: the check runs after each append, so an eleventh reading pushes
        // the oldest pair out, taking the size from 11 back to 10. The removal acts on the static
        // lists, which are the same lists both callers pass in.
        if (temData.size() > 10){
            temperatureValues.remove(0);
            humidityValues.remove(0);
        }
        // Nothing to draw yet, for example when onRestart runs before any reading has arrived.
        if (temData == null || temData.size() == 0 || humData == null || humData.size() == 0) {
            return;
        }

        for (int i = 0; i < temData.size(); i++) {
            temValues.add(new Entry(i, temData.get(i)));
        }

        List<Entry> humValues = new ArrayList<Entry>();
        for (int i = 0; i < humData.size(); i++) {
            humValues.add(new Entry(i, humData.get(i)));
        }

        // Relies on the temperature set being first and humidity second, the order used when
        // LineData is built below.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet temSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
            LineDataSet humSet = (LineDataSet) chart.getData().getDataSetByIndex(1);
            temSet.setValues(temValues);
            humSet.setValues(humValues);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
//初始化温度曲线LineDataSet1，曲线颜色蓝色
            LineDataSet temSet = new LineDataSet(temValues, getResources().getString(R.string.temperature));
            temSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            temSet.setColor(ColorTemplate.getHoloBlue());
            temSet.setCircleColor(Color.WHITE);
            temSet.setLineWidth(2f);
            temSet.setCircleRadius(3f);
            temSet.setFillAlpha(65);
            temSet.setFillColor(ColorTemplate.getHoloBlue());
            temSet.setHighLightColor(Color.rgb(244, 117, 117));
            temSet.setDrawCircleHole(false);
            // Smooth cubic lines without point markers; the humidity set gets the same curve
            // settings.
            temSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            temSet.setDrawCircles(Boolean.FALSE);
            temSet.setCubicIntensity(0.2f);

//初始化湿度曲线LineDataSet2，曲线颜色红色
            LineDataSet humSet = new LineDataSet(humValues, getResources().getString(R.string.humidity));
            humSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            humSet.setColor(Color.RED);
            humSet.setLineWidth(2f);
            humSet.setCircleRadius(3f);
            humSet.setFillAlpha(65);
            humSet.setFillColor(Color.RED);
            humSet.setDrawCircleHole(false);
            humSet.setHighLightColor(Color.rgb(244, 117, 117));

            humSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            humSet.setDrawCircles(Boolean.FALSE);
            humSet.setCubicIntensity(0.2f);
            LineData data = new LineData(temSet, humSet);
            data.setValueTextColor(Color.BLACK);
            data.setValueTextSize(9f);
            // Value labels show two decimals using the device's default locale, as this format
            // call passes no locale.
            data.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                        ViewPortHandler viewPortHandler) {
                    return String.format("%.2f", value);
                }
            });

            // set data
            chart.setData(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        setupChart();
        initBeaconManager();
        startScanning();
        setupBeaconListener();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws from the retained static lists when the activity comes back into view, without
        // waiting for a new reading.
        updateChart(temperatureValues, humidityValues);
    }
}
