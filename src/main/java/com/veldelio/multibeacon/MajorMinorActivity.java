/*
 * Loads the beacon's connection from the static map by MAC, fills the input with the current major
 * or minor and mirrors every edit into the decimal and hex views. Saving parses and range-checks
 * the text, and only then stores it in the connection's settings and closes; nothing is written to
 * the device here. While open, the screen takes the connection's listener over and closes itself
 * when the link is lost.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.dorlarix.BeaconConf.tools.ToastUtil;

/**
 * Edits the major (extra "type" 2) or minor (3) of the connected beacon named by the "mac" extra;
 * the number, 0 to 65535, is shown in decimal and hex as it is typed and saved into the
 * connection's settings.
 */
public class MajorMinorActivity extends AppCompatActivity {

    private MinewBeaconConnection connection;
    private int type;
    private EditText valueInput;
    private TextView decimalText;
    private TextView hexText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.majorminor);
        // The default 2 applies when the extra is missing; every value other than 3 edits the
        // major, both here and on save.
        type = getIntent().getIntExtra("type", 2);
        // initViews and setupListeners both use this connection, so it must be looked up before
        // they run.
        connection = MinewBeaconConnection.minewBeaconConnections.get(getIntent().getStringExtra("mac"));
        initViews();
        setupListeners();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.majorminor_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.majorminor)).setText(type == 3 ? R.string.minor : R.string.major);
        valueInput = (EditText) findViewById(R.id.curr_textview);
        decimalText = (TextView) findViewById(R.id.shijinzi);
        hexText = (TextView) findViewById(R.id.shiliujinzi);
        // Added before the field is filled below, so the starting value also shows in both views.
        valueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For "12" the views show 12 and C; for "-1" they show -1 and FFFFFFFF, since
                // toHexString gives the two's-complement form; text that is not a number blanks
                // both.
                Integer value = parse(s.toString());
                decimalText.setText(value == null ? "" : String.valueOf(value));
                hexText.setText(value == null ? "" : Integer.toHexString(value).toUpperCase());
            }
        });
        String value = String.valueOf(type == 3 ? connection.setting.getMinor() : connection.setting.getMajor());
        valueInput.setText(value);
        valueInput.setSelection(value.length());
    }

    /** The typed number, or null when the text is not a number. */
    private static Integer parse(String text) {
        try {
            // Trimming lets surrounding spaces through; empty text, letters and numbers beyond int
            // range all throw and come back as null.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void setupListeners() {
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer value = parse(valueInput.getText().toString());
                if (value == null) {
                    ToastUtil.showToast(getString(R.string.majorerror));
                } else if (value < 0 || value > 65535) {
                    ToastUtil.showToast(getString(R.string.majortip));
                } else {
                    if (type == 3) {
                        connection.setting.setMinor(value);
                    } else {
                        connection.setting.setMajor(value);
                    }
                    // Only a valid value closes the screen; a rejected one keeps it open for
                    // another try.
                    finish();
                }
            }
        });
        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection connection, ConnectionState state) {
                // A lost link closes the screen, as in the other editors.
                if (state == ConnectionState.BeaconStatus_Disconnect || state == ConnectionState.BeaconStatus_ConnectFailed) {
                    // The state callback is not assumed to run on the UI thread, so finish is
                    // posted to it.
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
