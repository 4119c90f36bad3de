/*
 * Actions of the Torrents tab, each taking the tab's MutableStates and writing them back through
 * delegated locals. add checks the magnet or .torrent and the file choice, sends the wanted paths,
 * then clears the form and reloads page 1 through loadInto. inspectMagnet polls the engine for a
 * magnet's file list while fetching is set, and add refuses to run until that ends.
 * torrentsTabDownloadToDevice sends a torrent's links to the Downloads tab. Engine calls run on
 * Dispatchers.IO, and a thrown call becomes an empty JSONObject, which is read as a failure.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Loads one page of the torrent list.
internal suspend fun loadInto(onNote: (String) -> Unit, pageState: MutableState<Int>, torrentsState: MutableState<List<JSONObject>>,
                            totalPagesState: MutableState<Int>, p: Int = pageState.value) {
    var page by pageState; var torrents by torrentsState; var totalPages by totalPagesState
    val r = try {
        JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentList(p) })
    } catch (e: Exception) {
        JSONObject()
    }
    // An empty object from a failed call has no "error" key, so the list stays as it was with no
    // note; only an engine reply that carries an error is reported.
    if (r.optBoolean("ok")) {
        val arr = r.optJSONArray("items") ?: JSONArray()
        torrents = (0 until arr.length()).map { arr.getJSONObject(it) }
        page = r.optInt("page", p)
        totalPages = r.optInt("total_pages", 1).coerceAtLeast(1)
    } else if (r.has("error")) onNote(t("Could not load your torrents."))
}

// JSON array of the wanted paths, or "" when every file is wanted.
private fun wantedJson(inspectFiles: List<JSONObject>, unchecked: Set<String>): String {
    // Only the first 300 files are considered, so unchecking only files past the 300th still
    // returns "".
    val paths = inspectFiles.take(300).map { it.optString("path") }.filter { it.isNotBlank() }
    if (paths.isEmpty()) return ""
    val wanted = paths.filter { it !in unchecked }
    // For example, paths a, b, c with b unchecked give ["a","c"], while nothing unchecked gives
    // "".
    return if (wanted.size != paths.size) JSONArray(wanted).toString() else ""
}

/**
 * Checks run synchronously before the launch: busy ignores a second click, and fetching blocks
 * adding while inspectMagnet runs. hasFile selects the base64 .torrent over the magnet text.
 */
internal fun add(
    hasFile: Boolean, scope: CoroutineScope, busyState: MutableState<Boolean>, fetchingState: MutableState<Boolean>,
    statusState: MutableState<String>, magnetState: MutableState<String>, inspectFilesState: MutableState<List<JSONObject>>,
    uncheckedState: MutableState<Set<String>>, onClearTorrent: () -> Unit, torrentFileB64: String?, splitState: MutableState<Int>,
    onNote: (String) -> Unit, pageState: MutableState<Int>, torrentsState: MutableState<List<JSONObject>>, totalPagesState: MutableState<Int>,
) {
    var busy by busyState; val fetching by fetchingState; var status by statusState; var magnet by magnetState
    var inspectFiles by inspectFilesState; var unchecked by uncheckedState; val split by splitState
    if (busy) return
    if (fetching) {
        status = t("Fetching torrent metadata\u2026 try again in a moment.")
        return
    }
    if (!hasFile) {
        // Without a file, the trimmed text must start with magnet: or http, in any letter case.
        if (!magnet.trim().lowercase(Locale.ROOT).startsWith("magnet:") &&
            !magnet.trim().lowercase(Locale.ROOT).startsWith("http")
        ) {
            status = t("Enter a magnet link or .torrent URL.")
            return
        }
    }
    // Refuses an add where every listed path is unchecked; blank paths are skipped, so a list made
    // only of blank paths passes.
    if (inspectFiles.isNotEmpty()) {
        val paths = inspectFiles.mapNotNull { it.optString("path").ifBlank { null } }
        if (paths.isNotEmpty() && paths.all { it in unchecked }) {
            status = t("Select at least one file, or choose Select all.")
            return
        }
    }
    scope.launch {
        busy = true
        status = t("Adding torrent\u2026")
        // files is computed when the coroutine runs, from the states' values at that time.
        val files = wantedJson(inspectFiles, unchecked)
        val r = try {
            JSONObject(withContext(Dispatchers.IO) {
                if (hasFile) PyEngine.torrentAdd("", torrentFileB64 ?: "", files, split)
                else PyEngine.torrentAdd(magnet.trim(), "", files, split)
            })
        } catch (e: Exception) {
            JSONObject()
        }
        // busy is cleared before the outcome is checked, so a failed add can be retried.
        busy = false
        if (!r.optBoolean("ok")) {
            status = tf("Add failed: {err}", "err" to r.optString("error"))
            return@launch
        }
        status = t("Torrent added \u2014 it will appear in the list shortly.")
        magnet = ""
        inspectFiles = emptyList()
        unchecked = emptySet()
        onClearTorrent()
        // Reloads page 1 so the new torrent can appear; runCatching drops any exception from the
        // reload.
        runCatching { loadInto(onNote, pageState, torrentsState, totalPagesState, 1) }
    }
}

