/*
 * Provides a Compose tab for adding torrents from a picked .torrent file or a typed magnet/URL,
 * choosing which files to fetch, and browsing the user's torrents page by page with remove and
 * download-to-device actions. Every piece of screen state is a remembered MutableState holder. The
 * UI reads it through delegated vars, while the holders themselves are handed to helper functions
 * (loadInto, add, inspectMagnet, torrentsTabDownloadToDevice) so those can update them. A
 * LaunchedEffect refreshes the list every five seconds while connected. Removal goes through a
 * confirmation dialog that calls PyEngine.torrentRemove off the main thread, and TorrentRow draws
 * one torrent JSON object using torSpeed and torEta.
 */
package link.proleech.android.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** Speed/ETA formatting for torrent rows. */
private fun torSpeed(bps: Long): String = when {
    // A zero or negative speed yields an empty string, which tells TorrentRow to leave the speed
    // segment out; for example 1572864 gives "1.5 MB/s" and 2048 gives "2 KB/s".
    bps <= 0 -> ""
    bps >= 1048576 -> "%.1f MB/s".format(bps / 1024.0 / 1024.0)
    bps >= 1024 -> "%.0f KB/s".format(bps / 1024.0)
    else -> "$bps B/s"
}

/**
 * Shows the two largest units only: 3725 splits into h=1, m=2, s=5 and gives "1h 2m" with seconds
 * dropped, while 65 gives "1m 5s"; zero or negative gives an empty string so the ETA segment is
 * omitted.
 */
private fun torEta(sec: Long): String {
    if (sec <= 0) return ""
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) "${h}h ${m}m" else if (m > 0) "${m}m ${s}s" else "${s}s"
}

