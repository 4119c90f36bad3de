package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONObject

/**
 * Delete the rows in [ids], drop them from the selection, then reload the
 * current page. A failed delete call is treated as an empty response.
 */
internal suspend fun historyDeleteAndReload(
    onNote: (String) -> Unit,
    ids: Set<Int>,
    selected: MutableState<Set<Int>>,
    page: MutableState<Int>,
    loading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>,
    totalPages: MutableState<Int>,
) {
    // Any exception from the call or from JSON parsing becomes an empty object, so the selection
    // update and reload below still run.
    val j = try {
        val raw = withContext(Dispatchers.IO) { PyEngine.myDownloadsDelete(ids.joinToString(",")) }
        JSONObject(raw)
    } catch (_: Exception) { JSONObject() }
    // An error note is shown only when ok is false and an error key exists.
    if (!j.optBoolean("ok") && j.has("error")) {
        onNote(tf("History error: {err}", "err" to j.optString("error")))
    }
    // The ids leave the selection even if the delete reported an error.
    selected.value = selected.value - ids
    historyLoad(onNote, loading, items, page, totalPages, page.value)
}
