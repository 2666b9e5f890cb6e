/*
 * Shows a live list of nearby beacons and opens either a reading page or a connection from a
 * tapped row. onCreate builds the permission list, views, beacon manager, listeners and sort
 * buttons, then starts a one-second loop on delayHandler. Each tick sorts the manager's scanned
 * list off the main thread and pushes it, filtered by the search box, into the adapter. Scanning
 * waits on permissionsGranted, which startBleService sets once refreshPermissionState finds no
 * permission missing. Results from the Bluetooth enable request, the QR capture page and the
 * detail page all come back through onActivityResult.
 */
package com.veldelio.multibeacon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrelix.beaconset.BluetoothState;
import com.melrelix.beaconset.MinewBeacon;
import com.melrelix.beaconset.MinewBeaconConnection;
import com.melrelix.beaconset.MinewBeaconConnectionListener;
import com.melrelix.beaconset.MinewBeaconManager;
import com.melrelix.beaconset.MinewBeaconManagerListener;
import com.melrelix.beaconset.enums.ConnectStyle;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ExplainReasonCallbackWithBeforeParam;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.dorlarix.BeaconConf.adapter.DeviceListAdapter;
import com.dorlarix.BeaconConf.adapter.RecycleViewDivider;
import com.dorlarix.BeaconConf.data.UserMajor;
import com.dorlarix.BeaconConf.data.UserMinor;
import com.dorlarix.BeaconConf.data.UserRssi;
import com.dorlarix.BeaconConf.tools.LogUtils;
import com.dorlarix.BeaconConf.tools.PermissionUtil;
import com.dorlarix.BeaconConf.tools.ToastUtil;
import com.dorlarix.BeaconConf.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Beacon list page
 */
