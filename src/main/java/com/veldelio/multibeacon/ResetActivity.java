package com.veldelio.multibeacon;

import android.content.Context;
import android.os.Bundle;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Last step of the automatic configuration of one device: writes the settings the earlier screens
 * put on the device's connection, with the restart password saved in the automatic settings
 * ("resetauto" in "mima"). When the device applied them, its MAC goes into resetResults. Either
 * way the link's turn for this device ends and the screen closes.
 */
public class ResetActivity extends BaseActivity {
    /**
     * MACs of the devices that applied their settings in the current run.
     */
    public static List<String> resetResults = new ArrayList<>();

    private MinewBeaconConnection connection;
    private String mac;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mac = getIntent().getStringExtra("mac");
        connection = MinewBeaconConnection.minewBeaconConnections.get(mac);
        if (connection == null) {
            done();
            return;
        }
        showProgress(getString(R.string.setting));
        connection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(MinewBeaconConnection beacon, ConnectionState state) {
                if (state == ConnectionState.BeaconStatus_Disconnect || state == ConnectionState.BeaconStatus_ConnectFailed) {
                    done();
                }
            }

            @Override
            public void onWriteSettings(MinewBeaconConnection beacon, boolean isSuccess, boolean isUserPwdError) {
                if (isSuccess) {
                    resetResults.add(mac);
                }
                done();
            }
        });
        connection.writeSetting(getSharedPreferences("mima", Context.MODE_PRIVATE).getString("resetauto", ""));
    }

    private void done() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                dismissProgress();
                UartService.disconnect();
                finish();
            }
        });
    }
}
