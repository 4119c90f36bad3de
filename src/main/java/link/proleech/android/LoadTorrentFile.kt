/*
 * Reads a picked torrent into memory off the main thread and sends its Base64 text to the engine
 * for parsing. Only an ok reply writes the bytes, name and file list into the caller's states;
 * every failure sets just the note.
 */
package link.proleech.android

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read the picked .torrent in the background, have the engine parse it, and adopt the
 * result. An unreadable, oversized or non-torrent file leaves the current torrent
 * untouched and sets a note.
 */
suspend fun loadTorrentFile(
    ctx: Context, uri: Uri,
    note: MutableState<String>, torrentB64: MutableState<String>,
    torrentName: MutableState<String>, torrentFiles: MutableState<List<JSONObject>>,
) {
    val bytes = withContext(Dispatchers.IO) {
        try {
            ctx.contentResolver.openInputStream(uri)?.use { ins ->
                val out = ByteArrayOutputStream(); val buf = ByteArray(64 * 1024); var total = 0
                while (true) {
                    val n = ins.read(buf); if (n < 0) break
                    // Once the running count passes 32 MiB, returning null from use closes the
                    // stream and makes the whole read yield null.
                    total += n; if (total > 32 * 1024 * 1024) return@use null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }
    }
    // A missing stream, a read error, running out of memory, an oversized file and a zero-byte
    // file all arrive here.
    if (bytes == null || bytes.isEmpty()) { setNote(note, t("Not a valid .torrent file.")); return }
    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    // A thrown engine call or malformed JSON becomes an empty object, whose absent ok flag reads
    // false.
    val j = try { JSONObject(withContext(Dispatchers.IO) { PyEngine.torrentParse(b64) }) } catch (_: Exception) { JSONObject() }
    if (!j.optBoolean("ok")) { setNote(note, t("Not a valid .torrent file.")); return }
    setTorrentB64(torrentB64, b64)
    setTorrentName(torrentName, j.optString("name").ifBlank { "torrent" })
    // A reply without a files array yields an empty list.
    val arr = j.optJSONArray("files") ?: JSONArray()
    setTorrentFiles(torrentFiles, (0 until arr.length()).map { arr.getJSONObject(it) })
}