public class DeviceListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    // Request code of the QR code capture page
    private static final int MINEW_CAPTURE = 1;
    // Request code of the Bluetooth enable request
    private static final int REQUEST_BLUETOOTH = 2;

    public String logTag = "tag";

    private TextView countText;
    private RecyclerView recyclerView;
    private DeviceListAdapter adapter;
    private MinewBeaconManager beaconManager;
    public static boolean autoListOpen = false;
    private EditText filterEdit;
    public static boolean deviceTestRunning;
    /**
     * Starts true, so the loop does not sort until the freeze button is first pressed; true again
     * means the list order is kept as it is.
     */
    boolean sortFrozen = true;
    private LinearLayout permissionLayout;
    private Button permissionButton;
    /**
     * 1 sorts by RSSI, 2 by major, and any other value by minor; scanRunnable and the sort buttons
     * read it.
     */
    protected int sortMode = 1;
    UserRssi rssiComparator = new UserRssi();
    UserMinor minorComparator = new UserMinor();
    UserMajor majorComparator = new UserMajor();
    private RelativeLayout clearLayout;
    ImageButton qrButton;
    /**
     * Last address read from a QR code; it fills the search box and is the suffix that the
     * message-7 handler looks for in the list.
     */
    String scannedMac;
    /**
     * Exactly twelve hex digits with nothing else; isValidMac strips colons before matching.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}){5}[0-9A-Fa-f]{2}$");
    /**
     * Set when a scan starts and cleared by stop or by the 45-second timer in setScanEnabled;
     * nothing in this class reads it to decide anything.
     */
    private boolean scanActive;
    /**
     * Address of the beacon being connected, so the progress dialog's cancel callback can find its
     * connection.
     */
    private String connectingMac;

    private SwipeRefreshLayout refreshLayout;
    /**
     * True after the QR capture page is launched and false after the About page is opened.
     */
    public boolean returningFromQr;
    public static long testStartTime = 0;
    /**
     * Gates both the scan loop's work and the restart in onRefresh; only startBleService sets it
     * true.
     */
    public boolean permissionsGranted;
    public static long testEndTime;


    // Permissions required for scanning
    private String[] permissions;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag,"onCreate");
        // Set the ID of the layout used by the Activity.
        setContentView(R.layout.activity_device);
        setStatusBarMode(false);
        // Initialize the permission list
        initPermissionList();
        // Initialize the interface of the page
        initViews();
        // Initialize the MinewBeaconManager object
        initBeaconManager();
        // Initialize the interface event callback of the page
        initListeners();
        //Initialize the sorting function of the page
        initSortButtons();
        // Posted last because the first tick reads the adapter, views and manager built above; the
        // runnable reposts itself every second until onDestroy clears delayHandler.
        delayHandler.post(scanRunnable);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan, then the service, then the Bluetooth broadcast that startBleService
        // registered.
        if (beaconManager != null) {
            beaconManager.stopScan();
            //Stop background service
            beaconManager.stopService();
            //Unregister Bluetooth monitoring broadcast
            beaconManager.unRegisterBleChangeBroadcast();
        }

        if (delayHandler != null) {
            // Clearing delayHandler ends the self-reposting scan loop; clearing mainHandler drops
            // pending 45-second timers and messages so none run after the page is gone.
            delayHandler.removeCallbacksAndMessages(null);
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Status bar mode switch; currently does nothing.
     * @param changeMode: true-dark false-light
     */
    private void setStatusBarMode(boolean changeMode) {
    }

    /**
     * Initialize the interface of the page
     */
    private void initViews() {
        // An empty title leaves the toolbar showing only the layout's own views.
        Toolbar toolbar = (Toolbar) findViewById(R.id.devicelist_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // Count Text
        countText = (TextView) findViewById(R.id.tv_device_num);
        //RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.devicelist_recycle);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds the list that the scan loop, the filter and item clicks all index by
        // position.
        adapter = new DeviceListAdapter(this);
        recyclerView.setAdapter(adapter);
        //Set the list interval
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL));
        //filterEdit
        filterEdit = (EditText) findViewById(R.id.edittextname);
        permissionLayout = (LinearLayout) findViewById(R.id.ll_permission);
        permissionButton = (Button) findViewById(R.id.btn_request_permission);
        clearLayout = (RelativeLayout) findViewById(R.id.rl_clear);

        ImageButton menuButton = (ImageButton) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(DeviceListActivity.this, AboutActivity.class);
                startActivity(intent);
                returningFromQr=false;
            }
        });



        qrButton = (ImageButton) findViewById(R.id.btn_qcor);
        qrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // PermissionUtil.startScan is given the listener that opens the capture page; the
                // page is opened only when that listener is run.
                PermissionUtil.startScan(DeviceListActivity.this, new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(DeviceListActivity.this, MipcaActivityCapture.class);
                        // CLEAR_TOP reuses an existing capture page instead of stacking another;
                        // the result comes back under MINEW_CAPTURE.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, MINEW_CAPTURE);
                        returningFromQr=true;
                    }
                });
            }
        });

        // Pulling down calls onRefresh, which clears the list and restarts the scan.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Request Bluetooth enable
     */
    protected void requestBluetoothEnable() {
        // The user's answer arrives in onActivityResult under REQUEST_BLUETOOTH; only RESULT_OK
        // starts a scan there.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_BLUETOOTH);

    }

    /**
     * Called When result is returned
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String TAG="checkBluetooth";
        // Routes results from the Bluetooth request, the QR page and the detail page; cancelled
        // results leave scanning and the search box untouched.
        switch (requestCode) {
            case REQUEST_BLUETOOTH:
                Log.d(TAG, "onActivityResult resultCode=" + resultCode);
                if (resultCode == RESULT_OK) {
                    setScanEnabled(true);
                }
                break;
            case MINEW_CAPTURE:
                if(resultCode==RESULT_OK) {
                    // The capture page returns the decoded text under the "result" extra.
                    scannedMac = data.getExtras().getString("result");
                    // The empty check comes first so isValidMac never gets null; a valid address
                    // goes into the search box, whose watcher then filters the list.
                    if (TextUtils.isEmpty(scannedMac) || !isValidMac(scannedMac)) {
                        ToastUtil.showToast(getString(R.string.error_mac));
                    } else {
                        filterEdit.setText(scannedMac);
                    }
                }
                break;
            // Request code 3 is the detail page opened on a successful connection; returning OK
            // clears the list and rescans, then falls into the empty default.
            case 3:
                if (resultCode == RESULT_OK) {
                    onRefresh();
                }
            default:
                break;
        }
    }

    /**
     * Colons are removed and case lowered before matching, so "AA:BB:CC:DD:EE:FF" becomes
     * "aabbccddeeff" and passes, while a dashed address or one with eleven digits fails. A null
     * argument throws.
     */
    public static boolean isValidMac(String mac) {
        mac = mac.replaceAll(":", "");
        mac = mac.toLowerCase();
        return MAC_PATTERN.matcher(mac).matches();
    }


    /**
     * Initialize the interface event callback of the page
     */
    private void initListeners() {
        // Only afterTextChanged does work; it runs for typing, for QR results and for the clear
        // button alike.
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                LogUtils.e(s.toString());
                if (!TextUtils.isEmpty(s.toString())) {
                    clearLayout.setVisibility(View.VISIBLE);
                } else {
                    clearLayout.setVisibility(View.INVISIBLE);
                }

                // Filters with the trimmed text; the scan loop repeats this each second so new
                // beacons also pass through the filter.
                adapter.getFilter().filter(s.toString().trim());
            }

        });

        // Bluetooth state monitoring callback
        beaconManager.setMinewbeaconManagerListener(new MinewBeaconManagerListener() {

            @Override
            public void onAppearBeacons(List<MinewBeacon> list) {

            }

            @Override
            public void onDisappearBeacons(List<MinewBeacon> beacons) {


            }

            @Override
            public void onRangeBeacons(List<MinewBeacon> beacons) {
            }


            // Power-off and power-on share one branch that only logs, and an unsupported adapter
            // does nothing; scans restart only through checkBluetooth or the enable result.
            @Override
            public void onUpdateBluetoothState(BluetoothState state) {
                String TAG="checkBluetooth";
                switch (state) {
                    case BluetoothStatePowerOff:
                    case BluetoothStatePowerOn:
                        Log.d(TAG, "setMinewbeaconManagerListener>>BluetoothStatePowerOn ");

                        break;
                    case BluetoothStateNotSupported:

                        break;
                }
            }
        });

        //Connect Beacon
        adapter.setOnItemClickLitener(new DeviceListAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // The scan stops on every tap, including when the row only opens the reading page.
                beaconManager.stopScan();

                // Check for broadcast package
                String serviceData = adapter.getData().get(position).getServiceData();
                // Rows whose service data starts with "E1FF" and has "A1" in characters 4–5 carry
                // a reading; characters 6–7 parsed as hex choose the layout, and any value other
                // than 0 or 1 falls through to a normal connection.
                if (serviceData != null && serviceData.startsWith("E1FF")) {
                    if (serviceData.substring(4, 6).equals("A1")) {
                        if (Integer.parseInt(serviceData.substring(6, 8), 16) == 1) {
                            byte[] rawvalue = Tools.hexStringToByte(serviceData);
                            // rawvalue[5] is a signed byte, so the integer part can be negative.
                            // The fraction byte is unsigned and counts 1/256ths. For example, an
                            // integer byte of 0x19 (25) and a fraction byte of 0x80 (128) give 25
                            // + 128/256 = 25.50.
                            int intpart = rawvalue[5];
                            // The temperature fraction is hex characters 12–13; humidity below
                            // follows as whole part in 14–15 and fraction in 16–17, both unsigned,
                            // e.g. "32" and "40" give 50 + 64/256 = 50.25.
                            int decimalpart = Integer.parseInt(serviceData.substring(12, 14), 16);
                            float temp = decimalpart / 256.0f;
                            temp += intpart;
                            // intpart is reused here for humidity and is parsed from the text, so
                            // it is unsigned, unlike the temperature byte.
                            intpart = Integer.parseInt(serviceData.substring(14, 16), 16);
                            decimalpart = Integer.parseInt(serviceData.substring(16, 18), 16);
                            float humi = decimalpart / 256.0f;
                            humi += intpart;
                            String temperature = String.format("%.2f", temp);
                            String humidity = String.format("%.2f", humi);
                            Intent intent = new Intent(DeviceListActivity.this, TempActivity.class);
                            intent.putExtra("mac", adapter.getData().get(position).getMacAddress());
                            intent.putExtra("temp", temperature);
                            intent.putExtra("humi", humidity);
                            startActivity(intent);
                            return;
                        } else if (Integer.parseInt(serviceData.substring(6, 8), 16) == 0) {
                            // In this layout temperature is the four hex characters 26–29 and
                            // humidity 30–33; each two-byte value is placed in the first two slots
                            // of a four-byte array before Tools.byteArrayToInt reads it.
                            byte[] rawvalue = Tools.hexStringToByte(serviceData.substring(26, 30));
                            byte[] dectemp = {rawvalue[0], rawvalue[1], 0x00, 0x00};
                            int temp = Tools.byteArrayToInt(dectemp, 0);
                            rawvalue = Tools.hexStringToByte(serviceData.substring(30, 34));
                            byte[] dechumi = {rawvalue[0], rawvalue[1], 0x00, 0x00};
                            int humi = Tools.byteArrayToInt(dechumi, 0);
                            // Values are in tenths: if byteArrayToInt returns 253 the string is
                            // "25.30".
                            String temperature = String.format("%.2f", temp / 10.0f);
                            String humidity = String.format("%.2f", humi / 10.0f);
                            Intent intent = new Intent(DeviceListActivity.this, TempActivity.class);
                            intent.putExtra("mac", adapter.getData().get(position).getMacAddress());
                            intent.putExtra("temp", temperature);
                            intent.putExtra("humi", humidity);
                            startActivity(intent);
                            return;

                        }
                    }
                }

                // Display connection status dialog box
                String name;
                // A beacon without a name is shown as "unknow Name" in the progress text.
                if (adapter.getData().get(position).getName() != null) {
                    name = adapter.getData().get(position).getName();
                } else {
                    name = "unknow Name";
                }

                // The dialog is cancelable; cancelling disconnects the connection registered under
                // connectingMac, and does nothing if none is found there.
                showProgressWithCallback(getString(R.string.connecting) + name, true
                        , new CancelCallback() {
                            @Override
                            public void cancel() {
                                // MinewBeaconConnection keeps a static map of connections by
                                // address, which the cancel callback uses to reach the one started
                                // below.
                                MinewBeaconConnection minewBeaconConnection = MinewBeaconConnection.minewBeaconConnections.get(connectingMac);
                                if (minewBeaconConnection != null) {
                                    minewBeaconConnection.disconnect();
                                }
                            }
                        });
                //Connect Beacon
                MinewBeaconConnection minewBeaconConnection = new MinewBeaconConnection(DeviceListActivity.this, adapter.getData().get(position));
                // Set a connection status callback
                minewBeaconConnection.setMinewBeaconConnectionListener(connectionListener);
                // Recorded before connect so that a cancel during the attempt can find this
                // beacon.
                connectingMac = adapter.getData().get(position).getMacAddress();
                // From here connectionListener drives what happens next: the detail page on
                // success, a toast on failure or disconnect.
                minewBeaconConnection.connect(ConnectStyle.connect_single);
            }

            @Override
            public void onItemLongClick(View view, int postion) {

            }
        });
        // The button shows an explanation dialog, and only its confirm action starts the system
        // permission request.
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtil.showMessageDialog(DeviceListActivity.this, getResources().getString(R.string.tips)
                        , getResources().getString(R.string.permission_ble), getResources().getString(R.string.confirm),
                        getResources().getString(R.string.cancel), new View.OnClickListener() {
                            public void onClick(View v) {
                                requestPermissions();
                            }
                        });
            }
        });
        clearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text runs the watcher, which hides this button and resets the
                // filter.
                filterEdit.setText("");
            }
        });
    }

    //Setting time delay class
    Handler delayHandler = new Handler(Looper.getMainLooper());
    //Sorts the scanned beacons in the background and refreshes the list every second
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            // Without permissions the tick does nothing but reschedule itself, so the loop keeps
            // running and starts working once startBleService sets the flag.
            if (permissionsGranted) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sorting runs on a fresh worker thread each second, in place on the
                            // manager's list, which the scan can change meanwhile.
                            if(!sortFrozen) {
                                if (sortMode == 1) {
                                    Collections.sort(beaconManager.getScannedBeacons(), rssiComparator);
                                } else if (sortMode == 2) {
                                    Collections.sort(beaconManager.getScannedBeacons(), majorComparator);
                                } else {
                                    Collections.sort(beaconManager.getScannedBeacons(), minorComparator);
                                }
                            }
                        } catch (ConcurrentModificationException ex){
                            // A list change during sorting is only printed; that tick still
                            // updates the UI and the next tick sorts again.
                            ex.printStackTrace();
                        }
                        // Adapter and views are changed only on the main thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if("".equals(filterEdit.getText().toString().trim())) {//If the search content is empty, the full list will be displayed
                                    adapter.setData(beaconManager.getScannedBeacons());
                                } else {
                                adapter.getFilter().filter(filterEdit.getText().toString().trim());
                                }

                                // The count shows the adapter's list after filtering, e.g. " (3)"
                                // when three rows match.
                                int count = adapter.getData().size();
                                countText.setText(" (" + count + ")");
                            }
                        });
                    }
                }).start();
            }
            // Rescheduled outside the permission check, so the loop never stops by itself; only
            // onDestroy removes it.
            delayHandler.postDelayed(scanRunnable, 1000);
        }
    };

    MinewBeaconConnectionListener connectionListener = new MinewBeaconConnectionListener() {

        //Callback function
        @Override
        public void onChangeState(MinewBeaconConnection minewBeaconConnection, com.melrelix.beaconset.ConnectionState state) {
            // Other connection states are ignored here.
            switch (state) {
                //connect success
                case BeaconStatus_Connected:
                    //close the loading Pop up window
                    dismissProgress();
                    //show the DetailActivity page
                    Intent intent = new Intent(DeviceListActivity.this, DetailActivity.class);
                    intent.putExtra("mac", minewBeaconConnection.setting.getMacAddress());
                    // Request code 3 brings the detail page's result back to onActivityResult,
                    // which rescans on RESULT_OK.
                    startActivityForResult(intent, 3);
                    break;
                case BeaconStatus_ConnectFailed:
                case BeaconStatus_Disconnect:
                    dismissProgress();
                    // The toast is posted to the main thread because this callback's thread is not
                    // set by this class.
                    DeviceListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToast(DeviceListActivity.this.getString(R.string.str_disconnect));
                        }
                    });
                    break;
            }
        }

        // The function to write parameters
        @Override
        public void onWriteSettings(MinewBeaconConnection minewBeaconConnection, boolean isSuccess, boolean isComplete) {
        }
    };


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setScanEnabled(final boolean enable) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // If the adapter is off, neither a start nor a stop happens; checkBluetooth handles the
        // off case by asking the user to turn Bluetooth on.
        if (bluetoothAdapter.isEnabled()) {
            if (enable) {
                // After 45 seconds only the scanActive flag is cleared; the scan started below
                // keeps running.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (scanActive) {
                            scanActive = false;
                        }
                    }
                }, 45000L);
                scanActive = true;
                beaconManager.startScan();

            } else {
                scanActive = false;
                beaconManager.stopScan();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When BackPressHelper.skipExitConfirm returns true the normal back action runs; otherwise
        // a dialog asks first and only its yes button finishes the page.
        if (BackPressHelper.skipExitConfirm()) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(DeviceListActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title).setMessage(R.string.popup_message).setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DeviceListActivity.this.finish();
                }
            }).setNegativeButton(R.string.popup_no, null).show();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only message 7 is handled: the progress dialog closes, and a notice appears when no
            // listed address ends with scannedMac.
            switch (msg.what) {
                case 7:
                    dismissProgress();
                    List<MinewBeacon> tempLastBeacons = adapter.getData();
                    List<MinewBeacon> lastBeacons = new ArrayList<MinewBeacon>();
                    boolean result = false;
                    for(int i = 0; i <tempLastBeacons.size(); i++) {
                        // Suffix match on the address string, so the stored address must end with
                        // scannedMac exactly as it was written, including any colons.
                        if (tempLastBeacons.get(i).getMacAddress().endsWith(scannedMac)) {
                            result = true;
                        }
                    }

                    // The notice's button has an empty handler, so pressing it only closes the
                    // dialog.
                    if (!result) {
                        new AlertDialog.Builder(DeviceListActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.scanner_empty)
                                .setMessage(R.string.device_nokaiqi)
                                .setPositiveButton(R.string.popup_yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
            super.onResume();
            // onResume runs after onCreate, so the first permission check happens here; once
            // granted, later resumes skip it and the service is not restarted.
            if (!permissionsGranted) {
                refreshPermissionState();
            }
    }

    private void initBeaconManager() {
        // Get the MinewBeaconManager instance
        beaconManager = MinewBeaconManager.getInstance(this);
    }

    /**
     * Initialize the list of permissions
     */
    private void initPermissionList() {
        // From API 31 the two Bluetooth runtime permissions join both location permissions; older
        // versions ask for location only. This must run before refreshPermissionState reads the
        // array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        boolean enabled = bluetoothAdapter.isEnabled();
    }

    private boolean checkBluetooth() {
        String TAG="checkBluetooth";
        // The returned boolean is true only for powered on, where a scan has just started.
        BluetoothState state = beaconManager.checkBluetoothState();

        switch (state) {
            // Bluetooth is not supported.
            case BluetoothStateNotSupported:
                Log.d(TAG, "BluetoothStateNotSupported ");
                ToastUtil.showToast("Not Support BLE");
                finish();
                return false;

            // Powered on starts a scan straight away.
            case BluetoothStatePowerOn:
                Log.d(TAG, "BluetoothStatePowerOn ");
                setScanEnabled(true);
                return true;

            // Powered off asks the user to enable Bluetooth; the answer comes back in
            // onActivityResult under REQUEST_BLUETOOTH, which starts the scan.
            case BluetoothStatePowerOff:
                Log.d(TAG, "BluetoothStatePowerOff ");
                // Request user to turn on bluetooth.
                requestBluetoothEnable();
                return false;
        }
        return false;
    }

    /**
     * Request the permissions, explaining the reason or forwarding to the settings when they are denied
     */

    private void requestPermissions() {
        // PermissionX shows a reason dialog for denied permissions and, for permanently denied
        // ones, a dialog leading to system settings.
        PermissionX.init(DeviceListActivity.this).permissions(permissions).onExplainRequestReason(new ExplainReasonCallbackWithBeforeParam() {
                    @Override
                    public void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest) {
                        scope.showRequestReasonDialog(deniedList, getString(R.string.applied_permission),
                                getString(R.string.open), getString(R.string.cancel));
                    }
                })
                .onForwardToSettings(new ForwardToSettingsCallback() {
                    @Override
                    public void onForwardToSettings(ForwardScope scope, List<String> deniedList) {
                        scope.showForwardToSettingsDialog(deniedList, getString(R.string.application_settings),
                                getString(R.string.system_settings), getString(R.string.cancel));
                    }
                })
                .request((allGranted, grantedList, deniedList) -> {
                    // refreshPermissionState starts the service when nothing is missing.
                    refreshPermissionState();
                    // refreshPermissionState has already run, so when anything is missing the flag
                    // stays false and the permission bar stays visible.
                    if (allGranted != true) {
                        permissionsGranted = false;
                    }
                });
    }

    /**
     * Refresh the permission interface status
     */
    private void refreshPermissionState() {
        // Any one missing permission keeps the permission bar shown and the service stopped; with
        // none missing the service starts and the bar hides.
        if (anyPermissionMissing(DeviceListActivity.this, permissions)) {
            permissionLayout.setVisibility(View.VISIBLE);
        } else {
            startBleService();
            permissionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(false);
        // Clearing the manager's own list empties what the adapter shows, since the scan loop
        // hands the adapter that same list.
        beaconManager.getScannedBeacons().clear();
        adapter.notifyDataSetChanged();
        if (permissionsGranted) {
            setScanEnabled(true);
        }
    }

    /**
     * Start the beacon service and check the Bluetooth state
     */
    private void startBleService() {
        // Setting the flag first lets the next scan-loop tick start sorting and showing beacons.
        permissionsGranted = true;
        beaconManager.startService();
        //Register Bluetooth monitoring broadcast
        beaconManager.registerBleChangeBroadcast();
        checkBluetooth();
    }

    /**
     * Determine whether any of the Android permissions is missing.
     */
    public static boolean anyPermissionMissing(Context context, String[] permissions) {
        // Returns on the first missing permission; an empty array yields false.
        for (String permission : permissions) {
            if (isPermissionMissing(context, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether an Android permission is missing.
     */
    private static boolean isPermissionMissing(Context context, String permission) {
        // Only PERMISSION_DENIED counts as missing.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Initialize the sorting buttons of the page (RSSI, major, minor)
     * and the button that freezes the sorting.
     */
    private void initSortButtons() {
        ImageButton rssiButton = (ImageButton) findViewById(R.id.paixun1);
        ImageButton majorButton = (ImageButton) findViewById(R.id.paixun2);
        ImageButton minorButton = (ImageButton) findViewById(R.id.paixun3);
        ImageButton fixButton = (ImageButton) findViewById(R.id.paixun4);

        // Each sort button marks itself blue and the other two white, sets sortMode, sorts now
        // unless frozen, and reapplies the current filter.
        rssiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rssiButton.setBackgroundResource(R.drawable.rssi_blue);
                majorButton.setBackgroundResource(R.drawable.icon_major_white);
                minorButton.setBackgroundResource(R.drawable.icon_minor_white);
                sortMode = 1;
                if (!sortFrozen && beaconManager.getScannedBeacons() != null) {
                    Collections.sort(beaconManager.getScannedBeacons(), rssiComparator);
                }
                if (adapter != null) {
                    adapter.getFilter().filter(filterEdit.getText().toString().trim());
                }
            }

        });

        majorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rssiButton.setBackgroundResource(R.drawable.rssi_white);
                majorButton.setBackgroundResource(R.drawable.icon_major_blue);
                minorButton.setBackgroundResource(R.drawable.icon_minor_white);
                sortMode = 2;
                if (!sortFrozen && beaconManager.getScannedBeacons() != null) {
                    Collections.sort(beaconManager.getScannedBeacons(), majorComparator);
                }
                if (adapter != null) {
                    adapter.getFilter().filter(filterEdit.getText().toString().trim());
                }
            }

        });

        minorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rssiButton.setBackgroundResource(R.drawable.rssi_white);
                majorButton.setBackgroundResource(R.drawable.icon_major_white);
                minorButton.setBackgroundResource(R.drawable.icon_minor_blue);
                sortMode = 3;
                if (!sortFrozen && beaconManager.getScannedBeacons() != null) {
                    Collections.sort(beaconManager.getScannedBeacons(), minorComparator);
                }
                if (adapter != null) {
                    adapter.getFilter().filter(filterEdit.getText().toString().trim());
                }
            }

        });

        // Toggles sortFrozen: a white icon means sorting is live, a blue icon means the order is
        // frozen for both the buttons and the scan loop.
        fixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sortFrozen) {
                    fixButton.setBackgroundResource(R.drawable.icon_fix_white);
                    sortFrozen = false;
                } else {
                    fixButton.setBackgroundResource(R.drawable.icon_fix_blue);
                    sortFrozen = true;
                }
            }
        });
    }

}
