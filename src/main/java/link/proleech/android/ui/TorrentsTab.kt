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
    bps <= 0 -> ""
    // 1048576 is 1024 × 1024. For example, 1572864 gives "1.5 MB/s" and 1536 gives "2 KB/s". Zero
    // or negative gives "", which hides the field.
    bps >= 1048576 -> "%.1f MB/s".format(bps / 1024.0 / 1024.0)
    bps >= 1024 -> "%.0f KB/s".format(bps / 1024.0)
    else -> "$bps B/s"
}

private fun torEta(sec: Long): String {
    // An unknown or finished ETA (0 or below) gives "", so the row omits it.
    if (sec <= 0) return ""
    // For example, 3725s gives h=1, m=2, s=5, shown as "1h 2m". Seconds are dropped once hours
    // appear.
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
    val hasFile = torrentFileB64.isNotBlank()
    var magnet by remember { mutableStateOf("") }
    var split by remember { mutableStateOf(1) }
    var busy by remember { mutableStateOf(false) }        // an add, remove or download request is in flight
    var showFiles by remember { mutableStateOf(false) }   // per-file list expanded
    var status by remember { mutableStateOf("") }
    // Per-file selection; magnet metadata is polled until it resolves.
    // `unchecked` holds the paths the user turned off.
    var inspectFiles by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var unchecked by remember { mutableStateOf<Set<String>>(emptySet()) }
    var fetching by remember { mutableStateOf(false) } // magnet metadata being fetched
    // My Torrents list.
    var torrents by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var page by remember { mutableStateOf(1) }
    var totalPages by remember { mutableStateOf(1) }
    var pendingRemove by remember { mutableStateOf(0) }  // torrent ID to confirm-remove
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Metadata polls, two seconds apart.
    val maxPolls = 8

    // A new upload brings its own file list — drop a stale selection.
    LaunchedEffect(torrentFileB64) {
        // A cleared upload empties the selection. A new one starts with every file checked.
        inspectFiles = if (hasFile) torrentFiles else emptyList()
        unchecked = emptySet()
    }

    // Loads one page of the torrent list.
    suspend fun loadInto(p: Int = page) {
        val r = try {
            JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentList(p) })
        } catch (e: Exception) {
            JSONObject()
        }
        if (r.optBoolean("ok")) {
            val arr = r.optJSONArray("items") ?: JSONArray()
            torrents = (0 until arr.length()).map { arr.getJSONObject(it) }
            // The page comes from the reply, falling back to the requested one. totalPages is at
            // least 1, so the pager never shows "1 / 0".
            page = r.optInt("page", p)
            totalPages = r.optInt("total_pages", 1).coerceAtLeast(1)
        } else if (r.has("error")) onNote(t("Could not load your torrents."))
    }

    // JSON array of the wanted paths, or "" when every file is wanted.
    fun wantedJson(): String {
        // Only the first 300 entries count, and blank paths are dropped. If every one of them is
        // still checked the result is "", so the engine receives no list rather than a full one.
        val paths = inspectFiles.take(300).map { it.optString("path") }.filter { it.isNotBlank() }
        if (paths.isEmpty()) return ""
        val wanted = paths.filter { it !in unchecked }
        return if (wanted.size != paths.size) JSONArray(wanted).toString() else ""
    }

    fun add() {
        if (busy) return
        // Adding waits for the metadata poll to finish so the add uses the resolved file
        // selection.
        if (fetching) {
            status = t("Fetching torrent metadata\u2026 try again in a moment.")
            return
        }
        if (!hasFile) {
            // Locale.ROOT keeps lowercasing independent of the device language. The "http" prefix
            // also covers https.
            if (!magnet.trim().lowercase(Locale.ROOT).startsWith("magnet:") &&
                !magnet.trim().lowercase(Locale.ROOT).startsWith("http")
            ) {
                status = t("Enter a magnet link or .torrent URL.")
                return
            }
        }
        if (inspectFiles.isNotEmpty()) {
            val paths = inspectFiles.mapNotNull { it.optString("path").ifBlank { null } }
            // An all-off selection must stop here, because wantedJson would otherwise send "[]"
            // instead of "" and ask for no files at all.
            if (paths.isNotEmpty() && paths.all { it in unchecked }) {
                status = t("Select at least one file, or choose Select all.")
                return
            }
        }
        scope.launch {
            busy = true
            status = t("Adding torrent\u2026")
            val files = wantedJson()
            val r = try {
                JSONObject(withContext(Dispatchers.IO) {
                    if (hasFile) PyEngine.torrentAddFile(torrentFileB64, files, split)
                    else PyEngine.torrentAddMagnet(magnet.trim(), files, split)
                })
            } catch (e: Exception) {
                JSONObject()
            }
            // `busy` is cleared before the result is checked so every outcome re-enables the
            // buttons.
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
            // After an add the list returns to page 1, whatever page was showing.
            runCatching { loadInto(1) }
        }
    }

    fun inspectMagnet() {
        val m = magnet.trim()
        if (m.isBlank()) {
            status = t("Paste a magnet link first to pick files.")
            return
        }
        val giveUp = t("Couldn't fetch the file list (the torrent may have few seeders). Click OK to add all files, or load the .torrent file.")
        fetching = true
        scope.launch {
            // Tells the engine to stop resolving metadata for this magnet.
            suspend fun cancelInspect() {
                // Cancelling is best effort: a failure is swallowed so the give-up path always
                // clears `fetching`.
                try {
                    withContext(Dispatchers.IO) { PyEngine.torrentInspectCancel(m) }
                } catch (e: Exception) {
                }
            }
            // Up to 8 polls with 2s between them, about 16s in total. The status counts 2s, 4s …
            // 16s. Ending by timeout or by error also cancels the engine-side resolve.
            repeat(maxPolls) { i ->
                status = tf("Fetching torrent metadata\u2026 ({n}s)", "n" to (i + 1) * 2)
                val r = try {
                    JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentInspect(m) })
                } catch (e: Exception) {
                    JSONObject()
                }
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
                    fetching = false
                    return@launch
                }
                delay(2000)
            }
            status = giveUp
            cancelInspect()
            fetching = false
        }
    }

    fun downloadToDevice(tid: String) {
        // A row without a torrent id, or a request already running, does nothing.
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
            if (r.optBoolean("ok")) {
                if (r.optBoolean("ready")) {
                    onNote(tf("Sent {n} link(s) to the Downloads tab.", "n" to r.optInt("added")))
                    onSwitchToDownloads()
                } else status = t("This torrent isn't ready to download yet.")
            } else status = tf("Add failed: {err}", "err" to r.optString("error"))
        }
    }

    // Poll the torrent list every 5s while connected.
    LaunchedEffect(connected) {
        // `connected` is fixed for this effect's run. The loop ends by cancellation when the key
        // changes, and a new run starts on reconnect.
        while (connected) {
            // Skip polling while the activity is in the background.
            val act = context as? ComponentActivity
            // A context that is not a ComponentActivity yields null, which is never equal to
            // false, so polling carries on. Only a known lifecycle below STARTED pauses it.
            val hidden = act?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == false
            // Polling skips while a request is in flight. The other loadInto callers wrap it in
            // runCatching so a failed page load never cancels this coroutine.
            if (!hidden && !busy) runCatching { loadInto() }
            delay(5000)
        }
    }

    // 0 means no removal is pending, so only positive ids open the dialog.
    if (pendingRemove > 0) {
        // The id is captured before `pendingRemove` is reset to 0, which closes the dialog while
        // the request still uses it.
        val rid = pendingRemove
        AlertDialog(
            onDismissRequest = { pendingRemove = 0 },
            title = { Text(t("Remove this torrent?")) },
            confirmButton = {
                TextButton(onClick = {
                    pendingRemove = 0
                    scope.launch {
                        busy = true
                        val r = try {
                            JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentRemove(rid) })
                        } catch (e: Exception) {
                            JSONObject()
                        }
                        busy = false
                        if (r.optBoolean("ok")) runCatching { loadInto() }
                        else onNote(tf("Add failed: {err}", "err" to r.optString("error")))
                    }
                }) { Text(t("Remove")) }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = 0 }) { Text(t("Cancel")) } },
        )
    }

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
                        // Disabled while metadata is being fetched, so only one poll loop runs at
                        // a time.
                        OutlinedButton(onClick = { inspectMagnet() }, enabled = !fetching) { Text(t("Pick files")) }
                    }
                }
                if (inspectFiles.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextButton(onClick = { showFiles = !showFiles }) {
                            // The count covers every listed file, including any past the first 300
                            // that wantedJson leaves out.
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
private fun TorrentRow(obj: JSONObject, onDownload: () -> Unit, onRemove: () -> Unit) {
    // The name falls back to the torrent id, and to "?" when both are blank.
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
        val meta = buildString {
            append(state).append(" · ").append(progress).append("%")
            if (size.isNotBlank()) append(" · ").append(size)
            // Seeders are shown only when there is at least one.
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
            OutlinedButton(onClick = onDownload, enabled = ready) { Text(t("Download")) }
            OutlinedButton(onClick = onRemove) { Text(t("Remove")) }
        }
    }
}
