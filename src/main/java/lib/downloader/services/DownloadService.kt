/*
 * Runs queued downloads on a background handler thread and keeps the service in the foreground
 * with a progress notification while any download is active. Each start intent either carries a
 * media key code, which starts or cancels every download, or carries extras that DownloadHandler
 * turns into a queued download. Queuing, or starting on the play key, restarts the one-second
 * progress timer. When a tick finds nothing downloading, it cancels the timer, posts a final
 * notification and leaves the foreground while keeping that notification.
 */
package lib.downloader.services

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import com.google.gson.Gson
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import lib.downloader.DownLoadManager

class DownloadService : Service() {
    companion object {
        val TAG: String = DownloadService::class.java.simpleName
        /**
         * Set in onCreate so other code can reach the running service; it is null until the
         * service is first created.
         */
        var instance: DownloadService? = null
    }

    var progressTimer: Timer? = null
    var handler: DownloadHandler? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Handler thread need running in background
        val backgroundThread = HandlerThread("DownloadService", Process.THREAD_PRIORITY_BACKGROUND)
        backgroundThread.start()
        // The handler is bound to the background looper, so handleMessage, and with it the queuing
        // call, runs off the main thread.
        handler = DownloadHandler(backgroundThread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // A value of -1 means the intent has no key code, and such an intent takes the queue
            // path below.
            var keyCode = intent.getIntExtra(Intent.EXTRA_KEY_EVENT, -1)
            if (keyCode != -1) {
                when (keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        Log.d(TAG, "KEYCODE_MEDIA_PLAY")
                        DownLoadManager.startAll()
                        startProgressTimer()
                    }

                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        Log.d(TAG, "KEYCODE_MEDIA_PAUSE")
                        DownLoadManager.cancelAll()
                    }
                }
            } else {
                Log.d(TAG, "handler?.obtainMessage")
                // The platform runs onCreate before any onStartCommand, so handler is set when
                // this line runs. arg1 carries startId, but handleMessage does not read it.
                val msg = handler?.obtainMessage()!!
                msg.arg1 = startId
                msg.data = intent?.extras
                handler?.sendMessage(msg)
            }
        }

        // START_STICKY
        return START_STICKY
    }

    /**
     * Any previous timer is cancelled first so only one ticks. Each tick, every 1000 ms from one second
     * on (once the queued requests are added), refreshes notification 1, or leaves foreground once
     * nothing is downloading.
     */
    fun startProgressTimer() {
        progressTimer?.cancel()
        progressTimer = null

        val service = this
        progressTimer = fixedRateTimer(null, false, 1000, 1000) {
            if (DownLoadManager.isDownloading()) {
                startForeground(1, DownloadNotification.createNotification(service))
            } else {
                service.stopForeground()
            }
        }
    }

    /**
     * This is reached from the timer's own tick through stopForeground(), so the timer cancels
     * itself. progressTimer keeps the cancelled timer until the next startProgressTimer replaces
     * it.
     */
    fun stopProgressTimer() {
        progressTimer?.cancel()

        // Post the final notification state
        startForeground(1, DownloadNotification.createNotification(this))
        stopForeground(false)
    }

    fun stopForeground() {
        stopProgressTimer()

        // Stop foreground
        stopForeground(false) // Keep the notification.
    }

    override fun onDestroy() {
        progressTimer?.cancel()
        progressTimer = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    inner class DownloadHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val url = msg.data.getString("url")
            // The headers extra is a JSON object string that Gson parses into a Map, which is then
            // cast to Map<String, String>. A missing headers extra gives null headers.
            val header =
                Gson().fromJson(msg.data.getString("headers"), Map::class.java)
            val filePath = msg.data.getString("filePath")
            DownLoadManager.queue(url, header as Map<String, String>?, filePath)

            // Start timer schedule task
            startProgressTimer()
        }
    }
}
