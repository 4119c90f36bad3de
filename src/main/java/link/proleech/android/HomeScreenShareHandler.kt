package link.proleech.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import link.proleech.android.download.PublishStore
import link.proleech.android.ui.t
import org.json.JSONObject

/** If another app shares a link to this app → add it to the queue automatically. */
suspend fun homeScreenShareHandler(
    sharedUrl: String?,
    context: Context,
    connected: MutableState<Boolean>,
    lastShareHandled: MutableState<String>,
    note: MutableState<String>,
    tab: MutableState<Int>,
) {
    // The marker is set before any link is added, so a share that fails is not retried with the
    // same text.
    if (!connected.value || sharedUrl.isNullOrBlank() || sharedUrl == lastShareHandled.value) return
    lastShareHandled.value = sharedUrl   // the same share is handled only once
    val links = sharedUrl.split(Regex("[\\s,]+")).map { it.trim() }
        .filter { it.startsWith("http", true) }.take(1000)
    var added = 0
    for (l in links) try {
        val j = org.json.JSONObject(withContext(Dispatchers.IO) { homeScreenAddLink(l) })
        // Only newly added links are unclaimed. Links that were already queued (dedup) keep their
        // publish claim.
        if (j.optBoolean("ok")) { added++; if (!j.optBoolean("dedup")) PublishStore.unclaim(context, l) }
    } catch (_: Exception) {}
    note.value = t(if (added > 0) "Added from share — tap Start to download" else "Share failed")
    tab.value = 0
}
