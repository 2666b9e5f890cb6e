/*
 * Shows and edits the settings of one beacon whose connection is already open, found by the MAC
 * address passed in the starting intent. Each time the screen resumes, it copies the connection's
 * setting object, rebuilds the list of rows and attaches fresh listeners. Row taps open editor
 * screens, and the save button writes pending changes after asking for an eight-character
 * password. The shut-down row sends a power-off command, asking for a password when the firmware
 * needs one. The connection and write callbacks report results back and close the screen, and
 * finish() reports the result, disconnects, stores a password that worked and delays the real
 * close.
 */
package com.veldelio.multibeacon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrelix.beaconset.ConnectionState;
import com.melrelix.beaconset.Minew;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.melrelix.beaconset.MinewBeaconSetting;
import com.melrelix.beaconset.MinewBeaconWriteListener;
import com.veldelio.multibeacon.views.TextDataModel;
import com.dorlarix.BeaconConf.adapter.DetilListAdapter;
import com.dorlarix.BeaconConf.adapter.RecycleViewDivider;
import com.dorlarix.BeaconConf.tools.LogUtils;
import com.dorlarix.BeaconConf.tools.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields below are shared by the lifecycle methods and the dialog and connection callbacks, so
 * their values carry from one tap or callback to the next.
 */
