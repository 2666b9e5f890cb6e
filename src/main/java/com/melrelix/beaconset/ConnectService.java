/*
 * Drives one BLE beacon connection through BaseBleManager and reacts to its GATT results, which
 * arrive as EventBus events. A caller binds, calls connect() and initConnect(). A successful link
 * triggers service discovery. Discovery triggers the unlockKey write, and a successful unlock
 * write triggers a batch of reads that fill the beacon's setting object. The connect-mode read
 * marks the beacon connected and notifies the listener. Drops are retried until a timeout, a retry
 * limit or a started write stops them. State is shared through the address-keyed
 * MinewBeaconConnection.minewBeaconConnections map and through counters and flags on this service.
 */
package com.melrelix.beaconset;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.melrelix.beaconset.enums.ConnectStyle;
import com.melrelix.beaconset.utils.Constants;
import com.melrelix.beaconset.utils.Tools;
import com.melrelix.beaconset.utils.TxpowerUtil;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.baseblelibaray.events.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.events.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.events.GattConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.events.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.events.ServiceDiscoveredEvent;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Bound service reached through ConnectBinder.getService(). It tracks a single beacon at a time in
 * mBeacon, and every handler below looks the beacon up again by MAC address in the shared
 * connection map.
 */
public class ConnectService extends Service {

    /**
     * Chooses between the single and multi branches in the disconnect and restart-write handling,
     * and sets disconnDelayMills. It is assigned by connect().
     */
    public  ConnectStyle connect_style;
    private MinewBeacon mBeacon;
    private BaseBleManager  mBaseBleManager;
    /**
     * Cleared by connect() and set once the connect-mode characteristic has been read.
     */
    private boolean mIsconnected;
    private static final String TAG = "minew";
    /**
     * Written as bytes to fffa after service discovery. All of its characters are ASCII, so the
     * default charset gives one byte per character.
     */
    private final String unlockKey = "AcCrEdItiSOK";
    /**
     * Guards the STATE_CONNECTED branch so discoverServices runs once per attempt. connect() moves
     * it to CONNECTTING, a first connected event moves it to CONNECT_SUC, and a final failure
     * moves it to CONNECT_FAIL.
     */
    public int CONNECT_STATE = 0;
    public int CONNECT_SUC = 1;
    public int CONNECT_FAIL= -1;
    public int CONNECTTING = 2;
    public int CONNECTED = 2;
    /**
     * isWriting turns true after a successful restart write; it stops connState from firing the
     * disconnect callback and decides configMutilState. startWriting comes from setStartWriting
     * and blocks every reconnect attempt.
     */
    private boolean isWriting = false, startWriting = false;
    /**
     * connTimes starts at 1 and is checked before each retry, so a beacon gets at most four
     * connection attempts: failures at 1, 2 and 3 retry, and a failure at 4 stops. In single style
     * it also limits restart checks that find the beacon still connected.
     */
    private static final int CONNECT_COUNT = 4;

    private int  Opera_State= 0;
    private int Ready_Connect = -1;
    private int Connect_ing = 1;
    private int Connect_Success = 2;
    private int Connect_Fail = -2;

    private int Ready_Config = 3;
    private int Config_Success = 4;
    private int Config_Fail = -4;
    /**
     * Main-looper handler for the timeout, the unlock write, the delayed reads and the restart
     * check. connTimeOutRunnable can be cancelled only because the same instance is posted and
     * removed.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Counts single-style restart checks that still found the beacon connected; connect() and
     * every reported single-style result set it back to 0.
     */
    private int configFailCount = 0;
    /**
     * Written when a connection finally ends and read by the delayed restart check to pick the
     * onWriteSettings result: configState for single style, configMutilState for multi.
     */
    private  boolean configState = false, configMutilState = false;
    boolean startSingleConfig = false;
    /**
     * Once true, the next disconnect ends the session instead of retrying. The timeout runnable
     * sets it, and so does the connect-mode read in single style.
     */
    private boolean connTimeOut = false;

