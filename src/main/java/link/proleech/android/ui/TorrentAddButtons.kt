/*
 * Draws the download-start controls into the surrounding flow row, and every value they touch is a
 * MutableState that the caller owns, so a click changes shared state and Compose redraws. The
 * split choice is stored as an integer code of 0, 1 or 2 in split, and splitMenu opens and closes
 * its dropdown. Inspect passes the magnet text to inspectMagnet along with the inspectFiles and
 * unchecked states, and the add button later hands those same states to add, together with the
 * file, split and paging states. Inspect is disabled while busy or fetching is true, and add is
 * disabled while busy is true.
 */
package link.proleech.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Buttons row: pick torrent file, split selector, inspect
 * files (magnet only), then add.
 */
@Composable
internal fun FlowRowScope.TorrentAddButtons(
    hasFile: Boolean,
    torrentFileB64: String?,
    magnet: MutableState<String>,
    maxPolls: Int,
    split: MutableState<Int>,
    splitMenu: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    fetching: MutableState<Boolean>,
    status: MutableState<String>,
    inspectFiles: MutableState<List<JSONObject>>,
    unchecked: MutableState<Set<String>>,
    page: MutableState<Int>,
    torrents: MutableState<List<JSONObject>>,
    totalPages: MutableState<Int>,
    onPickTorrent: () -> Unit,
    onClearTorrent: () -> Unit,
    onNote: (String) -> Unit,
    scope: CoroutineScope,
) {
    OutlinedButton(onClick = { onPickTorrent() }) {
        Text("Pick torrent file")
    }
    // The Box gives the DropdownMenu the split button as its anchor.
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { splitMenu.value = true }) {
            // Any code other than 0 or 1 shows as "Split into 2", so only the three codes set by
            // the menu below give distinct labels.
            val label = when (split.value) {
                0 -> "Default split"
                1 -> "No split"
                else -> "Split into 2"
            }
            Text("$label ▾")
        }
        // Each item stores its code and closes the menu in the same click, while dismissing the
        // menu leaves split unchanged.
        DropdownMenu(expanded = splitMenu.value, onDismissRequest = { splitMenu.value = false }) {
            DropdownMenuItem(text = { Text("Use server default") },
                onClick = { split.value = 0; splitMenu.value = false })
            DropdownMenuItem(text = { Text("Don't split") },
                onClick = { split.value = 1; splitMenu.value = false })
            DropdownMenuItem(text = { Text("Force split into 2") },
                onClick = { split.value = 2; splitMenu.value = false })
        }
    }
    // Inspect is only offered on the magnet path, meaning when no torrent file has been picked.
    if (!hasFile) {
        OutlinedButton(
            onClick = {
                inspectMagnet(scope, magnet, status, fetching, maxPolls, inspectFiles, unchecked)
            },
            enabled = !busy.value && !fetching.value
        ) { Text("Inspect Files") }
    }
    // The button needs busy to be false and either a picked file or non-blank magnet text. For
    // example, with no file and a magnet of only spaces, it stays disabled. Unlike Inspect, it
    // ignores fetching.
    Button(
        onClick = {
            add(
                hasFile, scope, busy, fetching, status, magnet, inspectFiles, unchecked,
                onClearTorrent, torrentFileB64, split, onNote, page, torrents, totalPages
            )
        },
        enabled = !busy.value && (hasFile || magnet.value.isNotBlank())
    ) { Text("Add Download") }
}
