/*
 * Refetches the current page by passing page.value unchanged to historyLoad, along with the same
 * shared state holders.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun historyReloadPage(
    onNote: (String) -> Unit,
    loading: MutableState<Boolean>,
    items: MutableState<List<JSONObject>>,
    page: MutableState<Int>,
    totalPages: MutableState<Int>,
) {
    historyLoad(onNote, loading, items, page, totalPages, page.value)
}
