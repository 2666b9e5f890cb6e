/*
 * Lists beacons found by a BLE scan and runs an automatic test over the entries the user selects.
 * Scan results reach onDeviceFound on the UI thread through LeScanForwarder. onDeviceFound parses
 * each scan record into UUID, major, minor, service data and an estimated distance, and keeps one
 * entry per address. The start button sorts the selected positions, and startAutoTest connects to
 * them one at a time through UartService. The run moves on either in onResume or in the disconnect
 * receiver, which records the entry as failed, and the failure count is reported in a dialog at
 * the end.
 */
package com.veldelio.multibeacon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlarix.BeaconConf.adapter.AutoDeviceAdapter;
import com.dorlarix.BeaconConf.data.BluetoothDeviceAndRssi;
import com.dorlarix.BeaconConf.tools.Tools;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AutoDeviceListActivity显示BLE设备列表 。
 * AutoDeviceListActivity list of BLE devices。
 */
public class AutoDeviceListActivity extends AppCompatActivity {
    /**
     * Sets up the screen, checks for BLE support and starts a scan. Without BLE or an adapter the
     * activity finishes and returns before init(), so later code may rely on the list, receiver
     * and dialog existing.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        setContentView(R.layout.activity_autodevice);
        prepareState(false);
        // Set here and cleared in onDestroy, so DeviceListActivity.autoListOpen is true for as
        // long as this screen exists.
        DeviceListActivity.autoListOpen = true;

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        System.gc();
        // A disabled adapter only produces a toast; setup and the scan start still go ahead.
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.ble_not_open, Toast.LENGTH_SHORT).show();
        }
        // The order of these calls matters. init builds the devices list and adapter that
        // onDeviceFound writes to. The receiver must be registered before a disconnect broadcast
        // can arrive. The progress dialog must exist before startAutoTest hands it to UartService
        // or the handler cancels it.
        init();
        registerUartReceiver();
        createProgressDialog();
        if (!scanning)
            scanLeDevice(true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "AutoDeviceListActivity  onDestroy");
        DeviceListActivity.autoListOpen = false;
        // The static handler and progressDialog outlive this instance; unregistering here keeps
        // disconnect broadcasts from reaching a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (progressDialog!=null)
        progressDialog.cancel();

        if (handler!=null)
        handler.removeMessages(3);
        if (scanning) {
            scanLeDevice(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning is paused while the screen is hidden and restarted in onResume.
        if (scanning) {
            scanLeDevice(false);
       }
    }

    @Override
    protected void onResume() {
        super.onResume();
       // resumeDelayed is cleared three seconds after each resume.
       handler.postDelayed(new Runnable() {
           public void run() {

               resumeDelayed = false;
           }
       }, 3000);
        if (!scanning) {
            scanLeDevice(true);
        }
        if (adapter!=null)
        adapter.notifyDataSetChanged();
        // During a run, a resume means the previous entry's turn has ended, so the run moves to
        // the next selected entry. While waiting is true, a disconnect has just recorded a failure
        // and advanced the index itself. The index is therefore left alone for those 2000 ms so
        // that an entry is not skipped.
        if (started) {
            if (!waiting) {
                currentIndex++;

                if ((currentIndex) < autoList.size()) {
                    startAutoTest();
                } else {
                    // Once the index passes the last selected entry, the run ends with the failure
                    // summary.
                    showFailureDialog();

                }

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (scanning) {
            scanLeDevice(false);
        }
    }

    /**
     * 注册接口 Register
     */
    static private IntentFilter buildReceiverFilter() {
        // Only these UartService actions are matched. The receiver is registered with
        // LocalBroadcastManager, so it hears only in-app broadcasts such as those from
        // sendLocalBroadcast.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UartService.ACTION_GATT_CONNECTED);
        filter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        filter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(UartService.ACTION_DATA_AVAILABLE);
        filter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        return filter;
    }

