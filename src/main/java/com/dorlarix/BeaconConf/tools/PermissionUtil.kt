/*
 * Gates BLE and camera features behind runtime permissions. startBle and startScan call the
 * listener at once when every needed permission is already granted. Otherwise they show a
 * confirmation dialog whose OK button builds a request through PermissionRequestFactory. That
 * request's three callbacks forward to beforeRequest, showSettingsDialog and a notify method, and
 * the notify method calls the listener only when everything was granted.
 */
package com.dorlarix.BeaconConf.tools

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.permission.builder.PermissionRequestFactory
import com.veldelio.multibeacon.R
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope

object PermissionUtil {
    /**
     * 请求ble所需的权限，需要编译BuildVersion.SDK_INT大于等于31
     * 或者Android12以下
     * BLUETOOTH_SCAN
     * BLUETOOTH_CONNECT
     * ACCESS_COARSE_LOCATION
     * ACCESS_FINE_LOCATION
     */
    private fun requestBlePermissions(activity: AppCompatActivity, listener: View.OnClickListener) {
        val permissionList = mutableListOf<String>().apply {
            // Bluetooth scan and connect are added only on S and above; on SDK 30, for example,
            // the list holds just the two location permissions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.BLUETOOTH_SCAN)
                add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }

        // A new request is built on every call, and the three lambdas below route its callbacks to
        // helpers in this object.
        val request = PermissionRequestFactory.create(activity).buildRequest(permissionList)
        // The third callback argument is ignored, so only the scope and the denied list reach
        // beforeRequest.
        request.onExplainRequestReason { scope, deniedList, _ ->
            beforeRequest(activity, scope, deniedList)
        }
        request.onForwardToSettings { scope, deniedList ->
            showSettingsDialog(activity, scope, deniedList)
        }
        request.request { allGranted, grantedList, deniedList ->
            notifyBleResult(listener, allGranted, grantedList, deniedList)
        }
    }

    /**
     * 权限前情提要说明文字
     */
    private fun beforeRequest(activity: AppCompatActivity, scope: ExplainScope, deniedList: List<String>) {
        // Passes the denied list with the applied_permission, open_p and cancel strings to
        // scope.showRequestReasonDialog; the strings come from the activity's resources at call time.
        scope.showRequestReasonDialog(
            deniedList,
            activity.resources.getString(R.string.applied_permission),
            activity.resources.getString(R.string.open_p),
            activity.resources.getString(R.string.cancel)
        )
    }

    /**
     * 前往设置页的提示
     * @param activity AppCompatActivity
     * @param scope ForwardScope
     * @param deniedList List<String>
     */
    private fun showSettingsDialog(
        activity: AppCompatActivity,
        scope: ForwardScope,
        deniedList: List<String>
    ) {
        // Same shape as beforeRequest, but it uses the ForwardScope and the settings strings.
        scope.showForwardToSettingsDialog(
            deniedList,
            activity.resources.getString(R.string.application_settings),
            activity.resources.getString(R.string.system_settings), activity.resources.getString(R.string.cancel)
        )
    }

    private fun notifyBleResult(
        listener: View.OnClickListener,
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        // 只要全都允许了就通知外部
        if (allGranted) {
            // The listener receives a null View, so callers must not read that argument. On any
            // denial nothing is called back.
            listener.onClick(null)
        }
    }

    /**
     * 请求相机扫码权限
     */
    private fun requestCameraPermission(
        activity: AppCompatActivity,
        listener: View.OnClickListener,
    ) {
        val permissionList = mutableListOf<String>().apply {
            add(Manifest.permission.CAMERA)
        }

        // Same flow as the BLE request with a one-item list, so the camera path shares
        // beforeRequest and showSettingsDialog.
        val request = PermissionRequestFactory.create(activity).buildRequest(permissionList)
        request.onExplainRequestReason { scope, deniedList, _ ->
            beforeRequest(activity, scope, deniedList)
        }
        request.onForwardToSettings { scope, deniedList ->
            showSettingsDialog(activity, scope, deniedList)
        }
        request.request { allGranted, grantedList, deniedList ->
            notifyCameraResult(listener, allGranted, grantedList, deniedList)
        }
    }


    private fun notifyCameraResult(
        listener: View.OnClickListener,
        allGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>
    ) {
        // 只要全都允许了就通知外部
        if (allGranted) {
            listener.onClick(null)
        }
    }

    /**
     * 检测ble相关权限，true=全部具备
     */
    private fun hasBlePermissions(context: Context): Boolean {
        // True when every listed permission is granted. On S and above four permissions are
        // checked; below that only the two location ones are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return !lacksAnyPermission(
                context, arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
            )
        } else {
            return !lacksAnyPermission(
                context, arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }
    }

    private fun hasCameraPermission(context: Context): Boolean {
        return !lacksAnyPermission(context, arrayOf(Manifest.permission.CAMERA))
    }

    private fun lacksPermission(context: Context, permission: String): Boolean {
        // True only when ContextCompat.checkSelfPermission reports PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED
    }

    /**
     * 判断有没有某项权限
     * @return true=不具备
     *          false=具备
     */
    private fun lacksAnyPermission(context: Context, permissions: Array<String>): Boolean {
        // A return inside forEach leaves the whole function at the first missing permission, and
        // an empty array falls through to return false.
        permissions.forEach { permission ->
            if (lacksPermission(context, permission)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun showMessageDialog(
        context: Context,
        title: String,
        content: String,
        okText: String,
        cancelText: String = "",
        listener: View.OnClickListener? = null
    ) {
        // The dialog is built and shown in one run block. The positive button calls the optional
        // listener with a null View, and the negative button only dismisses.
        AlertDialog.Builder(context).run {
            setTitle(title)
            setMessage(content)
            setPositiveButton(okText) { di, i ->
                listener?.onClick(null)
            }
            setNegativeButton(cancelText, null)
            show()
        }
    }

    /**
     * 检查是否具备ble权限
     */
    @JvmStatic
    fun startBle(
        context: AppCompatActivity,
        listener: View.OnClickListener,
    ) {
        // With everything granted the listener runs immediately. The dialog appears only when
        // something is missing.
        if (hasBlePermissions(context)) {
            listener.onClick(null)
        } else {
            // OK in the dialog starts requestBlePermissions, and cancel ends the flow with no
            // callback.
            showMessageDialog(context,
                context.resources.getString(R.string.tips),
                context.resources.getString(R.string.permission_ble),
                context.resources.getString(R.string.ok),
                context.resources.getString(R.string.cancel)
            ) { requestBlePermissions(context, listener) }
        }
    }

    /**
     * 检查是否有相机权限
     */
    @JvmStatic
    fun startScan(
        context: AppCompatActivity,
        listener: View.OnClickListener,
    ) {
        // The camera uses the same pattern: if the permission is granted the listener runs now,
        // otherwise the scan_tips dialog leads to requestCameraPermission.
        if (hasCameraPermission(context)) {
            listener.onClick(null)
        } else {
            showMessageDialog(context,
                context.resources.getString(R.string.tips),
                context.resources.getString(R.string.scan_tips),
                context.resources.getString(R.string.confirm),
                context.resources.getString(R.string.cancel)
            ) { requestCameraPermission(context, listener) }
        }
    }
}
