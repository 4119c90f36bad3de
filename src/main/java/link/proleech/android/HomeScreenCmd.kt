/*
 * Sends one task command to the engine from a coroutine: pause, resume and cancel map to their own
 * engine calls, and any other action starts the task.
 */
package link.proleech.android

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.DownloadService
import link.proleech.android.download.PyEngine

/** Runs one task action through the engine; the download service starts when work starts. */
fun homeScreenCmd(scope: CoroutineScope, ctx: Context, id: String, action: String) {
    scope.launch {
        // runCatching drops engine failures, so the service start below still runs.
        runCatching {
            withContext(Dispatchers.IO) {
                when (action) {
                    "pause" -> PyEngine.pause(id)
                    "resume" -> PyEngine.resume(id)
                    "cancel" -> PyEngine.cancel(id)
                    else -> PyEngine.start(id)   // start, retry
                }
            }
        }
        // Only start-type actions start the DownloadService.
        if (action != "pause" && action != "cancel") DownloadService.start(ctx)
    }
}
