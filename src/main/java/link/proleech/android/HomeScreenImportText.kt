/*
 * Reads UTF-8 text from a content Uri in chunks of 65,536 characters until the end or an 8 MiB
 * cap. Returns null if the stream cannot be opened or reading fails.
 */
package link.proleech.android

import android.content.Context
import android.net.Uri
import java.io.InputStream

suspend fun readImportText(context: Context, uri: Uri): String? {
    return try {
        val stream = context.contentResolver.openInputStream(uri) ?: return null
        stream.use { readLimitedText(it) }
    } catch (e: OutOfMemoryError) {
        null
    } catch (e: Exception) {
        null
    }
}

private fun readLimitedText(stream: InputStream): String {
    val out = StringBuilder()
    val reader = stream.bufferedReader(Charsets.UTF_8)
    val buffer = CharArray(64 * 1024)
    while (true) {
        val read = reader.read(buffer)
        if (read < 0) break
        // The cap is checked only after a chunk is appended, so the result can run up to one
        // buffer (65,536 characters) past 8 MiB.
        out.appendRange(buffer, 0, read)
        // Stop reading once more than 8 MiB of text has been collected.
        if (out.length > 8 * 1024 * 1024) break
    }
    return out.toString()
}
