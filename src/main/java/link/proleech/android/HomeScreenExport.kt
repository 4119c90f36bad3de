/*
 * Writes the task URLs to a chosen file on the IO dispatcher, then puts a localized success or
 * failure message in the note state.
 */
package link.proleech.android

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.ui.t
import link.proleech.android.ui.tf
import org.json.JSONObject

suspend fun homeScreenExport(context: Context, uri: Uri, tasksState: MutableState<List<JSONObject>>, noteState: MutableState<String>) {
    val ok = withContext(Dispatchers.IO) { writeExport(context, uri, tasksState) }
    // The count is the list size when the write finishes. Tasks without a url are counted too.
    noteState.value = if (ok) tf("Exported {n} link(s)", "n" to tasksState.value.size) else t("Could not write the file.")
}
