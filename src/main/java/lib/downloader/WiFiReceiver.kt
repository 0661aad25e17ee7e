/*
 * Watches connectivity broadcasts: when Wi-Fi comes on, downloads that were cancelled for lack of
 * Wi-Fi are restarted once, and when it goes off while downloads are restricted to Wi-Fi, running
 * ones are cancelled and flagged for restart.
 */
package lib.downloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import lib.utils.NetworkUtil

class WiFiReceiver : BroadcastReceiver() {

    val TAG = javaClass.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, intent.action)
        if (NetworkUtil.isWifiOn(context)) {
            if (restartWhenWifiOn) {
                DownLoadManager.startAll()
                Log.i(TAG, "startAll")
            }
            restartWhenWifiOn = false
        }
        else /*no wifi*/ {
            if (DownLoadManager.onlyOnWifi && DownLoadManager.isDownloading()) {
                DownLoadManager.cancelAll()
                restartWhenWifiOn = true
                Log.i(TAG, "cancelAll")
            }
        }
    }

    companion object {
        /**
         * Kept in the companion object so every receiver instance reads and writes the same flag.
         */
        var restartWhenWifiOn = false
    }
}
