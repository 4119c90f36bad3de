/*
 * Asks historyLoad for page.value plus one with the shared state holders, so page 3 requests page
 * 4.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun historyNextPage(
    onNote: (String) -> Unit,
    loading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>,
    page: MutableState<Int>,
    totalPages: MutableState<Int>,
) {
    historyLoad(onNote, loading, items, page, totalPages, page.value + 1)
}
