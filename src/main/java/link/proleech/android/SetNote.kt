/*
 * Four one-line setters, each replacing the value of the given Compose state, so anything reading
 * that state recomposes with the new note or torrent data.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun setNote(note: MutableState<String>, value: String) { note.value = value }

fun setTorrentB64(torrentB64: MutableState<String>, value: String) { torrentB64.value = value }

fun setTorrentName(torrentName: MutableState<String>, value: String) { torrentName.value = value }

fun setTorrentFiles(torrentFiles: MutableState<List<JSONObject>>, value: List<JSONObject>) { torrentFiles.value = value }
