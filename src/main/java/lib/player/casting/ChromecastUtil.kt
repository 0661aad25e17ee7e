/*
 * Sends HTTP POST requests straight to a receiver's port 8008, either to start the YouTube app
 * with a video id or, once the user confirms in a dialog, to reboot the receiver. Both paths build
 * the URL from the device's IP address and share one OkHttpClient. playYouTube blocks the calling
 * thread and drops every failure. reboot shows the dialog and does its network work on a
 * background task.
 */
package lib.player.casting

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.connectsdk.device.ConnectableDevice
import bolts.Task
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object ChromecastUtil {

    /**
     * One client is shared by both calls, so they share its connection pool.
     */
    val httpClient = OkHttpClient()

    fun playYouTube(id: String, device: ConnectableDevice) {
        try {
            val request = Request.Builder()
                    .url("http://${device.ipAddress}:8008/apps/YouTube")
                    .post(RequestBody.create("application/json".toMediaType(), "v=$id".toByteArray(Charsets.US_ASCII)))
                    .addHeader("Content-Type", "application/json")
                    .build()

            // execute() blocks until the receiver answers, and the response is never read. Any
            // failure, such as an unreachable address, ends in the empty catch, so the caller
            // never learns of it.
            httpClient.newCall(request).execute()
        } catch (e: Exception) {

        }
    }

    fun reboot(activity: Activity, device: ConnectableDevice) {
        MaterialDialog.Builder(activity)
                .title("Reboot Casting Receiver?")
                .negativeText("cancel")
                .positiveText("Reboot")
                .onPositive { _, _ ->
                    Task.callInBackground {
                        // The device's session is closed before the reboot request is sent.
                        device.disconnect()
                        val request = Request.Builder()
                                .url("http://${device.ipAddress}:8008/setup/reboot")
                                .post(RequestBody.create("application/json".toMediaType(), "{\"params\":\"now\"}".toByteArray(Charsets.US_ASCII)))
                                .addHeader("Content-Type", "application/json")
                                .build()

                        httpClient.newCall(request).execute()
                    }
                }
                .show()

    }
}
