/*
 * Picks a title, tip and starting value by type, then on save checks the trimmed text against that
 * type's rule and stores it in the connection's settings, closing only on success. The name is
 * checked only by length, while the device id and measured power are parsed as integers and
 * range-checked. As in the other editors, the screen takes the connection's listener over and
 * closes when the link drops.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.melrelix.beaconset.MinewBeaconSetting;
import com.dorlarix.BeaconConf.tools.ToastUtil;

/**
 * Edits one single-line value of the connected beacon named by the "mac" extra, chosen by the
 * "type" extra: 4 measured power (-127 to 0), 7 device id (0 to 65535), 9 name (12 characters at
 * most). The value is saved into the connection's settings.
 */
public class Measured_PowerActivity extends AppCompatActivity {

    private MinewBeaconConnection connection;
    private int type;
    private EditText valueInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measured_power);
        // The default 4 applies when the extra is missing, and any type other than 7 or 9 is
        // handled as measured power both here and in save.
        type = getIntent().getIntExtra("type", 4);
        connection = MinewBeaconConnection.minewBeaconConnections.get(getIntent().getStringExtra("mac"));
        initViews();
        setupListeners();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.measurpower_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView title = (TextView) findViewById(R.id.majorminor);
        TextView tip = (TextView) findViewById(R.id.tip);
        MinewBeaconSetting setting = connection.setting;
        String value;
        if (type == 7) {
            title.setText(R.string.serial_id);
            tip.setText(R.string.serialidtip);
            value = setting.getDeviceId();
        } else if (type == 9) {
            title.setText(R.string.ibeacon_name);
            tip.setText(R.string.ibeacon_nametip);
            value = setting.getName();
        } else {
            title.setText(R.string.measured_power);
            tip.setText(R.string.txpower_tip);
            value = String.valueOf(setting.getCalibratedTxPower());
        }
        valueInput = (EditText) findViewById(R.id.curr_textview);
        // A null string leaves the field empty instead of being set; only the id and name branches
        // read a string from the settings, while the measured power branch always has text.
        if (value != null) {
            valueInput.setText(value);
            valueInput.setSelection(value.length());
        }
    }

    /** Checks the typed value against the rule of its type; on success saves it and returns true. */
    private boolean save(String value) {
        MinewBeaconSetting setting = connection.setting;
        // A name is stored as typed without being parsed: 12 characters pass, 13 get the name tip,
        // and empty text gets the device name notice.
        if (type == 9) {
            if (TextUtils.isEmpty(value)) {
                ToastUtil.showToast(getString(R.string.notice_device_name));
            } else if (value.length() > 12) {
                ToastUtil.showToast(getString(R.string.ibeacon_nametip));
            } else {
                setting.setName(value);
                return true;
            }
            return false;
        }
        // Empty text for the id or the power gets its own message before any parsing.
        if (TextUtils.isEmpty(value)) {
            ToastUtil.showToast(getString(type == 7 ? R.string.serialidtip : R.string.txpower_not_empty));
            return false;
        }
        int number;
        try {
            // For "-59" this gives -59; "abc" or a number beyond int range throws, and the tip
            // shown depends on the type.
            number = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ToastUtil.showToast(getString(type == 7 ? R.string.serialidtip : R.string.inputnumber));
            return false;
        }
        if (type == 7) {
            if (number < 0 || number > 65535) {
                ToastUtil.showToast(getString(R.string.serialidtip));
                return false;
            }
            // Stored back as the text of the parsed number, so "007" is saved as "7".
            setting.setDeviceId(String.valueOf(number));
        } else {
            // Inclusive range -127 to 0: -59 and 0 pass, while 1 and -128 get the tx power tip.
            if (number > 0 || number < -127) {
                ToastUtil.showToast(getString(R.string.txpower_tip));
                return false;
            }
            setting.setCalibratedTxPower(number);
        }
        return true;
    }

    private void setupListeners() {
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a name loses its outer spaces and a padded number still
                // parses.
                if (save(valueInput.getText().toString().trim())) {
                    finish();
                }
            }
        });
        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection connection, ConnectionState state) {
                // A lost link closes the screen, as in the other editors.
                if (state == ConnectionState.BeaconStatus_Disconnect || state == ConnectionState.BeaconStatus_ConnectFailed) {
                    // finish is posted to the UI thread, as the state callback's thread is not
                    // assumed to be it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onWriteSettings(MinewBeaconConnection connection, boolean success, boolean complete) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
