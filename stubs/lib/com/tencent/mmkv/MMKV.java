package com.tencent.mmkv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for the MMKV key-value store (the real one loads a native library built for Android's
 * libc, so it can't run on the JVM). It keeps just the members DataStoreUtil calls: defaultMMKV(),
 * encode to store a String, int, float or boolean, and decodeString/Int/Float/Bool to read them
 * back. Values live in a properties file (the folder named by the system property "mmkv.dir", else
 * the temp folder), written on every store, so they survive a restart of the process.
 */
public class MMKV {
    private static MMKV defaultInstance;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("can't read " + file, e);
            }
        }
    }

    /** The default instance, backed by the file "mmkv.default". */
    public static synchronized MMKV defaultMMKV() {
        File dir = new File(System.getProperty("mmkv.dir", System.getProperty("java.io.tmpdir")));
        File file = new File(dir, "mmkv.default");
        if (defaultInstance == null || !defaultInstance.file.equals(file)) {
            defaultInstance = new MMKV(file);
        }
        return defaultInstance;
    }

    public boolean encode(String key, String value) {
        return store(key, value);
    }

    public boolean encode(String key, int value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, float value) {
        return store(key, String.valueOf(value));
    }

    public boolean encode(String key, boolean value) {
        return store(key, String.valueOf(value));
    }

    public String decodeString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public int decodeInt(String key) {
        String value = values.getProperty(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public float decodeFloat(String key) {
        String value = values.getProperty(key);
        return value == null ? 0f : Float.parseFloat(value);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private synchronized boolean store(String key, String value) {
        values.setProperty(key, value);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
