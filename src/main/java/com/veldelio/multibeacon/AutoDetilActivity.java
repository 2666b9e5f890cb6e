/*
 * Walks the user through the selected configuration screens one at a time. Each time this activity
 * resumes while DeviceListActivity.autoListOpen is true, launchNextDetail opens the first screen
 * whose flag in the "mima" preferences is still true, clearing that flag first so the next resume
 * moves on. onCreate copies the eight flags into fields. Both the normal end in launchNextDetail
 * and an early exit in onDestroy write those copies back. The run ends once the "autocount"
 * preference plus one screens have been opened. handler, bound to the main looper, waits for
 * UartService.deviceInfoValues to fill and then opens SysInfoActivity through the static
 * currentContext.
 */
package com.veldelio.multibeacon;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlarix.BeaconConf.adapter.DetilAdapter;
import com.dorlarix.BeaconConf.adapter.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the automatic configuration flow: each onResume opens the next enabled settings screen,
 * then restores the saved choices when the run ends or is left before its end.
 */
public class AutoDetilActivity extends AppCompatActivity {
    private DetilAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Set in each onCreate to the newest instance, from which handler case 0 starts
     * SysInfoActivity.
     */
    private static Context currentContext;
    /**
     * Guards case 0 so SysInfoActivity opens at most once per run; onCreate resets it to false.
     */
    public static boolean sysInfoOpened = false;
    /**
     * This flag and the seven below hold the values read in onCreate, before launchNextDetail
     * clears the stored ones. They are what gets restored.
     */
    private boolean broadcastIntervalChecked;
    boolean majorChecked;
    boolean minorChecked;
    boolean serialIdChecked;
    boolean uuidChecked;
    boolean deviceNameChecked;
    boolean changePasswordChecked;
    boolean transmissionPowerChecked;

    /**
     * The "mima" preferences, opened in onCreate. The shared editor commits each change
     * immediately.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    private void configureLayout(boolean isDarkMode) {
    }

    private void init() {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.batterytext));
        list.add(getString(R.string.uuid));
        list.add(getString(R.string.major));
        list.add(getString(R.string.minor));
        list.add(getString(R.string.measured_power));
        list.add(getString(R.string.transimssion_power));
        list.add(getString(R.string.broadcasting_interval));
        list.add(getString(R.string.serial_id));
        list.add(getString(R.string.ibeacon_name));
        list.add(getString(R.string.connection_mode));
        list.add(getString(R.string.soft_reboot));
        list.add(getString(R.string.change_password));
        list.add(getString(R.string.device_information));
        list.add(getString(R.string.device_upload));

        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here before the run ends lets onDestroy write the saved flags back.
                finish();
            }
        });
    }

    /**
     * Message codes: 0 closes the dialog and opens system info once; 1 polls every 500 ms until
     * UartService.deviceInfoValues holds 8 entries, then sends 0; 2 clears a pending timeout 3; 3
     * is the timeout, which closes the dialog and shows a toast.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) { // handler接收到消息后就会执行此方法
            switch (msg.what) {
                case 0: {
                    progressDialog.cancel();
                    if(!sysInfoOpened) {
                        sysInfoOpened = true;
                        Intent intent = new Intent(currentContext, SysInfoActivity.class);
                        currentContext.startActivity(intent);
                    }
                    break;
                }
                case 1: {
                    // Only a size of exactly 8 ends the polling. Any other size schedules another
                    // check 500 ms later.
                    if (UartService.deviceInfoValues.size() == 8)
                        handler.sendEmptyMessage(0);
                    else {
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                    break;
                }
                case 2: {
                    // Removing the pending 3 keeps the timeout toast from showing after the dialog
                    // has been closed here.
                    handler.removeMessages(3);
                    progressDialog.cancel();
                    break;
                }
                case 3: {
                    // Reached only if no message 2 removed this message first.
                    progressDialog.cancel();
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.qingquedingshifoudfu), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    protected void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
        progressDialog.setTitle(null);
        progressDialog.setIcon(null);
        String text = getString(R.string.connecting);
        // Strips every colon from the connecting text, so "Connecting:" would become "Connecting".
        // replaceAll takes a regex, but ':' has no special meaning there.
        text = text.replaceAll(":", "");
        progressDialog.setMessage(text);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Number of screens opened so far in this run. Only launchNextDetail raises it, by one per
     * screen.
     */
    int launchCount = 0;

