/*
 * Writes each task's url as UTF-8 to a content Uri, one per line, and returns whether the write
 * succeeded.
 */
package link.proleech.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun writeExport(context: Context, uri: Uri, tasksState: MutableState<List<JSONObject>>): Boolean {
    return try {
        // If the resolver returns a null stream, the function returns false instead of throwing.
        val stream = context.contentResolver.openOutputStream(uri) ?: return false
        stream.use {
            // The lines are joined with newlines and have no trailing newline. A task without a
            // url gives an empty line, and an empty list writes zero bytes but still returns true.
            val bytes = tasksState.value.joinToString("\n") { task -> task.optString("url") }.toByteArray(Charsets.UTF_8)
            it.write(bytes)
        }
        true
    } catch (e: Exception) {
        false
    }
}