    /**
     * Register
     */
    private void registerUartReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, buildReceiverFilter());
    }
    public String logTag = "tag";
    /**
     *
     * android BLE functions
     */
    private void scanLeDevice(final boolean enable) {
        Log.d(logTag, "scanLeDevice    " + enable);
        if (enable) {
            // Stops scanning after a pre-defined scan period; an earlier start's stop is cancelled
            // so that it can't end this scan early.
            handler.removeCallbacksAndMessages(scanCallback);
            // scanCallback is the token for this delayed stop. After 60000 ms the stop runs, ends
            // the scan if one is still running, and clears the flag.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }
                    scanning = false;
                }
            }, scanCallback, SystemClock.uptimeMillis() + 60000);

            loadBondedDevices();
            // The flag is set before startLeScan so the lifecycle methods and the delayed stop see
            // the scan as active.
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);

        }
    }

    private void prepareState(boolean b) {
    }


    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public static List<BluetoothDeviceAndRssi> failedDevices =new ArrayList<BluetoothDeviceAndRssi>();
    /**
     * errorDialog is assigned only here and never cleared in this class, so the summary appears at
     * most once per activity instance.
     */
    private void showFailureDialog() {
        if (errorDialog!=null){
            return;
        }
        // Every '#' in the message template is replaced with the number of failed devices, e.g.
        // three failures turn '#' into '3'.
        errorDialog=new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.autopassworderror )
                .setMessage(getString(R.string.autopassworderrorcount).replaceAll("#", ""+failedDevices.size()))
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // With no failures the positive button only closes the dialog.
                        if (failedDevices.size()>0) {
                            Intent intent = new Intent(AutoDeviceListActivity.this, FailedAutoListActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .show();
    }
    private AlertDialog errorDialog ;
    public List<String> failedPositions=new ArrayList<String>();
    /**
     * Static so the static handler and sendLocalBroadcast can reach LocalBroadcastManager. It is
     * set in onCreate and must be set before either of them runs.
     */
    static Context appContext;
    /**
     *
     * 广播
     */
    static void broadcastAction(final String action) {
        sendLocalBroadcast(action);
    }

    ListView listView;
private void init(){
    listView = (ListView) findViewById(R.id.new_devices);
    TextView startbt=(TextView)findViewById(R.id.btn_start);
    startbt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each entry of the auto list is a position in devices written as a decimal string.
            // startAutoTest and the disconnect handler parse it back to an index.
            autoList=adapter.getAutoList();
            // Sorting puts the selected entries in numeric order before testing them one by one
            // from index 0.
            Collections.sort(autoList, (a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
            // started makes onResume and the disconnect handler advance the run; index 0 is the
            // lowest selected position after sorting.
            started=true;
            currentIndex=0;
            // Results of a previous run, including the shared static lists, are emptied before the
            // first connection.
            if (failedPositions!=null) {
                failedPositions.clear();
                AutoDeviceListActivity.failedDevices.clear();
                ResetActivity.resetResults.clear();
            }
            startAutoTest();
        }
    });

    ImageButton backbt=(ImageButton)findViewById(R.id.btn_back);
    backbt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    });
    CheckBox allchecked=(CheckBox)(findViewById(R.id.allchecked));
    allchecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The box's state is passed straight to the adapter's setChecked.
            adapter.setChecked(isChecked);
        }
    });
    // Must run before any scan result arrives, since onDeviceFound iterates devices and refreshes
    // adapter.
    setupAdapter();
}
    /**
     * 选中的列表
     */
