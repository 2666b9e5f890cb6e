/*
 * Static helpers that store and read typed values under string keys through MMKV. MMKV.defaultMMKV() is
 * fetched again on every call, so no instance is held. Each value type has its own putData
 * overload and getter, the constants name the keys, and putLoginData copies every Bundle entry as
 * a string.
 */
package com.dorlarix.BeaconConf.tools

import android.os.Bundle
import com.tencent.mmkv.MMKV

object DataStoreUtil {

    const val FIRST_START_UP = "FIRST_START_UP"
    const val ACCOUNT = "account"
    const val PASSWORD = "password"
    const val IP_ADDRESS = "ip_address"
    const val TOKEN = "token"
    const val POLICY_IS_AGREE = "policy_is_agree"

    /**
     * 写入字符串数据
     */
    fun putData(key: String, value: String) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(key, value)
    }

    /**
     * 写入Int数据
     */
    fun putData(key: String, value: Int) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(key, value)
    }

    /**
     * 写入Float数据
     */
    fun putData(key: String, value: Float) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(key, value)
    }

    /**
     * 写入Boolean数据
     */
    fun putData(key: String, value: Boolean) {
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(key, value)
    }

    /**
     * 获取字符串类型数据
     */
    fun getStringData(key: String): String {
        val mmkv = MMKV.defaultMMKV()
        // The elvis operator turns a null result into an empty string, so callers always get a
        // non-null String.
        return mmkv.decodeString(key, "") ?: ""
    }

    /**
     * 获取Int数据
     */
    fun getIntData(key: String): Int {
        val mmkv = MMKV.defaultMMKV()
        return mmkv.decodeInt(key)
    }

    /**
     * 获取浮点型数据
     */
    fun getFloatData(key: String): Float {
        val mmkv = MMKV.defaultMMKV()
        return mmkv.decodeFloat(key)
    }

    /**
     * 获取布尔类型数据
     */
    fun getBoolData(key: String): Boolean {
        val mmkv = MMKV.defaultMMKV()
        // false is passed as the second argument here, while the Int and Float getters pass only
        // the key.
        return mmkv.decodeBool(key, false)
    }


    /**
     * 写入login bundle，所有的key作为存储的key，值需为字符串
     */
    fun putLoginData(bundle: Bundle) {
        val mmkv = MMKV.defaultMMKV()
        // Each Bundle key is used as a storage key as is. Values must be Strings: any other type,
        // or a null, makes the cast throw and stops the loop, and keys already written stay in
        // place.
        bundle.keySet().forEach { key ->
            val value = bundle[key] as String
            mmkv.encode(key, value)
        }
    }

}
