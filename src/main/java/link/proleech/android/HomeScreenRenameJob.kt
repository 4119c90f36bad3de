/*
 * Asks PyEngine to rename one item by id and reports the outcome in the shared note. Any failure
 * ends in the same translated failure message.
 */
package link.proleech.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

/** Renames an item through PyEngine on the IO dispatcher and reports the result in the note. */
internal class HomeScreenRenameJob(
    private val newName: String,
    private val id: String,
    private val note: MutableState<String>,
) {
    /**
     * Suspends while the rename runs on the IO dispatcher, then sets the note on the caller's
     * context.
     */
    suspend fun run() {
        val reply = try {
            JSONObject(withContext(Dispatchers.IO) { PyEngine.rename(id, newName) })
        } catch (e: Exception) {
            JSONObject()
        }
        note.value =
            if (reply.optBoolean("ok")) tf("Renamed to {name}", "name" to newName)
            else t("Rename failed.")
    }
}
