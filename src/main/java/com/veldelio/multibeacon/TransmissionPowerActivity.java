/*
 * Lets the user pick a transmission power level for a connected beacon. loadConnection finds the
 * MinewBeaconConnection for the "mac" extra in the static minewBeaconConnections map, takes the
 * current power index and builds the rows. initViews shows the rows with the current one marked,
 * and bindListeners wires saving and the connection listener. Tapping a row moves the selection.
 * Save writes the selected index to the connection's setting and closes the screen; a disconnect
 * or failed connection also closes it.
 */
package com.veldelio.multibeacon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.dorlarix.BeaconConf.adapter.TransimssionPowerAdapter;
import com.dorlarix.BeaconConf.data.TransimssionPower;

import java.util.ArrayList;
import java.util.List;

public class TransmissionPowerActivity extends AppCompatActivity {


    private TextView saveButton;

    private void setBusy(boolean busy) {

    }

    private MinewBeaconConnection connection;
    private List<TransimssionPower> powerLevels = new ArrayList<TransimssionPower>();

    private TransimssionPowerAdapter powerAdapter;

    /**
     * Index of the selected row. It starts at the setting's current power, changes on each tap,
     * and is what save writes.
     */
    private int position = 0;

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
            position = clickedPosition;

            powerAdapter.setPosition(position);
        }
    };



    /**
     * Each pair becomes one row whose value is its list index as text (the third pair gets "2"),
     * with the first string as the text and the second as the meters. Rows are appended without
     * clearing.
     */
    private void populatePowerList(List<Pair<String, String>> powers) {
        for(int i = 0; i < powers.size(); i++) {
            TransimssionPower tx = new TransimssionPower();
            tx.setValue(String.valueOf(i));
            tx.setText(powers.get(i).first);
            tx.setMeters(powers.get(i).second);
            powerLevels.add(tx);
        }
    }


    private void bindListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the row index, not the row's text or meters, and closes at once;
                // onWriteSettings below does nothing.
                connection.setting.setTxPower(position);
                finish();
            }
        });

        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection minewBeaconConnection, ConnectionState connectionState) {
                // Only disconnect and failed connection matter: either one closes the screen on
                // the UI thread, and other states are ignored.
                switch (connectionState) {
                    case BeaconStatus_Disconnect:
                    case BeaconStatus_ConnectFailed:

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });

                        break;

                    default:
                        break;
                }
            }


            @Override
            public void onWriteSettings(MinewBeaconConnection minewBeaconConnection, boolean success,boolean enabled) {

            }
        });
    }



    private void initViews() {

        Toolbar  transpower_toolbar=(Toolbar)findViewById(R.id.transpower_toolbar);
        transpower_toolbar.setTitle("");
        setSupportActionBar(transpower_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView lv = (ListView)findViewById(R.id.uuidlistview);

        powerAdapter = new TransimssionPowerAdapter(getApplicationContext(), powerLevels);
        lv.setAdapter(powerAdapter);
        powerAdapter.setHex(connection.setting.getTxPowerHexList());
        // Marks the row chosen in loadConnection, so the current power shows as selected when the
        // screen opens.
        powerAdapter.setPosition(position);

        // Runs after setAdapter, since adjustListHeight reads the adapter back from the list.
        adjustListHeight(lv);
        lv.setOnItemClickListener(itemListener);

        saveButton= (TextView) findViewById(R.id.btn_save);

    }

    private void loadConnection() {

        Intent intent = this.getIntent();
        String mac = intent.getStringExtra("mac");
        // A connection must be stored under this MAC; otherwise connection is null and the next
        // line throws.
        connection = MinewBeaconConnection.minewBeaconConnections.get(mac);
        position = connection.setting.getTxPower();
        List<Pair<String, String>> powers = connection.setting.getTxPowerList();
        populatePowerList(powers);
    }

    // Sizes the list to the summed height of its rows and dividers
    public void adjustListHeight(ListView lv) {

        TransimssionPowerAdapter adapter = (TransimssionPowerAdapter) lv.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        int i;

        for (i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, lv);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lv.getLayoutParams();
        // Adds the rows plus one divider between each pair of rows; e.g. five 60px rows with 2px
        // dividers give 300 + 4*2 = 308px.
        params.height = totalHeight + (lv.getDividerHeight()*(adapter.getCount() - 1));
        lv.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transimssionpower);
        setBusy(false);
        // loadConnection must come first because initViews reads connection.setting and the filled
        // powerLevels. bindListeners needs the save button that initViews finds.
        loadConnection();
        initViews();
        bindListeners();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
