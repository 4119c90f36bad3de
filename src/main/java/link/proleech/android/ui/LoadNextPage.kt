/*
 * Asks loadInto to fetch the page after the current one, passing through the shared page, list and
 * total-page states.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun loadNextPage(onNote: (String) -> Unit, page: MutableState<Int>, torrents: MutableState<List<JSONObject>>, totalPages: MutableState<Int>) = loadInto(onNote, page, torrents, totalPages, page.value + 1)
