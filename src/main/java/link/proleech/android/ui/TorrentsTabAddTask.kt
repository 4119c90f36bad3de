/*
 * Adds a torrent through PyEngine from either base64 torrent file content or a magnet link, using
 * the current split value.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import link.proleech.android.download.PyEngine

private suspend fun torrentAddTask(
    hasFile: Boolean,
    torrentFileB64: String?,
    path: String,
    split: MutableState<Int>,
    magnet: MutableState<String>,
): String = if (hasFile) {
    // A null torrentFileB64 is passed as an empty string.
    PyEngine.torrentAdd("", torrentFileB64 ?: "", path, split.value)
} else {
    // The magnet is trimmed, and the file argument is left empty.
    PyEngine.torrentAdd(magnet.value.trim(), "", path, split.value)
}
