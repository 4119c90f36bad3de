/*
 * Asks the engine, off the main thread, to add and start a link, then either starts the download
 * service or shows the engine's error in the note.
 */
package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.DownloadService
import link.proleech.android.download.PublishStore
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.tf
import org.json.JSONObject

/**
 * Hand the chosen link to the engine and start the download service. A failed or
 * unreadable reply sets a note instead.
 */
suspend fun startDownload(ctx: Context, url: String, useRemoteUpload: Boolean, note: MutableState<String>) {
    // A thrown call or an unparsable reply becomes an empty object, which lands in the first
    // failure branch.
    val j = try {
        JSONObject(withContext(Dispatchers.IO) { PyEngine.addAndStart(url, useRemoteUpload) })
    } catch (_: Exception) {
        JSONObject()
    }
    val id = j.optString("id")
    when {
        !j.optBoolean("ok") -> setNote(note, tf("Add failed: {err}", "err" to j.optString("error")))
        // An ok reply with a blank id still fails, through the else branch.
        id.isNotBlank() -> {
            if (!j.optBoolean("dedup"))
                PublishStore.unclaim(ctx, url)
            DownloadService.start(ctx)
        }
        else -> setNote(note, tf("Add failed: {err}", "err" to j.optString("error")))
    }
}