    private void launchNextDetail() {
        UartService.E = false;
        // A missing autocount counts as 0. The run then opens one screen and ends on the second
        // resume.
        int autoCount = preferences.getInt("autocount", 0);

        // With autocount 2, resumes one to three open screens and raise launchCount to 3. On the
        // fourth, 3 - 1 equals 2, so the saved flags are written back and the activity finishes.
        // onDestroy then sees the same equality and skips its own restore.
        if ( launchCount - 1 == autoCount) {
            preferencesEditor.putBoolean("majorcheckedauto", majorChecked);
            preferencesEditor.putBoolean("minorcheckedauto", minorChecked);
            preferencesEditor.putBoolean("xuliehaocheckedauto", serialIdChecked);
            preferencesEditor.putBoolean("uuidcheckedauto", uuidChecked);
            preferencesEditor.putBoolean("devicenamecheckedauto", deviceNameChecked);
            preferencesEditor.putBoolean("change_passwordcheckedauto", changePasswordChecked);
            preferencesEditor.putBoolean("transimssion_powercheckedauto", transmissionPowerChecked);
            preferencesEditor.putBoolean("broadcastintervalauto", broadcastIntervalChecked);

            preferencesEditor.commit();
            // Finishing also runs onDestroy, which records the end time and clears
            // DeviceListActivity.deviceTestRunning.
            finish();
            return;
        }

        // A step is pending while its stored flag is true, which is also the value when the key is
        // missing. It clears and commits the flag before starting its screen, so the next resume
        // skips it. The fixed order is uuid, major, minor, serial id, device name, password,
        // transmission power, then broadcast interval.
        if (preferences.getBoolean("uuidcheckedauto", true)) {
            preferencesEditor.putBoolean("uuidcheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            final Intent intent = new Intent(this, UUIDActivity.class);
            // Index 1 of UartService.rowValues and rowServiceIndexes is the uuid entry; the
            // positions match the order of the list in init.
            intent.putExtra("uuid", UartService.rowValues.get(1));
            intent.putExtra("position", "1");
            intent.putExtra("mac", UartService.mac);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(1));
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("majorcheckedauto", true)) {
            preferencesEditor.putBoolean("majorcheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            final Intent intent = new Intent(this, MajorMinorActivity.class);
            intent.putExtra("data", UartService.rowValues.get(2));
            intent.putExtra("position", "2");
            intent.putExtra("mac", UartService.mac);
            // Major and minor both open MajorMinorActivity. They differ in data, position and the
            // type extra, which equals the position.
            intent.putExtra("type", 2);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(2));
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("minorcheckedauto", true)) {
            preferencesEditor.putBoolean("minorcheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            final Intent intent = new Intent(this, MajorMinorActivity.class);
            intent.putExtra("data", UartService.rowValues.get(3));
            intent.putExtra("position", "3");
            intent.putExtra("mac", UartService.mac);
            intent.putExtra("type", 3);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(3));
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("xuliehaocheckedauto", true)) {
            preferencesEditor.putBoolean("xuliehaocheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            // The serial id step uses Measured_PowerActivity with position 7 (type 7); device name
            // uses the same activity with position 8 (type 9, the name in DetailActivity's types).
            final Intent intent = new Intent(this, Measured_PowerActivity.class);
            intent.putExtra("data", UartService.rowValues.get(7));
            intent.putExtra("position", "7");
            intent.putExtra("mac", UartService.mac);
            intent.putExtra("type", 7);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(7));
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("devicenamecheckedauto", true)) {
            preferencesEditor.putBoolean("devicenamecheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            final Intent intent = new Intent(this, Measured_PowerActivity.class);
            intent.putExtra("data", UartService.rowValues.get(8));
            intent.putExtra("position", "8");
            intent.putExtra("mac", UartService.mac);
            intent.putExtra("type", 9);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(8));
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("change_passwordcheckedauto", true)) {
            preferencesEditor.putBoolean("change_passwordcheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            // The password screen gets a position and the mac, with no data or serviceIndex.
            final Intent intent = new Intent(this, ChangPassWordActivity.class);
            intent.putExtra("position", "11");
            intent.putExtra("mac", UartService.mac);
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("transimssion_powercheckedauto", true)) {
            preferencesEditor.putBoolean("transimssion_powercheckedauto", false);
            preferencesEditor.commit();
            launchCount++;
            final Intent intent = new Intent(this, TransmissionPowerActivity.class);
            intent.putExtra("data", UartService.rowValues.get(5));
            intent.putExtra("position", "5");
            intent.putExtra("mac", UartService.mac);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(5));
            startActivity(intent);
            return;
        }
        if (preferences.getBoolean("broadcastintervalauto", true)) {
            preferencesEditor.putBoolean("broadcastintervalauto", false);
            preferencesEditor.commit();
            launchCount++;
            final Intent intent = new Intent(this, BroadCastingIntervalActivity.class);
            intent.putExtra("data", UartService.rowValues.get(6));
            intent.putExtra("position", "6");
            intent.putExtra("mac", UartService.mac);
            intent.putExtra("serviceIndex", UartService.rowServiceIndexes.get(6));
            startActivity(intent);
            return;
        }
        // With no flag left, every further resume opens ResetActivity at position 10 until the
        // count check above ends the run.
        launchCount++;
        final Intent intent = new Intent(this, ResetActivity.class);
        intent.putExtra("position", "10");
        intent.putExtra("mac", UartService.mac);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detil);
        configureLayout(false);
        // Reset for each new run so that handler case 0 can open SysInfoActivity again.
        sysInfoOpened = false;
        currentContext = this;

