package link.proleech.android.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

/** Reload the *current* page. */
internal suspend fun reloadPage(onNote: (String) -> Unit, page: MutableState<Int>, torrents: MutableState<List<JSONObject>>, totalPages: MutableState<Int>) = loadInto(onNote, page, torrents, totalPages, page.value)
