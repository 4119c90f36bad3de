package link.proleech.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun TorrentsTabItemContent(
    items: List<JSONObject>,
    scope: CoroutineScope,
    onNote: (String) -> Unit,
    onSwitchToDownloads: () -> Unit,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    pendingRemove: MutableState<Int>,
    itemScope: LazyItemScope,
    i: Int,
) {
    // optInt yields 0 for a missing id, so only rows with a positive id can be queued for removal.
    val t = items[i]
    TorrentRow(
        t,
        { torrentsTabDownloadToDevice(scope, busy, onNote, onSwitchToDownloads, status, t.optString("torrent_id")) },
        { t.optInt("id").takeIf { it > 0 }?.let { pendingRemove.value = it } },
    )
}