/**
 * Polls up to maxPolls times, 2 s apart. The status shows (i + 1) * 2 seconds, so the third poll
 * shows 6s.
 */
internal fun inspectMagnet(
    scope: CoroutineScope, magnetState: MutableState<String>, statusState: MutableState<String>, fetchingState: MutableState<Boolean>,
    maxPolls: Int, inspectFilesState: MutableState<List<JSONObject>>, uncheckedState: MutableState<Set<String>>,
) {
    val magnet by magnetState; var status by statusState; var fetching by fetchingState
    var inspectFiles by inspectFilesState; var unchecked by uncheckedState
    // m is fixed here, and every poll and the cancel use this text even if the field is edited
    // later.
    val m = magnet.trim()
    if (m.isBlank()) {
        status = t("Paste a magnet link first to pick files.")
        return
    }
    val giveUp = t("Couldn't fetch the file list (the torrent may have few seeders). Click OK to add all files, or load the .torrent file.")
    // fetching is set before the launch, so add refuses at once, before the coroutine's first
    // step.
    fetching = true
    scope.launch {
        // Tells the engine to stop resolving metadata for this magnet.
        suspend fun cancelInspect() {
            try {
                withContext(Dispatchers.IO) { PyEngine.torrentInspectCancel(m) }
            } catch (e: Exception) {
            }
        }
        repeat(maxPolls) { i ->
            status = tf("Fetching torrent metadata\u2026 ({n}s)", "n" to (i + 1) * 2)
            val r = try {
                JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentInspect(m) })
            } catch (e: Exception) {
                JSONObject()
            }
            // An error or a failed call ends the polling and cancels the lookup; a blank error
            // shows the give-up message.
            if (!r.optBoolean("ok")) {
                status = r.optString("error").ifBlank { giveUp }
                cancelInspect()
                fetching = false
                return@launch
            }
            if (!r.optBoolean("pending")) {
                // Ignore the result if the link was edited meanwhile.
                if (m == magnet.trim()) {
                    val arr = r.optJSONArray("files") ?: JSONArray()
                    inspectFiles = (0 until arr.length()).map { arr.getJSONObject(it) }
                    unchecked = emptySet()
                    status = if (inspectFiles.isEmpty()) giveUp
                    else tf("{n} file(s) selected.", "n" to inspectFiles.size)
                }
                // fetching is cleared even when the result was dropped because the link changed.
                fetching = false
                return@launch
            }
            delay(2000)
        }
        // Reached only after maxPolls pending replies; for example, 30 polls wait about 60 s plus
        // the call times.
        status = giveUp
        cancelInspect()
        fetching = false
    }
}

/**
 * A blank tid or a running action makes this do nothing; busy guards the request the same way as
 * in add.
 */
internal fun torrentsTabDownloadToDevice(
    scope: CoroutineScope, busyState: MutableState<Boolean>, onNote: (String) -> Unit, onSwitchToDownloads: () -> Unit,
    statusState: MutableState<String>, tid: String,
) {
    var busy by busyState; var status by statusState
    if (tid.isBlank() || busy) return
    scope.launch {
        busy = true
        status = t("Fetching download links\u2026")
        val r = try {
            JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentDownload(tid) })
        } catch (e: Exception) {
            JSONObject()
        }
        busy = false
        // An ok reply that is not ready only sets this tab's status. A ready reply notes the count
        // of added links and switches to Downloads.
        if (r.optBoolean("ok")) {
            if (r.optBoolean("ready")) {
                onNote(tf("Sent {n} link(s) to the Downloads tab.", "n" to r.optInt("added")))
                onSwitchToDownloads()
            } else status = t("This torrent isn't ready to download yet.")
        } else status = tf("Add failed: {err}", "err" to r.optString("error"))
    }
}
