/*
 * Fetches one page of history from the engine and copies it into the History tab's states, with
 * the loading flag raised for the duration of the call. A failure does not throw. Items and page
 * keep their old values, and onNote gets the engine's error text.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PyEngine
import org.json.JSONArray
import org.json.JSONObject

/** Loads one page of the service's download history into the History tab's states. */
internal suspend fun historyLoad(
    onNote: (String) -> Unit,
    loadingState: MutableState<Boolean>,
    itemsState: MutableState<List<JSONObject>>,
    pageState: MutableState<Int>,
    totalPagesState: MutableState<Int>,
    pageNum: Int,
) {
    // These are delegated locals, so each assignment below writes straight into the caller's
    // MutableState.
    var loading by loadingState; var items by itemsState; var page by pageState; var totalPages by totalPagesState
    loading = true
    // A thrown call or an unparsable reply becomes an empty object. That fails the ok check below,
    // and the note then carries a blank error.
    val obj = try {
        JSONObject(withContext(Dispatchers.IO) { PyEngine.myDownloads(pageNum) })
    } catch (e: Exception) { JSONObject() }
    if (obj.optBoolean("ok")) {
        val arr = obj.optJSONArray("items") ?: JSONArray()
        items = (0 until arr.length()).map { arr.getJSONObject(it) }
        page = obj.optInt("page", pageNum)
        // A missing or zero total_pages counts as one page; for example, 0 becomes 1.
        totalPages = obj.optInt("total_pages", 1).coerceAtLeast(1)
    } else {
        onNote(tf("History error: {err}", "err" to obj.optString("error")))
    }
    loading = false
}
