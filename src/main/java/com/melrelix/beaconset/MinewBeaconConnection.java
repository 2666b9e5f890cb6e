/*
 * Drives one beacon's BLE link: connecting, writing configuration values and powering it off.
 * connect fetches the shared ConnectService, starts the link and records this object in a static
 * map keyed by MAC, which disconnect clears. writeSetting takes changed values from this beacon's
 * own setting, and writeBatchSetting takes them from the shared BatchConfigInfo singleton. Both
 * write each changed value to its own characteristic under one service UUID. They then either
 * report "nothing changed" to the listener and disconnect, or mark the service as writing and send
 * the restart password. connect must run before either write method, since both use the service
 * field it sets.
 */
package com.melrelix.beaconset;

import android.content.Context;
import android.util.Log;

import com.melrelix.beaconset.batchconfig.BatchConfigInfo;
import com.melrelix.beaconset.enums.ConnectStyle;
import com.melrelix.beaconset.utils.Base64Tool;
import com.melrelix.beaconset.utils.Constants;
import com.melrelix.beaconset.utils.Tools;
import com.melrelix.device.baseblelibaray.BaseBleManager;

import java.util.Arrays;
import java.util.HashMap;

public class MinewBeaconConnection {

    /**
     * Created by the private constructor, so it is never null. Its MAC is copied from the beacon,
     * and writeSetting reads both its change flags and its values.
     */
    public MinewBeaconSetting setting;

    private ConnectService mConnectService;

    private Context mContext;
    public  MinewBeacon mBeacon;

    private MinewBeaconConnectionListener mMinewBeaconConnectionListener;
    private MinewBeaconWriteListener mMinewBeaconWriteListener;
    public ConnectionState state;

    /**
     * Shared by every instance and keyed by MAC, so a second connection to the same MAC replaces
     * the first entry. Entries are added in connect and removed in disconnect.
     */
    public static HashMap<String, MinewBeaconConnection> minewBeaconConnections = new HashMap<>();

    private MinewBeaconConnection() {
        setting = new MinewBeaconSetting();

    }

    /**
     * Chains to this() so that setting exists before the beacon's MAC is copied into it.
     */
    public MinewBeaconConnection(Context context, MinewBeacon beacon) {
        this();
        mContext = context;
        mBeacon = beacon;
        setting.setMacAddress(beacon.getMacAddress());
    }

    /**
     * Counts connect calls made on this instance; the count is only logged, by writeBatchSetting.
     */
    private int configTimes = 0;

    /**
     * 开始连接
     */
    public void connect() {
        connect(ConnectStyle.connect_single);
    }

    /**
     * Each call re-fetches the service from the manager and runs initConnect before connecting. It
     * then registers this object and marks the state as connecting; the actual outcome is not
     * awaited here.
     */
    public void connect(ConnectStyle connectionStyle) {
        mConnectService = MinewBeaconManager.getInstance(mContext).getConnectService();
        mConnectService.initConnect();
        mConnectService.connect(mBeacon, connectionStyle);

        minewBeaconConnections.put(mBeacon.getMacAddress(), this);

        state = ConnectionState.BeaconStatus_Connecting;
        configTimes++;
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Before connect has run, the service is null, so this does nothing and leaves the map
        // untouched.
        if (mConnectService != null) {
            mConnectService.disConnect(mBeacon);
            minewBeaconConnections.remove(mBeacon.getMacAddress());
        }
    }

    public MinewBeaconConnectionListener getMinewBeaconConnectionListener() {
        return mMinewBeaconConnectionListener;
    }

    public MinewBeaconWriteListener getMinewBeaconWriteListener() {
        return mMinewBeaconWriteListener;
    }

    public MinewBeacon getmBeacon() {
        return mBeacon;
    }

    public void setMinewBeaconConnectionListener(MinewBeaconConnectionListener minewBeaconConnectionListener) {
        this.mMinewBeaconConnectionListener = minewBeaconConnectionListener;
    }

    public void setMinewBeaconWriteListener(MinewBeaconWriteListener minewBeaconWriteListener) {
        this.mMinewBeaconWriteListener = minewBeaconWriteListener;
    }

