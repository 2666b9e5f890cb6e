/*
 * Displays live temperature and humidity for the one beacon whose MAC address arrives in the "mac"
 * extra. A listener on the MinewBeaconManager receives each batch of ranged beacons and picks out
 * the matching address. It checks the service data header, decodes the data by frame mode and
 * writes both values to the text views on the UI thread. Scanning runs only between onResume and
 * onPause. The listener is registered in onCreate, registered again on every resume and removed on
 * destroy if it is still in place. The chart button opens ChartActivity for the same MAC, and each
 * resume empties ChartActivity's stored value lists.
 */
package com.veldelio.multibeacon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.BluetoothState;
import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconManager;
import com.melrelix.beaconset.MinewBeaconManagerListener;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.List;

public class TempActivity extends AppCompatActivity {

    private MinewBeaconManager beaconManager;
    private TextView            tempView;
    private TextView            humidityView;
    private TextView            chartButton;
    /**
     * Compared with each ranged beacon's address; only an exact, case-sensitive match is decoded.
     */
    private String              mac;
    /**
     * Holds the eight hex characters taken from a mode 0 frame; the UI-thread runnable reads it
     * from this field.
     */
    private String              payload;


    /**
     * Only onRangeBeacons does any work; the appear, disappear and Bluetooth state callbacks are
     * empty.
     */
    private MinewBeaconManagerListener beaconListener = new MinewBeaconManagerListener() {
        @Override
        public void onAppearBeacons(List<MinewBeacon> minewBeacons) {

        }

        @Override
        public void onDisappearBeacons(List<MinewBeacon> minewBeacons) {

        }

        @Override
        public void onRangeBeacons(List<MinewBeacon> minewBeacons) {

            Log.e("tag", "onrangebeacons" + minewBeacons.size());

            for (final MinewBeacon beacon : minewBeacons) {

                // An exception for one beacon, such as from a too-short string or bad hex, is
                // swallowed, so the rest of the batch is still checked.
                try {

                    if(beacon.getMacAddress().equals(mac)) {

                        // A frame is decoded only if it starts with E1FF, has A1 at characters
                        // 4..6, and the hex byte at 6..8 is 1 or 0 (the mode). For example,
                        // "E1FFA101..." takes the mode 1 branch, and any other mode is ignored.
                        final String serviceData = beacon.getServiceData();

                        Log.e("tagdata", serviceData);

                        // mode 1 frame
                        if (serviceData != null && serviceData.startsWith("E1FF") && serviceData.substring(4, 6).equals("A1") && Integer.parseInt(serviceData.substring(6, 8), 16) == 1) {


                            // The text views are changed only inside runOnUiThread, not on the
                            // callback's thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The whole hex string is decoded, so byte 5 here is hex
                                    // characters 10 and 11.
                                    byte[] serviceDataBytes = Tools.hexStringToByte(serviceData);

                                    // Signed integer part from byte 5 plus a fraction from hex
                                    // byte at 12..14; e.g. byte 5 = 0x17 and "80" gives 23 +
                                    // 128/256 = 23.50.
                                    float temperature = serviceDataBytes[5] + Integer.parseInt(serviceData.substring(12, 14),16)/256f ;

                                    // Unlike temperature, the integer part is read unsigned from
                                    // characters 14..16, plus a fraction from 16..18; e.g. "32"
                                    // and "40" give 50 + 64/256 = 50.25.
                                    float humidity = Integer.parseInt(serviceData.substring(14, 16), 16) + Integer.parseInt(serviceData.substring(16, 18),16)/256f;

                                    // %.2f formats with the default locale, so the decimal
                                    // separator may differ by device.
                                    String temperatureText = String.format("%.2f",temperature);

                                    String humidityText = String.format("%.2f",humidity);

                                    tempView.setText(temperatureText);

                                    humidityView.setText(humidityText);
                                }
                            });





                        }
                        // mode 0 frame
                        else if (serviceData != null && serviceData.startsWith("E1FF") && serviceData.substring(4, 6).equals("A1") && Integer.parseInt(serviceData.substring(6, 8), 16) == 0) {

                            // Characters 26..34 are four bytes: the first two for temperature, the
                            // last two for humidity.
                            payload = serviceData.substring(26, 34);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    byte[] temperatureBytes = Tools.hexStringToByte(payload.substring(0, 4));

                                    // The two bytes fill the first two slots of a zeroed four-byte
                                    // array, which Tools.byteArrayToInt reads from offset 0.
                                    byte[] paddedTemperatureBytes = new byte[4];

                                    paddedTemperatureBytes[0] = temperatureBytes[0];

                                    paddedTemperatureBytes[1] = temperatureBytes[1];

                                    int  temperatureTenths = Tools.byteArrayToInt(paddedTemperatureBytes, 0);

                                    byte[] humidityBytes = Tools.hexStringToByte(payload.substring(4, 8));

                                    byte[] paddedHumidityBytes = new byte[4];

                                    paddedHumidityBytes[0] = humidityBytes[0];

                                    paddedHumidityBytes[1] = humidityBytes[1];

                                    int  humidityTenths = Tools.byteArrayToInt(paddedHumidityBytes, 0);

                                    // The value is in tenths: a decoded 235 becomes "23.50".
                                    String temperatureText = String.format("%.2f",temperatureTenths/10f);

                                    String humidityText = String.format("%.2f",humidityTenths/10f);

                                    tempView.setText(temperatureText);

                                    humidityView.setText(humidityText);
                                }
                            });


                        }

                    }

                }catch (Exception e)
                {

                }
            }

        }

        @Override
        public void onUpdateBluetoothState(BluetoothState state) {

        }
    };


    /**
     * Uses the text views, so it must run after initViews. Humidity is set only when the
     * temperature extra is non-empty.
     */
    private void readIntent() {
        Intent intent = getIntent();
        mac = intent.getStringExtra("mac");
        String temp = intent.getStringExtra("temp");
        String humi = intent.getStringExtra("humi");
        if (temp != null && !"".equals(temp)) {
            tempView.setText(temp);
            humidityView.setText(humi);
        }

    }

    /**
     * Called from onCreate and again on each resume. Registering again puts this screen's listener
     * back on the shared manager if another screen replaced it.
     */
    private void bindListeners() {

        chartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the same MAC so the chart follows this beacon.
                Intent intent = new Intent(TempActivity.this,ChartActivity.class);
                intent.putExtra("mac", mac);
                startActivity(intent);
            }
        });

        beaconManager.setMinewbeaconManagerListener(beaconListener);
    }

    private void initBeaconManager() {
        beaconManager = MinewBeaconManager.getInstance(this);
    }

    private void initViews() {
        Toolbar settempimage_toolbar = (Toolbar) this.findViewById(R.id.settempimage_toolbar);
        settempimage_toolbar.setTitle("");
        setSupportActionBar(settempimage_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tempView = (TextView) this.findViewById(R.id.tv_temp);
        humidityView = (TextView) this.findViewById(R.id.tv_humidity);
        TextView settemp_title= (TextView) this.findViewById(R.id.settemp_title);
        chartButton = (TextView) this.findViewById(R.id.look_chart);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
        // The views must exist before readIntent fills them and before bindListeners attaches to
        // the chart button. The manager must exist before bindListeners registers on it.
        initViews();
        initBeaconManager();
        readIntent();
        bindListeners();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is shared, so the listener is dropped only while it is still this screen's.
        if (beaconManager.getMinewBeaconManagerListener() == beaconListener) {
            beaconManager.setMinewbeaconManagerListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops whenever the screen is hidden and restarts in onResume.
        beaconManager.stopScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both static lists must be non-null. Clearing them drops chart data gathered before this
        // screen came back.
        if(ChartActivity.humidityValues!=null&& ChartActivity.temperatureValues!=null)
        {
            ChartActivity.humidityValues.clear();
            ChartActivity.temperatureValues.clear();
        }
        beaconManager.startScan();
        bindListeners();
    }
}
