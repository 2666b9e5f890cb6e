/*
 * Builds a read-only list once in onCreate from a static list kept by another screen, turning each
 * device into a text row; the back button just finishes.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlarix.BeaconConf.data.BluetoothDeviceAndRssi;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices of the last automatic configuration run that did not apply their settings
 * (AutoDeviceListActivity.failedDevices), one row each with name and MAC.
 */
public class FailedAutoListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failedautolist);
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        List<String> rows = new ArrayList<String>();
        // The shared list is read only here, so devices added to it later show up only when the
        // screen is created again.
        for (BluetoothDeviceAndRssi device : AutoDeviceListActivity.failedDevices) {
            // The newline puts the MAC under the name in the single text view of each row.
            rows.add(device.getName() + "\n" + device.getMac());
        }
        ((ListView) findViewById(R.id.new_devices)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