    /**
     * Takes one of two paths: the NULL_PWD sentinel writes a single zero byte and reads nothing
     * back. Any other code is written as its ASCII bytes, via Base64 text, and is then followed by
     * a read of the same characteristic.
     */
    public void writePowerOffByAuth(String code) {
        if (MinewBeaconConnection.NULL_PWD.equals(code)) {
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.POWER_OFF_CHARACTERISTIC_UUID, new byte[]{0});
            Log.e("tag", "writePowerOff");
        } else {
            String passStr = Base64Tool.ASCIIToBase64(code);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.POWER_OFF_CHARACTERISTIC_UUID, Tools.decodeBase64(passStr));
            Log.e("tag", "writePowerOff");
            Log.e("tag", "writePowerOff");
            BaseBleManager.getInstance().readCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.POWER_OFF_CHARACTERISTIC_UUID);
        }
    }

    /**
     * Works like writeSetting, but its values and change flags come from the BatchConfigInfo
     * singleton, so every connection writes the same values. Requires connect to have run and a
     * connection listener to be set; otherwise the service or listener call below throws
     * NullPointerException.
     */
    public void writeBatchSetting(String restartPassword) {
        Log.e("tag", "MinewBeaconConnection 批量操作 配置次数：" + configTimes);

        BatchConfigInfo batchConfig = BatchConfigInfo.getInstance();

        int uuidChange = batchConfig.getUuidChange();
        // The UUID, major and minor use int flags where any non-zero value means "write". The
        // other fields use boolean input flags.
        if (uuidChange != 0) {
            String uuidBase64 = Base64Tool.HexToBase64(batchConfig.getUuid());
            // Uses the beacon's MAC where the writes below use setting's. These match, since the
            // constructor copies one into the other.
            BaseBleManager.getInstance().writeCharacteristic(mBeacon.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.UUID_CHARACTERISTIC_UUID, Tools.decodeBase64(uuidBase64));
            Log.e("tag", "MinewBeaconConnection uuidchange " + uuidBase64);
        }


        int majorChange = batchConfig.getMajorChange();
        if (majorChange != 0) {
            // The decimal text of major goes to Base64Tool.toHex. The result is turned into Base64
            // text and decoded back into the raw bytes that are written.
            String hex = Base64Tool.toHex("" + batchConfig.getMajor());
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.MAJOR_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "MinewBeaconConnection majorchange " + base64);
        }
        int minorChange = batchConfig.getMinorChange();
        if (minorChange != 0) {
            String hex = Base64Tool.toHex("" + batchConfig.getMinor());
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.MINOR_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "MinewBeaconConnection minorchange " + base64);
        }

        boolean inputCalibratedTxPower = batchConfig.isInputCalibratedTxPower();
        if (inputCalibratedTxPower) {
            int calibratedTxPower = batchConfig.getCalibratedTxPower();
            // The cast keeps only the low 8 bits, so -59 is sent as the single byte 0xC5.
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.CALIBRATEDTXPOWER_CHARACTERISTIC_UUID, new byte[]{(byte) calibratedTxPower});
            Log.e("tag", "MinewBeaconConnection 校验距离 " + calibratedTxPower);
        }

        boolean inputBroadcastInterval = batchConfig.isInputBroadcastInterval();
        if (inputBroadcastInterval) {
            String hex = Base64Tool.toHextoUpperCase("" + batchConfig.getBroadcastInterval(), 2);
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.BROADCASTINTERVAL_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "MinewBeaconConnection broadcaseintervalchange " + base64);
        }

        boolean inputTxPower = batchConfig.isInputTxPower();
        if (inputTxPower) {
            String hex = Base64Tool.toHextoUpperCase("" + batchConfig.getTxPower(), 2);
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.BROADCASTPOWER_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "MinewBeaconConnection broadcastpowerchange " + base64);
        }

        boolean inputDeviceName = batchConfig.isInputDeviceName();
        if (inputDeviceName) {
            String ascii = batchConfig.getDeviceName();
            String base64 = Base64Tool.ASCIIToBase64(ascii);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.DEVICE_NAME_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "MinewBeaconConnection nameChange " + base64);
        }

        boolean inputRestartPws = batchConfig.isInputRestartPws();
        if (inputRestartPws) {
            String ascii = batchConfig.getRestartPws();
            String base64 = Base64Tool.ASCIIToBase64(ascii);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.REBOOT_PASSWORD_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "MinewBeaconConnection passwordChange");
        }
        // Tests the same eight flags as above, so it is true exactly when nothing was written.
        if (uuidChange == 0 && majorChange == 0 && minorChange == 0 && !inputTxPower && !inputDeviceName && !inputCalibratedTxPower && !inputBroadcastInterval && !inputRestartPws) {
            // The batch path reports success (true, false) even though nothing changed, then drops
            // the link.
            mMinewBeaconConnectionListener.onWriteSettings(this, true, false);
            this.disconnect();
        } else {
            Log.e("tag", "MinewBeaconConnection restart");

            // The writing flag is set on the service before the restart write goes out.
            mConnectService.setStartWriting(true);

            // The restart password is sent as its ASCII bytes, via Base64 text, to the restart
            // characteristic.
            String keyStr = Base64Tool.ASCIIToBase64(restartPassword);


            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.RESTART_CHARACTERISTIC_UUID, Tools.decodeBase64(keyStr));
        }
    }

    /**
     * 写入Beacon参数
     *
     * @param restartPassword 重启要的密码
     */
    public void writeSetting(String restartPassword) {
        // Each block runs only when its flag on setting is true. Blocks run in a fixed order, so
        // several characteristic writes can be issued back to back before the restart.
        if (setting.uuidChange) {
            String uuidBase64 = Base64Tool.HexToBase64(setting.getUuid());
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.UUID_CHARACTERISTIC_UUID, Tools.decodeBase64(uuidBase64));
            Log.e("tag", "uuidchange");
        }

        if (setting.majorChange) {
            String hex = Base64Tool.toHex("" + setting.getMajor());
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.MAJOR_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "majorchange");
        }

        if (setting.minorChange) {
            String hex = Base64Tool.toHex("" + setting.getMinor());
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.MINOR_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "minorchange");
        }
        if (setting.calibratChange) {
            int calibratedTxPower = setting.getCalibratedTxPower();
            // As in the batch path, only the low byte of the int is written.
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.CALIBRATEDTXPOWER_CHARACTERISTIC_UUID, new byte[]{(byte) calibratedTxPower});
            Log.e("tag", "calibratchange");
        }
        if (setting.txpowerChange) {
            // NRF boards encode the numeric tx power. Other boards use setting's ready-made hex
            // string, upper-cased, instead.
            if (setting.isNRF()) {
                String hex = Base64Tool.toHextoUpperCase("" + setting.getTxPower(), 2);
                String base64 = Base64Tool.HexToBase64(hex);
                byte[] value = Tools.decodeBase64(base64);
                BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.BROADCASTPOWER_CHARACTERISTIC_UUID, value);
            } else {
                String hex = setting.getTxPowerHex();
                hex = hex.toUpperCase();
                String base64 = Base64Tool.HexToBase64(hex);
                byte[] value = Tools.decodeBase64(base64);
                BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.BROADCASTPOWER_CHARACTERISTIC_UUID, value);
            }
            Log.e("tag", "broadcastpowerchange");
        }
        if (setting.broadcasetintervalChange) {
            String hex = Base64Tool.toHextoUpperCase("" + setting.getBroadcastInterval(), 2);
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.BROADCASTINTERVAL_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "broadcaseintervalchange");
        }
        if (setting.deviceIdChange) {
            // Requires the decoded id to be at least 4 bytes long, since the branch below reads
            // bytes[0] to bytes[3].
            String hex = Base64Tool.toHex4ForLong("" + setting.getDeviceId());
            byte[] bytes = Tools.decodeBase64(Base64Tool.HexToBase64(hex));

            // "Complet" firmware takes a 6-byte id with the 4 id bytes at the end
            if (setting.getFirmware().contains("Complet")) {
                // Java zero-fills new arrays, so bytes 0 and 1 stay 0. For example, id bytes
                // {1,2,3,4} become {0,0,1,2,3,4}.
                byte[] newBytes6 = new byte[6];
                newBytes6[2] = bytes[0];
                newBytes6[3] = bytes[1];
                newBytes6[4] = bytes[2];
                newBytes6[5] = bytes[3];

                Log.e("tag", "bytes=" + Arrays.toString(newBytes6));
                BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.DEVICEID_CHARACTERISTIC_UUID, newBytes6);
            } else {
                Log.e("tag", "bytes=" + Arrays.toString(bytes));
                BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.DEVICEID_CHARACTERISTIC_UUID, bytes);
            }
            Log.e("tag", "deviceidchange");
        }
        if (setting.nameChange) {
            String ascii = setting.getName();
            String base64 = Base64Tool.ASCIIToBase64(ascii);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.DEVICE_NAME_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "nameChange");
        }
        if (setting.modeChange) {
            String hex = Base64Tool.toHextoUpperCase("" + setting.getMode(), 2);
            String base64 = Base64Tool.HexToBase64(hex);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.CONNECT_MODE_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "modeChange");
        }
        if (setting.passwordChange) {
            String ascii = setting.getPassword();
            String base64 = Base64Tool.ASCIIToBase64(ascii);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.REBOOT_PASSWORD_CHARACTERISTIC_UUID, Tools.decodeBase64(base64));
            Log.e("tag", "passwordChange");
        }
        // Tests the same ten flags used above, so it is true exactly when no characteristic was
        // written.
        if (!setting.broadcasetintervalChange && !setting.calibratChange && !setting.deviceIdChange && !setting.majorChange && !setting.minorChange && !setting.modeChange && !setting.nameChange && !setting.passwordChange && !setting.txpowerChange && !setting.uuidChange) {
            Log.e("minew", "writeSetting fail:The data has not been modified");
            // Unlike writeBatchSetting, the no-change case is reported as a failure (false, false)
            // before disconnecting.
            mMinewBeaconConnectionListener.onWriteSettings(this, false, false);
            this.disconnect();
        } else {
            Log.e("tag", "MinewBeaconConnection restart");
            // Both service flags are set before the restart write is issued. Single-config is set
            // only on this path and not in writeBatchSetting.
            mConnectService.setStartSingleConfig(true);
            mConnectService.setStartWriting(true);
            String keyStr = Base64Tool.ASCIIToBase64(restartPassword);
            BaseBleManager.getInstance().writeCharacteristic(setting.getMacAddress(), Constants.DEVICE_INFORMATION_UUID, Constants.RESTART_CHARACTERISTIC_UUID, Tools.decodeBase64(keyStr));
        }
    }

    /**
     * writePowerOffByAuth compares its code against this constant to choose the no-password path.
     */
    public static final String NULL_PWD = "NULL_PWD";

}
