/*
 * Turns runtime permission checks into AKPermission values, with permissionForLocation as the
 * fine-location shortcut over the general permissionStatusGet.
 */
package fr.aldalio.app.helper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat

/**
 * Application permission utilities
 */

class AKPermissionService {
    companion object {
        /**
         * AKLocationService checks this same constant before reading or requesting locations, so
         * changing it changes what that service requires.
         */
        const val locationPermission: String = Manifest.permission.ACCESS_FINE_LOCATION

        fun permissionForLocation(context: Context): AKPermission = permissionStatusGet(context, locationPermission)

        fun permissionStatusGet(context: Context, permission: String): AKPermission =
                when (ActivityCompat.checkSelfPermission(context, permission)) {
                    PackageManager.PERMISSION_GRANTED -> {
                        AKPermission.GRANTED
                    }
                    PackageManager.PERMISSION_DENIED -> {
                        AKPermission.DENIED
                    }
                    else -> {
                        AKPermission.UNDEFINED
                    }
                }
    }
}
