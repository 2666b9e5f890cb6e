/*
 * Holds the Bluetooth UUIDs the app uses to find GATT services and characteristics, each parsed
 * once when the class loads. All share the Bluetooth base UUID, so only the 16-bit value in the
 * first group tells them apart. They fall into the standard battery service, the standard device
 * information service with its characteristics, and a custom run from 0xfff0 to 0xffff.
 */
package com.melrelix.beaconset.utils;

import java.util.UUID;

public class Constants {
    //电池服务
    public final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Standard battery level characteristic, found under BATTERY_SERVICE_UUID; per the Bluetooth
     * standard it holds one byte, a percentage from 0 to 100.
     */
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    //配置服务
    public final static UUID fff0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

    //厂商信息服务
    public final static UUID fffa =UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb");

    //系统信息服务
    public static final UUID DEVICE_INFORMATION_UUID_SYS = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * These standard characteristics sit under DEVICE_INFORMATION_UUID_SYS, and per the standard
     * the name, number and revision ones carry UTF-8 text.
     */
    public static final UUID MANUFACTURER_NAME_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public final static UUID SERIAL_NUMBER_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID SOFTWARE_REVISION_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public final static UUID SYSTEM_ID_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
    public final static UUID CERTIFICATION_CHARACTERISTIC_UUID_SYS = UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");

    //程序自定义服务
    public final static UUID DEVICE_INFORMATION_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * The service UUID just above has the same value as fff0, so both constants find the same
     * service; the characteristics count up from fff1.
     */
    public final static UUID UUID_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static UUID MAJOR_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public final static UUID MINOR_CHARACTERISTIC_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public final static UUID CALIBRATEDTXPOWER_CHARACTERISTIC_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public final static UUID BROADCASTPOWER_CHARACTERISTIC_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    public final static UUID REBOOT_PASSWORD_CHARACTERISTIC_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    public final static UUID BROADCASTINTERVAL_CHARACTERISTIC_UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICEID_CHARACTERISTIC_UUID = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
    public final static UUID DEVICE_NAME_CHARACTERISTIC_UUID = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
    /**
     * Same value as the fffa constant, so a UUID comparison cannot tell the two apart.
     */
    public final static UUID MANUFACTURER_NAME_CHARACTERISTIC_UUID = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb");
    /**
     * UUID.fromString reads hex in any case, so the capital B gives the same UUID as fffb.
     */
    public final static UUID POWER_OFF_CHARACTERISTIC_UUID = UUID.fromString("0000fffB-0000-1000-8000-00805f9b34fb");
    public final static UUID CONNECT_MODE_CHARACTERISTIC_UUID = UUID.fromString("0000fffe-0000-1000-8000-00805f9b34fb");
    public final static UUID RESTART_CHARACTERISTIC_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");


}
