/*
 * Builds the two kinds of download notification on one shared channel: an ongoing one, which shows
 * a progress bar and opens MainActivity when tapped, and an auto-cancelling one for each finished
 * file. Both builders call ensureChannel first, so on API 26 and later the channel exists before
 * anything is posted to it.
 */
package link.proleech.android.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import link.proleech.android.MainActivity

/** Download notifications: the ongoing progress one and one per completed file. */
object Notifications {
    const val CHANNEL = "downloads"
    private const val DONE_BASE = 2000   // each completed file gets its own notification id

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL) == null)
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL, "Downloads",
                        NotificationManager.IMPORTANCE_LOW   // ongoing progress: quiet, not heads-up
                    )
                )
        }
    }

    /** The ongoing, status-bar "downloading" notification shown while the service runs. */
    fun ongoing(context: Context, text: String, progress: Int): Notification {
        ensureChannel(context)
        // The request code is always 0 and the intent is always the same, so every call gets the
        // same PendingIntent; FLAG_IMMUTABLE is required on API 31 and later.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle("ProLeech")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
        // A value outside 0..100, such as -1, leaves the bar out entirely.
        if (progress in 0..100) b.setProgress(100, progress, false)
        return b.build()
    }

    fun complete(context: Context, name: String) {
        ensureChannel(context)
        val nm = context.getSystemService(NotificationManager::class.java)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setContentTitle("Download complete")
            .setContentText(name)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setAutoCancel(true)
            .build()
        // Masking the hash keeps its low 16 bits (0..65535), so ids fall in 2000..67535. The same
        // name reuses its id and replaces the older notification, and two different names can
        // collide.
        val id = DONE_BASE + (name.hashCode() and 0xFFFF)
        nm.notify(id, n)
    }
}