    /**
     * Attempt counter. connect() does not reset it, so retries keep counting; initConnect,
     * connState and the connect-mode read set it back to 1.
     */
    private int connTimes = 1;
    private boolean isConnected = false;//当前连接状态
    /**
     * Delay between a successful restart write and the check of connection state that decides its
     * result: 7000 ms for single style, 4000 ms otherwise.
     */
    public  long disconnDelayMills = 4000;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, and each one only hands back this service
        // instance.
        return new ConnectBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class ConnectBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must come before any connect, or the @Subscribe handlers below never
        // receive the manager's GATT events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    /**
     * 获取BaseBleManager实例
     */
    private void initManager() {
        // Shared manager instance; the unlock and read paths call BaseBleManager.getInstance()
        // directly and reach the same object.
        mBaseBleManager = BaseBleManager.getInstance();
    }

    //断开后通知回调并移除该连接
    private void connState(String adress){
        // Cancelling first stops a pending timeout from running connState again for a connection
        // that is already being torn down.
        mHandler.removeCallbacks(connTimeOutRunnable);//取消连接超时
        MinewBeaconConnection beaconConnection = MinewBeaconConnection.minewBeaconConnections.get(adress);

        // A missing entry means the connection was already finalised (the map entry is removed
        // below), so a second call does nothing.
        if (beaconConnection == null) {
            return;
        }
        beaconConnection.state = ConnectionState.BeaconStatus_Disconnect;

        MinewBeaconConnectionListener connectionListener = beaconConnection.getMinewBeaconConnectionListener();
        Log.e(TAG, "ConnectService 还没进断开回调方法 " + isWriting);
        // While isWriting is set, the drop is expected after the restart write, so the listener
        // learns the outcome from the delayed onWriteSettings check rather than from a disconnect
        // state change.
        if (connectionListener != null && !isWriting) {
            Log.e(TAG, "ConnectService 进入了断开回调方法 " + isWriting);
            connectionListener.onChangeState(beaconConnection, ConnectionState.BeaconStatus_Disconnect);

        }
        // Removing the entry makes later events for this address find nothing; the read handler
        // then skips them.
        MinewBeaconConnection.minewBeaconConnections.remove(adress);
        // Resetting here lets the next connect()/initConnect pair start with a full retry budget.
        connTimes = 1;//重置重连次数
        connTimeOut = false;
    }

    /**
     * 读取所有的BLE信息
     */
    private void readAllDevcieData(final BluetoothGatt gatt) {
        // Queues every read for the unlocked beacon: battery level, all characteristics of the
        // system information service, then the vendor service without its four action
        // characteristics. Replies are handled one by one in onCharacteristicReadEvent. Both
        // services must exist, because BluetoothGatt.getService returns null for a missing
        // service.
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                Constants.BATTERY_SERVICE_UUID, Constants.BATTERY_LEVEL_CHARACTERISTIC_UUID);

