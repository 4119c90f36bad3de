/*
 * Reacts to engine task events by checking, on a single background thread, whether any task in the
 * engine's task list is active. It starts the download service when activity begins, and the armed
 * flag records that start so further events do not restart it. Once no task is active, the flag
 * resets.
 */
package link.proleech.android

import android.content.Context
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import link.proleech.android.download.DownloadService
import link.proleech.android.download.PyEngine
import org.json.JSONArray

class EngineObserver(private val appContext: Context) {

    @Volatile private var armed = false
    @Volatile private var lastCheck = 0L

    private val pool: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "proleech-fgs-arm").apply { isDaemon = true }
    }

    fun onEvent(event: String, taskId: String) {
        if (event != "updated" && event != "added" && event != "removed") return

        val now = System.currentTimeMillis()
        // While armed, updated events within 1500 ms of the last check are dropped, but added and
        // removed events always run a check.
        if (armed && event == "updated" && now - lastCheck < 1500L) return
        lastCheck = now

        pool.execute {
            try {
                val arr = JSONArray(PyEngine.taskList())
                var active = false
                for (i in 0 until arr.length()) {
                    if (arr.getJSONObject(i).optBoolean("active")) {
                        active = true
                        break
                    }
                }
                if (active && !armed) {
                    armed = true
                    DownloadService.start(appContext)
                } else if (!active) {
                    armed = false
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
