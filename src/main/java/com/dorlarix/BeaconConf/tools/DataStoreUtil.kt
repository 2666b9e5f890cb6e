/*
 * Static helpers that store and read typed values under string keys through MMKV.
 * MMKV.defaultMMKV() is fetched again on every call, so no instance is held. Each value type has
 * its own putData overload and getter, the constants name the keys, and putLoginData copies every
 * Bundle entry as a string.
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
        MMKV.defaultMMKV().encode(key, value)
    }

    /**
     * 写入Int数据
     */
    fun putData(key: String, value: Int) {
        MMKV.defaultMMKV().encode(key, value)
    }

    /**
     * 写入Float数据
     */
    fun putData(key: String, value: Float) {
        MMKV.defaultMMKV().encode(key, value)
    }

    /**
     * 写入Boolean数据
     */
    fun putData(key: String, value: Boolean) {
        MMKV.defaultMMKV().encode(key, value)
    }

    /**
     * 获取字符串类型数据
     */
    fun getStringData(key: String): String {
        // The elvis operator turns a null result into an empty string, so callers always get a
        // non-null String.
        return MMKV.defaultMMKV().decodeString(key, "") ?: ""
    }

    /**
     * 获取Int数据
     */
    fun getIntData(key: String): Int {
        return MMKV.defaultMMKV().decodeInt(key)
    }

    /**
     * 获取浮点型数据
     */
    fun getFloatData(key: String): Float {
        return MMKV.defaultMMKV().decodeFloat(key)
    }

    /**
     * 获取布尔类型数据
     */
    fun getBoolData(key: String): Boolean {
        // false is passed as the second argument here, while the Int and Float getters pass only
        // the key.
        return MMKV.defaultMMKV().decodeBool(key, false)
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