        init();
        setupProgressDialog();

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter(this);

        preferences = getSharedPreferences("mima", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        // Snapshot of the user's choices. It is taken before the first onResume, so
        // launchNextDetail has not yet cleared any flag.
        majorChecked = preferences.getBoolean("majorcheckedauto", true);
        minorChecked = preferences.getBoolean("minorcheckedauto", true);
        serialIdChecked = preferences.getBoolean("xuliehaocheckedauto", true);
        uuidChecked = preferences.getBoolean("uuidcheckedauto", true);
        deviceNameChecked = preferences.getBoolean("devicenamecheckedauto", true);
        changePasswordChecked = preferences.getBoolean("change_passwordcheckedauto", true);
        transmissionPowerChecked = preferences.getBoolean("transimssion_powercheckedauto", true);
        broadcastIntervalChecked = preferences.getBoolean("broadcastintervalauto", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("tag", "DetilActivity  onDestroy  ");
        // Records the time this screen closed and ends the device test.
        DeviceListActivity.testEndTime = System.currentTimeMillis();
        DeviceListActivity.deviceTestRunning = false;
        // progressDialog is null only if onCreate did not reach setupProgressDialog.
        if (progressDialog != null)
            progressDialog.cancel();
        // A run left before its end writes the flags read in onCreate back, as its end does, so
        // the next run does not take the flags this one cleared for the user's selection.
        if (launchCount - 1 != preferences.getInt("autocount", 0)) {
            preferencesEditor.putBoolean("majorcheckedauto", majorChecked);
            preferencesEditor.putBoolean("minorcheckedauto", minorChecked);
            preferencesEditor.putBoolean("xuliehaocheckedauto", serialIdChecked);
            preferencesEditor.putBoolean("uuidcheckedauto", uuidChecked);
            preferencesEditor.putBoolean("devicenamecheckedauto", deviceNameChecked);
            preferencesEditor.putBoolean("change_passwordcheckedauto", changePasswordChecked);
            preferencesEditor.putBoolean("transimssion_powercheckedauto", transmissionPowerChecked);
            preferencesEditor.putBoolean("broadcastintervalauto", broadcastIntervalChecked);
            preferencesEditor.commit();
        }
    }


    @Override
    protected void onResume() {
        // Runs on the first resume after onCreate and on each return from a launched settings
        // screen, and any of these may open the next step.
        super.onResume();

        if (adapter != null)
            adapter.notifyDataSetChanged();

        // The flow only advances while DeviceListActivity.autoListOpen is true.
        if (DeviceListActivity.autoListOpen) {
            launchNextDetail();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
