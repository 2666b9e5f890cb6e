/*
 * Entry point of the permission request: gives a PermissionRequestBuilder for the activity.
 */
package app.permission.builder

import androidx.fragment.app.FragmentActivity

object PermissionRequestFactory {

    fun create(activity: FragmentActivity): PermissionRequestBuilder {
        return PermissionRequestBuilder(activity)
    }
}
