package link.proleech.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Builds the add-torrent panel and the page controls of the torrent list from caller-owned state
 * holders, so every change made here or by the buttons it hosts is shared with the caller and
 * redraws on recomposition.
 */
@Composable
internal fun LazyItemScope.TorrentAddPanel(
    hasFile: Boolean,
    magnet: MutableState<String>,
    inspectFiles: MutableState<List<JSONObject>>,
    unchecked: MutableState<Set<String>>,
    onPickTorrent: () -> Unit,
    scope: CoroutineScope,
    torrentFileB64: String?,
    onClearTorrent: () -> Unit,
    onNote: (String) -> Unit,
    splitMenu: MutableState<Boolean>,
    split: MutableState<Int>,
    busy: MutableState<Boolean>,
    fetching: MutableState<Boolean>,
    status: MutableState<String>,
    maxPolls: Int,
    page: MutableState<Int>,
    torrents: MutableState<List<JSONObject>>,
    totalPages: MutableState<Int>,
    torrentFileName: String,
    torrentFiles: List<JSONObject>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field is disabled while a torrent file is loaded. Edits then clear the inspected
        // list and the selection only when the text really changes, so a recomposition with the
        // same value keeps the user's choices.
        OutlinedTextField(
            value = magnet.value,
            onValueChange = { v ->
                // A different magnet invalidates the previously inspected file list
                if (v != magnet.value && !hasFile) {
                    inspectFiles.value = emptyList()
                    unchecked.value = emptySet()
                }
                magnet.value = v
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !hasFile,
            label = { Text("Magnet link") },
            maxLines = 2,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Receives the same state holders as this panel, so any files it writes to
            // inspectFiles or unchecked appear in the list below on the next recomposition.
            TorrentAddButtons(
                onPickTorrent = onPickTorrent,
                hasFile = hasFile,
                scope = scope,
                torrentFileB64 = torrentFileB64,
                onClearTorrent = onClearTorrent,
                onNote = onNote,
                splitMenu = splitMenu,
                split = split,
                busy = busy,
                fetching = fetching,
                magnet = magnet,
                status = status,
                maxPolls = maxPolls,
                inspectFiles = inspectFiles,
                unchecked = unchecked,
                page = page,
                torrents = torrents,
                totalPages = totalPages,
            )
        }
        // The loaded-file row shows one line, ellipsized, and its Clear button uses the same
        // onClearTorrent callback as the buttons above.
        if (hasFile) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = tf("Loaded {name} \u00b7 {n} file(s)", "name" to torrentFileName, "n" to torrentFiles.size),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                OutlinedButton(onClick = onClearTorrent) {
                    Text("Clear")
                }
            }
        }
        // The file list and its All/None buttons exist only while inspectFiles holds entries.
        if (inspectFiles.value.isNotEmpty()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Files listed in unchecked are excluded, so an empty set selects everything
                OutlinedButton(onClick = { unchecked.value = emptySet() }) {
                    Text("All")
                }
                // Stores every non-blank path among the first 300 entries, the same rows drawn
                // below. Blank paths are left out because their checkboxes can never be toggled.
                // For example, paths "a", "" and "b" give the set {"a", "b"}.
                OutlinedButton(onClick = {
                    unchecked.value = inspectFiles.value.take(300).mapNotNull { o -> o.optString("path").takeIf { !it.isBlank() } }.toSet()
                }) {
                    Text("None")
                }
            }
            // At most 300 rows are rendered however many files were inspected.
            inspectFiles.value.take(300).forEach { f ->
                val p = f.optString("path")
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A row with a blank path shows as unchecked and disabled, with "?" as its
                    // label, so it can't enter or leave the set.
                    val checked = p.isNotBlank() && p !in unchecked.value
                    val enabled = p.isNotBlank()
                    // Each toggle assigns a new set rather than changing the old one, which is
                    // what lets the MutableState see the change and recompose.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { v ->
                            unchecked.value = if (v) unchecked.value - p else unchecked.value + p
                        },
                        enabled = enabled,
                    )
                    Text(text = p.ifBlank { "?" }, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
        }
        // An empty or whitespace-only status hides the line completely.
        if (status.value.isNotBlank()) {
            Text(status.value)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // busy is checked only when the button is drawn, so a load started here doesn't itself
            // block later clicks until something else sets busy.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // The button is disabled on page 1, so this never asks for page 0.
                        loadPreviousPage(onNote, page, torrents, totalPages)
                    }
                },
                enabled = page.value > 1 && !busy.value,
            ) {
                Text("Prev")
            }
            Text(tf("Page {page}/{total}", "page" to page.value, "total" to totalPages.value))
            // Enabled only while page is below totalPages, so with totalPages at 0 or 1 Next stays
            // off. For example, page 3 of 3 disables it.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        loadNextPage(onNote, page, torrents, totalPages)
                    }
                },
                enabled = page.value < totalPages.value && !busy.value,
            ) {
                Text("Next")
            }
            // Reloads the current page through the same page, torrents and totalPages holders as
            // Prev and Next.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        reloadPage(onNote, page, torrents, totalPages)
                    }
                },
                enabled = !busy.value,
            ) {
                Text("Refresh")
            }
        }
    }
}

/**
 * Draws the torrent at position i and connects its download and remove callbacks to the shared tab
 * state.
 */
@Composable
private fun TorrentsTabItemContent(
    items: List<JSONObject>,
    scope: CoroutineScope,
    onNote: (String) -> Unit,
    onSwitchToDownloads: () -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    pendingRemove: MutableState<Int>,
    itemScope: LazyItemScope,
    i: Int,
) {
    // i must be a valid index into items, or this throws.
    val torrent = items[i]
    // The download callback passes the torrent_id string, which org.json's optString gives as an
    // empty string when the key is missing. The remove callback sets pendingRemove only for a
    // positive id. optInt returns 0 for a missing or non-numeric id, so such a row never requests
    // removal.
    TorrentRow(
        torrent,
        { torrentsTabDownloadToDevice(scope, busy, onNote, onSwitchToDownloads, status, torrent.optString("torrent_id")) },
        { torrent.optInt("id").takeIf { it > 0 }?.let { pendingRemove.value = it } },
    )
}