public class DetailActivity extends BaseActivity {
    public DetilListAdapter listAdapter ;
    private RecyclerView recyclerView;
    private TextView saveText;
    private MinewBeaconConnection minewBeaconConnection;
    private MinewBeaconSetting setting;
    /**
     * onItemClick reads this list by adapter position, so it must be the same list last passed to
     * listAdapter.setList; initList replaces both together on each resume.
     */
    private List<TextDataModel> mList = new ArrayList<>();
    private EditText passwordInput;
    private SharedPreferences sharedPreferences;
    /**
     * Reused by both password dialogs, the power-off one and the save one; each opening inflates a
     * fresh view and overwrites it.
     */
    private View dialogView;
    /**
     * Holds the password typed for the last authenticated power-off; finish() reads it to store it
     * under "resortpwd".
     */
    private String password;
    private boolean isSetPassWord = false;
    /**
     * Set when a settings write or a power-off succeeds; finish() turns it into RESULT_OK for the
     * calling screen.
     */
    private boolean needRefresh;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the activity, the
     * main thread, so runnables posted from finish() run on the UI thread in the order they were
     * posted.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detil);
        applyFlags(false);
        initView();
        initConnection();
        // Assigned after the views and connection are set up, but still before onResume attaches
        // the listeners that read it, so every dialog finds it ready.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DetailActivity.this);
    }

    private void applyFlags(final boolean interactive) {
    }

    /**
     * Sets the toolbar as the action bar with an up arrow, which onOptionsItemSelected handles.
     * The list starts empty until initList fills the adapter in onResume.
     */
    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.detil_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.detil_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        listAdapter = new DetilListAdapter();
        recyclerView.setAdapter(listAdapter);
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL));
        saveText = (TextView) findViewById(R.id.beacon_save);
    }
    public static boolean mNeedRefresh;
    @Override
    public void finish() {
        Log.e("tag","DetilActivity finish");
        // If this flag is not set, the result stays as an earlier setResult left it, or else the
        // platform default of RESULT_CANCELED.
        if (needRefresh) {
            Log.e("tag","DetilActivity mNeedRefresh");
            setResult(RESULT_OK, new Intent());
        }

        // This is null when no connection matched the MAC; otherwise the link to the beacon is
        // closed on every exit through this method.
        if (minewBeaconConnection != null) {
            Log.e("tag","DetilActivity 连接断开");
            minewBeaconConnection.disconnect();
        }

        // Only set after a password-authenticated power-off was written, so the typed password is
        // saved for next time only on that path; initListener clears the flag on every list tap,
        // and a refused power-off clears it too.
        if (isSetPassWord && !TextUtils.isEmpty(password)) {
            // This runnable has no delay and is posted before the delayed one below, so it
            // dismisses the progress dialog and saves the password before the activity closes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    ToastUtil.showToast(getString(R.string.powoff_success));
                    Log.v("tag","DetilActivity pf");
                    //write new password
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("resortpwd", password);
                    editor.commit();
                }
            });
        }

        // The real close runs 200 ms later through the same handler. This happens after the save
        // runnable above, because messages on one handler run in the order they were posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DetailActivity.super.finish();
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        // Clears both listeners so that callbacks arriving after destruction no longer reach this
        // activity, its dialogs or its toasts.
        super.onDestroy();
        dismissProgress();
        if (minewBeaconConnection != null) {
            minewBeaconConnection.setMinewBeaconWriteListener(null);
            minewBeaconConnection.setMinewBeaconConnectionListener(null);
        }
    }

    private void initConnection() {
        String mac = getIntent().getStringExtra("mac");
        // Looks up the open connection by the MAC passed in the intent; a missing entry (the link
        // dropped before this screen opened) leaves the connection null, and onResume then closes
        // the screen.
        minewBeaconConnection = MinewBeaconConnection.minewBeaconConnections.get(mac);

    }

    /**
     * Rebuilt from the current setting on every resume, so values changed on the editor screens
     * appear when the user comes back. Each row carries a type code, and the click handler
     * switches on that code, not on the row position. This matters because the serial row exists
     * only on one device type, which shifts the positions of the rows after it.
     */
    private void initList() {
        mList = new ArrayList<>();
        mList.add(new TextDataModel(getString(R.string.batterytext),
                setting.getBattery() + "", 0));
        mList.add(new TextDataModel(getString(R.string.uuid),
                setting.getUuid() + "", 1));
        mList.add(new TextDataModel(getString(R.string.major), setting.getMajor() + ""
                , 2));
        mList.add(new TextDataModel(getString(R.string.minor), setting.getMinor() + "",
                3));
        mList.add(new TextDataModel(getString(R.string.measured_power), setting.getCalibratedTxPower() + "",
                4));
        mList.add(new TextDataModel(getString(R.string.transimssion_power), setting.getTxPower() + "",
                5));
        mList.add(new TextDataModel(getString(R.string.broadcasting_interval), setting.getBroadcastInterval() + "",
                6));
        // Only this device type gets the serial row, type 7, which opens the same editor as
        // measured power and name.
        if (minewBeaconConnection.mBeacon.getDeviceType() == Minew.DEVICE_TYPE_V3) {
            mList.add(new TextDataModel(getString(R.string.serial_id), setting.getDeviceId() + ""
                    , 7));
        }
        // The MAC is shown without colons and in upper case, so "ab:cd:ef:01:02:03" is displayed
        // as "ABCDEF010203".
        mList.add(new TextDataModel(getString(R.string.mac_address),
                (setting.getMacAddress()).replaceAll(":", "").toUpperCase(), 8));
        mList.add(new TextDataModel(getString(R.string.ibeacon_name), setting.getName() + "",
                9));
        mList.add(new TextDataModel(getString(R.string.connection_mode), setting.getMode() + "",
                10));

        //修改密码
        mList.add(new TextDataModel(getString(R.string.change_password), "",
                11));

        // 设备信息
        mList.add(new TextDataModel(getString(R.string.device_information), "",
                14));
        //关机
        if (setting.isPowerOff()) {
            // The shut-down row, type 12, is added only when the setting reports power-off
            // support. The click handler checks the same flag again before acting.
            mList.add(new TextDataModel(getString(R.string.shut_down), "",
                    12));
        }
        listAdapter.setList(mList);

    }

    /**
     * Called on every resume, so each listener is set again on the current adapter, button and
     * connection rather than added a second time.
     */
    private void initListener() {
        listAdapter.setOnItemClickLitener(new DetilListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any tap clears the flag, so a power-off attempt that was started but not
                // confirmed cannot make finish() store its password.
                isSetPassWord = false;
                int type = mList.get(position).getType();
                Intent intent;
                Intent intent_value;
                switch (type) {
                    case 1: // uuid
                        // Each editor screen gets the MAC from the connection's setting under
                        // "mac", the same key this screen reads, so it can look up the same open
                        // connection.
                        intent = new Intent(DetailActivity.this, UUIDActivity.class);
                        intent.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                        startActivity(intent);
                        break;
                    case 2: // major
                    case 3: // minor
                        intent_value = new Intent(DetailActivity.this, MajorMinorActivity.class);
                        // The "type" extra tells the shared editor which value to edit; 2 means
                        // major and 3 means minor. The interval and measured-power groups below
                        // pass it the same way.
                        intent_value.putExtra("type", type);
                        intent_value.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                        startActivity(intent_value);
                        break;
                    case 5: // transmission power
                        intent = new Intent(DetailActivity.this, TransmissionPowerActivity.class);
                        intent.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                        startActivity(intent);
                        break;
                    case 10: // connection mode
                    case 6: // broadcasting interval
                        intent_value = new Intent(DetailActivity.this, BroadCastingIntervalActivity.class);
                        intent_value.putExtra("type", type);
                        intent_value.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                        startActivity(intent_value);
                        break;
                    case 11: // change password
                        intent = new Intent(DetailActivity.this, ChangPassWordActivity.class);
                        intent.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                        startActivity(intent);
                        break;
                    case 4: // measured power
                    case 7: // device id
                    case 9: // name
                        intent_value = new Intent(DetailActivity.this, Measured_PowerActivity.class);
                        intent_value.putExtra("type", type);
                        intent_value.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                        startActivity(intent_value);
                        break;
                    case 14: // device information
                        intent = new Intent(DetailActivity.this, SystemInfoActivity.class);
                        intent.putExtra("data", minewBeaconConnection.setting);
                        startActivity(intent);
                        break;
                    case 12: // power off
                        if (!setting.isPowerOff()) {
                            break;
                        }
                        try {
                            
                            new androidx.appcompat.app.AlertDialog.Builder(DetailActivity.this)
                                    .setMessage(R.string.powerofftip)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            String version_str = setting.getFirmware();
                                            boolean needPwd = true;
                                            if (!TextUtils.isEmpty(version_str)) {
                                                try {
                                                    int version = Integer.parseInt(version_str.replace(".", ""));
                                                    needPwd = !(version <= 1005);
                                                } catch (Exception e) {
                                                    Log.e("minew", e.getMessage());
                                                }
                                            }
                                            if (needPwd) {
                                                // 关机判断密码
                                                dialogView = View.inflate(DetailActivity.this, R.layout.dialog_edittext, null);
                                                AlertDialog.Builder dialog_pwd = new AlertDialog.Builder(DetailActivity.this);
                                                dialog_pwd.setMessage(getResources().getString(R.string.input_password));
                                                dialog_pwd.setView(dialogView);
                                                passwordInput = dialogView.findViewById(R.id.et_data);
                                                // Pre-fills the last stored password and puts the
                                                // cursor at its end, so a password that worked
                                                // before can be confirmed with one tap.
                                                String lastPassword = sharedPreferences.getString("resortpwd", "");
                                                passwordInput.setText(lastPassword);
                                                passwordInput.setSelection(lastPassword.length());
                                                dialog_pwd.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        // The input is trimmed, then it must be non-empty
                                                        // and exactly eight characters long. A rejected
                                                        // entry only shows a toast, because the dialog is
                                                        // already dismissed, so the user has to tap the row
                                                        // again.
                                                        String pwd = passwordInput.getText().toString().trim();
                                                        if (TextUtils.isEmpty(pwd)) {
                                                            ToastUtil.showToast(getString(R.string.password_notnull));
                                                        } else if (pwd.length() != 8) {
                                                            ToastUtil.showToast(getString(R.string.pwd_length_8));
                                                        } else {
                                                            // The command is sent first, then the flag and
                                                            // password are recorded. The progress dialog stays
                                                            // up until onPowerOff or finish() removes it.
                                                            minewBeaconConnection.writePowerOffByAuth(pwd);
                                                            isSetPassWord = true;
                                                            password = pwd;
                                                            showProgress(getString(R.string.setting));
                                                        }
                                                    }
                                                });
                                                AlertDialog pwdDialog = dialog_pwd.create();
                                                pwdDialog.show();
                                            } else {
                                                setResult(RESULT_OK);
                                                // Firmware at or below 1005 powers off without a
                                                // password; the fixed text is passed in place of
                                                // one. No answer is read back on this path, so
                                                // the result is shown once the command is sent.
                                                minewBeaconConnection.writePowerOffByAuth(MinewBeaconConnection.NULL_PWD);
                                                ToastUtil.showToast(getString(R.string.powoff_success));
                                            }
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        } catch (Exception e) {
                            Log.e("tag",e.getMessage());
                        }

                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });


        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Proceeds only if at least one of the ten change flags on the connection's
                // setting object is set; with none set, a toast is shown and no dialog opens.
                if (minewBeaconConnection.setting.broadcasetintervalChange || minewBeaconConnection.setting.calibratChange || minewBeaconConnection.setting.deviceIdChange
                        || minewBeaconConnection.setting.majorChange || minewBeaconConnection.setting.minorChange || minewBeaconConnection.setting.modeChange
                        || minewBeaconConnection.setting.nameChange || minewBeaconConnection.setting.passwordChange || minewBeaconConnection.setting.txpowerChange || minewBeaconConnection.setting.uuidChange
                ) {

                } else {
                    ToastUtil.showToast(getString(R.string.not_change));
                    return;
                }

                dialogView = View.inflate(DetailActivity.this, R.layout.dialog_edittext, null);
                passwordInput = dialogView.findViewById(R.id.et_data);
                String lastPassword = sharedPreferences.getString("resortpwd", "");
                passwordInput.setText(lastPassword);
                passwordInput.setSelection(lastPassword.length());
                AlertDialog.Builder dialog_pwd = new AlertDialog.Builder(DetailActivity.this);
                dialog_pwd.setTitle(getResources().getString(R.string.reboot_beacon)).setMessage(getResources().getString(R.string.input_password));
                dialog_pwd.setView(dialogView);
                dialog_pwd.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String pwd = passwordInput.getText().toString().trim();
                        if (TextUtils.isEmpty(pwd)) {
                            ToastUtil.showToast(getString(R.string.password_notnull));
                        } else if (pwd.length() != 8) {
                            ToastUtil.showToast(getString(R.string.pwd_length_8));
                        } else {
                            // Unlike the power-off path, this path stores the typed password
                            // before the beacon answers, so a password the beacon refuses is still
                            // pre-filled next time.
                            minewBeaconConnection.writeSetting(passwordInput.getText().toString().trim());
                            //write new password
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("resortpwd", passwordInput.getText().toString().trim());
                            editor.commit();

                            // The progress dialog is dismissed in onWriteSettings once the beacon
                            // reports the outcome.
                            showProgress(getString(R.string.setting));
                        }
                    }
                });
                AlertDialog pwdDialog = dialog_pwd.create();
                pwdDialog.show();
            }
        });

        // Connecting and connected states need no action. A dropped or failed connection closes
        // the screen through runOnUiThread, so finish() and its handler posts run on the main
        // thread whatever thread delivers the callback.
        minewBeaconConnection.setMinewBeaconConnectionListener(new MinewBeaconConnectionListener() {
            @Override
            public void onChangeState(final MinewBeaconConnection beaconConnection, ConnectionState connectionState) {
                switch (connectionState) {
                    case BeaconStatus_Connecting:
                    case BeaconStatus_Connected:
                        break;
                    case BeaconStatus_Disconnect:
                    case BeaconStatus_ConnectFailed:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        break;


                }
            }

            @Override
            public void onWriteSettings(final MinewBeaconConnection beaconConnection, final boolean success, final boolean writeSettingsComplete) {
                LogUtils.e("1111111111111onWriteSettings success = " + success);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (writeSettingsComplete) {

                            if (success) {
                                ToastUtil.showToast(getString(R.string.setsuccess));
                                needRefresh = true;
                            } else {
                                if (beaconConnection.state==ConnectionState.BeaconStatus_Connected){
                                    // still connected: stay on this screen
                                    ToastUtil.showToast(getString(R.string.setfail));
                                    return;
                                } else {
                                    ToastUtil.showToast(getString(R.string.setfail));
                                }
                            }
                        }
                        finish();


                    }
                });
            }
        });
        // Receives the beacon's answer to writePowerOffByAuth from the password path.
        minewBeaconConnection.setMinewBeaconWriteListener(new MinewBeaconWriteListener() {
            @Override
            public void onPowerOff(final boolean success) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                // On success the progress dialog stays up; it is dismissed, and
                                // the success toast shown, by the runnable that finish() posts
                                // when the powered-off beacon drops the link.
                                setResult(RESULT_OK);
                                needRefresh = true;
                                Log.e("tag","DetilActivity onPowerOff success");
                            } else {
                                // Clearing the flag on failure stops finish() from storing a
                                // password the beacon refused.
                                isSetPassWord = false;
                                dismissProgress();
                                ToastUtil.showToast(getString(R.string.powoff_fail));
                                Log.e("tag","DetilActivity onPowerOff fail");
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("tag",e.getMessage());
                }

            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reports RESULT_OK whether or not anything changed, then closes through the
        // same finish() path as every other exit.
        if (item.getItemId() == android.R.id.home){
            setResult(RESULT_OK);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initList and initListener both read the connection, so they must come after this check.
        // A missing connection closes the screen instead.
        if (minewBeaconConnection == null) {
            finish();
            return;
        }
        // This is refreshed on each resume so the list and the click handler use the connection's
        // current setting object.
        setting = minewBeaconConnection.setting;
        initList();
        initListener();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
