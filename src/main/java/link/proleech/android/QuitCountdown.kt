/*
 * Performs one step of the quit countdown per call: a negative counter does nothing, a positive
 * one waits a second and decrements, and zero either cancels back to -1 while any task is busy or
 * quits the app.
 */
package link.proleech.android

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import link.proleech.android.download.DownloadService
import org.json.JSONObject

internal suspend fun runQuitCountdown(
    context: Context,
    quitCountdown: MutableState<Int>,
    tasks: MutableState<List<JSONObject>>
) {
    if (quitCountdown.value < 0) return
    if (quitCountdown.value == 0) {
        val anyBusy = tasks.value.any {
            it.optBoolean("working") || it.optString("status").contains("check", true)
        }
        if (anyBusy) {
            // A task became busy again during the countdown: cancel the quit.
            quitCountdown.value = -1
        } else {
            // A failure to stop the service does not keep the activity from finishing.
            try { DownloadService.stop(context) } catch (_: Exception) { }
            (context as? ComponentActivity)?.finishAffinity()
        }
        return
    }
    delay(1000)
    quitCountdown.value -= 1
}
