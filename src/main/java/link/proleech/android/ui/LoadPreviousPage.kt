/*
 * Asks loadInto to fetch the page before the current one: page.value minus one is computed at call
 * time, so page 3 requests page 2.
 */
package link.proleech.android.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun loadPreviousPage(onNote: (String) -> Unit, page: MutableState<Int>, torrents: MutableState<List<JSONObject>>, totalPages: MutableState<Int>) = loadInto(onNote, page, torrents, totalPages, page.value - 1)