List<String> autoList;
    /**
     * 当前自动测试的位置
     */
    int currentIndex=0;
    /**
     * 上一次失败的位置
     */
    int lastIndex=0;
    /**
     * 当前广播信号
     */
    private int measuredPower=-55;
    /**
     * 是否自动测试
     */
    protected boolean started=false;
    /**
     * 是否等待延时
     */
    private boolean waiting=false;
    private void loadBondedDevices() {
        bluetoothAdapter.getBondedDevices();

    }

    /**
     * 添加设备到列表
     * @param device
     * @param rssi
     * @param scanRecord
     */
    final void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Entries are keyed by MAC address. A known device is updated in place and only an
        // unmatched one is appended, so repeated advertisements do not create duplicate rows.
        boolean alreadyListed = false;
        for (BluetoothDeviceAndRssi dr : devices) {
            if (dr.getBluetoothdevice().getAddress().equals(device.getAddress())) {
                alreadyListed = true;


                dr.setRssi(rssi);

                // Reads scanRecord indices 9 through 28, so the record must hold at least 29
                // bytes.
                try {
                    dr.setBluetoothdevice(device);
                    JSONObject advinfo = Tools.decodeAdvData(scanRecord);
                    int[] bytes = new int[16];
                    StringBuffer sb = new StringBuffer();
                    for (int i = 9; i < 25; i++) {
                        // A negative byte widens to a sign-extended int whose binary string has 32
                        // characters. Keeping the last 8 bits gives the unsigned value, e.g. byte
                        // -1 gives '11111111', which is 255.
                        if (scanRecord[i] < 0) {
                            String binary = Integer.toBinaryString(scanRecord[i]);
                            String lowByteBits = binary.substring(24);
                            bytes[i - 9] = Integer.valueOf(lowByteBits, 2);
                        } else
                            bytes[i - 9] = scanRecord[i];  /*转为10进制*/
                        // Values below 16 get a leading zero, e.g. 10 becomes '0a'. This way each
                        // of the 16 bytes adds exactly two hex digits, giving a 32-character
                        // string.
                        if (bytes[i - 9] < 16) {
                            sb.append("0" + Integer.toHexString(bytes[i - 9]));
                        } else {
                            sb.append(Integer.toHexString(bytes[i - 9]));
                        }
                    }

                    // Upper-casing and then formatUuid turns the 32 digits into 8-4-4-4-12 groups.
                    dr.setUUID(formatUuid(sb.toString().trim().toUpperCase()));
                    // %02X on a Byte prints its unsigned 8-bit value, so two bytes give four hex
                    // digits, e.g. 0x01 and 0xF4 give '01F4'.
                    dr.setMajor(String.format("%02X%02X", scanRecord[25], scanRecord[26]));
                    dr.setMinor(String.format("%02X%02X", scanRecord[27], scanRecord[28]));
                    dr.setServiceData(advinfo.getString("serviceData"));
                    // The distance uses the fixed measuredPower of -55, not a value taken from the
                    // record.
                    dr.setDistance(calculateDistance(measuredPower, rssi) + "");
                    // The flag is true whenever the decoded service data is non-empty.
                    dr.setCONN(!advinfo.getString("serviceData").equals(""));
                } catch (JSONException e) {
                    Log.i("tag", "no  serviceData");
                }
                break;
            }
        }
        // A new entry also stores a JSON summary of the address, name, RSSI and decoded
        // advertisement.
        if (alreadyListed == false) {

            JSONObject deviceinfo = new JSONObject();
            JSONObject advinfo = Tools.decodeAdvData(scanRecord);
            Tools.addProperty(deviceinfo, "deviceAddress", device.getAddress());
            Tools.addProperty(deviceinfo, "deviceName", device.getName());
            Tools.addProperty(deviceinfo, "isConnected", "false");
            Tools.addProperty(deviceinfo, "RSSI", rssi);
            Tools.addProperty(deviceinfo, "advertisementData", advinfo);
            Tools.addProperty(deviceinfo, "type", "BLE");
            BluetoothDeviceAndRssi bleDA = new BluetoothDeviceAndRssi();
            bleDA.setBluetoothdevice(device);
            bleDA.setRssi(rssi);
            bleDA.setName(device.getName());
            bleDA.setObj(deviceinfo);
            bleDA.setDistance(calculateDistance(measuredPower, rssi) + "");
            // If either JSON lookup throws, UUID, major, minor and service data stay unset, but
            // the entry is still added below.
            try {
                String advData = advinfo.getString("advData");
                String companyIdentifies = advData.substring(4, 6);

                int[] bytes = new int[16];
                StringBuffer sb = new StringBuffer();
                for (int i = 9; i < 25; i++) {
                    if (scanRecord[i] < 0) {
                        String binary = Integer.toBinaryString(scanRecord[i]);
                        String lowByteBits = binary.substring(24);
                        bytes[i - 9] = Integer.valueOf(lowByteBits, 2);
                    } else  /*转为10进制*/
                        bytes[i - 9] = scanRecord[i];
                    if (bytes[i - 9] < 16) {
                        sb.append("0" + Integer.toHexString(bytes[i - 9]));
                    } else {
                        sb.append(Integer.toHexString(bytes[i - 9]));
                    }
                }
                bleDA.setUUID(formatUuid(sb.toString().trim().toUpperCase()));
                bleDA.setMajor(String.format("%02X%02X", scanRecord[25], scanRecord[26]));
                bleDA.setMinor(String.format("%02X%02X", scanRecord[27], scanRecord[28]));
                bleDA.setCONN(!advinfo.getString("serviceData").equals(""));
                bleDA.setServiceData(advinfo.getString("serviceData"));

            } catch (JSONException e) {
                Log.i("tag", "no  serviceData");
            }
            // Devices that report no name are not listed.
            if (bleDA.getName() != null)
                devices.add(bleDA);

        }

        // Runs for every result, including updates, so RSSI and distance refresh on screen.
        adapter.notifyDataSetChanged();
    }

    /**
     * 自动测试
     */
    private void startAutoTest(){
        // The UartService queues are emptied so that nothing left over from the previous device
        // carries into the next connection.
        UartService.commandQueue.clear();
        UartService.receivedData.clear();
        UartService.writeQueue.clear();
        // Scanning is stopped before connecting; the disconnect handler restarts it.
        if (scanning)
        scanLeDevice(false);
        // This timestamp starts the 12000 ms window in which the disconnect handler ignores a
        // disconnect unless a device test is running.
        DeviceListActivity.testStartTime=System.currentTimeMillis();

        new Thread(){
            public void run(){
                // If a device test is already running, the flag is set again after a one-second
                // pause. Otherwise it is set at once.
                if (DeviceListActivity.deviceTestRunning) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                DeviceListActivity.deviceTestRunning=true;
            }
        }.start();
        // The selected device is handed to the link, which opens AutoDetilActivity once connected.
        if (currentIndex < autoList.size())
        UartService.connect(this, devices.get(Integer.parseInt(autoList.get(currentIndex))).getBluetoothdevice(), AutoDetilActivity.class, progressDialog);
    }
    /**
     * 广播
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A disconnect restarts scanning. It counts only in a started run over selected
            // entries. A disconnect within 12000 ms of the last test start is ignored unless a
            // device test is running. A later disconnect, or a negative elapsed time, counts as a failure of
            // the current entry.
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                Log.i("tag", "   changeReceiver");
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!scanning) {
                            scanLeDevice(true);
                        }
                        if (!started || autoList.isEmpty()) {
                            return;
                        }
                        int elapsedSinceTestStart = (int) (System.currentTimeMillis() - DeviceListActivity.testStartTime);
                        if (elapsedSinceTestStart > 0 && elapsedSinceTestStart <= 12000) {
                            if (!DeviceListActivity.deviceTestRunning) {
                                return;
                            }
                        }
                        // Not an else: past the guard, the device's turn is over however long it took.
                        {
                            Log.i("tag","failedautopositon-----------"+currentIndex);
                            // The index steps back unless it is exactly one past the last failure.
                            // For example, currentIndex 3 after lastIndex 1 becomes 2, while
                            // currentIndex 3 after lastIndex 2 stays 3.
                            if (currentIndex-lastIndex!=1)
                            currentIndex--;
                            // waiting holds off onResume for 2000 ms, because this handler
                            // advances the index itself below.
                            waiting=true;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    waiting=false;
                                }
                            },2000);
                            failedPositions.add(currentIndex + "");
                            try {
                                List<String> list = adapter.getAutoList();
                                // Once currentIndex is past the end of autoList, nothing more
                                // happens for this disconnect and the run does not continue.
                                if (autoList.size()< currentIndex){
                                    return;
                                }
                                // A first failure, with both indexes at 0, steps the index to -1
                                // above; it is clamped to 0 before indexing.
                                if (currentIndex<0)
                                    currentIndex=0;
                                // An index equal to the list size is moved back to the last entry
                                // so that list.get stays in range.
                                if (list.size()==currentIndex){
                                    currentIndex--;
                                }
                                String selectedEntry = list.get(currentIndex);
                                BluetoothDeviceAndRssi detail = devices.get(Integer.parseInt(selectedEntry));
                                // A device whose MAC is in ResetActivity.resetResults is left out
                                // of failedDevices, though its position was still added to
                                // failedPositions.
                                if (!ResetActivity.resetResults.contains(detail.getMac())){
                                    Log.e("tagfailedmac", detail.getMac());
                                    failedDevices.add(detail);

                                }
                                progressDialog.dismiss();
                                // lastIndex keeps this failed position for the step-back test on
                                // the next disconnect.
                                lastIndex=currentIndex;
                                currentIndex++;
                                // The next selected entry is tested at once; after the last one
                                // the summary dialog opens.
                                if ((currentIndex) < autoList.size()) {

                                    startAutoTest();
                                } else {
                                    showFailureDialog();

                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                        }


                    }
                });
            }
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
            } else if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                //接收收到的信息
                final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);

                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            String text = new String(txValue, "UTF-8");
                            DateFormat df = DateFormat.getTimeInstance();
                            String currentDateTimeString = df.format(new Date());
                        } catch (Exception e) {
                        }
                    }
                });

            } else if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                // Only a toast is shown; the run state does not change.
                showToast("Device doesn't support connecting. ");
            }

        }
    };

    static private ProgressDialog progressDialog;

    /**
     * Static, so it is shared by every instance. Message 5 becomes a local disconnect broadcast
     * for the receiver, messages 2 and 3 cancel the progress dialog, and message 4 is only logged.
     * It also runs the delayed scan stop and the waiting and resumeDelayed timers.
     */
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    Log.i("tag", "auto  DeviceListActivity.connectGatt_no_state");

                    // Going through a local broadcast lets this static code reach the current
                    // instance's receiver.
                    AutoDeviceListActivity.broadcastAction(UartService.ACTION_GATT_DISCONNECTED);

                    break;
                case 2:
                case 3:
                    // Relies on createProgressDialog having run, since progressDialog starts out
                    // null.
                    progressDialog.cancel();
                    break;
                case 4:
                    Log.i("tag", "auto  DeviceListActivity.mService_close");
            }
        }
    };;
    /**
     * 创建进度对话框
     */
    protected void createProgressDialog() {
            // The field is static, so each new instance replaces the dialog used by the handler
            // and by later connections.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(null);
            progressDialog.setIcon(null);
            // Cancelling the dialog refreshes the list.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            progressDialog.setCancelable(true);
            // The back key can cancel the dialog, but a touch outside it cannot.
            progressDialog.setCanceledOnTouchOutside(false);
          }


    /**
     * 广播
     */
    private static void sendLocalBroadcast(final String action) {
        final Intent intent = new Intent(action);
        // Needs appContext from onCreate. Only receivers registered with the same
        // LocalBroadcastManager get the broadcast.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

    }

    private void setupAdapter() {
        // The adapter shares this list, so additions in onDeviceFound appear after
        // notifyDataSetChanged.
        devices = new ArrayList<BluetoothDeviceAndRssi>();
        adapter = new AutoDeviceAdapter(this, devices);
        listView.setAdapter(adapter);

    }


    /**
     * 变量
     */
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    // 设备
    private List<BluetoothDeviceAndRssi> devices;
    private AutoDeviceAdapter adapter;
    private boolean resumeDelayed;


    /**
     * Uses ratio = rssi / txPower. Below 1 it returns ratio^10, e.g. rssi -50 with txPower -55
     * gives ratio 0.909 and about 0.39. Otherwise it returns ratio^7.7095 * 0.89976 + 0.111, e.g.
     * rssi -70 gives ratio 1.273 and about 5.89.
     */
    private double calculateDistance(int txPower, int rssi) {
        // An RSSI of 0 returns -1.0 instead of a distance.
        if (rssi == 0) {
            return -1.0;

        } else {

            double ratio = rssi * 1.0 / txPower;
            if (ratio < 1.0) {
                return roundDistance(Math.pow(ratio, 10));
            } else {
                return roundDistance(Math.pow(ratio, 7.7095) * 0.89976 + 0.111);
            }
        }
    }

    private double roundDistance(double d) {
        // Rounds to two decimals, then pads the string with zeros to at least three decimal places
        // before parsing it back. For example, 0.3855 becomes 0.39, then '0.390', then the double
        // 0.39; 5.0 becomes '5.000' and is still 5.0.
        double r = Math.round(d * 100.0) / 100.0;
        String rStr = r + "";
        String[] parts = rStr.split("\\.");
        int rLen = 0;
        if (parts.length == 2) {
            rLen = parts[1].length();
        } else {
            rLen = 0;
            rStr = rStr + ".";
        }
        for (int i = rLen; i <= 2; i++) {
            rStr = rStr + "0";
        }
        r = Double.parseDouble(rStr);

        return (r);
    }




    private String formatUuid(String uuidstr) {
        // Strings shorter than 32 characters come back unchanged. Otherwise only the first 32 are
        // used, split into 8-4-4-4-12 groups.
        if (uuidstr.length() < 32) {
            return uuidstr;
        } else {
            return uuidstr.substring(0, 8) + "-"
                    + uuidstr.substring(8, 12) + "-"
                    + uuidstr.substring(12, 16) + "-"
                    + uuidstr.substring(16, 20) + "-"
                    + uuidstr.substring(20, 32);
        }
    }

    /**
     * The forwarder posts each result to the UI thread and calls this class's onDeviceFound. The
     * same object is passed to startLeScan and stopLeScan and is the token for the delayed stop.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new LeScanForwarder(this);


}
