/*
 * Forwards text or string-resource toasts to ToastHelper; @JvmStatic lets Java call both as static
 * methods.
 */
package com.dorlarix.BeaconConf.tools

import androidx.annotation.StringRes
import app.toast.helper.ToastHelper

object ToastUtil {

    @JvmStatic
    fun showToast(msg: String) {
        ToastHelper.showText(msg)
    }

    @JvmStatic
    fun showToast(@StringRes resId: Int) {
        ToastHelper.showStringRes(resId)
    }
}