        BluetoothGattService gattService = gatt.getService(Constants.DEVICE_INFORMATION_UUID_SYS);
        for (int i = 0; i < gattService.getCharacteristics().size(); i++) {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristics().get(i);
            BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                    Constants.DEVICE_INFORMATION_UUID_SYS, characteristic.getUuid());
        }

        gattService = gatt.getService(Constants.DEVICE_INFORMATION_UUID);
        for (int i = 0; i < gattService.getCharacteristics().size(); i++) {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristics().get(i);
            Log.e(TAG, "ConnectService uuid=" + characteristic.getUuid());
            UUID uuid = characteristic.getUuid();
            // These four characteristics are never read here. Finding the power-off characteristic
            // only marks setting.powerOff as true, which the code treats as support for that
            // command.
            if (uuid.equals(Constants.REBOOT_PASSWORD_CHARACTERISTIC_UUID)
                    || uuid.equals(Constants.MANUFACTURER_NAME_CHARACTERISTIC_UUID)
                    || uuid.equals(Constants.POWER_OFF_CHARACTERISTIC_UUID)
                    || uuid.equals(Constants.RESTART_CHARACTERISTIC_UUID)) {

                if (uuid.equals(Constants.POWER_OFF_CHARACTERISTIC_UUID)) {
                    // Expects the map entry for this address to exist already; readCharacteristic
                    // is only reached after the unlock write has succeeded.
                    MinewBeaconConnection beaconConnection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
                    beaconConnection.setting.setPowerOff(true);
                }
            } else {
                BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                        Constants.DEVICE_INFORMATION_UUID, characteristic.getUuid());
            }
        }
    }

    /**
     * Unlock step: writes the ASCII bytes of unlockKey to fffa under fff0. When that write
     * succeeds, onCharacteristicWriteEvent starts readAllDevcieData.
     */
    private void write_AcCrEdItiSOK(final BluetoothGatt gatt) {
        // The write is posted to the main handler, so it runs after any work already queued there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),
                        Constants.fff0, Constants.fffa, unlockKey.getBytes());
            }
        });
    }


    /**
     * Starts or restarts a connection attempt. It is used both by callers and by the retry paths,
     * which is why it resets the per-attempt flags but leaves connTimes alone. It does not arm the
     * timeout; initConnect does that once per session.
     */
    public void connect(MinewBeacon beacon, ConnectStyle connectStyle) {

        this.mBeacon = beacon;
        this.connect_style = connectStyle;
        if (connect_style == ConnectStyle.connect_single) {
            disconnDelayMills = 7000;
        } else {
            disconnDelayMills = 4000;
        }

        // Clearing isWriting and startWriting means a retry forgets an earlier restart write.
        // Clearing configState and configMutilState means an old result cannot leak into the next
        // check.
        this.mIsconnected = false;
        isWriting = false;
        startWriting = false;
        configState = false;
        configMutilState = false;


        Log.e(TAG, "ConnectService connect() " );
        mBaseBleManager.connectToDevice(this, mBeacon.getMacAddress());

        // Lets the next STATE_CONNECTED event pass the duplicate guard in
        // onConnectionStateChangedEvent.
        CONNECT_STATE = CONNECTTING;


        // Because every retry calls connect(), the restart-check count also starts over on each
        // new attempt.
        configFailCount = 0;
    }
    public void disConnect(MinewBeacon beacon) {
        // The outcome arrives later as a GattConnectionStateChangedEvent; nothing here changes
        // local state.
        mBaseBleManager.disconnectDevice(beacon.getMacAddress());
        Log.e(TAG, "ConnectService 断开连接");
    }



    /**
     * Call alongside connect() at the start of a session. The 7 s window covers every retry until
     * services are discovered, because only discovery or connState cancels it.
     */
    public void initConnect() {
        connTimeOut = false;
        connTimes = 1;
        mHandler.postDelayed(connTimeOutRunnable, 7000);//Beacon 连接初始化 超时7s

    }

    /**
     * On expiry, connTimeOut is set first so that the disconnect requested next ends the session
     * instead of retrying. connState then notifies the listener and drops the map entry.
     */
    Runnable connTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            connTimeOut = true;//连接超时
            Log.e(TAG, "ConnectService 连接超时  connTimes " + connTimes);
            disConnect(mBeacon);
            connState(mBeacon.getMacAddress());
        }
    };


    @Subscribe
    public void onServiceDiscoveredEvent(final ServiceDiscoveredEvent event) {
        BluetoothGatt gatt = event.getmGatt();
        Log.e(TAG, "ConnectService onService 时间戳 " + System.currentTimeMillis());
        int status = event.getmStatus();
        // On any other status the timeout stays armed and reports the failure.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Stops the session timeout once services are known. The unlock write starts 500 ms
            // later, and the rest of setup is not bounded by any timer.
            mHandler.removeCallbacks(connTimeOutRunnable);//取消连接超时
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "ConnectService 发现服务 write_AcCrEdItiSOK");
                    write_AcCrEdItiSOK(gatt);
                }
            }, 500);
        }
    }


    @Subscribe
    public void onReadRemoteRssiEvent(ReadRemoteRssiEvent event) {
        Log.e(TAG, "ConnectService ReadRemoteRssi");
        // Only logs; the RSSI result itself is not used.
        event.getmStatus();
    }

    /**
     * Handles both link-up and link-down events. A successful connection starts service discovery.
     * Any disconnect closes the GATT and then either finalises the session, setting the
     * write-result flags, or increments connTimes and calls connect() again.
     */
    @Subscribe
    public void onConnectionStateChangedEvent(final GattConnectionStateChangedEvent event) {
        BluetoothGatt gatt = event.getmGatt();
        Log.e(TAG, "ConnectService onConnectionStateChangedEvent status "+ event.getmStatus() + " newState "+ event.getmNewState());

        int status = event.getmStatus();
        int newState = event.getmNewState();

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Synchronising on the service keeps two connected events from both passing the
                // CONNECT_STATE check and starting discovery twice.
                synchronized (this) {
                    if (CONNECT_STATE == CONNECT_SUC)
                        return;
                    CONNECT_STATE = CONNECT_SUC;
                    Log.e(TAG, "ConnectService 已经连接上 准备 discoverServices");
                    gatt.discoverServices();

                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {

                // Closing the old GATT before any reconnect keeps each attempt on a fresh client.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }

                Log.e(TAG, "connectStateChange 连接失败1 重连  connTimes " + (connTimes + 1) + " connTimeOut " + connTimeOut + " startWriting " + startWriting);
                // Worked case: connTimes 1, no timeout, no write pending: the session goes on to
                // retry as attempt 2. When connTimes is 4 or startWriting is true, it ends here.
                if (connTimeOut || connTimes >= CONNECT_COUNT || startWriting) {//超时、重连次数用尽或开始写入时不再重连
                    mHandler.removeCallbacks(connTimeOutRunnable);//取消连接超时
                    Log.e(TAG, "ConnectService disConnect() 连接失败 1");
                    // The entry is still expected in the map here; connState, called below,
                    // removes it.
                    MinewBeaconConnection.minewBeaconConnections.get(mBeacon.getMacAddress()).state = ConnectionState.BeaconStatus_Disconnect;
                    CONNECT_STATE = CONNECT_FAIL;
                    // Single style: configState is true unless four still-connected checks have
                    // already happened. With configFailCount at 0, the delayed restart check then
                    // reports onWriteSettings(connection, true, true).
                    if (connect_style == ConnectStyle.connect_single) {
                        if (configFailCount >= 4) {
                            configState = false;
                        } else {
                            configState = true;
                        }

                    } else {
                        // Multi style: a drop after a successful restart write (isWriting true)
                        // counts as a successful configuration.
                        if (isWriting) {
                            configMutilState = true;
                        } else {
                            configMutilState = false;
                        }
                    }
                    // The listener is notified before the manager disconnects; the error-status
                    // branch below calls the two the other way round.
                    connState(mBeacon.getMacAddress());
                    disConnect(mBeacon);

                    return;
                }

                // The counter is raised before connect() because connect() leaves it unchanged.
                // The next failure then compares the new value against CONNECT_COUNT.
                connTimes++;

                connect(mBeacon, connect_style);

            }
        } else {
            // A drop with an error status is the usual way a beacon restarting after the restart
            // write goes: isWriting (set by that write) is kept, as on the path above.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }

            Log.e(TAG, "ConnectService 连接失败2 重连  connTimes " + (connTimes + 1) + " connTimeOut " + connTimeOut+ " startWriting " + startWriting);
            // The end or retry decision is the same as for a clean disconnect; only the order of
            // the cleanup calls differs.
            if (connTimeOut || connTimes >= CONNECT_COUNT || startWriting) {//超时、重连次数用尽或开始写入时不再重连
                Log.e(TAG, "ConnectService disConnect() 连接失败 2 没重连 ");
                mHandler.removeCallbacks(connTimeOutRunnable);//取消连接超时
                MinewBeaconConnection.minewBeaconConnections.get(mBeacon.getMacAddress()).state = ConnectionState.BeaconStatus_Disconnect;
                if (connect_style == ConnectStyle.connect_single) {

                    if (configFailCount >= 4) {
                        configState = false;
                    } else {
                        configState = true;
                    }

                } else {
                    if (isWriting) {
                        configMutilState = true;
                    } else {
                        configMutilState = false;
                    }
                }
                disConnect(mBeacon);
                connState(mBeacon.getMacAddress());



                // The GATT from the event is disconnected and closed a second time after connState
                // has run.
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();

                }
                // Set last, after the listener has already had the disconnect notification.
                CONNECT_STATE = CONNECT_FAIL;
                return;
            }



            connTimes++;

            connect(mBeacon, connect_style);

        }
    }


    @Subscribe
    public void onCharacteristicWriteEvent(final CharacteristicWriteEvent event) {
        Log.e(TAG, "ConnectService CharacteristicWrite");
        BluetoothGatt gatt = event.getmGatt();
        BluetoothGattCharacteristic characteristic = event.getmCharacteristic();
        int status = event.getmStatus();
        Log.e(TAG, "onCharacteristicWrite status==" + status);
        // The map entry must exist for the address; the listener taken from it is final so the
        // delayed check can use it.
        MinewBeaconConnection minewBeaconConnection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
        final MinewBeaconConnectionListener connectionListener = minewBeaconConnection.getMinewBeaconConnectionListener();
        minewBeaconConnection.getMinewBeaconWriteListener();
        if (status == BluetoothGatt.GATT_SUCCESS) {

            // A successful unlock write moves setup on to the read batch after 500 ms. The return
            // keeps it out of the restart handling.
            if (characteristic.getUuid().equals(Constants.fffa)){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "ConnectService 读取全部的设备信息");
                        readAllDevcieData(gatt);
                    }
                }, 500);

                return;

            }
            // The restart write succeeded. After disconnDelayMills, the check below reads the
            // captured connection's state. A drop in the meantime means connState has marked it
            // Disconnect, even though it is already out of the map.
            if (characteristic.getUuid().equals(Constants.RESTART_CHARACTERISTIC_UUID)) {
                isWriting = true;
                Log.e(TAG, "onCharacteristicWrite ConnectService RESTART_CHARACTERISTIC_UUID 看这里会走几次");

                // With no listener, no result check is scheduled, but isWriting stays set.
                if (connectionListener == null) {
                    return;
                }

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        switch (minewBeaconConnection.state) {
                            case BeaconStatus_ConnectFailed:
                            case BeaconStatus_Disconnect:
                                // Single style after a drop: with configState true it reports
                                // (true, true). With configState false it reports (false, false)
                                // only once configFailCount has reached 4, and otherwise reports
                                // nothing. In every case the count returns to 0.
                                if (connect_style == ConnectStyle.connect_single) {
                                    if (configState) {
                                        Log.e(TAG, "ConnectService RESTART_CHARACTERISTIC_UUID configFailCount " + configFailCount + " BeaconStatus_Disconnect configState " +configState);
                                        connectionListener.onWriteSettings(minewBeaconConnection, true, true);
                                    } else {
                                        Log.e(TAG, "ConnectService RESTART_CHARACTERISTIC_UUID configFailCount " + configFailCount + " BeaconStatus_Disconnect configState " +configState);

                                        if (configFailCount >= 4)
                                            connectionListener.onWriteSettings(minewBeaconConnection, false, false);
                                    }

                                    configFailCount = 0;

                                } else if (connect_style == ConnectStyle.connect_mult) {

                                    // Multi style after a drop reports (true, false) when the drop
                                    // followed the restart write, and (false, false) otherwise.
                                    if (configMutilState) {
                                        Log.e(TAG, "ConnectService RESTART_CHARACTERISTIC_UUID configFailCount " + configFailCount + " BeaconStatus_Disconnect configState " +configState);

                                        connectionListener.onWriteSettings(minewBeaconConnection, true, false);
                                    } else {
                                        Log.e(TAG, "ConnectService RESTART_CHARACTERISTIC_UUID configFailCount " + configFailCount + " BeaconStatus_Disconnect configState " +configState);
                                        connectionListener.onWriteSettings(minewBeaconConnection, false, false);
                                    }

                                }
                                break;
                            // Beacon still connected after the delay. Single style counts it and
                            // disconnects on the fifth time, when the count exceeds CONNECT_COUNT.
                            // Multi style disconnects straight away. Both report (false, true).
                            case BeaconStatus_Connected:

                                if (connect_style == ConnectStyle.connect_single) {
                                    configFailCount++;
                                    if (configFailCount > CONNECT_COUNT) {
                                        disConnect(mBeacon);
                                        configFailCount = 0;
                                    }

                                } else if (connect_style == ConnectStyle.connect_mult) {
                                    disConnect(mBeacon);
                                }

                                Log.e(TAG, "ConnectService RESTART_CHARACTERISTIC_UUID configFailCount " + configFailCount + " BeaconStatus_Connected");
                                connectionListener.onWriteSettings(minewBeaconConnection, false, true);

                                break;
                            default:
                                break;
                        }
                    }
                }, disconnDelayMills); //延迟后根据连接状态判断写入结果

            }

        } else {

            // Of the failed writes, only a device-name write failure reaches the listener. The
            // others are only logged.
            if (characteristic == null || characteristic.getUuid() == null) {
                //修改失败
                Log.e(TAG, "ConnectService WriteSetting Fail");
            } else if (characteristic.getUuid().equals(Constants.POWER_OFF_CHARACTERISTIC_UUID)) {
                Log.e(TAG, "ConnectService POWER_OFF_CHARACTERISTIC_UUID");
            } else if(characteristic.getUuid().equals((Constants.DEVICE_NAME_CHARACTERISTIC_UUID))) {
                //修改名字 失败 回调
                Log.e(TAG, "ConnectService WriteSetting Name Fail");
                connectionListener.onWriteSettings(minewBeaconConnection, false, false);
            }
        }
    }

    @Subscribe
    public void onCharacteristicReadEvent(final CharacteristicReadEvent event) {
        Log.e(TAG, "ConnectService CharacteristicRead 读取设备信息");

        final BluetoothGatt gatt = event.getmGatt();
        final BluetoothGattCharacteristic characteristic = event.getmCharacteristic();
        int status = event.getmStatus();
        // Failed reads are dropped, and nothing retries them.
        if (status != BluetoothGatt.GATT_SUCCESS)
            return;

        // The reply is handled on the main thread. Each independent UUID check below fills one
        // field of the beacon's setting object.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                MinewBeaconConnection beaconConnection = MinewBeaconConnection.minewBeaconConnections.get(gatt.getDevice().getAddress());
                // Replies for an address already removed by connState are ignored.
                if (beaconConnection != null) {

                    MinewBeaconConnectionListener connectionListener = beaconConnection.getMinewBeaconConnectionListener();
                    if (characteristic.getUuid().equals(Constants.BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
                        // Only the first byte is used, as a signed Java byte, so 0x64 gives 100.
                        byte battery = characteristic.getValue()[0];
                        Log.e(TAG, "ConnectService ProximityManager onCharacteristicRead  batteryValue=" + (int) battery);
                        beaconConnection.setting.setBattery(battery);
                        beaconConnection.setting.setMacAddress(gatt.getDevice().getAddress());

                    } if (characteristic.getUuid().equals(Constants.MANUFACTURER_NAME_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.manufacture = characteristic.getStringValue(0);

                    } if (characteristic.getUuid().equals(Constants.MODEL_NUMBER_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.model = characteristic.getStringValue(0);

                    } if (characteristic.getUuid().equals(Constants.SOFTWARE_REVISION_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.software = characteristic.getStringValue(0);

                    } if (characteristic.getUuid().equals(Constants.SERIAL_NUMBER_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.SN = characteristic.getStringValue(0);

                    } if (characteristic.getUuid().equals(Constants.HARDWARE_REVISION_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.hardware = characteristic.getStringValue(0);

                    } if (characteristic.getUuid().equals(Constants.FIRMWARE_REVISION_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.firmware = characteristic.getStringValue(0);

                    }

                    //systemid
                    if (characteristic.getUuid().equals(Constants.SYSTEM_ID_CHARACTERISTIC_UUID_SYS)) {
                        // The system ID is kept as a trimmed hex string, and the certification
                        // data below is kept the same way but not trimmed.
                        beaconConnection.setting.systemId = Tools.bytesToHexString(characteristic.getValue()).trim();

                    }

                    //certdata
                    if (characteristic.getUuid().equals(Constants.CERTIFICATION_CHARACTERISTIC_UUID_SYS)) {
                        beaconConnection.setting.certData = Tools.bytesToHexString(characteristic.getValue());

                    }

                    if (characteristic.getUuid().equals(Constants.UUID_CHARACTERISTIC_UUID)) {
                        beaconConnection.setting.setUuid(Tools.bytesToHexString(characteristic.getValue()));
                    }

                    if (characteristic.getUuid().equals(Constants.MAJOR_CHARACTERISTIC_UUID)) {
                        // The hex text is parsed as base 16, so "2710" is stored as 10000; the
                        // minor below works the same way.
                        String major = Tools.bytesToHexString(characteristic.getValue());
                        beaconConnection.setting.setMajor(Integer.parseInt(major, 16));
                    }

                    if (characteristic.getUuid().equals(Constants.MINOR_CHARACTERISTIC_UUID)) {
                        String minor = Tools.bytesToHexString(characteristic.getValue());
                        beaconConnection.setting.setMinor(Integer.parseInt(minor, 16));
                    }

                    if (characteristic.getUuid().equals(Constants.CALIBRATEDTXPOWER_CHARACTERISTIC_UUID)) {//1m 处信号强度
                        byte[] calTxpower = characteristic.getValue();
                        int[] value = new int[characteristic.getValue().length];
                        StringBuffer sb = new StringBuffer();
                        StringBuffer unsignedDigits = new StringBuffer();
                        // value and unsignedDigits are built but never used. Only sb feeds the
                        // result. Each byte is appended as a signed decimal, so a single byte 0xC5
                        // gives "-59" and then -59. With several bytes, the digits are joined
                        // together, so 0x01 0x02 gives 12.
                        for (int i = 0; i < calTxpower.length; i++) {
                            if (calTxpower[i] < 0) {
                                String temp = Integer.toBinaryString(calTxpower[i]).substring(24);
                                value[i] = Integer.valueOf(temp, 2);
                                unsignedDigits.append(value[i]);
                            } else {
                                value[i] = calTxpower[i];
                                unsignedDigits.append(value[i]);
                            }
                            sb.append(calTxpower.length == 1 ? (int) calTxpower[i] : (i == 0 ? (int) calTxpower[i] : (i == (calTxpower.length - 1) ? (int) calTxpower[i] : (int) calTxpower[i])));
                        }

                        // The joined digit string must parse as one int, so an empty value would
                        // make parseInt throw.
                        beaconConnection.setting.setCalibratedTxPower(Integer.parseInt(sb.toString()));
                    }

                    if (characteristic.getUuid().equals(Constants.BROADCASTPOWER_CHARACTERISTIC_UUID)) {
                        //以FF开头时：第2字节为当前功率，第4字节起为功率表 TxPowerHexList
                        String BroadcastPower = Tools.bytesToHexString(characteristic.getValue());
                        // Needs at least 4 bytes (8 hex characters). If the value starts with FF,
                        // byte 2 is the current power code and the list from byte 4 onwards is the
                        // table. powerIndex is the position of that code in the table. Shorter
                        // values, or values not starting with FF, use byte 0 as an unsigned power
                        // level.
                        if (!TextUtils.isEmpty(BroadcastPower) && BroadcastPower.length() >= 8) {
                            String head = BroadcastPower.substring(0, 2);
                            if (head.toUpperCase().equals("FF")) {
                                // The hex string is sliced in characters: 2–3 give the current
                                // power code, 6 onwards give the table, and 4–5 (the third byte)
                                // are not read.
                                String txPowerHexList = BroadcastPower.substring(6, BroadcastPower.length()).toUpperCase();
                                String txPowerHex = BroadcastPower.substring(2, 4).toUpperCase();
                                int powerIndex = TxpowerUtil.findPositionByKey(TxpowerUtil.hexToList(txPowerHexList), txPowerHex);
                                beaconConnection.setting.setTxPower(powerIndex);
                                beaconConnection.setting.setTxPowerHexList(txPowerHexList);

                            } else {
                                // Reads the first byte as unsigned, so 0xFC gives 252.
                                int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                                beaconConnection.setting.setTxPower(power);

                            }
                        } else {
                            int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                            beaconConnection.setting.setTxPower(power);

                        }
                    }


                    if (characteristic.getUuid().equals(Constants.BROADCASTINTERVAL_CHARACTERISTIC_UUID)) {
                        // Only the first byte is used, as unsigned, so 0xA0 gives 160 and any more
                        // bytes are ignored.
                        int broadcastInterval = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        beaconConnection.setting.setBroadcastInterval(broadcastInterval);

                    }


                    if (characteristic.getUuid().equals(Constants.DEVICEID_CHARACTERISTIC_UUID)) {
                        String deiceid = Tools.bytesToHexString(characteristic.getValue());
                        // Hex strings shorter than 12 characters, or ones starting with "0000",
                        // are stored as decimal text, so "0001E240" becomes "123456". Other
                        // strings are stored as the hex itself.
                        if (deiceid.length() < 12) {
                            beaconConnection.setting.setDeviceId(Long.parseLong(deiceid, 16) + "");
                        } else {
                            if (!deiceid.startsWith("0000")) {//非0000开头时按原始十六进制字符串保存
                                beaconConnection.setting.setDeviceId(deiceid);
                            } else {
                                beaconConnection.setting.setDeviceId(Long.parseLong(deiceid, 16) + "");
                            }
                        }
                    }

                    if (characteristic.getUuid().equals(Constants.DEVICE_NAME_CHARACTERISTIC_UUID)) {
                        beaconConnection.setting.setName(characteristic.getStringValue(0));
                    }

                    characteristic.getUuid().equals(Constants.REBOOT_PASSWORD_CHARACTERISTIC_UUID);
                    // This read marks the end of setup. It resets the retry count, stores the mode
                    // and marks the setting connected. In single style it also sets connTimeOut,
                    // so any later drop ends the session rather than reconnecting.
                    if (characteristic.getUuid().equals(Constants.CONNECT_MODE_CHARACTERISTIC_UUID)) {

                        Log.e(TAG, "ConnectService _CONNECTED");
                        mIsconnected = true;
                        connTimes = 1;//重置重连次数

                        int connect_mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        beaconConnection.setting.setMode(connect_mode);
                        beaconConnection.setting.setConnected(true);
                        if (connect_style == ConnectStyle.connect_single) {
                            connTimeOut = true;
                        }

                        // The Connected state is only recorded, and the change only announced,
                        // when a listener is attached.
                        if (connectionListener != null) {

                            beaconConnection.state = ConnectionState.BeaconStatus_Connected;

                            Log.e(TAG, "ConnectService 读取设备信息完成,开始批量配置 connTimeOut：" + connTimeOut);
                            connectionListener.onChangeState(beaconConnection, ConnectionState.BeaconStatus_Connected);

                        }

                    }
                    // readAllDevcieData never queues this read. When it does arrive, 0 reports
                    // onPowerOff(false) and any other first byte reports onPowerOff(true).
                    if (characteristic.getUuid().equals(Constants.POWER_OFF_CHARACTERISTIC_UUID)) {
                        byte[] powerOff = characteristic.getValue();
                        int powerOff_result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        Log.e(TAG, "POWER_OFF_CHARACTERISTIC_UUID result : " + powerOff_result + "   bytes == " + Tools.bytesToHexString(powerOff));
                        if (beaconConnection != null) {
                            MinewBeaconWriteListener minewBeaconWriteListener = beaconConnection.getMinewBeaconWriteListener();
                            if (minewBeaconWriteListener != null) {
                                if (powerOff_result == 0) {
                                    minewBeaconWriteListener.onPowerOff(false);
                                } else {
                                    minewBeaconWriteListener.onPowerOff(true);
                                }
                            }

                        }
                    }
                }
            }
        });
    }

    @Subscribe
    public void onCharacteristicChangedEvent(CharacteristicChangedEvent event) {
        // Only logs; the notified value is not handled here.
        Log.e(TAG, "ConnectService CharacteristicChanged");
        BluetoothGatt gatt = event.getGatt();
        event.getCharacteristic();
        gatt.getDevice().getAddress();
    }

    public void setStartSingleConfig(boolean startSingleConfig) {
        this.startSingleConfig = startSingleConfig;
    }

    /**
     * Setting true makes any later disconnect end the session instead of reconnecting; connect()
     * clears it again.
     */
    public void setStartWriting(boolean startWriting) {
        this.startWriting = startWriting;
    }

}
