/*
 * Sets a new 8-character password on the beacon connection found by the "mac" extra.
 * loadConnection runs before setupListeners, which registers a listener on that connection, and
 * initViews runs before it so the save button exists. On save both fields are trimmed and checked;
 * a valid pair is written to the connection's setting and the screen closes, while a disconnect or
 * failed connection also closes it.
 */
package com.veldelio.multibeacon;

import android.os.Bundle;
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

public class ChangPassWordActivity extends AppCompatActivity {

    private MinewBeaconConnection connection;
    private EditText passwordInput;
    private EditText confirmInput;
    private TextView saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changpassword);
        configureWindow(false);
        loadConnection();
        initViews();
        setupListeners();
    }

    private void configureWindow(boolean portraitOnly) {

    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.changepass_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        passwordInput = (EditText) findViewById(R.id.curr_textview);
        confirmInput = (EditText) findViewById(R.id.chang_textview);
        saveButton = (TextView) findViewById(R.id.btn_save);

    }

    private void setupListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPassword = passwordInput.getText().toString().trim();
                String confirmPassword = confirmInput.getText().toString().trim();
                // Checks run in order and only the first failure shows its toast, leaving the
                // screen open: an empty field, then a length other than 8, then a mismatch.
                // Example: "1234567" in both fields gives number_format, and "12345678" with
                // "12345679" gives number_notequal.
                if (newPassword.equals("") || confirmPassword.equals("")) {
                    ToastUtil.showToast(getString(R.string.number_err));
                } else if (newPassword.length() != 8 || confirmPassword.length() != 8) {
                    ToastUtil.showToast(getString(R.string.number_format));
                } else if (!newPassword.equals(confirmPassword)) {
                    ToastUtil.showToast(getString(R.string.number_notequal));
                } else {
                    connection.setting.setPassword(newPassword);
                    finish();
                }
            }
        });
        // finish is posted with runOnUiThread so the screen closes on the main thread whichever
        // thread reports the lost or failed connection.
        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection connection, ConnectionState state) {
                switch (state) {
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
            public void onWriteSettings(MinewBeaconConnection connection, boolean settingSucceed, boolean rebootSucceed) {
            }
        });
    }

    private void loadConnection() {
        String position = "" + getIntent().getIntExtra("position", -1);
        String mac = getIntent().getStringExtra("mac");
        // The MAC must have an entry in the shared connection map, since setupListeners uses the
        // result at once.
        connection = MinewBeaconConnection.minewBeaconConnections.get(mac);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without saving; the item still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