@Composable
fun TorrentsTab(
    connected: Boolean,
    torrentFileB64: String,
    torrentFileName: String,
    torrentFiles: List<JSONObject>,
    onPickTorrent: () -> Unit,
    onClearTorrent: () -> Unit,
    onSwitchToDownloads: () -> Unit,
    onNote: (String) -> Unit,
) {
    // A non-blank base64 payload switches the panel from the magnet text field to the loaded-file
    // view.
    val hasFile = torrentFileB64.isNotBlank()
    // The holder is kept apart from its delegated var so the same state object can be passed to
    // the helper functions below.
    val magnetState = remember { mutableStateOf("") }
    var magnet by magnetState
    val splitState = remember { mutableStateOf(1) }
    var split by splitState
    val busyState = remember { mutableStateOf(false) }        // an add, remove or download request is in flight
    var busy by busyState
    var showFiles by remember { mutableStateOf(false) }   // per-file list expanded
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // Per-file selection; magnet metadata is polled until it resolves.
    // `unchecked` holds the paths the user turned off.
    val inspectFilesState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var inspectFiles by inspectFilesState
    val uncheckedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var unchecked by uncheckedState
    val fetchingState = remember { mutableStateOf(false) } // magnet metadata being fetched
    var fetching by fetchingState
    // My Torrents list.
    val torrentsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var torrents by torrentsState
    val pageState = remember { mutableStateOf(1) }
    var page by pageState
    val totalPagesState = remember { mutableStateOf(1) }
    var totalPages by totalPagesState
    // Zero means no dialog; any positive id opens the confirmation dialog, so an id of zero or
    // below can never be confirmed.
    var pendingRemove by remember { mutableStateOf(0) }  // torrent ID to confirm-remove
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Metadata polls, two seconds apart.
    val maxPolls = 8

    // A new upload brings its own file list — drop a stale selection.
    LaunchedEffect(torrentFileB64) {
        // When a file is present its parsed file list becomes the selection source, otherwise the
        // list is emptied; resetting `unchecked` keeps paths from a previous torrent from hiding
        // files in the new one.
        inspectFiles = if (hasFile) torrentFiles else emptyList()
        unchecked = emptySet()
    }

    // The default argument reads `page` at call time, so a plain loadInto() reloads the page
    // currently shown.
    suspend fun loadInto(p: Int = page) = link.proleech.android.ui.loadInto(onNote, pageState, torrentsState, totalPagesState, p)

    fun add() = link.proleech.android.ui.add(hasFile, scope, busyState, fetchingState, statusState, magnetState, inspectFilesState,
        uncheckedState, onClearTorrent, torrentFileB64, splitState, onNote, pageState, torrentsState, totalPagesState)

    fun inspectMagnet() = link.proleech.android.ui.inspectMagnet(scope, magnetState, statusState, fetchingState, maxPolls, inspectFilesState, uncheckedState)

    // Downloads go by the string "torrent_id" field, while removal uses the numeric "id" field.
    fun downloadToDevice(tid: String) = torrentsTabDownloadToDevice(scope, busyState, onNote, onSwitchToDownloads, statusState, tid)

    // Poll the torrent list every 5s while connected.
    LaunchedEffect(connected) {
        // The loop tests the captured `connected` value; a change of `connected` restarts the
        // effect and cancels the old loop, so when it is false nothing polls.
        while (connected) {
            // Skip polling while the activity is in the background.
            val act = context as? ComponentActivity
            // Counts as hidden only when the context is a ComponentActivity below STARTED; with
            // any other context the null result is not equal to false, so polling continues.
            val hidden = act?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == false
            // Skipping while busy keeps a refresh from overlapping an in-flight request, and
            // runCatching keeps one failed load from ending the loop.
            if (!hidden && !busy) runCatching { loadInto() }
            delay(5000)
        }
    }

    if (pendingRemove > 0) {
        // The id is copied before the confirm handler sets pendingRemove back to 0, so the
        // launched coroutine still removes the right torrent.
        val rid = pendingRemove
        AlertDialog(
            onDismissRequest = { pendingRemove = 0 },
            title = { Text(t("Remove this torrent?")) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemove = 0
                    scope.launch {
                        busy = true
                        // Any exception, from the engine call or from parsing its reply, becomes
                        // an empty object whose "ok" reads false, which leads to the failure note.
                        val r = try {
                            JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentRemove(rid.toString()) })
                        } catch (e: Exception) {
                            JSONObject()
                        }
                        busy = false
                        if (r.optBoolean("ok")) runCatching { loadInto() }
                        else onNote(t("Could not remove that torrent."))
                    }
                }) { Text(t("Remove")) }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = 0 }) { Text(t("Cancel")) } },
        )
    }

    // The removal dialog is built before this early return, so an open dialog still shows while
    // disconnected.
    if (!connected) {
        Column(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { Text(t("Connect in the Account tab first.")) }
        return
    }
    // Wrap the whole tab in a LazyColumn so (a) the long Insert/Inspect panel
    // can never squeeze the list off-screen — it scrolls instead — and
    // (b) on smaller screens nothing gets cut off.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (hasFile) {
                    Text(torrentFileName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    OutlinedButton(onClick = onClearTorrent, enabled = !busy) { Text(t("Clear")) }
                } else {
                    OutlinedTextField(
                        value = magnet,
                        onValueChange = { magnet = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(t("Magnet link or .torrent URL")) },
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedButton(onClick = onPickTorrent) { Text(t("Load .torrent file")) }
                        // Disabled while metadata is being fetched, so two inspections cannot poll
                        // at the same time.
                        OutlinedButton(onClick = { inspectMagnet() }, enabled = !fetching) { Text(t("Pick files")) }
                    }
                }
                if (inspectFiles.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextButton(onClick = { showFiles = !showFiles }) {
                            // Counts files whose path is not unchecked; with 5 files and 2
                            // unchecked the label shows 3.
                            Text(tf("{n} file(s) selected.", "n" to inspectFiles.count { it.optString("path") !in unchecked }))
                        }
                        TextButton(onClick = { unchecked = emptySet() }) { Text(t("Select all")) }
                    }
                    if (showFiles) {
                        inspectFiles.forEach { f ->
                            val path = f.optString("path")
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = path !in unchecked,
                                    onCheckedChange = { on -> unchecked = if (on) unchecked - path else unchecked + path },
                                )
                                Text(path, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = split.toString(),
                    onValueChange = { v -> v.toIntOrNull()?.let { split = it } },
                    singleLine = true,
                    label = { Text(t("Split")) },
                )
                Button(onClick = { add() }, enabled = !busy) { Text(t("Add torrent")) }
                if (status.isNotBlank()) Text(status)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The arrows load the neighbouring page, and their enabled flags keep requests
                    // within 1..totalPages as last reported by loadInto.
                    OutlinedButton(
                        onClick = { scope.launch { runCatching { loadInto(page - 1) } } },
                        enabled = page > 1,
                    ) { Text("\u2039") }
                    Text("$page / $totalPages")
                    OutlinedButton(
                        onClick = { scope.launch { runCatching { loadInto(page + 1) } } },
                        enabled = page < totalPages,
                    ) { Text("\u203a") }
                }
            }
        }

        // The form item is always present above, so this placeholder appears beneath it when the
        // list is empty.
        if (torrents.isEmpty()) {
            item { Text(t("No torrents yet.")) }
        }
        // Rows are keyed id+index so a duplicate id can't collide.
        itemsIndexed(torrents, key = { i, it -> "${it.optInt("id")}#$i" }) { _, tor ->
            TorrentRow(
                tor,
                onDownload = { downloadToDevice(tor.optString("torrent_id")) },
                onRemove = { pendingRemove = tor.optInt("id") },
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TorrentRow(obj: JSONObject, onDownload: () -> Unit, onRemove: () -> Unit) {
    // The display name falls back to the torrent id, then to "?" when both are blank.
    val name = obj.optString("name").ifBlank { obj.optString("torrent_id") }
    val state = obj.optString("state")
    val progress = obj.optInt("progress")
    val ready = obj.optBoolean("ready")
    val size = obj.optString("size")
    val seeders = obj.optInt("seeders")
    val speed = obj.optLong("speed_bps")
    val eta = obj.optLong("eta_sec")
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(name.ifBlank { "?" }, maxLines = 1, overflow = TextOverflow.Ellipsis)
        LinearProgressIndicator(
            progress = { (if (ready) 100 else progress).coerceIn(0, 100) / 100f },
            modifier = Modifier.fillMaxWidth(),
        )
        // State and percent are always shown, and each later segment only when it has a value;
        // e.g. "downloading", 42, "1.2 GB", 7 seeders, 2048 B/s and 65 s give "downloading · 42% ·
        // 1.2 GB · 7S · 2 KB/s · ETA 1m 5s".
        val meta = buildString {
            append(state).append(" · ").append(progress).append("%")
            if (size.isNotBlank()) append(" · ").append(size)
            if (seeders > 0) append(" · ").append(seeders).append("S")
            val sp = torSpeed(speed)
            if (sp.isNotBlank()) append(" · ").append(sp)
            val e = torEta(eta)
            if (e.isNotBlank()) append(" · ETA ").append(e)
        }
        Text(meta)
        // Actions wrap on narrow screens instead of pushing text off.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Download is enabled only once the torrent reports ready; Remove is always enabled
            // and only opens the confirmation dialog.
            OutlinedButton(onClick = onDownload, enabled = ready) { Text(t("Download")) }
            OutlinedButton(onClick = onRemove) { Text(t("Remove")) }
        }
    }
}
