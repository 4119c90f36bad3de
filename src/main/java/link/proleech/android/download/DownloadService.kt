package link.proleech.android.download

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A foreground service (icon in the status bar) holds a partial WakeLock while
 * downloads run, driving SILENT AUTO-SAVE via Completions (claim → public
 * Downloads → release) — so a finished file lands in Downloads WITHOUT a tap.
 * Stops when nothing is active.
 */
class DownloadService : Service() {
    /**
     * Read by the poller when it stops. stopSelfResult only stops the service if no newer start
     * has arrived since.
     */
    @Volatile private var lastStartId = 0
    /**
     * True while a poller thread exists. onDestroy clears it so the loop exits at its next check.
     */
    private val running = AtomicBoolean(false)
    // single lifecycle monitor so restartRequested is NEVER lost between the exiting
    // poller's cleanup and a fresh start's compareAndSet
    private val lifecycleLock = Object()
    private var restartRequested = false

    companion object {
        private const val NOTIF_ID = 1001
        fun start(context: Context) {
            // startForegroundService may throw, so contain it
            try { context.startForegroundService(Intent(context, DownloadService::class.java)) } catch (_: Exception) {}
        }
        fun stop(context: Context) {
            try { context.stopService(Intent(context, DownloadService::class.java)) } catch (_: Exception) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Clearing running makes the poller leave its loop within about one sleep interval.
     */
    override fun onDestroy() {                       // cancel the ongoing notification on teardown
        running.set(false)
        try { getSystemService(NotificationManager::class.java).cancel(NOTIF_ID) } catch (_: Exception) {}
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // ALWAYS call startForeground FIRST, unconditionally — before any early return,
        // so a start with an already-running poller still promotes in time.
        val notif = Notifications.ongoing(this, "Starting…", -1)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)   // API 34+
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else startForeground(NOTIF_ID, notif)
        } catch (_: Exception) { stopSelf(startId); return START_NOT_STICKY }   // don't linger unpromoted
        // then (under the lifecycle lock) start or hand over to a single poller
        synchronized(lifecycleLock) {
            lastStartId = startId                    // this start's id, not a stale one
            // Guarantees at most one poller thread per service instance.
            if (running.compareAndSet(false, true)) startPoller()
            else restartRequested = true             // restarted cleanly after the current poller exits
        }
        return START_STICKY
    }

    private fun startPoller() {
        Thread {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "proleech:download")
            // Not reference-counted, so re-acquiring every pass does not stack and a single
            // release frees it.
            wl.setReferenceCounted(false)
            try {
            val nm = getSystemService(NotificationManager::class.java)
            val prefs = getSharedPreferences("proleech", Context.MODE_PRIVATE)
            // auto_retry flag → the poller keeps polling through a transient Error (auto-recovery)
            var autoRetry = false
            // Read once per poller, so a changed setting applies from the next poller.
            try { autoRetry = JSONObject(PyEngine.getAutomation()).optBoolean("auto_retry", false) } catch (_: Exception) {}

            var idle = 0
            while (running.get()) {
                // The 10-minute timeout is re-armed each pass, so a stalled thread cannot hold the
                // lock indefinitely.
                try { wl.acquire(10 * 60 * 1000L) } catch (_: Exception) {}
                // An engine failure looks like an empty list and counts toward the idle stop.
                val taskJson = try { PyEngine.taskList() } catch (_: Exception) { "[]" }
                var active = false; var anyError = false; var totalSpeed = 0L
                var pct = 0; var nActive = 0
                val arr = try { JSONArray(taskJson) } catch (_: Exception) { JSONArray() }
                for (i in 0 until arr.length()) {
                    val t = arr.getJSONObject(i)
                    // "still working" flag from the engine (status strings mislead).
                    if (t.optBoolean("working")) active = true
                    // Auto-recovery: with auto_retry on, a transient Error is RECOVERABLE —
                    // keep the poller/wakelock THROUGH it. Off → an Error stays terminal.
                    if (autoRetry && t.optString("status").equals("Error", ignoreCase = true)) anyError = true
                    if (t.optBoolean("active")) {
                        nActive++; totalSpeed += t.optLong("speed"); pct += t.optInt("percent")
                    }
                }

                val text = if (nActive > 0) "$nActive downloading · ${speedStr(totalSpeed)}" else "Working…"
                try {   // notification side effect must NEVER abort the publish pass below
                    // A progress bar shows only for exactly one active download; -1 gives an
                    // indeterminate notification.
                    nm.notify(NOTIF_ID, Notifications.ongoing(this, text, if (nActive == 1) pct else -1))
                } catch (_: Exception) {}

                // SILENT AUTO-SAVE: whenever downloads are running, finished files are
                // SAVED TO Downloads in the background (claim → publish → notify), so
                // the user never has to tap.
                try {
                    Completions.handle(this, taskJson, prefs.getBoolean("publish", true))
                } catch (_: Exception) {}

                // Counts consecutive passes with nothing working. At about 1 s per pass, the
                // poller stops about 3 s after the last task, or about 35 s while an Error is
                // pending.
                idle = if (active) 0 else idle + 1
                // While an Error is auto-recovering, HOLD the WakeLock/poller a bit longer.
                val idleLimit = if (anyError) 35 else 3
                if (idle >= idleLimit) break
                // An interrupt ends the loop and goes straight to the cleanup below.
                try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
            }
            } finally {
                // ALWAYS release the WakeLock and hand off cleanly — even if the loop threw.
                try { if (wl.isHeld) wl.release() } catch (_: Exception) {}
                synchronized(lifecycleLock) {
                    // On restart, running stays true and the service stays foreground. Otherwise
                    // foreground is dropped only under the lock, so a concurrent start either sees
                    // running=false or is picked up here.
                    if (restartRequested) { restartRequested = false; startPoller() }
                    else { running.set(false); stopForeground(STOP_FOREGROUND_REMOVE); stopSelfResult(lastStartId) }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    /**
     * Binary units: 1572864 gives "1.5 MB/s" and 512000 gives "500 KB/s". The format uses the
     * default locale, so the decimal mark may be a comma.
     */
    private fun speedStr(bps: Long): String = when {
        bps <= 0 -> "0 KB/s"
        bps >= 1_048_576 -> String.format("%.1f MB/s", bps / 1048576.0)
        else -> String.format("%.0f KB/s", bps / 1024.0)
    }
}
