package lib.downloader.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import lib.downloader.DownLoadManager
import lib.downloader.DownloadsActivity
import lib.downloader.R

/**
 * The foreground notification of DownloadService: the last download's progress, a tap opening
 * DownloadsActivity, and pause/resume actions sent back to the service as media key codes.
 */
object DownloadNotification {
    const val CHANNEL_ID = "downloads"

    @JvmStatic
    fun createNotification(service: DownloadService): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, service.getString(R.string.downloads_title), NotificationManager.IMPORTANCE_LOW))
        }
        val downloading = DownLoadManager.isDownloading()
        val builder = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(if (downloading) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(service.getString(if (downloading) R.string.downloads_downloading else R.string.downloads_title))
            .setOnlyAlertOnce(true)
            .setContentIntent(PendingIntent.getActivity(service, 0, Intent(service, DownloadsActivity::class.java), flags))
        val last = DownLoadManager.lastDownload
        if (downloading && last != null) {
            builder.setContentText(last.filePath?.substringAfterLast('/'))
                .setProgress(100, last.percentage.toInt(), last.bytesTotal == 0L)
        }
        return if (downloading)
            builder.addAction(android.R.drawable.ic_media_pause, service.getString(R.string.downloads_pause), keyIntent(service, KeyEvent.KEYCODE_MEDIA_PAUSE)).build()
        else
            builder.addAction(android.R.drawable.ic_media_play, service.getString(R.string.downloads_resume), keyIntent(service, KeyEvent.KEYCODE_MEDIA_PLAY)).build()
    }

    private val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    private fun keyIntent(service: DownloadService, keyCode: Int): PendingIntent =
        PendingIntent.getService(service, keyCode, Intent(service, DownloadService::class.java).putExtra(Intent.EXTRA_KEY_EVENT, keyCode), flags)
}
