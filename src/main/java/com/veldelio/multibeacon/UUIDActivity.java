/*
 * Lets the user choose a preset UUID or type one for a connected beacon. onCreate builds the
 * preset rows as "UUID;label" strings, reads the beacon's current UUID from the connection
 * setting, adds dashes and selects the matching row. If no row matches, the current UUID is
 * appended as a new row. Tapping a row copies its UUID into the edit field. Save strips dashes and
 * checks the result with Tools.checkUuid, then either writes it to the setting and closes, or
 * shows a toast and stays. A disconnect or failed connection closes the screen.
 */
package com.veldelio.multibeacon;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.dorlarix.BeaconConf.adapter.UUIDAdapter;
import com.dorlarix.BeaconConf.tools.ToastUtil;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class UUIDActivity extends AppCompatActivity {


    private EditText curr_edittext;
    private TextView saveButton;

    private void setBusy(boolean busy) {

    }

    private MinewBeaconConnection connection;
    private List<String> uuids = new ArrayList<String>();
    private UUIDAdapter uuidAdapter;

    private String formattedUuid;
    /**
     * -1 means no row is selected; onCreate always replaces it with a real index before initViews
     * runs.
     */
    private int position = -1;

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
            position = clickedPosition;
            uuidAdapter.setPosition(position);

            // The part before ";" is the UUID; the label after it is dropped.
            String uuid = uuids.get(position).split(";")[0];

            curr_edittext.setText(uuid);
        }
    };


    /**
     * Inputs under 32 characters come back unchanged. Otherwise the first 32 characters are split
     * 8-4-4-4-12 with dashes, keeping letter case, and anything past 32 is dropped. For example,
     * "0123456789ABCDEF0123456789ABCDEF" becomes "01234567-89AB-CDEF-0123-456789ABCDEF".
     */
    private String formatUuid(String source) {
        String uuid = source;
        if (uuid.length() < 32) return uuid;

        String uuid1 = uuid.substring(0,8);
        String uuid2 = uuid.substring(8,12);
        String uuid3 = uuid.substring(12,16);
        String uuid4 = uuid.substring(16,20);
        String uuid5 = uuid.substring(20,32);

        uuid = uuid1+"-"+uuid2+"-"+uuid3+"-"+uuid4+"-"+uuid5;

        return uuid;
    }


    private void loadConnection() {

        Intent intent = this.getIntent();
        String mac = intent.getStringExtra("mac");
        connection = MinewBeaconConnection.minewBeaconConnections.get(mac);
    }

    private void bindListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Dashes are removed so a dashed UUID and the bare 32-character form reach
                // checkUuid the same way.
                String uuid = curr_edittext.getText().toString().trim().replaceAll("-", "");

                if (Tools.checkUuid(uuid)) {
                    connection.setting.setUuid(uuid);
                    finish();
                } else {
                    ToastUtil.showToast(getString(R.string.uuid_tip));
                }

            }
        });

        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection minewBeaconConnection, ConnectionState connectionState) {


                // On disconnect or failed connection the screen closes on the UI thread; other
                // states are ignored.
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
            public void onWriteSettings(MinewBeaconConnection minewBeaconConnection, boolean success, boolean enabled) {

            }
        });
    }

    private void initViews() {


        Toolbar  uuid_toolbar=(Toolbar)findViewById(R.id.uuid_toolbar);
        uuid_toolbar.setTitle("");
        setSupportActionBar(uuid_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        curr_edittext = (EditText) this.findViewById(R.id.curr_textview);
        // formattedUuid is set in onCreate before initViews runs.
        curr_edittext.setText(formattedUuid);
        ListView lv = (ListView)findViewById(R.id.uuidlistview);
        uuidAdapter = new UUIDAdapter(getApplicationContext(), uuids);
        lv.setAdapter(uuidAdapter);
        uuidAdapter.setPosition(position);
        lv.setOnItemClickListener(itemListener);
        saveButton= (TextView) findViewById(R.id.btn_save);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uuid);
        setBusy(false);

        // Each row is "UUID;label", with the label taken from string resources; splitting on ";"
        // recovers the UUID part.
        uuids.add("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"+";"+getString(R.string.airlocate));
        uuids.add("FDA50693-A4E2-4FB1-AFCF-C6EB07647825"+";"+getString(R.string.weixin));
        uuids.add("AB8190D5-D11E-4941-ACC4-42F30510B408"+";"+getString(R.string.weixin));
        uuids.add("B9407F30-F5F8-466E-AFF9-25556B57FE6D"+";"+getString(R.string.estimote));
        uuids.add("74278BDA-B644-4520-8F0C-720EAF059935"+";"+getString(R.string.uuid));

        loadConnection();

        // Needs the connection loaded in the previous step.
        formattedUuid = this.formatUuid(this.connection.setting.getUuid());

        for(int i =0; i < uuids.size(); i++) {
            String uuid = uuids.get(i).split(";")[0];
            // The comparison is exact and case-sensitive, so a current UUID in lower case matches
            // no preset.
            if (uuid.equals(formattedUuid)) {
                position = i;
            }
        }

        // With no preset match, the current UUID is appended under a generic label and selected,
        // so it is always shown as a row.
        if (position == -1) {
            uuids.add(formattedUuid +";"+ getString(R.string.uuid));
            position = uuids.size() - 1;
        }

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
