/*
 * Sorts permission names into two ordered, duplicate-free sets and passes them, with the activity
 * and fragment, to a new PermissionBuilder. A name goes to specialPermissions when PermissionX's
 * allSpecialPermissions contains it, and to normalPermissions otherwise. Background location and notification
 * permissions are then moved back to the normal set, depending on the device SDK level and the
 * app's target SDK.
 */
package app.permission.builder

import android.Manifest
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.dialog.allSpecialPermissions
import com.permissionx.guolindev.request.PermissionBuilder

class PermissionRequestBuilder(activity: FragmentActivity) {

    private var activity: FragmentActivity? = activity
    private var fragment: Fragment? = null

    fun buildRequest(permissions: List<String>): PermissionBuilder {
        // Linked sets keep the caller's order and drop repeated names, so a permission listed
        // twice appears once.
        val normalPermissions = linkedSetOf<String>()
        val specialPermissions = linkedSetOf<String>()
        val sdkVersion = Build.VERSION.SDK_INT
        // The activity supplies the target SDK whenever it is non-null; the fragment's context is
        // read only when the activity is null.
        val targetSdkVersion = if (activity != null) {
            activity!!.applicationInfo.targetSdkVersion
        } else {
            fragment!!.requireContext().applicationInfo.targetSdkVersion
        }
        for (permission in permissions) {
            if (allSpecialPermissions.contains(permission)) {
                specialPermissions.add(permission)
            } else {
                normalPermissions.add(permission)
            }
        }
        if (specialPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // 如果此时是Android 10，或者是Android 11但targetSdkVersion低于30，就将其作为普通权限申请
            if (sdkVersion == Build.VERSION_CODES.Q || sdkVersion == Build.VERSION_CODES.R && targetSdkVersion < Build.VERSION_CODES.R) {
                specialPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                normalPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        if (specialPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            // Both the device and the app must be at 33 or above: a device at 33 with target 32
            // leaves it in the special set.
            if (sdkVersion >= Build.VERSION_CODES.TIRAMISU && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                specialPermissions.remove(Manifest.permission.POST_NOTIFICATIONS)
                normalPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Each name ends up in exactly one of the two sets.
        return PermissionBuilder(activity, fragment, normalPermissions, specialPermissions)
    }

    /**
     * Converts the varargs to a list and delegates, so both overloads sort the same way.
     */
    fun buildRequest(vararg permissions: String): PermissionBuilder {
        return buildRequest(permissions.toList())
    }
}
