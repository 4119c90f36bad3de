package link.proleech.android

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.DownloadService
import link.proleech.android.download.PyEngine
import org.json.JSONArray
import org.json.JSONObject

// Polls the engine's task list every 800 ms while the activity is started, publishes it to
// `tasks`, starts the download service when work begins and arms the "complete, then quit"
// countdown.
internal suspend fun pollTasks(
    context: Context,
    scope: CoroutineScope,
    tasks: MutableState<List<JSONObject>>,
    publishEnabled: MutableState<Boolean>,
    note: MutableState<String>,
    sawPending: MutableState<Boolean>,
    completedAtArm: MutableState<Set<String>>,
    quitCountdown: MutableState<Int>,
    completeQuit: MutableState<Boolean>
) {
    var serviceStarted = false
    while (true) {
        // A context that is not a ComponentActivity has no lifecycle to check, so it counts as
        // started.
        val alive = (context as? ComponentActivity)?.lifecycle
            ?.currentState?.isAtLeast(Lifecycle.State.STARTED) ?: true
        if (!alive) {
            // Reset while stopped so the download service is started again once the activity
            // returns with work running.
            serviceStarted = false
            delay(800)
            continue
        }
        try {
            val raw = withContext(Dispatchers.IO) { PyEngine.taskList() }
            // Unparsable JSON gives null, which keeps the previous `tasks` and skips all state
            // changes for this tick.
            val list = try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { arr.getJSONObject(it) }
            } catch (_: Exception) {
                null
            }
            if (list != null) {
                tasks.value = list
                // Start the download service once when tasks begin working; re-arm when idle.
                val anyWorking = list.any { it.optBoolean("working") }
                if (anyWorking && !serviceStarted) {
                    serviceStarted = true
                    DownloadService.start(context)
                }
                if (!anyWorking) serviceStarted = false
                // Publish the raw list without blocking the poll loop.
                scope.launch { homeScreenCompletionHandler(context, raw, publishEnabled, note) }
                // "Complete, then quit": while any task is working, snapshot the ids that are
                // already complete so they don't count. A task is busy while it is working or
                // checking for new parts.
                val anyBusy = list.any {
                    it.optBoolean("working") || it.optString("status").contains("check", true)
                }
                if (anyWorking) {
                    // The snapshot is taken only on the first working tick after arming. Later
                    // ticks keep it, so tasks that were already complete never trigger the quit.
                    if (!sawPending.value) completedAtArm.value = list
                        .filter { it.optString("status").contains("complet", true) }
                        .map { it.optString("id") }.toSet()
                    sawPending.value = true
                }
                if (anyBusy) {
                    // Any busy task cancels a running countdown; -1 means no countdown.
                    if (quitCountdown.value >= 0) quitCountdown.value = -1
                } else if (sawPending.value && completeQuit.value && quitCountdown.value < 0 &&
                    list.any { it.optString("status").contains("complet", true) &&
                             it.optString("id") !in completedAtArm.value }
                ) {
                    // Only a task that completed after arming counts; paused, ready or queued
                    // tasks keep the app open.
                    val blocked = list.any {
                        val s = it.optString("status")
                        s.contains("paus", true) || s.contains("ready", true) ||
                            s.contains("queue", true)
                    }
                    if (!blocked) {
                        sawPending.value = false
                        // 15 decrements of one second each before quitting. Clearing `sawPending`
                        // means new work must appear before the quit can arm again.
                        quitCountdown.value = 15
                    }
                } else if (!completeQuit.value) {
                    // With the option off, pending state is dropped so enabling it later does not
                    // act on old work.
                    sawPending.value = false
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown so the loop can be cancelled; the catch below would otherwise swallow it.
            throw ce
        } catch (_: Exception) { }
        delay(800)
    }
}
