/*
 * Checks single permissions and requests external storage read and write through RxPermissions,
 * showing a toast when the storage request is refused.
 */
package lib.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import com.tbruyelle.rxpermissions.RxPermissions

import rx.Observable

object PermissionUtil {
    fun hasPermission(context: Context, permission: String): Boolean {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    fun requestStoragePermission(activity: Activity): Observable<Boolean> {
        val rxPermissions = RxPermissions(activity)
        return rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun requestPermissions(activity: Activity, force: Boolean) {

        // An error in the request is mapped to true, so only a refused request, delivered as
        // false, reaches the toast.
        requestStoragePermission(activity)
                .onErrorReturn { true }
                .subscribe { aBoolean ->

                    if (!aBoolean) {
                        Utils.toast(activity, "Some features such as image thumbnails require storage permission.")
                    }
                }
    }
}
